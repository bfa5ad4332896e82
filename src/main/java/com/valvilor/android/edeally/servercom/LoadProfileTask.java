/*
 * Loads the current user's profile from the server in the background. On the UI thread it makes
 * the parsed User the session's current user before telling a weakly held handler. A reply with an
 * "error" key passes that text on. A null reply, any other unparsable reply or a JSONException
 * ends in the generic application error. The handler field is set to null in a finally block once
 * the result has been handled.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;
import android.util.Log;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.user.SessionManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load the user profile
 */
public class LoadProfileTask extends ContextualTask<Void, Integer, JSONObject> {
    public static final String TAG = "LOAD_PROFILE_TASK";
    private WeakReference<HandleLoadProfile> handler;

    public LoadProfileTask(Context context, HandleLoadProfile handler) {
        super(context);
        this.handler = new WeakReference<HandleLoadProfile>(handler);
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        return HttpHelper.getInstance(context).loadProfile();
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        try {
            if (handler.get() != null) {
                if (jsonObject != null) {
                    try {
                        User user = User.fromJson(jsonObject);

                        if (user != null) {
                            // The user is stored in SessionManager before the callback, so the
                            // handler already finds the new user there.
                            SessionManager.getInstance(context).setCurrentUser(user);

                            handler.get().onLoadProfileSucceed(user);
                            // Each return skips the shared fallback below; the finally block still
                            // clears the handler.
                            return;
                        } else if(jsonObject.has("error")) {
                            handler.get().onLoadProfileFailed(jsonObject.getString("error"));
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "result is null");
                }
                // Reached for a null reply, a null user without an "error" key, or a
                // JSONException.
                handler.get().onLoadProfileFailed(context.getString(R.string.APPLICATION_ERROR));

            } else {
                Log.d(TAG, "Error, the handler is null !");
            }
        } finally {
            handler = null;
        }
    }
}
