/*
 * Reports the id of the notification read on success, or an error message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleReadNotification {
    public void onReadNotificationSucceed(long id);
    public void onReadNotificationFailed(String errorMsg);
}
