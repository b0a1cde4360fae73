/*
 * Static accessors over the session preferences; every write goes through commit and blocks until
 * stored. When nothing is saved, e-mail and password fall back to null, and the token and
 * verification type fall back to an empty string.
 */
package com.norsalix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's session: server url, e-mail, password, whether to sign in with them by
 * itself, the auth token, the SSL mode and the second step's type.
 */
public class SessionUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static boolean saveSession(Context context, String url, String email, String password, boolean remember) {
        return prefs(context).edit().putString("url", url).putString("email", email)
                .putString("password", password).putBoolean("remember", remember).commit();
    }

    public static String getSavedEmail(Context context) {
        return prefs(context).getString("email", null);
    }

    public static boolean hasSavedCredentials(Context context) {
        // All three must hold: remember is true and both e-mail and password are stored. Saving
        // with remember false makes this false even though both values are kept.
        return prefs(context).getBoolean("remember", false) && getSavedEmail(context) != null
                && prefs(context).getString("password", null) != null;
    }

    public static String[] getCredentials(Context context) {
        // Index 0 is the e-mail and index 1 the password; either may be null.
        return new String[]{getSavedEmail(context), prefs(context).getString("password", null)};
    }

    public static void saveAuthToken(Context context, String token) {
        // The success result of commit is dropped here.
        prefs(context).edit().putString("token", token).commit();
    }

    public static String getToken(Context context) {
        // SMSService sends this empty default as the token when none was saved.
        return prefs(context).getString("token", "");
    }

    public static void setSsl(Context context, boolean ssl) {
        prefs(context).edit().putBoolean("ssl", ssl).commit();
    }

    public static void setVerificationType(Context context, String type) {
        prefs(context).edit().putString("ver_type", type).commit();
    }

    public static String getVerificationType(Context context) {
        return prefs(context).getString("ver_type", "");
    }
}
