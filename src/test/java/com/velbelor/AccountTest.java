package com.velbelor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AccountTestBase {

	private static void type(android.app.Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	private static void facebookProfile(String id, String first, String last, String email) {
		AccessToken.setCurrentAccessToken(null);
		System.setProperty("facebook.profile.id", id);
		System.setProperty("facebook.profile.first_name", first);
		System.setProperty("facebook.profile.last_name", last);
		System.setProperty("facebook.profile.email", email);
	}

	/** The signed-in home screen with its settings tab open. */
	private static MainActivity settings() {
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.tab_settings).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void splashSignsInAgainWithSavedLogin() throws Exception {
		String email = newEmail("ann");
		register(email, "pw1", "Ann", "Lee");
		saveLogin(email, "pw1");
		Config.active_count = -1;
		assertOpens(MainActivity.class, fromSplash(new Intent()));
		assertEquals("Ann Lee", Config.USER_NAME);
		assertEquals(0, Config.active_count);

		call("POST", "consumers/fbLogin", null, "facebook_id", "fb-ann-" + email, "email", email);
		prefs().edit().putBoolean("fb_check", true).putString("fb_id", "fb-ann-" + email).putString("username", "").commit();
		Config.USER_NAME = "";
		assertOpens(MainActivity.class, fromSplash(new Intent()));
		assertEquals("Ann Lee", Config.USER_NAME);
	}

	@Test
	public void splashWithoutNetworkOrWithAStaleLogin() throws Exception {
		String email = newEmail("bob");
		register(email, "right", "Bob", "Ray");
		saveLogin(email, "wrong");
		MyElaneSplash splash = start(MyElaneSplash.class, new Intent());
		ShadowLooper.idleMainLooper(MyElaneSplash.WAITING_TIME, java.util.concurrent.TimeUnit.MILLISECONDS);
		waitFor(() -> "Wrong password.".equals(latestMessage()));
		assertFalse(prefs().getBoolean("isLogged", true));
		clickPositive();
		assertOpens(MyElaneLogin.class, nextStarted(splash));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		splash = start(MyElaneSplash.class, new Intent());
		assertEquals(text(R.string.no_internet_connection), latestMessage());
		ShadowLooper.idleMainLooper(MyElaneSplash.WAITING_TIME, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(nextStarted(splash));
	}

	@Test
	public void logInWithEmail() throws Exception {
		String email = newEmail("cat");
		// A password may hold characters that mean something in a URL path.
		register(email, "se/cr#t %", "Cat", "Doe");
		MyElaneLogin login = start(MyElaneLogin.class, new Intent());
		assertOpens(MainActivity.class, signIn(login, email, "se/cr#t %"));
		assertEquals("Cat Doe", Config.USER_NAME);
		// The password is not kept; the next start goes on with the stored session.
		assertFalse(prefs().contains("password"));
		assertTrue(prefs().getBoolean("isLogged", false));
		Config.USER_NAME = "";
		assertOpens(MainActivity.class, fromSplash(new Intent()));
		assertEquals("Cat Doe", Config.USER_NAME);
	}

	@Test
	public void logInRefusesEachMistakenField() throws Exception {
		String email = newEmail("dan");
		register(email, "secret", "Dan", "Fox");
		MyElaneLogin login = start(MyElaneLogin.class, new Intent());
		String[][] cases = {{"", "secret", text(R.string.uname_error)}, {email, "", text(R.string.pwd_login_error)},
				{"dan.example.com", "secret", text(R.string.emailadd_error)}};
		for (String[] c : cases) {
			type(login, R.id.email_id, c[0]);
			type(login, R.id.pwd, c[1]);
			login.findViewById(R.id.btnLogin).performClick();
			assertEquals(c[2], latestMessage());
		}
		type(login, R.id.email_id, email);
		type(login, R.id.pwd, "guess");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> "Wrong password.".equals(latestMessage()));
		assertNull(nextStarted(login));
		assertFalse(prefs().getBoolean("isLogged", false));
	}

	private static void fillRegister(MyElaneRegister reg, String... v) {
		int[] ids = {R.id.fname, R.id.lname, R.id.email_idET, R.id.c_email_idET, R.id.pwd, R.id.cpwd};
		for (int i = 0; i < ids.length; i++)
			type(reg, ids[i], v[i]);
	}

	/** Accepts the terms and the data plan. */
	private static void acceptTerms() {
		Dialog terms = ShadowDialog.getLatestDialog();
		terms.findViewById(R.id.accept_btn).performClick();
		clickPositive();
	}

	@Test
	public void signUpWithEmail() throws Exception {
		String email = newEmail("eve");
		MyElaneRegister reg = start(MyElaneRegister.class, new Intent());
		fillRegister(reg, "Eve", "Hill", email, email, "pw", "pw");
		reg.findViewById(R.id.btnLogin).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		acceptTerms();
		assertOpens(MainActivity.class, started(reg));
		assertEquals("Eve Hill", Config.USER_NAME);
		assertEquals(email, prefs().getString("username", ""));
		assertFalse(prefs().contains("password"));
	}

	@Test
	public void signUpChecksEachFieldAndTheServer() throws Exception {
		String taken = newEmail("fay");
		register(taken, "pw", "Fay", "Kim");
		MyElaneRegister reg = start(MyElaneRegister.class, new Intent());
		String[][] cases = {
				{" ", "Kim", "a@b.co", "a@b.co", "pw", "pw", text(R.string.fname_error)},
				{"Fay", "", "a@b.co", "a@b.co", "pw", "pw", text(R.string.lname_error)},
				{"Fay", "Kim", "", "", "pw", "pw", text(R.string.email_error)},
				{"Fay", "Kim", "a.b.co", "a.b.co", "pw", "pw", text(R.string.emailadd_error)},
				{"Fay", "Kim", "a@b.co", "b@b.co", "pw", "pw", text(R.string.email_match_error)},
				{"Fay", "Kim", "a@b.co", "a@b.co", "", "pw", text(R.string.pwd_error)},
				{"Fay", "Kim", "a@b.co", "a@b.co", "pw", "", text(R.string.cpwd_error)},
				{"Fay", "Kim", "a@b.co", "a@b.co", "pw", "px", text(R.string.pwd_match_error)}};
		for (String[] c : cases) {
			fillRegister(reg, c);
			reg.findViewById(R.id.btnLogin).performClick();
			assertEquals(c[6], latestMessage());
		}
		fillRegister(reg, "Fay", "Kim", taken, taken, "pw", "pw");
		reg.findViewById(R.id.btnLogin).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.decline_btn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		reg.findViewById(R.id.btnLogin).performClick();
		acceptTerms();
		waitFor(() -> "This e-mail is already registered.".equals(latestMessage()));
		assertNull(nextStarted(reg));
	}

	@Test
	public void newFacebookUserSignsUpFromLogin() throws Exception {
		String email = newEmail("gil");
		facebookProfile("fb-" + email, "Gil", "Moss", email);
		MyElaneLogin login = start(MyElaneLogin.class, new Intent());
		login.findViewById(R.id.fb_login_btn).performClick();
		Intent toRegister = started(login);
		assertOpens(MyElaneRegister.class, toRegister);
		MyElaneRegister reg = start(MyElaneRegister.class, toRegister);
		EditText first = (EditText) reg.findViewById(R.id.fname);
		assertEquals("Gil", first.getText().toString());
		assertFalse(first.isEnabled());
		type(reg, R.id.pwd, "pw");
		type(reg, R.id.cpwd, "pw");
		reg.findViewById(R.id.btnLogin).performClick();
		acceptTerms();
		assertOpens(MainActivity.class, started(reg));
		assertEquals("Gil Moss", Config.USER_NAME);
		assertEquals("fb-" + email, prefs().getString("fb_id", ""));
	}

	@Test
	public void knownFacebookUserSignsInFromLoginAndRegister() throws Exception {
		String email = newEmail("hal");
		call("POST", "consumers/fbLogin", null, "facebook_id", "fb-" + email, "email", email, "first_name", "Hal", "last_name", "Nye");
		facebookProfile("fb-" + email, "Hal", "Nye", email);
		MyElaneLogin login = start(MyElaneLogin.class, new Intent());
		login.findViewById(R.id.fb_login_btn).performClick();
		assertOpens(MainActivity.class, started(login));
		assertTrue(prefs().getBoolean("fb_check", false));
		// The next start signs in again through Facebook with what the login stored.
		Config.USER_NAME = "";
		assertOpens(MainActivity.class, fromSplash(new Intent()));
		assertEquals("Hal Nye", Config.USER_NAME);

		AccessToken.setCurrentAccessToken(null);
		MyElaneRegister reg = start(MyElaneRegister.class, new Intent());
		reg.findViewById(R.id.fbRegisterBtn).performClick();
		assertOpens(MainActivity.class, started(reg));
	}

	@Test
	public void forgotPassword() throws Exception {
		String email = newEmail("ida");
		register(email, "pw", "Ida", "Orr");
		ForgotPassword forgot = start(ForgotPassword.class, new Intent());
		type(forgot, R.id.email_id, "ida.example.com");
		forgot.findViewById(R.id.ok_btn).performClick();
		assertEquals(text(R.string.emailadd_error), ShadowToast.getTextOfLatestToast());
		type(forgot, R.id.email_id, newEmail("nobody"));
		forgot.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> "No account uses this e-mail.".equals(latestMessage()));
		type(forgot, R.id.email_id, email);
		forgot.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> text(R.string.forgot_txt_success).equals(latestMessage()));
		clickPositive();
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void changePasswordKeepsAutoLogin() throws Exception {
		String email = newEmail("jon");
		register(email, "old", "Jon", "Pike");
		MyElaneLogin login = start(MyElaneLogin.class, new Intent());
		signIn(login, email, "old");
		MainActivity main = settings();
		main.findViewById(R.id.setting_account_layout).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.changePasswordBtn).performClick();
		Intent next = nextStarted(main);
		assertOpens(ChangePasswordScreen.class, next);
		ChangePasswordScreen screen = start(ChangePasswordScreen.class, next);
		String[][] cases = {{" ", "new", "new", text(R.string.current_password_error)},
				{"old", "", "new", text(R.string.new_password_error)},
				{"old", "new", "", text(R.string.c_new_password_error)},
				{"old", "new", "nwe", text(R.string.password_matching_error)}};
		for (String[] c : cases) {
			type(screen, R.id.current_pwd, c[0]);
			type(screen, R.id.new_pwd, c[1]);
			type(screen, R.id.confirm_new_pwd, c[2]);
			screen.findViewById(R.id.changePasswordBtn).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		type(screen, R.id.current_pwd, "olf");
		type(screen, R.id.confirm_new_pwd, "new");
		screen.findViewById(R.id.tbRightButton).performClick();
		waitFor(() -> "Wrong password.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		type(screen, R.id.current_pwd, "old");
		screen.findViewById(R.id.tbRightButton).performClick();
		waitFor(screen::isFinishing);
		assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
		assertOpens(MainActivity.class, fromSplash(new Intent()));
	}

	/** A request that gets no answer (here the server is gone) still reaches its caller, as null. */
	@Test
	public void failedRequestsStillAnswerTheirCaller() throws Exception {
		MyElaneLogin screen = start(MyElaneLogin.class, new Intent());
		int port;
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/api_v2/consumers/getPreference";
		java.util.List<String> answers = new java.util.ArrayList<>();
		HttpResponseCallback callback = (response, requestUrl) -> answers.add(String.valueOf(response));
		new HttpServiceElane(screen) {
			{
				httpGet(url, true, callback, false);
				httpGet(url, true, callback, false, true);
				httpPost(url, new java.util.HashMap<String, String>(), true, callback, false);
				httpPost(url, new java.util.HashMap<String, String>(), true, callback, false, true);
			}
		};
		waitFor(() -> answers.size() == 4);
		assertEquals(java.util.Arrays.asList("null", "null", "null", "null"), answers);
	}

	/** Config's Apache client and getCookieStore share one store, so session cookies are not split. */
	@Test
	public void sharedClientUsesTheSharedCookieStore() {
		assertTrue(Config.getCookieStore() == ((org.apache.http.impl.client.AbstractHttpClient) Config.client).getCookieStore());
	}

	@Test
	public void tourShowsSixSlidesWithDots() {
		MyElaneTour tour = start(MyElaneTour.class, new Intent());
		android.widget.Gallery gallery = (android.widget.Gallery) tour.findViewById(R.id.tour_gallery);
		android.view.ViewGroup dots = (android.view.ViewGroup) tour.findViewById(R.id.horizontal_pager);
		assertEquals(6, gallery.getAdapter().getCount());
		assertEquals(6, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());
		gallery.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertTrue(dots.getChildAt(3).isSelected());
		assertFalse(dots.getChildAt(0).isSelected());
		tour.findViewById(R.id.close_tour).performClick();
		assertTrue(tour.isFinishing());
	}

	@Test
	public void legalPageOpensTheTerms() throws Exception {
		String email = newEmail("kim");
		register(email, "pw", "Kim", "Roe");
		signIn(start(MyElaneLogin.class, new Intent()), email, "pw");
		MainActivity main = settings();
		main.findViewById(R.id.setting_legal_layout).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.legal_terms_layout).performClick();
		assertOpens(TermCondition.class, nextStarted(main));
	}

	@Test
	public void logOutAsksFirstWhenOrdersAreActive() throws Exception {
		String email = newEmail("lea");
		String token = register(email, "pw", "Lea", "Sun");
		signIn(start(MyElaneLogin.class, new Intent()), email, "pw");
		MainActivity main = settings();
		Config.active_count = 1;
		main.findViewById(R.id.setting_logoutBtn).performClick();
		assertEquals(text(R.string.loggout_warning), latestMessage());
		clickPositive();
		Intent next = started(main);
		assertOpens(MyElaneLogin.class, next);
		assertFalse(prefs().getBoolean("isLogged", true));
		assertEquals("Your session has expired, please sign in again.",
				call("GET", "consumers/getPreference", Config.access_token).getString("replyMsg"));
		assertOpens(MyElaneLogin.class, fromSplash(new Intent()));
	}
}
