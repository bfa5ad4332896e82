package com.valvilor.android.edeally.servercom;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.user.SessionManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This tasks attempts to sign out a user.
 * The close() method of the Session Manager is also called to explicitly close
 * the session on the client side
 */
public class SignOutTask extends ContextualTask<String, Integer, JSONObject> {

    /**
     * The handler of the result
     */
    private WeakReference<HandleSignOut> handler;

    /**
     * Build the task's object
     *
     * @param context
     *          The task's context
     * @param handler
     *          The handler of the result
     */
    public SignOutTask(Context context, HandleSignOut handler) {
        super(context);

        this.handler = new WeakReference<HandleSignOut>(handler);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        return HttpHelper.getInstance(context).logOut();
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // Local sign-out happens only while the handler is still reachable.
        if(handler.get() != null) {
            // Delete session's data from SharedPreferences
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sPrefs.edit();
            // Local data is cleared before the reply is inspected, so the user is signed out
            // locally even when the server fails or returns null.
            ed.remove("auth_token");
            ed.remove("user_id");
            ed.remove("session_type");
            // commit writes synchronously, before SessionManager is closed.
            ed.commit();

            SessionManager.getInstance(context).close();
            if(jsonObject != null) {
                try {
                    // Any reply without an "error" key counts as success.
                    if(!jsonObject.has("error")) {
                        handler.get().onSignOutSucceed();
                    } else {
                        handler.get().onSignOutFailed(jsonObject.getString("error"));
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A null reply or a JSONException ends here with the generic error, after local state
            // has already been cleared.
            handler.get().onSignOutFailed(context.getString(R.string.APPLICATION_ERROR));
        }
    }
}
