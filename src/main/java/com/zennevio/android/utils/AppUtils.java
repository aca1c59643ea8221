/*
 * Holds the endpoint URLs, each made by appending a fixed name to BASE_URL, and the static helpers
 * screens use around a request. isConnectingToInternet gates a call, Nointernetalert or showalert
 * reports the result in a dialog, hidekeyboard clears the input method, and emailValidator checks
 * a form field. Nothing is kept between calls apart from the compiled e-mail pattern.
 */
package com.zennevio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import java.util.regex.Pattern;

/**
 * The server's endpoints and the small helpers every screen shares: connection check, alerts,
 * keyboard and e-mail check.
 */
public class AppUtils {

    /**
     * A setting: the server's base URL, read from the system property "zennevio.baseurl". It
     * points at this machine (the server stand-in in stubs/, README) unless set otherwise.
     */
    public static final String BASE_URL = System.getProperty("zennevio.baseurl", "http://127.0.0.1:8089/api/");

    /**
     * Built once when the class loads, so the system property must be set before AppUtils is first
     * touched; a later change does not reach these strings. Names keep their mixed case because
     * they are appended as-is as path segments.
     */
    public static final String LOGIN = BASE_URL + "LOGIN";
    public static final String SOCIALLOGIN = BASE_URL + "SOCIALLOGIN";
    public static final String REGISTER = BASE_URL + "REGISTER";
    public static final String REGISTERVENDOR = BASE_URL + "REGISTERVENDOR";
    public static final String FORGOTPASSWORD = BASE_URL + "FORGOTPASSWORD";
    public static final String HOME = BASE_URL + "HOME";
    public static final String STARLIBRARY = BASE_URL + "STARLIBRARY";
    public static final String LIBSTATUS = BASE_URL + "LIBSTATUS";
    public static final String LIBDETAILS = BASE_URL + "LIBDETAILS";
    public static final String GETUSERREVIEW = BASE_URL + "GETUSERREVIEW";
    public static final String updatevendoraddress = BASE_URL + "updatevendoraddress";
    public static final String UPDATELibrary = BASE_URL + "UPDATELibrary";
    public static final String LIBIMAGES = BASE_URL + "LIBIMAGES";
    public static final String DELETEIMAGE = BASE_URL + "DELETEIMAGE";
    public static final String AVAILSLOTS = BASE_URL + "AVAILSLOTS";
    public static final String AddBooking = BASE_URL + "AddBooking";
    public static final String MyBooking = BASE_URL + "MyBooking";
    public static final String UPDATEBooking = BASE_URL + "UPDATEBooking";
    public static final String UPDATEPayment = BASE_URL + "UPDATEPayment";
    public static final String ADDREVIEW = BASE_URL + "ADDREVIEW";
    public static final String SLOTS = BASE_URL + "SLOTS";
    public static final String ADDSLOT = BASE_URL + "ADDSLOT";
    public static final String REMOVESLOT = BASE_URL + "REMOVESLOT";
    public static final String GETUSERSINFO = BASE_URL + "GETUSERSINFO";
    public static final String USERS = BASE_URL + "USERS";
    public static final String USERSTATUS = BASE_URL + "USERSTATUS";
    public static final String FEEDBACKS = BASE_URL + "FEEDBACKS";

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false rather than throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void Nointernetalert(Context context) {
        showalert(context, "No internet connection. Please check your network and try again.");
    }

    public static void showalert(Context context, String message) {
        // The context must be able to show a dialog, an Activity with an AppCompat theme; the OK
        // button has no listener and only dismisses.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void hidekeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view is allowed so callers can pass getCurrentFocus(), which is null when nothing
        // has focus.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean emailValidator(String email) {
        // Null gives false instead of throwing; matches() needs the whole string to fit, so a
        // leading or trailing space fails.
        return email != null && EMAIL.matcher(email).matches();
    }
}
