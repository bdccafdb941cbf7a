/*
 * Walks the ordering flow through its screens against the local server: order type and menu
 * browsing, configuring item copies on ItemDetail, and checkout with server-confirmed totals. It
 * also covers placing, linking and saving orders, ordering from offers, and tipping a completed
 * order. Screens talk to each other through the static cart maps in Config and the MerchantDetails
 * and OrderTypeScreen fields, which each test resets before it runs. Helpers register a fresh
 * consumer per test, build a cart the way a user does, and answer the app's dialogs. Server state
 * is then read back through the same paths the app uses.
 */
package com.velbelor;

import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Before;
import com.velbelor.utility.MyFragActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering: order type, menu, item configuration, offers, checkout and tipping. */
public class OrderingTest extends AppTestBase {

	/**
	 * Static, so it keeps rising across tests in the JVM. Each signIn gets a new email and
	 * last-name suffix, and the link test relies on the previous user having sUser - 1.
	 */
	static int sUser = 0;

	@Before
	public void freshCart() {
		// The four cart maps are static, so they are cleared to stop items carrying over between
		// tests.
		Config.All_DATA.clear();
		Config.All_SUB_ATTR.clear();
		Config.All_Notes.clear();
		Config.All_Checks.clear();
		MerchantDetails.merchantId = "1";
		MerchantDetails.location_id = "11";
		// Every test starts at merchant 1, location 11, as pick-up (type "0"), unless it sets
		// other values.
		MerchantDetails.isDineIn = 1;
		OrderTypeScreen.Order_Type = "PICK UP";
		OrderTypeScreen.Order_Type_var = "0";
	}

	// ---- helpers ----

	static JSONObject call(String path, String form) throws Exception {
		// A path starting with "/" is used as is, for example "/admin/orderState/…". Any other
		// path gets "/api_v2/" in front, so "consumers/register" becomes
		// "/api_v2/consumers/register".
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + (path.startsWith("/") ? "" : "/api_v2/") + path).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + Config.access_token);
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; )
				b.write(buf, 0, n);
		}
		return new JSONObject(b.toString("UTF-8"));
	}

	/** Registers a new consumer with the given password and signs the app in as that consumer. */
	static String signIn(String password) throws Exception {
		// Incremented before use, so the first user is buyer1.
		String email = "buyer" + (++sUser) + "@example.com";
		// Cleared so the register call goes out with an empty bearer rather than an earlier user's
		// token.
		Config.access_token = "";
		JSONObject r = call("consumers/register", "email=" + email + "&first_name=Ann&last_name=Buyer" + sUser + "&password=" + password);
		Config.sId = r.getString("sid");
		Config.access_token = r.getString("access_token");
		return email;
	}

	static void addCard() throws Exception {
		// Adds a card for the signed-in user and marks it as the default.
		call("users/editCard", "card_type=Visa&card_name=Ann&card_number=4111111111111111&card_expiry_month=12&card_expiry_year=2030&set_default_card=1");
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void clickRow(ListView list, int pos) {
		// The list is measured and laid out at 480×4000 before the click. The row view passed to
		// performItemClick is built fresh from the adapter.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
	}

	/** Opens a sub-screen the given activity started, taps one of its rows and leaves it. */
	static <T extends android.app.Activity> android.app.Activity pick(android.app.Activity from, Class<T> type, int row) {
		// Fails unless the next started activity is of the expected type. It returns the
		// sub-screen so a caller can pick again from it, as the oat-milk step does.
		Intent i = nextStarted(from);
		assertEquals(type.getName(), i.getComponent().getClassName());
		T sub = start(type, i);
		clickRow((ListView) sub.findViewById(R.id.listCat), row);
		return sub;
	}

	/** Adds a Latte twice (the first Large with oat milk and a note) and a Green Tea, as a user does. */
	static ActivityController<ItemDetail> addLattes() {
		ActivityController<ItemDetail> c = Robolectric.buildActivity(ItemDetail.class, new Intent().putExtra("itemId", "101").putExtra("pos", 0)).setup();
		ItemDetail item = c.get();
		waitFor(() -> "Latte".equals(text(item, R.id.item_title)));
		((WheelView) item.findViewById(R.id.hour)).setCurrentItem(2);
		View copy = ((ViewGroup) item.findViewById(R.id.item_container)).getChildAt(0);
		ListView options = (ListView) copy.findViewById(R.id.list_item);
		// Option row 0 opens a subcategory screen where row 1 is taken. Option row 1 goes one
		// level further, taking subcategory row 2 and then attribute row 0.
		clickRow(options, 0);
		pick(item, ItemSubCategory.class, 1);
		clickRow(options, 1);
		pick(pick(item, ItemSubCategory.class, 2), ItemSubAttr.class, 0);
		((TextView) copy.findViewById(R.id.note_text)).setText("no sugar");
		// Pause and resume come after the picks and the note. The controller is returned resumed,
		// so callers can read the subtotal or pause it to store the cart.
		c.pause().resume();
		return c;
	}

	/** Checkout of a filled cart, once the server has confirmed it. */
	static CheckOutScreen checkOut() throws Exception {
		// Returns only the activity; checkOutScreen gives the controller for tests that pause and
		// resume.
		return checkOutScreen().get();
	}

	static ActivityController<CheckOutScreen> checkOutScreen() throws Exception {
		// Sets the current location first, before the cart is filled and the checkout screen
		// starts.
		locate(37.7800, -122.4000);
		fillCart();
		ActivityController<CheckOutScreen> c = Robolectric.buildActivity(CheckOutScreen.class, new Intent()).setup();
		// The items adapter is set only once the server has confirmed the cart.
		waitFor(() -> ((ListView) c.get().findViewById(R.id.list_items)).getAdapter() != null);
		return c;
	}

	static void fillCart() {
		ActivityController<ItemDetail> lattes = addLattes();
		lattes.get().findViewById(R.id.add_more_items).performClick();
		// Destroying the screen after the add-more tap leaves the two Lattes in the static cart.
		lattes.pause().stop().destroy();
		ActivityController<ItemDetail> c = Robolectric.buildActivity(ItemDetail.class, new Intent().putExtra("itemId", "102")).setup();
		waitFor(() -> "Green Tea".equals(text(c.get(), R.id.item_title)));
		((WheelView) c.get().findViewById(R.id.hour)).setCurrentItem(1);
		c.pause().stop().destroy();
		// Drains the started-activity queue, so later nextStarted calls only see activities
		// started after the cart was built.
		while (shadowOf(c.get().getApplication()).getNextStartedActivity() != null) {
			// the screens started on the way are not looked at
		}
	}

	// ---- tests ----

	@Test
	public void chooseOrderTypeAndBrowseMenu() throws Exception {
		signIn("pw1");
		OrderTypeScreen type = start(OrderTypeScreen.class, new Intent());
		type.findViewById(R.id.pick_up).performClick();
		// Tapping pick-up sets the type code to "0" and opens OrderDetailScreen.
		assertEquals("0", OrderTypeScreen.Order_Type_var);
		Intent next = nextStarted(type);
		assertEquals(OrderDetailScreen.class.getName(), next.getComponent().getClassName());

		OrderDetailScreen menu = start(OrderDetailScreen.class, next);
		ListView list = (ListView) menu.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// The menu opens with two rows, and the second category tab reads "Tea".
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Drinks", text(menu, R.id.section1RB));
		assertEquals("Food", text(menu, R.id.section2RB));
		android.widget.LinearLayout tabs = (android.widget.LinearLayout) menu.findViewById(R.id.scrollItemContainer);
		assertEquals("Tea", ((TextView) tabs.getChildAt(1)).getText().toString());

		tabs.getChildAt(1).performClick();
		// Switching to the Tea tab reloads the list with its single item.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Green Tea", ((TextView) row.findViewById(R.id.item_title)).getText().toString());

		menu.findViewById(R.id.section2RB).performClick();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& "Croissant".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_title)).getText().toString()));
		clickRow(list, 0);
		Intent item = nextStarted(menu);
		// Tapping the Croissant row passes its item id "103" to the next screen.
		assertEquals("103", item.getStringExtra("itemId"));
	}

	@Test
	public void configureItemsAndEditThemAgain() throws Exception {
		signIn("pw2");
		ActivityController<ItemDetail> c = addLattes();
		ItemDetail item = c.get();
		// 2 x 3.50, Large +0.75, oat milk +0.40
		assertEquals(" $8.15", text(item, R.id.itemSubTotal));
		// Pausing writes the screen into the static cart: two copies of item 101, with the note on
		// the first.
		c.pause();
		assertEquals(2, Config.All_DATA.get("101").size());
		assertEquals("no sugar", Config.All_Notes.get("101").get(0));

		// Reopening item 101 rebuilds both copies from the stored cart, with the same subtotal and
		// note.
		ActivityController<ItemDetail> again = Robolectric.buildActivity(ItemDetail.class, new Intent().putExtra("itemId", "101")).setup();
		ItemDetail edit = again.get();
		waitFor(() -> ((ViewGroup) edit.findViewById(R.id.item_container)).getChildCount() == 2);
		assertEquals(" $8.15", text(edit, R.id.itemSubTotal));
		View copy = ((ViewGroup) edit.findViewById(R.id.item_container)).getChildAt(0);
		assertEquals("no sugar", ((TextView) copy.findViewById(R.id.note_text)).getText().toString());
		// Closing the first, configured copy drops the wheel to 1 and leaves only the plain 3.50
		// copy.
		copy.findViewById(R.id.close_btn).performClick();
		assertEquals(1, ((WheelView) edit.findViewById(R.id.hour)).getCurrentItem());
		assertEquals(" $3.50", text(edit, R.id.itemSubTotal));
		edit.findViewById(R.id.chectout_btn).performClick();
		// The checkout button opens CheckOutScreen.
		assertEquals(CheckOutScreen.class.getName(), nextStarted(edit).getComponent().getClassName());
	}

	@Test
	public void quantityPickerAndItemFlags() throws Exception {
		signIn("pw12");
		ActivityController<ItemDetail> c = Robolectric.buildActivity(ItemDetail.class, new Intent().putExtra("itemId", "101")).setup();
		ItemDetail item = c.get();
		waitFor(() -> "Latte".equals(text(item, R.id.item_title)));
		// The picker turns the wheel to 3; its progress dialog goes once the wheel is set.
		item.findViewById(R.id.hour_button).performClick();
		// Choosing entry 3 in the picker turns the wheel to 3 copies. After 200 ms the latest
		// dialog is a dismissed progress dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(3, ((WheelView) item.findViewById(R.id.hour)).getCurrentItem());
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// "Make all items like this one" is unticked by a second tap.
		ViewGroup rows = (ViewGroup) item.findViewById(R.id.item_container);
		// The box belongs to the second copy. Two taps leave it unticked, with its background back
		// to the unticked drawable.
		View box = rows.getChildAt(1).findViewById(R.id.makeAllItemsCheck);
		box.performClick();
		box.performClick();
		assertEquals(R.drawable.register_checkbox, shadowOf(box.getBackground()).getCreatedFromResId());
		// Closing the first copy keeps each check flag with its copy.
		box.performClick();
		rows.getChildAt(0).findViewById(R.id.close_btn).performClick();
		c.pause();
		assertEquals(java.util.Arrays.asList("1", "0"), Config.All_Checks.get("101"));
	}

	/** Opens Crumb & Co's Picnic Box: a meal with a plain and a combo choice, then ten add-ons. */
	static ItemDetail picnicBox(int copies) {
		// Sets merchant 4 and location 41 before the item loads.
		MerchantDetails.merchantId = "4";
		MerchantDetails.location_id = "41";
		ItemDetail item = start(ItemDetail.class, new Intent().putExtra("itemId", "402"));
		waitFor(() -> "Picnic Box".equals(text(item, R.id.item_title)));
		((WheelView) item.findViewById(R.id.hour)).setCurrentItem(copies);
		return item;
	}

	@Test
	public void closingACopyKeepsTheEleventhOptionOnItsRow() throws Exception {
		signIn("pw13");
		ItemDetail item = picnicBox(2);
		ViewGroup copies = (ViewGroup) item.findViewById(R.id.item_container);
		// Closing the first of two copies shifts the second into position 0.
		copies.getChildAt(0).findViewById(R.id.close_btn).performClick();
		ListView options = (ListView) copies.getChildAt(0).findViewById(R.id.list_item);
		// Row index 10 is the eleventh option. The surviving copy must still show its title, its
		// +$1.00 price and its check mark, and row 3 keeps +$0.30.
		View fruit = options.getAdapter().getView(10, null, options);
		assertEquals("Fruit pot", ((TextView) fruit.findViewById(R.id.title_text)).getText().toString());
		assertEquals("+$1.00", ((TextView) fruit.findViewById(R.id.select_text)).getText().toString());
		assertEquals(View.VISIBLE, fruit.findViewById(R.id.check_mark).getVisibility());
		View cookie = options.getAdapter().getView(3, null, options);
		assertEquals("+$0.30", ((TextView) cookie.findViewById(R.id.select_text)).getText().toString());
	}

	@Test
	public void comboChoiceShowsItsPriceInAReusedRow() throws Exception {
		signIn("pw14");
		ItemDetail item = picnicBox(1);
		// Opening option row 0 of the only copy starts the meal choice screen.
		clickRow((ListView) ((ViewGroup) item.findViewById(R.id.item_container)).getChildAt(0).findViewById(R.id.list_item), 0);
		ItemSubCategory meal = start(ItemSubCategory.class, nextStarted(item));
		ListView list = (ListView) meal.findViewById(R.id.listCat);
		// "Sandwich only" is priced by its fillings; the combo row that reuses its view has a price.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.item_sub_price).getVisibility());
		// Passing the row 0 view back as convertView makes the adapter reuse it. The reused row
		// must show the combo's name and +$1.50 and make the price visible again.
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Sandwich and drink", ((TextView) row.findViewById(R.id.item_sub_name)).getText().toString());
		assertEquals("+$1.50", ((TextView) row.findViewById(R.id.item_sub_price)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_sub_price).getVisibility());
	}

	@Test
	public void checkOutConfirmsTheCartAndRemovesAnItem() throws Exception {
		signIn("pw3");
		addCard();
		// The card added before checkout becomes the selected payment row.
		CheckOutScreen out = checkOut();
		assertEquals("Bean There", text(out, R.id.merchant_title));
		assertEquals("12 Market St, San Francisco, CA", text(out, R.id.stree_add));
		assertEquals("1.0 miles", text(out, R.id.distance));
		assertEquals("PICK UP", text(out, R.id.order_type));
		// The subtotal is the Lattes' 8.15 plus 2.25 for the Green Tea. The total adds the 0.88
		// tax: 10.40 + 0.88 = 11.28.
		assertEquals("$10.40", text(out, R.id.subtotal));
		assertEquals("$0.88", text(out, R.id.sales_tax));
		assertEquals("$11.28", text(out, R.id.total));
		assertEquals(View.GONE, out.findViewById(R.id.add_tax).getVisibility());
		ListView lines = (ListView) out.findViewById(R.id.list_items);
		assertEquals(3, lines.getAdapter().getCount());
		View first = lines.getAdapter().getView(0, null, lines);
		assertEquals("Latte", ((TextView) first.findViewById(R.id.item_name)).getText().toString());
		// The first line is one Latte with its extras: 3.50 + 0.75 + 0.40 = 4.65.
		assertEquals("$4.65", ((TextView) first.findViewById(R.id.item_price)).getText().toString());
		assertEquals("no sugar", ((TextView) first.findViewById(R.id.comment)).getText().toString());
		ViewGroup opts = (ViewGroup) first.findViewById(R.id.linear);
		assertEquals("Large", ((TextView) opts.getChildAt(0)).getText().toString());
		assertEquals("Milk: Oat", ((TextView) opts.getChildAt(1)).getText().toString());
		ListView cards = (ListView) out.findViewById(R.id.payment_list_items);
		View card = cards.getAdapter().getView(0, null, cards);
		// The card row shows the card number's last four digits and is ticked.
		assertEquals("1111", ((TextView) card.findViewById(R.id.item_sub_price)).getText().toString());
		assertEquals(View.VISIBLE, card.findViewById(R.id.row_check).getVisibility());

		// Deleting the first line leaves two lines, a subtotal of 10.40 − 4.65 = 5.75, and one
		// Latte copy in the static cart.
		first.findViewById(R.id.delete_btn).performClick();
		waitFor(() -> lines.getAdapter().getCount() == 2);
		assertEquals("$5.75", text(out, R.id.subtotal));
		assertEquals(1, Config.All_DATA.get("101").size());

		// Reopening the Latte shows the one plain copy left, at 3.50.
		ActivityController<ItemDetail> again = Robolectric.buildActivity(ItemDetail.class, new Intent().putExtra("itemId", "101")).setup();
		waitFor(() -> ((ViewGroup) again.get().findViewById(R.id.item_container)).getChildCount() == 1);
		assertEquals(" $3.50", text(again.get(), R.id.itemSubTotal));
	}

	static AlertDialog shownDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for the app's next alert other than the given one and answers it with its first button. */
	static AlertDialog answer(AlertDialog not) {
		// Skips the dialog passed in, any progress dialog and dialogs not yet showing. It then
		// taps the positive button and runs the main looper so the click's follow-up happens
		// before it returns.
		waitFor(() -> shownDialog() != not && !(shownDialog() instanceof android.app.ProgressDialog) && shownDialog().isShowing());
		AlertDialog shown = shownDialog();
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return shown;
	}

	@Test
	public void onMyWayChecksThePasswordAndPlacesTheOrder() throws Exception {
		signIn("secret");
		addCard();
		CheckOutScreen out = checkOut();
		out.findViewById(R.id.i_m_onWayBtn).performClick();
		// The password dialog's EditText is found by id 0.
		AlertDialog pwd = shownDialog();
		((EditText) pwd.findViewById(0)).setText("guess");
		pwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong password gives a toast and leaves the dialog open for another try.
		waitFor(() -> "Wrong password.".equals(ShadowToast.getTextOfLatestToast()) && pwd.isShowing());
		((EditText) pwd.findViewById(0)).setText("secret");
		pwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// About 1.6 km by car is within the six minutes Bean There needs, so the app asks first.
		answer(pwd);
		// Once the prompt is answered, the order is placed and OrderReceivedScreen starts with
		// driving mode.
		waitFor(() -> shadowOf(out).peekNextStartedActivity() != null);
		Intent received = nextStarted(out);
		assertEquals(OrderReceivedScreen.class.getName(), received.getComponent().getClassName());
		assertEquals("driving", received.getStringExtra("transport_mode"));
		// The order code is "VB" followed by the order id. The cart is emptied and ImmortalService
		// is started.
		assertEquals("VB" + received.getStringExtra("order_id"), received.getStringExtra("order_code"));
		assertTrue(Config.All_DATA.isEmpty());
		assertEquals(com.velbelor.service.ImmortalService.class.getName(), shadowOf(out.getApplication()).getNextStartedService().getComponent().getClassName());
		JSONObject active = call("order/active/0/0", null).getJSONArray("orders").getJSONObject(0);
		assertEquals(received.getStringExtra("order_id"), active.getString("id"));
		assertEquals("pending", active.getString("order_state"));
		// The directions gave about 142 s by car, which the server counts down from.
		assertEquals("3 m", active.getString("arrive_time"));
	}

	@Test
	public void linkOrderToALinkedAccount() throws Exception {
		// The friend is registered first and keeps an earlier sUser, so the friend's name ends in
		// sUser - 1.
		String friend = signIn("pw5");
		String friendToken = Config.access_token;
		signIn("pw6");
		// The second user requests a link using the friend's email. The token is then swapped to
		// the friend to list and approve that request, and swapped back.
		call("users/addLinkRequest/" + friend, null);
		String me = Config.access_token;
		Config.access_token = friendToken;
		String linkId = call("users/linkAccounts", null).getJSONArray("link_requests").getJSONObject(0).getString("id");
		call("users/approaveLinkRequest/" + linkId, null);
		Config.access_token = me;
		CheckOutScreen out = checkOut();
		// The popup lists the linked friend. Choosing them and confirming sends the order, empties
		// the cart and returns home.
		out.findViewById(R.id.send_link_orderBtn).performClick();
		android.widget.PopupMenu accounts = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Ann Buyer" + (sUser - 1), accounts.getMenu().getItem(0).getTitle().toString());
		accounts.getMenu().performIdentifierAction(accounts.getMenu().getItem(0).getItemId(), 0);
		answer(null);
		assertEquals(MainActivity.class.getName(), nextStarted(out).getComponent().getClassName());
		assertTrue(Config.All_DATA.isEmpty());
		Config.access_token = friendToken;
		// The order appears among the friend's saved orders.
		assertEquals("Bean There", call("order/saved", null).getJSONArray("orders").getJSONObject(0).getString("merchantName"));
	}

	@Test
	public void payInStoreOrAddACardAndSaveTheDraft() throws Exception {
		signIn("pw7");
		ActivityController<CheckOutScreen> c = checkOutScreen();
		CheckOutScreen out = c.get();
		// No card yet: Bean There takes payment in store, which starts chosen.
		assertEquals(View.VISIBLE, out.findViewById(R.id.check_mark).getVisibility());
		ListView cards = (ListView) out.findViewById(R.id.payment_list_items);
		assertEquals("Add a payment method", ((TextView) cards.getAdapter().getView(0, null, cards).findViewById(R.id.title_text)).getText().toString());
		clickRow(cards, 0);
		Intent add = nextStarted(out);
		// That row opens MyFragActivity hosting PaymentFrag in R.id.content.
		assertTrue(start(com.velbelor.utility.MyFragActivity.class, add).getSupportFragmentManager().findFragmentById(R.id.content) instanceof PaymentFrag);
		out.findViewById(R.id.send_link_orderBtn).performClick();
		// With no linked account, the link button opens NoLinkedAccount.
		assertEquals(NoLinkedAccount.class.getName(), nextStarted(out).getComponent().getClassName());

		addCard();
		// After a card is added, pause and resume reload the card list. The new card is then
		// chosen and the in-store mark hidden.
		c.pause().resume();
		waitFor(() -> cards.getAdapter().getView(0, null, cards).findViewById(R.id.item_sub_price) != null);
		assertEquals(View.GONE, out.findViewById(R.id.check_mark).getVisibility());
		// Choosing in-store clears the card row's tick, and tapping the card clears the in-store
		// mark again.
		out.findViewById(R.id.pay_upon_lay).performClick();
		assertEquals(View.VISIBLE, out.findViewById(R.id.check_mark).getVisibility());
		assertEquals(View.INVISIBLE, cards.getAdapter().getView(0, null, cards).findViewById(R.id.row_check).getVisibility());
		clickRow(cards, 0);
		assertEquals(View.GONE, out.findViewById(R.id.check_mark).getVisibility());

		out.findViewById(R.id.save_orderRB).performClick();
		answer(null);
		assertEquals(MainActivity.class.getName(), nextStarted(out).getComponent().getClassName());
		assertTrue(Config.All_DATA.isEmpty());
		JSONObject saved = call("order/saved", null).getJSONArray("orders").getJSONObject(0);
		// The saved draft holds three items: two Lattes and a Green Tea.
		assertEquals("3", saved.getString("itemQty"));
	}

	@Test
	public void orderAnOfferAtItsMerchantsBranch() throws Exception {
		signIn("pw8");
		fillCart();
		// Tab 2 of MainActivity opens the offers list.
		MainActivity main = start(MainActivity.class, new Intent().putExtra("tab_num", 2));
		ListView list = (ListView) main.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter() != null);
		// Happy hour has no offer left, so Morning deals (2 offers) and Lunch follow as sections.
		assertEquals(5, list.getAdapter().getCount());
		// Clicks the offer row, then taps its order button on a view freshly built from the
		// adapter.
		clickRow(list, 4);
		View offer = list.getAdapter().getView(4, null, list);
		assertEquals("Burrito Tuesday", ((TextView) offer.findViewById(R.id.txt_offer)).getText().toString());
		offer.findViewById(R.id.order_btn).performClick();
		// The cart holds Bean There's items: No keeps cart and merchant.
		waitFor(() -> shownDialog() != null && shownDialog().isShowing());
		// Answering No keeps merchant 1 and both Latte copies.
		shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1", MerchantDetails.merchantId);
		assertEquals(2, Config.All_DATA.get("101").size());
		offer.findViewById(R.id.order_btn).performClick();
		// Answering the same question with yes empties the cart. The spinner then offers two
		// branches of the offer's merchant.
		answer(null);
		assertTrue(Config.All_DATA.isEmpty());
		android.widget.Spinner branches = (android.widget.Spinner) main.findViewById(R.id.spinner);
		assertEquals(2, branches.getCount());
		assertEquals("2889 Mission St, San Francisco, CA", branches.getItemAtPosition(1));
		// The cart is empty now, so ordering again asks nothing.
		offer.findViewById(R.id.order_btn).performClick();
		ShadowLooper.idleMainLooper();
		// Ordering with an empty cart leaves a latest dialog whose message is empty.
		assertEquals("", shadowOf(shownDialog()).getMessage().toString());
		// Picking branch 1 opens item 201 with merchant 2, location 21.
		branches.setSelection(1);
		ShadowLooper.idleMainLooper();
		Intent item = nextStarted(main);
		assertEquals(ItemDetail.class.getName(), item.getComponent().getClassName());
		assertEquals("201", item.getStringExtra("itemId"));
		assertEquals("2", MerchantDetails.merchantId);
		assertEquals("21", MerchantDetails.location_id);
	}

	@Test
	public void tipAPastOrder() throws Exception {
		signIn("pw9");
		// With no card yet, the only row offers to add one.
		TippingScreen none = start(TippingScreen.class, new Intent().putExtra("order_id", "0"));
		ListView empty = (ListView) none.findViewById(R.id.payment_list_items);
		waitFor(() -> empty.getAdapter() != null);
		clickRow(empty, 0);
		assertEquals(MyFragActivity.class.getName(), nextStarted(none).getComponent().getClassName());
		addCard();
		String cart = call("checkout/confirm/1/11/37.78/-122.4", "json_data=" + java.net.URLEncoder.encode(
				"{\"order_type\":\"0\",\"Items\":[{\"itemId\":\"102\",\"item_serial_no\":\"0\",\"Note\":\"\",\"Options\":[]}]}", "UTF-8")).getString("cart_id");
		call("checkout/onMyWay/" + cart + "/0/600/walking", null);
		// The leading "/" skips the api_v2 prefix. The cart id serves as the order id here and on
		// the tip screen.
		call("/admin/orderState/" + cart + "/ORDER_COMPLETE", null);

		TippingScreen tip = start(TippingScreen.class, new Intent().putExtra("order_id", cart));
		ListView cards = (ListView) tip.findViewById(R.id.payment_list_items);
		waitFor(() -> cards.getAdapter() != null);
		assertEquals(View.VISIBLE, cards.getAdapter().getView(0, null, cards).findViewById(R.id.row_check).getVisibility());
		tip.findViewById(R.id.pay_btn).performClick();
		// Paying with no amount shows an alert instead of sending.
		assertEquals("Please enter a tip amount.", shadowOf(shownDialog()).getMessage().toString());
		((EditText) tip.findViewById(R.id.tip_edit_text)).setText("2");
		tip.findViewById(R.id.pay_btn).performClick();
		// With "2" entered, the confirmation is answered and the thank-you dialog that follows is
		// returned. The server then records "2.00".
		AlertDialog done = answer(shownDialog());
		assertEquals("Thank you! Your tip of $2.00 was sent to Bean There.", shadowOf(done).getMessage().toString());
		assertEquals(MainActivity.class.getName(), nextStarted(tip).getComponent().getClassName());
		assertEquals("2.00", call("order/detail/" + cart, null).getJSONObject("merchant_detail").getString("tip"));
	}

	@Test
	public void requiredOptionBlocksLeavingAndFirstExtraIsFree() throws Exception {
		signIn("pw10");
		ActivityController<ItemDetail> c = Robolectric.buildActivity(ItemDetail.class, new Intent().putExtra("itemId", "101")).setup();
		ItemDetail item = c.get();
		waitFor(() -> "Latte".equals(text(item, R.id.item_title)));
		((WheelView) item.findViewById(R.id.hour)).setCurrentItem(1);
		ListView options = (ListView) ((ViewGroup) item.findViewById(R.id.item_container)).getChildAt(0).findViewById(R.id.list_item);
		clickRow(options, 0);
		// Row 0 of the size choice is taken here and then taken back. Row 0 and then row 1 are
		// taken in the extras.
		pick(item, ItemSubCategory.class, 0);
		clickRow(options, 1);
		ItemSubCategory extras = (ItemSubCategory) pick(item, ItemSubCategory.class, 0);
		clickRow((ListView) extras.findViewById(R.id.listCat), 1);
		c.pause().resume();
		// Small was taken back; of the extra shot and the syrup only the second is paid.
		assertEquals(" $4.00", text(item, R.id.itemSubTotal));
		item.findViewById(R.id.chectout_btn).performClick();
		// Leaving without a size is refused both by checkout and by back. A toast is shown,
		// nothing starts and the screen does not finish.
		assertEquals("Please choose a size", ShadowToast.getTextOfLatestToast());
		item.onBackPressed();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please choose a size"));
		assertEquals(null, nextStarted(item));
		assertTrue(!item.isFinishing());
	}

	@Test
	public void onMyWayNeedsACardAndAsksForAMerchantOrder() throws Exception {
		signIn("pw11");
		// Sets a different location and merchant 2, location 21, for this cart.
		locate(37.7500, -122.4200);
		MerchantDetails.merchantId = "2";
		MerchantDetails.location_id = "21";
		ActivityController<ItemDetail> burrito = Robolectric.buildActivity(ItemDetail.class, new Intent().putExtra("itemId", "201")).setup();
		waitFor(() -> "Super Burrito".equals(text(burrito.get(), R.id.item_title)));
		((WheelView) burrito.get().findViewById(R.id.hour)).setCurrentItem(1);
		burrito.pause().stop().destroy();
		ActivityController<CheckOutScreen> c = Robolectric.buildActivity(CheckOutScreen.class, new Intent()).setup();
		CheckOutScreen out = c.get();
		waitFor(() -> ((ListView) out.findViewById(R.id.list_items)).getAdapter() != null);
		// Casa Burrito takes no payment in store and adds a tax of its own.
		assertEquals(View.GONE, out.findViewById(R.id.pay_upon_lay).getVisibility());
		assertEquals("$0.10", text(out, R.id.add_tax));
		out.findViewById(R.id.i_m_onWayBtn).performClick();
		// With no card, On my way first shows an alert asking for a payment method.
		AlertDialog noCard = answer(null);
		assertEquals("Please add or select a payment method first.", shadowOf(noCard).getMessage().toString());
		addCard();
		c.pause().resume();
		ListView cards = (ListView) out.findViewById(R.id.payment_list_items);
		waitFor(() -> cards.getAdapter().getView(0, null, cards).findViewById(R.id.item_sub_price) != null);
		out.findViewById(R.id.i_m_onWayBtn).performClick();
		// With a card, the merchant question appears instead. After it is answered, a newer dialog
		// with an EditText at id 0 is showing.
		AlertDialog merchant = answer(noCard);
		assertEquals(out.getString(R.string.is_merchant_msg), shadowOf(merchant).getMessage().toString());
		assertTrue(shownDialog() != merchant && shownDialog().findViewById(0) instanceof EditText);
	}
}
