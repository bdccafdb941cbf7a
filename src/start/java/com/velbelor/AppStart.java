package com.velbelor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start: runs the stub server and the app from its launcher, MyElaneSplash, with Robolectric as
 * the host, and prints each screen it reaches (activity and visible texts). Run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	static StubServer server = startServer();

	/** Starts the stub server on a free port and points the app's server settings at it. */
	static StubServer startServer() {
		StubServer stub;
		try {
			stub = StubServer.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String host = "http://127.0.0.1:" + stub.port() + "/";
		System.setProperty("velbelor.base_url", host + "api_v2/");
		System.setProperty("velbelor.orders_url", host + "api_v2/");
		System.setProperty("velbelor.directions_url", host + "maps/api/directions/json?");
		return stub;
	}

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(MyElaneSplash.class, launch).setup().get();
		show(screen);
		for (int i = 0; i < 10; i++) {
			Intent next = null;
			for (int t = 0; t < 100 && next == null; t++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
				next = Shadows.shadowOf(screen).getNextStartedActivity();
			}
			if (next == null || next.getComponent() == null) {
				break;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
			show(screen);
		}
		server.stop();
	}

	private static void show(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
