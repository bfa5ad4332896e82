/*
 * Checks the model layer without screens. JSON replies are parsed into Deal, Game, Shop and User,
 * where missing required keys give null and missing optional ones fall back to -1 or empty. It
 * also checks the wording of reductions, distances and credits, and how the DAOs merge a later
 * partial reply into the stored row. The JSON is written in the lenient syntax org.json accepts,
 * with unquoted keys and single quotes.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.DealBookmarksManager;
import com.valvilor.android.edeally.model.DealDAO;
import com.valvilor.android.edeally.model.Game;
import com.valvilor.android.edeally.model.GameDAO;
import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.model.ShopDAO;
import com.valvilor.android.edeally.model.Sign;
import com.valvilor.android.edeally.model.SignDAO;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.user.SessionManager;

/** The rules the screens rest on: parsing, wording, and the local cache's partial updates. */
public class ModelRulesTest extends AppTestCase {

	private final Context context = RuntimeEnvironment.getApplication();

	private static JSONObject dealJson() throws Exception {
		// The one shop carries its own distance of 120, but the deal itself has no distance until
		// one is set.
		return new JSONObject("{id: 7, title: 'Menu', description: 'Un menu', image_url: 'd/7.png', credits: 3,"
				+ " reduction: 20, reduction_type: 'PE', sign: {id: 9, name: 'Chez Jo', shops: [{id: 90, address: '1 rue', phone: '',"
				+ " category: {id: 4, name: 'Restauration'}, opening_hours: {monday: []}, distance: 120}]}}");
	}

	@Test
	public void dealParsingRequiredAndOptionalKeys() throws Exception {
		// Missing price and nearest shop read as -1, the relative image path comes back as a full
		// URL, and the shop points back to the sign it was parsed under.
		Deal deal = Deal.fromJson(dealJson());
		assertEquals(-1, deal.getPrice(), 0);
		assertEquals(-1, deal.getNearest_shop());
		assertFalse(deal.isFinished());
		assertEquals("https://www.deals.example/d/7.png", deal.getImageUrl());
		assertEquals(90, deal.getSign().getShops().get(0).getId());
		assertEquals(deal.getSign(), deal.getSign().getShops().get(0).getSign());

		// Flags accept 1 as true.
		assertTrue(Deal.fromJson(dealJson().put("finished", 1).put("is_used", 0)).isFinished());
		assertNull(Deal.fromJson(withoutKey(dealJson(), "credits")));
		assertNull(Deal.fromJson(withoutKey(dealJson(), "sign")));
		// An empty price is not a number, so the whole deal is rejected rather than defaulted.
		assertNull(Deal.fromJson(dealJson().put("price", "")));
	}

	private static JSONObject withoutKey(JSONObject json, String key) {
		// Removes in place and returns the same object, so dealJson is called anew for each case.
		json.remove(key);
		return json;
	}

	@Test
	public void reductionAndDistanceWording() throws Exception {
		Deal deal = Deal.fromJson(dealJson());
		// Type PE reads as a percentage and CA as euros. A distance of 850 stays in metres while
		// 2345 becomes 2.3 km, each with a trailing space.
		assertEquals("- 20 %", deal.getReductionString());
		assertEquals("- 5 €", Deal.fromJson(dealJson().put("reduction", 5).put("reduction_type", "CA")).getReductionString());
		assertEquals("", deal.getDistanceString());
		deal.setDistance(850);
		assertEquals("850 m ", deal.getDistanceString());
		deal.setDistance(2345);
		assertEquals("2.3 km ", deal.getDistanceString());
		assertEquals("3 pts ", deal.getCreditsString());
	}

	@Test
	public void gameParsingWithMissingKeys() throws Exception {
		// id is required; credits alone is not enough.
		assertNull(Game.fromJson(new JSONObject("{credits: 4}")));
		Game game = Game.fromJson(new JSONObject("{id: 3, finished: true, has_participated: 1}"));
		assertTrue(game.isFinished());
		assertTrue(game.hasParticipated());
		assertEquals(-1, game.getCredits());
		assertEquals("", game.getPrizeName());
	}

	@Test
	public void profileErrorReplyGivesNoUser() throws Exception {
		// A reply with an error key gives no user.
		assertNull(User.fromJson(new JSONObject("{error: 'Ta session a expiré'}")));
	}

	@Test
	public void dealCacheUpdateKeepsStoredValues() throws Exception {
		DealDAO deals = DealDAO.getInstance(context);
		// best_distance is stored as the deal's distance, 300.
		deals.addDeal(Deal.fromJson(dealJson().put("price", "9.5").put("conditions", "Le soir").put("best_distance", 300)));
		Deal partial = Deal.fromJson(dealJson().put("title", "Menu du jour").put("image_url", ""));
		partial.setDescription("");
		// The same id 7 is added again: the new title wins. The empty description and image, and
		// the missing price, conditions and distance, keep their stored values.
		deals.addDeal(partial);

		Deal stored = deals.getDeal(7);
		assertEquals("Menu du jour", stored.getTitle());
		assertEquals("Un menu", stored.getDescription());
		assertEquals(9.5f, stored.getPrice(), 0);
		assertEquals("Le soir", stored.getConditions());
		assertEquals(300, stored.getDistance());
		assertEquals("Chez Jo", stored.getSign().getName());
	}

	@Test
	public void shopAndSignStoredWithCategoryDistanceAndHours() throws Exception {
		JSONObject reply = new JSONObject("{id: 31, sign: {id: 3, name: 'Boutique'}, address: '40 rue', postal_code: '29200',"
				+ " town: 'Brest', latitude: 48.39, longitude: -4.47, phone: '0298', distance: 891,"
				+ " category: {id: 3, name: 'Mode'}, opening_hours: {monday: [{start_hour: '10:00', end_hour: '19:00'}]}}");
		Shop shop = Shop.fromJson(reply);
		ShopDAO.getInstance(context).addShop(shop);
		// The sign is stored on its own, and reading it back gathers its one shop.
		SignDAO.getInstance(context).addSign(shop.getSign());

		Shop stored = ShopDAO.getInstance(context).getShop(31);
		assertEquals("Boutique", stored.getSign().getName());
		assertEquals("Mode", stored.getCategory().getName());
		// The category name maps to the clothing pictogram.
		assertEquals(R.drawable.picto_clothes_active, stored.getCategory().getPictoResource());
		assertEquals(891, stored.getDistance());
		assertEquals(48.39f, stored.getLatitude(), 1e-4);
		assertEquals("10:00", stored.getOpeningHours().getJSONArray("monday").getJSONObject(0).getString("start_hour"));
		assertEquals(1, SignDAO.getInstance(context).getSign(3).getShops().size());

		// a later reply without phone, distance or hours keeps them
		reply.put("phone", "").remove("distance");
		reply.remove("opening_hours");
		ShopDAO.getInstance(context).addShop(Shop.fromJson(reply));
		stored = ShopDAO.getInstance(context).getShop(31);
		assertEquals("0298", stored.getPhone());
		assertEquals(891, stored.getDistance());
		assertTrue(stored.getOpeningHours().has("monday"));
		// A shop without its other keys is rejected.
		assertNull(Shop.fromJson(new JSONObject("{id: 32}")));
	}

	@Test
	public void gameCacheUpdateKeepsStoredValues() throws Exception {
		GameDAO games = GameDAO.getInstance(context);
		games.addGame(Game.fromJson(new JSONObject("{id: 201, credits: 30, name_lot: 'Vélo', nb_registered: 2}")));
		// The second reply only updates the count: the 30 credits and the prize name stay, and
		// registrations go from 2 to 3.
		games.addGame(Game.fromJson(new JSONObject("{id: 201, nb_registered: 3}")));
		Game stored = games.getGame(201);
		assertEquals(30, stored.getCredits());
		assertEquals("Vélo", stored.getPrizeName());
		assertEquals(3, stored.getRegisteredCount());
	}

	@Test
	public void bookmarksAreKeptPerUser() throws Exception {
		// Bookmarks belong to the user of the open session. After user 2's session opens, deal 7
		// is no longer bookmarked, though user 1's list still holds it.
		SessionManager.getInstance(context).open("t1", new User(1), SessionManager.SESSION_TYPE.EDEALLY);
		DealDAO.getInstance(context).addDeal(Deal.fromJson(dealJson()));
		DealBookmarksManager.getInstance(context).addDealToBookmarks(new Deal(7, "", "", -1, "", -1, "", new Sign(9, "")));
		assertTrue(DealBookmarksManager.getInstance(context).isDealBookmarked(7));

		SessionManager.getInstance(context).open("t2", new User(2), SessionManager.SESSION_TYPE.EDEALLY);
		assertFalse(DealBookmarksManager.getInstance(context).isDealBookmarked(7));
		assertEquals(1, DealBookmarksManager.getInstance(context).getDealBookmarks(1).size());
	}
}
