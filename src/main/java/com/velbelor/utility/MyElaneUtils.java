package com.velbelor.utility;

import android.util.Log;

/**
 * Push-message display and the connection-failure state OrderService keeps between runs.
 */
public class MyElaneUtils {

	private static final String TAG = "MyElaneUtils";

	/** Consecutive failed order-coordinate fetches; reset by a successful one. */
	public static int AttemptsCounter = 0;
	/** True once the user was told the connection is lost, until a fetch succeeds again. */
	public static boolean AlreadyInformed = false;

	/**
	 * Shows a push-service status message (the push service has no screen of its own, so it goes
	 * to the log).
	 */
	public static void displayMessage(String message) {
		Log.i(TAG, message);
	}
}
