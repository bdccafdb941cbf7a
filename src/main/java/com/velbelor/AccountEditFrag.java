/*
 * Lets the user edit first name, last name and email, with the fields pre-filled from the fragment
 * arguments. The save button hides the keyboard and checks that both names are non-blank. It then
 * writes the values into the "ElanePreference" shared preferences and sends the same values
 * through HttpServiceElane.updateProfile, with this fragment as the callback. When the reply
 * arrives, onCompleteHttpResponse reads replyCode and replyMsg, shows the message on success, and
 * pops the back stack unless JSON parsing throws. The preferences are written before the request
 * goes out, so the stored values change whatever the server answers.
 */
package com.velbelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditFrag extends Fragment implements HttpResponseCallback {
    private View mView;
    private EditText mFirstName,mLastName,mEmail;
    HttpServiceElane httpService;
    private SharedPreferences mPreferenceSetting;
    private SharedPreferences.Editor mSetter;
    InputMethodManager inputManager;

    /**
     * Returns the literal "SUCCESS" or the message for the first missing name. First name is
     * checked before last name, so when both are blank only the first-name message comes back.
     * Email is not checked. Example: first "Ann" and last "  " trims to length 0, giving "Please
     * enter Last Name to continue."
     */
    private String validateAccount() {
        String MSG = "SUCCESS";
        if (mFirstName.getText().toString().trim().length() == 0 || mFirstName.getText().toString().trim().equals("")) {
            MSG = "Please enter First Name to continue.";
        } else if (mLastName.getText().toString().trim().length() == 0 || mLastName.getText().toString().trim().equals("")) {
            MSG = "Please enter Last Name to continue.";
        }
        return MSG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Attach is false because the fragment manager adds the returned view to the container
        // itself.
        mView = inflater.inflate(R.layout.account_edit, container, false);
        ((TextView)mView.findViewById(R.id.titleText)).setText(R.string.account_title);

        mFirstName = (EditText) mView.findViewById(R.id.account_edit_fname);
        mLastName = (EditText) mView.findViewById(R.id.account_edit_lname);
        mEmail = (EditText) mView.findViewById(R.id.account_edit_mail);

        httpService = new HttpServiceElane(getActivity());

        ImageButton saveBtn = (ImageButton) mView.findViewById(R.id.tbRightButton);
        saveBtn.setImageResource(R.mipmap.check);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The message is kept so the else branch can show it as a toast.
                String MSG = validateAccount();
                if (validateAccount().equalsIgnoreCase("SUCCESS")) {
                    // This is the same file and the same keys AccountFrag reads to display the
                    // account; zip_code is stored as empty.
                    mPreferenceSetting = getActivity().getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
                    mSetter = mPreferenceSetting.edit();
                    mSetter.putString("firstname", mFirstName.getText().toString());
                    mSetter.putString("lastname", mLastName.getText().toString());
                    mSetter.putString("zip_code", "");
                    mSetter.putString("email", mEmail.getText().toString());
                    // commit writes synchronously, so the values are saved before the request is
                    // sent.
                    mSetter.commit();

                    HashMap<String, String> httpParams = new HashMap<>();
                    httpParams.put("firstname", mFirstName.getText().toString());
                    httpParams.put("lastname", mLastName.getText().toString());
                    httpParams.put("zip_code", "");
                    httpParams.put("email", mEmail.getText().toString());

                    // The reply is delivered back to this fragment through onCompleteHttpResponse.
                    httpService.updateProfile(httpParams, AccountEditFrag.this);
                } else {
                    Toast.makeText(getActivity(), MSG, Toast.LENGTH_SHORT).show();
                }
            }
        });


        //back
        ImageButton backBtn = (ImageButton) mView.findViewById(R.id.tbLeftButton);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager holding this fragment is AccountFrag's child manager, so popping
                // here also fires AccountFrag's back-stack listener.
                getFragmentManager().popBackStack();
            }
        });

        Button changePwdBtn = (Button) mView.findViewById(R.id.changePasswordBtn);
        changePwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ChangePasswordScreen.class);
                startActivity(i);
            }
        });

        return mView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keys match those AccountFrag puts into the arguments; its "zip" entry is not read here.
        // This runs after onCreateView, so the EditText fields are already bound.
        Bundle argus = getArguments();
        mFirstName.setText(argus.getString("first_name"));
        mLastName.setText(argus.getString("last_name"));
        mEmail.setText(argus.getString("email"));
        inputManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        // With a null response nothing happens and the edit screen stays open.
        if (response != null){
            try {
                JSONObject jsonObject = new JSONObject(response);
                String replyCode =jsonObject.getString("replyCode");
                String replyMsg = jsonObject.getString("replyMsg");
                Log.d("AccountEditFrag", replyCode);
                // The toast appears only for a "success" code; other codes are just logged, yet
                // the screen still pops below.
                if(replyCode.equalsIgnoreCase("success")){
                    Toast.makeText(getActivity(), replyMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // On a parse failure this returns before the pop, leaving the edit screen open.
                return;
            }
            Log.d("AccountEditFrag", requestUrl + " -> " + response);
            // Returning to AccountFrag triggers its listener, which reloads the values saved
            // above.
            getFragmentManager().popBackStack();
        }
    }
}
