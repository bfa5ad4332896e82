/*
 * Exercises the parameters screen of HomeActivity against the test server that AppTestCase
 * provides. Each test signs in and opens the screen with the parameters helper, then drives views
 * through clicks, text and dialogs. It drains the main looper with idle and checks toasts,
 * drawables and the account state the server kept. Profile edits reach the server only when the
 * screen is left through the left menu, while each notification switch is sent on its own click.
 * Contact invitations go through a dialog fed by the in-memory Contacts provider, which must be
 * registered before the screen opens.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.valvilor.android.edeally.servercom.HttpHelper;
import com.valvilor.android.edeally.servercom.InviteContactTask;

public class ParametersTest extends AppTestCase {

	/**
	 * Signs in, launches HomeActivity and clicks the parameters button, idling after the launch
	 * and after the click so queued work and server replies have run before the caller reads the
	 * screen.
	 */
	private HomeActivity parameters(String mail, String password) throws Exception {
		signIn(mail, password);
		HomeActivity home = launch(HomeActivity.class);
		idle();
		home.findViewById(R.id.parameters_button).performClick();
		idle();
		return home;
	}

	/**
	 * Returns the resource id that the ImageView's current drawable was created from, so a
	 * switch's look can be compared with R.drawable constants; a view that is not an ImageView
	 * throws ClassCastException.
	 */
	private static int imageOf(HomeActivity home, int id) {
		return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void profileFillsFieldsAndEditsAreSavedOnLeaving() throws Exception {
		HomeActivity home = parameters("marie@example.org", "breizh29");
		// The stored birthday is split across three edits, with the day in the left one and the
		// year in the right one, as the 14 and 1990 checks show.
		assertEquals("Le Gall", text(home, R.id.lastnameEdit));
		assertEquals("14", text(home, R.id.leftDateOfBirthEdit));
		assertEquals("1990", text(home, R.id.rightDateOfBirthEdit));
		assertEquals("edeally\n1.0", text(home, R.id.app_version));
		home.findViewById(R.id.about_button).performClick();
		assertEquals("Bientôt disponible", lastToast());

		((EditText) home.findViewById(R.id.townEdit)).setText("Quimper");
		home.findViewById(R.id.maleRadio).performClick();
		((EditText) home.findViewById(R.id.leftDateOfBirthEdit)).setText(""); // a day wiped: the picker opens on today
		// Focusing the middle date edit opens the DatePickerDialog, which is then fetched as the
		// latest dialog.
		home.findViewById(R.id.middleDateOfBirthEdit).requestFocus();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), picker.getDatePicker().getYear());
		// DatePickerDialog months are zero-based, so 1991, 0, 2 is 2 January 1991, which the
		// server stores day first as 02/01/1991.
		picker.updateDate(1991, 0, 2);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();

		// The field edits send nothing by themselves; choosing the first left-menu entry leaves
		// the screen and triggers the save, whose toast and stored values are checked after idle.
		home.findViewById(R.id.left_menu_button).performClick();
		ListView menu = (ListView) home.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		menu.performItemClick(menu, 0, 0);
		idle();
		assertEquals("Ton profil a été mis à jour.", lastToast());
		org.json.JSONObject kept = server.state(1);
		assertEquals("Quimper", kept.getString("town"));
		// The male radio is stored as gender "0", the same value the signup test expects.
		assertEquals("0", kept.getString("gender"));
		assertEquals("02/01/1991", kept.getString("birthday"));
	}

	@Test
	public void eachNotificationSwitchFlipsAndIsKept() throws Exception {
		HomeActivity home = parameters("marie@example.org", "breizh29");
		// Each row holds a view id, an index into types, and 1 for the phone switch (push_on) or 0
		// for the mail switch (email_on); for example, the third row clicks the phone image of
		// DEAL_STOCK_EXHAUSTED_FOR_FAVOURITE_SHOP.
		int[][] switches = {
				{ R.id.param_push_deal_favourite_shop_expiration_tel_image, 0, 1 },
				{ R.id.param_push_deal_favourite_shop_expiration_mail_image, 0, 0 },
				{ R.id.param_push_deal_favourite_shop_stock_exhausted_tel_image, 1, 1 },
				{ R.id.param_push_deal_favourite_shop_stock_exhausted_mail_image, 1, 0 },
				{ R.id.param_push_favorite_deal_expiration_tel_image, 2, 1 },
				{ R.id.param_push_favorite_deal_expiration_mail_image, 2, 0 },
				{ R.id.param_push_favorite_deal_stock_exhausted_tel_image, 3, 1 },
				{ R.id.param_push_favorite_deal_stock_exhausted_mail_image, 3, 0 } };
		String[] types = { "DEAL_ENDS_FOR_FAVORITE_SHOP", "DEAL_STOCK_EXHAUSTED_FOR_FAVORITE_SHOP", "DEAL_ENDS_IN_WALLET",
				"DEAL_STOCK_EXHAUSTED_IN_WALLET" };
		for (int[] s : switches) {
			boolean push = s[2] == 1;
			String key = push ? "push_on" : "email_on";
			// The flag is read from the server before and after the click, so the test holds for
			// any starting value and only checks that one click inverts it: 0 becomes 1 and 1
			// becomes 0.
			int before = parameter(server.state(1).getJSONArray("notification_parameters"), types[s[1]]).getInt(key);
			home.findViewById(s[0]).performClick();
			idle();
			int after = parameter(server.state(1).getJSONArray("notification_parameters"), types[s[1]]).getInt(key);
			assertEquals(1 - before, after);
			// The picture must follow the new server value: the active picture for 1 and the
			// default picture for 0, on the phone or mail image by channel.
			int expected = push ? (after == 1 ? R.drawable.picto_tel_active : R.drawable.picto_tel_default)
					: (after == 1 ? R.drawable.picto_mail_active : R.drawable.picto_mail_default);
			assertEquals(expected, imageOf(home, s[0]));
			// The toast depends on the channel and the new value; the e-mail "off" message words
			// the channel differently from the "on" one, so all four are written out.
			String said = push ? (after == 1 ? "Les notifications push sont activées" : "Les notifications push sont désactivées")
					: (after == 1 ? "Les notifications par e-mail sont activées" : "Les notifications e-mail sont désactivées");
			assertEquals(said, lastToast());
		}
	}

	/**
	 * Linear search of notification_parameters for the entry of the given type; with duplicates
	 * the first one wins, and a missing type throws an AssertionError carrying the type so the
	 * test fails by name.
	 */
	private static org.json.JSONObject parameter(JSONArray parameters, String type) throws Exception {
		for (int i = 0; i < parameters.length(); i++)
			if (parameters.getJSONObject(i).getString("type").equals(type))
				return parameters.getJSONObject(i);
		throw new AssertionError(type);
	}

	/** The phone's contacts: names and their e-mail addresses. */
	public static class Contacts extends ContentProvider {
		/**
		 * Created in onCreate; SQLiteDatabase.create(null) gives a database with no file, so the
		 * rows live only as long as the provider.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
			db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT)");
			// One contact has no e-mail row and another has two addresses, one of them the
			// signed-in account, so the dialog lists one row per address: three rows in all.
			db.execSQL("INSERT INTO contacts VALUES (1, 'Gwen Le Bihan'), (2, 'Paul Morvan'), (3, 'Sans Adresse')");
			db.execSQL("INSERT INTO emails VALUES (1, 'gwen@example.org'), (2, 'paul@example.org'), (2, 'marie@example.org')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The Contacts URI reads the contacts table and every other URI reads emails, so the
			// columns the app projects and selects on must exist in that table.
			String table = uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts" : "emails";
			return db.query(table, projection, selection, args, null, null, order);
		}

		/**
		 * The app only reads contacts here, so the writing methods return null or 0 and change
		 * nothing.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Registers Contacts under the ContactsContract authority before the screen opens, so the
	 * app's contact queries reach the in-memory tables. It then taps invite-by-mail and returns
	 * the dialog that this opens.
	 */
	private Dialog invitationDialog() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		HomeActivity home = parameters("marie@example.org", "breizh29");
		home.findViewById(R.id.invite_contacts_by_mail_button).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void inviteContactsByMail() throws Exception {
		Dialog dialog = invitationDialog();
		// layOut gives the list a size so its rows are built; texts reads them in order, a name
		// then its address, for each e-mail.
		ListView contacts = (ListView) layOut(dialog.findViewById(R.id.invitation_list));
		assertEquals(Arrays.asList("Gwen Le Bihan", "gwen@example.org", "Paul Morvan", "paul@example.org", "Paul Morvan",
				"marie@example.org"), texts(contacts));

		((EditText) dialog.findViewById(R.id.invitation_search_edit_text)).setText("mor");
		// After idle, the "mor" filter keeps both address rows of the matching contact and drops
		// the other contact.
		idle();
		assertEquals(Arrays.asList("Paul Morvan", "paul@example.org", "Paul Morvan", "marie@example.org"), texts(layOut(contacts)));
		// Child 0 selects that contact's first address, and the positive button sends it; the
		// server then records exactly that one address under user 1.
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Les invitations ont été envoyées", lastToast());
		assertEquals(Arrays.asList("paul@example.org"), server.invitations.get(1L));
	}

	@Test
	public void inviteOneAlreadyMemberShowsServerMessage() throws Exception {
		Dialog dialog = invitationDialog();
		ListView contacts = (ListView) layOut(dialog.findViewById(R.id.invitation_list));
		// Position 2 is the signed-in account's own address, which the server refuses because the
		// account is already a member; the toast repeats the server's message.
		contacts.performItemClick(contacts.getChildAt(2), 2, 2);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(lastToast(), lastToast().contains("marie@example.org utilise déjà eDeally."));

		// an earlier address refused in a batch: the batch fails, counting the invited one
		HomeActivity home = (HomeActivity) dialog.getOwnerActivity();
		// The fragment in R.id.container is the parameters screen; InviteContactTask runs here
		// without the dialog so a two-address batch can be sent.
		ParametersFragment parameters = (ParametersFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
		new InviteContactTask(home, parameters, false).execute("marie@example.org", "gwen@example.org");
		idle();
		assertTrue(lastToast(), lastToast().contains("marie@example.org utilise déjà eDeally.\n1 / 2 contacts"));
	}

	@Test
	public void inviteWithNothingSelectedOrServerDown() throws Exception {
		Dialog dialog = invitationDialog();
		HomeActivity home = (HomeActivity) dialog.getOwnerActivity();
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With nothing selected, the send leaves no progress dialog showing; progress may never
		// have been created, hence the null check.
		assertTrue(home.progress == null || !home.progress.isShowing());

		home.findViewById(R.id.invite_contacts_by_mail_button).performClick();
		idle();
		// Tapping the invite button again opens a new dialog, which is now the latest one.
		dialog = ShadowDialog.getLatestDialog();
		ListView contacts = (ListView) layOut(dialog.findViewById(R.id.invitation_list));
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		// Stopping the server after a selection makes the send fail, so the toast counts 0 of 1
		// invited and the progress dialog, created this time, must be hidden.
		server.stop();
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(lastToast(), lastToast().endsWith("0 / 1 contacts ont été invités."));
		assertFalse(home.progress.isShowing());
	}

	@Test
	public void facebookFriendsButtonOpensRequestsDialogForFacebookSession() throws Exception {
		HomeActivity emailUser = parameters("marie@example.org", "breizh29");
		// A session opened by e-mail hides the Facebook invite button.
		assertEquals(View.GONE, emailUser.findViewById(R.id.invite_contacts_by_facebook_button).getVisibility());

		// a returning Facebook user: the session SignInTask stored, and the token the Facebook SDK cached
		org.json.JSONObject reply = HttpHelper.getInstance(emailUser).authenticateUser("fb-token-2");
		android.preference.PreferenceManager.getDefaultSharedPreferences(emailUser).edit().putString("auth_token", reply.getString("access_token"))
				.putLong("user_id", reply.getLong("user_id")).putString("session_type", "facebook").commit();
		// The bundle mimics the Facebook SDK's token cache: the token, an expiry one hour ahead
		// (3600000 ms), a refresh date, a source and the email permission.
		Bundle cached = new Bundle();
		TokenCachingStrategy.putToken(cached, "fb-token-2");
		TokenCachingStrategy.putExpirationDate(cached, new Date(System.currentTimeMillis() + 3600000));
		TokenCachingStrategy.putLastRefreshDate(cached, new Date());
		TokenCachingStrategy.putSource(cached, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(cached, Arrays.asList("email"));
		new SharedPreferencesTokenCachingStrategy(emailUser).save(cached);
		// resetSingletons drops the in-memory state of the first sign-in, so the relaunch must
		// rebuild the session from the stored preferences and token.
		resetSingletons();
		// MainActivity starts HomeActivity, and that started intent launches home, as in a normal
		// app start.
		HomeActivity home = launch(HomeActivity.class, nextStarted(launch(MainActivity.class)));
		home.findViewById(R.id.parameters_button).performClick();
		idle();
		View button = home.findViewById(R.id.invite_contacts_by_facebook_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
		// The Facebook button opens the SDK's WebDialog rather than the contacts dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);

		// signing out clears the Facebook token too
		home.findViewById(R.id.signout_button).performClick();
		idle();
		// The cache is loaded again, and the absence of token information means sign-out emptied
		// it.
		assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(home).load()));
	}
}
