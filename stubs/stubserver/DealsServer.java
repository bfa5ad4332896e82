/*
 * Stand-in for the eDeally server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers every request of servercom.HttpHelper from its own data (seeded from seed.json beside
 * this file) and the state the requests change: accounts and sessions, profiles, deals, shops,
 * signs, bookmarks, deal use, games, invitations, push registrations and notifications.
 * Every refusal is {"error": "<message>"}.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DealsServer {

	public static final String SEED = "stubs/stubserver/seed.json";
	private static final Pattern MAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}$");
	private static final Pattern BIRTHDAY = Pattern.compile("^\\d{2}/\\d{2}/\\d{4}$");

	private final HttpServer server;
	private final Map<Long, JSONObject> categories = new LinkedHashMap<>();
	private final Map<Long, JSONObject> signs = new LinkedHashMap<>();
	private final Map<Long, JSONObject> shops = new LinkedHashMap<>();
	private final Map<Long, JSONObject> deals = new LinkedHashMap<>();
	private final Map<Long, JSONObject> games = new LinkedHashMap<>();
	private final Map<Long, JSONObject> users = new LinkedHashMap<>();
	private final List<JSONObject> notifications = new ArrayList<>();
	private final Map<String, Long> tokens = new HashMap<>();
	private final Map<String, Long> facebookAccounts = new HashMap<>();
	private final Map<Long, Set<Long>> dealBookmarks = new HashMap<>();
	private final Map<Long, Set<Long>> shopBookmarks = new HashMap<>();
	private final Map<Long, Set<Long>> usedDeals = new HashMap<>();
	private final Map<Long, Set<Long>> gameParticipations = new HashMap<>();
	/** Each user's last position, as the deal list and shop requests send it. */
	private final Map<Long, double[]> positions = new HashMap<>();
	/** Sent invitations and push registrations, per user. */
	public final Map<Long, List<String>> invitations = new HashMap<>();
	public final Map<Long, List<String>> pushRegistrations = new HashMap<>();
	/** Prize forms received, per game. */
	public final Map<Long, JSONObject> prizeForms = new HashMap<>();
	private long nextUserId = 1000;

	public DealsServer(int port) throws IOException, JSONException {
		seed(new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The base address to give HttpHelper's "edeally.server.url" setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	private void seed(JSONObject data) throws JSONException {
		for (JSONObject c : list(data.getJSONArray("categories")))
			categories.put(c.getLong("id"), c);
		for (JSONObject sign : list(data.getJSONArray("signs"))) {
			signs.put(sign.getLong("id"), sign);
			for (JSONObject shop : list(sign.getJSONArray("shops"))) {
				shop.put("sign_id", sign.getLong("id"));
				shops.put(shop.getLong("id"), shop);
			}
		}
		for (JSONObject deal : list(data.getJSONArray("deals")))
			deals.put(deal.getLong("id"), deal);
		for (JSONObject game : list(data.getJSONArray("games")))
			games.put(game.getLong("id"), game);
		for (JSONObject user : list(data.getJSONArray("users"))) {
			long id = user.getLong("id");
			users.put(id, user);
			dealBookmarks.put(id, ids(user.optJSONArray("deal_bookmarks")));
			shopBookmarks.put(id, ids(user.optJSONArray("shop_bookmarks")));
			usedDeals.put(id, ids(user.optJSONArray("used_deals")));
			gameParticipations.put(id, ids(user.optJSONArray("games")));
			if (!user.has("notification_parameters"))
				user.put("notification_parameters", defaultNotificationParameters());
		}
		notifications.addAll(list(data.getJSONArray("notifications")));
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			objects.add(array.getJSONObject(i));
		return objects;
	}

	private static Set<Long> ids(JSONArray array) throws JSONException {
		Set<Long> set = new LinkedHashSet<>();
		for (int i = 0; array != null && i < array.length(); i++)
			set.add(array.getLong(i));
		return set;
	}

	private static JSONArray defaultNotificationParameters() throws JSONException {
		JSONArray parameters = new JSONArray();
		for (String type : new String[] { "DEAL_ENDS_FOR_FAVORITE_SHOP", "DEAL_STOCK_EXHAUSTED_FOR_FAVORITE_SHOP",
				"DEAL_ENDS_IN_WALLET", "DEAL_STOCK_EXHAUSTED_IN_WALLET" })
			parameters.put(new JSONObject().put("type", type).put("push_on", 1).put("email_on", 1));
		return parameters;
	}

	/** A refusal that ends a request with {"error": message}. */
	private static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject reply;
		try {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			String path = exchange.getRequestURI().getPath().substring("/api".length());
			reply = route(exchange.getRequestMethod(), path, params, exchange.getRequestHeaders().getFirst("X-Auth-Token"));
		} catch (Refusal refusal) {
			status = refusal.status;
			reply = error(refusal.getMessage());
		} catch (JSONException | RuntimeException e) {
			status = 400;
			reply = error("Requête invalide.");
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Parses "a=1&b=2"; a value may hold raw characters the app doesn't encode. */
	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (IllegalArgumentException | IOException e) {
				// kept raw
			}
			params.put(key, value);
		}
		return params;
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", 1);
	}

	private JSONObject route(String method, String path, Map<String, String> p, String token) throws Refusal, JSONException {
		String[] parts = path.replaceAll("^/|/$", "").split("/");
		String key = method + " " + parts[0];
		switch (key) {
			case "POST auth":
				return parts.length > 1 ? facebookSignIn(p.get("facebook_token")) : signIn(p.get("mail"), p.get("password"));
			case "DELETE auth":
				user(token);
				tokens.remove(token);
				return ok();
			case "POST users":
				return signUp(p);
			default:
				break;
		}
		long userId = user(token).getLong("id");
		long id = parts.length > 1 && parts[1].matches("\\d+") ? Long.parseLong(parts[1]) : -1;
		if (location(p) != null)
			positions.put(userId, location(p));
		switch (key) {
			case "GET profile":
				return profile(userId);
			case "PUT profile":
				return parts.length > 1 ? saveNotificationParameters(userId, p) : saveProfile(userId, p);
			case "POST push":
				return registerPush(userId, p.get("registration_id"));
			case "GET deals":
				return id == -1 ? dealList(userId, p) : dealJson(userId, deal(id), lastPosition(userId, p));
			case "POST deals":
				return useDeal(userId, id, p.get("code"));
			case "POST bookmarks":
			case "DELETE bookmarks":
				return bookmark(userId, parts[1], method.equals("POST"), p);
			case "GET shops":
				return id == -1 ? shopList(userId, p) : shopDetails(userId, id, p);
			case "GET signs":
				return signJson(sign(id), true, p);
			case "GET games":
				return id == -1 ? gameList(userId) : gameJson(userId, game(id));
			case "POST games":
				return parts[2].equals("play") ? play(userId, game(id)) : prizeForm(userId, game(id), p);
			case "DELETE games":
				return unPlay(userId, game(id));
			case "POST invitations":
				return invite(userId, p.get("mail"));
			case "GET notifications":
				return notificationList(userId);
			case "PUT notifications":
				return readNotification(userId, id);
			default:
				throw new Refusal(404, "Service inconnu.");
		}
	}

	// Accounts

	private JSONObject user(String token) throws Refusal {
		Long id = token == null ? null : tokens.get(token);
		if (id == null)
			throw new Refusal(403, "Ta session a expiré, reconnecte-toi.");
		return users.get(id);
	}

	private JSONObject openSession(long userId) throws JSONException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, userId);
		return new JSONObject().put("access_token", token).put("user_id", userId);
	}

	private JSONObject signIn(String mail, String password) throws Refusal, JSONException {
		for (JSONObject user : users.values())
			if (!user.optString("mail").isEmpty() && user.optString("mail").equalsIgnoreCase(mail == null ? "" : mail.trim())) {
				if (!user.optString("password").equals(password))
					throw new Refusal(403, "Mot de passe incorrect.");
				return openSession(user.getLong("id"));
			}
		throw new Refusal(403, "Aucun compte n'existe pour cet e-mail.");
	}

	private JSONObject facebookSignIn(String facebookToken) throws Refusal, JSONException {
		if (facebookToken == null || facebookToken.isEmpty())
			throw new Refusal(403, "Connexion Facebook refusée.");
		Long id = facebookAccounts.get(facebookToken);
		if (id == null) {
			id = newUser(new JSONObject().put("mail", "").put("password", ""));
			facebookAccounts.put(facebookToken, id);
		}
		return openSession(id);
	}

	private long newUser(JSONObject user) throws JSONException {
		long id = nextUserId++;
		user.put("id", id).put("credits", 0).put("money_saved", 0).put("notification_parameters", defaultNotificationParameters());
		users.put(id, user);
		dealBookmarks.put(id, new LinkedHashSet<>());
		shopBookmarks.put(id, new LinkedHashSet<>());
		usedDeals.put(id, new LinkedHashSet<>());
		gameParticipations.put(id, new LinkedHashSet<>());
		return id;
	}

	private JSONObject signUp(Map<String, String> p) throws Refusal, JSONException {
		String mail = p.getOrDefault("mail", "").trim();
		if (!MAIL.matcher(mail).matches())
			throw new Refusal(400, "L'adresse e-mail n'est pas valide.");
		for (JSONObject user : users.values())
			if (user.optString("mail").equalsIgnoreCase(mail))
				throw new Refusal(409, "Un compte existe déjà pour cet e-mail.");
		if (p.getOrDefault("password", "").length() < 6)
			throw new Refusal(400, "Le mot de passe doit faire au moins 6 caractères.");
		JSONObject user = new JSONObject().put("mail", mail).put("password", p.get("password"));
		copyProfile(user, p);
		return new JSONObject().put("user_id", newUser(user));
	}

	private static void copyProfile(JSONObject user, Map<String, String> p) throws Refusal, JSONException {
		String birthday = p.getOrDefault("birthday", "");
		if (birthday.equals("//"))
			birthday = "";
		if (!birthday.isEmpty() && !BIRTHDAY.matcher(birthday).matches())
			throw new Refusal(400, "La date de naissance doit être au format jj/mm/aaaa.");
		String gender = p.getOrDefault("gender", "");
		if (!gender.isEmpty() && !gender.equals("0") && !gender.equals("1"))
			throw new Refusal(400, "Genre inconnu.");
		user.put("birthday", birthday).put("gender", gender);
		for (String field : new String[] { "firstname", "lastname", "address", "postal_code", "town" })
			if (p.containsKey(field) || !user.has(field))
				user.put(field, p.getOrDefault(field, ""));
	}

	private JSONObject profile(long userId) throws JSONException {
		JSONObject user = users.get(userId);
		JSONObject profile = new JSONObject();
		for (String field : new String[] { "id", "mail", "firstname", "lastname", "gender", "birthday", "address",
				"postal_code", "town", "credits", "money_saved", "notification_parameters" })
			profile.put(field, user.opt(field));
		return profile;
	}

	private JSONObject saveProfile(long userId, Map<String, String> p) throws Refusal, JSONException {
		copyProfile(users.get(userId), p);
		return ok();
	}

	private JSONObject saveNotificationParameters(long userId, Map<String, String> p) throws Refusal, JSONException {
		JSONArray parameters = new JSONArray(p.getOrDefault("notification_parameters", "[]"));
		if (parameters.length() != 4)
			throw new Refusal(400, "Paramètres de notification incomplets.");
		users.get(userId).put("notification_parameters", parameters);
		return ok();
	}

	private JSONObject registerPush(long userId, String registrationId) throws Refusal, JSONException {
		if (registrationId == null || registrationId.isEmpty())
			throw new Refusal(400, "Identifiant d'appareil manquant.");
		pushRegistrations.computeIfAbsent(userId, k -> new ArrayList<>()).add(registrationId);
		return ok();
	}

	// Shops and signs

	private JSONObject sign(long id) throws Refusal {
		JSONObject sign = signs.get(id);
		if (sign == null)
			throw new Refusal(404, "Cette enseigne n'existe pas.");
		return sign;
	}

	private static double[] location(Map<String, String> p) {
		try {
			return new double[] { Double.parseDouble(p.get("user_latitude")), Double.parseDouble(p.get("user_longitude")) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Metres between two points (haversine). */
	static long distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	private static long distance(JSONObject shop, double[] from) {
		return from == null ? -1 : distance(from[0], from[1], shop.optDouble("latitude"), shop.optDouble("longitude"));
	}

	private JSONObject shopJson(JSONObject shop, boolean withSign, Map<String, String> p) throws JSONException {
		JSONObject sign = signs.get(shop.getLong("sign_id"));
		JSONObject json = new JSONObject();
		for (String field : new String[] { "id", "address", "postal_code", "town", "latitude", "longitude", "phone", "opening_hours" })
			json.put(field, shop.opt(field));
		for (String field : new String[] { "image_url", "description", "website", "facebook", "twitter" })
			json.put(field, sign.opt(field));
		json.put("category", categories.get(sign.getLong("category_id")));
		long distance = distance(shop, location(p));
		if (distance != -1)
			json.put("distance", distance);
		if (withSign)
			json.put("sign", new JSONObject().put("id", sign.getLong("id")).put("name", sign.getString("name")));
		return json;
	}

	private JSONObject signJson(JSONObject sign, boolean withShops, Map<String, String> p) throws JSONException {
		JSONObject json = new JSONObject().put("id", sign.getLong("id")).put("name", sign.getString("name"));
		if (withShops) {
			JSONArray shopArray = new JSONArray();
			for (JSONObject shop : shops.values())
				if (shop.getLong("sign_id") == sign.getLong("id"))
					shopArray.put(shopJson(shop, false, p));
			json.put("shops", shopArray);
		}
		return json;
	}

	private JSONObject shopList(long userId, Map<String, String> p) throws Refusal, JSONException {
		long activity = Long.parseLong(p.getOrDefault("id_activity", "0"));
		String name = p.getOrDefault("name_sign", "").trim().toLowerCase();
		Set<Long> favourites = p.containsKey("id_user") ? shopBookmarks.get(ownUser(userId, p)) : null;
		double[] from = location(p);
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject shop : shops.values()) {
			JSONObject sign = signs.get(shop.getLong("sign_id"));
			if ((activity == 0 || sign.getLong("category_id") == activity)
					&& (favourites == null || favourites.contains(shop.getLong("id")))
					&& sign.getString("name").toLowerCase().contains(name))
				found.add(shop);
		}
		if (from != null)
			found.sort(Comparator.comparingLong(shop -> distance(shop, from)));
		JSONArray results = new JSONArray();
		for (JSONObject shop : found)
			results.put(shopJson(shop, true, p).put("is_bookmark", shopBookmarks.get(userId).contains(shop.getLong("id")) ? 1 : 0));
		return new JSONObject().put("results", results);
	}

	private long ownUser(long userId, Map<String, String> p) throws Refusal {
		if (Long.parseLong(p.get("id_user")) != userId)
			throw new Refusal(403, "Tu ne peux voir que tes propres favoris.");
		return userId;
	}

	private JSONObject shopDetails(long userId, long id, Map<String, String> p) throws Refusal, JSONException {
		JSONObject shop = shops.get(id);
		if (shop == null)
			throw new Refusal(404, "Ce commerce n'existe pas.");
		return shopJson(shop, true, p).put("is_bookmark", shopBookmarks.get(userId).contains(id) ? 1 : 0);
	}

	private JSONObject bookmark(long userId, String kind, boolean add, Map<String, String> p) throws Refusal, JSONException {
		boolean deal = kind.equals("deals");
		long id = Long.parseLong(p.getOrDefault(deal ? "deal_id" : "shop_id", "-1"));
		if (deal ? !deals.containsKey(id) : !shops.containsKey(id))
			throw new Refusal(404, deal ? "Ce bon plan n'existe pas." : "Ce commerce n'existe pas.");
		Set<Long> set = (deal ? dealBookmarks : shopBookmarks).get(userId);
		if (add) {
			set.add(id);
			return ok();
		}
		if (!set.remove(id))
			throw new Refusal(404, deal ? "Ce bon plan n'est pas dans ton portefeuille." : "Ce commerce n'est pas dans tes favoris.");
		return new JSONObject().put(deal ? "dealId" : "shopId", id);
	}

	// Deals

	private JSONObject deal(long id) throws Refusal {
		JSONObject deal = deals.get(id);
		if (deal == null)
			throw new Refusal(404, "Ce bon plan n'existe pas.");
		return deal;
	}

	private static boolean finished(JSONObject deal) {
		return deal.optLong("end_date", Long.MAX_VALUE) * 1000 < System.currentTimeMillis() || deal.optInt("max_deal", 1) == 0;
	}

	private int popularity(long dealId) {
		int count = 0;
		for (long user : users.keySet())
			count += (dealBookmarks.get(user).contains(dealId) ? 1 : 0) + (usedDeals.get(user).contains(dealId) ? 1 : 0);
		return count;
	}

	private JSONObject dealJson(long userId, JSONObject deal, Map<String, String> p) throws JSONException {
		JSONObject json = new JSONObject();
		for (String field : new String[] { "id", "title", "description", "image_url", "credits", "reduction", "reduction_type",
				"deal_type", "start_date", "end_date", "original_price", "price", "max_deal", "conditions" })
			if (deal.has(field))
				json.put(field, deal.get(field));
		JSONObject sign = signs.get(deal.getLong("sign_id"));
		json.put("sign", signJson(sign, true, p));
		double[] from = location(p);
		if (from != null) {
			JSONObject nearest = null;
			for (JSONObject shop : shops.values())
				if (shop.getLong("sign_id") == sign.getLong("id") && (nearest == null || distance(shop, from) < distance(nearest, from)))
					nearest = shop;
			if (nearest != null)
				json.put("best_distance", distance(nearest, from)).put("id_near_shop", nearest.getLong("id"));
		}
		return json.put("finished", finished(deal) ? 1 : 0)
				.put("is_used", usedDeals.get(userId).contains(deal.getLong("id")) ? 1 : 0)
				.put("is_bookmark", dealBookmarks.get(userId).contains(deal.getLong("id")) ? 1 : 0);
	}

	private JSONObject dealList(long userId, Map<String, String> p) throws Refusal, JSONException {
		long activity = Long.parseLong(p.getOrDefault("id_activity", "0"));
		String filter = p.getOrDefault("filter", "near");
		boolean allTypes = "1".equals(p.get("include_all_type"));
		Set<Long> wallet = p.containsKey("id_user") ? dealBookmarks.get(ownUser(userId, p)) : null;
		JSONObject shop = p.containsKey("id_shop") ? shops.get(Long.parseLong(p.get("id_shop"))) : null;
		if (p.containsKey("id_shop") && shop == null)
			throw new Refusal(404, "Ce commerce n'existe pas.");
		Set<Long> favouriteSigns = new LinkedHashSet<>();
		for (long shopId : shopBookmarks.get(userId))
			favouriteSigns.add(shops.get(shopId).getLong("sign_id"));
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject deal : deals.values()) {
			long signId = deal.getLong("sign_id");
			boolean keep = (activity == 0 || signs.get(signId).getLong("category_id") == activity)
					&& (allTypes || "fixed_price".equals(deal.optString("deal_type")))
					&& (wallet != null ? wallet.contains(deal.getLong("id")) : !finished(deal))
					&& (shop == null || shop.getLong("sign_id") == signId)
					&& (!filter.equals("favorite") || favouriteSigns.contains(signId));
			if (keep)
				found.add(dealJson(userId, deal, p));
		}
		switch (filter) {
			case "near":
				found.sort(Comparator.comparingLong(d -> d.optLong("best_distance", Long.MAX_VALUE)));
				break;
			case "expire":
				found.sort(Comparator.comparingLong(d -> d.optLong("end_date", Long.MAX_VALUE)));
				break;
			case "best":
				found.sort(Comparator.comparingDouble(d -> -d.optDouble("reduction")));
				break;
			case "popular":
				found.sort(Comparator.comparingInt(d -> -popularity(d.optLong("id"))));
				break;
			default:
				break;
		}
		return new JSONObject().put("results", new JSONArray(found));
	}

	/** A deal asked for alone carries no position: it is answered from the user's last one. */
	private Map<String, String> lastPosition(long userId, Map<String, String> p) {
		double[] last = positions.get(userId);
		if (last != null) {
			p.put("user_latitude", String.valueOf(last[0]));
			p.put("user_longitude", String.valueOf(last[1]));
		}
		return p;
	}

	private JSONObject useDeal(long userId, long id, String code) throws Refusal, JSONException {
		JSONObject deal = deal(id);
		if (usedDeals.get(userId).contains(id))
			throw new Refusal(409, "Tu as déjà utilisé ce bon plan.");
		if (finished(deal))
			throw new Refusal(410, "Ce bon plan est terminé.");
		boolean shopCode = false;
		for (JSONObject shop : shops.values())
			shopCode |= shop.getLong("sign_id") == deal.getLong("sign_id") && shop.getString("code").equals(code);
		if (!shopCode)
			throw new Refusal(400, "Ce code ne correspond pas à ce commerce.");
		JSONObject user = users.get(userId);
		int earned = deal.getInt("credits");
		usedDeals.get(userId).add(id);
		if (deal.has("max_deal"))
			deal.put("max_deal", deal.getInt("max_deal") - 1);
		user.put("credits", user.getInt("credits") + earned);
		if (deal.has("original_price") && deal.has("price"))
			user.put("money_saved", user.getDouble("money_saved") + deal.getDouble("original_price") - deal.getDouble("price"));
		return new JSONObject().put("credits", user.getInt("credits")).put("credits_earned", earned);
	}

	// Games

	private JSONObject game(long id) throws Refusal {
		JSONObject game = games.get(id);
		if (game == null)
			throw new Refusal(404, "Ce jeu n'existe pas.");
		return game;
	}

	private JSONObject gameJson(long userId, JSONObject game) throws JSONException {
		long id = game.getLong("id");
		int players = 0;
		for (Set<Long> played : gameParticipations.values())
			players += played.contains(id) ? 1 : 0;
		JSONObject json = new JSONObject();
		for (String field : new String[] { "id", "start_date", "credits", "name_lot", "description_lot", "image_url_lot", "finished" })
			json.put(field, game.get(field));
		return json.put("nb_registered", players).put("nb_participants", users.size())
				.put("has_participated", gameParticipations.get(userId).contains(id) ? 1 : 0);
	}

	private JSONObject gameList(long userId) throws JSONException {
		JSONArray results = new JSONArray();
		for (JSONObject game : games.values())
			if (!game.getBoolean("finished"))
				results.put(gameJson(userId, game));
		return new JSONObject().put("results", results);
	}

	private JSONObject play(long userId, JSONObject game) throws Refusal, JSONException {
		JSONObject user = users.get(userId);
		if (game.getBoolean("finished"))
			throw new Refusal(410, "Ce jeu est terminé.");
		if (gameParticipations.get(userId).contains(game.getLong("id")))
			throw new Refusal(409, "Tu participes déjà à ce jeu.");
		if (user.getInt("credits") < game.getInt("credits"))
			throw new Refusal(402, "Tu n'as pas assez de crédits pour participer à ce jeu.");
		user.put("credits", user.getInt("credits") - game.getInt("credits"));
		gameParticipations.get(userId).add(game.getLong("id"));
		return new JSONObject().put("credits", user.getInt("credits"));
	}

	private JSONObject unPlay(long userId, JSONObject game) throws Refusal, JSONException {
		JSONObject user = users.get(userId);
		if (game.getBoolean("finished") || !gameParticipations.get(userId).remove(game.getLong("id")))
			throw new Refusal(409, "Tu ne participes pas à ce jeu.");
		user.put("credits", user.getInt("credits") + game.getInt("credits"));
		return new JSONObject().put("credits", user.getInt("credits"));
	}

	private JSONObject prizeForm(long userId, JSONObject game, Map<String, String> p) throws Refusal, JSONException {
		if (game.optLong("winner_id", -1) != userId)
			throw new Refusal(403, "Tu n'as pas gagné ce tirage.");
		for (String field : new String[] { "address", "postal_code", "town" })
			if (p.getOrDefault(field, "").trim().isEmpty())
				throw new Refusal(400, "L'adresse de livraison est incomplète.");
		prizeForms.put(game.getLong("id"), new JSONObject(p));
		return ok();
	}

	// Invitations and notifications

	private JSONObject invite(long userId, String mail) throws Refusal, JSONException {
		if (mail == null || !MAIL.matcher(mail.trim()).matches())
			throw new Refusal(400, "L'adresse e-mail n'est pas valide.");
		for (JSONObject user : users.values())
			if (user.optString("mail").equalsIgnoreCase(mail.trim()))
				throw new Refusal(409, mail + " utilise déjà eDeally.");
		invitations.computeIfAbsent(userId, k -> new ArrayList<>()).add(mail.trim());
		return ok();
	}

	private JSONObject notificationList(long userId) throws JSONException {
		JSONArray results = new JSONArray();
		for (JSONObject notification : notifications)
			if (notification.getLong("user_id") == userId && !notification.optBoolean("read"))
				results.put(notification);
		return new JSONObject().put("results", results);
	}

	private JSONObject readNotification(long userId, long id) throws Refusal, JSONException {
		for (JSONObject notification : notifications)
			if (notification.getLong("id") == id && notification.getLong("user_id") == userId) {
				notification.put("read", true);
				return ok();
			}
		throw new Refusal(404, "Cette notification n'existe pas.");
	}

	/** Reads the state the app's requests changed, for a run to check what the server kept. */
	public JSONObject state(long userId) throws JSONException {
		return profile(userId).put("deal_bookmarks", new JSONArray(dealBookmarks.get(userId)))
				.put("shop_bookmarks", new JSONArray(shopBookmarks.get(userId)))
				.put("used_deals", new JSONArray(usedDeals.get(userId)))
				.put("games", new JSONArray(gameParticipations.get(userId)))
				.put("signed_in", tokens.containsValue(userId));
	}
}
