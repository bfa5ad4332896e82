package com.valvilor.android.edeally.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.valvilor.android.edeally.CommonUtilities;
import com.valvilor.android.edeally.HomeActivity;
import com.valvilor.android.edeally.LeftMenuListFragment;
import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.servercom.GCMRegistrationTask;
import com.valvilor.android.edeally.servercom.HandleGCMRegistration;
import com.valvilor.android.edeally.servercom.HandleSignIn;
import com.valvilor.android.edeally.servercom.SignInTask;
import com.valvilor.android.edeally.util.MemoryTools;
import com.valvilor.android.edeally.widget.MagicTextView;

/**
 * This activity represents the Edeally screen for a registered user
 */
public class SignInActivity extends Activity implements HandleSignIn, HandleGCMRegistration {
	
	/** The Constant TAG. */
	public static final String TAG = "SIGN_IN_ACTIVITY";
	
	/** The sign in task. */
	private SignInTask signInTask = null;
	
	/** The password reset url. */
	private String RESET_PASSWORD_URL = "https://www.dealsite.example/resetting/request";
	
	/** The conditions url. */
	private String CONDITIONS_URL = "https://www.dealsite.example/conditions";
	
	/** The confidentiality url. */
	private String CONFIDENTIALITY_URL = "https://www.dealsite.example/confidentialite";
	
	/** The gcm registration task. */
	private GCMRegistrationTask gcmRegistrationTask = null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MemoryTools.logHeap("create Signin activity");
		
		// The custom title feature must be requested before setContentView, or Android throws.
		// setFeatureInt then applies the title layout afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_signin);
		MemoryTools.logHeap("create Signin setcontentview");
		
		// Setting custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	    
		// Setting the TextView html content
	    MagicTextView conditionTextView = (MagicTextView) findViewById(R.id.signin_condition_text);		
	    // The consent text is user-facing French copy. Its two anchors take their targets from the
	    // URL fields above.
	    String htmlText = "<body>" +
	    		"En me connectant, j'accepte les" +
	    		" <a href=\"" + CONDITIONS_URL + "\">conditions d'utilisation</a>" +
	    		" et la <a href=\"" + CONFIDENTIALITY_URL + "\">politique de confidentialité</a>" +
	    		" d'edeally.</body>";
	    // The ImageGetter resolves an img source name as a drawable in the app package. Bounds are
	    // set from the intrinsic size because a drawable with no bounds draws at zero size. This
	    // text has no img tag, so the getter is not called here.
	    conditionTextView.setText(Html.fromHtml(htmlText, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {           
                int resourceId;
                resourceId = getResources().getIdentifier(source, "drawable", "com.valvilor.android.edeally");
                Drawable myDrawable=getResources().getDrawable(resourceId);
                myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
                return myDrawable;
            }
        }, null));
	    // Without LinkMovementMethod the anchors render as links but do not respond to taps.
	    conditionTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    conditionTextView.setLinkTextColor(getResources().getColor(R.color.magenta_link));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}

	/**
	 * Trigger a edeally sign in task.
	 *
	 */
	public void onValidateButtonClicked(View button) {
		// Getting user inputs
		String mail = ((EditText) findViewById(R.id.signin_mailEdit)).getText().toString();
		String password = ((EditText) findViewById(R.id.signin_passwordEdit)).getText().toString();
		
		// An earlier sign-in task is cancelled first, so repeated taps do not stack requests.
		if(signInTask != null)
			signInTask.cancel(true);

		signInTask = new SignInTask(this, this);
		// Arguments are positional: mail first, then password.
		signInTask.execute(mail, password);
	}
	
	/**
	 * Forwards the user to the edeally forgot password web page.
	 *
	 */
	public void onForgetPwdButtonClicked(View button) {
		// The reset page is opened through ACTION_VIEW in whatever app handles the URL.
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(RESET_PASSWORD_URL));
		startActivity(browse);
	}

	/**
	 * Close the sign in activity.
	 *
	 */
	public void onCancelButtonClicked(View button) {
		// This only closes the screen. No session state is touched.
		finish();
	}

	/* (non-Javadoc)
	 * @see com.valvilor.android.edeally.servercom.HandleSignIn#onSignInSucceed()
	 */
	@Override
	public void onSignInSucceed() {
		Log.d(TAG, "sign in succeed");
		
		// Tries to register for GCM notifications
		String registrationId = CommonUtilities.getRegistrationId(this);
		// GCM registration starts only when no registration id is stored yet. It runs alongside
		// the move to the home screen.
		if(registrationId.isEmpty()) {
			if(gcmRegistrationTask != null)
				gcmRegistrationTask.cancel(true);
			
			gcmRegistrationTask = new GCMRegistrationTask(this, this);
			gcmRegistrationTask.execute();
		}
		
		// Opens the home screen on the deals fragment
		Intent loginIntent = new Intent(this, HomeActivity.class);
		// The extra carries the enum ordinal, so the reader must map it back through the same
		// LEFT_MENU_FRAGMENTS order.
		loginIntent.putExtra(HomeActivity.DISPLAYED_FRAGMENT, LeftMenuListFragment.LEFT_MENU_FRAGMENTS.DEALS.ordinal());
		// If HomeActivity is already in the task, CLEAR_TOP finishes the activities above it,
		// including this one.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginIntent);
	}

	/* (non-Javadoc)
	 * @see com.valvilor.android.edeally.servercom.HandleSignIn#onSignInFailed(java.lang.String)
	 */
	@Override
	public void onSignInFailed(String error) {
		Log.d(TAG, "sign in failed");
		
		// Notifying user every errors
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	/* (non-Javadoc)
	 * @see com.valvilor.android.edeally.servercom.HandleGCMRegistration#onGCMRegistrationSucceed()
	 */
	@Override
	public void onGCMRegistrationSucceed() {
		Log.d(TAG, "GCMRegistration succeed");
		// Nothing to do for now
	}

	/* (non-Javadoc)
	 * @see com.valvilor.android.edeally.servercom.HandleGCMRegistration#onGCMRegistrationFailed(java.lang.String)
	 */
	@Override
	public void onGCMRegistrationFailed(String errors) {
		Log.d(TAG, "GCMRegistration failed with message: '" + errors + "'");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Assures no async task is running
		if(gcmRegistrationTask != null)
			gcmRegistrationTask.cancel(true);
		
		if(signInTask != null)
			signInTask.cancel(true);
	}

}
