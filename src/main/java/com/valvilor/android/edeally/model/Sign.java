/*
 * Groups a sign's shops under it. fromJson creates the sign first so that each shop parsed from
 * the shops array can hold a reference back to it, which makes signs and shops point at each
 * other.
 */
package com.valvilor.android.edeally.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A brand (sign) and its shops.
 */
public class Sign {

	private long id = -1;
	private String name = "";
	private List<Shop> shops = new ArrayList<Shop>();

	public Sign(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads {id, name, shops[]}; the shops are optional and each one gets this sign. Returns null
	 * when id or name is missing.
	 */
	public static Sign fromJson(JSONObject json) {
		try {
			Sign sign = new Sign(json.getLong("id"), json.getString("name"));
			JSONArray shopArray = json.optJSONArray("shops");
			if (shopArray != null) {
				for (int i = 0; i < shopArray.length(); i++) {
					// A shop that fails to parse comes back null and is skipped, so one bad entry
					// doesn't cost the others; an array of three shops with one missing its id
					// yields two.
					Shop shop = Shop.fromJson(shopArray.getJSONObject(i), sign);
					if (shop != null)
						sign.shops.add(shop);
				}
			}
			return sign;
		} catch (JSONException e) {
			// getJSONObject throws on an element that isn't an object, and in that case the whole
			// sign is lost, not only that shop.
			e.printStackTrace();
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Shop> getShops() {
		return shops;
	}

	/**
	 * Replaces the list without touching the shops, so each shop keeps the sign it was built with.
	 */
	public void setShops(List<Shop> shops) {
		this.shops = shops;
	}
}
