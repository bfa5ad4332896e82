/*
 * Covers the home screen: the deal list with distances, the two arc menus that filter it,
 * pull-to-reload, the left menu's screens and the back key, and the notifications in the right
 * menu. It also covers signing out and the entry screens that open home. Each test signs in,
 * launches and idles so the first fragment has loaded. The shown fragment is read from
 * R.id.container, and list contents are flattened into their texts after forcing a layout.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.capricorn.ArcMenu;
import com.valvilor.android.edeally.widget.BounceListView;

public class HomeActivityTest extends AppTestCase {

	private HomeActivity home() throws Exception {
		signInMarie();
		HomeActivity home = launch(HomeActivity.class);
		idle();
		return home;
	}

	private static Fragment shown(HomeActivity home) {
		// The single fragment currently in the content container, whichever menu put it there.
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static List<String> dealRows(HomeActivity home) {
		// All texts of the laid-out deal rows in one list, row after row, so a filtered list can
		// be compared whole.
		return texts(layOut(home.findViewById(R.id.deal_list_listView)));
	}

	@Test
	public void profileThenDealsWithDistanceWhenLocated() throws Exception {
		// Located before home opens so the first list load carries this position; the cinema's
		// deal is then 0 m away.
		locate(48.3890, -4.4860);

		HomeActivity home = home();
		assertTrue(shown(home) instanceof HomeDealListFragment);
		List<String> rows = dealRows(home);
		// nearest first: the cinema is where the user stands
		assertEquals("Place de cinéma à -20%", rows.get(0));
		// The rows' own text is passed as the failure message, so a mismatch shows what was
		// listed.
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Ciné Iroise", "- 20 %", "10 pts ", "0 m ")));
		assertTrue(rows.toString(), rows.contains("Offert!"));
	}

	@Test
	public void arcMenuFiltersReloadAndClear() throws Exception {
		HomeActivity home = home();
		ArcMenu categories = (ArcMenu) home.findViewById(R.id.arc_menu_left);
		// The hint view opens the menu; its items are reachable only after that.
		categories.mHintView.performClick();
		categories.getItem(2).performClick(); // clothes
		idle();
		assertEquals(java.util.Arrays.asList("Marinière à -30%", "Boutique Marinière", "20 pts ", "- 30 %"), dealRows(home));

		categories.mHintView.performClick();
		// Picking the active category a second time clears the filter.
		categories.getItem(2).performClick(); // again: every category
		idle();
		assertTrue(dealRows(home).contains("Place de cinéma à -20%"));

		ArcMenu general = (ArcMenu) home.findViewById(R.id.arc_menu_right);
		general.mHintView.performClick();
		general.getItem(3).performClick(); // deals of favourite shops (cinema and crêperie)
		idle();
		List<String> rows = dealRows(home);
		assertTrue(rows.contains("Place de cinéma à -20%"));
		assertTrue(rows.contains("Galette complète offerte"));
		assertFalse(rows.contains("Marinière à -30%"));

		categories.mHintView.performClick();
		// The category filter applies within the favourite-shop filter, so sport over favourites
		// leaves only the no-result message.
		categories.getItem(4).performClick(); // sport among favourites: none
		idle();
		assertEquals("Désolé ! Il n'y a pas de bons plan actuellement dans cette catégorie", text(home, R.id.deal_list_no_result));
	}

	@Test
	public void pullPastTheTopReloads() throws Exception {
		HomeActivity home = home();
		BounceListView list = (BounceListView) home.findViewById(R.id.deal_list_listView);
		// Reading the rows first lays the list out, so the touches land on a measured view.
		dealRows(home);
		Dialog before = ShadowDialog.getLatestDialog();
		long down = SystemClock.uptimeMillis();
		// The drag starts at y 10 and moves down in 20-pixel steps to y 1010 before lifting,
		// pulling well past the top.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 1000; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 100, 1010, 0));
		idle();
		// A reload shows a new loading dialog, so a different latest dialog proves it ran;
		// over-scroll stays enabled afterwards for the next pull.
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertTrue(list.isOverScrollEnabled());
	}

	@Test
	public void leftMenuSwitchesScreensAndBackStepsBack() throws Exception {
		HomeActivity home = home();
		ListView menu = (ListView) home.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		home.findViewById(R.id.left_menu_button).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());

		// Positions 1, 2 and 3 are the wallet, favourite shops and games; choosing one also closes
		// the menu.
		menu.performItemClick(menu, 1, 1);
		idle();
		assertTrue(shown(home) instanceof DealListBookmarkFragment);
		assertFalse(home.getSlidingMenu().isMenuShowing());
		assertEquals("Portefeuille", text(home, R.id.titlebar_text));
		assertEquals(java.util.Arrays.asList("Marinière à -30%", "Boutique Marinière", "20 pts ", "- 30 %"), dealRows(home));

		menu.performItemClick(menu, 2, 2);
		idle();
		assertTrue(shown(home) instanceof ShopListBookmarkFragment);
		menu.performItemClick(menu, 3, 3);
		idle();
		assertTrue(shown(home) instanceof GameListFragment);
		home.findViewById(R.id.parameters_button).performClick();
		idle();
		assertTrue(shown(home) instanceof ParametersFragment);

		// Parameters were stacked over games, so back returns to the games list.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(shown(home) instanceof GameListFragment);

		// Back with the menu open closes it and pops nothing
		home.findViewById(R.id.left_menu_button).performClick();
		// Key-down and key-up are both dispatched, as a real press would send them; the open menu
		// takes the press and the container keeps its fragment.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(home.getSlidingMenu().isMenuShowing());
		assertTrue(shown(home) instanceof GameListFragment);
	}

	@Test
	public void emptyWalletSaysSo() throws Exception {
		// The second account has no bookmarks, so opening the wallet directly shows the
		// empty-wallet message.
		signIn("yann@example.org", "kouign56");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
				.putExtra("fragmentName", LeftMenuListFragment.LEFT_MENU_FRAGMENTS.DEAL_BOOKMARKS.ordinal());
		HomeActivity home = launch(HomeActivity.class, intent);
		idle();
		assertEquals("Ton portefeuille est vide ! Sauvegarde les bons plans pour les retrouver plus facilement",
				text(home, R.id.deal_list_no_result));
	}

	@Test
	public void notificationsListedAndOpened() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.right_menu_button).performClick();
		assertTrue(home.getSlidingMenu().getSecondaryMenu().isShown());
		ListView news = (ListView) home.findViewById(R.id.right_menu_frame).findViewById(android.R.id.list);
		List<String> rows = texts(layOut(news));
		assertEquals("01/12/2026", rows.get(0));
		assertEquals("Le bon plan Marinière à -30% finit bientôt", rows.get(1));

		// Child 0 is tapped three times: each opened notification is read and drops out, so the
		// next one moves to the top.
		news.performItemClick(news.getChildAt(0), 0, 0);
		idle();
		Intent deal = nextStarted(home);
		assertEquals(DealDetailActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals(103L, deal.getLongExtra("dealId", -1));
		// read on the server: no longer listed
		assertEquals(5, com.valvilor.android.edeally.servercom.HttpHelper.getInstance(home).getNotifications()
				.getJSONArray("results").length());

		news.performItemClick(news.getChildAt(0), 0, 0); // won lottery
		idle();
		Intent prize = nextStarted(home);
		assertEquals(GameSuccessActivity.class.getName(), prize.getComponent().getClassName());
		assertEquals(203L, prize.getLongExtra("gameId", -1));

		// A new-game notification switches the container to the games list rather than starting
		// another screen.
		news.performItemClick(news.getChildAt(0), 0, 0); // "nouveau jeu"
		idle();
		assertTrue(shown(home) instanceof GameListFragment);
	}

	/**
	 * Signing out clears the server's flag and the stored token, and finishes home.
	 */
	@Test
	public void signOutClearsServerAndStoredSession() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.parameters_button).performClick();
		idle();
		home.findViewById(R.id.signout_button).performClick();
		idle();
		assertFalse(server.state(1).getBoolean("signed_in"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).contains("auth_token"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void notificationHandlerWithStoredSessionOpensHomeOnDeals() throws Exception {
		signInMarie();
		NotificationHandlerActivity activity = launch(NotificationHandlerActivity.class);
		Intent intent = nextStarted(activity);
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(LeftMenuListFragment.LEFT_MENU_FRAGMENTS.DEALS.ordinal(), intent.getIntExtra("fragmentName", -1));

		// the e-mail session it opened signs out as one
		HomeActivity home = launch(HomeActivity.class, intent);
		home.findViewById(R.id.parameters_button).performClick();
		idle();
		home.findViewById(R.id.signout_button).performClick();
		idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeSupportShowsItsLayoutAndMenu() {
		// Launched without signing in; the first text in the content is the screen's title.
		HomeSupportActivity activity = launch(HomeSupportActivity.class);
		assertEquals("eDeally", texts(activity.findViewById(android.R.id.content)).get(0));
		// the host asks the activity for its options menu
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
		// The fake menu stands in for the host that would ask the activity to fill its options
		// menu.
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Paramètres", menu.getItem(0).getTitle().toString());
	}
}
