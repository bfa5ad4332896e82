/*
 * Delivers a list of Facebook GraphUser friends on success, or an error message.
 */
package com.valvilor.android.edeally.servercom;

import com.facebook.model.GraphUser;

import java.util.List;

public interface HandleGetFriends {
    public void onGetFriendsSucceed(List<GraphUser> friends);
    public void onGetFriendsFailed(String errorMsg);
}
