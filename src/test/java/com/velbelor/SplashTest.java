/*
 * Checks that the splash activity starts nothing right after setup, but starts the login activity
 * once the main looper has run through its waiting time.
 */
package com.velbelor;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SplashTest extends AppTestBase {

	@Test
	public void noSavedLoginOpensLoginAfterDelay() {
		MyElaneSplash splash = Robolectric.buildActivity(MyElaneSplash.class, new Intent()).setup().get();
		assertNull(nextStarted(splash));
		// Advances the main looper's clock by WAITING_TIME milliseconds, running any task due by
		// then, so a start posted with that delay fires here.
		ShadowLooper.idleMainLooper(MyElaneSplash.WAITING_TIME, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent next = nextStarted(splash);
		assertEquals(MyElaneLogin.class.getName(), next.getComponent().getClassName());
	}
}
