/*
 * Stand-in for com.facebook.login.LoginResult (a sign-in service, not reachable here): what a
 * successful sign-in hands to the FacebookCallback.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
