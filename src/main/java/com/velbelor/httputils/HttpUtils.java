/*
 * Sends GET and POST requests through the Volley queue held by App and reports each outcome to an
 * HttpResponseCallback: the response body on success, or null on error, together with the URL.
 * Every request first passes a connectivity check, may show a progress dialog and gets the same
 * retry policy. The overloads that take transmit_token add a Bearer Authorization header and
 * reload Config.access_token from SharedPreferences when it is empty. Before queueing, each
 * request method calls usePlatformTrust. That installs a process-wide HttpsURLConnection socket
 * factory whose trust checks this class hands to one lazily built platform X509TrustManager backed
 * by the system's default trust store.
 */
package com.velbelor.httputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.velbelor.App;
import com.velbelor.Config;
import com.velbelor.R;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.CustomDialogs;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtils implements X509TrustManager {

    /**
     * Read by every request method for the connectivity service and string resources, so it must
     * be non-null before any request is made.
     */
    Context mContext;
    /**
     * Shows the no-connection toast and the progress dialog. The success and error listeners both
     * hide the dialog, so it is dismissed whatever the outcome.
     */
    CustomDialogs customDialogs;

    public HttpUtils(Context context) {
        mContext = context;
        customDialogs = new CustomDialogs(context);
    }

    /**
     * A null from getActiveNetworkInfo, meaning no active network, counts as offline just like a
     * network that exists but is not connected.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Never sends an Authorization header, whatever the flags. When offline it only shows a toast
     * and returns, so the callback is not invoked at all, not even with null.
     */
    protected void httpGet(final String requestUrl, final boolean isHeaderRequired, final HttpResponseCallback callback,boolean isShowProgressDialog) {
        Log.d("HttpUtils","httpGet (no token) -> "+requestUrl);
        //check connectivity
        if (!isNetworkConnected()) {
            customDialogs.showToast(mContext.getResources().getString(R.string.no_internet_connection));
        } else {
            if (isShowProgressDialog) {
                customDialogs.showProgressDialog();
            }

            // Runs before queueing so that the HttpsURLConnection default socket factory is
            // installed before this request is sent.
            usePlatformTrust();

            StringRequest strReq = new StringRequest(Request.Method.GET, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            customDialogs.hideProgressDialog();
                            Log.e("GET Request URL:=>" + requestUrl, "Response=>" + response);
                            if (callback != null) {
                                callback.onCompleteHttpResponse(response, requestUrl);
                            }
                        }
                    }, error -> {
                customDialogs.hideProgressDialog();
                // A timeout, server error or lost connection reaches the caller as a null response.
                if (callback != null) {
                    callback.onCompleteHttpResponse(null, requestUrl);
                }
            }) {

                // Extra headers are added only when isHeaderRequired is true; otherwise the map is
                // empty.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    if (isHeaderRequired) {
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("Connection", "Keep-Alive");
                    }

                    return params;
                }
            };
            // The first attempt times out after 7000 ms and one retry is allowed. With the default
            // backoff multiplier of 1, the retry timeout grows to 7000 + 7000 × 1 = 14000 ms, so
            // an unreachable server gets about 21 s before the error listener reports null.
            strReq.setRetryPolicy(new DefaultRetryPolicy(7000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The URL is the second argument here, while every POST passes one fixed string
            // instead.
            App.getInstance().addToRequestQueue(strReq,requestUrl);
        }
    }

    /**
     * Same flow as the four-argument GET. When both isHeaderRequired and transmit_token are true
     * it also adds a Bearer Authorization header; with isHeaderRequired false, transmit_token has
     * no effect.
     */
    protected void httpGet(final String requestUrl, final boolean isHeaderRequired, final HttpResponseCallback callback,boolean isShowProgressDialog,boolean transmit_token) {
        Log.d("HttpUtils","httpGet -> "+requestUrl);
        //check connectivity
        if (!isNetworkConnected()) {
            customDialogs.showToast(mContext.getResources().getString(R.string.no_internet_connection));
        } else {
            if (isShowProgressDialog) {
                customDialogs.showProgressDialog();
            }

            usePlatformTrust();

            StringRequest strReq = new StringRequest(Request.Method.GET, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            customDialogs.hideProgressDialog();
                            Log.e("GET Request URL:=>" + requestUrl, "Response=>" + response);
                            if (callback != null) {
                                callback.onCompleteHttpResponse(response, requestUrl);
                            }
                        }
                    }, error -> {
                customDialogs.hideProgressDialog();
                // A timeout, server error or lost connection reaches the caller as a null response.
                if (callback != null) {
                    callback.onCompleteHttpResponse(null, requestUrl);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    if (isHeaderRequired) {
                        if(transmit_token) {
                            // The restore happens inside getHeaders, which Volley calls when it
                            // sends the request, so a token stored after httpGet returned but
                            // before dispatch is still picked up. Only an empty token triggers the
                            // read; a non-empty token is sent as it is.
                            if(Config.access_token.isEmpty()) {
                                Log.d("_QQ", "Lost access token, restoring -> ");
                                if(mContext!=null){
                                    SharedPreferences mSharedPreferences = mContext.getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
                                    // The empty default means a missing preference leaves the
                                    // token empty, and the header then goes out as "Bearer " with
                                    // nothing after it.
                                    Config.access_token = mSharedPreferences.getString("access_token", "");
                                    Log.d("_QQ", "Lost access token, restoring result -> "+(Config.access_token.isEmpty() ? "empty" : "restored"));

                                }else{
                                    Log.d("_QQ", "Can't restore, context is null");

                                }
                            }

                            Log.d("_QQ", "transmitting token");
                            params.put("Authorization", "Bearer " + Config.access_token);
                        }
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("Connection", "Keep-Alive");
                    }

                    return params;
                }
            };
            strReq.setRetryPolicy(new DefaultRetryPolicy(7000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            App.getInstance().addToRequestQueue(strReq,requestUrl);
        }
    }


    /**
     * Never sends an Authorization header. Volley form-encodes the map returned by getParams as
     * the body, and a null or empty map yields no body.
     */
    protected void httpPost(final String requestUrl, final HashMap<String, String> params, final boolean isHeaderRequired, final HttpResponseCallback callback,boolean isShowProgressDialog) {
        Log.d("HttpUtils","httpPost (no token) -> "+requestUrl);
        //check connectivity
        if (!isNetworkConnected()) {
            customDialogs.showToast(mContext.getResources().getString(R.string.no_internet_connection));
        } else {
            if (isShowProgressDialog) {
                customDialogs.showProgressDialog();
            }

            usePlatformTrust();

            StringRequest strReq = new StringRequest(Request.Method.POST, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            customDialogs.hideProgressDialog();
                            if (callback != null) {
                                callback.onCompleteHttpResponse(response, requestUrl);
                            }
                        }
                    }, error -> {
                customDialogs.hideProgressDialog();
                // A timeout, server error or lost connection reaches the caller as a null response.
                if (callback != null) {
                    callback.onCompleteHttpResponse(null, requestUrl);
                }
            }) {

                // Returns the caller's map itself, not a copy, so changes the caller makes to it
                // before Volley builds the body still reach the server.
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // This local map shadows the outer params and holds headers only; it has no
                    // effect on the body fields.
                    Map<String, String> params = new HashMap<>();
                    if (isHeaderRequired) {

                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("Connection", "Keep-Alive");
                    }

                    return params;
                }
            };
            strReq.setRetryPolicy(new DefaultRetryPolicy(7000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Every POST uses this same string as its second argument, whereas GET passes its URL.
            App.getInstance().addToRequestQueue(strReq, "HttpPOSTRequest");
        }
    }

    /**
     * Handles the body as the five-argument POST does and adds the Bearer header the same way as
     * the token GET, under the same isHeaderRequired and transmit_token conditions.
     */
    protected void httpPost(final String requestUrl, final HashMap<String, String> params, final boolean isHeaderRequired, final HttpResponseCallback callback,boolean isShowProgressDialog,boolean transmit_token) {
        Log.d("HttpUtils","httpPost -> "+requestUrl);
        //check connectivity
        if (!isNetworkConnected()) {
            customDialogs.showToast(mContext.getResources().getString(R.string.no_internet_connection));
        } else {
            if (isShowProgressDialog) {
                customDialogs.showProgressDialog();
            }

            usePlatformTrust();

            StringRequest strReq = new StringRequest(Request.Method.POST, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            customDialogs.hideProgressDialog();
                            if (callback != null) {
                                callback.onCompleteHttpResponse(response, requestUrl);
                            }
                        }
                    }, error -> {
                customDialogs.hideProgressDialog();
                // A timeout, server error or lost connection reaches the caller as a null response.
                if (callback != null) {
                    callback.onCompleteHttpResponse(null, requestUrl);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    if (isHeaderRequired) {
                        if(transmit_token) {
                            // Same rule as in the token GET: only an empty token triggers a read
                            // of access_token from ElanePreference.
                            if(Config.access_token.isEmpty()) {
                                Log.d("_QQ", "Lost access token, restoring -> ");
                                if(mContext!=null){
                                    SharedPreferences mSharedPreferences = mContext.getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
                                    Config.access_token = mSharedPreferences.getString("access_token", "");
                                    Log.d("_QQ", "Lost access token, restoring result -> "+(Config.access_token.isEmpty() ? "empty" : "restored"));

                                }else{
                                    Log.d("_QQ", "Can't restore, context is null");

                                }
                            }

                            Log.d("_QQ", "transmitting token -> "+requestUrl);
                            params.put("Authorization", "Bearer " + Config.access_token);
                        }
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        params.put("Connection", "Keep-Alive");
                    }

                    return params;
                }
            };
            strReq.setRetryPolicy(new DefaultRetryPolicy(7000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            App.getInstance().addToRequestQueue(strReq, "HttpPOSTRequest");
        }
    }

    /**
     * Returned by getAcceptedIssuers when the platform trust manager cannot be built.
     */
    private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};

    /**
     * Static, so every instance shares it. It is only written inside the synchronized getter.
     */
    private static X509TrustManager platformTrustManager;

    /**
     * Passing a null KeyStore to the default TrustManagerFactory loads the system's default
     * trusted certificates, and the first X509TrustManager found is kept. Algorithm or keystore
     * errors, and a factory that returns no X509TrustManager, are raised as CertificateException.
     * Nothing is cached on failure, so the next call tries again.
     */
    private static synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
        if (platformTrustManager == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        platformTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new CertificateException(e);
            }
            if (platformTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
        }
        return platformTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Accepts a client chain exactly when the platform manager does. Its CertificateException,
        // including a failure to build it, propagates unchanged.
        getPlatformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Accepts a server chain exactly when the platform manager does. A thrown
        // CertificateException, including a failure to build the manager, makes the TLS handshake
        // fail.
        getPlatformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The interface method cannot throw CertificateException, so a build failure is turned
        // into an empty issuer list.
        try {
            return getPlatformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return _AcceptedIssuers;
        }
    }

    /**
     * Built once and holds the first HttpUtils instance that calls usePlatformTrust. Every
     * instance delegates to the same static platform manager, so which instance it holds does not
     * change any trust decision.
     */
    private static TrustManager[] trustManagers;

    /**
     * Builds a new TLS SSLContext on every call around the shared trust manager array. Its socket
     * factory becomes the process-wide default for HttpsURLConnection, so every connection opened
     * afterwards uses it, not only this class's requests.
     */
    public void usePlatformTrust() {

        SSLContext context = null;
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{this};
        }

        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

}
