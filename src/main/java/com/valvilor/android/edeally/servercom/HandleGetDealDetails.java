/*
 * Delivers one loaded Deal on success, or an error message on failure.
 */
package com.valvilor.android.edeally.servercom;

import com.valvilor.android.edeally.model.Deal;

public interface HandleGetDealDetails {
    public void onGetDealDetailsSucceed(Deal deal);
    public void onGetDealDetailsFailed(String errorMsg);
}
