/*
 * Tests the entry screen in three cases. Without a session it offers Facebook login plus the
 * sign-in and sign-up screens. With a stored session it goes straight to home on the deals list. A
 * Facebook user is signed in on the server and the session type is recorded locally.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.valvilor.android.edeally.user.SignInActivity;
import com.valvilor.android.edeally.user.SignupActivity;

public class MainActivityTest extends AppTestCase {

	@Test
	public void entryShowsFacebookAndSignButtons() {
		MainActivity activity = launch(MainActivity.class);
		assertNotNull((LoginButton) activity.findViewById(R.id.main_facebookLoginButton));
		// Nothing starts on its own when no session is stored.
		assertNull(nextStarted(activity));
		activity.findViewById(R.id.main_signinButton).performClick();
		assertEquals(SignInActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.findViewById(R.id.main_signupButton).performClick();
		assertEquals(SignupActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void storedSessionOpensHomeOnDeals() throws Exception {
		signInMarie();
		MainActivity activity = launch(MainActivity.class);
		Intent home = nextStarted(activity);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(LeftMenuListFragment.LEFT_MENU_FRAGMENTS.DEALS.ordinal(), home.getIntExtra("fragmentName", -1));
	}

	@Test
	public void facebookUserSignsInWithSessionToken() throws Exception {
		MainActivity activity = launch(MainActivity.class);
		// A token valid for one more hour (3600000 ms) with the email permission opens an active
		// Facebook session, as if the user had logged in.
		AccessToken token = AccessToken.createFromExistingAccessToken("fb-token-1", new Date(System.currentTimeMillis() + 3600000),
				new Date(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email"));
		Session.openActiveSessionWithAccessToken(activity, token, null);
		GraphUser user = GraphObject.Factory.create(new JSONObject().put("first_name", "Anna").put("last_name", "Morvan")
				.put("birthday", "12/31/1990").put("gender", "female"), GraphUser.class);
		LoginButton button = (LoginButton) activity.findViewById(R.id.main_facebookLoginButton);
		// Calling the login button's callback with a built user skips the profile fetch and runs
		// the screen's own sign-in path; idling lets its request finish.
		button.getUserInfoChangedCallback().onUserInfoFetched(user);
		idle();

		assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertEquals("facebook", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("session_type", ""));
		// the server opened an account for the token it hadn't seen
		assertTrue(server.state(1000).getBoolean("signed_in"));
	}
}
