/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served, and registration needs
 * Google's servers): register gives this device a registration id of its own, and
 * getMessageType tells a received message from the other GCM intents.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	/**
	 * Gives a registration id for this app and the first sender id.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("MISSING_SENDER");
		// Made locally with a random part, so each call gives a new id; the real register blocks
		// while it asks Google's servers.
		return "APA91-" + senderIds[0].hashCode() + "-" + context.getPackageName() + "-" + UUID.randomUUID();
	}

	/**
	 * A RECEIVE intent is a message unless its message_type extra says otherwise; other intents
	 * have no type.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !RECEIVE_ACTION.equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
