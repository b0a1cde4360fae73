package com.norsalix.util;

import android.widget.ViewFlipper;

import com.norsalix.R;

/**
 * Shows a flipper's child with the app's slide animations: forward slides in from the right, back
 * from the left.
 */
public class FlipperHelper {

    private static void show(int index, ViewFlipper flipper, int in, int out) {
        flipper.setInAnimation(flipper.getContext(), in);
        flipper.setOutAnimation(flipper.getContext(), out);
        flipper.setDisplayedChild(index);
    }

    public static void flipForward(int index, ViewFlipper flipper) {
        show(index, flipper, R.anim.slide_in, R.anim.slide_out);
    }

    public static void flipTo(int index, ViewFlipper flipper) {
        flipForward(index, flipper);
    }

    public static void flipBack(int index, ViewFlipper flipper) {
        show(index, flipper, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static void flipBackTo(int index, ViewFlipper flipper) {
        flipBack(index, flipper);
    }
}
