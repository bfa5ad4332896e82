/*
 * Sends the current fields of a User object to the server as a profile update and reports the
 * outcome to a handler. doInBackground reads first name, last name, birthday, address, postal
 * code, town and gender from the user when it runs. Changes made to the object before then are
 * therefore included in the request.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.User;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileTask extends ContextualTask<Void, Integer, JSONObject> {

    /**
     * Held weakly. If the user is collected before doInBackground runs, no request is sent and the
     * null result is reported as the application error.
     */
    private WeakReference<User> user;
    private WeakReference<HandleUpdateProfile> handler;

    public UpdateProfileTask(User user, Context context, HandleUpdateProfile handler) {
        super(context);

        this.handler = new WeakReference<HandleUpdateProfile>(handler);
        this.user = new WeakReference<User>(user);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject result = null;

        if(user.get() != null){
            User localUser = user.get();

            result = HttpHelper.getInstance(context).setProfile(localUser.getFirstname(), localUser.getLastname(),
                                        localUser.getBirthday(), localUser.getAddress(), localUser.getPostalCode(),
                                        localUser.getTown(), localUser.getGender());
        }

        return result;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if(handler.get() != null){
            try {
                // Any non-null reply without an "error" key counts as success.
                if(result != null && !result.has("error")){
                    handler.get().onUpdateProfileSucceed();
                } else if(result != null) {
                    handler.get().onUpdateProfileFailed(result.getString("error"));
                } else {
                    handler.get().onUpdateProfileFailed(context.getString(R.string.APPLICATION_ERROR));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.get().onUpdateProfileFailed(context.getString(R.string.APPLICATION_ERROR));
            }
        }
    }
}
