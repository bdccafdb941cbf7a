/*
 * Drives the first tab's merchant search and the screens it opens (refine, radius, place, details,
 * route, favourites) under Robolectric against the stub server that AppTestBase starts once.
 * Before each test, signIn registers a new consumer, stores its sid and token in Config, resets
 * the static search and cart state a previous test may have left behind, and fixes the device in
 * San Francisco. Screens are built with ActivityController and taken through pause, stop and
 * restart to mimic leaving them and coming back. Server answers arrive off the main thread, so
 * every check on loaded data goes through waitFor, which keeps idling the main looper until the
 * condition holds.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.internal.LinkedTreeMap;
import com.velbelor.fragments.frgFavouritesMerchant;
import com.velbelor.locations.CurrentLocation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Finding merchants from the first tab: nearby list and map, refine search, details, route, favourites. */
public class MerchantsTest extends AppTestBase {

	/**
	 * Names exactly as the list rows show them; the map markers use shorter titles, so those are
	 * compared as literals.
	 */
	private static final String BEAN = "Bean There Coffee Co.", CASA = "Casa Burrito Mission", SLICE = "Slice Point Pizzeria";
	/**
	 * The counter plus nanoTime keeps every registration's email unique, because one stub server
	 * serves every test in the run.
	 */
	private static int sUsers;

	@Before
	public void signIn() throws Exception {
		// The private two-argument call sends the form as given, without URL-encoding; no value
		// here needs encoding. Config.sId is still empty at this point, so the URL ends in
		// "/sid:/agent:13".
		JSONObject r = call("consumers/register", "email=near" + (++sUsers) + System.nanoTime() + "@test.example&first_name=Ann&last_name=Lee&password=pw");
		Config.sId = r.getString("sid");
		Config.access_token = r.getString("access_token");
		// The list view, miles and the empty cart are the starting point that the later assertions
		// on pager page, distance text and cart questions rely on.
		Config.DEFAULT_RESULT_VIEW = "list";
		Config.DEFAULT_DISTANCE = "miles";
		Config.All_DATA.clear();
		Config.CurrentCartMerchantLocId = "";
		RefineSearchNew.ref_seacrh_post = false;
		MerchantDetails.location_id = "0";
		// Every test starts from this fix; the Bean and Casa rows appear only near it.
		placeAt(37.7749, -122.4194); // San Francisco
	}

	/** A signed-in call to the stub server, as the app makes it. */
	private static JSONObject call(String path, String form) throws Exception {
		// The sid and agent are appended as path segments after the endpoint, as the app builds
		// its URLs.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api_v2/" + path
				+ "/sid:" + Config.sId + "/agent:13").openConnection();
		c.setRequestProperty("Authorization", "Bearer " + Config.access_token);
		// Setting doOutput and then opening the output stream makes HttpURLConnection send a POST,
		// even when the form is empty.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		// The "\A" delimiter makes next() return the whole body as one token; an empty body makes
		// next() throw instead of returning "".
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** The device's fix, granted and read the way the splash reads it. */
	private static void placeAt(double lat, double lng) throws Exception {
		// locate grants the location permission, sets the GPS last-known fix and clears
		// CurrentLocation's cached location.
		locate(lat, lng);
		// Dropping the cached singleton makes getInstance build a new instance instead of handing
		// back the one created before this fix.
		setStatic(CurrentLocation.class, "currentLocationClass", null);
		CurrentLocation.getInstance(RuntimeEnvironment.getApplication()).startPeriodicUpdates();
	}

	/**
	 * Mode 0 is MODE_PRIVATE; this is the same preferences file the app reads its saved radius,
	 * categories and home point from.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ElanePreference", 0);
	}

	/**
	 * The callback is queued on the main looper, so the looper must be idled before reading it;
	 * null comes back if it has not run by then. The one-element array lets the lambda set a value
	 * from inside.
	 */
	private static GoogleMap mapOf(MapView view) {
		final GoogleMap[] map = new GoogleMap[1];
		view.getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();
		return map[0];
	}

	/**
	 * Throws if the id is missing or is not a TextView, which turns a layout change into an
	 * immediate failure.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The shown rows' texts of one view id. */
	private static List<String> rows(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.add(text(list.getAdapter().getView(i, null, list), id));
		return out;
	}

	/**
	 * The resource the drawable was loaded from is how selected and unselected checkboxes, and the
	 * grey and yellow stars, are told apart.
	 */
	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Only rows that are laid out as children can be clicked, hence populateItems first; every
	 * matching row is clicked, and a row off the screen is silently skipped. The second
	 * populateItems lays the rows out again after the click has changed them.
	 */
	private static void click(ListView list, String name, int textId, int clickId) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), textId).equals(name))
				list.getChildAt(i).findViewById(clickId).performClick();
		shadowOf(list).populateItems();
	}

	/**
	 * Null until MainActivity has inflated the list, which is why callers check for null inside
	 * waitFor.
	 */
	private static ListView nearList(MainActivity main) {
		return (ListView) main.findViewById(R.id.list);
	}

	@Test
	public void nearbyListShowsMerchantsAroundEachPlace() throws Exception {
		// setup runs create, start and resume, so the first nearby search goes out here.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = c.get();
		// 20 miles is the radius heading shown when nothing has been refined.
		assertEquals("Result within 20 miles", text(main.getWindow().getDecorView(), R.id.searchRadiusTV));
		waitFor(() -> nearList(main) != null && rows(nearList(main), R.id.business_name).equals(Arrays.asList(BEAN, CASA)));
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(((RadioButton) main.findViewById(R.id.merchantListRB)).isChecked());
		ListView list = nearList(main);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("480 Valencia St, San Francisco, CA", text(row, R.id.stree_add));
		// Both San Francisco merchants are under a mile from the fix, shown with one decimal, for
		// example "0.6 miles".
		assertTrue(text(row, R.id.miles_dis).matches("0\\.\\d miles"));
		assertEquals(R.drawable.gray_star, background(row.findViewById(R.id.star_fav)));
		// The logo is checked only once the loading indicator has been hidden, since the drawable
		// is set after the image answer arrives.
		waitFor(() -> row.findViewById(R.id.imageLoader).getVisibility() == View.INVISIBLE);
		assertNotNull(((ImageView) row.findViewById(R.id.logo_img)).getDrawable());

		// Row 1 is Casa, so the details screen must get Casa's id "2".
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("2", nextStarted(main).getStringExtra("id"));

		placeAt(40.7300, -73.9950); // New York
		// Pausing and resuming makes the tab search again from the new fix.
		c.pause().resume();
		waitFor(() -> rows(nearList(main), R.id.business_name).equals(Arrays.asList(SLICE)));
		// Reads through the list reference taken before the move, so this also requires the tab to
		// reuse the same ListView.
		assertEquals("210 W 14th St, New York, NY", rows(list, R.id.stree_add).get(0));

		placeAt(41.8781, -87.6298); // Chicago: nobody near
		c.pause().resume();
		// With no merchant near Chicago the list is hidden and the "none found" view takes its
		// place.
		waitFor(() -> list.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.noneFound).getVisibility());
	}

	@Test
	public void mapShowsPinsAndOpensMerchant() throws Exception {
		// With map as the default result view, the tab opens on pager page 1 with the map radio
		// checked.
		Config.DEFAULT_RESULT_VIEW = "map";
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = c.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((RadioButton) main.findViewById(R.id.merchantMapRB)).isChecked());
		GoogleMap map = mapOf((MapView) main.findViewById(R.id.map));
		// Markers come in list order: Bean first, Casa second.
		waitFor(() -> map.getMarkers().size() == 2);
		Marker bean = map.getMarkers().get(0);
		assertEquals("Bean There", bean.getTitle());
		assertEquals("480 Valencia St, San Francisco, CA", bean.getSnippet());
		assertEquals(new LatLng(37.7655, -122.4218), bean.getPosition());
		assertEquals("Casa Burrito", map.getMarkers().get(1).getTitle());

		// Tapping a marker's info window opens details the way a list row does, with the same id
		// "2" for Casa.
		map.performInfoWindowClick(map.getMarkers().get(1));
		Intent details = nextStarted(main);
		assertEquals(MerchantDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra("id"));

		placeAt(40.7300, -73.9950);
		c.pause().resume();
		waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getTitle().equals("Slice Point"));

		// The list radio moves the pager back to page 0.
		main.findViewById(R.id.merchantListRB).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void refineByKeywordCategoryRadiusAndPlace() throws Exception {
		// A saved home point in London; the place screen must still centre on the device's fix,
		// not on this.
		prefs().edit().putString("lat", "51.5").putString("long", "-0.1").commit(); // home in London
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = c.get();
		main.findViewById(R.id.tbRightButton).performClick();
		Intent refineIntent = nextStarted(main);
		// Pausing and stopping the tab mimics the refine screen covering it.
		c.pause().stop();
		ActivityController<RefineSearchNew> rc = Robolectric.buildActivity(RefineSearchNew.class, refineIntent).setup();
		RefineSearchNew refine = rc.get();
		ListView cats = (ListView) refine.findViewById(R.id.setting_search_catlist);
		waitFor(() -> cats.getAdapter() != null);
		// "All Categories" is row 0, followed by the server's categories, so Mexican is row 3.
		assertEquals(Arrays.asList("All Categories", "Bakery", "Coffee", "Mexican", "Pizza"), rows(cats, R.id.cat_name));
		((TextView) refine.findViewById(R.id.refine_keyword)).setText("burrito");
		click(cats, "Mexican", R.id.cat_name, R.id.cat_relative);

		// Radius screen: 5 miles.
		refine.findViewById(R.id.refine_radius).performClick();
		Intent radiusIntent = nextStarted(refine);
		rc.pause().stop();
		ActivityController<RefineRadius> rr = Robolectric.buildActivity(RefineRadius.class, radiusIntent).setup();
		ListView radii = (ListView) rr.get().findViewById(R.id.radius_list);
		// A radius is chosen by clicking the row's back view, after which the radius screen is
		// destroyed and the refine screen comes back.
		click(radii, "5 miles", R.id.feedback_row_name, R.id.feedback_back);
		rr.pause().stop().destroy();
		rc.restart().start().resume();
		assertEquals("5 miles", text(refine.getWindow().getDecorView(), R.id.refine_radiusTxt));
		assertEquals("burrito", text(refine.getWindow().getDecorView(), R.id.refine_keyword));
		shadowOf(cats).populateItems();
		// Child 3 is Mexican, ticked earlier by click; keyword and radius must also survive the
		// trip through the radius screen.
		assertEquals(R.drawable.big_checkbox_selected, background(cats.getChildAt(3).findViewById(R.id.cat_check)));

		// Place screen: the search point (the device's), not the saved home.
		refine.findViewById(R.id.refine_location).performClick();
		Intent placeIntent = nextStarted(refine);
		// The "search" view extra asks the place screen to show the search point rather than the
		// saved home.
		assertEquals("search", placeIntent.getStringExtra("view"));
		rc.pause().stop();
		ActivityController<LocationFrag> lc = Robolectric.buildActivity(LocationFrag.class, placeIntent).setup();
		SupportMapFragment mf = (SupportMapFragment) lc.get().getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = mapOf((MapView) mf.getView());
		assertFalse(map.getMarkers().isEmpty());
		for (Marker m : map.getMarkers())
			assertEquals(new LatLng(37.7749, -122.4194), m.getPosition());
		lc.pause().stop().destroy();
		rc.restart().start().resume();

		refine.findViewById(R.id.tbLeftButton).performClick();
		// The back button finishes the refine screen; restarting the tab then runs the refined
		// search, where only Casa matches burrito, Mexican and 5 miles.
		assertTrue(refine.isFinishing());
		c.restart().start().resume();
		waitFor(() -> rows(nearList(main), R.id.business_name).equals(Arrays.asList(CASA)));
	}

	/** One refine round: the screen as the tab opens it, an action on its categories, back; the tab then shows the result. */
	private static RefineSearchNew refineRound(ActivityController<MainActivity> c, String untick) {
		c.pause();
		// The screen is started from an empty intent, so it starts from what is saved in
		// preferences rather than from extras.
		RefineSearchNew refine = start(RefineSearchNew.class, new Intent());
		ListView cats = (ListView) refine.findViewById(R.id.setting_search_catlist);
		waitFor(() -> cats.getAdapter() != null);
		shadowOf(cats).populateItems();
		// With null nothing is clicked and the round only checks what the screen restores.
		if (untick != null)
			click(cats, untick, R.id.cat_name, R.id.cat_relative);
		// Leaving by back is what saves the choices that the resumed tab then searches with.
		refine.onBackPressed();
		c.resume();
		return refine;
	}

	@Test
	public void refineSendsSavedRadiusAndCategoryIds() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = c.get();
		// The first unrefined search must finish before preferences are changed, or its answer
		// could be mistaken for the refined one.
		waitFor(() -> nearList(main) != null && rows(nearList(main), R.id.business_name).size() == 2);

		// Coffee (id 1) saved last time is restored on the Coffee row and sent.
		prefs().edit().putString("radius", "5").putString("ref_data", " 1").commit();
		RefineSearchNew refine = refineRound(c, null);
		ListView cats = (ListView) refine.findViewById(R.id.setting_search_catlist);
		// Coffee is row 2 and Bakery row 1 (row 0 is All Categories), so only row 2 is ticked from
		// " 1".
		assertEquals(R.drawable.big_checkbox_selected, background(cats.getChildAt(2).findViewById(R.id.cat_check)));
		assertEquals(R.drawable.big_checkbox, background(cats.getChildAt(1).findViewById(R.id.cat_check)));
		waitFor(() -> rows(nearList(main), R.id.business_name).equals(Arrays.asList(BEAN)));

		// Unticking the last category saves no category: all are searched.
		refineRound(c, "Coffee");
		// Saved as an empty string, not removed, and the next search returns both merchants again.
		assertEquals("", prefs().getString("ref_data", null));
		waitFor(() -> rows(nearList(main), R.id.business_name).equals(Arrays.asList(BEAN, CASA)));

		// A radius saved in an earlier run (1 mile) is the one sent, not the "20" a new process starts with.
		prefs().edit().putString("radius", "1").commit();
		// The static field is set to a different value than preferences, so the result shows which
		// one was sent: only Bean lies within 1 mile.
		RefineSearchNew.ref_radius = "20";
		refineRound(c, null);
		waitFor(() -> rows(nearList(main), R.id.business_name).equals(Arrays.asList(BEAN)));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w320dp-h400dp")
	public void allCategoriesReachesRowsBelowTheScreen() throws Exception {
		// Coffee (id 1) saved last time; the short screen draws only the first category rows.
		prefs().edit().putString("ref_data", " 1").commit();
		RefineSearchNew refine = start(RefineSearchNew.class, new Intent());
		ListView cats = (ListView) refine.findViewById(R.id.setting_search_catlist);
		waitFor(() -> cats.getChildCount() > 0);
		// Fewer than three rows are drawn, so the saved Coffee row (row 2) is never on the screen.
		assertTrue(cats.getChildCount() < 3);
		// All Categories on and off again, then Bakery (id 2) alone.
		for (int row : new int[] {0, 0, 1}) {
			cats.getChildAt(row).findViewById(R.id.cat_relative).performClick();
			// The time step lets work posted by each click run before the next click.
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		refine.onBackPressed();
		// Coffee was cleared by All Categories even though its row was never drawn, so only
		// Bakery's id remains.
		assertEquals(" 2", prefs().getString("ref_data", null));
	}

	private static MerchantDetails details(Intent intent) {
		MerchantDetails d = start(MerchantDetails.class, intent);
		// The name is filled in only when the details answer has arrived, so an empty name means
		// still loading.
		waitFor(() -> text(d.getWindow().getDecorView(), R.id.business_name).length() > 0);
		return d;
	}

	@Test
	public void merchantDetailsFavouriteCallBranchAndOrder() throws Exception {
		MerchantDetails d = details(new Intent().putExtra("id", "1"));
		View root = d.getWindow().getDecorView();
		assertEquals(BEAN, text(root, R.id.business_name));
		assertEquals("480 Valencia St", text(root, R.id.merchant_address));
		assertEquals("San Francisco, CA", text(root, R.id.merchant_city));
		assertTrue(text(root, R.id.merchant_distance).endsWith(" miles away"));
		LinearLayout hours = (LinearLayout) d.findViewById(R.id.op_hours);
		// Two opening-hours rows are built for this merchant, the first formatted as days, two
		// spaces, then the time span.
		assertEquals(2, hours.getChildCount());
		assertEquals("Mon - Fri  6:30 AM - 7:00 PM", ((TextView) hours.getChildAt(0)).getText().toString());
		ListView near = (ListView) d.findViewById(R.id.near_loclist);
		assertEquals(Arrays.asList("12 Market St"), rows(near, R.id.nearloc_address));
		// The test records location_id as "12" here and as "11" after switching branch.
		assertEquals("12", MerchantDetails.location_id);

		// Favourite on, then off after the question.
		ImageView star = (ImageView) d.findViewById(R.id.tbRightButton);
		assertEquals(R.drawable.gray_star, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.yellow_star);
		// The server's favourites list must now start with id "12", proving the tap reached the
		// server before the star turned yellow.
		assertEquals("12", call("users/favorite", "").getJSONArray("merchants").getJSONObject(0).getString("id"));
		star.performClick();
		// Removing a favourite asks first; the positive button confirms and the star goes grey
		// once the server has answered.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.gray_star);

		// Call.
		assertEquals("Call +1 415 555 0101", text(root, R.id.merchant_call));
		d.findViewById(R.id.merchant_calllay).performClick();
		Intent dial = nextStarted(d);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the number as the data URI's scheme-specific part, for example
		// "+1 415 555 0101" from tel:+1 415 555 0101.
		assertEquals("+1 415 555 0101", dial.getData().getSchemeSpecificPart());

		// The other branch: a tap shows it, with the first one now among the others.
		click(near, "12 Market St", R.id.nearloc_address, R.id.near_location_back);
		waitFor(() -> text(root, R.id.merchant_address).equals("12 Market St"));
		assertEquals("11", MerchantDetails.location_id);
		assertEquals(Arrays.asList("480 Valencia St"), rows(near, R.id.nearloc_address));

		// New order with an empty cart.
		d.findViewById(R.id.new_order_button).performClick();
		// signIn emptied the cart, so no question is asked and the order type screen opens at
		// once.
		assertEquals(OrderTypeScreen.class.getName(), nextStarted(d).getComponent().getClassName());
	}

	/**
	 * One cart entry under key "101" with a single empty line, enough for the cart to count as not
	 * empty; the location id decides whether it belongs to the shown branch.
	 */
	private static void putInCart(String locationId) {
		ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> lines = new ArrayList<>();
		lines.add(new LinkedTreeMap<String, ArrayList<ArrayList<String>>>());
		Config.All_DATA.put("101", lines);
		Config.CurrentCartMerchantLocId = locationId;
	}

	/**
	 * Throws when no alert has been shown yet.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void cartQuestionAndMapLinkBeforeDetails() throws Exception {
		// The map link before any details: NearLocation with the title only.
		MerchantDetails none = start(MerchantDetails.class, new Intent().putExtra("id", "99"));
		// Id 99 gets no details before the click, so the map link sends only the title and no
		// coordinates.
		none.findViewById(R.id.merchant_mapview).performClick();
		assertFalse(nextStarted(none).hasExtra("lat"));

		MerchantDetails d = details(new Intent().putExtra("id", "1"));
		// Cart of another branch: the question; a new order clears it.
		putInCart("21");
		d.findViewById(R.id.new_order_button).performClick();
		assertEquals(d.getString(R.string.cartWarningMsg), dialogMessage());
		// Nothing may start while the question is open; only the positive answer clears the cart
		// and opens the order type screen.
		assertNull(nextStarted(d));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(OrderTypeScreen.class.getName(), nextStarted(d).getComponent().getClassName());
		assertTrue(Config.All_DATA.isEmpty());

		// The cart is empty now: no question.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.new_order_button).performClick();
		// The latest alert is unchanged, proving that no new question appeared for the empty cart.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(OrderTypeScreen.class.getName(), nextStarted(d).getComponent().getClassName());

		// Cart of this branch: keep it or start anew.
		putInCart("12");
		d.findViewById(R.id.new_order_button).performClick();
		assertEquals(d.getString(R.string.cartWarningMsg_sameLocation), dialogMessage());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = OrderTrackingTest.TwoLineGeocoder.class)
	public void routeFromHereToMerchant() throws Exception {
		// With no fix at all there is no route, and the screen is not blocked.
		setStatic(CurrentLocation.class, "currentLocation", null);
		// With no cached location and a zero longitude the route screen has no start point; a
		// dialog must have been shown and must not stay showing.
		CurrentLocation.longitude = 0.0;
		start(NearLocation.class, new Intent().putExtra("title", "Bean There"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The fix is restored for the rest of the test, after the screen with no fix has been
		// checked.
		placeAt(37.7749, -122.4194);

		MerchantDetails d = details(new Intent().putExtra("id", "1"));
		// The fix arrives after the route screen has opened (no coordinates yet).
		CurrentLocation.latitude = 0.0;
		CurrentLocation.longitude = 0.0;
		d.findViewById(R.id.merchant_mapview).performClick();
		Intent it = nextStarted(d);
		assertEquals("480 Valencia St", it.getStringExtra("address"));
		NearLocation n = start(NearLocation.class, it);
		assertEquals("Bean There", text(n.getWindow().getDecorView(), R.id.title_text));
		SupportMapFragment mf = (SupportMapFragment) n.getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = mapOf((MapView) mf.getView());
		ListView dirs = (ListView) n.findViewById(R.id.direction_list);
		// The route is ready once both the direction list has an adapter and the map has a
		// polyline.
		waitFor(() -> dirs.getAdapter() != null && !map.getPolylines().isEmpty());
		List<LatLng> line = map.getPolylines().get(0).getPoints();
		// The line runs from the device fix (37.7749, -122.4194) to the merchant (37.7655), each
		// to within 1e-4 degrees.
		assertEquals(37.7749, line.get(0).latitude, 1e-4);
		assertEquals(-122.4194, line.get(0).longitude, 1e-4);
		assertEquals(37.7655, line.get(line.size() - 1).latitude, 1e-4);
		// The geocoded start keeps every address line.
		assertEquals("1 Main St,San Francisco, CA", Config.origin);
		View step = dirs.getAdapter().getView(0, null, dirs);
		assertEquals("1", text(step, R.id.direction_no));
		assertTrue(text(step, R.id.direction_txt).length() > 0);
		assertTrue(text(step, R.id.direction_dist).startsWith("Go "));

		ViewSwitcher sw = (ViewSwitcher) n.findViewById(R.id.near_switcher);
		// The right button shows the switcher's second child, the directions list; the left button
		// goes back to the map.
		n.findViewById(R.id.list_right_btn).performClick();
		assertEquals(1, sw.getDisplayedChild());
		assertEquals(View.VISIBLE, dirs.getVisibility());
		n.findViewById(R.id.map_left_btn).performClick();
		assertEquals(0, sw.getDisplayedChild());
		// The other branch of merchant 1 is listed beside the map.
		assertEquals(Arrays.asList("12 Market St"), rows((ListView) n.findViewById(R.id.nearloc_list), R.id.nearloc_address));
	}

	@Test
	public void answersForATabAlreadyLeftAreDropped() throws Exception {
		// Counts requests queued minus requests finished on the app's Volley queue; zero means
		// every answer has been delivered.
		AtomicInteger open = new AtomicInteger();
		RequestQueue queue = App.getInstance().getRequestQueue();
		queue.addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) open.incrementAndGet();
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) open.decrementAndGet();
		});
		// Each tab is left as soon as it has asked, and the requests go out only after that: every
		// answer comes to a fragment that is no longer shown.
		queue.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		for (int tab : new int[] {R.id.tab_orders, R.id.tab_offers, R.id.tab_favorites, R.id.tab_settings}) {
			main.findViewById(tab).performClick();
			ShadowLooper.idleMainLooper();
		}
		queue.start();
		// Times out after waitFor's 15 seconds if any request stays open, and the test fails if
		// delivering a late answer throws.
		waitFor(() -> open.get() == 0);
		assertTrue(main.findViewById(R.id.tab_settings).isSelected());
	}

	@Test
	public void favouriteMerchantOpensItsBranch() throws Exception {
		// Adds favourite 31 on the server before the app starts, so the favourites tab finds it on
		// its first load.
		call("merchants/add_favorite/31", "");
		// Tab number 3 opens the favourites tab directly.
		MainActivity main = start(MainActivity.class, new Intent().putExtra("tab_num", 3));
		main.findViewById(R.id.fvrtMerchantRB).performClick();
		Fragment favs = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
		// The merchants list lives in a fragment nested in the favourites fragment's child
		// manager, so each child is checked and its view may still be missing.
		waitFor(() -> {
			for (Fragment f : favs.getChildFragmentManager().getFragments())
				if (f instanceof frgFavouritesMerchant && f.getView() != null)
					return rows((ListView) f.getView().findViewById(R.id.list), R.id.business_name).equals(Arrays.asList(SLICE));
			return false;
		});
		ListView list = null;
		for (Fragment f : favs.getChildFragmentManager().getFragments())
			if (f instanceof frgFavouritesMerchant)
				list = (ListView) f.getView().findViewById(R.id.list);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent it = nextStarted(main);
		// The row opens details with id "3", the New York merchant, whose address and yellow star
		// show it was opened as a favourite.
		assertEquals("3", it.getStringExtra("id"));
		MerchantDetails d = details(it);
		assertEquals("210 W 14th St", text(d.getWindow().getDecorView(), R.id.merchant_address));
		assertEquals(R.drawable.yellow_star, shadowOf(((ImageView) d.findViewById(R.id.tbRightButton)).getDrawable()).getCreatedFromResId());
	}
}
