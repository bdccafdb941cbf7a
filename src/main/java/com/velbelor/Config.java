/*
 * Holds app-wide constants (server reply codes, order and notification status strings,
 * notification ids, URL path fragments) and mutable static state that screens read and write, and
 * builds one shared HTTP client. When Config first loads, the client field is set by
 * getThreadSafeClient, which borrows a plain DefaultHttpClient's connection manager and params,
 * has getHttpsClient register http and https schemes (https backed by the keystore from
 * getKeyStore), and wraps them in a thread-safe connection manager. The shared cookie store from
 * getCookieStore is then attached, so every request through client reuses the same cookies.
 */
package com.velbelor;

import com.google.android.maps.GeoPoint;
import com.google.gson.internal.LinkedTreeMap;
import com.velbelor.webServices.ExSSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class Config {

	/**
	 * Compared against the "replyCode" field of JSON replies; FeedBackFrag matches it ignoring
	 * case.
	 */
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";

	// Cookies constants
	public static final String COOKIE_DELETED = "CAKEPHP=deleted";

	public static final String TERMS = "http://www.shopapp.example/terms";

	/**
	 * The response header name under which the server sends cookies.
	 */
	public static final String COOKIE = "Set-Cookie";
	/**
	 * Created lazily by getCookieStore; read it only through that method so all callers get the
	 * same instance.
	 */
	private static CookieStore COOKIE_STORE;

	// Order Status params
	public static final String ORDER_NEW = "ORDER_NEW";
	/**
	 * Names and values differ here: code comparing statuses must use the string value, for example
	 * "ORDER_PENDING" for ORDER_START.
	 */
	public static final String ORDER_START = "ORDER_PENDING";
	public static final String ORDER_LINK = "ORDER_LINKED";
	public static final String ORDER_COMP = "ORDER_COMPLETE";
	public static final String ORDER_TIP = "ORDER_TIP";
	public static final String ORDER_DISCARDED = "ORDER_DISCARDED";

	// Notification status
	public static final String APPROAVE_LINK = "APPROAVE_LINK";
	public static final String ADD_LINKED = "ADD_LINKED";
	public static final String CREDIT_CARD = "CREDIT_CARD";
	public static final String PAYMENT_DECLINE = "PAYMENT_DECLINE";

	// Notification ids
	public static final int NOTE_OTHER = 2222;
	public static final int NOTE_ADD_LINKED = 1111;
	public static final int NOTE_ORDER_COM = 3333;
	public static final int NOTE_ORDER_LINKED = 4444;
	public static final int NOTE_PAYMENT_DECLINE = 5555;
	public static final int NOTE_CREDIT_CARD = 6666;
	public static final int NOTE_ORDER_TIP = 7777;

	/**
	 * Path fragments in the "/key:value" form: ADD_SID followed by the session id gives "/sid:"
	 * plus that id.
	 */
	public static final String ADD_SID = "/sid:";
	public static final String DEVICE_TYPE_ADD = "/agent:";

	public static boolean FirstTimeCheck = false;
	public static int active_count = 0;
	public static boolean USER_CHECK = false;
	public static final String EXTRA_FB_HASHMAP = "fbDataHashMap";

	// Common
	public static boolean firstTimeRegister = false;
	public static String sId = "";
	public static String access_token = "";
	public static String deviceType = "13";
	public static String DEFAULT_RESULT_VIEW = "map";
	public static String DEFAULT_DISTANCE = "miles";
	public static String origin = "";
	public static String destination = "";
	public static String USER_NAME = "";
	public static com.google.android.maps.GeoPoint destPoint = null;
	public static double merchantLat = 0;
	public static double merchantLong = 0;
	public static String merchantName = "";

	// GPS initialization
	public static boolean reInitGPS = false;

	// Store in which merchant current cart would be placed
	public static double mCurrentMerchantLat = 0;
	public static double mCurrentMerchantLng = 0;

	// Order dynamic
	public static String ORDER_STATUS = "";
	public static double orderLat = 0;
	public static double orderLong = 0;

	public static String CurrentCartMerchantLocId = "";

	/**
	 * Synchronized on the class, so two threads calling this first at the same time still end up
	 * sharing a single BasicCookieStore.
	 */
	public static synchronized CookieStore getCookieStore() {
		if (COOKIE_STORE == null) {
			COOKIE_STORE = new BasicCookieStore();
		}
		return COOKIE_STORE;
	}

	/**
	 * Built once when the class loads; it is null if getHttpsClient caught an exception, so
	 * callers get no client in that case.
	 */
	public static HttpClient client = getThreadSafeClient();

	/**
	 * Loads a BKS keystore from a raw resource, unlocked with a password read from a string
	 * resource. A listed exception is only printed: the result is then null if getInstance failed,
	 * or an instance that may not have been loaded.
	 */
	public static KeyStore getKeyStore() {
		KeyStore trusted = null;
		try {
			trusted = KeyStore.getInstance("BKS");

			InputStream in = App.get().getResources().openRawResource(R.raw.myelanestore);

			trusted.load(in, App.get().getString(R.string.crt_password).toCharArray());
			in.close();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return trusted;
	}

	/**
	 * Synchronized on the class like getCookieStore. The temporary client exists only to supply a
	 * connection manager whose scheme registry and params are reused, and the client returned is a
	 * different one built from them.
	 */
	public synchronized static DefaultHttpClient getThreadSafeClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();

		// May return null, which is why the cookie store is attached only to a non-null client.
		DefaultHttpClient httpClient = getHttpsClient(mgr, params);

		// getCookieStore() creates the shared store if needed, so the client and its callers use
		// the same one.
		if (httpClient != null)
			httpClient.setCookieStore(getCookieStore());

		return httpClient;
	}

	/**
	 * The schemes are registered on the registry of the passed-in manager, and the new thread-safe
	 * manager is built over that same registry, so both see http and https. Any exception,
	 * including one from getKeyStore, is printed and null is returned.
	 */
	private static DefaultHttpClient getHttpsClient(ClientConnectionManager clientConnectionManager, HttpParams params) {
		DefaultHttpClient httpClient = null;
		try {
			SSLSocketFactory sslSocketFactory = new ExSSLSocketFactory(getKeyStore());
			// Strict verification requires the server certificate's host name to match the
			// requested host, subdomain wildcards included.
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			SchemeRegistry schemeRegistry = clientConnectionManager.getSchemeRegistry();
			// Default ports: plain sockets on 80 for http, the keystore-backed factory on 443 for
			// https.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

			// The thread-safe manager lets the single static client serve requests from several
			// threads at once.
			httpClient = new DefaultHttpClient(
					new ThreadSafeClientConnManager(params, clientConnectionManager.getSchemeRegistry()), params);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpClient;
	}

	/**
	 * Gson's LinkedTreeMap keeps insertion order, so iterating these maps returns keys in the
	 * order they were added.
	 */
	public static LinkedTreeMap<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> All_DATA = new LinkedTreeMap<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>();

	public static LinkedTreeMap<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> All_SUB_ATTR = new LinkedTreeMap<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>();

	public static LinkedTreeMap<String, ArrayList<String>> All_Notes = new LinkedTreeMap<String, ArrayList<String>>();

	public static LinkedTreeMap<String, ArrayList<String>> All_Checks = new LinkedTreeMap<String, ArrayList<String>>();

	/** Stands in for a removed All_DATA step of CheckOutScreen.deleteItemInBack; it changes nothing. */
	public static void all_DATA_placeholder_guard() {
	}

}
