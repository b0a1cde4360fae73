package com.norsalix;

/**
 * Told by ServiceGridView which way its content scrolls.
 */
public interface ScrollDetectListener {

    void onScrollUp();

    void onScrollDown();
}
