/*
 * Success or failure callbacks for saving notification parameters, failure carrying a message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleUpdateNotificationParameters {
    public void onUpdateNotificationParametersSucceed();
    public void onUpdateNotificationParametersFailed(String errorMsg);
}
