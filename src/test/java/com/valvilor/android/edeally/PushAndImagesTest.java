/*
 * Follows a GCM push from broadcast to GcmIntentService, to the notification and to the screen it
 * opens, and follows a registration broadcast to the server. It also checks that the lists and
 * shop details request their image URIs from the Universal Image Loader. The two custom displayers
 * are checked pixel by pixel, which needs GraphicsMode NATIVE so that Robolectric really draws the
 * bitmaps.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.valvilor.android.edeally.image.display.DealCutBitmapDisplayer;
import com.valvilor.android.edeally.image.display.LotteryCutBitmapDisplayer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushAndImagesTest extends AppTestCase {

	@Test
	public void pushMessageNotifiesAndOpensNotificationsMenu() throws Exception {
		signInMarie();
		Context app = RuntimeEnvironment.getApplication();
		// Built like a GCM message: the RECEIVE action, the app package as category, and the
		// message text and its target as extras.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Nouveau bon plan chez Sport Océan").putExtra("id", "304")
				.putExtra("data_id", "51").putExtra("data_type", "SHOP");
		app.sendBroadcast(push);
		idle();
		// The receiver only starts a service, and Robolectric records that start, so the test
		// takes the service intent and runs handleIntent itself.
		Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, work).handleIntent();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Nouveau bon plan chez Sport Océan", shadowOf(notification).getContentText().toString());
		// The notification's pending intent carries the pushReceived action, which MainActivity
		// passes on to HomeActivity.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("pushReceived", opened.getAction());

		MainActivity main = launch(MainActivity.class, opened);
		Intent homeIntent = nextStarted(main);
		assertEquals("pushReceived", homeIntent.getAction());
		HomeActivity home = launch(HomeActivity.class, homeIntent);
		idle();
		// A home opened from a push shows the secondary sliding menu, and switching to another
		// left-menu fragment hides it.
		assertTrue(home.getSlidingMenu().getSecondaryMenu().isShown());

		home.displayFragment(LeftMenuListFragment.LEFT_MENU_FRAGMENTS.GAMES); // another left-menu entry
		idle();
		assertFalse(home.getSlidingMenu().getSecondaryMenu().isShown());
	}

	@Test
	public void registrationBroadcastSendsIdWithToast() throws Exception {
		signInMarie();
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra("registration_id", "APA91-device-7"));
		idle();
		assertEquals("Enregistrement de l'appareil terminé", lastToast());
		// The server keeps registration ids per user id; user 1 ends up holding exactly the id
		// from the broadcast.
		assertEquals("[APA91-device-7]", server.pushRegistrations.get(1L).toString());
	}

	@Test
	public void listsAndDetailsAskForTheirImages() throws Exception {
		signInMarie();
		HomeActivity home = launch(HomeActivity.class);
		idle();
		// Laying out the deal list builds its first row, whose image view must already be loading
		// that deal's image URI; startsWith allows anything appended.
		ViewGroup row = (ViewGroup) ((ViewGroup) layOut(home.findViewById(R.id.deal_list_listView))).getChildAt(0);
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.deal_image))
				.startsWith("https://www.deals.example/images/deals/101.png"));
		ShopDetailActivity shop = launch(ShopDetailActivity.class, new Intent(home, ShopDetailActivity.class).putExtra("shopId", 41L));
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) shop.findViewById(R.id.shop_image))
				.startsWith("https://www.deals.example/images/signs/4.png"));

		// A 480 by 400 ARGB_8888 bitmap takes 480 * 400 * 4 = 768000 bytes; the memory cache must
		// keep an entry of that size and return the same instance.
		Bitmap loaded = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888); // a screen-wide picture is held in memory
		ImageLoader.getInstance().getMemoryCache().put("https://www.deals.example/images/deals/101.png", loaded);
		assertEquals(loaded, ImageLoader.getInstance().getMemoryCache().get("https://www.deals.example/images/deals/101.png"));
	}

	/**
	 * Measures and lays out the view at exact sizes, so displayers that read its width and height
	 * see real values instead of 0.
	 */
	private static ImageView sizedView(int width, int height) {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		view.measure(android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return view;
	}

	@Test
	public void dealDisplayerCutsAnArrowAndPrizeDisplayerHalvesTheHeight() {
		// A solid red 50 by 30 source makes every kept pixel opaque red and every cut pixel fully
		// transparent.
		Bitmap loaded = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
		loaded.eraseColor(Color.RED);

		// The deal displayer scales to the 200-pixel view width and cuts a shape: the centre (100,
		// 50) stays opaque red, while a top corner and a point beside the right-hand tip are
		// transparent.
		Bitmap deal = new DealCutBitmapDisplayer().display(loaded, new ImageViewAware(sizedView(200, 100)), LoadedFrom.DISC_CACHE);
		assertEquals(200, deal.getWidth());
		assertEquals(255, Color.alpha(deal.getPixel(100, 50)));
		// ORing with 0xFF000000 forces alpha to 255, so only the colour channels are compared.
		assertEquals(Color.RED, deal.getPixel(100, 50) | 0xFF000000);
		assertEquals(0, Color.alpha(deal.getPixel(195, 5)));   // beside the tip, cut away
		assertEquals(255, Color.alpha(deal.getPixel(190, 47))); // inside the tip
		assertEquals(0, Color.alpha(deal.getPixel(0, 0)));      // cut corner

		ImageView prizeView = sizedView(300, 300);
		// For a 300 by 300 view, the lottery displayer returns a bitmap 300 wide and 150 high, and
		// it also sets the view's layout height to 150.
		Bitmap prize = new LotteryCutBitmapDisplayer().display(loaded, new ImageViewAware(prizeView), LoadedFrom.DISC_CACHE);
		assertEquals(300, prize.getWidth());
		assertEquals(150, prize.getHeight());
		assertEquals(150, prizeView.getLayoutParams().height);
	}
}
