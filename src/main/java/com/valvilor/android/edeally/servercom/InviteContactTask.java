/*
 * Sends one invitation per given address, in order, in the background, then tells a weakly held
 * handler whether all of them went through. doInBackground collects the successful replies in a
 * "results" array and keeps one error value. When an error is present, onPostExecute builds a
 * French message from the counts. If the flag was set and the context is a HomeActivity, its
 * progress dialog is dismissed first, whether or not the handler still exists.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;
import android.util.Log;

import com.valvilor.android.edeally.HomeActivity;
import com.valvilor.android.edeally.R;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteContactTask extends ContextualTask<String, Integer, JSONObject> {

    private WeakReference<HandleInviteContact> handler;
    /**
     * When true, onPostExecute dismisses HomeActivity's progress dialog; the flag has no effect
     * for any other context.
     */
    private boolean dismissWaitDialog = false;

    public InviteContactTask(Context context, HandleInviteContact handler, boolean dismiss) {
        super(context);
        this.handler = new WeakReference<HandleInviteContact>(handler);
        this.dismissWaitDialog = dismiss;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    public JSONObject doInBackground(String... mail) {
        // With no addresses nothing is sent and null is returned, which onPostExecute reports as
        // the generic application error.
        if(mail.length > 0) {
            JSONArray results = new JSONArray();
            JSONObject result = null;
            Object error = null;

            for(int i = 0; i < mail.length; i++) {
                result = HttpHelper.getInstance(context).inviteContact(mail[i]);
                // A missing reply stops the loop, so the remaining addresses are not tried, and
                // the generic message becomes the error.
                if(result == null) {
                    error = context.getString(R.string.APPLICATION_ERROR);
                    break;
                } else if(result.has("error")) {
                    // The loop goes on; the last error is the one reported below.
                    error = result.opt("error");
                } else {
                    results.put(result);
                }
            }

            JSONObject ret = new JSONObject();
            try {
                ret.put("results", results);

                // "contactCount" is only written together with an error, and only the error branch
                // of onPostExecute reads it.
                if(error != null) {
                    ret.put("error", error);
                    // "results" counts the invited addresses, while contactCount is the number of
                    // addresses passed. So three addresses with the last failing read "2 / 3".
                    ret.put("contactCount", mail.length);
                }
                return ret;

            } catch (JSONException ex) {
                ex.printStackTrace();
                // If a put fails, the partly built object is returned as it stands.
                return ret;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(JSONObject jsonObject) {

        if(context instanceof HomeActivity && dismissWaitDialog) {
            ((HomeActivity)context).progress.dismiss();
        }
            if(handler.get() != null) {
                if(jsonObject != null) {
                    try {
                        if(jsonObject.has("error")) {
                            // The message is built from the error text, the length of "results"
                            // and "contactCount". A JSONException while reading them falls through
                            // to the generic message below.
                            handler.get().onInviteContactFailed("Une erreur est survenue: " + jsonObject.getString("error") + "\n" + ((JSONArray)jsonObject.get("results")).length() + " / " + jsonObject.getInt("contactCount") + " contacts ont été invités.");
                        } else {
                            handler.get().onInviteContactSucceed();
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        handler.get().onInviteContactFailed(context.getString(R.string.APPLICATION_ERROR));
                    }
                } else {
                    handler.get().onInviteContactFailed(context.getString(R.string.APPLICATION_ERROR));
                }
            } else {
                // Without a handler the outcome is only logged; the dialog was already dismissed
                // above.
                Log.d("InviteContactTask", "handler == null");
            }

    }

}
