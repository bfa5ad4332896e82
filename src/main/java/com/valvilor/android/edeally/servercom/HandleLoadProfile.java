/*
 * Delivers the User that LoadProfileTask set as current, or an error message.
 */
package com.valvilor.android.edeally.servercom;

import com.valvilor.android.edeally.model.User;

public interface HandleLoadProfile {
    public void onLoadProfileSucceed(User user);
    public void onLoadProfileFailed(String errorMsg);
}
