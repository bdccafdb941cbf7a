/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver (the GCM client jar, not served): the
 * manifest receiver for the RECEIVE and REGISTRATION broadcasts, which hands each one with its
 * extras to <package>.GCMIntentService. A push is delivered by broadcasting
 * com.google.android.c2dm.intent.RECEIVE with the payload as extras.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!GCMRegistrar.INTENT_RECEIVE.equals(action) && !GCMRegistrar.INTENT_REGISTRATION.equals(action))
			return;
		Intent service = GCMRegistrar.serviceIntent(context, action);
		if (intent.getExtras() != null)
			service.putExtras(intent.getExtras());
		context.startService(service);
	}
}
