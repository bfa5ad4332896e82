/*
 * Marks one notification as read on the server in the background and reports to a weakly held
 * handler, passing the id back on success. The id is kept in a field from doInBackground so that
 * onPostExecute, which only receives the reply, can hand it to the success callback. Failure
 * messages come from the reply's "error" key or the generic application error.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadNotificationTask extends ContextualTask<Long, Integer, JSONObject> {
    private WeakReference<HandleReadNotification> handler;
    private long id;

    public ReadNotificationTask(Context context, HandleReadNotification handler) {
        super(context);
        this.handler = new WeakReference<HandleReadNotification>(handler);
    }

    @Override
    protected JSONObject doInBackground(Long... params) {
        // Only the first id is used; it is stored here and read later in onPostExecute.
        id = params[0];
        return HttpHelper.getInstance(context).readNotification(params[0]);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if(handler.get()  != null) {
            // No reply is a failure. Any reply without an "error" key counts as success.
            if(jsonObject == null) {
                handler.get().onReadNotificationFailed(context.getString(R.string.APPLICATION_ERROR));
            } else if(!jsonObject.has("error")) {
                handler.get().onReadNotificationSucceed(id);
            } else {
                try {
                    // Reading the "error" value can throw, which falls back to the generic
                    // message.
                    handler.get().onReadNotificationFailed(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.get().onReadNotificationFailed(context.getString(R.string.APPLICATION_ERROR));
                }
            }
        }
    }
}
