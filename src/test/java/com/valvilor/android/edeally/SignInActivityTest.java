/*
 * Drives SignInActivity through its form against the test server. A right password opens
 * HomeActivity, registers the device for push and sets the current user. Wrong or empty input
 * shows the server's message and starts nothing. The forgotten-password button and the condition
 * links open web pages.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import com.valvilor.android.edeally.servercom.HttpHelper;
import com.valvilor.android.edeally.user.SessionManager;
import com.valvilor.android.edeally.user.SignInActivity;

public class SignInActivityTest extends AppTestCase {

	/**
	 * Fills in the mail and password, taps validate and idles, so the request and its reply are
	 * done before the caller checks the result.
	 */
	private SignInActivity signInThroughScreen(String mail, String password) {
		SignInActivity activity = launch(SignInActivity.class);
		((EditText) activity.findViewById(R.id.signin_mailEdit)).setText(mail);
		((EditText) activity.findViewById(R.id.signin_passwordEdit)).setText(password);
		activity.findViewById(R.id.signin_validateButton).performClick();
		idle();
		return activity;
	}

	@Test
	public void rightPasswordOpensHomeAndRegistersForPush() throws Exception {
		SignInActivity activity = signInThroughScreen("marie@example.org", "breizh29");
		Intent home = nextStarted(activity);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The registration id kept on the device must be non-empty and among those the server
		// recorded for user 1.
		String registrationId = CommonUtilities.getRegistrationId(activity);
		assertTrue(registrationId.length() > 0);
		assertTrue(server.pushRegistrations.get(1L).contains(registrationId));
		assertEquals(1, SessionManager.getInstance(activity).getCurrentUser().getId());
	}

	@Test
	public void wrongPasswordOrEmptyFormShowsServerMessage() {
		SignInActivity activity = signInThroughScreen("marie@example.org", "nope");
		assertEquals("Mot de passe incorrect.", lastToast());
		// A rejected sign-in starts no activity, so nextStarted returns null.
		assertEquals(null, nextStarted(activity));

		// an account opened by Facebook has no e-mail: an empty form doesn't reach it
		HttpHelper.getInstance(activity).authenticateUser("fb-token-1");
		activity = signInThroughScreen("", "");
		assertEquals("Aucun compte n'existe pour cet e-mail.", lastToast());
		assertEquals(null, nextStarted(activity));
	}

	@Test
	public void forgottenPasswordAndConditionsOpenWebPages() {
		SignInActivity activity = launch(SignInActivity.class);
		activity.findViewById(R.id.signin_forgetPwdButton).performClick();
		Intent browse = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.getData().toString().startsWith("http"));
		// The conditions text holds two URL spans; clicking the first span must start an
		// ACTION_VIEW intent.
		android.text.Spanned conditions = (android.text.Spanned) ((android.widget.TextView) activity.findViewById(R.id.signin_condition_text)).getText();
		android.text.style.URLSpan[] links = conditions.getSpans(0, conditions.length(), android.text.style.URLSpan.class);
		assertEquals(2, links.length);
		links[0].onClick(activity.findViewById(R.id.signin_condition_text));
		assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());
	}
}
