/*
 * Registers the device for push messages and then hands the registration id to the server, all in
 * the background. When done it tells a weakly held listener whether the server accepted it. Any
 * failure in the chain ends as a listener failure callback.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.CommonUtilities;
import com.valvilor.android.edeally.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationTask extends ContextualTask<Void, Integer, JSONObject>{

	private WeakReference<HandleGCMRegistration> handler;
	
	public GCMRegistrationTask(Context context, HandleGCMRegistration handler) {
		super(context);
		
		this.handler = new WeakReference<HandleGCMRegistration>(handler);
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        JSONObject result = null;
		try {
			// This blocks on the network, so it must stay in doInBackground; an IOException leaves
			// the result null, which onPostExecute turns into the generic error.
			String regId = gcm.register("YOUR_GCM_SENDER_ID");
            // The id is stored locally before the server call, so it stays stored even when the
            // server registration fails.
            CommonUtilities.storeRegistrationId(context, regId);
            result = HttpHelper.getInstance(context).registerToPush(regId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			
			if (result != null) {
				
				try {
					if (!result.has("error")) {
						handler.get().onGCMRegistrationSucceed();
						return;
					}
					else {
						handler.get().onGCMRegistrationFailed(result.getString("error"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			handler.get().onGCMRegistrationFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}
	
}
