/*
 * Builds a one-button AlertDialog titled with the stored brand name; pressing its positive button
 * calls onLoginSuccess() on the host activity.
 */
package com.norsalix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.norsalix.R;
import com.norsalix.listener.OnLoginSuccessListener;
import com.norsalix.util.AppConfig;

/**
 * Tells the user the sign-in is complete; Continue hands over to the host's onLoginSuccess().
 */
public class ConfirmDialog extends DialogFragment {

    private String authToken;

    /**
     * Sets no arguments, so a value given through setAuthToken is not in the fragment's arguments
     * and is null again if the system recreates the fragment.
     */
    public static ConfirmDialog newInstance() {
        return new ConfirmDialog();
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(AppConfig.getBrandName(getActivity()))
                .setMessage(R.string.login_done)
                .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                    // The cast throws ClassCastException unless the host activity implements
                    // OnLoginSuccessListener; AlertDialog dismisses itself after the click.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnLoginSuccessListener) getActivity()).onLoginSuccess();
                    }
                }).create();
    }
}
