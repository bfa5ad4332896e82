/*
 * Success or failure callbacks for sign-up, failure carrying a message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleSignUp {
    public void onSignUpSucceed();
    public void onSignUpFailed(String errorMsg);
}
