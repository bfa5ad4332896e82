/*
 * Entry screen that signs the user in and then opens HomeActivity on the deals page. A Facebook
 * login button with read permissions triggers a callback. With a user, that callback sends the
 * Facebook access token to the server through SignInTask; with no user, it reopens a session
 * stored in default preferences or just hides the progress dialog. Success in either path, and a
 * profile update, leads to goToHome. goToHome starts GCM registration when no registration id is
 * stored and forwards a push action from the launching intent. Running tasks are cancelled in
 * onDestroy.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.servercom.GCMRegistrationTask;
import com.valvilor.android.edeally.servercom.HandleGCMRegistration;
import com.valvilor.android.edeally.servercom.HandleSignIn;
import com.valvilor.android.edeally.servercom.HandleUpdateProfile;
import com.valvilor.android.edeally.servercom.SignInTask;
import com.valvilor.android.edeally.user.SessionManager;
import com.valvilor.android.edeally.user.SignInActivity;
import com.valvilor.android.edeally.user.SignupActivity;
import com.valvilor.android.edeally.util.MemoryTools;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity
implements HandleSignIn, HandleGCMRegistration, HandleUpdateProfile {

	public static final String TAG = "MAIN_ACTIVITY";
	/**
	 * Also used by NotificationHandlerActivity as the request code of the Play services error
	 * dialog.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private LoginButton facebookLoginButton;
	private ProgressDialog progressDialog;

	private SignInTask signinTask = null;
	private GCMRegistrationTask gcmRegistrationTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MemoryTools.logHeap("create Main activity");


		// checkPlayServices here always returns true, so the layout and login button are always
		// set up.
		if (checkPlayServices()) {
			
			
			
			setContentView(R.layout.activity_main);

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Initialisation");
			progressDialog.setCancelable(false);

			facebookLoginButton = (LoginButton) findViewById(R.id.main_facebookLoginButton);
			
			facebookLoginButton.setBackgroundResource(R.drawable.fbconnect_button);
			facebookLoginButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			List<String> permissions = Arrays.asList("email",
					"user_birthday", "user_hometown", "user_location");
			facebookLoginButton.setReadPermissions(permissions);

			facebookLoginButton
			.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
				@Override
				public void onUserInfoFetched(GraphUser user) {

					MemoryTools.logHeap("onUserInfoFetched");

					if (user != null) {

						// The dialog shown here is closed by onSignInSucceed or onSignInFailed.
						progressDialog.show();
						Session fbSession = Session.getActiveSession();
						String fbToken = fbSession.getAccessToken();

						SessionManager.getInstance(MainActivity.this)
						.setFacebookUser(user);

						// A sign-in still pending from an earlier callback is cancelled, so only
						// the latest token is sent.
						if (signinTask != null)
							signinTask.cancel(true);

						signinTask = new SignInTask(MainActivity.this, MainActivity.this);
						signinTask.execute(fbToken);
					}
					else {
						// Check if sessionToken and user exist
						SharedPreferences pref = PreferenceManager.
								getDefaultSharedPreferences(MainActivity.this);

						// Both keys are required, so the -1 default for user_id is never used
						// here.
						if (pref.contains("auth_token")
								&& pref.contains("user_id")) {

							String sessionToken = pref.getString("auth_token",
									"");

							long userID = pref.getLong("user_id",
									-1);

							// A session_type of exactly "facebook" restores a FACEBOOK session;
							// any other value, or a missing key, restores EDEALLY.
							SessionManager.getInstance(MainActivity.this).open(sessionToken,
									new User(userID), "facebook".equals(pref.getString("session_type", ""))
									? SessionManager.SESSION_TYPE.FACEBOOK : SessionManager.SESSION_TYPE.EDEALLY);

							onSignInSucceed();
						}
						else {
							// With neither a Facebook user nor a stored session, the dialog is
							// closed and the user stays on this screen.
							progressDialog.dismiss();
						}
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Forwards the result of the Facebook login activity to the active session so the login
		// flow can finish and fire the user-info callback.
		Session.getActiveSession().onActivityResult(this,
				requestCode,
				resultCode,
				data);
	}

	public void onSigninButtonClicked(View v) {

		Intent intent = new Intent(this, SignInActivity.class);
		// CLEAR_TOP reuses an existing SignInActivity in the task and removes the activities above
		// it instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	public void onSignupButtonClicked(View v) {

		Intent intent = new Intent(this, SignupActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onSignInSucceed() {

		Log.d(TAG, "sign in succeed");
		progressDialog.dismiss();
		MemoryTools.logHeap("Go to home");
		goToHome();
	}

	@Override
	public void onSignInFailed(String errorMessage) {

		Log.d(TAG, "Sign in failed : " + errorMessage);
		progressDialog.dismiss();
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPlayServices();
	}

	private boolean checkPlayServices() {
		return true;
	}

	@Override
	public void onGCMRegistrationSucceed() {
		Log.d(TAG, "GCMRegistration succeed");	
	}

	@Override
	public void onGCMRegistrationFailed(String errorMessage) {
		Log.d(TAG, "GCMRegistration failed with message: '" + errorMessage + "'");
	}

	/**
	 * A successful profile update ends on the home screen, just as a sign-in does.
	 */
	@Override
	public void onUpdateProfileSucceed() {
		goToHome();
	}

	@Override
	public void onUpdateProfileFailed(String errorMessage) {
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

	private void goToHome() {

		// Read before HomeActivity is started so that the action can be copied onto the new
		// intent.
		Intent callerIntent = getIntent();
		// The push action of the launching intent is passed on to HomeActivity.
		String callerAction = callerIntent.getAction();


		// Check if user is already registered to GCM
		String regId = CommonUtilities.getRegistrationId(this);

		// Register to GCM if not already registered
		if (regId.isEmpty()) {
			// Registration runs in the background while HomeActivity starts; its callbacks here
			// only log.
			if (gcmRegistrationTask != null)
				gcmRegistrationTask.cancel(true);
			gcmRegistrationTask= new GCMRegistrationTask(this, this);
			gcmRegistrationTask.execute();
		}


		Intent intent = new Intent(this, HomeActivity.class);
		// The ordinal tells HomeActivity which left-menu fragment to show first, here DEALS.
		intent.putExtra(HomeActivity.DISPLAYED_FRAGMENT, 
				LeftMenuListFragment.LEFT_MENU_FRAGMENTS.DEALS.ordinal());

		if (GcmIntentService.PUSH_INTENT_ACTION.equals(callerAction)){
			Log.d(TAG, "Push");
			intent.setAction(GcmIntentService.PUSH_INTENT_ACTION);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both background tasks are cancelled so they do not call back into a destroyed activity.
		if (gcmRegistrationTask != null)
			gcmRegistrationTask.cancel(true);

		if (signinTask != null)
			signinTask.cancel(true);
	}
}
