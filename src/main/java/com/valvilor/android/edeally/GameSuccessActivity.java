/*
 * Shows the prize won in a game and collects the winner's postal address so the prize can be sent.
 * onCreate reads a game id from the intent. With an id, it starts a profile load and a
 * game-details load together behind a progress dialog; without one, it closes. The profile
 * callbacks prefill the form, and the game callback shows the prize and keeps the Game whose id
 * the submit uses. checkToDisplayContent dismisses the dialog once both loads are over. The finish
 * button checks the address fields and submits them, and a successful submit closes the screen.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvilor.android.edeally.image.ImageManager;
import com.valvilor.android.edeally.model.Game;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.servercom.GetGameDetailsTask;
import com.valvilor.android.edeally.servercom.HandleGetGameDetails;
import com.valvilor.android.edeally.servercom.HandleLoadProfile;
import com.valvilor.android.edeally.servercom.HandleSubmitLotteryForm;
import com.valvilor.android.edeally.servercom.LoadProfileTask;
import com.valvilor.android.edeally.servercom.SubmitLotteryFormTask;
import com.valvilor.android.edeally.widget.MagicTextView;

public class GameSuccessActivity extends Activity implements OnClickListener, HandleGetGameDetails, HandleLoadProfile,
		HandleSubmitLotteryForm {

	// Views
	private ImageView lotImage;
	private MagicTextView lotName;
	private EditText firstName;
	private EditText lastName;
	private EditText address;
	private EditText postalCode;
	private EditText city;
	private ProgressDialog progress;

	// Tasks
	private boolean isProfileLoaded = false;
	/**
	 * Each flag is set by its load callback and read by checkToDisplayContent; isGameLoaded only
	 * turns true on success, because a failed game load closes the screen instead.
	 */
	private boolean isGameLoaded = false;
	private GetGameDetailsTask getGameDetailsTask = null;
	private LoadProfileTask loadProfileTask = null;
	private SubmitLotteryFormTask submitTask = null;

	/**
	 * Set only by onGetGameDetailsSucceed; onClick reads its id when submitting the form.
	 */
	private Game game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_lottery_success);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		lotImage = (ImageView) findViewById(R.id.lottery_success_lot_image);
		lotName = (MagicTextView) findViewById(R.id.lottery_success_lot_name);
		firstName = (EditText) findViewById(R.id.lottery_success_firstname);
		lastName = (EditText) findViewById(R.id.lottery_success_lastname);
		address = (EditText) findViewById(R.id.lottery_success_address);
		postalCode = (EditText) findViewById(R.id.lottery_success_postalcode);
		city = (EditText) findViewById(R.id.lottery_success_city);
		ImageView finishButton = (ImageView) findViewById(R.id.finish_button);
		finishButton.setOnClickListener(this);

		// 0 is returned when the extra is absent and counts as no game, which takes the
		// toast-and-close branch.
		long gameId = getIntent().getLongExtra("gameId", 0);
		if (gameId != 0) {
			progress = new ProgressDialog(this);
			// The dialog cannot be dismissed by the user. checkToDisplayContent closes it once both
			// loads are over, and a failed game load closes it with the screen.
			progress.setCancelable(false);
			progress.setMessage("Récupération des informations. Veuillez patienter");
			progress.show();
			if (loadProfileTask != null) {
				loadProfileTask.cancel(true);
			}
			// Both tasks run at the same time and report back through this activity's callbacks,
			// so they may complete in either order.
			loadProfileTask = new LoadProfileTask(this, this);
			loadProfileTask.execute();
			if (getGameDetailsTask != null) {
				getGameDetailsTask.cancel(true);
			}
			getGameDetailsTask = new GetGameDetailsTask(this, this, gameId);
			getGameDetailsTask.execute();
		} else {
			Toast.makeText(this, "Impossible de récupérer les informations concernant le tirage.", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any task still running when the screen is destroyed is cancelled; a task that already
		// finished is cancelled harmlessly.
		if (getGameDetailsTask != null) {
			getGameDetailsTask.cancel(true);
		}
		if (loadProfileTask != null) {
			loadProfileTask.cancel(true);
		}
		if (submitTask != null) {
			submitTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		// The finish button is the only view this listener is registered on; it is looked up again
		// by id to compare against the clicked view.
		ImageView finishButton = (ImageView) findViewById(R.id.finish_button);
		if (v.equals(finishButton)) {
			String taddress = address.getText().toString();
			String tpostalCode = postalCode.getText().toString();
			String tcity = city.getText().toString();
			// The checks stop at the first empty field, so only one message shows: with both
			// address and city empty, only the address message appears. First and last name are
			// neither checked nor sent.
			if (taddress.isEmpty()) {
				Toast.makeText(this, "Veuillez indiquer votre adresse.", Toast.LENGTH_LONG).show();
			} else if (tpostalCode.isEmpty()) {
				Toast.makeText(this, "Veuillez indiquer votre code postale.", Toast.LENGTH_LONG).show();
			} else if (tcity.isEmpty()) {
				Toast.makeText(this, "Veuillez indiquer votre ville.", Toast.LENGTH_LONG).show();
			} else {
				// A submit still in progress is cancelled, so repeated taps leave only the newest
				// request running.
				if (submitTask != null) {
					submitTask.cancel(true);
				}
				submitTask = new SubmitLotteryFormTask(this, this, game.getId());
				// The task receives the values in the order address, postal code, city.
				submitTask.execute(taddress, tpostalCode, tcity);
			}
		}
	}

	@Override
	public void onGetGameDetailsSucceed(Game game) {
		isGameLoaded = true;
		this.game = game;
		lotName.setText(game.getPrizeName());
		// The image loads through the shared ImageManager instance, while the prize name is set
		// right away.
		ImageManager.getInstance().loadLotteryImage(lotImage, game.getPrizeImageUrl());
		checkToDisplayContent();
	}

	@Override
	public void onGetGameDetailsFailed(String error) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		// Without the game the form can't be sent, so the screen closes.
		progress.dismiss();
		finish();
	}

	@Override
	public void onLoadProfileSucceed(User user) {
		isProfileLoaded = true;
		// Prefills the form with the stored profile so the user only edits what changed.
		firstName.setText(user.getFirstname());
		lastName.setText(user.getLastname());
		address.setText(user.getAddress());
		postalCode.setText(user.getPostalCode());
		city.setText(user.getTown());
		checkToDisplayContent();
	}

	@Override
	public void onLoadProfileFailed(String error) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		// The fields stay empty for the user to fill in.
		isProfileLoaded = true;
		checkToDisplayContent();
	}

	/**
	 * Both flags must be true, so the dialog closes after whichever load finishes last. A failed
	 * profile load counts as finished.
	 */
	public void checkToDisplayContent() {
		if (isProfileLoaded && isGameLoaded) {
			progress.dismiss();
		}
	}

	@Override
	public void onSubmitLotteryFormSucceed() {
		// On success the screen closes; on failure the form stays open for another try.
		Toast.makeText(this, "Ton lot sera envoyé par courrier dans les jours qui viennent.", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onSubmitLotteryFormFailed(String error) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
}
