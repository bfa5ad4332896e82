/*
 * Callback for GetPhoneContactsTask: it receives the matching contacts, or an error message.
 */
package com.valvilor.android.edeally;

import com.valvilor.android.edeally.model.PhoneContact;

import java.util.List;

public interface HandleGetPhoneContacts {
	public void onGetPhoneContactsSucceed(List<PhoneContact> contacts);
	public void onGetPhoneContactsFailed(String errorMessage);
}
