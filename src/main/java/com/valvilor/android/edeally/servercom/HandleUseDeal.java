/*
 * Reports used and remaining counts on success, or an error message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleUseDeal {
    public void onUseDealSucceed(int usedCount, int remainingCount);
    public void onUseDealFailed(String errorMsg);
}
