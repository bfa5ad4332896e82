/*
 * Callback pair telling a caller whether deleting a bookmarked shop worked.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleDeleteShopFromBookmarks {
    public void onDeleteShopFromBookmarksSucceed();
    public void onDeleteShopFromBookmarksFailed(String errorMsg);
}
