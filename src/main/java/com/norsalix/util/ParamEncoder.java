package com.norsalix.util;

import android.util.Base64;

import org.json.JSONObject;

import java.util.Map;

/**
 * Encodes a request for the form field: a map becomes its JSON text, and that text, or a single
 * string, goes out as Base64.
 */
public class ParamEncoder {

    public static String encode(Map<String, String> params) {
        return encode(new JSONObject(params).toString());
    }

    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
    }
}
