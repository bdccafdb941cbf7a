/*
 * Collects an email address on a screen, checks it against a local pattern, then sends it through
 * HttpServiceElane.addLinkRequest with this fragment as the callback. Both the toolbar check
 * button and the keyboard GO action run the same check and send path. The result comes back in
 * onCompleteHttpResponse, which shows the server's reply message and leaves the screen only on
 * success.
 */
package com.velbelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAccountFrag extends Fragment implements TextView.OnEditorActionListener, HttpResponseCallback {

	private View mView;
	private EditText mLoginEdit;
	private ImageButton mSaveBtn,  mBackButton;

	HttpServiceElane httpService;

	ProgressDialog pDialog;

	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
					+ "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
					+ "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout's toolbar buttons are made visible here because this screen uses both the
		// back and the check button.
		mView = inflater.inflate(R.layout.new_account, container, false);

		mLoginEdit = (EditText) mView.findViewById(R.id.new_account_email);
		mSaveBtn = (ImageButton) mView.findViewById(R.id.tbRightButton);
		mSaveBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setImageResource(R.mipmap.check);
		mBackButton = (ImageButton) mView.findViewById(R.id.tbLeftButton);
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		mLoginEdit.setOnEditorActionListener(this);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The service and the save handler are set up here, once the fragment is attached to an
		// activity, because HttpServiceElane is built from getActivity().
		httpService = new HttpServiceElane(getActivity());

		pDialog = new ProgressDialog(getActivity());

		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Empty input and input that fails the pattern get the same toast, and no request
				// is sent in either case.
				if (mLoginEdit.getText().toString().length() > 0) {
					if (!validEmail(mLoginEdit.getText().toString())) {
						Toast.makeText(getActivity(), getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
					} else {
						String mail = mLoginEdit.getText().toString();
						httpService.addLinkRequest(mail, NewAccountFrag.this);
					}
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	public boolean validEmail(String email) {
		Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(email);
		return matcher.matches();

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the GO action is consumed; returning false for other actions leaves them to the
		// default editor handling.
		if (actionId == EditorInfo.IME_ACTION_GO) {
			if (mLoginEdit.getText().toString().length() > 0) {
				if (!validEmail(mLoginEdit.getText().toString())) {
					Toast.makeText(getActivity(), getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
				} else {
					String mail = mLoginEdit.getText().toString();

					httpService.addLinkRequest(mail, NewAccountFrag.this);
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
			}

			// The keyboard is hidden after GO whether or not the address was valid.
			hideSoftKeyboard();

			handled = true;

		}
		return handled;
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mLoginEdit.getWindowToken(), 0);
	}

	@Override
	public void onCompleteHttpResponse(String response, String requestUrl) {
		
		// Null responses, replies to other request URLs and replies that come after the page was
		// left are ignored.
		if (null == response || !requestUrl.contains("users/addLinkRequest") || !isAdded()){
			return;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(response);

			// getString throws JSONException if either key is missing, so a reply without both
			// keys shows no toast and is only logged.
			String replyCode = jsonObject.getString("replyCode"), replyMsg = jsonObject
					.getString("replyMsg");

			Toast.makeText(getActivity(), replyMsg, Toast.LENGTH_SHORT).show();

			// Any reply code other than "success", compared ignoring case, keeps the user on this
			// screen with the server's message shown.
			if (replyCode.equalsIgnoreCase("success")) {

				FragmentManager fm = getFragmentManager();

				fm.popBackStack();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
