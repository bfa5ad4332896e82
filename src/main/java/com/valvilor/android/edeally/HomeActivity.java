/*
 * Main screen that hosts the fragment chosen from the left menu, using state and helpers from its
 * base class. onCreate takes the starting fragment from the intent, sets the fragments up, and
 * starts loading the profile. The fragment is only displayed after that load succeeds, and a
 * failed load closes the screen. The displayed fragment's ordinal is saved and restored across
 * recreation. The parameters button pushes a ParametersFragment onto the back stack. The
 * profile-update and notification-settings results are reported as toasts or log lines.
 */
package com.valvilor.android.edeally;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvilor.android.edeally.LeftMenuListFragment.LEFT_MENU_FRAGMENTS;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.servercom.GetNotificationsTask;
import com.valvilor.android.edeally.servercom.HandleLoadProfile;
import com.valvilor.android.edeally.servercom.HandleUpdateNotificationParameters;
import com.valvilor.android.edeally.servercom.HandleUpdateProfile;
import com.valvilor.android.edeally.servercom.LoadProfileTask;
import com.valvilor.android.edeally.util.MemoryTools;
import com.valvilor.android.edeally.widget.MagicTextView;

public class HomeActivity extends eDeallyBaseActivity implements HandleLoadProfile, HandleUpdateProfile, OnClickListener,
		HandleUpdateNotificationParameters {
	// Constants
	public static final String TAG = "HOME_ACTIVITY";
	// Tasks
	private GetNotificationsTask getNotificationsTask = null;
	/**
	 * Kept so onDestroy can cancel the profile load if it is still running.
	 */
	private LoadProfileTask loadProfileTask = null;

	// Views
	public ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MemoryTools.logHeap("oncreate home");
		setContentView(R.layout.activity_home);

		titleBarImage = (ImageView) findViewById(R.id.titlebar_image);
		titleBarText = (MagicTextView) findViewById(R.id.titlebar_text);

		Log.d(TAG, "Setup fragments");
		// The intent carries the fragment as an enum ordinal, and DEALS is used when the extra is
		// absent; an ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
		currentFragment = LEFT_MENU_FRAGMENTS.values()[getIntent().getIntExtra(DISPLAYED_FRAGMENT,
				LEFT_MENU_FRAGMENTS.DEALS.ordinal())];
		setupFragments();

		if (loadProfileTask != null) {
			loadProfileTask.cancel(true);
		}
		// The chosen fragment is displayed only when this load succeeds, in onLoadProfileSucceed.
		loadProfileTask = new LoadProfileTask(this, this);
		loadProfileTask.execute();

		LinearLayout parametersButton = (LinearLayout) findViewById(R.id.parameters_button);
		parametersButton.setClickable(true);
		parametersButton.setOnClickListener(this);

		MemoryTools.logHeap("onCreateFinished");
	}

	/**
	 * Restarts the notifications fetch and cancels one still running; the task reports back to
	 * this activity.
	 */
	public void refreshNews() {
		if (getNotificationsTask != null) {
			getNotificationsTask.cancel(true);
		}
		getNotificationsTask = new GetNotificationsTask(this, this);
		getNotificationsTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// progress is not created in this class, so it is only dismissed when something has set
		// it.
		if (progress != null) {
			progress.dismiss();
		}
		if (getNotificationsTask != null) {
			getNotificationsTask.cancel(true);
		}
		if (loadProfileTask != null) {
			loadProfileTask.cancel(true);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the fragment by the ordinal saved in onSaveInstanceState, which uses the same
		// key.
		if (savedInstanceState.containsKey(DISPLAYED_FRAGMENT)) {
			currentFragment = LEFT_MENU_FRAGMENTS.values()[savedInstanceState.getInt(DISPLAYED_FRAGMENT)];
			displayFragment(currentFragment);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key the intent uses, so onRestoreInstanceState reads it back the
		// same way.
		outState.putInt(DISPLAYED_FRAGMENT, currentFragment.ordinal());
	}

	/** Handlers **/
	public void onLoadProfileSucceed(User user) {
		Log.d(TAG, "load profile succeed");
		// Shows the fragment picked in onCreate or restored from saved state.
		displayFragment(currentFragment);
	}

	public void onLoadProfileFailed(String error) {
		Log.d(TAG, "load profile failed : " + error);
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		// The home screen cannot work without a profile, so it closes after the toast.
		finish();
	}

	@Override
	public void onClick(View v) {
		LinearLayout parametersButton = (LinearLayout) findViewById(R.id.parameters_button);
		if (v == parametersButton) {
			Fragment parametersFragment = new ParametersFragment();
			// Added to the back stack under ParametersFragment.TAG, so Back returns to the
			// fragment shown before.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, parametersFragment)
					.addToBackStack(ParametersFragment.TAG).commit();
			showContent();
		}
	}

	@Override
	public void onUpdateProfileSucceed() {
		Log.d("HomeActivity", "onUpdateProfileSucceed");
		Toast.makeText(this, getString(R.string.profile_update_success), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onUpdateProfileFailed(String error) {
		Log.d("HomeActivity", "onUpdateProfileFailed");
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onUpdateNotificationParametersSucceed() {
		Log.d("HomeActivity", "onUpdateNotificationParametersSucceed");
	}

	@Override
	public void onUpdateNotificationParametersFailed(String error) {
		Log.d("HomeActivity", "onUpdateNotificationParametersFailed");
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
}
