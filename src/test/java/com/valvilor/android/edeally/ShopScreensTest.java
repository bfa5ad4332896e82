/*
 * Covers the shop screens: the favourite shops list filtered through the category ArcMenu, where a
 * favourite is removed and a shop opened. It also covers the search screen with its server
 * lookups, and ShopDetailActivity reached by shop id or by sign id. Lists are read through layOut
 * and texts and started activities through nextStarted. Bookmark changes are checked in the
 * account state that the test server keeps.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.capricorn.ArcMenu;
import com.valvilor.android.edeally.model.ShopBookmarksManager;

public class ShopScreensTest extends AppTestCase {

	/**
	 * Opens HomeActivity straight on the favourite shops: the fragmentName extra carries the
	 * ordinal of SHOP_BOOKMARKS, so the activity must map it back through the same enum order.
	 */
	private HomeActivity favouriteShops() throws Exception {
		signInMarie();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
				.putExtra("fragmentName", LeftMenuListFragment.LEFT_MENU_FRAGMENTS.SHOP_BOOKMARKS.ordinal());
		HomeActivity home = launch(HomeActivity.class, intent);
		idle();
		return home;
	}

	/**
	 * Lays out the list so its rows exist and returns their texts in order; a row with several
	 * text views adds several entries.
	 */
	private static List<String> shopRows(android.app.Activity activity, int listId) {
		return texts(layOut(activity.findViewById(listId)));
	}

	@Test
	public void favouriteShopsFilterRemoveAndOpen() throws Exception {
		HomeActivity home = favouriteShops();
		assertEquals(Arrays.asList("Ciné Iroise", "Crêperie Ty Breizh"), shopRows(home, R.id.shop_list_listView));

		// mHintView opens the arc, and getItem(n) then picks a category by index, as the trailing
		// comments name them.
		ArcMenu categories = (ArcMenu) home.findViewById(R.id.arc_menu);
		categories.mHintView.performClick();
		categories.getItem(3).performClick(); // food
		idle();
		assertEquals(Arrays.asList("Crêperie Ty Breizh"), shopRows(home, R.id.shop_list_listView));
		// Filtering only hides rows, so shop 11 is still bookmarked while it is out of view.
		assertTrue(ShopBookmarksManager.getInstance(home).isShopBookmarked(11)); // the cinema stays a favourite
		categories.mHintView.performClick();
		categories.getItem(1).performClick(); // health: none
		idle();
		assertEquals("Vous n'avez aucun commerce favori dans cette catégorie", text(home, R.id.shop_list_no_result_text));
		categories.mHintView.performClick();
		categories.getItem(1).performClick(); // again: every category
		idle();

		// With every row back, child 0 is the cinema; confirming the removal leaves only shop 41
		// both in the server's shop_bookmarks and in the list.
		ListView list = (ListView) layOut(home.findViewById(R.id.shop_list_listView));
		list.getChildAt(0).findViewById(R.id.shop_bookmark_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Retirer ce commerce de tes favoris ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[41]", server.state(1).getJSONArray("shop_bookmarks").toString());
		assertEquals(Arrays.asList("Crêperie Ty Breizh"), shopRows(home, R.id.shop_list_listView));

		// Child 0 is now the remaining shop, whose detail screen starts with shopId 41.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent shop = nextStarted(home);
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(41L, shop.getLongExtra("shopId", -1));

		// a second category tapped before the first answer: no wait dialog stays
		categories.mHintView.performClick();
		categories.getItem(3).performClick();
		categories.mHintView.performClick();
		categories.getItem(4).performClick();
		idle();
		// Every dialog shown so far must be hidden after idle, so the wait dialog of the first
		// category request does not outlive the second request.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void searchListsMatchingShops() throws Exception {
		HomeActivity home = favouriteShops();
		home.findViewById(R.id.input_shop_search).performClick();
		Intent intent = nextStarted(home);
		assertEquals(ShopSearchActivity.class.getName(), intent.getComponent().getClassName());

		// The search intent is launched by hand, because Robolectric only records the start.
		ShopSearchActivity search = launch(ShopSearchActivity.class, intent);
		((EditText) search.findViewById(R.id.input_search)).setText("ciné iroise");
		idle();
		assertEquals(Arrays.asList("Ciné Iroise", "Ciné Iroise"), shopRows(search, R.id.shops_list_search));
		((EditText) search.findViewById(R.id.input_search)).setText("marini");
		idle();
		// "marini" matches two shops; the second row opens shop 32.
		ListView list = (ListView) layOut(search.findViewById(R.id.shops_list_search));
		assertEquals(2, list.getChildCount());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(32L, nextStarted(search).getLongExtra("shopId", -1));

		((EditText) search.findViewById(R.id.input_search)).setText("ciné & co"); // sent as one name
		idle();
		assertEquals(Arrays.asList(), shopRows(search, R.id.shops_list_search));

		// With the server stopped the lookup fails, yet the progress view is hidden and the list
		// stays visible instead of waiting forever.
		server.stop();
		((EditText) search.findViewById(R.id.input_search)).setText("ciné");
		idle();
		assertEquals(View.GONE, search.findViewById(R.id.shop_search_progress).getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.shops_list_search).getVisibility());
	}

	@Test
	public void shopDetailByShopId() throws Exception {
		// locate sets the device position before the screen opens, so a distance to the shop can
		// be shown, here 891m.
		locate(48.3890, -4.4860);
		signInMarie();
		ShopDetailActivity shop = launch(ShopDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("shopId", 31L));
		assertEquals("Boutique Marinière", text(shop, R.id.myTitle));
		assertEquals("Mode", text(shop, R.id.shop_detail_category_text));
		assertEquals("891m", text(shop, R.id.shop_detail_distance));
		assertEquals("Vêtements marins.", text(shop, R.id.shop_description));
		assertEquals("40 rue Jean Jaurès 29200 Brest", text(shop, R.id.shop_detail_address));
		assertEquals(7, ((LinearLayout) shop.findViewById(R.id.hours_content)).getChildCount());

		shop.findViewById(R.id.shop_detail_call_button).performClick();
		Intent call = nextStarted(shop);
		// The call button starts ACTION_CALL with a tel: URI built from the shop's number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0298000031", call.getDataString());

		// Each click toggles the bookmark: the drawable and the server's shop_bookmarks change
		// together, and the second click undoes both.
		ImageView bookmark = (ImageView) shop.findViewById(R.id.shop_detail_bookmark_button);
		bookmark.performClick();
		idle();
		assertEquals(R.drawable.button_bookmarked, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
		assertTrue(server.state(1).getJSONArray("shop_bookmarks").toString().contains("31"));
		bookmark.performClick();
		idle();
		assertEquals(R.drawable.button_bookmark, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
		assertFalse(server.state(1).getJSONArray("shop_bookmarks").toString().contains("31"));

		// Only the shop's current deal is listed, and tapping it starts the deal screen with
		// dealId 103.
		LinearLayout deals = (LinearLayout) shop.findViewById(R.id.shop_current_deals_layout);
		assertEquals(1, deals.getChildCount());
		assertTrue(texts(deals.getChildAt(0)).contains("Marinière à -30%"));
		deals.getChildAt(0).performClick();
		assertEquals(103L, nextStarted(shop).getLongExtra("dealId", -1));
	}

	@Test
	public void shopDetailBySignIdWithoutPhone() throws Exception {
		signInMarie();
		ShopDetailActivity shop = launch(ShopDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("signId", 1L));
		assertEquals("Ciné Iroise", text(shop, R.id.myTitle));
		assertEquals("12 rue de Siam 29200 Brest", text(shop, R.id.shop_detail_address));
		// Opened by signId with no located position, the screen hides the whole distance
		// container.
		assertEquals(View.GONE, shop.findViewById(R.id.shop_detail_distance_container).getVisibility());

		ShopDetailActivity second = launch(ShopDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("shopId", 12L));
		// Shop 12 has no phone number, so the call button shows a toast instead of starting a
		// call.
		second.findViewById(R.id.shop_detail_call_button).performClick();
		assertEquals("Cette enseigne n'a pas renseigné de numéro de téléphone.", lastToast());
	}
}
