/*
 * Drives the order-tracking screen and the background refresh cycle against the local HTTP server
 * on 127.0.0.1. Setup registers a consumer and places a walking order through the server's paths,
 * then fills the static Config, CurrentLocation and MyElaneUtils state that the screen and
 * services read. Tests open OrderReceivedScreen with the placed order's id and code and feed GPS
 * fixes through the shadowed LocationManager. They run OrderService cycles until the service stops
 * itself and its executor ends, then check what arrives through the sticky
 * UpdateRouteAndTimeEvent, broadcasts, the database and notifications. Server-side state changes
 * go through admin paths between these steps.
 */
package com.velbelor;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.maps.GeoPoint;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.velbelor.db.DatabaseHelper;
import com.velbelor.event.UpdateRouteAndTimeEvent;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.service.ImmortalService;
import com.velbelor.service.OrderService;
import com.velbelor.utility.MyElaneUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tracking an order (OrderReceivedScreen) and the background ETA loop (LocationReceiver, OrderService, ImmortalService). */
@org.robolectric.annotation.Config(shadows = OrderTrackingTest.TwoLineGeocoder.class)
public class OrderTrackingTest extends AppTestBase {

	/** The host's geocoder: a two-line address for any position. */
	@Implements(Geocoder.class)
	public static class TwoLineGeocoder {
		/**
		 * Stands in for Geocoder.getFromLocation for the whole class. It ignores the coordinates
		 * and max and gives one address, so every reverse lookup the app makes yields the same two
		 * lines.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "1 Main St");
			a.setAddressLine(1, "San Francisco, CA");
			return Collections.singletonList(a);
		}
	}

	/**
	 * The geocoder's two address lines joined with ", ", which is "1 Main St" + ", " + "San
	 * Francisco, CA". The header and the origin marker title are compared against it.
	 */
	private static final String ADDRESS = "1 Main St, San Francisco, CA";
	/**
	 * Static, so it keeps growing across tests in the same JVM. Each simulated fix adds 1000 ms
	 * first, so every Location carries a strictly later time than the one before.
	 */
	private static long sFixTime = System.currentTimeMillis();
	/**
	 * Set again in each setup; orderId and orderCode come from the server's onMyWay reply.
	 */
	private Application app;
	private String orderId, orderCode;

	/** Signs up a consumer and places a walking order at Bean There (location 11) through the server's paths. */
	@Before
	public void placeOrder() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Fine-location permission plus an enabled GPS provider let the app register for GPS
		// updates, so simulated fixes reach it.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// System.nanoTime gives each setup its own email for the register call.
		JsonObject me = call("api_v2/consumers/register", "email=t" + System.nanoTime() + "@example.com&first_name=Ann&last_name=Lee&password=pw1");
		// The sid and token go both into Config and into the "ElanePreference" file with isLogged
		// set; commit() writes synchronously, so the values are in place before any screen starts.
		Config.sId = me.get("sid").getAsString();
		Config.access_token = me.get("access_token").getAsString();
		app.getSharedPreferences("ElanePreference", Context.MODE_PRIVATE).edit().putString("sid", Config.sId)
				.putString("access_token", Config.access_token).putBoolean("isLogged", true).commit();
		String items = "{\"Items\":[{\"itemId\":\"101\",\"item_serial_no\":\"1\",\"Note\":\"\",\"Options\":[{\"option_id\":\"5\",\"attribute_id\":\"31\"}]}]}";
		// The path carries 1 and 11 as merchant and location, followed by the same 37.78/-122.41
		// that CurrentLocation is given below. The item JSON is URL-encoded into the json_data
		// form field.
		JsonObject cart = call("api_v2/checkout/confirm/1/11/37.78/-122.41", "json_data=" + URLEncoder.encode(items, "UTF-8"));
		JsonObject placed = call("api_v2/checkout/onMyWay/" + cart.get("cart_id").getAsString() + "/0/1500/walking", null);
		orderId = placed.get("order_id").getAsString();
		orderCode = placed.get("order_code").getAsString();
		// What the opening screen (OrderActive, CheckOutScreen) leaves for the tracking screen.
		Config.destPoint = new GeoPoint(37793700, -122395500);
		// These are the same coordinates as destPoint, which GeoPoint holds in microdegrees:
		// 37.7937 × 1,000,000 = 37793700.
		Config.merchantLat = 37.7937;
		Config.merchantLong = -122.3955;
		Config.merchantName = "Bean There";
		Config.origin = "";
		// Resets statics that earlier tests may have changed, because they live for the whole JVM.
		Config.active_count = 0;
		CurrentLocation.latitude = 37.78;
		CurrentLocation.longitude = -122.41;
		MyElaneUtils.AttemptsCounter = 0;
		MyElaneUtils.AlreadyInformed = false;
		// Clears sticky events so that any getStickyEvent later in a test only sees events posted
		// during that test.
		EventBus.getDefault().removeAllStickyEvents();
	}

	/**
	 * The bearer token is read from Config.access_token at call time, so a test that swaps the
	 * token changes who the call acts as. A form turns the request into a POST with that body;
	 * without one it is a GET. The reply must be a JSON object. A non-2xx status makes
	 * getInputStream throw IOException, so the test fails there.
	 */
	private static JsonObject call(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + Config.access_token);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
		}
	}

	/**
	 * setup() runs create, start and resume. The wait then holds until the route has loaded:
	 * estimate visible, a map with exactly one polyline and two markers, and a directions adapter
	 * set. The controller is returned so tests can pause and resume the screen.
	 */
	private ActivityController<OrderReceivedScreen> open() {
		Intent i = new Intent(app, OrderReceivedScreen.class).putExtra("order_id", orderId).putExtra("order_code", orderCode)
				.putExtra("transport_mode", "walking");
		ActivityController<OrderReceivedScreen> c = Robolectric.buildActivity(OrderReceivedScreen.class, i).setup();
		OrderReceivedScreen ors = c.get();
		waitFor(() -> ors.estimate_layout.getVisibility() == View.VISIBLE && ors.map != null && ors.map.getPolylines().size() == 1
				&& ors.map.getMarkers().size() == 2 && list(ors).getAdapter() != null);
		return c;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ListView list(OrderReceivedScreen ors) {
		return (ListView) ors.findViewById(R.id.order_dirlist);
	}

	/** A GPS fix as the host reports it; returns the service the app started on it, if any. */
	private Intent locationFix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Advances the shared clock before use, so the first fix of a run is already 1 s after
		// class load.
		l.setTime(sFixTime += 1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Runs the main looper so the app's location listener handles the fix before the
		// started-service queue is read.
		ShadowLooper.idleMainLooper();
		// Takes the next entry from the started-service queue, so each call consumes it. If the
		// fix started nothing, the result is null.
		return shadowOf(app).getNextStartedService();
	}

	/** Runs one cycle of OrderService until it stops itself and its queued steps have ended. */
	private void runLoop(Intent start) throws InterruptedException {
		// Starts one OrderService with flags 0 and start id 1. The private executor is read by
		// reflection before the service can stop.
		ServiceController<OrderService> c = Robolectric.buildService(OrderService.class, start).create().startCommand(0, 1);
		ExecutorService steps = ReflectionHelpers.getField(c.get(), "mUpdateOrdersExecutor");
		waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		// awaitTermination returns true only once the executor is shut down and its tasks have
		// ended. Destroying the service must therefore shut the executor down, or this fails after
		// 15 s.
		assertTrue(steps.awaitTermination(15, TimeUnit.SECONDS));
	}

	private static String minutes(int secs) {
		// Seconds become minutes and zero-padded seconds, for example 125 gives "2:05 m". The
		// screen's estimate text must match this format.
		return String.format(Locale.US, "%d:%02d m", secs / 60, secs % 60);
	}

	private int broadcasts(String action) {
		// Counts every broadcast sent so far in the test with this action, so callers compare
		// counts before and after a step.
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			n += action.equals(i.getAction()) ? 1 : 0;
		return n;
	}

	@Test
	public void tracksPlacedOrderUntilCompleteWithBackgroundEta() throws Exception {
		OrderReceivedScreen ors = open().get();
		// The header shows the shadow geocoder's address for the current location.
		assertEquals(ADDRESS, text(ors, R.id.order_current_loc));
		List<String> titles = new ArrayList<String>();
		for (Marker m : ors.map.getMarkers())
			titles.add(m.getTitle());
		assertTrue(titles.toString(), titles.contains("Origin: " + ADDRESS) && titles.contains("Destination: Bean There"));
		assertTrue(ors.map.getPolylines().get(0).getPoints().size() >= 2);
		// The pattern requires at least one whole minute with no leading zero, so an estimate
		// under a minute would fail here.
		assertTrue(text(ors, R.id.estimate_time).matches("[1-9]\\d*:\\d\\d m"));
		assertEquals(ors.getString(R.string.order_starts), text(ors, R.id.text_order_start));
		assertEquals(View.VISIBLE, ors.findViewById(R.id.pause_btn).getVisibility());

		// The user walks on: the fix reaches LocationReceiver, which starts the loop; its new ETA reaches the screen.
		Intent service = locationFix(37.77, -122.43);
		// The fix alone, with no direct start call, must start OrderService; the returned intent
		// is reused to run that cycle.
		assertEquals(OrderService.class.getName(), service.getComponent().getClassName());
		runLoop(service);
		UpdateRouteAndTimeEvent event = EventBus.getDefault().getStickyEvent(UpdateRouteAndTimeEvent.class);
		assertEquals(orderId, event.getId());
		// The route duration is in seconds and goes through minutes() to the text the screen must
		// show.
		String eta = minutes(event.getRoute().getDuration());
		waitFor(() -> eta.equals(text(ors, R.id.estimate_time)));
		// Each refresh replaces the stored coordinates instead of adding to them.
		waitFor(() -> ors.map.getPolylines().size() == 1 && View.GONE == ors.findViewById(R.id.bottom_progress).getVisibility());
		// After a refresh the database holds exactly this one order id, with no duplicate row.
		assertEquals(Collections.singletonList(orderId), DatabaseHelper.getInstance(app).getOrderIds());

		// The merchant starts the order; the next background refresh shows the countdown and hides pause and cancel.
		call("admin/orderState/" + orderId + "/new", null);
		// The "new" state takes effect on the screen only through the next background cycle, which
		// a fresh fix starts.
		runLoop(locationFix(37.771, -122.429));
		waitFor(() -> ors.getString(R.string.order_start_in).equals(text(ors, R.id.text_order_start)));
		assertEquals(View.GONE, ors.findViewById(R.id.pause_btn).getVisibility());
		assertEquals(View.GONE, ors.findViewById(R.id.cancel_btn).getVisibility());

		// The merchant completes it: the push notice leaves the screen for home.
		JsonObject done = call("admin/orderState/" + orderId + "/complete", null);
		// The completion note the server returns as KEY_NOTE is sent as the OrderNotifKey extra of
		// a "msgReceived" broadcast.
		app.sendBroadcast(new Intent("msgReceived").putExtra("OrderNotifKey", done.get("KEY_NOTE").getAsString()));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msgDialogMsgTv) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Order is complete", ((TextView) dialog.findViewById(R.id.msgDialogMsgTv)).getText().toString());
		// Confirming the dialog starts MainActivity and finishes the tracking screen.
		dialog.findViewById(R.id.yesbtn).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(ors).getComponent().getClassName());
		assertTrue(ors.isFinishing());
	}

	@Test
	public void directionsAndConfirmationTabs() {
		ActivityController<OrderReceivedScreen> c = open();
		OrderReceivedScreen ors = c.get();
		ViewFlipper flipper = (ViewFlipper) ors.findViewById(R.id.order_flipper);
		// The directions tab flips to child 1. Its list holds three steps from the route, and the
		// first row is numbered "1".
		ors.findViewById(R.id.orderRecDirectionRB).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, list(ors).getVisibility());
		assertEquals(3, list(ors).getAdapter().getCount());
		View row = list(ors).getAdapter().getView(0, null, list(ors));
		assertEquals("1", ((TextView) row.findViewById(R.id.direction_no)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.direction_txt)).getText().toString().startsWith("Head "));
		// The distance reads like "Go 120 m" or "Go 0.4 km".
		assertTrue(((TextView) row.findViewById(R.id.direction_dist)).getText().toString().matches("Go [\\d.]+ k?m"));

		ors.findViewById(R.id.orderRecConfirmRB).performClick();
		// The confirmation tab is child 2. The header switches from the address to "Order # " and
		// the code, and the bottom bar becomes invisible.
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("Order # " + orderCode, text(ors, R.id.order_current_loc));
		assertEquals(View.INVISIBLE, ors.findViewById(R.id.bottom_layout).getVisibility());
		View share = ors.findViewById(R.id.share_btn);
		share.performClick();
		// The first tap shows the copied note and the second hides it. Only after both taps is the
		// clipboard checked for the confirmation text.
		assertEquals(View.VISIBLE, ors.findViewById(R.id.copyToClipboard_text).getVisibility());
		share.performClick();
		assertEquals(View.GONE, ors.findViewById(R.id.copyToClipboard_text).getVisibility());
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(ors.getString(R.string.order_confirmation_text), clip.getPrimaryClip().getItemAt(0).getText().toString());

		// Coming back to the screen shows the map tab whole: flipper, tab, header and bottom bar.
		c.pause().resume();
		// After pause and resume the flipper is back on child 0 with the map tab checked. The
		// address header is restored once the lookup finishes.
		assertEquals(0, flipper.getDisplayedChild());
		assertTrue(((android.widget.RadioButton) ors.findViewById(R.id.orderRecMapRB)).isChecked());
		assertEquals(View.VISIBLE, ors.findViewById(R.id.bottom_layout).getVisibility());
		waitFor(() -> ADDRESS.equals(text(ors, R.id.order_current_loc)));

		// A route that arrives before the map still fills the directions list.
		ors.map = null;
		// Both map and adapter are cleared, so the map-tab tap must refill the directions list
		// without a map object.
		list(ors).setAdapter(null);
		ors.findViewById(R.id.orderRecMapRB).performClick();
		waitFor(() -> list(ors).getAdapter() != null);
		assertEquals(3, list(ors).getAdapter().getCount());
	}

	@Test
	public void pauseResumeAndCancel() throws Exception {
		OrderReceivedScreen ors = open().get();
		// The first tap pauses the order. It shows the paused text and a toast, hides the
		// estimate, sets is_pause "1" on the server and starts ImmortalService.
		ors.findViewById(R.id.pause_btn).performClick();
		waitFor(() -> ors.findViewById(R.id.order_paused_text).getVisibility() == View.VISIBLE);
		assertEquals("Your order has been paused. To re-start click on resume icon.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, ors.estimate_layout.getVisibility());
		assertEquals("1", call("api_v2/order/isPause/" + orderId, null).get("is_pause").getAsString());
		Intent keepAlive = shadowOf(app).getNextStartedService();
		assertEquals(ImmortalService.class.getName(), keepAlive.getComponent().getClassName());
		// The service is created so that cancelling later can stop it. It is destroyed by hand at
		// the end.
		ServiceController<ImmortalService> immortal = Robolectric.buildService(ImmortalService.class, keepAlive).create();

		// A second tap on the same button resumes the order: the estimate shows again and is_pause
		// returns to "0".
		ors.findViewById(R.id.pause_btn).performClick();
		waitFor(() -> ors.estimate_layout.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ors.findViewById(R.id.order_paused_text).getVisibility());
		assertEquals("0", call("api_v2/order/isPause/" + orderId, null).get("is_pause").getAsString());

		ors.findViewById(R.id.cancel_btn).performClick();
		// Confirming the cancel dialog finishes the screen and opens MainActivity. It also sets
		// active_count to 0, stops ImmortalService and leaves the server state "cancelled".
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(ors::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted(ors).getComponent().getClassName());
		assertEquals(0, Config.active_count);
		assertEquals(ImmortalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("cancelled", call("api_v2/order/isPause/" + orderId, null).get("order_state").getAsString());
		immortal.destroy();
	}

	@Test
	public void failedPauseCheckDoesNotBlockRefreshAndDiscardLeaves() throws Exception {
		String token = Config.access_token;
		// With a bad token the pause check at start fails with the session-expired toast. The
		// intent also carries no transport_mode.
		Config.access_token = "expired";
		OrderReceivedScreen ors = Robolectric.buildActivity(OrderReceivedScreen.class, new Intent(app, OrderReceivedScreen.class)
				.putExtra("order_id", orderId).putExtra("order_code", orderCode)).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Your session has expired, please sign in again.", ShadowToast.getTextOfLatestToast());
		Config.access_token = token;
		// With the token restored, a plain "OrderRouteUpdated" broadcast still brings the estimate
		// up, so the failed check has not blocked refreshes.
		app.sendBroadcast(new Intent("OrderRouteUpdated"));
		waitFor(() -> ors.estimate_layout.getVisibility() == View.VISIBLE);

		call("admin/orderState/" + orderId + "/discarded", null);
		// After the server discards the order, the next route broadcast shows "Order Discarded",
		// and confirming it leads home.
		app.sendBroadcast(new Intent("OrderRouteUpdated"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msgDialogMsgTv) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Order Discarded", ((TextView) dialog.findViewById(R.id.msgDialogMsgTv)).getText().toString());
		dialog.findViewById(R.id.yesbtn).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(ors).getComponent().getClassName());
	}

	@Test
	public void loopStoresOrdersKeepsThemOnBadReplyAndStopsWithNoOrders() throws Exception {
		// Starts location updates so the later check of isPowerLocked has something to hold.
		CurrentLocation.getInstance(app).startPeriodicUpdates();
		// Without a positive nextHit the receiver starts nothing.
		assertNull(locationFix(37.78, -122.41));
		// With nextHit at 1, the receiver starts the loop on the next fix.
		app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putFloat("nextHit", 1).commit();
		runLoop(locationFix(37.78, -122.41));
		// No stored row yet, so the ETA is by car and under the preparation time: the server asks again in 10 s.
		assertEquals(10f, app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getFloat("nextHit", 0), 0);
		// fetchOrders reports one order stored for this sid, and the loop has posted the event and
		// exactly one route broadcast.
		assertEquals(1, DatabaseHelper.getInstance(app).fetchOrders(Config.sId));
		assertEquals(orderId, EventBus.getDefault().getStickyEvent(UpdateRouteAndTimeEvent.class).getId());
		assertEquals(1, broadcasts("OrderRouteUpdated"));

		// An order list without its rows is no answer, not "no orders": the orders, nextHit and location updates stay.
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves ordersCoordinate by fetching the real server's reply for it. Every other path
		// gets a success reply with nextHit "30" and orderCount "1" but no order rows.
		broken.createContext("/", ex -> {
			byte[] b = (ex.getRequestURI().getPath().endsWith("ordersCoordinate") ? call("api_v2/order/ordersCoordinate", null).toString()
					: "{\"replyCode\":\"success\",\"nextHit\":\"30\",\"orderCount\":\"1\"}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		broken.start();
		String url = System.getProperty("velbelor.orders_url");
		// Points the app's order base URL at that server for one cycle. The finally block puts the
		// old value back and stops the server even if the cycle fails.
		System.setProperty("velbelor.orders_url", "http://127.0.0.1:" + broken.getAddress().getPort() + "/api_v2/");
		try {
			runLoop(locationFix(37.78, -122.411));
		} finally {
			System.setProperty("velbelor.orders_url", url);
			broken.stop(0);
		}
		// nextHit stays 10 rather than taking the 30 from the incomplete reply, the stored order
		// remains, and location updates are still held.
		assertEquals(10f, app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getFloat("nextHit", 0), 0);
		assertEquals(1, DatabaseHelper.getInstance(app).fetchOrders(Config.sId));
		assertTrue(CurrentLocation.getInstance(app).isPowerLocked());

		// Done orders: the loop finds no coordinates and stops without a route update.
		int updates = broadcasts("OrderRouteUpdated");
		call("admin/orderState/" + orderId + "/complete", null);
		runLoop(locationFix(37.781, -122.41));
		// Once the order is complete, a cycle sends no new route broadcast and leaves the database
		// with no order ids.
		assertEquals(updates, broadcasts("OrderRouteUpdated"));
		assertTrue(DatabaseHelper.getInstance(app).getOrderIds().isEmpty());
	}

	@Test
	public void loopCountsFailuresShowsNoticeAndRemovesIt() throws Exception {
		CurrentLocation.getInstance(app).startPeriodicUpdates();
		// nextHit is positive, so each fix below starts a cycle.
		app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putFloat("nextHit", 30).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String url = System.getProperty("velbelor.orders_url");
		System.setProperty("velbelor.orders_url", "http://127.0.0.1:1/api_v2/");
		try {
			for (int i = 1; i <= 3; i++) {
				assertNull(shadowOf(nm).getNotification(100));
				// Each pass moves the fix 0.001° east. The counter rises by one per failed cycle,
				// and notification 100 is still absent before each of the three runs.
				runLoop(locationFix(37.78, -122.41 + i / 1000.0));
				assertEquals(i, MyElaneUtils.AttemptsCounter);
			}
		} finally {
			System.setProperty("velbelor.orders_url", url);
		}
		// After the third failure notification 100 is shown and exactly one "msgReceived"
		// broadcast has gone out.
		assertNotNull(shadowOf(nm).getNotification(100));
		assertEquals(1, broadcasts("msgReceived"));
		// With the real URL restored, one successful cycle removes the notice and resets both the
		// failure counter and the informed flag.
		runLoop(locationFix(37.78, -122.40));
		assertNull(shadowOf(nm).getNotification(100));
		assertEquals(0, MyElaneUtils.AttemptsCounter);
		assertFalse(MyElaneUtils.AlreadyInformed);
	}

	@Test
	public void immortalServiceKeepsLocationWhileOrdersActive() {
		CurrentLocation location = CurrentLocation.getInstance(app);
		// While active_count is above 0 the service keeps running and re-acquires location updates
		// that were stopped.
		Config.active_count = 1;
		ServiceController<ImmortalService> c = Robolectric.buildService(ImmortalService.class).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertTrue(location.isPowerLocked());
		location.stopPeriodicUpdates("test");
		// Thirty seconds after updates are stopped by hand they are held again, and the service
		// has not stopped itself.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(location.isPowerLocked());
		assertFalse(shadowOf(c.get()).isStoppedBySelf());

		Config.active_count = 0;
		// With active_count at 0 the service stops itself within 30 s. Destroying it clears
		// isService and releases location updates.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		assertFalse(ImmortalService.isService);
		assertFalse(location.isPowerLocked());
	}
}
