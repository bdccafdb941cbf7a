/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client jar, not served; there is no
 * push service here). The registration id and the on-server flag live in SharedPreferences.
 * register() makes a new random id and hands it to <package>.GCMIntentService in a REGISTRATION
 * intent, the way the push service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * The sender ids name who may push; with no push service here they are not needed.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, INTENT_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	/**
	 * The stored id, "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	/**
	 * Stores a new id ("" clears it). A changed id is not yet known to the app server.
	 */
	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = prefs(context).edit().putString(PROPERTY_REG_ID, regId);
		if (!regId.equals(getRegistrationId(context)))
			editor.putBoolean(PROPERTY_ON_SERVER, false);
		editor.commit();
	}

	/**
	 * An intent for the app's GCMIntentService, which by convention is <package>.GCMIntentService.
	 */
	static Intent serviceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
