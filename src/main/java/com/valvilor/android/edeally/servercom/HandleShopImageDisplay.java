/*
 * Receives a finished shop bitmap, passed together with an ImageView and the matching Shop.
 */
package com.valvilor.android.edeally.servercom;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.valvilor.android.edeally.model.Shop;

public interface HandleShopImageDisplay {
    public void onShopImageDisplayFinished(Bitmap bitmap, ImageView imageBtn, Shop shop);
}
