/*
 * Collects a new account's details and posts them to the server. init builds the toolbar using
 * title(), takes an email and a Google id from the launching intent's extras, and wires the
 * sign-up button to execute. execute checks the six fields in order and, when a connection is
 * reported, Register sends the JSON from body() to the address from url(). title, url and body are
 * protected so that a subclass can change the heading, endpoint and payload while reusing the
 * form, checks and reply handling.
 */
package com.zennevio.android.Activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zennevio.android.R;
import com.zennevio.android.async.ServerConnector;
import com.zennevio.android.utils.AppPreferences;
import com.zennevio.android.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Registers a new user account (optionally linked to a Google sign-in) and returns to login. */
public class RegisterActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText name, mobile, email, password, city, address;
    /**
     * Stays an empty string unless the intent carries a non-null "gId" extra; body sends it either
     * way.
     */
    String gId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // title() is dispatched virtually, so a subclass's heading is used even though this
            // call runs inside this class's onCreate.
            getSupportActionBar().setTitle(title());
            toolbar.setTitleTextColor(Color.WHITE);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        name = (EditText) findViewById(R.id.name);
        mobile = (EditText) findViewById(R.id.mobile);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        city = (EditText) findViewById(R.id.city);
        address = (EditText) findViewById(R.id.address);
        // hasExtra alone is not enough, because an extra can be present with a null value; the
        // extra replaces the empty default only when it holds a string.
        if (getIntent().hasExtra("gId") && getIntent().getStringExtra("gId") != null) {
            gId = getIntent().getStringExtra("gId");
        }
        if (getIntent().hasExtra("email") && getIntent().getStringExtra("email") != null) {
            email.setText(getIntent().getStringExtra("email"));
        }
        findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execute();
            }
        });
    }

    protected String title() {
        return "Register";
    }

    protected String url() {
        return AppUtils.REGISTER;
    }

    /**
     * Builds the request payload. Besides the six form values, it adds gId and the stored FCM
     * token. An override can call this method and then add or remove keys.
     */
    protected JSONObject body(String name_str, String mobile_str, String email_str, String password_str, String city_str, String address_str) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name_str);
        json.put("mobile", mobile_str);
        json.put("email", email_str);
        json.put("password", password_str);
        json.put("city", city_str);
        json.put("address", address_str);
        json.put("gId", gId);
        json.put("token", AppPreferences.getFCMToken(getApplicationContext()));
        return json;
    }

    private void execute() {
        String name_str = name.getText().toString();
        String mobile_str = mobile.getText().toString();
        String email_str = email.getText().toString();
        String password_str = password.getText().toString();
        String city_str = city.getText().toString();
        String address_str = address.getText().toString();

        // The checks stop at the first failure. For example, with a name filled in, mobile "12345"
        // and email empty, only the mobile field is flagged.
        if (TextUtils.isEmpty(name_str)) {
            name.setError("Enter name");
            name.requestFocus();
        } else if (TextUtils.isEmpty(mobile_str)) {
            mobile.setError("Enter mobile number");
            mobile.requestFocus();
        } else if (mobile_str.length() != 10) {
            mobile.setError("Enter valid mobile number");
            mobile.requestFocus();
        } else if (TextUtils.isEmpty(email_str)) {
            email.setError("Enter email");
            email.requestFocus();
        } else if (!AppUtils.emailValidator(email_str)) {
            email.setError("Enter valid email");
            email.requestFocus();
        } else if (TextUtils.isEmpty(password_str)) {
            password.setError("Enter password");
            password.requestFocus();
        } else if (TextUtils.isEmpty(city_str)) {
            city.setError("Enter city");
            city.requestFocus();
        } else if (TextUtils.isEmpty(address_str)) {
            address.setError("Enter address");
            address.requestFocus();
        } else {
            AppUtils.hidekeyboard(RegisterActivity.this, address);
            if (AppUtils.isConnectingToInternet(getApplicationContext()))
                Register(name_str, mobile_str, email_str, password_str, city_str, address_str);
            else
                AppUtils.Nointernetalert(RegisterActivity.this);
        }
    }

    private void Register(String name_str, String mobile_str, String email_str, String password_str, String city_str, String address_str) {
        final ProgressDialog pd = new ProgressDialog(RegisterActivity.this);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();
        try {
            // The payload is built through the overridable body(), so a subclass's version is what
            // gets sent.
            JSONObject json = body(name_str, mobile_str, email_str, password_str, city_str, address_str);
            ServerConnector serverConnector = new ServerConnector(RegisterActivity.this, json.toString());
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
                        // Code 200 shows the server's message and finishes, returning to whichever
                        // screen started this one.
                        if (code == 200) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            AppUtils.showalert(RegisterActivity.this, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The endpoint also comes from an overridable method, so a subclass can send the same
            // form to a different address.
            serverConnector.execute(url());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
