/*
 * Forwards each incoming push broadcast to GcmIntentService while holding a wake lock, so the
 * device stays awake until the service has handled the message.
 */
package com.valvilor.android.edeally;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GcmIntentService under a wake lock, which the service
 * releases through completeWakefulIntent.
 */
public class PushReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The target is set explicitly by package and class name, so the same intent, extras
		// included, reaches this app's service.
		ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
		// Reports success back to the ordered broadcast that delivered the message.
		setResultCode(android.app.Activity.RESULT_OK);
	}
}
