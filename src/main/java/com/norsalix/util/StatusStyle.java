/*
 * Picks a colour resource by the lower-cased prefix of the status and applies it to the view's
 * text.
 */
package com.norsalix.util;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.norsalix.R;

/**
 * Colours a status text: success green, failed red, pending orange.
 */
public class StatusStyle {

    public static void apply(TextView view, String status) {
        // Successful and FAILED both match by prefix; any other text gets R.color.text, and a null
        // status throws NullPointerException.
        String s = status.toLowerCase();
        int color = s.startsWith("succe") ? R.color.green : s.startsWith("fail") ? R.color.red
                : s.startsWith("pend") ? R.color.orange : R.color.text;
        view.setTextColor(ContextCompat.getColor(view.getContext(), color));
    }
}
