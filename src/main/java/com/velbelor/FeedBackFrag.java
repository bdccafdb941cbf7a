/*
 * Screen that sends a merchant name and city to the server as feedback, and can also open a mail
 * chooser addressed to the feedback address. onCreate wires the buttons; the send button passes
 * the URL-encoded text to HttpServiceElane.SendFeedBack with this activity as callback, and
 * onCompleteHttpResponse handles the reply. On a success reply both fields are cleared and the
 * server's message is shown in a toast. A saved radius is read from preferences into a field.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("WorldReadableFiles") public class FeedBackFrag extends AppCompatActivity implements HttpResponseCallback {

	Button mSend;
	ImageButton mBackSetting;
	ProgressDialog pDialog;
	SharedPreferences mPreferenceSetting;
	String radius = "20";
	String merchantName;
	/**
	 * Static, so its value is shared by every instance of this screen and outlives any one of
	 * them.
	 */
	static int cur_pos = -1;
	private EditText mMerchantNameEdt, mMerchantCity;
	private LinearLayout mMainLayout;
	ImageButton mFeedbackMail;
	HttpServiceElane httpService;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		httpService = new HttpServiceElane(this);
		TextView mTitleName = (TextView) findViewById(R.id.titleText);
		mTitleName.setText(R.string.feedback_top_title);
		mSend = (Button) findViewById(R.id.feedback_send);
		mMerchantNameEdt = (EditText) findViewById(R.id.feedback_edit_merchant);
		mMerchantCity = (EditText) findViewById(R.id.feedback_edit_city);
		mMainLayout = (LinearLayout) findViewById(R.id.feedback_mai_layout);
		mBackSetting = (ImageButton) findViewById(R.id.tbLeftButton);
		mBackSetting.setVisibility(View.VISIBLE);
		try {
			// Missing extras or a missing "view" key throw here and land in the catch, so the back
			// button is hidden only when "view" equals "feedback" ignoring case.
			if (getIntent().getExtras().getString("view").equalsIgnoreCase("feedback")) {
				mBackSetting.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			mBackSetting.setVisibility(View.VISIBLE);
		}

		mBackSetting.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				finish();
			}
		});
		try {
			// The field starts null for each new activity, so this runs once per onCreate; radius
			// stays "20" when no "feed_radius" is saved.
			if (mPreferenceSetting == null) {
				mPreferenceSetting = getSharedPreferences("ElanePreference", MODE_PRIVATE);
				radius = mPreferenceSetting.getString("feed_radius", "20");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		pDialog = new ProgressDialog(FeedBackFrag.this);

		mFeedbackMail = (ImageButton) findViewById(R.id.feedback_email);

		mFeedbackMail.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View arg0) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				// The recipient comes from a string resource; subject and body are left for the
				// user to fill in.
				String aEmailList[] = { getResources().getString(R.string.feedback_email) };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
			}
		});

		mSend.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View arg0) {
				// With an empty name, feedback is sent only when cur_pos is above 0, otherwise an
				// error toast is shown; a non-empty name is always sent.
				if (mMerchantNameEdt.getText().length() <= 0) {
					if (cur_pos > 0) {
						merchantName = mMerchantNameEdt.getText().toString();
						String MerchantCity = mMerchantCity.getText().toString();
						// Each value is escaped for the URL path: "New York" becomes "New%20York".
						httpService.SendFeedBack(Uri.encode(merchantName),
								Uri.encode(MerchantCity), FeedBackFrag.this);
					} else {
						Toast.makeText(FeedBackFrag.this, R.string.feedback_error, Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.e("####", "" + mMerchantNameEdt.getText().length());
					merchantName = mMerchantNameEdt.getText().toString();
					String MerchantCity = mMerchantCity.getText().toString();
					httpService.SendFeedBack(Uri.encode(merchantName),
							Uri.encode(MerchantCity), FeedBackFrag.this);

				}
			}
		});

	}

	@Override public void onCompleteHttpResponse(String response, String requestUrl) {
		String message = "";
		String reply = "";
		// Replies for other request URLs are ignored, so only the feedback call is handled here.
		if (response != null && requestUrl.contains("merchants/feedback")) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				message = jsonObject.getString("replyCode");
				reply = jsonObject.getString("replyMsg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If parsing failed, message is still "" and nothing is shown; a non-success reply
			// also ends silently, leaving the fields filled.
			if (message.equalsIgnoreCase(Config.SUCCESS)) {
				mMerchantNameEdt.setText("");
				mMerchantCity.setText("");
				Toast.makeText(this, reply, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
