/*
 * Delivers one loaded Shop on success, or an error message on failure.
 */
package com.valvilor.android.edeally.servercom;

import com.valvilor.android.edeally.model.Shop;

public interface HandleGetShopDetails {
    public void onGetShopDetailsSucceed(Shop shop);
    public void onGetShopDetailsFailed(String errorMsg);
}
