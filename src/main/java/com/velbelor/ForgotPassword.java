/*
 * Screen for requesting a password reset by email. The submit handler first checks the email
 * format, then connectivity, and only then calls HttpServiceElane.forgotPassword with this
 * activity as callback. onCompleteHttpResponse reads "replyCode" and "replyMsg": on "success" it
 * shows a confirmation whose OK button closes the screen, and otherwise it shows the server's
 * message in an error dialog.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity implements HttpResponseCallback {
    Button btnSubmit;
    EditText txtEmail;
    ProgressDialog dialog;
    HttpServiceElane httpService;
    String msg, response, replyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        btnSubmit = (Button) findViewById(R.id.ok_btn);
        txtEmail = (EditText) findViewById(R.id.email_id);
        this.httpService = new HttpServiceElane(this);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A bad email only shows a toast; the network check and request happen only for a
                // valid address.
                if (AndroidUtils.validEmail(txtEmail.getText().toString())) {
                    if (!AndroidUtils.isOnline(ForgotPassword.this)) {
                        AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(ForgotPassword.this);
                        dialog.show();
                    } else {
                        httpService.forgotPassword(txtEmail.getText().toString(), ForgotPassword.this);
                    }
                } else {
                    Toast.makeText(ForgotPassword.this,
                            ForgotPassword.this.getResources().getString(R.string.emailadd_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Both alert overloads build a non-cancelable dialog whose only button dismisses it; this one
     * also sets a title.
     */
    public void alert(String msg, String title) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    public void alert(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        // A null response is ignored and no dialog appears.
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getString throws if a key is missing, and that path returns before any dialog is
                // shown.
                replyCode = jsonObject.getString("replyCode");
                msg = jsonObject.getString("replyMsg");

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            Log.d("OrderSaved", requestUrl + " -> " + response);

            // Unlike FeedBackFrag, this match is case-sensitive, so "Success" would go to the
            // error branch.
            if (replyCode.equals("success")) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(getResources().getString(R.string.forgot_txt_success));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                dialog.show();
            } else {
                alert(msg, "Error");
            }
        }
    }

}
