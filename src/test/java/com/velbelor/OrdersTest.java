/*
 * Drives the app's order screens under Robolectric against a local stub server, building each
 * order through direct HTTP calls instead of the UI. signUp registers a consumer and stores its
 * token in mToken, which call sends as a bearer token, and in Config, so the app's own requests
 * share the session. order then confirms a one-item cart and moves it to a saved or on-the-way
 * state, and admin paths force later order states. Each test opens a screen on that order, waits
 * for its asynchronous load, taps views, and checks the screen and the server's record through
 * detail. Every test calls signUp first, since each later call carries its token.
 */
package com.velbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbelor.fragments.frgFavouritersOrders;
import com.velbelor.fragments.frgOrderActive;
import com.velbelor.fragments.frgOrderRecent;
import com.velbelor.fragments.frgOrderSaved;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.utility.MyFragActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The orders tab, favourites tab and the three order screens, on orders placed through the server's own paths. */
public class OrdersTest extends AppTestBase {

	/**
	 * Bearer token from the latest register reply; it is null until signUp sets it, so the
	 * register request itself goes out with no real token.
	 */
	private String mToken;

	/** A call to the stub server as the signed-up consumer (admin/... without the api prefix). */
	private JSONObject call(String path, String form) throws Exception {
		// Paths starting with admin/ go to the server root and all others get the api_v2/ prefix,
		// so "consumers/register" becomes /api_v2/consumers/register while "admin/orderState/..."
		// stays as given.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/"
				+ (path.startsWith("admin/") ? "" : "api_v2/") + path).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + mToken);
		// A non-null form turns the request into a POST with the form as its UTF-8 body; a null
		// form leaves it a plain GET.
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// getInputStream throws on an HTTP error status, so a refused call fails the test here.
		// The \A delimiter makes Scanner.next return the whole body as one token, which must parse
		// as a JSON object.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** Signs up a new consumer, with a Visa card if asked, and hands the session to the app; returns the card id. */
	private String signUp(boolean card) throws Exception {
		// The nanoTime suffix makes each registration use a new address, so repeated sign-ups
		// never collide on the same email.
		JSONObject r = call("consumers/register", "email=o" + System.nanoTime() + "@t.example&first_name=Ann&last_name=Lee&password=pw1");
		mToken = r.getString("access_token");
		// Copying the session into Config lets the activities started later call the server as
		// this same consumer.
		Config.sId = r.getString("sid");
		Config.access_token = mToken;
		if (!card) {
			// "0" is what the order paths below get in the card slot when the consumer has no
			// card.
			return "0";
		}
		call("users/editCard", "card_type=Visa&card_name=Ann&card_number=4111111111111111&card_expiry_month=12&card_expiry_year=2030");
		// The card id is read back from the list, because editCard's reply is not used; the first
		// entry is the only card this consumer has.
		return call("users/cardList", null).getJSONArray("CardDetail").getJSONObject(0).getString("id");
	}

	/** Confirms one item at a merchant location, then sends the cart on ("{}" stands for the cart id). */
	private String order(String mid, String loc, String item, String then) throws Exception {
		// One item with serial 0 and an empty note; order_type 0 is sent for every order built
		// here.
		String json = "{\"Items\":[{\"itemId\":\"" + item + "\",\"item_serial_no\":\"0\",\"Note\":\"\"}],\"order_type\":\"0\"}";
		String id = call("checkout/confirm/" + mid + "/" + loc + "/37.79/-122.39", "json_data=" + URLEncoder.encode(json, "UTF-8")).getString("cart_id");
		// then is a checkout path with {} in the cart slot: with a cart id of 57,
		// "saveDraft/{}/0/walking" becomes checkout/saveDraft/57/0/walking. Any reply other than
		// success fails the test before a screen opens.
		assertEquals("success", call("checkout/" + then.replace("{}", id), null).getString("replyCode"));
		return id;
	}

	/**
	 * Returns the merchant_detail object of the server's order record, from which the tests read
	 * order_state, favourite, is_pause, card_type and arrive_time.
	 */
	private JSONObject detail(String id) throws Exception {
		return call("order/detail/" + id, null).getJSONObject("merchant_detail");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id the ImageView's drawable was built from, so tests can compare it with
	 * R.drawable values such as yellow_star and gray_star.
	 */
	private static int drawn(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns the most recent alert dialog Robolectric has seen, or null when none has been shown
	 * yet; callers waiting for a dialog check for null first.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling the main looper runs the work the click posted, so the effects of the button can
		// be checked right after press returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Searches only the parent's child fragments, which hold the pages of the orders and
	 * favourites tabs; if the wanted page is not built yet, this fails with an AssertionError.
	 */
	private static <T extends Fragment> T page(Fragment parent, Class<T> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static ListView list(Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	/**
	 * Asserts that the next started intent targets the given activity and returns the string extra
	 * that carries the order id into it.
	 */
	private static String started(Activity a, Class<?> type, String extra) {
		Intent next = nextStarted(a);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next.getStringExtra(extra);
	}

	/**
	 * Taps "on my way" and signs the password dialog. Robolectric's showDialog prepares a managed
	 * dialog before creating it, so it is created and prepared first, as the framework does.
	 */
	private static void onMyWay(OrderSaved s, String password) {
		Dialog pw = s.onCreateDialog(0);
		pw.create();
		s.onPrepareDialog(0, pw);
		// Storing pw under id 0 makes the button's showDialog(0) reuse this prepared instance, so
		// the password is typed into the same dialog that is on screen.
		ReflectionHelpers.<Map<Integer, Dialog>>getField(shadowOf(s), "dialogForId").put(0, pw);
		s.findViewById(R.id.onway_btn).performClick();
		((EditText) pw.findViewById(0)).setText(password);
		((AlertDialog) pw).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Places the user near (lat, lng) with location services on. */
	private static void at(double lat, double lng) {
		// The GPS provider is switched on in the shadow LocationManager, and the static
		// CurrentLocation fields take the position.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		CurrentLocation.latitude = lat;
		CurrentLocation.longitude = lng;
	}

	@Test
	public void ordersTabListsOpenTheirOrdersAndActiveListFollowsEtaBroadcast() throws Exception {
		// This consumer gets a card here, so the active order below can be placed with it and then
		// lose it.
		String card = signUp(true);
		String saved = order("1", "11", "102", "saveDraft/{}/0/walking");
		String active = order("1", "11", "102", "onMyWay/{}/" + card + "/600/driving");
		// A new order whose card has gone is flagged unpaid.
		call("admin/orderState/" + active + "/new", null);
		call("users/deleteCard/" + card, null);
		// The completed order is at merchant 3 and placed without a card, so only the active
		// list's order carries the unpaid warning.
		String done = order("3", "31", "302", "onMyWay/{}/0/600/driving");
		call("admin/orderState/" + done + "/complete", null);
		// active_count is a static Config field, so it is set to 0 before the tab is built and no
		// value left by earlier code carries in.
		Config.active_count = 0;
		MainActivity main = start(MainActivity.class, new Intent().putExtra("tab_num", 1));
		Fragment orders = main.getSupportFragmentManager().findFragmentById(R.id.main_container);

		ListView savedList = list(page(orders, frgOrderSaved.class), R.id.lvActiveOrders);
		// The list fills from an asynchronous server reply, so the test waits for the one saved
		// order before tapping it.
		waitFor(() -> savedList.getCount() == 1);
		savedList.performItemClick(null, 0, 0);
		assertEquals(saved, started(main, OrderSaved.class, "id"));

		main.findViewById(R.id.activeOrdersRB).performClick();
		Fragment activePage = page(orders, frgOrderActive.class);
		ListView activeList = list(activePage, R.id.lvActiveOrders);
		waitFor(() -> activeList.getCount() == 1);
		// A fresh row, with no view to reuse, shows what the adapter draws for the order: its
		// merchant and, since the card was deleted, the warning icon.
		View row = activeList.getAdapter().getView(0, null, activeList);
		assertEquals("Bean There", ((TextView) row.findViewById(R.id.merchant)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.warning_icon).getVisibility());
		activeList.performItemClick(null, 0, 0);
		assertEquals(active, started(main, OrderActive.class, "id"));

		// The recent page came up beside the active one and holds the completed order.
		main.findViewById(R.id.recentOrdersRB).performClick();
		ListView recentList = list(page(orders, frgOrderRecent.class), R.id.lvActiveOrders);
		waitFor(() -> recentList.getCount() == 1);
		recentList.performItemClick(null, 0, 0);
		assertEquals(done, started(main, OrderRecent.class, "order_id"));

		// The ETA broadcast reloads the active list itself; under way, the order's reused row drops the warning.
		call("admin/orderState/" + active + "/pending", null);
		main.sendBroadcast(new Intent("MyElane_needUpdateETA"));
		// The order_time text starting with "Placed" shows that the reload with the pending state
		// has reached the list.
		waitFor(() -> ((TextView) activeList.getAdapter().getView(0, null, activeList).findViewById(R.id.order_time)).getText().toString().startsWith("Placed"));
		assertNotEquals(View.VISIBLE, activeList.getAdapter().getView(0, row, activeList).findViewById(R.id.warning_icon).getVisibility());
		// The order completed meanwhile leaves it.
		call("admin/orderState/" + active + "/complete", null);
		main.sendBroadcast(new Intent("MyElane_needUpdateETA"));
		// relative2 is shown once the reloaded list has no orders, and only then is the count
		// checked.
		waitFor(() -> activePage.getView().findViewById(R.id.relative2).getVisibility() == View.VISIBLE);
		assertEquals(0, activeList.getCount());
	}

	@Test
	public void activeOrderShowsItsStateOpensItsMapAndCancels() throws Exception {
		signUp(false);
		// Without a card, the pay upon arrival row must show, as checked below.
		String id = order("1", "11", "102", "onMyWay/{}/0/600/driving");
		OrderActive a = start(OrderActive.class, new Intent().putExtra("id", id));
		waitFor(() -> shown(a, R.id.main_rel));
		assertEquals("Bean There", text(a, R.id.merchant_name));
		assertEquals("Order Number VB" + id, text(a, R.id.order_no));
		assertEquals("$2.44", text(a, R.id.total));
		// The 600 sent with onMyWay is shown on this screen as an arrival in 10 m.
		assertEquals("Arrival in 10 m", text(a, R.id.arrive_time));
		assertEquals(1, ((ListView) a.findViewById(R.id.item_list)).getCount());
		assertTrue(shown(a, R.id.pay_upon_lay));

		a.findViewById(R.id.view_map_layout).performClick();
		Intent map = nextStarted(a);
		assertEquals(OrderReceivedScreen.class.getName(), map.getComponent().getClassName());
		// The map screen gets the same VB-prefixed code that the order number line shows.
		assertEquals("VB" + id, map.getStringExtra("order_code"));

		a.findViewById(R.id.cancel_btn).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(a::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		// Besides leaving the screen and going home, the cancel must reach the server, whose
		// record reads cancelled.
		assertEquals("cancelled", detail(id).getString("order_state"));
	}

	@Test
	public void activeOrderFavouriteFlagComesFromTheDetail() throws Exception {
		signUp(false);
		String id = order("1", "11", "102", "onMyWay/{}/0/600/driving");
		// The favourite is set on the server before the screen opens, so a yellow star can only
		// come from the loaded detail.
		call("users/doFavourite/" + id, null);
		OrderActive a = start(OrderActive.class, new Intent().putExtra("id", id));
		waitFor(() -> shown(a, R.id.main_rel));
		assertEquals(R.drawable.yellow_star, drawn(a, R.id.tbRightButton));

		// Already a favourite: the star asks before it removes.
		a.findViewById(R.id.tbRightButton).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> drawn(a, R.id.tbRightButton) == R.drawable.gray_star);
		assertEquals("0", detail(id).getString("favourite"));

		// Now that the order is no longer a favourite, one tap adds it back with no dialog, so
		// nothing is pressed.
		a.findViewById(R.id.tbRightButton).performClick();
		waitFor(() -> drawn(a, R.id.tbRightButton) == R.drawable.yellow_star);
		assertEquals("1", detail(id).getString("favourite"));
	}

	@Test
	public void activeOrderPausesAndResumesOnlyWhilePending() throws Exception {
		signUp(false);
		String id = order("1", "11", "102", "onMyWay/{}/0/600/driving");
		OrderActive a = start(OrderActive.class, new Intent().putExtra("id", id));
		waitFor(() -> shown(a, R.id.main_rel));

		View pause = a.findViewById(R.id.pause_btn);
		pause.performClick();
		// The pause button shows its state through its background, which swaps between the
		// resume_order and pause_order images.
		waitFor(() -> shadowOf(pause.getBackground()).getCreatedFromResId() == R.mipmap.resume_order);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your order has been paused"));
		assertEquals("1", detail(id).getString("is_pause"));

		pause.performClick();
		waitFor(() -> shadowOf(pause.getBackground()).getCreatedFromResId() == R.mipmap.pause_order);
		assertEquals("0", detail(id).getString("is_pause"));

		// Once the merchant has started it, the detail refresh leaves a pause refused.
		call("admin/orderState/" + id + "/new", null);
		a.sendBroadcast(new Intent("MyElane_needUpdateETA"));
		waitFor(() -> text(a, R.id.order_time).startsWith(a.getString(R.string.order_start_in)));
		// Clearing old toasts makes sure the refusal checked next comes from this tap and not the
		// earlier pause.
		ShadowToast.reset();
		pause.performClick();
		assertEquals(a.getString(R.string.order_cannot_pause), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(a, R.id.cancel_btn));
	}

	@Test
	public void completedActiveOrderGoesHomeOnce() throws Exception {
		signUp(false);
		String id = order("1", "11", "102", "onMyWay/{}/0/600/driving");
		call("admin/orderState/" + id + "/complete", null);
		OrderActive a = start(OrderActive.class, new Intent().putExtra("id", id));
		// A completed order opens nothing to show: the screen finishes on its own and starts
		// MainActivity.
		waitFor(a::isFinishing);
		Intent home = nextStarted(a);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The default of 0 makes a missing tab_num fail, since the home intent must open tab 1,
		// the orders tab.
		assertEquals(1, home.getIntExtra("tab_num", 0));
		int both = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		assertEquals(both, home.getFlags() & both);
		// A second started intent would mean home was started more than once; nextStarted returns
		// null here.
		assertEquals(null, nextStarted(a));
	}

	@Test
	public void recentOrderTipsFavouritesAndReorders() throws Exception {
		signUp(false);
		String id = order("1", "11", "102", "onMyWay/{}/0/600/driving");
		call("admin/orderState/" + id + "/complete", null);
		// All_DATA is the static cart, keyed by item id; it is cleared so that the first re-order
		// finds it empty and asks nothing.
		Config.All_DATA.clear();
		OrderRecent r = start(OrderRecent.class, new Intent().putExtra("order_id", id));
		waitFor(() -> shown(r, R.id.main_rel));
		assertEquals("Order Number VB" + id, text(r, R.id.order_no));

		r.findViewById(R.id.tbRightButton).performClick();
		waitFor(() -> drawn(r, R.id.tbRightButton) == R.drawable.yellow_star);
		assertEquals("1", detail(id).getString("favourite"));

		r.findViewById(R.id.tip_btn).performClick();
		assertEquals(id, started(r, TippingScreen.class, "order_id"));

		r.findViewById(R.id.quick_btn).performClick();
		waitFor(() -> Config.All_DATA.containsKey("102"));
		assertEquals(OrderDetailScreen.class.getName(), nextStarted(r).getComponent().getClassName());
		// The re-order also sets the merchant location to 11, the one the order was placed at.
		assertEquals("11", MerchantDetails.location_id);
		// One cart entry under item 102, matching the single item the order held.
		assertEquals(1, Config.All_DATA.get("102").size());

		// A full cart asks first; declining keeps it. An emptied cart then re-orders without asking.
		r.findViewById(R.id.quick_btn).performClick();
		assertEquals(r.getString(R.string.cartWarningMsg_edit), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		Config.All_DATA.clear();
		r.findViewById(R.id.quick_btn).performClick();
		waitFor(() -> Config.All_DATA.containsKey("102"));
		assertEquals(OrderDetailScreen.class.getName(), nextStarted(r).getComponent().getClassName());
	}

	@Test
	public void savedOrderGoesOnItsWayOutsideTheRadius() throws Exception {
		String card = signUp(true);
		String id = order("1", "11", "102", "saveDraft/{}/" + card + "/driving");
		OrderSaved s = start(OrderSaved.class, new Intent().putExtra("id", id));
		waitFor(() -> shown(s, R.id.main_rel));
		assertEquals("Bean There", text(s, R.id.merchant_name));
		s.findViewById(R.id.tbRightButton).performClick();
		waitFor(() -> drawn(s, R.id.tbRightButton) == R.drawable.yellow_star);
		// The walking choice made here overrides the driving mode the draft was saved with, as the
		// tracking intent's transport_mode shows.
		s.findViewById(R.id.mode_walkingIB).performClick();
		ListView cards = (ListView) s.findViewById(R.id.card_list);
		// The first card row is the card added at sign-up.
		cards.performItemClick(null, 0, 0);

		// About 3.3 km from 12 Market St: outside its 0.3 km radius.
		at(37.7700, -122.4200);
		onMyWay(s, "pw1");
		waitFor(() -> dialog() != null && dialog().isShowing() && "Success".equals(shadowOf(dialog()).getTitle().toString()));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent track = nextStarted(s);
		assertEquals(OrderReceivedScreen.class.getName(), track.getComponent().getClassName());
		assertEquals(id, track.getStringExtra("order_id"));
		assertEquals("walking", track.getStringExtra("transport_mode"));

		// The arrival time went out from the walk to the merchant (3.3 km at 5 km/h), not to 0,0.
		JSONObject d = detail(id);
		assertEquals("pending", d.getString("order_state"));
		assertEquals("Visa", d.getString("card_type"));
		// 3.3 km at 5 km/h takes 0.66 h, about 40 minutes; the bounds of 30 and 50 leave room
		// around that figure.
		int mins = Integer.parseInt(d.getString("arrive_time").replace(" m", ""));
		assertTrue(mins + " m", mins > 30 && mins < 50);
	}

	@Test
	public void savedOrderPaysOnArrivalAddsACardAndEditsIntoTheCart() throws Exception {
		signUp(false);
		// No advance payments at the kiosk: paying on arrival is the only choice, and inside its radius.
		String kiosk = order("5", "51", "501", "saveDraft/{}/0/driving");
		// Item 501 at merchant 5, location 51, is the kiosk order.
		OrderSaved s = start(OrderSaved.class, new Intent().putExtra("id", kiosk));
		waitFor(() -> shown(s, R.id.main_rel));
		// It shows unticked and is chosen by one tap.
		assertTrue(shown(s, R.id.pay_upon_lay));
		assertFalse(shown(s, R.id.check_mark));
		s.findViewById(R.id.pay_upon_lay).performClick();
		assertTrue(shown(s, R.id.check_mark));
		at(52.5219, 13.4132);
		onMyWay(s, "pw1");
		// The wait ends on a dialog whose positive button reads Proceed, the one this on-arrival
		// order leads to.
		waitFor(() -> dialog() != null && dialog().isShowing() && s.getString(R.string.Proceed).equals(dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(s::isFinishing);
		assertEquals(kiosk, started(s, OrderReceivedScreen.class, "order_id"));
		assertEquals("pending", detail(kiosk).getString("order_state"));

		// Without a card the card list offers to add one; edit puts the order back into the cart.
		String bean = order("1", "11", "102", "saveDraft/{}/0/driving");
		OrderSaved t = start(OrderSaved.class, new Intent().putExtra("id", bean));
		waitFor(() -> shown(t, R.id.main_rel));
		((ListView) t.findViewById(R.id.card_list)).performItemClick(null, 0, 0);
		// With no card, the first card row leads to MyFragActivity and sets the static
		// CheckOutScreen.paymentFrag, which is reset next so later code starts with it false.
		started(t, MyFragActivity.class, "id");
		assertTrue(CheckOutScreen.paymentFrag);
		CheckOutScreen.paymentFrag = false;
		Config.All_DATA.clear();
		// The cart is emptied first, so the edit fills it without the full-cart warning and goes
		// to OrderDetailScreen.
		t.findViewById(R.id.edit_order).performClick();
		waitFor(() -> Config.All_DATA.containsKey("102"));
		assertEquals(OrderDetailScreen.class.getName(), nextStarted(t).getComponent().getClassName());
	}

	@Test
	public void savedOrderWithNothingTickedAsksForAPayment() throws Exception {
		String card = signUp(true);
		String id = order("1", "11", "102", "saveDraft/{}/" + card + "/driving");
		OrderSaved s = start(OrderSaved.class, new Intent().putExtra("id", id));
		waitFor(() -> shown(s, R.id.main_rel));
		// Pay upon arrival starts ticked with the order's card: off, on (which unticks the card), off.
		for (int i = 0; i < 3; i++) {
			s.findViewById(R.id.pay_upon_lay).performClick();
		}
		assertFalse(shown(s, R.id.check_mark));
		// With neither a card nor pay upon arrival ticked, going on the way shows the
		// payment_add_error message.
		s.findViewById(R.id.onway_btn).performClick();
		assertEquals(s.getString(R.string.payment_add_error), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void longPressDeletesASavedOrder() throws Exception {
		signUp(false);
		order("1", "11", "102", "saveDraft/{}/0/driving");
		Config.active_count = 0;
		MainActivity main = start(MainActivity.class, new Intent().putExtra("tab_num", 1));
		Fragment saved = page(main.getSupportFragmentManager().findFragmentById(R.id.main_container), frgOrderSaved.class);
		ListView list = list(saved, R.id.lvActiveOrders);
		waitFor(() -> list.getCount() == 1);
		// The long-click listener is called directly, since performItemClick sends only a normal
		// click.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// A fresh row already shows the delete button, so the long press changed the adapter's
		// state and not just one row view.
		View delete = list.getAdapter().getView(0, null, list).findViewById(R.id.delete);
		assertTrue(delete.getVisibility() == View.VISIBLE);
		delete.performClick();
		waitFor(() -> list.getCount() == 0 && saved.getView().findViewById(R.id.relative2).getVisibility() == View.VISIBLE);
		assertEquals("Saved order deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteOrdersOpenTheirOrderScreens() throws Exception {
		signUp(false);
		String saved = order("1", "11", "102", "saveDraft/{}/0/driving");
		String active = order("1", "11", "102", "onMyWay/{}/0/600/driving");
		String recent = order("3", "31", "302", "onMyWay/{}/0/600/driving");
		call("admin/orderState/" + recent + "/complete", null);
		for (String id : new String[] {saved, active, recent}) {
			call("users/doFavourite/" + id, null);
		}
		// setup takes the activity through create, start and resume, and the controller is kept
		// for the pause and resume below.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab_num", 3)).setup();
		MainActivity main = c.get();
		Fragment page = page(main.getSupportFragmentManager().findFragmentById(R.id.main_container), frgFavouritersOrders.class);
		// Here the first replies can come before the pager has made its pages; coming back to the
		// tab fetches the favourites again.
		c.pause().resume();
		ListView list = list(page, R.id.list);
		// All three favourites must load: one saved, one active and one completed order.
		waitFor(() -> list.getCount() == 3);
		// Rows come in the order the favourites were set, so positions 0, 1 and 2 open the saved,
		// active and recent screens, each with its own extra name.
		list.performItemClick(null, 0, 0);
		assertEquals(saved, started(main, OrderSaved.class, "id"));
		list.performItemClick(null, 1, 1);
		assertEquals(active, started(main, OrderActive.class, "id"));
		list.performItemClick(null, 2, 2);
		assertEquals(recent, started(main, OrderRecent.class, "order_id"));
	}
}
