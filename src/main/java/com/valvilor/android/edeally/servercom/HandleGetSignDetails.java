/*
 * Delivers the Sign that GetSignDetailsTask parsed and stored, or an error message.
 */
package com.valvilor.android.edeally.servercom;

import com.valvilor.android.edeally.model.Sign;

public interface HandleGetSignDetails {
    public void onGetSignDetailsSucceed(Sign sign);
    public void onGetSignDetailsFailed(String errorMsg);
}
