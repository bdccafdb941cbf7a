/*
 * Stand-in for com.facebook.login.widget.LoginButton (a sign-in service, not reachable here): a
 * Button usable in layouts. A click signs in the profile that the system property
 * facebook.profile.id names (see GraphRequest for the other profile properties): it becomes
 * AccessToken.getCurrentAccessToken(), with the read permissions asked for, and the registered
 * callback's onSuccess gets it. With no id set the sign-in is cancelled (onCancel).
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

	private List<String> mReadPermissions = new ArrayList<String>();
	private FacebookCallback<LoginResult> mCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0)
			setText("Log in with Facebook");
	}

	public void setReadPermissions(String... permissions) {
		mReadPermissions = Arrays.asList(permissions);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	@Override
	public boolean performClick() {
		String id = System.getProperty("facebook.profile.id");
		if (id == null || id.length() == 0) {
			if (mCallback != null)
				mCallback.onCancel();
		} else {
			AccessToken token = new AccessToken(id, mReadPermissions);
			AccessToken.setCurrentAccessToken(token);
			if (mCallback != null)
				mCallback.onSuccess(new LoginResult(token));
		}
		return super.performClick();
	}
}
