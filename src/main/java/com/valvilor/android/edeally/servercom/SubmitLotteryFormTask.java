/*
 * Submits an address form for one game and reports the outcome to a handler. The game id is fixed
 * at construction and the three address parts come through doInBackground. onPostExecute turns the
 * reply into a success or failure callback.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitLotteryFormTask extends ContextualTask<String, Integer, JSONObject> {

    private WeakReference<HandleSubmitLotteryForm> handler;
    private long gameId;

    public SubmitLotteryFormTask(Context context, HandleSubmitLotteryForm handler, long gameId) {
        super(context);
        this.handler = new WeakReference<HandleSubmitLotteryForm>(handler);
        this.gameId = gameId;
    }

    @Override
    public JSONObject doInBackground(String... args){
        JSONObject result = null;

        // Exactly three arguments are expected, in the order address, postal code, town. Any other
        // count sends no request; an error object is built locally instead, and the handler
        // receives its message as a failure.
        if(args.length != 3) {
            try {
                result = new JSONObject("{error: 'Toutes les informations ne sont pas renseign\u00e9es.'}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String address = args[0];
            String postalCode = args[1];
            String town = args[2];

            result = HttpHelper.getInstance(context).submitGameForm(gameId, address, postalCode, town);
        }

        return result;
    }

    @Override
    public void onPostExecute(JSONObject result){
        if(handler.get() != null){
            try {
                // The "error" key is tested first, so a reply carrying both data and an error is
                // treated as a failure. A null reply falls through to the generic application
                // error.
                if(result != null && result.has("error")){
                    handler.get().onSubmitLotteryFormFailed(result.getString("error"));
                } else if(result != null) {
                    handler.get().onSubmitLotteryFormSucceed();
                } else {
                    handler.get().onSubmitLotteryFormFailed(context.getString(R.string.APPLICATION_ERROR));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.get().onSubmitLotteryFormFailed(context.getString(R.string.APPLICATION_ERROR));
            }

        }
    }
}
