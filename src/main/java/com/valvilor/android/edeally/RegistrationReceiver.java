package com.valvilor.android.edeally;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import com.valvilor.android.edeally.servercom.HttpHelper;

import org.json.JSONObject;

public class RegistrationReceiver extends WakefulBroadcastReceiver {

	public static final String TAG = "REGISTRATON_RECEIVER";	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		String action = intent.getAction();

		Log.d(TAG, "Registration Receiver called");
		// Only registration broadcasts are handled; other actions are ignored.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			Log.d(TAG, "Received registration ID");
			final String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			Log.d(TAG, "dmControl: registrationId = " + registrationId + ", error = " + error);
			
			// A broadcast without an id (an error or an unregistration) is not sent to the server.
			JSONObject jsonResponse = registrationId == null ? null : HttpHelper.getInstance(context).registerToPush(registrationId);
			
			// No id, no reply or any "error" key in the server response counts as failure.
			if (jsonResponse == null || jsonResponse.has("error")) {
				Toast.makeText(context, "Erreur lors de l'enregistrement de l'appareil", Toast.LENGTH_SHORT).show(); 
			}
			else
				Toast.makeText(context, "Enregistrement de l'appareil termin\u00e9", Toast.LENGTH_SHORT).show();
			
		}
	}		
}
