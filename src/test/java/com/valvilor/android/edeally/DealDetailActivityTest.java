/*
 * Drives the deal detail, scanner and shop navigation screens through Robolectric against the
 * server that AppTestCase exposes. Each test signs in first and passes the deal as a long "dealId"
 * extra. Clicks are followed by looper idling, so posted work and timed animations finish before
 * the visible state is checked. Screens started by a click are read back with nextStarted. The QR
 * scan is played by encoding a real code with zxing and decoding it again before it reaches
 * ScanActivity. Distance checks depend on standing at a set position and listing deals on the home
 * screen before the detail or navigation screen opens.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

public class DealDetailActivityTest extends AppTestCase {

	/**
	 * Takes a long so that a call such as open(102) still stores a long extra; getLongExtra treats
	 * an int extra as missing and returns its default.
	 */
	private DealDetailActivity open(long dealId) throws Exception {
		signInMarie();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealDetailActivity.class).putExtra("dealId", dealId);
		return launch(DealDetailActivity.class, intent);
	}

	/**
	 * Gives the resource id that the ImageView's drawable was created from, so a button's state is
	 * compared with an R.drawable id rather than with pixels.
	 */
	private static int imageOf(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void endAnimations() {
		// Advances the main looper's clock by one second so the delayed steps of the open and
		// close animations run, then idles whatever they post.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		idle();
	}

	/** Stands 400 m from shop 12 and 581 m from shop 11, the cinema's first; the deal list sends the position. */
	private void standNearSecondCinemaAndListDeals() throws Exception {
		// The position is set before signing in and listing deals so that it is there when the
		// list sends it; the later screens then show distances from it.
		locate(48.3935, -4.4820);
		signInMarie();
		launch(HomeActivity.class);
	}

	/**
	 * The detail shows the distance to the nearer of the deal's two shops: 400 m, with the
	 * trailing space of the distance wording. That nearer shop, 12, is the one the sign button and
	 * the map camera go to.
	 */
	@Test
	public void dealWithNearestShopHoursConditionsSignAndMap() throws Exception {
		standNearSecondCinemaAndListDeals();
		DealDetailActivity activity = launch(DealDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DealDetailActivity.class).putExtra("dealId", 101L));
		assertEquals("Place de cinéma à -20%", text(activity, R.id.deal_title));
		assertEquals("400 m ", text(activity, R.id.deal_distance));
		assertEquals("2 adresses disponibles", text(activity, R.id.deal_detail_address));
		assertEquals("Valable du lundi au jeudi.", text(activity, R.id.deal_detail_conditions));

		activity.findViewById(R.id.deal_detail_hours_button).performClick();
		endAnimations();
		View hours = activity.findViewById(R.id.deal_detail_hour_scroll_container);
		assertEquals(View.VISIBLE, hours.getVisibility());
		LinearLayout days = (LinearLayout) activity.findViewById(R.id.deal_detail_hours_content);
		// There is one row per day starting from Monday, so child 2 is Wednesday; its texts joined
		// give the day and hours in one string.
		assertEquals(7, days.getChildCount());
		assertEquals("Mercredi 13:00 - 22:00", String.join("", texts(days.getChildAt(2))));
		// The hours close from their header container, a different view from the button that
		// opened them.
		activity.findViewById(R.id.deal_detail_hour_container).performClick();
		endAnimations();
		assertEquals(View.GONE, hours.getVisibility());

		activity.findViewById(R.id.deal_detail_conditions_button).performClick();
		endAnimations();
		View conditions = activity.findViewById(R.id.deal_detail_conditions_container);
		assertEquals(View.VISIBLE, conditions.getVisibility());
		// The conditions close by tapping their own text.
		activity.findViewById(R.id.deal_detail_conditions_content).performClick();
		endAnimations();
		assertEquals(View.GONE, conditions.getVisibility());

		activity.findViewById(R.id.deal_detail_enseigne_button).performClick();
		Intent shop = nextStarted(activity);
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(12L, shop.getLongExtra("shopId", -1));

		SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.deal_detail_map);
		// The camera sits on the nearest shop's latitude to within 1e-4.
		assertEquals(48.3905, map.getMap().getCameraPosition().target.latitude, 1e-4);
		((android.view.ViewGroup) map.getView()).getChildAt(0).performClick(); // a tap on the map's marker
		assertEquals(DealNavigationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// The address line hands the same deal id on to the screen it starts.
		activity.findViewById(R.id.deal_detail_address).performClick();
		assertEquals(101L, nextStarted(activity).getLongExtra("dealId", -1));
	}

	/**
	 * Each click toggles the bookmark both on the button picture and in the server's record; only
	 * the removal is checked for a toast.
	 */
	@Test
	public void saveToWalletThenRemove() throws Exception {
		DealDetailActivity activity = open(102);
		activity.findViewById(R.id.deal_save_button).performClick();
		idle();
		assertEquals(R.drawable.button_deal_saved, imageOf(activity, R.id.deal_save_button));
		assertTrue(server.state(1).getJSONArray("deal_bookmarks").toString().contains("102"));

		activity.findViewById(R.id.deal_save_button).performClick();
		idle();
		assertEquals(R.drawable.save_deal_button, imageOf(activity, R.id.deal_save_button));
		assertFalse(server.state(1).getJSONArray("deal_bookmarks").toString().contains("102"));
		assertEquals("Le bon plan a été supprimé de ton portefeuille", lastToast());
	}

	/**
	 * Native graphics mode makes the TextView measure real text, so getLineCount reflects
	 * wrapping; the text must pass five lines while its scroll box stays 120 pixels high.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void longDescriptionKeepsItsScrollingBox() throws Exception {
		DealDetailActivity activity = open(105);
		assertTrue(((android.widget.TextView) activity.findViewById(R.id.deal_description)).getLineCount() > 5);
		assertEquals(120, activity.findViewById(R.id.deal_detail_description_scrollview).getLayoutParams().height);
	}

	/** Plays the camera: a picture of the QR code, decoded by zxing, handed to the scanner screen. */
	private Intent scan(Intent scanRequest, String code) throws Exception {
		// A margin of 2 modules gives the reader the quiet zone it looks for around the code.
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200, hints);
		// The matrix becomes opaque ARGB pixels, row by row at index y * 200 + x: black where a
		// module is set, white elsewhere.
		int[] pixels = new int[200 * 200];
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
		// Decoding the picture again yields a zxing Result of the same kind a camera frame would
		// give the scanner.
		Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels))));

		org.robolectric.android.controller.ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, scanRequest);
		// The caller is set on the uncreated activity before setup runs its lifecycle, as
		// startActivityForResult would have done, so the result intent can be read back
		// afterwards.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), DealDetailActivity.class));
		ScanActivity scanner = controller.setup().get();
		scanner.handleDecode(decoded);
		return shadowOf(scanner).getResultIntent();
	}

	/**
	 * A matching shop code uses the deal. It earns 10 credits on top of 100, giving 110, and the
	 * button switches to its used picture.
	 */
	@Test
	public void useDealWithScannedShopCode() throws Exception {
		DealDetailActivity activity = open(101);
		activity.findViewById(R.id.deal_use_button).performClick();
		Intent scanRequest = nextStarted(activity);
		assertEquals(ScanActivity.class.getName(), scanRequest.getComponent().getClassName());

		// The scanner's result intent is fed back as the answer to the request the use button
		// made.
		shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK, scan(scanRequest, "SHOP-12"));
		idle();
		Intent success = nextStarted(activity);
		assertEquals(UseDealSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals(R.drawable.deal_already_used, imageOf(activity, R.id.deal_use_button));
		UseDealSuccessActivity screen = launch(UseDealSuccessActivity.class, success);
		assertEquals("10 crédits", text(screen, R.id.credits_earned));
		assertEquals("110 crédits", text(screen, R.id.total_credits));

		// the deal now comes back used: its button is inactive
		DealDetailActivity again = launch(DealDetailActivity.class, new Intent(activity, DealDetailActivity.class).putExtra("dealId", 101L));
		assertFalse(again.findViewById(R.id.deal_use_button).isClickable());
	}

	/**
	 * A code for another shop is refused: the server's message shows as a toast and the balance
	 * stays at 100.
	 */
	@Test
	public void wrongCodeShowsServerMessage() throws Exception {
		DealDetailActivity activity = open(101);
		activity.findViewById(R.id.deal_use_button).performClick();
		Intent scanRequest = nextStarted(activity);
		shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK, scan(scanRequest, "SHOP-41"));
		idle();
		assertEquals("Ce code ne correspond pas à ce commerce.", lastToast());
		assertEquals(100, server.state(1).getInt("credits"));
	}

	/**
	 * Rows keep the shops' listing order, not distance order: the first is 581 m away, yet the
	 * camera centres on the 400 m shop.
	 */
	@Test
	public void navigationListsShopsWithDistancesAndMarkers() throws Exception {
		standNearSecondCinemaAndListDeals();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealNavigationActivity.class).putExtra("dealId", 101L);
		DealNavigationActivity activity = launch(DealNavigationActivity.class, intent);
		assertEquals("Ciné Iroise", text(activity, R.id.myTitle));
		assertEquals("2 adresses disponibles", text(activity, R.id.shop_address_count));
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.shops_list);
		assertEquals(2, rows.getChildCount());
		assertEquals(java.util.Arrays.asList("12 rue de Siam 29200 Brest", "581m"), texts(rows.getChildAt(0)));
		assertEquals(java.util.Arrays.asList("3 place de la Liberté 29200 Brest", "400m"), texts(rows.getChildAt(1)));

		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(2, map.getMarkers().size());
		assertEquals(48.3905, map.getCameraPosition().target.latitude, 1e-4); // the nearest

		rows.getChildAt(0).performClick();
		Intent navigation = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		// Tapping row 0 asks for navigation to that row's own shop, whose latitude starts 48.389,
		// not to the nearest one at 48.3905.
		assertTrue(navigation.getData().toString().startsWith("google.navigation:q=48.389"));
	}

	@Test
	public void navigationWithShopRequestsFailingStillShows() throws Exception {
		standNearSecondCinemaAndListDeals();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealNavigationActivity.class).putExtra("dealId", 101L);
		// Requests are held from before the launch so they can be answered one at a time.
		java.util.List<Runnable> requests = holdRequests();
		DealNavigationActivity activity = launch(DealNavigationActivity.class, intent);
		requests.remove(0).run(); // the deal comes; its shops don't
		idle();
		// With the server stopped, the held shop requests fail when answered.
		server.stop();
		answer(requests);
		// Even with every shop request failed, the progress bar goes away and the container shows,
		// counting zero addresses in the singular.
		assertEquals(View.GONE, activity.findViewById(R.id.deal_navigation_progressbar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.deal_navigation_container).getVisibility());
		assertEquals("0 adresse disponible", text(activity, R.id.shop_address_count));
	}
}
