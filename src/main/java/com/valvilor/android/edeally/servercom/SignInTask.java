/*
 * Signs a user in against the server, either with a username and password or with a Facebook
 * access token. On success it opens the app session and persists it. doInBackground picks the path
 * by argument count and records the session type in a field that onPostExecute reads later. A
 * reply with "access_token" clears the local database and builds a User from "user_id", copying
 * name, birthday and gender from the Facebook user for Facebook sign-ins. It then opens
 * SessionManager and saves the token, user id and type in the default shared preferences. Any
 * failure closes an open Facebook session before the handler gets a message.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.APDBHelper;
import com.valvilor.android.edeally.model.DealDAO;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.user.SessionManager;
import com.valvilor.android.edeally.user.SessionManager.SESSION_TYPE;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This tasks attempts to perform a user log in
 */
public class SignInTask extends ContextualTask<String, Integer, JSONObject> {

    private WeakReference<HandleSignIn> handler;
    /**
     * Set in doInBackground, and stays null when neither one nor two strings were given.
     */
    private SESSION_TYPE type;

    /**
     * Build the task
     *
     * @param context
     *          The task's context
     * @param handler
     *          The handler of the result
     */
    public SignInTask(Context context, HandleSignIn handler) {
        super(context);

        this.handler = new WeakReference<HandleSignIn>(handler);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        JSONObject result = null;
        // Two strings are username then password, and one string is a Facebook access token. Any
        // other count leaves result null, so onPostExecute makes no callback at all, not even a
        // failure.
        if(strings.length == 2) { // Sign in edeally
            String username = strings[0];
            String password = strings[1];
            type = SESSION_TYPE.EDEALLY;
            result = HttpHelper.getInstance(context).authenticateUser(username, password);
        } else if(strings.length == 1) { // Sign in using facebook
            String accessToken = strings[0];
            type = SESSION_TYPE.FACEBOOK;
            result = HttpHelper.getInstance(context).authenticateUser(accessToken);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // A null reply or a collected handler means no callback is made.
        if(handler.get() != null && jsonObject != null) {
            try {
                if(jsonObject.has("access_token")) {
                    // APDBHelper.clear runs on DealDAO's database before the new user is set up.
                    APDBHelper.clear(DealDAO.getInstance(context).getDb());
                    User user = new User(jsonObject.getInt("user_id"));
                    String oauthToken = jsonObject.getString("access_token");
                    if(type == SESSION_TYPE.FACEBOOK) {
                        GraphUser facebookUser = SessionManager.getInstance(context).getFacebookUser();
                        user.setFirstname(facebookUser.getFirstName());
                        user.setLastname(facebookUser.getLastName());
                        String birthday = facebookUser.getBirthday();
                        // The birthday is split on "/" and its first two parts are swapped, so
                        // "12/25/1990" becomes "25/12/1990". Any other shape leaves the birthday
                        // unset.
                        String[] birthdayParts = birthday.split("/");
                        if(birthdayParts.length == 3) {
                            user.setBirthday(birthdayParts[1] + "/" + birthdayParts[0] + "/" + birthdayParts[2]);
                        }
                        // A gender of "male" maps to "1" and any other non-empty value to "0"; an
                        // empty value leaves the gender unset.
                        if(!facebookUser.asMap().get("gender").toString().isEmpty()) {
                            user.setGender(facebookUser.asMap().get("gender").toString().equals("male") ? "1" : "0");
                        }
                    }
                    SessionManager.getInstance(context).open(oauthToken, user, type);
                    // Save the session in the shared preferences
                    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor ed = sPrefs.edit();
                    // The token and user id are read back from SessionManager after open, not
                    // taken straight from the reply.
                    ed.putString("auth_token", SessionManager.getInstance(context).getAuthToken());
                    ed.putLong("user_id", SessionManager.getInstance(context).getCurrentUser().getId());
                    ed.putString("session_type",
                            type == SESSION_TYPE.EDEALLY ? "edeally" : "facebook");
                    // commit writes the preferences synchronously on the UI thread.
                    ed.commit();

                    handler.get().onSignInSucceed();
                    return;
                } else if(jsonObject.has("error")) {
                    // An opened Facebook session is closed and its token cleared, so a failed
                    // sign-in leaves none open.
                    if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
                        Session.getActiveSession().closeAndClearTokenInformation();
                    }
                    handler.get().onSignInFailed(jsonObject.getString("error"));
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
                Session.getActiveSession().closeAndClearTokenInformation();
            }
            // Reached when the reply has neither "access_token" nor "error", or when reading it
            // threw a JSONException.
            handler.get().onSignInFailed(context.getString(R.string.APPLICATION_ERROR));
        }
    }
}
