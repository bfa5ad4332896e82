/*
 * Saves eight notification flags on the server and reports the outcome to a handler. The flags are
 * fixed at construction and passed unchanged to HttpHelper.saveNotificationParameters, so the
 * String arguments given to doInBackground are ignored. onPostExecute first closes the
 * HomeActivity progress dialog when the context is that activity. It then maps the reply onto a
 * success or failure callback.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.HomeActivity;
import com.valvilor.android.edeally.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNotificationParametersTask extends ContextualTask<String, Integer, JSONObject> {

    /**
     * Weak so that a pending request does not keep the handler alive. If the handler has been
     * collected, no callback is made, though the dialog is still dismissed.
     */
    private WeakReference<HandleUpdateNotificationParameters> handler;

    /**
     * Flag names combine a favourite shop or deal, an end or exhausted event, and a tel or mail
     * channel; two times two times two gives the eight flags.
     */
    private boolean favouriteShopDealEndParam_tel = false;
    private boolean favouriteShopDealEndParam_mail = false;
    private boolean favouriteShopDealExhaustedParam_tel = false;
    private boolean favouriteShopDealExhaustedParam_mail = false;
    private boolean favouriteDealEndParam_tel = false;
    private boolean favouriteDealEndParam_mail = false;
    private boolean favouriteDealExhaustedParam_tel = false;
    private boolean favouriteDealExhaustedParam_mail = false;

    /**
     * The eight flags come first, in the same order as the fields and as the arguments to
     * saveNotificationParameters. Swapping two booleans still compiles, so callers must keep that
     * order.
     */
    public UpdateNotificationParametersTask(boolean favouriteShopDealEndParam_tel,
                                            boolean favouriteShopDealEndParam_mail,
                                            boolean favouriteShopDealExhaustedParam_tel,
                                            boolean favouriteShopDealExhaustedParam_mail,
                                            boolean favouriteDealEndParam_tel,
                                            boolean favouriteDealEndParam_mail,
                                            boolean favouriteDealExhaustedParam_tel,
                                            boolean favouriteDealExhaustedParam_mail,
                                            Context context,
                                            HandleUpdateNotificationParameters handler) {
        super(context);

        this.handler = new WeakReference<HandleUpdateNotificationParameters>(handler);
        this.favouriteShopDealEndParam_tel = favouriteShopDealEndParam_tel;
        this.favouriteShopDealEndParam_mail = favouriteShopDealEndParam_mail;
        this.favouriteShopDealExhaustedParam_tel = favouriteShopDealExhaustedParam_tel;
        this.favouriteShopDealExhaustedParam_mail = favouriteShopDealExhaustedParam_mail;
        this.favouriteDealEndParam_tel = favouriteDealEndParam_tel;
        this.favouriteDealEndParam_mail = favouriteDealEndParam_mail;
        this.favouriteDealExhaustedParam_tel = favouriteDealExhaustedParam_tel;
        this.favouriteDealExhaustedParam_mail = favouriteDealExhaustedParam_mail;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Every flag is sent on each call, whichever ones the caller meant to change.
        return HttpHelper.getInstance(context).saveNotificationParameters(
                    favouriteShopDealEndParam_tel,
                    favouriteShopDealEndParam_mail,
                    favouriteShopDealExhaustedParam_tel,
                    favouriteShopDealExhaustedParam_mail,
                    favouriteDealEndParam_tel,
                    favouriteDealEndParam_mail,
                    favouriteDealExhaustedParam_tel,
                    favouriteDealExhaustedParam_mail);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The dialog is closed before the handler check, so it does not stay on screen when the
        // handler is gone. progress is never created by this task, so it must already exist on the
        // activity.
        if(context instanceof HomeActivity){
            HomeActivity homeActivity = (HomeActivity) context;
            homeActivity.progress.dismiss();
        }

        if(handler.get() != null){
            try {
                // Success means a non-null reply without an "error" key. A null reply yields the
                // generic application error string.
                if(result != null && !result.has("error")){
                    handler.get().onUpdateNotificationParametersSucceed();
                } else if(result!= null) {
                    handler.get().onUpdateNotificationParametersFailed(result.getString("error"));
                } else {
                    handler.get().onUpdateNotificationParametersFailed(context.getString(R.string.APPLICATION_ERROR));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.get().onUpdateNotificationParametersFailed(context.getString(R.string.APPLICATION_ERROR));
            }
        }
    }
}
