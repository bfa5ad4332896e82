/*
 * Collects a new user's mail, password, names, gender and date of birth, and sends them to a
 * SignUpTask that reports back through this activity as both its sign-up and sign-in handler. The
 * date of birth is split across three fields (day, month, year) that share one lazily created
 * DatePickerDialog, whose DatePicked listener writes the choice back into the fields. A successful
 * sign-up shows a toast and opens SignInActivity. A successful sign-in opens HomeActivity on the
 * deals fragment. The gender toggle only flips the isMale field, which is read at submit time.
 */
package com.valvilor.android.edeally.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvilor.android.edeally.HomeActivity;
import com.valvilor.android.edeally.LeftMenuListFragment;
import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.servercom.HandleSignIn;
import com.valvilor.android.edeally.servercom.HandleSignUp;
import com.valvilor.android.edeally.servercom.SignUpTask;
import com.valvilor.android.edeally.widget.MagicTextView;

import java.util.Calendar;

/**
 * This activity represents the Edeally screen for registering a new user
 */
public class SignupActivity extends Activity implements HandleSignUp, HandleSignIn {
	
	/** The Constant TAG. */
	public static final String TAG = "SIGN_UP_ACTIVITY";
	
	/** The date of birth picker. */
	private DatePickerDialog dateOfBirthPicker;
	
	/** Whether the male gender is selected. */
	private boolean isMale = true;
	
	/** The conditions url. */
	private String CONDITIONS_URL = "https://www.dealsite.example/conditions";
	
	/** The confidentiality url. */
	private String CONFIDENTIALITY_URL = "https://www.dealsite.example/confidentialite";
	
	
	/** The sign up task. */
	private SignUpTask signUpTask = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; calling this afterwards makes
		// Android throw, so these two lines cannot be swapped.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_signup);
        
        // Setting custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	    		
		// Opens the date picker when a date of birth field gets the focus
		final EditText leftDateOfBirthEdit = (EditText) findViewById(R.id.signup_leftDateOfBirthEdit);
		final EditText middleDateOfBirthEdit = (EditText) findViewById(R.id.signup_middleDateOfBirthEdit);
		final EditText rightDateOfBirthEdit = (EditText) findViewById(R.id.signup_rightDateOfBirthEdit);
		// One listener serves all three date fields and reacts only when a field gains focus, so
		// moving focus away does not reopen the picker.
		View.OnFocusChangeListener dateOfBirthListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					onDateOfBirthEditFocused(v);
			}
		};
		leftDateOfBirthEdit.setOnFocusChangeListener(dateOfBirthListener);
		middleDateOfBirthEdit.setOnFocusChangeListener(dateOfBirthListener);
		rightDateOfBirthEdit.setOnFocusChangeListener(dateOfBirthListener);
		
		
		// Setting the TextView html content
	    MagicTextView conditionTextView = (MagicTextView) findViewById(R.id.signup_condition_text);		
	    String htmlText = "<body>" +
	    		"En me connectant, j'accepte les" +
	    		" <a href=\"" + CONDITIONS_URL + "\">conditions d'utilisation</a>" +
	    		" et la <a href=\"" + CONFIDENTIALITY_URL + "\">politique de confidentialité</a>" +
	    		" d'edeally.</body>";
	    // The image getter looks up an img source as a drawable name in this app's package; an
	    // unknown name gives identifier 0, and getDrawable then throws
	    // Resources.NotFoundException.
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
	    // Without LinkMovementMethod the anchors render as links but taps on them do nothing.
	    conditionTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    conditionTextView.setLinkTextColor(getResources().getColor(R.color.magenta_link));
		
		// Adding a listener to Radio Buttons
	    final TextView maleTextView = (TextView) findViewById(R.id.signup_maleRadio);
	    final TextView femaleTextView = (TextView) findViewById(R.id.signup_femaleRadio);
		// The two text views behave as a radio pair. Clicking one gives it the white-on-red style,
		// resets the other to gray with no background, and records the choice in isMale.
		maleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maleTextView.setTextColor(getResources().getColor(R.color.white));
				maleTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_red_background));
				
				femaleTextView.setTextColor(getResources().getColor(R.color.darker_gray));
				femaleTextView.setBackgroundDrawable(null);
				
				isMale = true;
			}
		});
		
		femaleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				femaleTextView.setTextColor(getResources().getColor(R.color.white));
				femaleTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_red_background));
				
				maleTextView.setTextColor(getResources().getColor(R.color.darker_gray));
				maleTextView.setBackgroundDrawable(null);
				
				isMale = false;
			}
		});		
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_signup, menu);
        return true;
    }
    
    /**
     * Tries to sign up to the edeally API
     * @param button
     */
	public void onValidateButtonClicked(View button) {
		// Getting the user inputs
		EditText mailEdit = (EditText) findViewById(R.id.signup_mailEdit);
		EditText pwdEdit = (EditText) findViewById(R.id.signup_pwdEdit);
		EditText firstnameEdit = (EditText) findViewById(R.id.signup_firstnameEdit);
		EditText lastnameEdit = (EditText) findViewById(R.id.signup_lastnameEdit);
		EditText leftDateOfBirthEdit = (EditText) findViewById(R.id.signup_leftDateOfBirthEdit);
		EditText middleDateOfBirthEdit = (EditText) findViewById(R.id.signup_middleDateOfBirthEdit);
		EditText rightDateOfBirthEdit = (EditText) findViewById(R.id.signup_rightDateOfBirthEdit);
		// The date string is joined as left/middle/right, which is day/month/year, e.g.
		// "05/03/1990". Empty fields are still joined and give "//".
		String mailStr = mailEdit.getText().toString();
		String pwdStr = pwdEdit.getText().toString();
		String firstnameStr = firstnameEdit.getText().toString();
		String lastnameStr = lastnameEdit.getText().toString();
		String dateOfBirthStr = leftDateOfBirthEdit.getText().toString() + "/"
							  + middleDateOfBirthEdit.getText().toString() + "/"
							  + rightDateOfBirthEdit.getText().toString();
		// Gender is sent as a string code: "0" for male and "1" for female.
		String isMaleStr = isMale ? "0" : "1";
		
		// Any earlier sign-up task is cancelled first, so repeated taps leave only the latest
		// request running.
		if(signUpTask != null)
			signUpTask.cancel(true);
		
		signUpTask = new SignUpTask(this, this);
		// The arguments are passed in this fixed order: mail, password, first name, last name,
		// date of birth, gender code.
		signUpTask.execute(mailStr, pwdStr, 
						   firstnameStr, lastnameStr, 
						   dateOfBirthStr, isMaleStr);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Assures no async task is running
		if(signUpTask != null)
			signUpTask.cancel(true);
	}
	
	/**
	 * Launches the dateOfBirthPicker on an onFocus event on dateOfBirth EditView.
	 *
	 */
	public void onDateOfBirthEditFocused(View edit) {
		EditText leftDateOfBirthEdit = (EditText) findViewById(R.id.signup_leftDateOfBirthEdit); 
    	EditText middleDateOfBirthEdit = (EditText) findViewById(R.id.signup_middleDateOfBirthEdit);
    	EditText rightDateOfBirthEdit = (EditText) findViewById(R.id.signup_rightDateOfBirthEdit);
    	
    	// The three fields are joined only to test whether each of them holds a number.
    	String preExistingDate = leftDateOfBirthEdit.getText().toString() + "/" +
    							 middleDateOfBirthEdit.getText().toString() + "/" +
    							 rightDateOfBirthEdit.getText().toString();
    	// Each part must be one or more digits. For example "5/3/1990" matches, while "/3/1990" or
    	// "05/03/" fall through to today's date. The values are not range-checked here.
    	if (!preExistingDate.matches("\\d+/\\d+/\\d+")) {
    		//The new DOB is empty or incomplete, so the date picker will start on today's date
	    	Calendar today = Calendar.getInstance();
	    	
	    	// The dialog is built only on first focus and reused afterwards, so updateDate is what
	    	// actually moves the picker on every later call.
	    	if(dateOfBirthPicker == null)
		    	dateOfBirthPicker = new DatePickerDialog(edit.getContext(),
		    			new DatePicked(), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	    	
	    	dateOfBirthPicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    	}
    	else {
    		//The old DOB has been loaded, the date picker will start on it
	    	String day = leftDateOfBirthEdit.getText().toString();
	       	String month = middleDateOfBirthEdit.getText().toString();
	       	String year = rightDateOfBirthEdit.getText().toString();
	       	
	    	if(dateOfBirthPicker == null)
	    		dateOfBirthPicker = new DatePickerDialog(edit.getContext(),
	    				new DatePicked(), Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
	    	
	    	dateOfBirthPicker.updateDate(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
    	}
    	// Showing the reused dialog again after it was dismissed redisplays it with the date set
    	// just above.
    	dateOfBirthPicker.show();
	}
	
	/**
	 * Writes the picked date into the date of birth fields as dd / mm / yyyy.
	 */
	private class DatePicked implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The day is zero-padded to two digits, e.g. 7 becomes "07", while 12 stays "12".
			String dayStr;
			String monthStr;
			if(day < 10)
				dayStr = "0" + day;
			else
				dayStr = "" + day;
			// The month arrives zero-based, so it is incremented before padding. For example 2
			// becomes "03" and 11 becomes "12". The year is written unpadded.
			if(month + 1 < 10) 
				monthStr = "0" + (month+1);
			else 
				monthStr = "" + (month+1);
			
			EditText leftDateOfBirthEdit = (EditText) findViewById(R.id.signup_leftDateOfBirthEdit);
			EditText middleDateOfBirthEdit = (EditText) findViewById(R.id.signup_middleDateOfBirthEdit);
			EditText rightDateOfBirthEdit = (EditText) findViewById(R.id.signup_rightDateOfBirthEdit);
			
			// The fields are written as day, month, year, the same order onDateOfBirthEditFocused
			// parses them back in and onValidateButtonClicked joins them in.
			leftDateOfBirthEdit.setText(dayStr);
			middleDateOfBirthEdit.setText(monthStr);
			rightDateOfBirthEdit.setText(String.valueOf(year));
		}
	}

	/* (non-Javadoc)
	 * @see com.valvilor.android.edeally.servercom.HandleSignIn#onSignInSucceed()
	 */
	@Override
	public void onSignInSucceed() {
		Log.d(TAG, "sign in succeed");
		// Opens the home screen on the deals fragment
		Intent loginIntent = new Intent(this, HomeActivity.class);
		// The extra carries the DEALS constant's ordinal, an int, not the enum itself.
		loginIntent.putExtra(HomeActivity.DISPLAYED_FRAGMENT, LeftMenuListFragment.LEFT_MENU_FRAGMENTS.DEALS.ordinal());
		// With CLEAR_TOP, if HomeActivity is already in the task, the activities above it are
		// finished rather than a new copy being stacked on top.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginIntent);
	}

	/* (non-Javadoc)
	 * @see com.valvilor.android.edeally.servercom.HandleSignIn#onSignInFailed(java.lang.String)
	 */
	@Override
	public void onSignInFailed(String error) {
		Log.d(TAG, "sign in failed : " + error);
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();	
	}

	/* (non-Javadoc)
	 * @see com.valvilor.android.edeally.servercom.HandleSignUp#onSignUpSucceed()
	 */
	@Override
	public void onSignUpSucceed() {
		Log.d(TAG, "Sign up succeed");
		
		// The toast is long because it asks the user to check the confirmation e-mail. This
		// activity is not finished, so it stays behind SignInActivity on the back stack.
		Toast.makeText(this, "Ton inscription a bien été prise en compte. Un e-mail de confirmation t'as été envoyé.", Toast.LENGTH_LONG).show();
		
		Intent intent = new Intent(this, SignInActivity.class);
		startActivity(intent);
	}

	/* (non-Javadoc)
	 * @see com.valvilor.android.edeally.servercom.HandleSignUp#onSignUpFailed(java.lang.String)
	 */
	@Override
	public void onSignUpFailed(String error) {
		// The server's error text is logged and then shown unchanged to the user.
		Log.d(TAG, "sign up failed : " + error);
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
}
