/*
 * Delivers the loaded list of Shop objects on success, or an error message.
 */
package com.valvilor.android.edeally.servercom;

import com.valvilor.android.edeally.model.Shop;

import java.util.List;

public interface HandleGetShops {
    public void onGetShopsSucceed(List<Shop> shops);
    public void onGetShopsFailed(String errorMsg);
}
