/*
 * Exercises the games list on the home screen, opened there by passing the GAMES ordinal as the
 * "fragmentName" extra, and the prize form. Participation goes through a confirmation dialog and a
 * server request, after which the list and the credit statistics reload. The held-request helpers
 * let tests answer those requests in order, after stopping the server or destroying the screen.
 * The prize form is checked for filling from the profile, for field-by-field validation and for
 * closing when the server is down.
 */
package com.valvilor.android.edeally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class GamesTest extends AppTestCase {

	private HomeActivity games(String mail, String password) throws Exception {
		signIn(mail, password);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
				.putExtra("fragmentName", LeftMenuListFragment.LEFT_MENU_FRAGMENTS.GAMES.ordinal());
		HomeActivity home = launch(HomeActivity.class, intent);
		// Idling lets the games list and statistics arrive before any row is read.
		idle();
		return home;
	}

	/** The game rows under the statistics header. */
	private static View row(HomeActivity home, int game) {
		// Laying the list out creates its child views; child 0 is the statistics header, so game n
		// is child n + 1.
		ListView list = (ListView) layOut(home.findViewById(R.id.games_list_view));
		return list.getChildAt(game + 1);
	}

	/**
	 * The bike costs 30, so confirming it moves the balance from 100 to 70 on screen and on the
	 * server, and the count goes from 0/2 to 1/2.
	 */
	@Test
	public void statisticsGamesDescriptionAndPlay() throws Exception {
		HomeActivity home = games("marie@example.org", "breizh29");
		assertEquals("100 crédits", text(home, R.id.statistics_credits));
		assertEquals("12 €", text(home, R.id.statistics_money_saved));
		View bike = row(home, 0);
		List<String> texts = texts(bike);
		assertEquals("Un vélo de ville", texts.get(0));
		assertEquals("- 30", texts.get(1));
		assertEquals("0/2 participants", texts.get(2));

		bike.findViewById(R.id.game_image_container).performClick();
		// Tapping the picture opens the description with an animation, so one second of the looper
		// is run first.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, bike.findViewById(R.id.game_description_container).getVisibility());
		assertEquals("Un vélo de ville tout équipé.", ((android.widget.TextView) bike.findViewById(R.id.game_description)).getText().toString());

		bike.findViewById(R.id.game_use_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Participer à ce jeu ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("70 crédits", text(home, R.id.statistics_credits));
		assertEquals(70, server.state(1).getInt("credits"));
		// The row is looked up again after the reload rather than reusing the view read before it.
		View played = row(home, 0);
		assertEquals(View.VISIBLE, played.findViewById(R.id.has_participated_text).getVisibility());
		assertEquals(View.GONE, played.findViewById(R.id.game_use_button).getVisibility());
		assertEquals("1/2 participants", texts(played).get(2));
	}

	/** Confirms the bike and sends the participation; its answer and what follows wait in the list. */
	private static List<Runnable> playBike(HomeActivity home) {
		// Held before the click so the participation reply, and any request it triggers, wait
		// until taken from the list.
		List<Runnable> requests = holdRequests();
		row(home, 0).findViewById(R.id.game_use_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		requests.remove(0).run();
		return requests;
	}

	@Test
	public void participationThenGamesReloadFailingClosesTheWait() throws Exception {
		HomeActivity home = games("marie@example.org", "breizh29");
		List<Runnable> requests = playBike(home);
		// The latest dialog here is the wait shown for the participation.
		android.app.Dialog wait = ShadowDialog.getLatestDialog();
		server.stop();
		// The remaining requests, such as the games reload, fail once the server is down; the wait
		// must close anyway.
		answer(requests);
		assertFalse(wait.isShowing());
	}

	/**
	 * The participation is answered only after the screen is paused, stopped and destroyed. The
	 * test passes if that raises nothing, and the server still records game 201.
	 */
	@Test
	public void participationAnsweredAfterTheScreenIsGoneIsQuiet() throws Exception {
		signInMarie();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
						.putExtra("fragmentName", LeftMenuListFragment.LEFT_MENU_FRAGMENTS.GAMES.ordinal())).setup();
		idle();
		// A controller is used instead of launch so the test can drive the screen's lifecycle to
		// its end.
		List<Runnable> requests = playBike(controller.get());
		controller.pause().stop().destroy();
		answer(requests);
		assertTrue(server.state(1).getJSONArray("games").toString().contains("201"));
	}

	@Test
	public void tooFewCreditsSaysSo() throws Exception {
		// This account holds 5 credits against the bike's 30. The refusal toast appears straight
		// after the click, without idling, and the server balance stays at 5.
		HomeActivity home = games("yann@example.org", "kouign56");
		row(home, 0).findViewById(R.id.game_use_button).performClick();
		assertEquals("Vous n'avez pas assez de crédits pour participer à ce jeu.", lastToast());
		assertEquals(5, server.state(2).getInt("credits"));
	}

	private GameSuccessActivity prizeForm() throws Exception {
		signInMarie();
		return launch(GameSuccessActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GameSuccessActivity.class).putExtra("gameId", 203L));
	}

	@Test
	public void prizeFormFilledFromProfileAndSent() throws Exception {
		GameSuccessActivity form = prizeForm();
		assertEquals("Une planche de surf", text(form, R.id.lottery_success_lot_name));
		assertEquals("Marie", text(form, R.id.lottery_success_firstname));
		assertEquals("5 rue Kerfautras", text(form, R.id.lottery_success_address));
		((EditText) form.findViewById(R.id.lottery_success_city)).setText("Brest Centre");
		form.findViewById(R.id.finish_button).performClick();
		idle();
		assertEquals("Ton lot sera envoyé par courrier dans les jours qui viennent.", lastToast());
		assertEquals("Brest Centre", server.prizeForms.get(203L).getString("town"));
		assertTrue(form.isFinishing());
	}

	@Test
	public void prizeFormAsksForEachMissingField() throws Exception {
		GameSuccessActivity form = prizeForm();
		((EditText) form.findViewById(R.id.lottery_success_postalcode)).setText("");
		form.findViewById(R.id.finish_button).performClick();
		assertEquals("Veuillez indiquer votre code postale.", lastToast());
		((EditText) form.findViewById(R.id.lottery_success_address)).setText("");
		form.findViewById(R.id.finish_button).performClick();
		assertEquals("Veuillez indiquer votre adresse.", lastToast());
		((EditText) form.findViewById(R.id.lottery_success_address)).setText("1 rue");
		((EditText) form.findViewById(R.id.lottery_success_postalcode)).setText("29200");
		((EditText) form.findViewById(R.id.lottery_success_city)).setText("");
		form.findViewById(R.id.finish_button).performClick();
		assertEquals("Veuillez indiquer votre ville.", lastToast());
		assertTrue(server.prizeForms.isEmpty());
	}

	@Test
	public void prizeFormWithServerDownCloses() throws Exception {
		// Stopping the server before launch makes loading the prize fail; the form then finishes
		// and closes its dialog.
		signInMarie();
		server.stop();
		GameSuccessActivity form = launch(GameSuccessActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GameSuccessActivity.class).putExtra("gameId", 203L));
		assertTrue(form.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
