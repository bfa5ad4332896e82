/*
 * Handles a pushed GCM message on a worker thread and turns it into a notification. onHandleIntent
 * reads the message text and its id, data_id and data_type extras, and passes them to
 * sendNotification. Afterwards it releases the wake lock that PushReceiver took. Tapping the
 * notification opens MainActivity with the PUSH_INTENT_ACTION action.
 */
package com.valvilor.android.edeally;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	public static final String PUSH_INTENT_ACTION = "pushReceived";
	public static final String TAG = "GCM_INTENT_SERVICE";
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Only regular GCM messages are handled; other message types are ignored.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			String message = extras.getString("message");
			// The ids arrive as strings in the extras and are parsed to longs; a missing or
			// non-numeric value throws NumberFormatException here.
			long id = Long.parseLong(extras.getString("id"));
			long data_id = Long.parseLong(extras.getString("data_id"));
			String data_type = extras.getString("data_type");
			Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
			// Post notification of received message.
			sendNotification(message, id, data_id, data_type);
			Log.i(TAG, "Received: " + extras.toString());
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		PushReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg, long id, long data_id, String data_type) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The current time in milliseconds, cast to int, becomes the PendingIntent request code,
		// so each notification gets its own PendingIntent instead of updating a shared one.
		long unique = new Date().getTime();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(PUSH_INTENT_ACTION);
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int) unique, intent,
		        PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("edeally")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg)
				.setAutoCancel(true);
		// Set the content intent.
		mBuilder.setContentIntent(contentIntent);
		// Every notification is posted with id 0, so a new one replaces the previous one in the
		// tray.
		mNotificationManager.notify(0, mBuilder.build());
	}
}
