/*
 * Stand-in for com.facebook.CallbackManager (a sign-in service, not reachable here). The
 * stand-in LoginButton signs in without starting a login activity, so no activity result is
 * ever one of ours.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	/**
	 * @return whether the result belonged to a sign-in
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
