/*
 * Reopens a stored session without showing a login screen and goes straight to HomeActivity on the
 * deals page. It first checks Google Play services: when they are missing it shows a recovery
 * dialog or finishes. When auth_token and user_id are both in default preferences, it opens the
 * session, starts GCM registration if no id is stored, and starts HomeActivity. With no stored
 * session it starts nothing further. onResume repeats the Play services check.
 */
package com.valvilor.android.edeally;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.servercom.GCMRegistrationTask;
import com.valvilor.android.edeally.servercom.HandleGCMRegistration;
import com.valvilor.android.edeally.user.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class NotificationHandlerActivity extends FragmentActivity implements HandleGCMRegistration {

	public static final String TAG = "NOTIFICATION_HANDLER_ACTIVITY";
	
	private GCMRegistrationTask gcmRegistrationTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		// On failure checkPlayServices has already shown a dialog or finished, so no session is
		// opened.
		if (checkPlayServices()) {
		
			// Check if sessionToken and user exist
			SharedPreferences pref = PreferenceManager.
					getDefaultSharedPreferences(this);

			if (pref.contains("auth_token")
					&& pref.contains("user_id")) {

				String sessionToken = pref.getString("auth_token",
						"");

				long userID = pref.getLong("user_id",
						-1);

				// Same session restore as in MainActivity: "facebook" gives FACEBOOK, and any
				// other or missing type gives EDEALLY.
				SessionManager.getInstance(this).open(sessionToken,
						new User(userID), "facebook".equals(pref.getString("session_type", ""))
						? SessionManager.SESSION_TYPE.FACEBOOK : SessionManager.SESSION_TYPE.EDEALLY);
			
				
				// Check if user is already registered to GCM
				String regId = CommonUtilities.getRegistrationId(this);

				// Register to GCM if not already registered
				if (regId.isEmpty()) {
					if (gcmRegistrationTask != null)
						gcmRegistrationTask.cancel(true);
					// Any earlier registration task is cancelled first, so at most one runs from
					// this activity.
					gcmRegistrationTask= new GCMRegistrationTask(this, this);
					gcmRegistrationTask.execute();
				}
				
				// Unlike MainActivity.goToHome, no push action is set on this intent.
				Intent loginIntent = new Intent(this, HomeActivity.class);
				loginIntent.putExtra(HomeActivity.DISPLAYED_FRAGMENT, 
						LeftMenuListFragment.LEFT_MENU_FRAGMENTS.DEALS.ordinal());
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(loginIntent);
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		checkPlayServices();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (gcmRegistrationTask != null)
			gcmRegistrationTask.cancel(true);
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
	 * Returns true only for SUCCESS. For a recoverable code it shows the resolution dialog;
	 * otherwise it logs and finishes the activity. Both cases return false.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	            		MainActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	
}
