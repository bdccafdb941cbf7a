/*
 * Shows a linked account's names and email from the fragment arguments and sends only the edited
 * nickname to the server. onCreateView binds the fields and buttons. onActivityCreated, which runs
 * after it, fills the fields and creates the HttpServiceElane that the save button calls, passing
 * this fragment as the callback. The reply arrives in onCompleteHttpResponse, which shows the
 * server's message and, on success, leaves the page by popping the back stack.
 */
package com.velbelor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class is used To edit the user information
 * */
public class LinkedAccountEditFrag extends Fragment implements HttpResponseCallback {

    private View mView;

    private EditText mFirstName, mLastName, mNickname, mEmail;

    /**
     * Account id taken from the "id" argument and sent with every nickname update.
     */
    private String mId;

    private ImageButton account_edt_back_btn;
    /**
     * Null until onActivityCreated, so the save listener relies on that step having run.
     */
    HttpServiceElane httpService;
    InputMethodManager inputManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.link_account_edit, container, false);

        mFirstName = (EditText) mView.findViewById(R.id.account_edit_fname);

        mLastName = (EditText) mView.findViewById(R.id.account_edit_lname);

        mNickname = (EditText) mView.findViewById(R.id.account_nick_name);

        mEmail = (EditText) mView.findViewById(R.id.account_edit_mail);

        account_edt_back_btn=(ImageButton)mView.findViewById(R.id.tbLeftButton);
        account_edt_back_btn.setVisibility(View.VISIBLE);

        // The shared top bar's right button becomes the save button with a check icon.
        ImageButton saveBtn = (ImageButton) mView.findViewById(R.id.tbRightButton);
        saveBtn.setImageResource(R.mipmap.check);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //get input method to hide keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard through the tapped button's window token before sending.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The nickname is trimmed, so "  Sam " is sent as "Sam". The first name, last name
                // and email fields are not sent.
                httpService.sendNickName(mId,mNickname.getText().toString().trim(),LinkedAccountEditFrag.this);
            }
        });
        account_edt_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // getArguments must have been set by whoever created this fragment; otherwise args is null
        // and this line throws.
        mId = args.getString("id");

        mFirstName.setText(args.getString("first_name"));

        mLastName.setText(args.getString("last_name"));

        mNickname.setText(args.getString("nickname"));

        mEmail.setText(args.getString("email"));
        inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        httpService= new HttpServiceElane(getActivity());
    }


    @Override
    public void onCompleteHttpResponse(String response, String reqUrl) {
        // A null response, or one that comes after the page was left, is dropped. Only replies
        // whose URL contains "users/sendnickName" are handled.
        if(response!=null && isAdded()) {
            if (reqUrl.contains("users/sendnickName")) {
                String replyCode, replyMessage;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws JSONException when either key is missing. The catch below
                    // only prints it, so no message is shown.
                    replyCode=jsonObject.getString("replyCode");
                    replyMessage=jsonObject.getString("replyMsg");
                    // The code is compared without case, so "Success" and "SUCCESS" both count.
                    if(replyCode.equalsIgnoreCase("success")){
                        Toast.makeText(getActivity(),replyMessage,Toast.LENGTH_SHORT).show();
                        getFragmentManager().popBackStack();
					}else{
						Toast.makeText(getActivity(),replyMessage,Toast.LENGTH_SHORT).show();
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
