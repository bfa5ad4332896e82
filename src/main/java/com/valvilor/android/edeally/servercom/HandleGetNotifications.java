/*
 * Delivers the notifications as a list of raw JSON objects, or an error message on failure.
 */
package com.valvilor.android.edeally.servercom;

import java.util.ArrayList;

import org.json.JSONObject;

public interface HandleGetNotifications {
    public void onGetNotificationsSucceed(ArrayList<JSONObject> notifications);
    public void onGetNotificationsFailed(String errorMsg);
}
