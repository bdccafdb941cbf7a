package com.velbelor.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.velbelor.Config;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.webServices.RestClient;

import org.json.JSONObject;

/**
 * Tells the app's server about this device's push registration id, and records in GCMRegistrar
 * whether the server has it. Runs on the push service's worker thread.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * Sends regId to the server; on success the device counts as registered on the server.
	 */
	public static void register(Context context, String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		RestClient client = newClient(context, "consumers/registerDevice");
		client.AddParam("regId", regId);
		client.AddParam("device_type", "android");
		if (post(client)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	/**
	 * Removes regId from the server; on success the device no longer counts as registered there.
	 */
	public static void unregister(Context context, String regId) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		RestClient client = newClient(context, "consumers/unregisterDevice");
		client.AddParam("regId", regId);
		if (post(client)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	private static RestClient newClient(Context context, String path) {
		// Same token the other server calls send, restored from the preferences when lost.
		if (Config.access_token.isEmpty()) {
			SharedPreferences pref = context.getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
			Config.access_token = pref.getString("access_token", "");
		}
		RestClient client = new RestClient(HttpServiceElane.BASE_URL + path);
		client.AddHeader("Content-type", "application/x-www-form-urlencoded");
		client.AddHeader("Connection", "Keep-Alive");
		client.AddHeader("Authorization", "Bearer " + Config.access_token);
		return client;
	}

	/**
	 * True when the server replied with replyCode "success".
	 */
	private static boolean post(RestClient client) {
		try {
			client.Execute(RestClient.RequestMethod.POST);
			String response = client.getResponse();
			if (response != null) {
				String replyCode = new JSONObject(response).optString("replyCode");
				Log.d(TAG, "server replied " + replyCode);
				return replyCode.equalsIgnoreCase("success");
			}
		} catch (Exception e) {
			Log.e(TAG, "push registration request failed: " + e.getMessage());
		}
		return false;
	}
}
