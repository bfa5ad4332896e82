package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;

import com.facebook.widget.LoginButton;

public class MainActivityTest extends AppTestCase {

	@Test
	public void entryShowsFacebookAndSignButtons() {
		MainActivity activity = launch(MainActivity.class);
		assertNotNull((LoginButton) activity.findViewById(R.id.main_facebookLoginButton));
		activity.findViewById(R.id.main_signinButton).performClick();
		Intent started = nextStarted(activity);
		assertEquals(com.valvilor.android.edeally.user.SignInActivity.class.getName(), started.getComponent().getClassName());
	}
}
