/*
 * Lets the user change the account password by checking three fields locally and then sending the
 * current and new passwords through HttpServiceElane. The toolbar check button and the change
 * password button share one click listener, so both run the same validation and request. The
 * reply's message is toasted whatever its code, and only a success reply clears a saved password
 * from preferences and closes the screen.
 */
package com.velbelor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordScreen extends AppCompatActivity implements HttpResponseCallback {
    private static final String TAG = "ChangePasswordScreen";
    HttpServiceElane httpService;
    private EditText mCurrentPwd, mNewPwd, mConfirmPwd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_screen);

        TextView title = (TextView) findViewById(R.id.titleText);
        Log.d(TAG, "onCreate -> " + title.toString());
        title.setText(R.string.change_password);

        httpService = new HttpServiceElane(this);

        mCurrentPwd = (EditText) findViewById(R.id.current_pwd);
        mNewPwd = (EditText) findViewById(R.id.new_pwd);
        mConfirmPwd = (EditText) findViewById(R.id.confirm_new_pwd);

        ImageButton saveBtn = (ImageButton) findViewById(R.id.tbRightButton);
        saveBtn.setImageResource(R.mipmap.check);
        saveBtn.setVisibility(View.VISIBLE);

        // Sends changePassword only when checkValidity returns success, and otherwise toasts its
        // message.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msg = checkValidity();
                if (msg.equalsIgnoreCase("success")) {
                    // Sends the untrimmed field text, while checkValidity compared trimmed text;
                    // e.g. a new password "abc " with confirmation "abc" passes the match check,
                    // and "abc " is sent.
                    httpService.changePassword(mCurrentPwd.getText().toString(), mNewPwd.getText().toString(), ChangePasswordScreen.this);
                } else {
                    Toast.makeText(ChangePasswordScreen.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        };

        saveBtn.setOnClickListener(listener);

        Button ch_password = (Button) findViewById(R.id.changePasswordBtn);

        ch_password.setOnClickListener(listener);

        ImageButton backBtn = (ImageButton) findViewById(R.id.tbLeftButton);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns success or the first problem found: an empty current, new or confirmation field,
     * then a new password that differs from its confirmation. Each test trims first, so a field
     * holding only spaces counts as empty.
     */
    private String checkValidity() {

        String msg = "success";

        if (mCurrentPwd.getText().toString().trim().equals("")) {
            msg = getResources().getString(R.string.current_password_error);
        } else if (mNewPwd.getText().toString().trim().equals("")) {
            msg = getResources().getString(R.string.new_password_error);
        } else if (mConfirmPwd.getText().toString().trim().equals("")) {
            msg = getResources().getString(R.string.c_new_password_error);
        } else if (!mConfirmPwd.getText().toString().trim().equals(mNewPwd.getText().toString().trim())) {
            msg = getResources().getString(R.string.password_matching_error);
        }
        return msg;
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        // A null response does nothing; a JSONException, including one from a missing replyCode or
        // replyMsg, is only printed.
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String replyCode = jsonObject.getString("replyCode");
                String replyMsg = jsonObject.getString("replyMsg");
                Log.d(TAG, replyCode);
                Toast.makeText(ChangePasswordScreen.this, replyMsg, Toast.LENGTH_LONG).show();
                // The code is compared ignoring case, so Success also closes the screen.
                if (replyCode.equalsIgnoreCase("success")) {
                    // No password is kept; one saved earlier is now wrong, so the next start resumes the session.
                    getSharedPreferences("ElanePreference", MODE_PRIVATE).edit().remove("password").commit();
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
