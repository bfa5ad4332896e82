/*
 * Fetches games, optionally filtered by the query from the constructor, and caches each parsed
 * game. It records a local participation for every game the server marks as participated. It then
 * hands the listener the parsed games, or reports an error.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Game;
import com.valvilor.android.edeally.model.GameDAO;
import com.valvilor.android.edeally.model.GameParticipationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGamesTask extends ContextualTask<String, Integer, JSONObject> {

    private String query = null;
    private WeakReference<HandleGetGames> handler;

    public GetGamesTask(Context context, HandleGetGames handler) {
        super(context);

        this.handler = new WeakReference<HandleGetGames>(handler);
    }

    public GetGamesTask(Context context, HandleGetGames handler, String query) {
        super(context);

        this.handler = new WeakReference<HandleGetGames>(handler);
        this.query = query;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return HttpHelper.getInstance(context).getGames(query);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (handler.get() != null) {

            try {
                if (result != null && result.has("results")) {
                    List<Game> games = new ArrayList<Game>();

                    JSONArray gameArray = result.getJSONArray("results");
                    for (int i = 0 ; i < gameArray.length() ; i++) {
                        JSONObject object = gameArray.getJSONObject(i);
                        Game game = Game.fromJson(object);

                        if (game != null) {
                            // getInt throws if "has_participated" is missing or not numeric, which
                            // sends the generic error for the whole list. Only the exact value 1
                            // counts as participation.
                            boolean hasParticipated = object.getInt("has_participated")==1;

                            games.add(game);

                            // we save the game locally
                            GameDAO.getInstance(context).addGame(game);

                            if (hasParticipated) {
                                // Participation is only ever added here, never removed, so a game
                                // the server reports as 0 keeps any participation already stored.
                                GameParticipationManager.getInstance(context).addGameParticipation(game);
                            }
                        }
                    }

                    // Example: with 3 entries all rejected by fromJson, games is empty and the
                    // length is 3, so control falls through to the generic error. With 0 entries,
                    // the listener gets an empty list as success.
                    if (games.size() > 0 || gameArray.length() == 0) {
                        handler.get().onGetGamesSucceed(games);
                        return;
                    }
                }
                else if (result != null && result.has("error")) {
                    // Only checked when "results" is absent.
                    handler.get().onGetGamesFailed(result.getString("error"));
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.get().onGetGamesFailed(context.getString(R.string.APPLICATION_ERROR));
        }
    }

}
