package com.velbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/** Accounts made on the stub server, the saved login the splash reads, and waits for the next screen. */
public abstract class AccountTestBase extends AppTestBase {

	private static int sCount;

	/** The device id the app sends as udid. */
	@org.junit.Before
	public void deviceId() {
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "test-device-7");
	}

	protected static String newEmail(String name) {
		return name + (++sCount) + "." + System.nanoTime() + "@example.com";
	}

	/** A request to the stub server as the app makes it (form body, Bearer token when given). */
	protected static JSONObject call(String method, String path, String token, String... form) throws Exception {
		String base = System.getProperty("velbelor.base_url");
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("/") ? base.replace("/api_v2/", path) : base + path).openConnection();
		c.setRequestMethod(method);
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer " + token);
		if (method.equals("POST")) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** Creates an account; returns its access token. */
	protected static String register(String email, String password, String first, String last) throws Exception {
		return call("POST", "consumers/register", null, "email", email, "first_name", first, "last_name", last, "password", password)
				.getString("access_token");
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
	}

	/** The login a former e-mail sign-in left for the next start. */
	protected static void saveLogin(String email, String password) {
		prefs().edit().putString("username", email).putString("password", password).putBoolean("isLogged", true).putBoolean("fb_check", false).commit();
	}

	/** Waits for the screen the activity opens next. */
	protected static Intent started(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(activity)) != null);
		return next[0];
	}

	/** Starts the splash with the intent and returns the screen it routes to after its delay. */
	protected static Intent fromSplash(Intent intent) {
		MyElaneSplash splash = start(MyElaneSplash.class, intent);
		ShadowLooper.idleMainLooper(MyElaneSplash.WAITING_TIME, TimeUnit.MILLISECONDS);
		return started(splash);
	}

	protected static Intent signIn(MyElaneLogin login, String email, String password) {
		((android.widget.EditText) login.findViewById(R.id.email_id)).setText(email);
		((android.widget.EditText) login.findViewById(R.id.pwd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return started(login);
	}

	protected static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
	}

	/** Clicks the positive button of the latest alert. */
	protected static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static void assertOpens(Class<?> screen, Intent intent) {
		org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	protected static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
