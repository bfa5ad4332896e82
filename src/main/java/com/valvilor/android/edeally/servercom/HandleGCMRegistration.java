/*
 * Success or failure callbacks for GCM registration, failure carrying a message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleGCMRegistration {
    public void onGCMRegistrationSucceed();
    public void onGCMRegistrationFailed(String errorMsg);
}
