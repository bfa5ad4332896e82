/*
 * Holds the user profile read from the server and edited by the screens. fromJson turns a reply
 * into a User; only the id is required, absent text fields become empty strings and absent numbers
 * become zero. The setters let a screen change the copy in memory before it is sent back. The
 * id-only constructor leaves every other field at its default, with an empty JSON array for the
 * notification parameters.
 */
package com.valvilor.android.edeally.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user and the profile the server keeps: birthday as dd/mm/yyyy, gender "0" for male
 * and "1" for female, and the notification parameters as {type, push_on, email_on} objects.
 */
public class User {

	private long id;
	private String mail = "";
	private String firstname = "";
	private String lastname = "";
	private String gender = "";
	private String birthday = "";
	private String address = "";
	private String postalCode = "";
	private String town = "";
	/**
	 * Credits and saved money stay at zero until a profile is read.
	 */
	private int credits = 0;
	private float moneySaved = 0;
	private JSONArray notificationParameters = new JSONArray();

	public User(long id) {
		this.id = id;
	}

	public User(long id, String mail, String firstname, String lastname, String gender, String birthday, String address,
			String postalCode, String town, int credits, float moneySaved, JSONArray notificationParameters) {
		this.id = id;
		this.mail = mail;
		this.firstname = firstname;
		this.lastname = lastname;
		this.gender = gender;
		this.birthday = birthday;
		this.address = address;
		this.postalCode = postalCode;
		this.town = town;
		this.credits = credits;
		this.moneySaved = moneySaved;
		this.notificationParameters = notificationParameters;
	}

	/**
	 * Reads a profile reply. Returns null when it holds no user, as an error reply does.
	 */
	public static User fromJson(JSONObject json) {
		// Checked before parsing, so an error reply returns null quietly instead of printing a
		// stack trace.
		if (!json.has("id"))
			return null;
		try {
			// A missing array becomes an empty one, so a user built here always has a non-null
			// parameter list.
			JSONArray parameters = json.optJSONArray("notification_parameters");
			// getLong throws when id isn't numeric, and the catch turns that into null; credits
			// and money_saved fall back to 0 when absent.
			return new User(json.getLong("id"), json.optString("mail"), json.optString("firstname"),
					json.optString("lastname"), json.optString("gender"), json.optString("birthday"),
					json.optString("address"), json.optString("postal_code"), json.optString("town"),
					json.optInt("credits"), (float) json.optDouble("money_saved", 0),
					parameters == null ? new JSONArray() : parameters);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAddress() {
		return address;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getTown() {
		return town;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public float getMoneySaved() {
		return moneySaved;
	}

	/**
	 * Returns the held array itself, so changes made through it show in this user.
	 */
	public JSONArray getNotificationParameters() {
		return notificationParameters;
	}
}
