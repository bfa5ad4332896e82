/*
 * Base for the app's Robolectric tests. Before each test it clears the app's static singletons,
 * makes async tasks run their background work at once on the calling thread, starts a DealsServer
 * and points HttpHelper at it through the system property; after each test it stops the server.
 * Helpers sign in through that server, fake a GPS fix, lay views out and drain the main looper.
 * They can also hold requests back to test in-flight states, and they read back toasts, started
 * intents and visible texts.
 */
package com.valvilor.android.edeally;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.valvilor.android.edeally.servercom.HttpHelper;

import stubserver.DealsServer;

/**
 * Runs each test against a fresh server replacement on 127.0.0.1, with the app's singletons
 * emptied, and the tasks' background work run in place so that idling the main looper completes
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected DealsServer server;

	/**
	 * Names are relative to the app package, and a leading slash marks a full class name outside
	 * it.
	 */
	private static final String[] SINGLETONS = { "user.SessionManager", "servercom.HttpHelper", "model.DealDAO",
			"model.ShopDAO", "model.SignDAO", "model.ShopCategoryDAO", "model.GameDAO", "model.DealBookmarksManager",
			"model.ShopBookmarksManager", "model.GameParticipationManager", "MLocationManager", "image.ImageManager",
			// the libraries' own: the Facebook session (and the context its token cache reads) and the
			// broadcasts its LoginButtons listen to
			"/com.facebook.Session", "/android.support.v4.content.LocalBroadcastManager" };

	@Before
	public void startServer() throws Exception {
		resetSingletons();
		// Background work runs immediately on the caller's thread, so the reply is already in when
		// the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new DealsServer(0);
		server.start();
		// HttpHelper reads this property on every request, so every request in the test reaches
		// this server.
		System.setProperty(HttpHelper.SERVER_URL_PROPERTY, server.url());
	}

	/** Empties the app's singletons, so that the next use starts from the stored preferences. */
	protected static void resetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			// Only static fields typed as the class itself or as Context are nulled, which clears
			// the instance holders and cached contexts while leaving constants alone.
			Class<?> type = Class.forName(name.startsWith("/") ? name.substring(1) : "com.valvilor.android.edeally." + name);
			for (Field field : type.getDeclaredFields())
				if ((field.getType() == type || field.getType() == android.content.Context.class)
						&& java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs in as a seeded user through the server, and stores the session as SignInTask does. */
	protected void signIn(String mail, String password) throws Exception {
		JSONObject reply = HttpHelper.getInstance(RuntimeEnvironment.getApplication()).authenticateUser(mail, password);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("auth_token", reply.getString("access_token")).putLong("user_id", reply.getLong("user_id"))
				.putString("session_type", "edeally").commit();
		// Clears the singletons again, so a session manager created during sign-in reloads from
		// the preferences just written.
		resetSingletons();
	}

	protected void signInMarie() throws Exception {
		signIn("marie@example.org", "breizh29");
	}

	/** Gives the device a GPS fix. */
	protected static void locate(double latitude, double longitude) {
		android.location.LocationManager locationManager = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// The fix is stamped with the current time and delivered through the shadow of the
		// location service.
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(here);
	}

	/** Lays a view out on a phone-sized screen, so that lists make their rows. */
	protected static View layOut(View view) {
		// Exactly 480 by 2000 px, so the view and its children get real sizes and a list makes
		// rows for what fits.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
		return view;
	}

	protected static void idle() {
		// Idles several times so tasks posted while earlier ones ran also get their turn.
		for (int i = 0; i < 5; i++)
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** From here on, the tasks' background work waits in the returned list until the test runs it. */
	protected static List<Runnable> holdRequests() {
		List<Runnable> requests = new ArrayList<>();
		// Replaces the run-in-place executor from startServer for the rest of the test; tasks are
		// queued in the list instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		return requests;
	}

	/** Runs the held requests, and those their answers start, in order. */
	protected static void answer(List<Runnable> requests) {
		idle();
		// Takes from the head before running, so requests queued while one runs are run too, in
		// arrival order.
		while (!requests.isEmpty())
			requests.remove(0).run();
		idle();
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup drives the activity through create, start and resume and makes it visible before
		// the looper is idled.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static Intent nextStarted(Activity activity) {
		// Each call takes the next started intent off the queue, and gives null when there is
		// none.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Texts of the visible TextViews under a view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> found = new ArrayList<>();
		collect(view, found);
		return found;
	}

	private static void collect(View view, List<String> found) {
		// An invisible or gone view hides its whole subtree, and empty TextViews are skipped, so
		// the result holds only text a user could read.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			found.add(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), found);
	}
}
