/*
 * Persists the push registration id in the default shared preferences under one key that both
 * methods share, so a value written by storeRegistrationId is what getRegistrationId reads back,
 * even after the app restarts.
 */
package com.valvilor.android.edeally;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the GCM registration id in the app's preferences.
 */
public class CommonUtilities {

	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Returns the stored registration id, or "" while none is stored.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	public static void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously and blocks the caller until the preferences are saved,
		// unlike apply.
		prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
	}
}
