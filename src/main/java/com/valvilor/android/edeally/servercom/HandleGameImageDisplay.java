/*
 * Receives a finished game bitmap, passed together with an ImageView and the matching Game.
 */
package com.valvilor.android.edeally.servercom;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.valvilor.android.edeally.model.Game;

public interface HandleGameImageDisplay {
    public void onGameImageDisplayFinished(Bitmap bitmap, ImageView imageBtn, Game game);
}
