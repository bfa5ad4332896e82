/*
 * Receives a finished deal image with its deal id, and supplies a Point of dimensions on request.
 */
package com.valvilor.android.edeally.servercom;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface HandleDealImageDisplay {
    public void onDealImageDisplayFinished(Bitmap dealImage, long dealId);
    public Point getDimensions();
}
