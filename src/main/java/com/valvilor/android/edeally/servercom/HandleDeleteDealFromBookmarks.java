/*
 * Callback pair telling a caller whether deleting a bookmarked deal worked.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleDeleteDealFromBookmarks {
    public void onDeleteDealFromBookmarksSucceed();
    public void onDeleteDealFromBookmarksFailed(String errorMsg);
}
