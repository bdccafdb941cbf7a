/*
 * Signs a consumer in with email and password or through Facebook, then loads the account's stored
 * preferences and opens the next screen. Every server reply arrives in onCompleteHttpResponse and
 * is dispatched by the request URL it answers, so each step triggers the next. A login or fbLogin
 * reply stores the session values and requests getPreference, and the getPreference reply saves
 * the profile and routes onward. Facebook data comes back through onFacebookDataFetched, which
 * first asks the server whether that Facebook account already exists. Extras read in onCreate
 * decide whether a notification target or the main screen follows a successful login.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.FacebookConnected;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.CustomDialogs;
import com.velbelor.utility.FacebookAppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the typed credentials, the Facebook profile map and the reply fields as instance state,
 * because each asynchronous reply handler reads values set by an earlier step.
 */
@SuppressLint("WorldWriteableFiles")
public class MyElaneLogin extends AppCompatActivity implements FacebookConnected, HttpResponseCallback {


    EditText txtEmail, txtPassword;

    String mUserName, mPassword;

    Button btnLogin, btnTour, btnCreate;

    private LoginButton fbLoginBtn;

    FacebookAppUtils facebookAppUtils;

    private CallbackManager callbackManager;

    /**
     * Notification, key and id come from the launching intent and are read only after
     * getPreference succeeds, to choose the screen to open; LOGIN is the value used when the
     * intent has no extras.
     */
    String Notification = "LOGIN", key = "", id = "";

    SharedPreferences mPreferenceSetting;

    /**
     * replyCode and msg are overwritten by each parsed reply and then read by the success check
     * that follows, so they carry the result from JSON parsing to the branch that acts on it.
     */
    String replyCode = "", msg = "", response = "";

    String first_name = "", last_name = "";

    /**
     * Facebook fields captured in onFacebookDataFetched; reused as the fbLogin request, as the
     * source of the fb_ keys saved after it succeeds, and as the registration extras when the
     * account is new.
     */
    private HashMap<String, String> fbRequestParams;

    public CustomDialogs customDialogs;

    Button fb_login_btn;

    boolean checkFB = false;

    HttpServiceElane httpService;

    private static final String TAG = MyElaneLogin.class.getSimpleName();

    String user;

    TextView forgot_rel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myelane_login);

            httpService = new HttpServiceElane(MyElaneLogin.this);
            customDialogs = new CustomDialogs(MyElaneLogin.this);

            // init must run after setContentView, since findViewById only finds views of the
            // inflated layout.
            init();

            // The SDK is initialised before the callback manager is created, and the hidden
            // LoginButton is wired to that manager so onActivityResult can pass it the Facebook
            // login result.
            FacebookSdk.sdkInitialize(this);
            callbackManager = CallbackManager.Factory.create();
            facebookAppUtils = new FacebookAppUtils(this);
            facebookAppUtils.initFBButton(fbLoginBtn, callbackManager, this);

            Log.d(TAG, "onCreate of MyElaneLogin");

            // If the intent carries no extras, args is null, the first getString throws, and the
            // outer catch falls back to LOGIN with key and id left empty.
            Bundle args = getIntent().getExtras();
            try {
                Notification = args.getString("check");
                key = args.getString("key");

                Log.v("BUNDLE 1", "Notification : " + Notification + " ; key : " + key);

                try {
                    // order_id is used when present, otherwise the value under id; for example,
                    // extras holding only id 42 give id 42. The inner try keeps Notification and
                    // key even if this read fails.
                    id = args.getString("order_id", args.getString("id"));
                    Log.v("BUNDLE 2", "order_id : " + id + " ; key : " + key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Notification = "LOGIN";
                Log.e(e.getMessage() + "", "No Notification found");
            }

            btnLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Connectivity is checked before validation here, so an offline user sees the
                    // network alert even with empty fields.
                    if (AndroidUtils.isOnline(MyElaneLogin.this)) {
                        if (isVaild()) {
                            mUserName = txtEmail.getText().toString();
                            mPassword = txtPassword.getText().toString();

                            // The reply comes back to onCompleteHttpResponse under the
                            // consumers/login URL.
                            httpService.loginConsumer(mUserName,mPassword,true,MyElaneLogin.this);
                        }
                    } else {
                        customDialogs.showNetUnavailableAlert();
                    }
                }
            });

            txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard action validates first and checks connectivity second, the
                    // reverse of the button; returning false leaves the event unconsumed so the
                    // default editor handling still runs.
                    if (isVaild()) {
                        if (!AndroidUtils.isOnline(MyElaneLogin.this)) {
                            customDialogs.showNetUnavailableAlert();
                        } else {
                            mUserName = txtEmail.getText().toString();
                            mPassword = txtPassword.getText().toString();

                            httpService.loginConsumer(mUserName,mPassword,true,MyElaneLogin.this);
                        }
                    }
                    return false;
                }
            });

            btnCreate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Registration replaces this screen, while the tour and forgot-password
                    // screens are stacked on top, so Back returns here from them.
                    Intent intent = new Intent(MyElaneLogin.this, MyElaneRegister.class);
                    startActivity(intent);
                    finish();
                }
            });

            btnTour.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyElaneLogin.this, MyElaneTour.class);
                    startActivity(intent);
                }
            });

            forgot_rel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyElaneLogin.this, ForgotPassword.class);
                    startActivity(intent);
                }
            });

            fb_login_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The visible button triggers the hidden SDK LoginButton only when no Facebook
                    // token is cached; with a cached token it skips the Facebook dialog and goes
                    // straight to fetching profile data.
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    if(accessToken == null){
                        Log.d(TAG, "Access token is null");
                        fbLoginBtn.performClick();
                    } else {
                        Log.d(TAG, "faceBookLoginSuccess");
                        facebookAppUtils.facebookLoginSuccess(accessToken, MyElaneLogin.this);
                    }
                }
            });

            // The preferences are opened at the end of onCreate; every read and write of them
            // happens later, in the server reply handlers.
            if (mPreferenceSetting == null) {
                mPreferenceSetting = getSharedPreferences("ElanePreference", MODE_PRIVATE);
            }
    }

    public void init() {
        txtEmail = (EditText) findViewById(R.id.email_id);
        txtPassword = (EditText) findViewById(R.id.pwd);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnTour = (Button) findViewById(R.id.tour_btn);
        btnCreate = (Button) findViewById(R.id.create_btn);

        forgot_rel = (TextView) findViewById(R.id.forgotPwdCTV);
        fbLoginBtn = (LoginButton) findViewById(R.id.fbLoginBtn);
        fb_login_btn = (Button) findViewById(R.id.fb_login_btn);
    }

    /**
     * Shows at most one error dialog, checking in order for an empty email, an empty password,
     * then the email format; with both fields empty only the username dialog appears. Returns true
     * only when all three checks pass.
     */
    public boolean isVaild() {
        AlertDialog alert = null;
        boolean valid = false;

        if (txtEmail.getText().toString().equals("")) {
            alert = AndroidUtils.getErrorDialog(MyElaneLogin.this, getString(R.string.uname_title),
                    getString(R.string.uname_error), getString(R.string.ok));

            alert.show();
        } else if (txtPassword.getText().toString().equals("")) {
            alert = AndroidUtils.getErrorDialog(MyElaneLogin.this, getString(R.string.pwd_title),
                    getString(R.string.pwd_login_error), getString(R.string.ok));

            alert.show();
        } else if (!AndroidUtils.validEmail(txtEmail.getText().toString())) {
            alert = AndroidUtils.getErrorDialog(MyElaneLogin.this, getString(R.string.emailadd_title),
                    getString(R.string.emailadd_error), getString(R.string.ok));

            alert.show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Single entry point for every server reply; each block tests requestUrl with contains, so a
     * reply is handled by the block whose path fragment appears in its URL.
     */
    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {

        if (requestUrl.contains("consumers/login")) {
            if (response != null) {
            try {
            JSONObject jsonObject = new JSONObject(response);

            replyCode = jsonObject.getString("replyCode");
            msg = jsonObject.getString("replyMsg");
            // getString throws JSONException when sid is missing, which skips storing the session
            // values below.
            Config.sId = jsonObject.getString("sid");

            // Config.access_token is replaced only when the reply carries one, so the value saved
            // below can be one set earlier.
            if(jsonObject.has("access_token"))
                Config.access_token = jsonObject.getString("access_token");

                SharedPreferences.Editor mSetter = mPreferenceSetting.edit();

                mSetter.putString("sid",Config.sId);
                mSetter.putString("access_token", Config.access_token);
                mSetter.apply();

                Log.d(TAG + "_QQ", "SID and token stored");
            } catch (JSONException e) {
            e.printStackTrace();
            }
            }

                // On success the email is saved and isLogged is set, then the preferences request
                // starts; its reply under consumers/getPreference finishes the login.
                if (replyCode.equalsIgnoreCase("success")) {

                    Log.e("SUCCESS STORE", "UNAME/PASS");

                    SharedPreferences.Editor mSetter = mPreferenceSetting.edit();

                    mSetter.putString("username",txtEmail.getText().toString());
                    // The password is not kept: the next start resumes the session stored above.
                    mSetter.remove("password");
                    mSetter.putBoolean("isLogged", true);

                    mSetter.apply();

                    httpService.getPreferenceSetting(true,MyElaneLogin.this);

                } else {
                    // An empty or whitespace-only replyMsg falls back to the generic login_error
                    // text.
                    if (msg.trim().isEmpty()) {
                        customDialogs.showMessageDialog(getString(R.string.login_error), getString(R.string.app_name), null);
                    } else {
                        customDialogs.showMessageDialog(msg, getString(R.string.app_name), null);
                    }
                }
        }

        if (requestUrl.contains("consumers/fbcheck")) {
            Log.d(TAG, "consumers/fbcheck -> " + response);
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // isUserExist 0 sends the Facebook data to registration; any other value logs
                    // in with the same parameter map.
                    if (jsonObject.getString("isUserExist").equalsIgnoreCase("0")) {
                        Log.d(TAG, "user don't exists");
                        doSignupWithFB();
                    } else {
                        Log.d(TAG, "user exists");
                        httpService.fbLogin(fbRequestParams,true,this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

            // A parse failure here shows the error dialog and returns, so the success check below
            // runs only on a freshly parsed replyCode.
            if (requestUrl.contains("consumers/fbLogin") && response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    replyCode = jsonObject.getString("replyCode");

                    Config.sId = jsonObject.getString("sid");

                    if(jsonObject.has("access_token")) {
                        Config.access_token = jsonObject.getString("access_token");

                        Log.e("MyElaneSplash","Got token");
                    }
                    else{
                        Log.e("MyElaneSplash","No access token");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    customDialogs.showMessageDialog(getString(R.string.login_error), getString(R.string.app_name), null);
                    return;
                }

                if (replyCode.equalsIgnoreCase("success")) {
                    SharedPreferences.Editor mSetter = mPreferenceSetting.edit();

                    // Besides the session values, the Facebook id, email and names are saved under
                    // fb_ keys, with fb_check set true.
                    mSetter.putBoolean("fb_check", true);
                    mSetter.putBoolean("isLogged", true);

                    mSetter.putString("sid",Config.sId);
                    mSetter.putString("access_token", Config.access_token);
                    mSetter.putString("fb_id", fbRequestParams.get("facebook_id"));
                    mSetter.putString("fb_email", fbRequestParams.get("email"));
                    mSetter.putString("fb_fname", fbRequestParams.get("first_name"));
                    mSetter.putString("fb_lname", fbRequestParams.get("last_name"));

                    mSetter.apply();

                    httpService.getPreferenceSetting(true, MyElaneLogin.this);
                } else {
                    customDialogs.showMessageDialog(getString(R.string.login_error), getString(R.string.app_name), null);
                }
            }

            // Final step of both login paths: saves the profile and location fields, copies units
            // and default_search into Config, then picks the next screen.
            if (requestUrl.contains("consumers/getPreference")) {
                if (response != null) {
                    try {
                        JSONObject mObject = new JSONObject(response);

                        replyCode = mObject.getString("replyCode");
                        msg = mObject.getString("replyMsg");

                        if (replyCode.equalsIgnoreCase("success")) {
                            JSONObject jsonObject = mObject.getJSONObject("response");

                            SharedPreferences.Editor mSetter = mPreferenceSetting.edit();

                            mSetter.putString("firstname",jsonObject.getString("first_name"));
                            // The display name joins first and last name with one space, so Ana
                            // and Lee give Ana Lee; it is stored in Config.USER_NAME below.
                            user = jsonObject.getString("first_name")+" "+jsonObject.getString("last_name");

                            mSetter.putString("lastname", jsonObject.getString("last_name"));

                            mSetter.putString("unit_check", jsonObject.getString("units"));
                            mSetter.putString("view_check", jsonObject.getString("default_search"));

                            Config.DEFAULT_RESULT_VIEW = jsonObject.getString("default_search");
                            Config.DEFAULT_DISTANCE = jsonObject.getString("units");

                            mSetter.putString("email", jsonObject.getString("email"));

                            // current_location counts as on regardless of case; any other value
                            // stores false.
                            if (jsonObject.getString("current_location").equalsIgnoreCase("on")) {
                                mSetter.putBoolean("location_check", true);
                            } else {
                                mSetter.putBoolean("location_check", false);
                            }

                            JSONObject location = jsonObject.getJSONObject("location");

                            mSetter.putString("home", location.getString("home"));
                            mSetter.putString("zip_code", location.getString("zip_code"));
                            mSetter.putString("lat", location.getString("lat"));
                            mSetter.putString("long", location.getString("long"));
                            mSetter.putString("address", location.getString("address"));
                            mSetter.putString("city", location.getString("city"));
                            mSetter.putString("country", location.getString("country"));
                            // history_mail is read from the location object, not from the
                            // top-level response.
                            mSetter.putString("email_check", location.getString("history_mail"));

                            mSetter.apply();

                            Log.e("LOGIN", "NOTF : " + Notification + " ; key : " + key);

                            Config.USER_NAME = user;

                            // When launched from a notification, key picks the target. LINK_FRAG
                            // or PAYMENT open SettingFragGroup with the key, ORDER and SAVED_ORDER
                            // open OrderActive or OrderSaved with id, ORDER_TIP opens OrderRecent
                            // with order_id, and anything else opens MainActivity. NEW_TASK with
                            // CLEAR_TOP clears activities above an existing instance of the
                            // target.
                            if (Notification.equalsIgnoreCase("NOTIFICATION")) {


                                if (key.equalsIgnoreCase("LINK_FRAG") || key.equalsIgnoreCase("PAYMENT")) {
                                    Intent intent = new Intent(MyElaneLogin.this,
                                            SettingFragGroup.class);
                                    intent.putExtra("key", key);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else if (key.equalsIgnoreCase("ORDER") || key.equalsIgnoreCase("SAVED_ORDER")) {
                                    Intent intent = new Intent(MyElaneLogin.this,
                                            key.equalsIgnoreCase("ORDER") ? OrderActive.class : OrderSaved.class);
                                    intent.putExtra("id", id);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else if (key.equalsIgnoreCase("ORDER_TIP")) {

                                    Intent i = new Intent(MyElaneLogin.this,OrderRecent.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra("order_id",id);

                                    startActivity(i);
                                    finish();
                                } else {
                                    Intent intent = new Intent(MyElaneLogin.this,
                                            MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }

                            } else {
                                // Outside the notification path, setLatLng runs before
                                // MainActivity opens; both branches start MainActivity, and the
                                // checkFB branch first replaces USER_NAME with first_name and
                                // last_name.
                                AndroidUtils.setLatLng(MyElaneLogin.this);

                                if (checkFB) {

                                    Config.USER_NAME = first_name + " " + last_name;

                                    Intent i = new Intent(MyElaneLogin.this,MainActivity.class);
                                    startActivity(i);
                                    finish();

                                } else {
                                    Intent i = new Intent(MyElaneLogin.this,
                                            MainActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        } else {
                            if (msg.trim().isEmpty()) {
                                customDialogs.showMessageDialog(getString(R.string.login_error), getString(R.string.app_name), null);
                            } else {
                                customDialogs.showMessageDialog(msg, getString(R.string.app_name), null);
                            }
                        }
                    } catch (JSONException e) {
                        customDialogs.showMessageDialog(getString(R.string.login_error), getString(R.string.app_name), null);
                        e.printStackTrace();
                    }

                }
            }
        }

    @Override
    public void onFacebookDataFetched(HashMap<String, String> fbRequestParams) {
        Log.d(TAG + "_QQ", "onFacebookDataFetched -> "+fbRequestParams.toString());
        this.fbRequestParams = fbRequestParams;
        httpService.checkFBUserExists(fbRequestParams.get("facebook_id"), this);
    }

    /**
     * Passes the whole Facebook map to registration as a Serializable extra named fbDataHashMap
     * and closes this screen.
     */
    private void doSignupWithFB(){
        Log.d(TAG, "FB SIGNUP !!! ");

        Bundle bundle = new Bundle();
        bundle.putSerializable("fbDataHashMap", fbRequestParams);
        Intent intent = new Intent(MyElaneLogin.this, MyElaneRegister.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
