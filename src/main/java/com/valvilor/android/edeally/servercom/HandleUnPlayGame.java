/*
 * Mirrors HandlePlayGame: remaining credits on success, otherwise an error message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleUnPlayGame {
    public void onUnPlayGameSucceed(int remainingCredits);
    public void onUnPlayGameFailed(String errorMsg);
}
