/*
 * Success or failure callbacks for sign-out, failure carrying a message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleSignOut {
    public void onSignOutSucceed();
    public void onSignOutFailed(String errorMsg);
}
