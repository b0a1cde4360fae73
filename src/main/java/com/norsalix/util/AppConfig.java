/*
 * Static accessors over the app_config preferences. saveDomain writes domain, brand and status
 * together with commit, which blocks until written and returns whether it succeeded.
 */
package com.norsalix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The portal domain, its brand and the domain's status: 2 saved and not yet checked, 1 checked by
 * the portal.
 */
public class AppConfig {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public static boolean saveDomain(Context context, String domain, String brand, int status) {
        return prefs(context).edit().putString("domain", domain).putString("brand", brand)
                .putInt("status", status).commit();
    }

    public static String getDomain(Context context) {
        return prefs(context).getString("domain", null);
    }

    public static String getBrandName(Context context) {
        return prefs(context).getString("brand", "");
    }

    public static int getStatus(Context context) {
        // 0 when nothing was saved, which is neither of the two stored states.
        return prefs(context).getInt("status", 0);
    }

    public static boolean isDomainRequired(Context context) {
        // True exactly when no domain was ever saved, since getDomain falls back to null.
        return getDomain(context) == null;
    }
}
