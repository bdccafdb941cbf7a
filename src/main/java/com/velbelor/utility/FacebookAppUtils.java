package com.velbelor.utility;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.velbelor.interfaces.FacebookConnected;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Facebook sign-in for the login and register screens: wires the LoginButton and turns the
 * signed-in user's profile into the fields the server's fbLogin/fbcheck calls take.
 */
public class FacebookAppUtils {

	private static final String TAG = "FacebookAppUtils";

	private Activity mActivity;

	public FacebookAppUtils(Activity activity) {
		mActivity = activity;
	}

	/**
	 * A successful sign-in through the button goes on to facebookLoginSuccess.
	 */
	public void initFBButton(LoginButton loginButton, CallbackManager callbackManager, final FacebookConnected connected) {
		loginButton.setReadPermissions("public_profile", "email");
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.d(TAG, "login success");
				facebookLoginSuccess(loginResult.getAccessToken(), connected);
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "login cancelled");
			}

			@Override
			public void onError(FacebookException error) {
				Log.e(TAG, "login error: " + error.getMessage());
				Toast.makeText(mActivity, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fetches the signed-in user's profile and hands it to connected.onFacebookDataFetched as
	 * facebook_id, email, first_name, last_name, gender, dob and zip_code; a value Facebook does
	 * not give is "".
	 */
	public void facebookLoginSuccess(AccessToken accessToken, final FacebookConnected connected) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject user, GraphResponse response) {
				if (user == null) {
					Log.e(TAG, "no profile in the reply");
					return;
				}
				HashMap<String, String> fbRequestParams = new HashMap<String, String>();
				fbRequestParams.put("facebook_id", user.optString("id", ""));
				fbRequestParams.put("email", user.optString("email", ""));
				fbRequestParams.put("first_name", user.optString("first_name", ""));
				fbRequestParams.put("last_name", user.optString("last_name", ""));
				fbRequestParams.put("gender", user.optString("gender", ""));
				fbRequestParams.put("dob", user.optString("birthday", ""));
				fbRequestParams.put("zip_code", "");
				connected.onFacebookDataFetched(fbRequestParams);
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
		request.setParameters(parameters);
		request.executeAsync();
	}
}
