/*
 * Delivers one loaded Game on success, or an error message on failure.
 */
package com.valvilor.android.edeally.servercom;

import com.valvilor.android.edeally.model.Game;

public interface HandleGetGameDetails {
    public void onGetGameDetailsSucceed(Game game);
    public void onGetGameDetailsFailed(String errorMsg);
}
