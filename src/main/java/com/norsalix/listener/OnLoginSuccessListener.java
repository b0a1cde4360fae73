package com.norsalix.listener;

/**
 * Implemented by the screens that open the dashboard once the user is signed in.
 */
public interface OnLoginSuccessListener {

    void onLoginSuccess();
}
