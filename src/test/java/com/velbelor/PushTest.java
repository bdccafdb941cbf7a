/*
 * Drives the app's push handling under Robolectric: a GCM receive broadcast is delivered, the
 * service it starts is run by hand through GCMIntentService.onHandleIntent, and the posted
 * notification's content intent is unpacked to see what a tap would open. The push helper chains
 * these steps and every test builds on it, while order and routes create real orders through the
 * stub-server calls of AccountTestBase. All tests share the application, its started-service queue
 * and its notification manager, so each push takes the next started service and reads the
 * notification under the id the caller expects.
 */
package com.velbelor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.velbelor.db.DatabaseHelper;
import com.velbelor.service.ImmortalService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AccountTestBase {

	/**
	 * Action of the registration request the app starts and of the replies handed back to the
	 * service; the first test matches the started intent against it and reuses it to send an
	 * unregistration.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs an intent the GCM receiver or registrar handed to GCMIntentService. */
	private static void handle(Intent intent) {
		// A fresh service is built and created for each intent and onHandleIntent is called
		// directly, so the intent is handled on the test thread before the call returns.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
	}

	/** Delivers a push the way the GCM service does, and returns its notification. */
	private static Notification push(String keyNote, String orderId, int noteId) {
		Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The message extra becomes the notification text that is checked below, e.g. "ORDER_NEW
		// for 58".
		in.putExtra("message", keyNote + " for " + orderId);
		in.putExtra("KEY_NOTE", keyNote);
		in.putExtra("ORDER_ID", orderId);
		app().sendBroadcast(in);
		// The broadcast only queues the receiver on the main looper; idling runs it so it starts
		// the service, whose intent is then taken from the started-service queue and handled here.
		ShadowLooper.idleMainLooper();
		handle(shadowOf(app()).getNextStartedService());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// noteId is the id the notification is expected under; a wrong id finds no notification
		// and the content-text check fails.
		Notification n = shadowOf(nm).getNotification(noteId);
		assertEquals(keyNote + " for " + orderId, shadowOf(n).getContentText().toString());
		return n;
	}

	private static Intent tap(Notification n) {
		// The content intent is a PendingIntent; its saved intent is what a tap would start, so
		// tests read the key and order_id extras from it.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Places an order at Bean There; returns its id. */
	private static String order(String token, String step) throws Exception {
		// Confirms a one-item cart (item 102) at fixed coordinates and reads the new cart id from
		// the reply.
		String cart = call("POST", "checkout/confirm/1/11/37.7937/-122.3955", token,
				"json_data", "{\"Items\":[{\"itemId\":\"102\",\"item_serial_no\":\"1\",\"Note\":\"\"}]}").getString("cart_id");
		// step holds the literal CART, replaced by the new id, e.g. "onMyWay/CART/0/600/driving"
		// becomes "onMyWay/42/0/600/driving" for cart 42; this second call moves the cart into the
		// wanted state.
		call("GET", "checkout/" + step.replace("CART", cart), token);
		return cart;
	}

	@Test
	public void registersForPushOnceSignedIn() throws Exception {
		String email = newEmail("reg");
		register(email, "pw", "Reg", "Ist");
		Intent home = signIn(start(MyElaneLogin.class, new Intent()), email, "pw");
		start(MainActivity.class, home);
		// Starting MainActivity while signed in must queue a registration request as the next
		// started service.
		Intent registration = shadowOf(app()).getNextStartedService();
		assertEquals(REGISTRATION, registration.getAction());
		// After the service handles the request, the registrar must report the device as
		// registered on the server.
		handle(registration);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
		// A second start while registered must queue no further service.
		start(MainActivity.class, home);
		assertNull(shadowOf(app()).getNextStartedService());

		// An intent carrying the unregistered extra is the reply to an unregistration; handling it
		// must reset the stored id to the empty string and clear the server flag.
		handle(new Intent(REGISTRATION).putExtra("unregistered", app().getPackageName()));
		assertEquals("", GCMRegistrar.getRegistrationId(app()));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app()));
	}

	@Test
	public void eachNoticeShowsItsNotificationAndReachesTheApp() {
		// kind, tap key, order id, notification id
		Object[][] kinds = {{"ADD_LINKED", 1111, "", 1111}, {"APPROAVE_LINK", 1111, "", 1111}, {"PAYMENT_DECLINE", 5555, "", 5555},
				{"CREDIT_CARD", 6666, "", 6666}, {"ORDER_PENDING", 2222, "57", 57}, {"ORDER_NEW", 2222, "58", 58},
				{"ORDER_LINKED", 4444, "59", 59}, {"ORDER_TIP", 7777, "60", 7777}, {"ORDER_COMPLETE", 3333, "61", 61},
				{"ORDER_DISCARDED", 3333, "62", 62}};
		// Order notices are posted under their order id, e.g. ORDER_PENDING for "57" under 57,
		// while ORDER_TIP for "60" goes under 7777 and the account and payment notices under their
		// key.
		for (Object[] k : kinds) {
			Intent tap = tap(push((String) k[0], (String) k[2], (Integer) k[3]));
			assertEquals(k[1], tap.getIntExtra("key", 0));
			// An empty order id must leave no order_id extra at all, so the expected value becomes
			// null.
			assertEquals(((String) k[2]).isEmpty() ? null : k[2], tap.getStringExtra("order_id"));
			// Besides the notification, each push must broadcast an intent whose OrderNotifKey
			// extra is the kind; only the last recorded broadcast is checked.
			List<Intent> sent = shadowOf(app()).getBroadcastIntents();
			assertEquals(k[0], sent.get(sent.size() - 1).getStringExtra("OrderNotifKey"));
		}
		// A second tip notice opens its own order, not the first one's.
		assertEquals("99", tap(push("ORDER_TIP", "99", 7777)).getStringExtra("order_id"));
	}

	@Test
	public void finishedOrderClearsTheActiveState() {
		DatabaseHelper db = DatabaseHelper.getInstance(app());
		// Both finishing kinds get the same setup: two orders under session sid-71, an active
		// count of 2 and the background service created so there is one to stop.
		for (String kind : new String[] {"ORDER_COMPLETE", "ORDER_DISCARDED"}) {
			db.insertOrder(new ArrayList<String>(Arrays.asList("71", "0", "pending", "sid-71", "0", "driving")));
			db.insertOrder(new ArrayList<String>(Arrays.asList("72", "0", "pending", "sid-71", "0", "driving")));
			// active_count is a static field, so it is set explicitly before each round.
			Config.active_count = 2;
			Robolectric.buildService(ImmortalService.class).create();
			push(kind, "71", 71);
			assertEquals(0, Config.active_count);
			assertEquals(ImmortalService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
			// Only the pushed order 71 must go; order 72 under the same session stays, leaving one
			// row.
			assertEquals(1, db.fetchOrders("sid-71"));
			// Clearing the session's rows lets the next kind start from the same two orders.
			db.deleteRecords("sid-71");
		}
		// A later notice of deleted messages is a plain one of its own: nothing is stopped or deleted again.
		ShadowLooper.idleMainLooper();
		db.insertOrder(new ArrayList<String>(Arrays.asList("71", "0", "pending", "sid-71", "0", "driving")));
		Config.active_count = 1;
		// onDeletedMessages is called directly with a count of 3, which must appear in the
		// gcm_deleted text of the notification posted under id 0.
		Robolectric.buildService(GCMIntentService.class).create().get().onDeletedMessages(app(), 3);
		assertEquals(1, Config.active_count);
		assertEquals(1, db.fetchOrders("sid-71"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app().getString(R.string.gcm_deleted, 3), shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
	}

	/** Orders of each kind for a new account; pushes each notice and returns what its tap opens. */
	private static Object[][] routes(String email) throws Exception {
		// Three orders: one sent on its way (active), one saved as a draft, and one sent on its
		// way and then set to ORDER_COMPLETE through the admin call.
		String token = register(email, "pw", "Tia", "Wu");
		String active = order(token, "onMyWay/CART/0/600/driving");
		String saved = order(token, "saveDraft/CART/0/driving");
		String done = order(token, "onMyWay/CART/0/600/driving");
		call("GET", "/admin/orderState/" + done + "/ORDER_COMPLETE", null);
		// Each row: kind; id the notification is posted under (an order's id parsed as an int for
		// order notices); screen the tap must open; extra to check or null; its expected value;
		// order id pushed with the notice.
		return new Object[][] {{"ADD_LINKED", 1111, SettingFragGroup.class, "key", "LINK_FRAG", null},
				{"PAYMENT_DECLINE", 5555, SettingFragGroup.class, "key", "PAYMENT", null},
				{"CREDIT_CARD", 6666, SettingFragGroup.class, "key", "PAYMENT", null},
				{"ORDER_NEW", Integer.parseInt(active), OrderActive.class, "id", active, active},
				{"ORDER_LINKED", Integer.parseInt(saved), OrderSaved.class, "id", saved, saved},
				{"ORDER_COMPLETE", Integer.parseInt(done), MainActivity.class, null, null, done},
				{"ORDER_TIP", 7777, OrderRecent.class, "order_id", done, done}};
	}

	private static void assertRoute(Object[] r, Intent target) {
		// The screen is always checked; the extra only when the row names one, so the
		// ORDER_COMPLETE route to MainActivity is checked by class alone.
		assertOpens((Class<?>) r[2], target);
		if (r[3] != null)
			assertEquals(r[4], target.getStringExtra((String) r[3]));
	}

	@Test
	public void tappedNoticeOpensItsScreenWhenSignedIn() throws Exception {
		String email = newEmail("tia");
		Object[][] routes = routes(email);
		// The routes are pushed with the login saved, unlike the test below, which clears isLogged
		// before each push.
		saveLogin(email, "pw");
		for (Object[] r : routes) {
			// The tap intent is run through fromSplash and the intent it yields is compared with
			// the route.
			Intent target = fromSplash(tap(push((String) r[0], (String) r[5], (Integer) r[1])));
			assertRoute(r, target);
		}
		// The tip question comes up on the recent order.
		assertEquals(7777, MyElaneSplash.key_type);
		// Opening the recent screen for the completed order must bring up the leave-tip message.
		start(OrderRecent.class, new Intent().putExtra("order_id", (String) routes[6][5]));
		waitFor(() -> text(R.string.leave_tip_message).equals(latestMessage()));
		// A Facebook login opens the notice's screen too.
		call("POST", "consumers/fbLogin", null, "facebook_id", "fb-" + email, "email", email);
		prefs().edit().putBoolean("fb_check", true).putString("fb_id", "fb-" + email).putString("username", "").commit();
		assertRoute(routes[4], fromSplash(tap(push((String) routes[4][0], (String) routes[4][5], (Integer) routes[4][1]))));
	}

	@Test
	public void tappedNoticeOpensItsScreenThroughLogin() throws Exception {
		String email = newEmail("uma");
		for (Object[] r : routes(email)) {
			// isLogged is cleared before every push so each tap must first go to the login screen.
			prefs().edit().putBoolean("isLogged", false).commit();
			Intent toLogin = fromSplash(tap(push((String) r[0], (String) r[5], (Integer) r[1])));
			assertOpens(MyElaneLogin.class, toLogin);
			// Signing in on a login screen started with that intent must lead on to the notice's
			// screen and extra.
			assertRoute(r, signIn(start(MyElaneLogin.class, toLogin), email, "pw"));
		}
	}
}
