/*
 * Reuses RegisterActivity's form, checks and reply handling for library sign-up, changing only the
 * heading, endpoint, name hint and payload.
 */
package com.zennevio.android.Activities;

import android.os.Bundle;

import com.zennevio.android.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Registers a new library (vendor) account: RegisterActivity's form sent to REGISTERVENDOR. */
public class RegisterVendorActivity extends RegisterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs init, which finds the name field, so setHint must come after it.
        super.onCreate(savedInstanceState);
        name.setHint("Library name");
    }

    @Override
    protected String title() {
        return "Register Library";
    }

    @Override
    protected String url() {
        return AppUtils.REGISTERVENDOR;
    }

    @Override
    protected JSONObject body(String name_str, String mobile_str, String email_str, String password_str, String city_str, String address_str) throws JSONException {
        JSONObject json = super.body(name_str, mobile_str, email_str, password_str, city_str, address_str);
        // The vendor payload drops gId and token, leaving only the six form fields.
        json.remove("gId");
        json.remove("token");
        return json;
    }
}
