/*
 * Runs the launch screen. onCreate reads an optional notification key and order id from the launch
 * intent and caches any location fix CurrentLocation already holds. When the device is online,
 * onResume waits WAITING_TIME milliseconds and then routes the user by the saved login state.
 * E-mail logins go through LoginUser and Facebook logins through fbLogin, and their replies arrive
 * in onCompleteHttpResponse, which stores the session and asks for the user's preferences. The
 * preference reply fills the ElanePreference store and, when there is no notification, requests
 * the active order count, whose reply opens MainActivity; notificationAction maps a notification
 * key to the screen it opens.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ProgressBar;

import com.velbelor.db.DatabaseHelper;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.locations.LocationUtils;
import com.velbelor.utility.AndroidUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class : MyElaneSplash
 * Screen : Splash screen(Logo)
 */

@SuppressLint("WorldReadableFiles")
public class MyElaneSplash extends AppCompatActivity implements HttpResponseCallback {


    /**
     * Delay in milliseconds before onResume's routing runnable runs, so the splash stays visible
     * for three seconds before any navigation.
     */
    public static final int WAITING_TIME = 3000;
    ProgressBar progressBar;

    /**
     * Codes written to Config.deviceType by checkDeviceType for low, medium, high and extra-high
     * screen densities.
     */
    public static final String SMALL = "11";
    public static final String MEDIUM = "12";
    public static final String HIGH = "13";
    public static final String XHIGH = "14";
    private static final String TAG = MyElaneSplash.class.getSimpleName();
    /**
     * Static, so it outlives this activity. Only the NOTE_ORDER_TIP notification case sets it, and it then
     * stays NOTE_ORDER_TIP for the process unless reassigned.
     */
    public static int key_type = 0;
    /**
     * Set in onCreate only when CurrentLocation already has a fix; copied into
     * Config.orderLat/orderLong and the lat and long preferences.
     */
    private double mLat;
    private double mLong;
    /**
     * Opened in onCreate on the private ElanePreference file, and every preference read and write
     * in this class goes through it. mSetter is its editor, which the preference reply later
     * reuses for its puts and single commit.
     */
    SharedPreferences mPreferenceSetting;
    SharedPreferences.Editor mSetter;
    /**
     * Trimmed last line of the geocoded address, written by SettingLocAddress on its background
     * thread.
     */
    String mAddress = "";
    /**
     * Notification type from the launch intent's key extra. It stays 0 when the splash was not
     * opened from a notification, and notificationAction does nothing for 0 or any key without a
     * case.
     */
    private int key = 0;
    /**
     * True only when onCreate found a non-zero key extra.
     */
    boolean notification_flag = false;

    /**
     * Set in onResume when a logged-in user has fb_check saved; nothing resets it, so it stays
     * true on later resumes.
     */
    boolean fb_login = false;

    /**
     * Order id from the notification's order_id extra, forwarded to the opened screen and used to
     * delete local order records; it stays empty without a notification.
     */
    String id = "";
    /**
     * Replaced by a new instance in the preference reply before the active count request is sent.
     */
    HttpServiceElane httpService;
    /**
     * Facebook profile values loaded by fbLogin and sent as its request parameters.
     */
    String fname = "";
    String lname = "";
    String email = "";
    String birthday = "";
    String gender = "";
    String pincode = "";
    String facebook_id = "";
    /**
     * Created on the main thread, so the delayed routing runnable runs on the UI thread and can
     * start activities directly.
     */
    private Handler mHandler = new Handler();


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startPeriodicUpdates in onResume, so updates are stopped while the splash is
        // hidden.
        CurrentLocation.getInstance(this).stopPeriodicUpdates("MyElaneSplash");
        // The routing runnable is posted again by onResume.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    @SuppressLint("WorldWriteableFiles")
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // A Facebook login is recognised only for a user already marked as logged in.
        boolean isLogged = mPreferenceSetting.getBoolean("isLogged", false);
        if (isLogged) {

            // logged in through Facebook
            if (mPreferenceSetting.getBoolean("fb_check", false)) {
                fb_login = true;
                Log.d("MyElaneSplash", "fblogin = true");
            }
        }

        // A cached fix is read first. Periodic updates start either way, and the last known
        // coordinates are requested only when no fix is cached.
        Location location = CurrentLocation.getInstance(this).getLocation();
        CurrentLocation.getInstance(this).startPeriodicUpdates();
        if (location == null) {
            CurrentLocation.getInstance(this).get_Last_Coordinates();
        }
        // connection manager to check network availability
        if (AndroidUtils.isOnline(this)) {
            // Density is classified on the online path only, before routing is scheduled.
            checkDeviceType();
            // The branches are checked top to bottom and the first match wins. With a notification
            // and a saved e-mail login, that login runs; a Facebook login goes to BLOCK 3.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // BLOCK 1 and BLOCK 2 both call LoginUser, so an e-mail login runs with or
                    // without a pending notification, and its reply opens the notification's
                    // screen.
                    if (notification_flag && isLogged && !fb_login) {
                        Log.v(TAG, "BLOCK 1");
                        LoginUser();
                    } else if (isLogged && (!fb_login)) {
                        Log.v(TAG, "BLOCK 2");
                        // start thread after specified time interval
                        LoginUser();
                    } else if (notification_flag && fb_login) {
                        Log.v(TAG, "BLOCK 3");
                        // The notification's screen is opened first and the Facebook login request
                        // is still sent afterwards, with its reply handled in
                        // onCompleteHttpResponse.
                        notificationAction(key, true);
                        // auto fbLogin
                        fbLogin();
                    } else if (fb_login) {
                        Log.v(TAG, "BLOCK 4");
                        fbLogin();
                    } else if (notification_flag && (key != 0)) {
                        Log.v(TAG, "BLOCK 5");
                        notificationAction(key, false);
                    } else {
                        Log.v(TAG, "BLOCK 6");
                        // finish removes the splash so Back does not return to it.
                        Intent i = new Intent(MyElaneSplash.this, MyElaneLogin.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }
            }, WAITING_TIME);
        } else {
            // if network is not available then it will show alert
            AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(this);
            dialog.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        httpService = new HttpServiceElane(this);
        progressBar = (ProgressBar) findViewById(R.id.splash_progress);
        mPreferenceSetting = getSharedPreferences("ElanePreference", MODE_PRIVATE);
        mSetter = mPreferenceSetting.edit();
        // if intent is coming from notification then we need to put the intent
        // key value in variable key
        Bundle args = getIntent().getExtras();
        try {
            // Example: extras key 5 and order_id "42" give key 5, notification_flag true and id
            // "42"; a missing or zero key leaves key and id unchanged.
            if (args.getInt("key") != 0) {
                key = args.getInt("key");
                notification_flag = true;
                try {
                    Log.v(TAG, "key : " + key + " notification_flag :" + notification_flag + " ; fb_login : " + fb_login);
                    id = args.getString("order_id");
                    Log.e("splash_id", "**** " + id + "," + key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                notification_flag = false;
            }
        } catch (Exception e) {
            notification_flag = false;
            e.printStackTrace();
        }

        // getting latitude and longitude
        Location location = CurrentLocation.getInstance(this).getLocation();
        Log.v(">>", "got location  :" + location);
        if (location != null) {
            mLat = location.getLatitude();
            mLong = location.getLongitude();
            Log.v(TAG, "got location :" + mLat + "/" + mLong);
            Config.orderLat = mLat;
            Config.orderLong = mLong;
            // Coordinates are saved as strings, e.g. 40.5 becomes "40.5". commit writes them
            // before the lookup task starts.
            mSetter.putString("lat", "" + mLat);
            mSetter.putString("long", "" + mLong);
            mSetter.commit();

            // setting location in home_location
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SettingLocAddress().execute();
                }
            });

        }
    }

    /**
     * With login true, a handled key opens its screen and finishes the splash. With login false,
     * every handled key opens MyElaneLogin instead, with the same extras. An unmatched key,
     * including 0, hits default and leaves the splash open.
     */
    private void notificationAction(int KEY, boolean login) {
        Log.e("Notification", KEY + "");
        Log.e("####", " 1 - 2 - 3 - 4");
        // this switch is used for showing that screen which is sended by onserver
        switch (KEY) {
            case Config.NOTE_ADD_LINKED:
                Intent i;
                if (login)
                    i = new Intent(MyElaneSplash.this, SettingFragGroup.class);
                else
                    i = new Intent(MyElaneSplash.this, MyElaneLogin.class);
                i.putExtra("check", "NOTIFICATION");
                i.putExtra("key", "LINK_FRAG");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                break;
            // Completed order: its local records are deleted, then MainActivity opens with no
            // extras and no flags.
            case Config.NOTE_ORDER_COM:
                Intent k;
                if (login)
                    k = new Intent(MyElaneSplash.this, MainActivity.class);
                else
                    k = new Intent(MyElaneSplash.this, MyElaneLogin.class);
                deleteOrderRecords(id);
                startActivity(k);
                finish();
                break;
            // The order's local records are deleted before the saved-order screen opens with the
            // order id.
            case Config.NOTE_ORDER_LINKED:
                Intent f;
                if (login)
                    f = new Intent(MyElaneSplash.this, OrderSaved.class);
                else
                    f = new Intent(MyElaneSplash.this, MyElaneLogin.class);
                deleteOrderRecords(id);
                f.putExtra("check", "NOTIFICATION");
                f.putExtra("key", "SAVED_ORDER");
                f.putExtra("id", id);
                f.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(f);
                finish();
                break;
            case Config.NOTE_OTHER:
                Intent j;
                if (login)
                    j = new Intent(MyElaneSplash.this, OrderActive.class);
                else
                    j = new Intent(MyElaneSplash.this, MyElaneLogin.class);
                j.putExtra("check", "NOTIFICATION");
                j.putExtra("key", "ORDER");
                j.putExtra("id", id);
                j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(j);
                finish();
                break;

            // Sets the static key_type before leaving. This intent gets no NEW_TASK or CLEAR_TOP
            // flags and passes the id under order_id, not id.
            case Config.NOTE_ORDER_TIP:
                Log.v("SPALSH", "LOGIN : " + login + " ; " + "NOTE_ORDER_TIP : " + Config.NOTE_ORDER_TIP + " ; id : " + id);
                key_type = Config.NOTE_ORDER_TIP;
                Intent intent = null;
                if (login) {
                    intent = new Intent(MyElaneSplash.this, OrderRecent.class);
                } else {
                    intent = new Intent(MyElaneSplash.this, MyElaneLogin.class);
                }

                intent.putExtra("check", "NOTIFICATION");
                intent.putExtra("key", "ORDER_TIP");
                intent.putExtra("order_id", id);
                startActivity(intent);

                finish();

                break;

            // Both payment keys open the same screen with the PAYMENT extra.
            case Config.NOTE_PAYMENT_DECLINE:
            case Config.NOTE_CREDIT_CARD:
                Intent c = new Intent(MyElaneSplash.this, login ? SettingFragGroup.class : MyElaneLogin.class);
                c.putExtra("check", "NOTIFICATION");
                c.putExtra("key", "PAYMENT");
                c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(c);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Maps the default display's exact densityDpi to a code. For example, 240 dpi (DENSITY_HIGH)
     * gives "13", while 480 dpi matches no case and leaves Config.deviceType as it was.
     */
    private void checkDeviceType() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                Config.deviceType = SMALL;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Config.deviceType = MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Config.deviceType = HIGH;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Config.deviceType = XHIGH;
                break;
            default:
                break;
        }

        Log.v("DEVICE type", ">>" + metrics.densityDpi + "** " + Config.deviceType);

    }

    /**
     * Shared exit for failed login or preference replies: opens the login screen and finishes the
     * splash.
     */
    private void goToLoginActivity() {
        Intent i = new Intent(MyElaneSplash.this, MyElaneLogin.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Called for completed-order and linked-order notifications. The order's local records are
     * deleted first, so the count below no longer includes them.
     */
    private void deleteOrderRecords(String order_id) {
        DatabaseHelper.getInstance(this).deleteRecordsByOrderId(order_id);

        // Periodic updates stop when no active order is left and location service is enabled.
        if (DatabaseHelper.getInstance(this).fetchOrders(App.getSID()) <= 0) {
            if (LocationUtils.isLocationServiceEnabled(this)) {
                CurrentLocation.getInstance(this).stopPeriodicUpdates("MyElaneSplash");
            }
        }
    }


    /****************
     * callback function for service  request
     **************/
    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        // A null response is ignored and the splash stays as it is. Each block matches a substring
        // of the request URL, and the replies chain: login or fbLogin leads to getPreference,
        // which leads to activeOrderCount.
        if (response != null) {

            // for facebook, the first API invoking is fb_Login
            if (requestUrl.contains("consumers/fbLogin")) {
                Log.d("MyElaneSplash", "fbLogin - get in");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String replyCode = jsonObject.getString("replyCode");
                    // On success, the sid and any token go to Config and the preferences through
                    // apply. A reply without access_token re-saves whatever token Config already
                    // held.
                    if (replyCode.equalsIgnoreCase("success")) {
                        Config.sId = jsonObject.getString("sid");

                        if (jsonObject.has("access_token")) {
                            Config.access_token = jsonObject.getString("access_token");
                            Log.e("MyElaneSplash", "Got token");
                        } else {
                            Log.e("MyElaneSplash", "No access token");
                        }
                        mSetter = mPreferenceSetting.edit();
                        mSetter.putString("sid", Config.sId);
                        mSetter.putString("access_token", Config.access_token);
                        mSetter.apply();
                    }
                    // Any other reply code sends the user to the login screen. A JSONException is
                    // only logged, so the splash stays.
                    if (replyCode.equalsIgnoreCase("success")) {
                        httpService.getPreferenceSetting(false, this);
                    } else {
                        Log.e(TAG, "1 - 2 - 3");
                        Intent i = new Intent(MyElaneSplash.this, MyElaneLogin.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // consumer login
            if (requestUrl.contains("consumers/login")) {
                // Empty defaults make a reply whose replyCode cannot be read fall to the error
                // branch with the generic message.
                String replyCode = "", msg = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Fields are read in order, so a missing later field stops parsing after the
                    // earlier ones are set. For example, replyCode success with no sid still takes
                    // the success branch and keeps the old Config.sId.
                    replyCode = jsonObject.getString("replyCode");
                    msg = jsonObject.getString("replyMsg");

                    Config.sId = jsonObject.getString("sid");
                    if (jsonObject.has("access_token")) {
                        Config.access_token = jsonObject.getString("access_token");
                    }

                    // This local editor shadows the mSetter field.
                    SharedPreferences.Editor mSetter = mPreferenceSetting.edit();
                    mSetter.putString("sid", Config.sId);
                    mSetter.putString("access_token", Config.access_token);
                    mSetter.apply();
                    Log.d("MyElaneLogin_QQ", "SID and token stored");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (replyCode.equalsIgnoreCase("success")) {
                    // Same as notificationAction(key, notification_flag). Without a notification,
                    // key is 0, so nothing opens here and the preference reply continues the
                    // chain.
                    if (notification_flag) {
                        notificationAction(key, true);
                    } else {
                        notificationAction(key, false);
                    }
                    httpService.getPreferenceSetting(true, this);
                } else {
                    // Failure clears isLogged, so the next onResume does not call LoginUser again.
                    // It then shows the server message, or R.string.login_error when the message
                    // is blank, and OK opens the login screen.
                    SharedPreferences.Editor mSetter = mPreferenceSetting.edit();
                    mSetter.putBoolean("isLogged", false);
                    mSetter.commit();
                    final AlertDialog errorDialog;

                    if (msg.trim().isEmpty())
                        errorDialog = AndroidUtils.getDialog(this, "Server problem", this.getString(R.string.login_error), this.getString(R.string.ok), null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goToLoginActivity();
                            }
                        });
                    else
                        errorDialog = AndroidUtils.getDialog(this, "Server problem", msg, getString(R.string.ok), null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goToLoginActivity();
                            }
                        });
                    errorDialog.show();
                }
            }

            // active order count
            if (requestUrl.contains("order/activeOrderCount")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // active_order_count arrives as a string and is parsed to an int, e.g. "2"
                    // gives 2. MainActivity opens only after the count is stored.
                    Config.active_count = Integer.parseInt(jsonObject.getString("active_order_count"));

                    Intent i = new Intent(MyElaneSplash.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } catch (JSONException e) {
                    // A malformed reply shows the login error, and its OK button opens the login
                    // screen.
                    final AlertDialog errorDialog = AndroidUtils.getDialog(this, "Server problem", this.getString(R.string.login_error), this.getString(R.string.ok),
                            null, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goToLoginActivity();

                                }
                            });
                    errorDialog.show();
                }
            }

            if (requestUrl.contains("consumers/getPreference")) {
                try {
                    JSONObject mObject = new JSONObject(response);
                    String replyCode = mObject.getString("replyCode");
                    // On success, the stored name, units, search view, e-mail and home location
                    // are overwritten, including the lat and long saved in onCreate. All writes
                    // use the mSetter field and one commit.
                    if (replyCode.equalsIgnoreCase("success")) {
                        JSONObject jsonObject = mObject.getJSONObject("response");
                        mSetter.putString("firstname", jsonObject.getString("first_name"));
                        String user = jsonObject.getString("first_name") + " " + jsonObject.getString("last_name");
                        Config.USER_NAME = user;
                        mSetter.putString("lastname", jsonObject.getString("last_name"));
                        mSetter.putString("unit_check", jsonObject.getString("units"));
                        mSetter.putString("view_check", jsonObject.getString("default_search"));

                        Config.DEFAULT_RESULT_VIEW = jsonObject.getString("default_search");
                        Config.DEFAULT_DISTANCE = jsonObject.getString("units");
                        mSetter.putString("email", jsonObject.getString("email"));
                        // Any current_location value other than "on", ignoring case, stores false.
                        if (jsonObject.getString("current_location").equalsIgnoreCase("on")) {
                            mSetter.putBoolean("location_check", true);
                            Log.d(TAG, "location_check - true");
                        } else {
                            mSetter.putBoolean("location_check", false);
                            Log.d(TAG, "location_check - false");
                        }
                        JSONObject location = jsonObject.getJSONObject("location");
                        mSetter.putString("home", location.getString("home"));
                        mSetter.putString("zip_code", location.getString("zip_code"));
                        mSetter.putString("lat", location.getString("lat"));
                        mSetter.putString("long", location.getString("long"));

                        mSetter.putString("address", location.getString("address"));
                        mSetter.putString("city", location.getString("city"));
                        mSetter.putString("country", location.getString("country"));
                        mSetter.putString("email_check", location.getString("history_mail"));
                        mSetter.commit();
                    }
                } catch (JSONException e) {
                    // A missing field stops parsing before the commit, so this reply saves nothing
                    // and the user goes to the login screen.
                    e.printStackTrace();
                    goToLoginActivity();
                    return;
                }

                // Runs for any parsed reply code, not only success.
                AndroidUtils.setLatLng(this);
                // With a notification, notificationAction already opened the target screen, so the
                // active count request, whose reply opens MainActivity, is sent only without one.
                if (!notification_flag) {
                    httpService = new HttpServiceElane(this);
                    httpService.getActiveCount(this, false);
                }
            }

        }
    }

    /**
     * A password saved by an older version signs in again. Without one, the session (sid and token)
     * stored at sign-in is used as a login reply would be. With neither, the user goes to the login
     * screen and no request is sent.
     */
    public void LoginUser() {
        String user_name = mPreferenceSetting.getString("username", "");
        String user_pass = mPreferenceSetting.getString("password", "");

        // Both values must be non-empty; a saved username with an empty password falls to the
        // token check.
        if ((!user_name.isEmpty()) && (!user_pass.isEmpty())) {
            httpService.loginConsumer(user_name, user_pass, false, this);
        } else if ((!user_name.isEmpty()) && (!mPreferenceSetting.getString("access_token", "").isEmpty())) {
            // No login request is sent on this path, so the preference reply is the next step,
            // while any pending notification's screen opens now.
            notificationAction(key, notification_flag);
            httpService.getPreferenceSetting(true, this);
        } else {
            goToLoginActivity();
        }


    }

    /**
     * Builds the Facebook login request from profile fields saved under fb_ keys, sending any
     * missing value as an empty string. The reply is handled in the consumers/fbLogin block of
     * onCompleteHttpResponse.
     */
    public void fbLogin() {
        //Retrieve facebook user info
        fname = mPreferenceSetting.getString("fb_fname", "");
        lname = mPreferenceSetting.getString("fb_lname", "");
        email = mPreferenceSetting.getString("fb_email", "");
        birthday = mPreferenceSetting.getString("fb_birthday", "");
        gender = mPreferenceSetting.getString("fb_gender", "");
        pincode = mPreferenceSetting.getString("fb_pincode", "");
        facebook_id = mPreferenceSetting.getString("fb_id", "");

        HashMap<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("facebook_id", facebook_id);
        httpParams.put("email", email);
        httpParams.put("first_name", fname);
        httpParams.put("last_name", lname);
        httpParams.put("gender", gender);
        httpParams.put("zip_code", pincode);
        httpParams.put("dob", birthday);
        httpService.fbLogin(httpParams, false, this);

    }

    // Converting address from latitude and longitude
    private class SettingLocAddress extends AsyncTask<Void, Void, Void> {

        /**
         * Collects every address line except the last, each followed by a comma.
         */
        String add = "";
        List<Address> address;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts as an empty list so the field is never null before the lookup.
            address = new ArrayList<Address>();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Geocodes CurrentLocation's static latitude and longitude, not mLat and mLong, and
            // asks for at most one result.
            Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
            Log.d(TAG, "SettingLocAddress");
            try {

                address = geoCoder.getFromLocation(CurrentLocation.latitude, CurrentLocation.longitude, 1);
                if (address.size() > 0) {
                    // getMaxAddressLineIndex() is the index of the last line
                    int k = address.get(0).getMaxAddressLineIndex();
                    for (int i = 0; i <= k; i++) {
                        if (i == k) {
                            mAddress = address.get(0).getAddressLine(i).trim();
                        } else {
                            add += address.get(0).getAddressLine(i) + ",";
                        }
                    }
                    // Example: for lines "12 Main St" and "Springfield" the last index is 1, so
                    // add is "12 Main St,", mAddress is "Springfield" and Config.origin is "12
                    // Main St,Springfield".
                    Config.origin = add + mAddress;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The result is unused; the task's effect is the Config.origin and mAddress writes
            // made in doInBackground.
            super.onPostExecute(result);
        }
    }
}
