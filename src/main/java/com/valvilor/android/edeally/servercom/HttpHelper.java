/*
 * Wraps each server call in one method per endpoint. Each method builds a path under the base
 * address, which is read from a system property on every call, and passes a GET, POST, PUT or
 * DELETE to send. send adds the session token, form-encodes any body, runs the request on a fresh
 * client and parses the reply as a JSON object. Form bodies are built from alternating keys and
 * values. The singleton keeps only the application context, so it can outlive the screen that
 * first asked for it.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;
import android.util.Log;

import com.valvilor.android.edeally.user.SessionManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the eDeally server. Each request gives back the server's JSON reply, or null when the
 * server can't be reached or its reply can't be read. Signed-in requests carry the session's auth
 * token in the X-Auth-Token header.
 *
 * The server's address is the system property "edeally.server.url", by default the production one.
 */
public class HttpHelper {

	public static final String TAG = "HTTP_HELPER";
	public static final String SERVER_URL_PROPERTY = "edeally.server.url";
	public static final String DEFAULT_SERVER_URL = "https://www.deals.example/api";
	/**
	 * Applies both to connecting and to waiting for data, so a stalled request gives up after 15
	 * seconds instead of blocking its task.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Created lazily by getInstance; tests clear it through reflection so they start afresh.
	 */
	private static HttpHelper instance = null;

	private final Context context;

	private HttpHelper(Context context) {
		this.context = context;
	}

	public static synchronized HttpHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept instead of the caller's, so this static field never
			// holds on to an activity.
			instance = new HttpHelper(context.getApplicationContext());
		}
		return instance;
	}

	private String url(String path) {
		// Read on every request rather than once, so a property set after the first call still
		// takes effect.
		return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL) + path;
	}

	/**
	 * Pairs the arguments two by two; with an odd count the last key is dropped, so form("a", "1",
	 * "b") yields only a=1, and no arguments give an empty form.
	 */
	private static List<NameValuePair> form(String... keysAndValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		}
		return pairs;
	}

	/**
	 * Any failure to connect, read or parse is logged and turns into null. The client is created
	 * per request and shut down in finally, so no connection outlives the call.
	 */
	private JSONObject send(HttpRequestBase request, List<NameValuePair> body) {
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);
		try {
			// The token is looked up on every request, so a sign-in or sign-out applies from the
			// next call on; with no token the request goes out without the header.
			String token = SessionManager.getInstance(context).getAuthToken();
			if (token != null && !token.isEmpty()) {
				request.setHeader("X-Auth-Token", token);
			}
			// Only POST, PUT and DELETE pass a body, while GET passes null; this is what keeps the
			// cast below valid.
			if (body != null) {
				((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(body, "UTF-8"));
			}
			HttpResponse response = client.execute(request);
			String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The reply must be a JSON object; an array or plain text fails with JSONException and
			// gives null.
			return new JSONObject(reply);
		} catch (IOException e) {
			Log.e(TAG, request.getMethod() + " " + request.getURI() + " : " + e);
		} catch (JSONException e) {
			Log.e(TAG, request.getMethod() + " " + request.getURI() + " : not a JSON reply");
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * The query is sent as the screen built it; a screen encodes what the user typed in it.
	 */
	private JSONObject get(String path, String query) {
		try {
			// A null query sends the bare path; otherwise the query is appended after a question
			// mark.
			return send(new HttpGet(new URI(url(path) + (query == null ? "" : "?" + query))), null);
		} catch (URISyntaxException e) {
			Log.e(TAG, "GET " + path + " : " + e);
			return null;
		}
	}

	private JSONObject get(String path) {
		return get(path, null);
	}

	/**
	 * With no keys or values, as in playGame, the POST carries an empty form body.
	 */
	private JSONObject post(String path, String... keysAndValues) {
		return send(new HttpPost(url(path)), form(keysAndValues));
	}

	private JSONObject put(String path, String... keysAndValues) {
		return send(new HttpPut(url(path)), form(keysAndValues));
	}

	/**
	 * send casts the request to HttpEntityEnclosingRequestBase whenever a body is given, and the
	 * standard HttpDelete is not one, so DELETE requests go through EntityEnclosingDelete to carry
	 * the bookmark id as a form.
	 */
	private JSONObject delete(String path, String... keysAndValues) {
		return send(new EntityEnclosingDelete(url(path)), form(keysAndValues));
	}

	// Session

	public JSONObject authenticateUser(String mail, String password) {
		return post("/auth", "mail", mail, "password", password);
	}

	public JSONObject authenticateUser(String facebookToken) {
		return post("/auth/facebook", "facebook_token", facebookToken);
	}

	public JSONObject signUp(String mail, String password, String firstname, String lastname, String birthday, String gender) {
		return post("/users", "mail", mail, "password", password, "firstname", firstname, "lastname", lastname,
				"birthday", birthday, "gender", gender);
	}

	public JSONObject logOut() {
		return delete("/auth");
	}

	public JSONObject registerToPush(String registrationId) {
		return post("/push", "registration_id", registrationId);
	}

	// Profile

	public JSONObject loadProfile() {
		return get("/profile");
	}

	public JSONObject setProfile(String firstname, String lastname, String birthday, String address, String postalCode,
			String town, String gender) {
		return put("/profile", "firstname", firstname, "lastname", lastname, "birthday", birthday, "address", address,
				"postal_code", postalCode, "town", town, "gender", gender);
	}

	/**
	 * The eight flags become four {type, push_on, email_on} objects with each flag sent as 1 or 0,
	 * and the array travels as one JSON string in a single form field; for example dealEnd_tel
	 * true and dealEnd_mail false give DEAL_ENDS_IN_WALLET with push_on 1 and email_on 0.
	 */
	public JSONObject saveNotificationParameters(boolean shopDealEnd_tel, boolean shopDealEnd_mail,
			boolean shopDealExhausted_tel, boolean shopDealExhausted_mail, boolean dealEnd_tel, boolean dealEnd_mail,
			boolean dealExhausted_tel, boolean dealExhausted_mail) {
		JSONArray parameters = new JSONArray();
		try {
			parameters.put(parameter("DEAL_ENDS_FOR_FAVORITE_SHOP", shopDealEnd_tel, shopDealEnd_mail));
			parameters.put(parameter("DEAL_STOCK_EXHAUSTED_FOR_FAVORITE_SHOP", shopDealExhausted_tel, shopDealExhausted_mail));
			parameters.put(parameter("DEAL_ENDS_IN_WALLET", dealEnd_tel, dealEnd_mail));
			parameters.put(parameter("DEAL_STOCK_EXHAUSTED_IN_WALLET", dealExhausted_tel, dealExhausted_mail));
		} catch (JSONException e) {
			// Treated like an unreachable server, so callers handle both the same way.
			return null;
		}
		return put("/profile/notifications", "notification_parameters", parameters.toString());
	}

	private static JSONObject parameter(String type, boolean push, boolean mail) throws JSONException {
		return new JSONObject().put("type", type).put("push_on", push ? 1 : 0).put("email_on", mail ? 1 : 0);
	}

	// Deals

	public JSONObject getDeals(String query) {
		return get("/deals", query);
	}

	public JSONObject getDealDetails(long dealId) {
		return get("/deals/" + dealId);
	}

	public JSONObject useDeal(long dealId, String code) {
		return post("/deals/" + dealId + "/use", "code", code);
	}

	public JSONObject addDealToBookmarks(long dealId) {
		return post("/bookmarks/deals", "deal_id", String.valueOf(dealId));
	}

	public JSONObject deleteDealFromBookmarks(long dealId) {
		return delete("/bookmarks/deals", "deal_id", String.valueOf(dealId));
	}

	// Shops and signs

	public JSONObject getShops(String query) {
		return get("/shops", query);
	}

	/** The query is "" or the "&user_latitude=…&user_longitude=…" tail. */
	public JSONObject getShopDetails(long shopId, String query) {
		// The id is sent both in the path and as id_shop. For shop 42 with a null tail the query
		// is just id_shop=42, and any tail has to start with an ampersand to join it.
		return get("/shops/" + shopId, "id_shop=" + shopId + (query == null ? "" : query));
	}

	public JSONObject addShopToBookmarks(long shopId) {
		return post("/bookmarks/shops", "shop_id", String.valueOf(shopId));
	}

	public JSONObject deleteShopFromBookmarks(long shopId) {
		return delete("/bookmarks/shops", "shop_id", String.valueOf(shopId));
	}

	public JSONObject getSignDetails(long signId) {
		return get("/signs/" + signId);
	}

	// Games

	public JSONObject getGames(String query) {
		return get("/games", query);
	}

	public JSONObject getGameDetails(long gameId) {
		return get("/games/" + gameId);
	}

	public JSONObject playGame(long gameId) {
		return post("/games/" + gameId + "/play");
	}

	public JSONObject unPlayGame(long gameId) {
		return delete("/games/" + gameId + "/play");
	}

	public JSONObject submitGameForm(long gameId, String address, String postalCode, String town) {
		return post("/games/" + gameId + "/form", "address", address, "postal_code", postalCode, "town", town);
	}

	// Invitations and notifications

	public JSONObject inviteContact(String mail) {
		return post("/invitations", "mail", mail);
	}

	public JSONObject getNotifications() {
		return get("/notifications");
	}

	public JSONObject readNotification(long id) {
		// A PUT with an empty body marks the notification read.
		return put("/notifications/" + id + "/read");
	}
}
