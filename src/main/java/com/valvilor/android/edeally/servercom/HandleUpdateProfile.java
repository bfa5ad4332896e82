/*
 * Success or failure callbacks for profile updates, failure carrying a message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleUpdateProfile {
    public void onUpdateProfileSucceed();
    public void onUpdateProfileFailed(String errorMsg);
}
