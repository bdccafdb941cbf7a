/*
 * Stand-in for com.facebook.FacebookSdk (a sign-in service, not reachable here): plain stand-in.
 * There is no app id to read and no server to reach, so initializing has nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}
}
