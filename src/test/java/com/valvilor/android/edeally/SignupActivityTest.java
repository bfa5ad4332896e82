/*
 * Drives SignupActivity against the test server. The signUp helper fills the whole form and picks
 * the birthday through the DatePickerDialog that opens when the day field gets focus, then
 * submits. The tests then check the confirmation, the next screen and the stored account, or the
 * server's refusal of an address already in use.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.valvilor.android.edeally.user.SignInActivity;
import com.valvilor.android.edeally.user.SignupActivity;

public class SignupActivityTest extends AppTestCase {

	/**
	 * Every field gets a fixed value except the mail, so the two tests differ only in whether the
	 * address is already taken.
	 */
	private SignupActivity signUp(String mail) {
		SignupActivity activity = launch(SignupActivity.class);
		((EditText) activity.findViewById(R.id.signup_mailEdit)).setText(mail);
		((EditText) activity.findViewById(R.id.signup_pwdEdit)).setText("secret12");
		((EditText) activity.findViewById(R.id.signup_firstnameEdit)).setText("Loïc");
		((EditText) activity.findViewById(R.id.signup_lastnameEdit)).setText("Tanguy");
		activity.findViewById(R.id.signup_maleRadio).performClick();
		activity.findViewById(R.id.signup_leftDateOfBirthEdit).requestFocus();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 1988, 2, 5 is 5 March 1988, shown as "05" in the day field and
		// stored as 05/03/1988.
		picker.updateDate(1988, 2, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		activity.findViewById(R.id.signup_validateButton).performClick();
		idle();
		return activity;
	}

	@Test
	public void newMailIsConfirmedAndOpensSignIn() throws Exception {
		SignupActivity activity = signUp("loic@example.org");
		assertEquals("05", ((EditText) activity.findViewById(R.id.signup_leftDateOfBirthEdit)).getText().toString());
		assertEquals(SignInActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertEquals("Ton inscription a bien été prise en compte. Un e-mail de confirmation t'as été envoyé.", lastToast());
		// The new account is read from the server under id 1000, and the male radio is stored
		// there as gender "0".
		org.json.JSONObject signedIn = server.state(1000);
		assertEquals("05/03/1988", signedIn.getString("birthday"));
		assertEquals("0", signedIn.getString("gender"));
	}

	@Test
	public void partlyWrittenBirthdayOpensPickerOnToday() {
		SignupActivity activity = launch(SignupActivity.class);
		((EditText) activity.findViewById(R.id.signup_leftDateOfBirthEdit)).setText("12");
		// A day on its own is not a whole date, so the picker opened by the middle field starts on
		// the current year.
		activity.findViewById(R.id.signup_middleDateOfBirthEdit).requestFocus();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), picker.getDatePicker().getYear());
	}

	@Test
	public void usedMailShowsServerMessage() {
		SignupActivity activity = signUp("marie@example.org");
		assertEquals("Un compte existe déjà pour cet e-mail.", lastToast());
		// A refused signup opens no next screen.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
