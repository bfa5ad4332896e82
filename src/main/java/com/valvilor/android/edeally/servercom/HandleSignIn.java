/*
 * Success or failure callbacks for SignInTask, failure carrying a message.
 */
package com.valvilor.android.edeally.servercom;

public interface HandleSignIn {
    public void onSignInSucceed();
    public void onSignInFailed(String errMsg);
}
