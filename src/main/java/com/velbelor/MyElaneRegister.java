/*
 * Account registration screen: the user either types name, email and password, or has them
 * prefilled from Facebook data, and the screen then creates the account and signs the user in. The
 * register button runs isValid, checks that the device is online, shows the terms dialog and then
 * the data-plan dialog, and finally sends either a plain signup or a Facebook registration
 * request. Every server reply arrives in onCompleteHttpResponse, which picks its branch by a
 * substring of the request URL. A register or fbLogin reply saves the sid and access token, a
 * preference request follows, and its reply fills the "ElanePreference" store and opens
 * MainActivity. On the Facebook path, populateDataInViews and onFacebookDataFetched share
 * signUpFB, facebook_id and fbRequestParams with the request and response code, and init must run
 * first because every branch writes through mSetter.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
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
 *
 * MYeLANE REGISTRATION ACTIVITY
 *
 */

@SuppressLint({ "WorldWriteableFiles", "NewApi" })
public class MyElaneRegister extends AppCompatActivity implements FacebookConnected,HttpResponseCallback {
    // Built in onCreate with this activity; every request below names this activity as the
    // HttpResponseCallback that receives the reply.
    HttpServiceElane httpService;
    ProgressDialog dialog;
    Button btnLogin,fbRegisterBtn;
    private LoginButton fbRegisterLoginBtn;
    EditText fname, lname, email_add, password, cpassword,c_email_add;
    CustomDialogs customDialogs;
    ImageView checkTerms;
    // Display name ("first last") built from the preference reply and copied into
    // Config.USER_NAME.
    String user;
    String gender = "", dob = "";
    public static final int DATE_DIALOG_ID = 0;
    FacebookAppUtils facebookAppUtils;
    private CallbackManager callbackManager;
    private HashMap<String, String> fbRequestParams;
    String facebook_id = "";
    String first_name = "";
    String last_name = "";
    String email_id = "";
    String fb_gender = "";
    String birthday = "";
    String pincode = "";
    boolean checkFB = false;
    // Set when Facebook data arrives, either from the launch extras or from onFacebookDataFetched.
    // It makes the Proceed button call fbRegister instead of consumerSignup, and it makes the
    // final step also store the fb_* keys.
    boolean signUpFB=false;
    String userExist="0";
    private String android_id;
    // replyCode and msg are overwritten by each reply; msg keeps "Error" only until the first
    // reply is parsed.
    String register_url="",replyCode="",msg="Error",response;
    Handler mHandler;
    public static final String[] PERMS = new String[]{"email",
            "user_about_me", "user_birthday", "offline_access",
            "publish_stream", "publish_checkins"};
    String isRegister;
    SharedPreferences mPreferenceSetting;
    // One editor is shared by all response branches, so values put in one branch stay pending
    // until the next commit.
    SharedPreferences.Editor mSetter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_elane_register);
        httpService=new HttpServiceElane(MyElaneRegister.this);
        customDialogs=new CustomDialogs(this);
        TextView titleView=(TextView)findViewById(R.id.titleText);
        titleView.setText(R.string.newaccount_top_title);

        ImageButton btnBack=(ImageButton)findViewById(R.id.tbLeftButton);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // init must run before the listeners below are attached, because btnLogin, fbRegisterBtn
        // and fbRegisterLoginBtn stay null until it looks them up.
        init();
        mHandler = new Handler();
        // The device id is later sent in the signup request under the "udid" key.
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        /**register button click listener*/
        btnLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is sent unless every field passes. Validation stops at the first failing
                // field and shows its alert, and only after that is the network checked.
                if (isValid()) {
                    if (!AndroidUtils.isOnline(MyElaneRegister.this)) {
                        AlertDialog errorDialog= AndroidUtils.getNetUnvailableAlert(MyElaneRegister.this);
                        errorDialog.show();
                    } else {
                        showCustomDialog();
                    }
                }
            }
        });

        /**Call back manager for facebook**/
        callbackManager = CallbackManager.Factory.create();
        //For facebook initialization
        facebookAppUtils = new FacebookAppUtils(MyElaneRegister.this);
        // Wires the Facebook LoginButton to the callback manager, with this activity as the
        // FacebookConnected listener whose onFacebookDataFetched receives the fetched profile.
        facebookAppUtils.initFBButton(fbRegisterLoginBtn,callbackManager,this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A caller can pass Facebook data as a serialized HashMap. populateDataInViews reads
            // the "first_name", "last_name" and "email" keys from it and calls isEmpty on each, so
            // all three must be present.
            if (extras.containsKey("fbDataHashMap")) {
                // Facebook data handed over by the caller
                signUpFB=true;
                HashMap<String,String> fbDataMap = (HashMap<String,String>) extras.getSerializable("fbDataHashMap");
                facebook_id = fbDataMap.get("facebook_id");
                populateDataInViews(fbDataMap);
            }
        }

        fbRegisterBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                // If no Facebook token exists yet, clicking the LoginButton starts the Facebook
                // login. Otherwise the current token goes straight to facebookLoginSuccess and the
                // login screen is skipped.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken == null) {
                    //Not logged in yet
                    fbRegisterLoginBtn.performClick();
                }else{
                    facebookAppUtils.facebookLoginSuccess(accessToken,MyElaneRegister.this);
                }
            }
        });
    }
    /**
     * initializing the fields
     */
    public void init() {
        fname = (EditText) findViewById(R.id.fname);
        lname = (EditText) findViewById(R.id.lname);
        password = (EditText) findViewById(R.id.pwd);
        cpassword = (EditText) findViewById(R.id.cpwd);
        email_add = (EditText) findViewById(R.id.email_idET);
        c_email_add=(EditText)findViewById(R.id.c_email_idET);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        fbRegisterBtn = (Button) findViewById(R.id.fbRegisterBtn);
        fbRegisterLoginBtn = (LoginButton)findViewById(R.id.fbRegisterLoginBtn);
        // The preferences and their editor are opened only once, so calling init again keeps the
        // same editor and its pending edits.
        if(mPreferenceSetting==null){
            mPreferenceSetting = getSharedPreferences("ElanePreference", MODE_PRIVATE);
            mSetter=mPreferenceSetting.edit();
        }
    }
    @Override
    public void onBackPressed() {
        // Back opens the login screen before super finishes this one.
        Intent i=new Intent(MyElaneRegister.this,MyElaneLogin.class);
        startActivity(i);
        super.onBackPressed();
    }

    public boolean isValid() {
        boolean valid = false;
        {
            if (fname.getText().toString().trim().equals("")) {
                alert(R.string.fname_error,R.string.fname_title);
            } else if (lname.getText().toString().trim().equals("")) {
                alert(R.string.lname_error,R.string.lname_title);
            } else if(email_add.getText().toString().trim().equals("")){
                alert(R.string.email_error,R.string.email_title);
            } else if (!AndroidUtils.validEmail(email_add.getText().toString())) {
                alert(R.string.emailadd_error,R.string.emailadd_title);
            } else if (!email_add.getText().toString().equals(c_email_add.getText().toString())){
                alert(R.string.email_match_error,R.string.email_match_title);
            }
            else if (password.getText().toString().trim().equals("")) {
                alert(R.string.pwd_error,R.string.pwd_title);
            } else if (cpassword.getText().toString().trim().equals("")) {
                alert(R.string.cpwd_error,R.string.cpwd_title);
            } else if (!cpassword.getText().toString().equals(password.getText().toString())) {
                alert(R.string.pwd_match_error,R.string.pwd_match_title);
            }
            else{
                valid = true;
            }
        }
        return valid;
    }

    // Both arguments are string resource ids. The dialog cannot be cancelled by back or an outside
    // tap, so only OK closes it.
    public void alert(int msg,int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.ok) ,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    // Full-screen terms dialog. Accept closes it and moves on to the data-plan confirmation, while
    // Decline only closes it and sends nothing.
    private void showCustomDialog() {
        final Dialog mDialog= new Dialog(MyElaneRegister.this, R.style.full_screen_dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.custom_dialog);
        TextView title=(TextView)mDialog.findViewById(R.id.title_text);
        WebView web=(WebView) mDialog.findViewById(R.id.webView);
        ImageButton rightBtn=(ImageButton)mDialog.findViewById(R.id.top_right_btn);
        ImageButton leftBtn=(ImageButton)mDialog.findViewById(R.id.top_back_btn);

        ImageButton accept_btn=(ImageButton)mDialog.findViewById(R.id.accept_btn);
        ImageButton decline_btn=(ImageButton)mDialog.findViewById(R.id.decline_btn);
        rightBtn.setVisibility(View.GONE);
        leftBtn.setVisibility(View.GONE);
        title.setText(R.string.accept_text2);
        // With a WebViewClient set, links followed inside the terms page load in this WebView
        // instead of opening a browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl("http://www.terms-host.example/terms");
        accept_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDialog.dismiss();
                showDialogForDataPlan();
            }
        });
        decline_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }
    // Second confirmation. Only Proceed builds and sends the registration request, and Cancel
    // leaves the form as it is.
    private void showDialogForDataPlan(){
        AlertDialog.Builder builder_info = new AlertDialog.Builder(this);
        builder_info.setTitle(getResources().getString(R.string.important));
        builder_info.setMessage(getResources().getString(R.string.data_plan_required));

        builder_info.setCancelable(false);
        builder_info.setPositiveButton(getResources().getString(R.string.Proceed) , new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // gender, zip_code and dob go out as empty strings, and the udid is the device id
                // read in onCreate.
                HashMap<String, String> params=new HashMap<>();
                final String myEmail = email_add.getText().toString();
                final String myFirstName = fname.getText().toString();
                final String myLastName = lname.getText().toString();
                final String myPassword = password.getText().toString();
                params.put("email",myEmail);
                params.put("first_name",myFirstName);
                params.put("last_name",myLastName);
                params.put("password",myPassword);
                params.put("gender","");
                params.put("udid",android_id);
                params.put("zip_code","");
                params.put("dob","");

                // The Facebook path sends the same fields plus facebook_id to fbRegister.
                if(!signUpFB) {
                    httpService.consumerSignup(params, MyElaneRegister.this);
                }
                else{
                    params.put("facebook_id",facebook_id);
                    httpService.fbRegister(params,MyElaneRegister.this);
                }
            }
        });

        builder_info.setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder_info.show();
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        try {
            if (response != null) {
                JSONObject mObject=new JSONObject(response);
                replyCode=mObject.getString("replyCode");
                msg=mObject.getString("replyMsg");
                Log.d("MyElaneRegister_QQ",requestUrl);

                if(replyCode.equalsIgnoreCase("success")){

                    // Signup success stores the session. If the reply has no access_token, the
                    // token already held in Config is the one saved. getPreferenceSetting then
                    // starts the request whose reply is handled in the getPreference branch.
                    if(requestUrl.contains("consumers/register")) {
                        Config.sId=mObject.getString("sid");
                        mSetter.putString("sid", Config.sId);
                        if(mObject.has("access_token"))
                            Config.access_token=mObject.getString("access_token");
                        mSetter.putString("access_token", Config.access_token);
                        mSetter.putBoolean("isLogged", true);
                        mSetter.commit();
                        httpService.getPreferenceSetting(true,this);
                    }
                    // Facebook existence check. When isUserExist is "1", the saved Facebook data
                    // is used to log in directly. For any other value nothing happens and the user
                    // finishes the form. A missing key is caught here, so no dialog is shown.
                    if(requestUrl.contains("consumers/fbcheck")) {
                        Log.d("MyElaneLogin", "consumers/fbcheck -> " + response);
                        try {
                            String userExist = mObject.getString("isUserExist");
                            if (userExist.equalsIgnoreCase("1"))
                                httpService.fbLogin(fbRequestParams,true,this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Handled like signup success: the session is stored, then the preference
                    // request starts.
                    if(requestUrl.contains("consumers/fbLogin")) {
                        Config.sId=mObject.getString("sid");
                        mSetter.putBoolean("isLogged", true);
                        mSetter.putString("sid", Config.sId);
                        if(mObject.has("access_token"))
                            Config.access_token=mObject.getString("access_token");
                        mSetter.putString("access_token", Config.access_token);
                        mSetter.commit();
                        httpService.getPreferenceSetting(true,this);
                    }
                    // Final step of every path. Profile, units, default view and location settings
                    // are copied into preferences and Config, and then MainActivity opens.
                    if(requestUrl.contains("consumers/getPreference")) {
                        JSONObject jsonObject=mObject.getJSONObject("response");
                        Log.d("MyElaneRegister_QQ",jsonObject.getString("first_name"));
                        mSetter.putString("firstname", jsonObject.getString("first_name"));
                        user = jsonObject.getString("first_name") + " " + jsonObject.getString("last_name");
                        mSetter.putString("lastname", jsonObject.getString("last_name"));
                        mSetter.putString("unit_check", jsonObject.getString("units"));
                        mSetter.putString("view_check",jsonObject.getString("default_search"));
                        Config.DEFAULT_RESULT_VIEW=jsonObject.getString("default_search");
                        Config.DEFAULT_DISTANCE=jsonObject.getString("units");
                        mSetter.putString("email", jsonObject.getString("email"));
                        // location_check is true only when current_location is "on", ignoring
                        // case; any other value stores false.
                        if(jsonObject.getString("current_location").equalsIgnoreCase("on"))
                            mSetter.putBoolean("location_check", true);
                        else
                            mSetter.putBoolean("location_check", false);
                        JSONObject location=jsonObject.getJSONObject("location");
                        mSetter.putString("home", location.getString("home"));
                        mSetter.putString("zip_code",location.getString("zip_code"));
                        mSetter.putString("lat",location.getString("lat"));
                        mSetter.putString("long",location.getString("long"));
                        mSetter.putString("address",location.getString("address"));
                        mSetter.putString("city",location.getString("city"));
                        mSetter.putString("country",location.getString("country"));
                        mSetter.putString("email_check", location.getString("history_mail"));
                        mSetter.commit();

                        Config.USER_NAME=user;
                        // The saved username is the email field's text, which is either typed or
                        // prefilled from Facebook.
                        mSetter.putString("username", email_add.getText().toString());
                        // The password is not kept: the next start resumes the session stored above.
                        mSetter.remove("password");
                        mSetter.putBoolean("isLogged", true);
                        mSetter.commit();
                        Intent i=new Intent(MyElaneRegister.this,MainActivity.class);
                        // Facebook sign-ups also record the Facebook id and profile. Birthday,
                        // gender and pincode are stored as empty strings.
                        if(signUpFB){
                            mSetter.putBoolean("fb_check", true);
                            mSetter.putString("fb_id",facebook_id );
                            mSetter.putString("fb_email",jsonObject.getString("email") );
                            mSetter.putString("fb_fname",jsonObject.getString("first_name") );
                            mSetter.putString("fb_lname",jsonObject.getString("last_name") );
                            mSetter.putString("fb_birthday", "");
                            mSetter.putString("fb_gender", "");
                            mSetter.putString("fb_pincode", "");
                            mSetter.commit();
                        }
                        // CLEAR_TOP together with finish() means this screen does not stay behind
                        // MainActivity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }
                else{

                    // A blank or whitespace-only server message is replaced by the generic
                    // login_error text; otherwise the server's own message is shown.
                    if(msg.trim().isEmpty()) {
                        customDialogs.showMessageDialog(getString(R.string.login_error), getString(R.string.app_name), null);
                    }
                    else {
                        customDialogs.showMessageDialog(msg, getString(R.string.app_name), null);
                    }
                }
            }
        } catch (JSONException e) {
            customDialogs.showMessageDialog(getString(R.string.login_error), getString(R.string.app_name), null);
            e.printStackTrace();
        }

    }
    private void populateDataInViews(HashMap<String,String> inputParams){
        fbRequestParams = inputParams;
        boolean allset = true;
        Log.d("MyElaneRegister", inputParams.toString());
        fname.setText(inputParams.get("first_name"));
        if(!inputParams.get("first_name").isEmpty())
            fname.setEnabled(false);
        else
            allset = false;
        lname.setText(inputParams.get("last_name"));
        if(!inputParams.get("last_name").isEmpty())
            lname.setEnabled(false);
        else
            allset = false;
        email_add.setText(inputParams.get("email"));
        c_email_add.setText(inputParams.get("email"));
        if(!inputParams.get("email").isEmpty()){
            email_add.setEnabled(false);
            c_email_add.setEnabled(false);
        }
        else
            allset = false;

        TextView infoView = (TextView) findViewById(R.id.fb_text);
        infoView.setVisibility(View.VISIBLE);
        if(allset){
            infoView.setText(R.string.fb_text_all);
        }
        else if(inputParams.get("first_name").isEmpty() && inputParams.get("last_name").isEmpty()
                && inputParams.get("email").isEmpty()){
            infoView.setText(R.string.fb_text_none);
        }
        else{
            infoView.setText(R.string.fb_text_part);
        }
    }
    @Override
    public void onFacebookDataFetched(HashMap<String,String> fbRequestParams) {
        populateDataInViews(fbRequestParams);
        signUpFB=true;
        facebook_id = fbRequestParams.get("facebook_id");
        httpService.checkFBUserExists(fbRequestParams.get("facebook_id"), this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Forwards the result so the Facebook SDK can finish its login flow and run the callbacks
        // registered through callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
