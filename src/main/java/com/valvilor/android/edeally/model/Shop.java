/*
 * Builds shops from server JSON and carries them to the screens. The public fromJson reads the
 * nested sign first and then hands over to the package-private overload, which Sign.fromJson also
 * calls for each shop in its list, so both paths yield shops linked to a Sign. Missing optional
 * fields become empty strings, zero coordinates, a null opening hours object or category, and a
 * distance of -1. Only a missing id or a malformed category drops the shop.
 */
package com.valvilor.android.edeally.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shop of a sign, with its place, opening hours and category. A distance of -1 is unknown.
 */
public class Shop {

	/**
	 * Keys of the opening hours object, one per day, in the order of DAY_NAME.
	 */
	public static final String[] OPENING_HOURS_KEYS = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };
	/**
	 * Index i of DAY_NAME labels the hours stored under OPENING_HOURS_KEYS[i], so index 0 pairs
	 * monday with Lundi.
	 */
	public static final String[] DAY_NAME = { "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche" };

	private long id;
	private Sign sign;
	private String imageUrl;
	/**
	 * Shops read by fromJson always start with an empty path here.
	 */
	private String imagePath;
	private String description;
	private String website;
	private String facebook;
	private String twitter;
	private String address;
	private String postalCode;
	private String town;
	private float longitude;
	private float latitude;
	private JSONObject openingHours;
	private ShopCategory category;
	private String phone;
	/**
	 * Starts at -1, so a shop built with the constructor alone reads as having no known distance.
	 */
	private long distance = -1;

	public Shop(long id, Sign sign, String imageUrl, String imagePath, String description, String website, String facebook,
			String twitter, String address, String postalCode, String town, float longitude, float latitude,
			JSONObject openingHours, ShopCategory category, String phone) {
		this.id = id;
		this.sign = sign;
		this.imageUrl = imageUrl;
		this.imagePath = imagePath;
		this.description = description;
		this.website = website;
		this.facebook = facebook;
		this.twitter = twitter;
		this.address = address;
		this.postalCode = postalCode;
		this.town = town;
		this.longitude = longitude;
		this.latitude = latitude;
		this.openingHours = openingHours;
		this.category = category;
		this.phone = phone;
	}

	/**
	 * Reads a shop reply: id and sign are required, the rest is optional. Returns null when the
	 * shop can't be read.
	 */
	public static Shop fromJson(JSONObject json) {
		// A missing or unreadable sign makes the whole shop null, because every shop has to point
		// at its sign.
		JSONObject signJson = json.optJSONObject("sign");
		Sign sign = signJson == null ? null : Sign.fromJson(signJson);
		return sign == null ? null : fromJson(json, sign);
	}

	/**
	 * Reads a shop listed under the given sign.
	 */
	static Shop fromJson(JSONObject json, Sign sign) {
		try {
			ShopCategory category = null;
			// A category object that lacks its id or name throws, and that drops the whole shop,
			// not only the category.
			JSONObject categoryJson = json.optJSONObject("category");
			if (categoryJson != null)
				category = new ShopCategory(categoryJson.getLong("id"), categoryJson.getString("name"));
			String imageUrl = json.optString("image_url");
			// The server sends image paths relative to the site. An absent path stays empty
			// instead of turning into the bare site address.
			if (!imageUrl.isEmpty())
				imageUrl = "https://www.deals.example/" + imageUrl;
			// getLong throws when id is missing or not a number; the catch then returns null.
			Shop shop = new Shop(json.getLong("id"), sign, imageUrl, "", json.optString("description"),
					json.optString("website"), json.optString("facebook"), json.optString("twitter"),
					json.optString("address"), json.optString("postal_code"), json.optString("town"),
					(float) json.optDouble("longitude", 0), (float) json.optDouble("latitude", 0),
					json.optJSONObject("opening_hours"), category, json.optString("phone"));
			// optLong keeps the -1 unknown marker when the reply has no distance; a reply carrying
			// distance 250 stores 250.
			shop.setDistance(json.optLong("distance", -1));
			return shop;
		} catch (JSONException e) {
			// The error is only printed, and callers get null and skip the shop.
			e.printStackTrace();
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public Sign getSign() {
		return sign;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getDescription() {
		return description;
	}

	public String getWebsite() {
		return website;
	}

	public String getFacebook() {
		return facebook;
	}

	public String getTwitter() {
		return twitter;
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

	public float getLongitude() {
		return longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public JSONObject getOpeningHours() {
		return openingHours;
	}

	public ShopCategory getCategory() {
		return category;
	}

	public String getPhone() {
		return phone;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}
}
