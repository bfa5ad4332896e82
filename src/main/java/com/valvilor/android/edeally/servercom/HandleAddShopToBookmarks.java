/*
 * Callback pair telling a caller whether adding a shop to bookmarks worked.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleAddShopToBookmarks {
    public void onAddShopToBookmarksSucceed();
    public void onAddShopToBookmarksFailed(String errorMsg);
}
