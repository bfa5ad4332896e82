/*
 * Fetches one sign's details from the server in the background and reports the outcome on the UI
 * thread to a handler held only weakly. doInBackground passes the id to HttpHelper. onPostExecute
 * turns the reply into a Sign and stores it through SignDAO before calling the success callback,
 * or otherwise picks an error message. If the handler has been collected by then, nothing is
 * reported.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Sign;
import com.valvilor.android.edeally.model.SignDAO;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSignDetailsTask extends ContextualTask<Long, Integer, JSONObject> {
    /**
     * Weak reference, so a pending task does not keep the handler alive; every callback is skipped
     * once get() returns null.
     */
    private WeakReference<HandleGetSignDetails> handler;

    public GetSignDetailsTask(Context context, HandleGetSignDetails handler) {
        super(context);
        this.handler = new WeakReference<HandleGetSignDetails>(handler);
    }

    @Override
    protected JSONObject doInBackground(Long... longs) {
        // Only the first id is used, so executing with no argument throws
        // ArrayIndexOutOfBoundsException.
        long signId = longs[0];

        return HttpHelper.getInstance(context).getSignDetails(signId);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if(handler.get() != null) {
            if(jsonObject != null) {
                Sign sign = Sign.fromJson(jsonObject);
                try {
                    if(sign != null) {
                        // The sign is saved before the callback, so the handler can already read
                        // it from SignDAO.
                        SignDAO.getInstance(context).addSign(sign);
                        handler.get().onGetSignDetailsSucceed(sign);
                    } else if(jsonObject.has("error")) {
                        handler.get().onGetSignDetailsFailed(jsonObject.getString("error"));
                    } else {
                            handler.get().onGetSignDetailsFailed(context.getString(R.string.APPLICATION_ERROR));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.get().onGetSignDetailsFailed(context.getString(R.string.APPLICATION_ERROR));
                }
            } else {
                // A null reply is reported with the generic application error message.
                handler.get().onGetSignDetailsFailed(context.getString(R.string.APPLICATION_ERROR));
            }

        }
    }
}
