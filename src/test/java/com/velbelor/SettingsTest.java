/*
 * Exercises the settings screens and the favourites tab against the stub server: accounts are
 * registered straight over HTTP, the app is put into a session by setting Config and the shared
 * preferences, then screens are started and driven by clicks and typed text while the main looper
 * is idled. Outcomes are checked on screen and by reading the server back, mostly through waitFor
 * because replies arrive asynchronously. The static account counter keeps each e-mail and password
 * unique within the run, and restoreConfig resets the static unit and view defaults after every
 * test.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velbelor.fragments.frgFavorites;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings (preferences, account, cards, linked accounts, feedback) and the favourites tab. */
public class SettingsTest extends AppTestBase {

	/**
	 * Incremented by account() to build a unique e-mail and the password "pw" plus the count;
	 * tests rebuild that password from it right after the call.
	 */
	private static int sAccounts;

	// ---- helpers: accounts on the stub server and the screens' views ----

	/** Calls the stub server as the app would; form is a url-encoded body or null for GET. */
	private static JSONObject api(String path, String form, String[] session) throws Exception {
		// Signed calls append the session id and a fixed agent segment, e.g.
		// consumers/getPreference with sid s1 becomes
		// /api_v2/consumers/getPreference/sid:s1/agent:13; unsigned calls use the bare path.
		String sid = session == null ? "" : "/sid:" + session[0] + "/agent:13";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api_v2/" + path + sid).openConnection();
		// Signed calls also send the access token as a bearer Authorization header.
		if (session != null) {
			c.setRequestProperty("Authorization", "Bearer " + session[1]);
		}
		// A non-null form turns on output, which makes HttpURLConnection send a POST; an empty
		// string still posts with no body, as the favourite-merchant call does.
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// getInputStream throws on an error status, so a refused call fails the test instead of
		// returning JSON.
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			// read returns -1 at the end, ending the loop; the collected body is decoded as UTF-8
			// and parsed as a single JSON object.
			for (int n; (n = in.read(buf)) > 0; ) {
				b.write(buf, 0, n);
			}
		}
		return new JSONObject(b.toString("UTF-8"));
	}

	/** Registers a new account; returns {sid, token, email, first name}. */
	private static String[] account(String first) throws Exception {
		String email = first.toLowerCase() + (++sAccounts) + "@example.com";
		JSONObject r = api("consumers/register", "email=" + URLEncoder.encode(email, "UTF-8") + "&first_name=" + first
				+ "&last_name=Tester&password=pw" + sAccounts, null);
		// Callers index this array: 0 sid and 1 token for api sessions, 2 e-mail and 3 first name
		// for use().
		return new String[] {r.getString("sid"), r.getString("access_token"), email, first};
	}

	/** Makes the app act as the account, as a sign-in leaves it. */
	private static void use(String[] account) {
		// Only the static Config fields and the ElanePreference entries are set; no login screen
		// runs.
		Config.sId = account[0];
		Config.access_token = account[1];
		App.get().getSharedPreferences("ElanePreference", 0).edit().putString("firstname", account[3]).putString("lastname", "Tester")
				.putString("email", account[2]).commit();
	}

	private static JSONObject preferencesOf(String[] account) throws Exception {
		// Reads the stored profile and preferences back, to check what a screen sent to the
		// server.
		return api("consumers/getPreference", null, account).getJSONObject("response");
	}

	private static void click(View root, int id) {
		// performClick returns false when no click listener ran, so a wrong or unwired id fails
		// here; idling then runs what the click posted.
		assertTrue(root.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean shown(View root, int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both count as not shown.
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static MainActivity main(int tab) {
		// tab_num picks the starting tab; these tests use 4 for settings and 3 for favourites.
		return start(MainActivity.class, new Intent().putExtra("tab_num", tab));
	}

	/** The page on top of the settings tab (a child of SettingFrag), or the tab itself. */
	private static Fragment settingsPage(MainActivity main) {
		ShadowLooper.idleMainLooper();
		Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
		// The settings tab opens its pages in its own child manager at linear1; with none open the
		// tab itself is returned, so callers use instanceof to tell which page is on top.
		Fragment page = settings.getChildFragmentManager().findFragmentById(R.id.linear1);
		return page == null ? settings : page;
	}

	/** The page on top of SettingFragGroup. */
	private static Fragment groupPage(FragmentActivity group) {
		ShadowLooper.idleMainLooper();
		return group.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static void answerDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs what the button's listener posted before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	private static String toast() {
		// Idles first so a toast posted from a handler exists before its text is read.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void waitToast(String part) {
		// Waits and matches a substring, for toasts that only follow a server reply.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part));
	}

	/** Row views of a list, built by its adapter as the list would. */
	private static View row(ListView list, int pos) {
		// Passing no convertView makes the adapter build a fresh row each call, so listeners it
		// attaches are reached by clicks on that row.
		return list.getAdapter().getView(pos, null, list);
	}

	// ---- preferences ----

	@Test
	public void preferencesComeFromSignInAndGoBackToTheServerOnLeaving() throws Exception {
		// Signs in through the login screen rather than use(), so the preferences come from a real
		// sign-in; the password is pw plus the count of the account just made.
		String[] a = account("Pia");
		MyElaneLogin login = start(MyElaneLogin.class, new Intent());
		type(login.getWindow().getDecorView(), R.id.email_id, a[2]);
		type(login.getWindow().getDecorView(), R.id.pwd, "pw" + sAccounts);
		click(login.getWindow().getDecorView(), R.id.btnLogin);
		waitFor(() -> login.isFinishing());
		// The session is read back from Config after sign-in, for polling the server later.
		String[] session = {Config.sId, Config.access_token};

		MainActivity main = main(4);
		click(settingsPage(main).getView(), R.id.setting_prefer_layout);
		View v = settingsPage(main).getView();
		assertTrue(settingsPage(main) instanceof PreferenceFrag);
		// Defaults after sign-in: miles, list view and month history, with the location toggle on.
		assertTrue(shown(v, R.id.prefer_miles_chk) && shown(v, R.id.prefer_list_chk) && shown(v, R.id.prefer_month_chk));
		assertFalse(shown(v, R.id.prefer_kimi_chk) || shown(v, R.id.prefer_map_chk) || shown(v, R.id.prefer_week_chk));
		assertTrue(((CheckBox) v.findViewById(R.id.prefer_location_toggle)).isChecked());

		// Each row click moves the tick to the other option of its pair.
		click(v, R.id.prefer_kimi_layout);
		click(v, R.id.prefer_map_layout);
		click(v, R.id.prefer_week_layout);
		((CheckBox) v.findViewById(R.id.prefer_location_toggle)).setChecked(false);
		assertTrue(shown(v, R.id.prefer_kimi_chk) && !shown(v, R.id.prefer_miles_chk));
		// The unit change reaches the static Config before leaving the page; restoreConfig undoes
		// it for later tests.
		assertEquals("kimi", Config.DEFAULT_DISTANCE);

		// Leaving by the left toolbar button is followed by polling the server until all four
		// settings match.
		click(v, R.id.tbLeftButton);
		assertTrue(settingsPage(main) instanceof SettingFrag);
		waitFor(() -> {
			try {
				JSONObject p = preferencesOf(session);
				return p.getString("units").equals("kimi") && p.getString("default_search").equals("map")
						&& p.getString("current_location").equals("off") && p.getJSONObject("location").getString("history_mail").equals("week");
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so HTTP and JSON failures are
				// rethrown as AssertionError.
				throw new AssertionError(e);
			}
		});
	}

	/** The preferences test changes the session's unit and view; later tests find the defaults. */
	@After
	public void restoreConfig() {
		Config.DEFAULT_DISTANCE = "miles";
		Config.DEFAULT_RESULT_VIEW = "map";
	}

	// ---- account ----

	@Test
	public void accountEditSavesNameAndEmailAndOpensChangePassword() throws Exception {
		String[] a = account("Ann");
		use(a);
		MainActivity main = main(4);
		click(settingsPage(main).getView(), R.id.setting_account_layout);
		View v = settingsPage(main).getView();
		assertEquals("Ann", text(v, R.id.account_edit_fname));
		assertEquals(a[2], text(v, R.id.account_edit_mail));

		click(v, R.id.changePasswordBtn);
		// The change-password button starts a separate activity rather than a settings page.
		assertEquals(ChangePasswordScreen.class.getName(), nextStarted(main).getComponent().getClassName());

		type(v, R.id.account_edit_fname, "Anna");
		// The new e-mail reuses the current count so it stays unique.
		type(v, R.id.account_edit_mail, "anna" + sAccounts + "@example.com");
		click(v, R.id.tbRightButton);
		// Saving returns to the settings list; the server is then read to check both fields were
		// stored.
		waitFor(() -> settingsPage(main) instanceof SettingFrag);
		assertEquals("Your profile has been updated.", toast());
		JSONObject p = preferencesOf(a);
		assertEquals("Anna", p.getString("first_name"));
		assertEquals("anna" + sAccounts + "@example.com", p.getString("email"));
	}

	@Test
	public void accountPageShowsTheEditedNameWhenTheEditCloses() throws Exception {
		use(account("Abe"));
		// With USER_CHECK set the tab is expected to open on AccountFrag, which the next check
		// confirms.
		Config.USER_CHECK = true;
		MainActivity main = main(4);
		Fragment page = settingsPage(main);
		assertTrue(page instanceof AccountFrag);
		assertEquals("Abe", text(page.getView(), R.id.accounts_fName));

		click(page.getView(), R.id.tbRightButton);
		// The edit page opens as a child of the account page, not of the settings tab.
		View edit = page.getChildFragmentManager().findFragmentById(R.id.linear1).getView();
		type(edit, R.id.account_edit_fname, "Abel");
		click(edit, R.id.tbRightButton);
		// Once the edit child is gone, the account page's name label must show the new name
		// without being reopened.
		waitFor(() -> page.getChildFragmentManager().findFragmentById(R.id.linear1) == null);
		assertEquals("Abel", text(page.getView(), R.id.accounts_fName));
	}

	// ---- cards ----

	private static CardDetails openNewCard(FragmentActivity group) {
		click(groupPage(group).getView(), R.id.payment_credit_add);
		return (CardDetails) groupPage(group);
	}

	/** Fills the new-card form; month and year are spinner positions (0 is the hint). */
	private static void fill(View v, String name, String number, String code, int month, int year) {
		type(v, R.id.card_detail_name, name);
		type(v, R.id.card_detail_number, number);
		type(v, R.id.card_detail_sec_code, code);
		((Spinner) v.findViewById(R.id.spinnerMonth)).setSelection(month);
		((Spinner) v.findViewById(R.id.spinnerYear)).setSelection(year);
		// Idles so the spinners' selection callbacks run before the form is submitted.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void cardsAddViewAndDelete() throws Exception {
		use(account("Cara"));
		FragmentActivity group = start(SettingFragGroup.class, new Intent());
		// A new account has no cards, so the page first shows the no-card layout.
		waitFor(() -> shown(groupPage(group).getView(), R.id.payment_nocard_layout));

		// One mistaken number first, then two cards.
		View v = openNewCard(group).getView();
		// 13 digits is one short of the 14 allowed; month position 12 and year position 2.
		fill(v, "Cara Tester", "4111111111111", "123", 12, 2);
		click(v, R.id.tbRightButton);
		assertEquals("Card number should be 14 to 16 digits", toast());
		type(v, R.id.card_detail_number, "4111111111111111");
		click(v, R.id.tbRightButton);
		waitFor(() -> groupPage(group) instanceof PaymentFrag);
		assertEquals("Card added.", toast());

		v = openNewCard(group).getView();
		// A 15-digit number with a 4-digit code, month position 1 and year position 3; the type
		// spinner's second entry is chosen, and that type's name shows on the second row.
		fill(v, "Cara Amex", "378282246310005", "1234", 1, 3);
		((Spinner) v.findViewById(R.id.spinner)).setSelection(1);
		click(v, R.id.tbRightButton);
		waitFor(() -> groupPage(group) instanceof PaymentFrag);
		ListView list = (ListView) groupPage(group).getView().findViewById(R.id.card_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The list shows the last four digits only, e.g. 4111111111111111 as 1111.
		assertEquals("1111", text(row(list, 0), R.id.card_row_number));
		assertEquals("MasterCard", text(row(list, 1), R.id.card_row_name));

		// View the second card, then delete it.
		click(row(list, 1), R.id.card_list_back);
		// Viewing a stored card reuses the card page read-only, with the right toolbar button
		// hidden.
		View card = groupPage(group).getView();
		waitFor(() -> text(card, R.id.card_detail_name).equals("Cara Amex"));
		assertEquals("0005", text(card, R.id.card_detail_number));
		assertEquals("1", text(card, R.id.card_date_month));
		// Year position 3 shows as this year plus 2, so position 1 stands for the current year.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2), text(card, R.id.card_date_year));
		assertFalse(shown(card, R.id.tbRightButton));
		click(card, R.id.card_detail_delete);
		// The delete asks for confirmation; the positive button confirms and the list must come
		// back with one card.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> groupPage(group) instanceof PaymentFrag);
		ListView after = (ListView) groupPage(group).getView().findViewById(R.id.card_list);
		waitFor(() -> after.getAdapter() != null && after.getAdapter().getCount() == 1);
	}

	@Test
	public void cardChecksRefuseEachMissingOrWrongField() throws Exception {
		use(account("Chk"));
		FragmentActivity group = start(SettingFragGroup.class, new Intent());
		waitFor(() -> shown(groupPage(group).getView(), R.id.payment_nocard_layout));
		View v = openNewCard(group).getView();
		String[][] cases = {
				{"", "41111111111111", "123", "3", "1", "Please enter the name on the card."},
				{"N", "", "123", "3", "1", "Please enter card Number."},
				{"N", "41111111111111", "", "3", "1", "Please enter security code."},
				{"N", "41111111111", "123", "3", "1", "Card number should be 14 to 16 digits"},
				{"N", "41111111111111111", "123", "3", "1", "Card number should be 14 to 16 digits"},
				{"N", "41111111111111", "123456789", "3", "1", "Security Number should be maximum 8 digit."},
				{"N", "41111111111111", "123", "0", "1", "Invalid Expiration Date."},
				{"N", "41111111111111", "123", "3", "0", "Invalid Expiration Date."},
		};
		// Each row: name, number, code, month and year positions, expected toast. 11 and 17 digits
		// fall outside 14 to 16, a 9-digit code exceeds 8, and position 0 of either spinner is the
		// hint, so an unchosen month or year is refused.
		for (String[] c : cases) {
			fill(v, c[0], c[1], c[2], Integer.parseInt(c[3]), Integer.parseInt(c[4]));
			click(v, R.id.tbRightButton);
			// Number and code label the assertion message of a failing row.
			assertEquals(c[1] + "/" + c[2], c[5], toast());
		}
		// A month already past this year is refused; 14 digits with an 8-digit code pass.
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// Calendar.MONTH counts from 0, so month runs 1 to 12 and equals that month's spinner
		// position; in January no earlier month of this year exists to try.
		if (month > 1) {
			fill(v, "N", "41111111111111", "123", month - 1, 1);
			click(v, R.id.tbRightButton);
			assertEquals("Invalid Expiration Date.", toast());
		}
		// Current month and year, 14 digits and an 8-digit code are the lowest values that pass,
		// so the page returns to the card list.
		fill(v, "N", "41111111111111", "12345678", month, 1);
		click(v, R.id.tbRightButton);
		waitFor(() -> groupPage(group) instanceof PaymentFrag);
	}

	// ---- linked accounts ----

	private static LinkedAccountFrag links(FragmentActivity group) {
		LinkedAccountFrag page = (LinkedAccountFrag) groupPage(group);
		ListView list = (ListView) page.getView().findViewById(R.id.linked_list);
		// Waits for the list's adapter to be set before handing back the page.
		waitFor(() -> list.getAdapter() != null);
		return page;
	}

	private static ListView linkList(FragmentActivity group) {
		return (ListView) links(group).getView().findViewById(R.id.linked_list);
	}

	private static FragmentActivity openLinks(String[] account) {
		use(account);
		// The LINK_FRAG key makes the group open on the linked-accounts page, which links() casts
		// to.
		return start(SettingFragGroup.class, new Intent().putExtra("key", "LINK_FRAG"));
	}

	private static void askLink(FragmentActivity group, String email) {
		// Opens the new-link page, types the address and submits without waiting, so callers check
		// the outcome.
		click(links(group).getView(), R.id.tbRightButton);
		View v = groupPage(group).getView();
		type(v, R.id.new_account_email, email);
		click(v, R.id.tbRightButton);
	}

	@Test
	public void linkApproveNicknameDeleteAndDeny() throws Exception {
		// Two accounts on one server; each side opens its own group after use() switches the
		// static session.
		String[] a = account("Ann"), b = account("Bob");
		FragmentActivity group = openLinks(a);
		assertTrue(shown(links(group).getView(), R.id.linked_nodata));
		askLink(group, b[2]);
		waitToast("A link request has been sent");
		waitFor(() -> groupPage(group) instanceof LinkedAccountFrag && linkList(group).getAdapter().getCount() == 1);
		assertEquals("Waiting for approval", text(row(linkList(group), 0), R.id.linked_row_status));

		// Bob approves and gives Ann a nickname.
		FragmentActivity bob = openLinks(b);
		View request = row(linkList(bob), 0);
		assertEquals(a[2], text(request, R.id.linked_row_email));
		// The receiving side sees the request with both approve and deny buttons.
		assertTrue(shown(request, R.id.linked_row_approve) && shown(request, R.id.linked_row_deny));
		click(request, R.id.linked_row_approve);
		waitToast("Accounts linked.");
		waitFor(() -> text(row(linkList(bob), 0), R.id.linked_row_status).equals("Linked"));
		// Clicking a linked row opens the edit page for that account.
		row(linkList(bob), 0).performClick();
		ShadowLooper.idleMainLooper();
		View edit = groupPage(bob).getView();
		assertEquals(a[2], text(edit, R.id.account_edit_mail));
		// The nickname holds & and spaces; the row must then show it followed by " (".
		type(edit, R.id.account_nick_name, "Sis & Co");
		click(edit, R.id.tbRightButton);
		waitFor(() -> groupPage(bob) instanceof LinkedAccountFrag && linkList(bob).getAdapter().getCount() == 1
				&& text(row(linkList(bob), 0), R.id.linked_row_name).startsWith("Sis & Co ("));

		// Bob deletes the link; Ann asks again and Bob denies.
		click(row(linkList(bob), 0), R.id.linked_row_delete);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitToast("Link removed.");
		waitFor(() -> linkList(bob).getAdapter().getCount() == 0);
		// A fresh group for the first account, since use() has switched the static session to the
		// second.
		FragmentActivity again = openLinks(a);
		askLink(again, b[2]);
		waitToast("A link request has been sent");
		FragmentActivity bob2 = openLinks(b);
		waitFor(() -> linkList(bob2).getAdapter().getCount() == 1);
		click(row(linkList(bob2), 0), R.id.linked_row_deny);
		waitToast("Link request denied.");
		waitFor(() -> linkList(bob2).getAdapter().getCount() == 0);
	}

	/** Saves a nickname, then asks for a link, leaving each page before the server answers: the list stays. */
	@Test
	public void linkPagesLeftBeforeTheReplyCloseQuietly() throws Exception {
		String[] a = account("Kai"), b = account("Lou"), c = account("Max");
		// The link is made straight through the API: the first account asks, the second reads the
		// first request id and approves it.
		api("users/addLinkRequest/" + b[2], null, a);
		String id = api("users/linkAccounts", null, b).getJSONArray("link_requests").getJSONObject(0).getString("id");
		api("users/approaveLinkRequest/" + id, null, b);
		FragmentActivity group = openLinks(a);
		row(linkList(group), 0).performClick();
		ShadowLooper.idleMainLooper();
		View edit = groupPage(group).getView();
		type(edit, R.id.account_nick_name, "Bro");
		edit.findViewById(R.id.tbRightButton).performClick();
		// The dialog shown right after save is kept so its closing can be checked once the page
		// has gone.
		Dialog saving = ShadowDialog.getLatestDialog();
		// Leaves the page while the save is still in flight.
		edit.findViewById(R.id.tbLeftButton).performClick();
		// The page is gone before the main looper can hand over the answer.
		group.getSupportFragmentManager().executePendingTransactions();
		// The dialog must still close once the reply comes, and the group must be back on the list
		// page.
		waitFor(() -> !saving.isShowing());
		assertTrue(groupPage(group) instanceof LinkedAccountFrag);

		click(links(group).getView(), R.id.tbRightButton);
		View ask = groupPage(group).getView();
		type(ask, R.id.new_account_email, c[2]);
		ask.findViewById(R.id.tbRightButton).performClick();
		Dialog asking = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.tbLeftButton).performClick();
		group.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> !asking.isShowing());
		assertTrue(groupPage(group) instanceof LinkedAccountFrag);
	}

	@Test
	public void linkRequestChecksTheEmail() throws Exception {
		String[] a = account("Lia");
		FragmentActivity group = openLinks(a);
		// An empty address and one without @ both get the valid_email toast and keep the page
		// open; the left button then returns to the list for the next try.
		String invalid = App.get().getString(R.string.valid_email);
		for (String email : new String[] {"", "not-an-email"}) {
			askLink(group, email);
			assertEquals(invalid, toast());
			assertTrue(groupPage(group) instanceof NewAccountFrag);
			click(groupPage(group).getView(), R.id.tbLeftButton);
		}
		// The server's refusal is shown and the page stays open.
		askLink(group, "nobody@example.com");
		waitToast("No account uses this e-mail.");
		assertTrue(groupPage(group) instanceof NewAccountFrag);
		// Linking one's own e-mail gets its own refusal from the server and the page stays open.
		type(groupPage(group).getView(), R.id.new_account_email, a[2]);
		click(groupPage(group).getView(), R.id.tbRightButton);
		waitToast("You cannot link your own account.");
		assertTrue(groupPage(group) instanceof NewAccountFrag);
	}

	// ---- feedback ----

	@Test
	public void feedbackSuggestsAMerchantWithAnyCharacters() throws Exception {
		use(account("Fay"));
		FeedBackFrag feedback = start(FeedBackFrag.class, new Intent());
		View v = feedback.getWindow().getDecorView();
		// Sending with empty fields shows feedback_error.
		click(v, R.id.feedback_send);
		assertEquals(App.get().getString(R.string.feedback_error), toast());

		// The merchant name holds &, /, %, # and ?, which change a URL if not encoded, and the
		// city a non-ASCII letter; the thank-you must echo the name unchanged.
		type(v, R.id.feedback_edit_merchant, "Crumb & Co / 50% #1?");
		type(v, R.id.feedback_edit_city, "São Paulo");
		click(v, R.id.feedback_send);
		waitToast("Thank you, we will ask Crumb & Co / 50% #1? to join.");
		// Both fields are cleared after a successful send.
		assertEquals("", text(v, R.id.feedback_edit_merchant));
		assertEquals("", text(v, R.id.feedback_edit_city));
	}

	// ---- favourites ----

	private static ListView favouritesList(Fragment favs, String page) {
		ShadowLooper.idleMainLooper();
		// Pages are found by simple class name among the child fragments; a page not yet created
		// fails.
		for (Fragment f : favs.getChildFragmentManager().getFragments()) {
			if (f.getClass().getSimpleName().equals(page)) {
				return (ListView) f.getView().findViewById(R.id.list);
			}
		}
		throw new AssertionError(page + " not shown");
	}

	@Test
	public void favouritesShowOrdersAndMerchantsAndOpenThem() throws Exception {
		String[] a = account("Fab");
		use(a);
		// Creates a one-item cart, saves it as a draft and marks it favourite, then adds merchant
		// location 12 as a favourite; the empty form on that last call makes it a POST.
		JSONObject cart = api("checkout/confirm/1/11/37.79/-122.39",
				"json_data=" + URLEncoder.encode("{\"Items\":[{\"itemId\":\"102\",\"item_serial_no\":\"1\"}]}", "UTF-8"), a);
		String orderId = cart.getString("cart_id");
		api("checkout/saveDraft/" + orderId, null, a);
		api("users/doFavourite/" + orderId, null, a);
		api("merchants/add_favorite/12", "", a);

		MainActivity main = main(3);
		frgFavorites favs = (frgFavorites) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
		View v = favs.getView();
		ListView orders = favouritesList(favs, "frgFavouritersOrders");
		waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
		assertEquals("Green Tea", text(row(orders, 0), R.id.itemname));
		// Clicking the first row must start the saved-order screen with the order's id.
		orders.performItemClick(row(orders, 0), 0, 0);
		Intent saved = nextStarted(main);
		assertEquals(OrderSaved.class.getName(), saved.getComponent().getClassName());
		assertEquals(orderId, saved.getStringExtra("id"));

		// The merchant radio button must move the pager to page 1.
		v.findViewById(R.id.fvrtMerchantRB).performClick();
		ShadowLooper.idleMainLooper();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) v.findViewById(R.id.favoritePager);
		assertEquals(1, pager.getCurrentItem());
		ListView merchants = favouritesList(favs, "frgFavouritesMerchant");
		waitFor(() -> merchants.getAdapter() != null && merchants.getAdapter().getCount() == 1);
		assertEquals("Bean There Coffee Co.", text(row(merchants, 0), R.id.business_name));
		merchants.performItemClick(row(merchants, 0), 0, 0);
		Intent details = nextStarted(main);
		assertEquals(MerchantDetails.class.getName(), details.getComponent().getClassName());
		// The merchant id 1 comes as an extra while location 12 is read from a static field.
		assertEquals("1", details.getStringExtra("id"));
		assertEquals("12", MerchantDetails.location_id);
	}
}
