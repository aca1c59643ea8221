/*
 * Keeps the sign-in flag and each profile text in one private SharedPreferences file, so any
 * screen with a Context reads the same values without passing them around. Every text setter and
 * getter goes through set and get, which share one key space. The sign-in flag is a separate
 * boolean key. Writes use apply(), so they show in memory at once and reach disk in the
 * background.
 */
package com.zennevio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account's profile and the FCM token, kept in SharedPreferences. A guest has the
 * id "-1"; every text reads "" until it is set.
 */
public class AppPreferences {

    private static final String PREFS = "zennevio";

    /**
     * Looked up on every call rather than cached; the platform hands back the same instance for
     * the same name, so reads see earlier apply() writes at once.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void set(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * A key never written reads as "", so callers test for emptiness rather than null.
     */
    private static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setUserLoggedIn(Context context, boolean loggedIn) {
        prefs(context).edit().putBoolean("loggedin", loggedIn).apply();
    }

    public static boolean isUserLoggedIn(Context context) {
        // Defaults to false, so a fresh install counts as signed out until setUserLoggedIn(true)
        // is called.
        return prefs(context).getBoolean("loggedin", false);
    }

    /**
     * Each pair below wraps one fixed key; changing a key string leaves values already stored
     * under the old key unread.
     */
    public static void setID(Context context, String value) { set(context, "id", value); }
    public static String getID(Context context) { return get(context, "id"); }
    public static void setRoleID(Context context, String value) { set(context, "role", value); }
    public static String getRoleID(Context context) { return get(context, "role"); }
    public static void setName(Context context, String value) { set(context, "name", value); }
    public static String getName(Context context) { return get(context, "name"); }
    public static void setEmail(Context context, String value) { set(context, "email", value); }
    public static String getEmail(Context context) { return get(context, "email"); }
    public static void setMobile(Context context, String value) { set(context, "mobile", value); }
    public static String getMobile(Context context) { return get(context, "mobile"); }
    public static void setCity(Context context, String value) { set(context, "city", value); }
    public static String getCity(Context context) { return get(context, "city"); }
    public static void setAddress(Context context, String value) { set(context, "address", value); }
    public static String getAddress(Context context) { return get(context, "address"); }
    public static void setImage(Context context, String value) { set(context, "image", value); }
    public static String getImage(Context context) { return get(context, "image"); }
    public static void setFCMToken(Context context, String value) { set(context, "fcmtoken", value); }
    public static String getFCMToken(Context context) { return get(context, "fcmtoken"); }
}
