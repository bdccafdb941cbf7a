/*
 * Stand-in for com.facebook.GraphRequest (a sign-in service, not reachable here): only the "me"
 * request. It answers with the profile that the system properties facebook.profile.id,
 * .first_name, .last_name, .email, .gender and .birthday name (those unset are left out), when
 * the token belongs to that id. The "fields" parameter, when given, picks the fields returned;
 * the email is returned only when the token was granted the "email" permission.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private static final String[] PROFILE_FIELDS = {"id", "first_name", "last_name", "email", "gender", "birthday"};

	private final AccessToken mToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		mToken = token;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/**
	 * The callback runs later on the main thread.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = fetchMe();
				if (mCallback != null)
					mCallback.onCompleted(me, new GraphResponse());
			}
		});
	}

	/**
	 * The signed-in profile as the request asks for it, null when the token is missing or is not
	 * the profile's.
	 */
	private JSONObject fetchMe() {
		String id = System.getProperty("facebook.profile.id");
		if (mToken == null || id == null || !id.equals(mToken.getUserId()))
			return null;
		String fields = mParameters == null ? null : mParameters.getString("fields");
		List<String> wanted = Arrays.asList((fields == null ? "" : fields).replace(" ", "").split(","));
		JSONObject me = new JSONObject();
		try {
			for (String field : PROFILE_FIELDS) {
				String value = System.getProperty("facebook.profile." + field);
				if (value == null || (fields != null && !field.equals("id") && !wanted.contains(field)))
					continue;
				if (field.equals("email") && !mToken.getPermissions().contains("email"))
					continue;
				me.put(field, value);
			}
		} catch (JSONException e) {
			return null;
		}
		return me;
	}
}
