/*
 * Tells InviteContactTask's caller whether all invitations succeeded, or gives a message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleInviteContact {
    public void onInviteContactSucceed();
    public void onInviteContactFailed(String errorMsg);
}
