/*
 * Success or failure callbacks for lottery form submission, with a message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleSubmitLotteryForm {
    public void onSubmitLotteryFormSucceed();
    public void onSubmitLotteryFormFailed(String errorMsg);
}
