/*
 * Reports the remaining credit count on success, or a message otherwise.
 */
package com.valvilor.android.edeally.servercom;

public interface HandlePlayGame {
    public void onPlayGameSucceed(int remainingCredits);
    public void onPlayGameFailed(String errorMsg);
}
