/*
 * Sends a sign-up request built from six string arguments and reports the outcome to a handler.
 * doInBackground passes the arguments to the shared HttpHelper. onPostExecute maps the reply onto
 * onSignUpSucceed or onSignUpFailed.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpTask extends ContextualTask<String, Integer, JSONObject> {

    /**
     * Held weakly so a pending request does not keep the handler alive. Once the handler is
     * collected, the outcome is dropped without any callback.
     */
    private WeakReference<HandleSignUp> handler;

    public SignUpTask(Context context, HandleSignUp handler) {
        super(context);
        this.handler = new WeakReference<HandleSignUp>(handler);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Arguments are positional: mail, password, first name, last name, birthday, gender. Any
        // other count skips the request and returns null, which onPostExecute reports as the
        // application error string.
        if(params.length == 6){
            String mail = params[0];
            String password = params[1];
            String firstname = params[2];
            String lastname = params[3];
            String birthday = params[4];
            String gender = params[5];

            return HttpHelper.getInstance(context).signUp(mail, password, firstname, lastname, birthday, gender);
        }return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if(handler.get() != null){
            try {
                // A reply counts as success whenever it is non-null and has no "error" key,
                // whatever else it holds.
                if(result != null && !result.has("error")){
                    handler.get().onSignUpSucceed();
                } else if(result != null) {
                    handler.get().onSignUpFailed(result.getString("error"));
                } else {
                    handler.get().onSignUpFailed(context.getString(R.string.APPLICATION_ERROR));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                handler.get().onSignUpFailed(context.getString(R.string.APPLICATION_ERROR));
            }
        }
    }
}
