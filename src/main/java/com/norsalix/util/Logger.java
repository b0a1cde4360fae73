/*
 * Debug-logs under one fixed tag; a null message prints as the text null.
 */
package com.norsalix.util;

import android.util.Log;

public class Logger {

    public static void log(String message) {
        Log.d("norsalix", String.valueOf(message));
    }
}
