/*
 * Asks the server to withdraw the user from one game, then updates local state to match. The game
 * id comes from the constructor, so the Long arguments are ignored. On a reply with "credits",
 * onPostExecute writes the new balance into the session user and lowers the cached game's player
 * count by one. It saves the game back through GameDAO before notifying the handler.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Game;
import com.valvilor.android.edeally.model.GameDAO;
import com.valvilor.android.edeally.user.SessionManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UnPlayGameTask extends ContextualTask<Long, Integer, JSONObject> {

    private long gameId;
    private WeakReference<HandleUnPlayGame> handler;

    public UnPlayGameTask(Context context, HandleUnPlayGame handler, long gameId) {
        super(context);
        this.handler = new WeakReference<HandleUnPlayGame>(handler);
        this.gameId = gameId;
    }

    @Override
    protected JSONObject doInBackground(Long... args) {
        return HttpHelper.getInstance(context).unPlayGame(gameId);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        boolean success = false;
        try {
            // Success is decided only by the presence of "credits". A null reply, or one with
            // neither "credits" nor "error", produces no callback.
            if(result != null && result.has("credits")){
                success = true;
            }

            if(handler.get() != null){
                if(success){
                    int credits = result.getInt("credits");
                    // A negative balance skips the session update, the player-count change and the
                    // handler call.
                    if(credits >= 0){
                        SessionManager.getInstance(context).getCurrentUser().setCredits(credits);

                        Game game = GameDAO.getInstance(context).getGame(gameId);
                        // For example, a cached count of 5 becomes 4 before addGame stores the
                        // game again.
                        game.setPlayersCount(game.getPlayersCount() - 1);
                        GameDAO.getInstance(context).addGame(game);

                        handler.get().onUnPlayGameSucceed(credits);
                    }
                } else {
                    if(result != null && result.has("error")){
                        String errorMsg = result.getString("error");
                        handler.get().onUnPlayGameFailed(errorMsg);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.get().onUnPlayGameFailed(context.getString(R.string.APPLICATION_ERROR));
        }
    }
}
