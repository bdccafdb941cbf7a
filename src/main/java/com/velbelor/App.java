package com.velbelor;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue and hands out the session id.
 */
public class App extends Application {

	private static App mInstance;
	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static App get() {
		return mInstance;
	}

	public static synchronized App getInstance() {
		return mInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		getRequestQueue().add(req);
	}

	/** The session id of the signed-in consumer, restored from the preferences when the process lost it. */
	public static String getSID() {
		if (Config.sId.isEmpty() && mInstance != null) {
			Config.sId = mInstance.getSharedPreferences("ElanePreference", Context.MODE_PRIVATE).getString("sid", "");
		}
		return Config.sId;
	}
}
