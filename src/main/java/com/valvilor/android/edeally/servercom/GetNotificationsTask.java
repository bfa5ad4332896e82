/*
 * Fetches the user's notifications in the background. It hands the raw JSON objects from the
 * "results" array to a weakly held listener, without parsing or caching them.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationsTask extends ContextualTask<Void, Integer, JSONObject> {

    private WeakReference<HandleGetNotifications> handler;

    public GetNotificationsTask(Context context, HandleGetNotifications handler) {
        super(context);
        this.handler = new WeakReference<HandleGetNotifications>(handler);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return HttpHelper.getInstance(context).getNotifications();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (handler.get() != null) {
            // Only a null reply or a JSON read failure leads to the failure callback.
            if (result!=null) {
                ArrayList<JSONObject> notifs = new ArrayList<JSONObject>();
                try {
                    // existing results
                    if (result.has("results")) {

                        JSONArray array = result.getJSONArray("results");
                        for (int i=0; i<array.length(); i++){
                            JSONObject notif = array.getJSONObject(i);
                            notifs.add(notif);
                        }
                    }
                    // A reply without "results", including one that carries an "error" key, still
                    // succeeds, with an empty list.
                    handler.get().onGetNotificationsSucceed(notifs);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Also reached after a JSONException, when some entries may already have been
            // collected and are dropped.
            handler.get().onGetNotificationsFailed(context.getString(R.string.APPLICATION_ERROR));
        }
    }

}
