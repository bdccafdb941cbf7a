/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService (the GCM client jar, not served): the
 * IntentService that GCMRegistrar and GCMBroadcastReceiver hand their intents to. It stores or
 * clears the registration id and dispatches to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/** The push service could not be reached; worth another try. */
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		mSenderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * Returning true (the default) registers again.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * Public so that a test can run an intent the receiver started through the service.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			handleRegistration(intent);
		} else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				int total = 0;
				try {
					total = Integer.parseInt(intent.getStringExtra("total_deleted"));
				} catch (NumberFormatException e) {
					// no count given
				}
				onDeletedMessages(this, total);
			} else {
				onMessage(this, intent);
			}
		}
	}

	private void handleRegistration(Intent intent) {
		String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
			String oldId = GCMRegistrar.getRegistrationId(this);
			GCMRegistrar.setRegistrationId(this, "");
			onUnregistered(this, oldId);
		} else if (regId != null) {
			GCMRegistrar.setRegistrationId(this, regId);
			onRegistered(this, regId);
		} else if (error != null) {
			if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				if (onRecoverableError(this, error))
					GCMRegistrar.register(this, mSenderIds);
			} else {
				onError(this, error);
			}
		}
	}
}
