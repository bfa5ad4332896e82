/*
 * Loads one game's details, caches a freshly parsed game, and falls back to the cached copy when
 * the reply cannot be parsed. The weakly held listener receives whichever game was found,
 * otherwise an error.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Game;
import com.valvilor.android.edeally.model.GameDAO;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGameDetailsTask extends ContextualTask<Void, Integer, JSONObject> {

	private WeakReference<HandleGetGameDetails> handler;
	private long gameId;
	
	public GetGameDetailsTask(Context context, HandleGetGameDetails handler, long gameId) {
		super(context);
		
		this.handler = new WeakReference<HandleGetGameDetails>(handler);
		this.gameId = gameId;
	}
	
	@Override
	public JSONObject doInBackground(Void... params) {
		return HttpHelper.getInstance(context).getGameDetails(gameId);
	}
	
	@Override
	public void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			
			if (result != null) {
				
				try {
					
					// A null result here means the reply held no usable game; the cache is then
					// read by the constructor's id, and nothing is written.
					Game game = Game.fromJson(result);
					
					if (game == null) {
						game = GameDAO.getInstance(context).getGame(gameId);
					}
					else {
						GameDAO.getInstance(context).addGame(game);
					}
					
					if (game != null) {
						// This can also fire for an error reply, when a cached game exists.
						handler.get().onGetGameDetailsSucceed(game);
						return;
					}
					else if (result.has("error")) {
						handler.get().onGetGameDetailsFailed(result.getString("error"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			// Covers a null reply, no game with no "error" key, and JSON read failures.
			handler.get().onGetGameDetailsFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}

}
