/*
 * Reads device contacts in the background and returns one PhoneContact for each email address of
 * each matching contact. Names containing "@" are always excluded. With no argument every
 * remaining contact matches. With a query, SQL LIKE first narrows the names, and then a
 * word-prefix check filters them. onPostExecute delivers the list, or an application error when
 * the result is null, to a weakly held handler.
 */
package com.valvilor.android.edeally;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.valvilor.android.edeally.model.PhoneContact;
import com.valvilor.android.edeally.servercom.ContextualTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GetPhoneContactsTask extends ContextualTask<String, Integer, List<PhoneContact>> {
	/**
	 * Held weakly so the task does not keep the handler alive; once it has been collected, no
	 * callback is made.
	 */
	private WeakReference<HandleGetPhoneContacts> handler;
	private ContentResolver contentResolver;
	private Thread sleepingThread = null;
	
	public GetPhoneContactsTask(Context context, HandleGetPhoneContacts handler, ContentResolver contentResolver) {
		super(context);
		this.handler = new WeakReference<HandleGetPhoneContacts>(handler);
		
		this.contentResolver = contentResolver;
	}
	
	@Override
	public List<PhoneContact> doInBackground(String... params) {
		sleepingThread = Thread.currentThread();
		List<PhoneContact> contacts = null;
		try {
			// An interrupt during this pause jumps to the catch below and makes the result null,
			// which onPostExecute reports as a failure.
			Thread.sleep(300);
			contacts = new ArrayList<PhoneContact>();
		
			String[] projection = {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
                    };
			
			Cursor cur = null;
			String queryText = "";
			if (params.length == 0) {
				cur = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
						ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%'", null,
						ContactsContract.Contacts.DISPLAY_NAME);
			} else {
				// The text is bound as a LIKE parameter wrapped in %, so the database matches it
				// anywhere in the name.
				queryText = params[0];
				cur = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
						ContactsContract.Contacts.DISPLAY_NAME
								+ " NOT LIKE '%@%' AND "
								+ ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
						new String[] { "%" + queryText + "%" }, ContactsContract.Contacts.DISPLAY_NAME);
			}
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					
					// A contact matches when one of the words of its name starts with the query
					String[] words = name.split(" ");
					boolean matches = false;
					if (params.length == 0) {
						matches = true;
					} else {
						int i = 0;
						while (!matches && i < words.length) {
							matches = words[i].matches("^(?i)" + Pattern.quote(queryText) + ".*");
							i++;
						}
					}
					
					if (matches) {
						String[] emailProjection = {ContactsContract.CommonDataKinds.Email.DATA};
						Cursor emailCursor = contentResolver.query(
								ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								emailProjection,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
								new String[] { id }, null);
						// One PhoneContact per email row, so a contact with two emails appears
						// twice and a contact without an email does not appear.
						while (emailCursor.moveToNext()) {
							long contactId = Long.parseLong(id);
							String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							
							PhoneContact contact = new PhoneContact(contactId, name, email);
							contacts.add(contact);
						}
						emailCursor.close();
					}
				}
			}
			cur.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
			contacts = null;
		}
		return contacts;
	}
	
	@Override
	public void onPostExecute(List<PhoneContact> result) {
		// A null result, which only comes from the interrupted path, is reported as a failure with
		// the generic error string.
		if (handler.get() != null && result != null) {
			handler.get().onGetPhoneContactsSucceed(result);
		} else if (handler.get() != null) {
			handler.get().onGetPhoneContactsFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}
}
