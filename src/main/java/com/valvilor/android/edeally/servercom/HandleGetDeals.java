/*
 * Delivers the loaded list of Deal objects on success, or an error message.
 */
package com.valvilor.android.edeally.servercom;

import com.valvilor.android.edeally.model.Deal;

import java.util.List;

public interface HandleGetDeals {
    public void onGetDealsSucceed(List<Deal> deals);
    public void onGetDealsFailed(String errorMsg);
}
