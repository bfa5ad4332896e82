/*
 * Redeems a deal with a code and updates the user's credit balance. onPreExecute shows a
 * non-cancelable wait dialog on DealDetailActivity, and doInBackground sends the deal id and code
 * to HttpHelper.useDeal. onPostExecute closes the dialog and stores the returned balance in the
 * session. It then reports the credits earned and the new total to the handler.
 */
package com.valvilor.android.edeally.servercom;

import android.app.ProgressDialog;
import android.content.Context;

import com.valvilor.android.edeally.DealDetailActivity;
import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.user.SessionManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UseDealTask extends ContextualTask<String, Integer, JSONObject> {

    private WeakReference<HandleUseDeal> handler;
    /**
     * Weak like the handler. If the deal is collected before the request, nothing is sent and the
     * handler gets the application error.
     */
    private WeakReference<Deal> deal;

    public UseDealTask(Deal deal, Context context, HandleUseDeal handler) {
        super(context);

        this.handler = new WeakReference<HandleUseDeal>(handler);
        this.deal = new WeakReference<Deal>(deal);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result = null;

        // Only the first argument is read, as the code. An empty argument list also yields a null
        // result.
        if(params.length > 0 && deal.get() != null){
            String code = params[0];

            result = HttpHelper.getInstance(context).useDeal(deal.get().getId(), code);
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        if(context instanceof DealDetailActivity){
            DealDetailActivity dealDetailActivity = (DealDetailActivity) context;
            // The dialog is stored on the activity so onPostExecute can reach it through the same
            // field and dismiss it.
            dealDetailActivity.progress = new ProgressDialog(context);
            dealDetailActivity.progress.setCancelable(false);
            dealDetailActivity.progress.setMessage(context.getString(R.string.wait));
            dealDetailActivity.progress.show();
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Dismissed before the handler check, so the dialog closes even when no callback will
        // fire.
        if(context instanceof DealDetailActivity){
            DealDetailActivity dealDetailActivity = (DealDetailActivity) context;
            dealDetailActivity.progress.dismiss();
        }

        if(handler.get() != null){
            try {
                // Success needs both keys. A reply with only one of them and no "error" falls
                // through to the generic failure.
                if(result != null && result.has("credits") && result.has("credits_earned")){
                    int newUserCredits = result.getInt("credits");
                    User user = SessionManager.getInstance(context).getCurrentUser();
                    user.setCredits(newUserCredits);
                    // The updated user is written back through setCurrentUser so the session holds
                    // the new balance.
                    SessionManager.getInstance(context).setCurrentUser(user);

                    handler.get().onUseDealSucceed(result.getInt("credits_earned"), result.getInt("credits"));
                } else if(result != null && result.has("error")) {
                    handler.get().onUseDealFailed(result.getString("error"));
                } else {
                    handler.get().onUseDealFailed(context.getString(R.string.APPLICATION_ERROR));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.get().onUseDealFailed(context.getString(R.string.APPLICATION_ERROR));
            }
        }
    }
}
