/*
 * Callback pair telling a caller whether adding a deal to bookmarks worked.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleAddDealToBookmarks {
    public void onAddDealToBookmarksSucceed();
    public void onAddDealToBookmarksFailed(String errorMsg);
}
