/*
 * Asks the server to play one game in the background, then on the UI thread updates local state
 * and informs a weakly held handler. A reply carrying a non-negative "credits" value sets the
 * current user's credits. The stored game's registered count is raised by one and passed back to
 * GameDAO before the success callback. Any other reply ends in a failure callback with the
 * server's "error" text or the generic application error.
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

public class PlayGameTask extends ContextualTask<Void, Integer, JSONObject> {
    private WeakReference<HandlePlayGame> handler;
    private long gameId;

    public PlayGameTask(Context context, HandlePlayGame handler, long gameId) {
        super(context);

        this.handler = new WeakReference<HandlePlayGame>(handler);
        this.gameId = gameId;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        return HttpHelper.getInstance(context).playGame(gameId);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // ok only checks that the key is present; the value is still parsed and range-checked
        // below.
        boolean ok = jsonObject != null && jsonObject.has("credits");
        if(handler.get() != null) {
            if(ok) {
                try {
                    int credits = jsonObject.getInt("credits");
                    // A negative value skips all updates and drops to the generic failure at the
                    // end. Example: credits 3 with a stored count of 7 gives the user 3 credits
                    // and the game a count of 8.
                    if(credits >= 0) {
                        SessionManager.getInstance(context).getCurrentUser().setCredits(credits);
                        Game currentGame = GameDAO.getInstance(context).getGame(this.gameId);
                        currentGame.setRegisteredCount(currentGame.getRegisteredCount() + 1);
                        // The same game object, with its count incremented, is handed back to
                        // addGame.
                        GameDAO.getInstance(context).addGame(currentGame);
                        handler.get().onPlayGameSucceed(credits);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if(jsonObject != null && jsonObject.has("error")) {
                    try {
                        handler.get().onPlayGameFailed(jsonObject.getString("error"));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached for a negative credit value, a JSONException, or a reply with neither
            // "credits" nor a readable "error".
            handler.get().onPlayGameFailed(context.getString(R.string.APPLICATION_ERROR));
        }
    }
}
