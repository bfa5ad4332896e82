/*
 * Lists the games the user can enter, under a header showing the user's credits and money saved.
 * Games are fetched by GetGamesTask but always read back from GameDAO in displayGames, while the
 * header is filled by LoadProfileTask on each resume and after each participation change. Each
 * list row's ViewHolder handles its own clicks. Tapping the image expands the description with an
 * animation, and the adapter tracks the single open row. Tapping the use button checks credits,
 * asks for confirmation and sends a PlayGameTask whose reply reloads games and profile.
 */
package com.valvilor.android.edeally;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvilor.android.edeally.image.ImageManager;
import com.valvilor.android.edeally.model.Game;
import com.valvilor.android.edeally.model.GameDAO;
import com.valvilor.android.edeally.model.GameParticipationManager;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.servercom.GetGamesTask;
import com.valvilor.android.edeally.servercom.HandleGetGames;
import com.valvilor.android.edeally.servercom.HandleLoadProfile;
import com.valvilor.android.edeally.servercom.HandlePlayGame;
import com.valvilor.android.edeally.servercom.HandleUnPlayGame;
import com.valvilor.android.edeally.servercom.LoadProfileTask;
import com.valvilor.android.edeally.servercom.PlayGameTask;
import com.valvilor.android.edeally.user.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class GameListFragment extends Fragment implements 	HandleGetGames, HandleLoadProfile {
	public static final String TAG = "GAME_LIST_FRAGMENT";
	private GameListAdapter adapter;
	private View statisticsView;
	private TextView creditsCountView;
	private TextView moneySavedView;
	private ListView listView;

	/**
	 * Shown while a participation request runs; dismissed by displayGames or by a failed games
	 * reload.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * The current games fetch; replaced by updateGames and the play callbacks, and cancelled in
	 * onDetach.
	 */
	private GetGamesTask getGamesTask = null;

	public GameListFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_games, container, false);

		// Starts empty; rows appear once displayGames passes in the DAO's list.
		adapter = new GameListAdapter(getActivity(),
				new ArrayList<Game>());	

		listView = (ListView)rootView.findViewById(R.id.games_list_view);


		statisticsView = inflater.inflate(
				R.layout.games_statistics,
				(ViewGroup)getActivity().findViewById(R.id.games_statistics));	
		creditsCountView = (TextView)statisticsView.findViewById(R.id.statistics_credits);
		moneySavedView = (TextView)statisticsView.findViewById(R.id.statistics_money_saved);


		// Added as a non-selectable header before setAdapter, so list positions are one higher
		// than adapter positions.
		listView.addHeaderView(statisticsView, null, false);
		listView.setAdapter(adapter);

		// Fetches on view creation, while onResume meanwhile shows whatever GameDAO already holds.
		updateGames();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void onDetach() {
		super.onDetach();
		if (getGamesTask != null) {
			getGamesTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ImageView titleBarImage = (ImageView)getActivity().findViewById(R.id.titlebar_image);
		if(titleBarImage!=null)
			titleBarImage.setImageResource(R.drawable.titlebar_games);
		displayGames();
		new LoadProfileTask(getActivity(), this).execute();
	}
	
	@Override
	public void onPause() {
		
		// Restores the default title image before the fragment leaves the foreground, undoing what
		// onResume set.
		ImageView titleBarImage = (ImageView)getActivity().findViewById(R.id.titlebar_image);
		if(titleBarImage!=null)
			titleBarImage.setImageResource(R.drawable.titlebar_logo);
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	public void displayGames() {

		if(progressDialog!=null) {
			progressDialog.dismiss();
		}

		// Reads from GameDAO rather than a list passed in. It also dismisses the participation
		// dialog, as a failed reload does.
		List<Game> games =GameDAO.getInstance(getActivity()).getGames();

		adapter.setGames(games);

		adapter.notifyDataSetChanged();
	}

	public void updateGames() {
		// A fetch already running is cancelled so only the newest request drives the display.
		if(getGamesTask != null)
			getGamesTask.cancel(true);

		getGamesTask =new GetGamesTask(getActivity(), this);
		getGamesTask.execute();
	}

	@Override
	public void onGetGamesSucceed(List<Game> games) {
		// The reply may arrive after the fragment was removed, when getActivity() used by
		// displayGames would return null.
		if(isAdded()) {
			displayGames();
		}
	}

	@Override
	public void onGetGamesFailed(String errorMsg) {
		if(isAdded()) {
			Log.d(TAG,"get games failed :  "+errorMsg);
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
			if(progressDialog!=null) {
				progressDialog.dismiss();
			}
		}
	}

	public class GameListAdapter extends BaseAdapter {

		/**
		 * One per inflated row, stored as the row's tag and reused when the row is recycled. It is
		 * also the click listener and the callback for that row's play and unplay requests, so a
		 * reply acts on whatever game the holder holds when it arrives.
		 */
		class ViewHolder implements View.OnClickListener, HandlePlayGame, HandleUnPlayGame {
			GameListAdapter adapter;
			TextView gamePrizeName;
			TextView gameDescription;
			TextView playerCount;
			TextView gamePointCost;
			ImageView gameImage; 
			ImageView useButton;
			View gameDescriptionContainer;
			View gameImageContainer;
			TextView hasParticipated;
			/**
			 * Position in the ListView, that is the adapter position plus one for the statistics
			 * header.
			 */
			int position;
			Game game = null;

			@Override
			public void onClick(View v) {		
				if(v == useButton) {
					if(game!=null) {
						// Compares the session user's stored credits with the game's cost; an
						// exactly equal balance is allowed to play.
						int userCredits =SessionManager.getInstance(getActivity()).getCurrentUser().getCredits();
						if(userCredits < game.getCredits()) {
							Toast.makeText(getActivity(), "Vous n'avez pas assez de crédits pour participer à ce jeu.",
									Toast.LENGTH_SHORT).show();
						} else {
							new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.game_participation_confirm)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Not cancellable, so the user cannot start another request
									// until a games reload dismisses it.
									progressDialog=new ProgressDialog(getActivity());
									progressDialog.setMessage("Veuillez patienter");
									progressDialog.setCancelable(false);
									progressDialog.show();
									PlayGameTask playGameTask = new PlayGameTask(getActivity(), ViewHolder.this, game.getId());
									playGameTask.execute();
								}

							})
							.setNegativeButton(R.string.no, null)
							.show();
						}
					}
				} else {
					//If the game is the current opened game => close it.
					if(gameDescriptionContainer.getVisibility()==View.VISIBLE) {
						// Tapping the open row closes it and clears the adapter's record, leaving
						// no row marked open.
						adapter.setOpenedGameHolder(null);
						collapse();

					} else {

						// Only one description is open at a time: the previously open row
						// collapses before this one expands.
						if(adapter.getOpenedGameHolder()!=null) {
							adapter.getOpenedGameHolder().collapse();
						}
						adapter.setOpenedGameHolder(this);
						expand();
						// position already includes the header offset, so this brings the tapped
						// row to the top of the list.
						listView.smoothScrollToPosition(position,0);
					}
				}
			}

			public void expand() {
				//set Visible
				gameDescriptionContainer.measure(View.MeasureSpec.makeMeasureSpec(((View)gameDescriptionContainer.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				// Measuring with the parent's exact width and an unbounded height yields the full
				// height the wrapped text needs before the view is shown.
				final int targetHeight = gameDescriptionContainer.getMeasuredHeight();

				// Setting zero height before making it visible avoids a flash at full size before
				// the animation starts.
				gameDescriptionContainer.getLayoutParams().height = 0;
				gameDescriptionContainer.setVisibility(View.VISIBLE);
				Animation a = new Animation()
				{
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						// At the end the height returns to WRAP_CONTENT so later text changes
						// still size the view correctly.
						gameDescriptionContainer.getLayoutParams().height = interpolatedTime == 1
								? ViewGroup.LayoutParams.WRAP_CONTENT
										: (int)(targetHeight * interpolatedTime);
						gameDescriptionContainer.requestLayout();
					}

					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};

				// 1dp/ms
				a.setDuration((int)(targetHeight / gameDescriptionContainer.getContext().getResources().getDisplayMetrics().density));
				// The duration is the height in dp as milliseconds: 300px at density 2.0 gives 150
				// ms.
				gameDescriptionContainer.startAnimation(a);
			}

			public void collapse() {
				// Uses the last measured height, so it shrinks from the size the view currently
				// has.
				final int initialHeight = gameDescriptionContainer.getMeasuredHeight();

				Animation a = new Animation()
				{
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						if(interpolatedTime == 1){
							// Hidden at the end instead of left at zero height; the next expand
							// sets the height itself.
							gameDescriptionContainer.setVisibility(View.GONE);
						}else{
							gameDescriptionContainer.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
							gameDescriptionContainer.requestLayout();
						}
					}

					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};

				// 1dp/ms
				a.setDuration((int)(initialHeight / gameDescriptionContainer.getContext().getResources().getDisplayMetrics().density));
				gameDescriptionContainer.startAnimation(a);
			}

			@Override
			public void onUnPlayGameSucceed(int moneySaved) {
				Log.d(TAG,"unplay game "+game.getId()+" succeed");
				// Uses the adapter's context rather than getActivity(); games and profile are then
				// reloaded so the row and header show the withdrawn entry.
				GameParticipationManager.getInstance(context).deleteGameParticipation(game);
				new GetGamesTask(getActivity(), GameListFragment.this).execute();
				new LoadProfileTask(getActivity(), GameListFragment.this).execute();
			}

			@Override
			public void onUnPlayGameFailed(String errorMsg) {
				Log.d(TAG,"unplay game "+game.getId()+" failed: "+errorMsg);
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();			
			}

			@Override
			public void onPlayGameSucceed(int credits) {
				Log.d(TAG,"play game "+game.getId()+" succeed");
				// The reply can come after the fragment has left its activity.
				if(!isAdded()) {
					return;
				}
				String message="Votre participation au jeu a bien été prise en compte.";
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();				
				// Reloading games marks the row as entered and dismisses the progress dialog;
				// reloading the profile refreshes the credits header.
				getGamesTask = new GetGamesTask(getActivity(), GameListFragment.this); 
				getGamesTask.execute();
				new LoadProfileTask(getActivity(), GameListFragment.this).execute();
			}

			@Override
			public void onPlayGameFailed(String errorMsg) {
				if(!isAdded()) {
					return;
				}
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();

				// A failure still reloads both, so the list and credits show the server's current
				// state and the dialog is dismissed by the games reply.
				getGamesTask = new GetGamesTask(getActivity(), GameListFragment.this); 
				getGamesTask.execute();
				new LoadProfileTask(getActivity(), GameListFragment.this).execute();
			}
		} 

		/**
		 * Used to inflate rows and by the unplay callback.
		 */
		private Context context;
		private List<Game> games;
		/**
		 * The holder whose description is open, or null; kept so opening another row collapses it
		 * first.
		 */
		private ViewHolder openedGameHolder = null;

		public GameListAdapter(Context ctx, List<Game> games) {
			this.context = ctx;
			this.games = games;
		}

		public void setOpenedGameHolder(ViewHolder holder) {
			openedGameHolder = holder;
		}

		public ViewHolder getOpenedGameHolder() {
			return openedGameHolder;
		}

		public void setGames(List<Game> games) {
			// Only replaces the reference; the caller must then call notifyDataSetChanged, as
			// displayGames does.
			this.games = games;
		}

		@Override
		public int getCount() {
			return games.size();
		}

		@Override
		public Game getItem(int position) {
			return games.get(position);
		}

		@Override
		public long getItemId(int position) {
			return games.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			View v=convertView;
			// A holder is created and wired only for newly inflated rows; recycled rows keep
			// theirs through the tag.
			if(v==null) {

				LayoutInflater inflater= LayoutInflater.from(context);
				v = inflater.inflate(R.layout.game_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.adapter = this;
				holder.gamePrizeName = (TextView) v.findViewById(R.id.game_prize_name);
				holder.gamePointCost = (TextView) v.findViewById(R.id.game_credits_cost);
				holder.gameDescription = (TextView) v.findViewById(R.id.game_description);
				holder.playerCount = (TextView) v.findViewById(R.id.game_players_count);
				holder.gameImage = (ImageView) v.findViewById(R.id.game_image);
				holder.useButton = (ImageView) v.findViewById(R.id.game_use_button);
				holder.gameDescriptionContainer = v.findViewById(R.id.game_description_container);
				holder.gameImageContainer =v.findViewById(R.id.game_image_container);
				holder.hasParticipated = (TextView) v.findViewById(R.id.has_participated_text);       
				v.setTag(holder);
			}

			final Game game=getItem(position);


			if(game!=null) {

				ViewHolder holder = (ViewHolder)v.getTag();
				// Example: adapter position 0 becomes list position 1, just under the header.
				holder.position = position+1;
				// A recycled row bound to another game starts closed.
				if(holder.game != null && holder.game.getId() != game.getId()) {
					holder.gameDescriptionContainer.setVisibility(View.GONE);
					if(openedGameHolder == holder) {
						openedGameHolder = null;
					}
				}
				holder.game =game;

				holder.gamePrizeName.setText(game.getPrizeName());
				holder.gamePointCost.setText("- "+game.getCredits()+"");
				holder.playerCount.setText(game.getRegisteredCount() +"/"+ game.getPlayersCount() + " participants");


				ImageManager.getInstance().loadLotteryImage(holder.gameImage,game.getPrizeImageUrl());

				// A game already entered hides the use button and shows the participation text;
				// the button's listener is attached only when it is shown.
				if (game.hasParticipated()) {
					holder.useButton.setVisibility(View.GONE);
					holder.hasParticipated.setVisibility(View.VISIBLE); 
				} else {  
					holder.useButton.setVisibility(View.VISIBLE);
					holder.hasParticipated.setVisibility(View.GONE);
					holder.useButton.setEnabled(true);
					holder.useButton.setOnClickListener(holder);
				}

				holder.gameImageContainer.setEnabled(true);
				// The image area toggles the description for every game, entered or not.
				holder.gameImageContainer.setOnClickListener(holder);		

				holder.gameDescription.setText(game.getPrizeDescription());
			}

			return v;
		}
	}

	@Override
	public void onLoadProfileSucceed(User user) {
		if(isAdded()) {
			// A negative value leaves the previous text; the plural form is chosen from the credit
			// count.
			if(user.getCredits()>=0) {
				creditsCountView.setText(getActivity().getResources().getQuantityString(R.plurals.numberOfCredits, user.getCredits(), user.getCredits()));
			}

			if(user.getMoneySaved()>=0) {
				// The int cast drops any fractional part before "€" is appended.
				int moneySaved = (int)user.getMoneySaved();
				moneySavedView.setText(moneySaved+" €");
			}
			// The table replaces its spinner only after a successful load; on failure the spinner
			// is hidden and the table is left as it was.
			getActivity().findViewById(R.id.statistics_progressbar).setVisibility(View.GONE);
			getActivity().findViewById(R.id.statistics_table).setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onLoadProfileFailed(String errorMsg) {
		if(isAdded()) {
			Log.d(TAG,"load profile failed : "+errorMsg);
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
			getActivity().findViewById(R.id.statistics_progressbar).setVisibility(View.GONE);
		}
	}
}
