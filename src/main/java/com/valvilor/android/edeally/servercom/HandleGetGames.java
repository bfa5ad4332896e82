/*
 * Delivers the loaded list of Game objects on success, or an error message.
 */
package com.valvilor.android.edeally.servercom;

import com.valvilor.android.edeally.model.Game;

import java.util.List;

public interface HandleGetGames {
    public void onGetGamesSucceed(List<Game> games);
    public void onGetGamesFailed(String errorMsg);
}
