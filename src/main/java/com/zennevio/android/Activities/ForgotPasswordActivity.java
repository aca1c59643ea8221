/*
 * Sends a password-reset request for a mobile number. init wires the toolbar's back arrow and the
 * submit button to execute. execute checks the number and, when a connection is reported, calls
 * ForgotPassword. That method posts {"mobile": ...} to the FORGOTPASSWORD endpoint and reads a
 * reply holding an integer code and a message. Code 200 shows the message as a toast and closes
 * the screen; any other code keeps the user here and shows the message in an alert.
 */
package com.zennevio.android.Activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppUtils;

import org.json.JSONObject;

/** Asks the server to reset the password of the account with the given mobile number. */
public class ForgotPasswordActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        init();
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Forgot Password");
            toolbar.setTitleTextColor(Color.WHITE);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mobile = (EditText) findViewById(R.id.mobile);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execute();
            }
        });
    }

    private void execute() {
        String mobile_str = mobile.getText().toString();
        // After the empty check, only the length is tested. "98765" fails, while any entry of
        // exactly 10 characters reaches the server.
        if (mobile_str.isEmpty()) {
            mobile.setError("Enter Mobile number");
            mobile.requestFocus();
        } else if (mobile_str.length() != 10) {
            mobile.setError("Enter valid mobile number");
            mobile.requestFocus();
        } else {
            AppUtils.hidekeyboard(ForgotPasswordActivity.this, mobile);
            if (AppUtils.isConnectingToInternet(getApplicationContext()))
                ForgotPassword(mobile_str);
            else
                AppUtils.Nointernetalert(ForgotPasswordActivity.this);
        }
    }

    private void ForgotPassword(String mobile_str) {
        // The dialog cannot be cancelled by the user and is dismissed only when the reply callback
        // runs.
        final ProgressDialog pd = new ProgressDialog(ForgotPasswordActivity.this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();
        try {
            JSONObject json = new JSONObject();
            json.put("mobile", mobile_str);
            ServerConnector serverConnector = new ServerConnector(ForgotPasswordActivity.this, json.toString());
            serverConnector.setDataDowmloadListner(new ServerConnector.onAsyncTaskComplete() {
                @Override
                public void OnSucess(String result) {
                    if (pd != null) {
                        pd.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        // Success returns no result to the calling screen; the screen just
                        // finishes after the toast.
                        if (code == 200) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            AppUtils.showalert(ForgotPasswordActivity.this, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            serverConnector.execute(AppUtils.FORGOTPASSWORD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
