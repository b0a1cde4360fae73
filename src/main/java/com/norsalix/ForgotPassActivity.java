/*
 * Collects a mobile number and an email, asks for confirmation, then sends a password-reset
 * request on a background task and shows the server's message in a dialog. The request URL is set
 * once in onCreate from the saved domain, or from a built-in address when none is saved.
 * sendResetRequest nests the email and mobile in an encoded inner map. That map sits, with the
 * action and the device id, inside an encoded outer map sent as one parameter. On OK, a success
 * dialog leads to MainActivity and closes this screen, while an error dialog clears both fields.
 */
package com.norsalix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ngload.EzzeLib;
import com.norsalix.model.ApiKeys;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.DeviceInfo;
import com.norsalix.util.AppConfig;
import com.norsalix.util.KeyboardUtil;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.InputValidator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ***************************************************************************************
 * <p/>
 * This is the Forget Password view. This is used to reset password.
 * <p/>
 * ***************************************************************************************
 */

public class ForgotPassActivity extends AppCompatActivity implements View.OnClickListener {

    private Button mBtnReset;
    private EditText mEtMobileNo, mEtEmail;

    /**
     * Set once in onCreate; a domain saved later while this screen is open is not picked up.
     */
    private String resetUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_pass_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (AppConfig.getDomain(this) != null) {

            resetUrl = AppConfig.getDomain(this) + "/" + EzzeLib.getController();

        } else {

            resetUrl = "https://recharge-portal.example/" + EzzeLib.getController();

        }

        mEtMobileNo = (EditText) findViewById(R.id.etMobileNumber);
        mEtEmail = (EditText) findViewById(R.id.etEmailAddress);

        mBtnReset = (Button) findViewById(R.id.btnReset);
        mBtnReset.setOnClickListener(this);

        // Done on the email field, the last input, runs the same validate-and-confirm path as the
        // button. The action is consumed even when validation fails.
        mEtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (validateInputs()) {

                        confirmReset();

                    }

                    handled = true;

                }

                return handled;
            }
        });

    }

    /**
     * Both fields are checked even when the first is empty, and the result is true only when both
     * pass isFilled. Neither value gets a format check here.
     */
    private boolean validateInputs() {

        boolean isValid = true;

        if (!InputValidator.isFilled(mEtMobileNo)) {
            isValid = false;
        }

        if (!InputValidator.isFilled(mEtEmail)) {
            isValid = false;
        }

        return isValid;

    }

    /**
     * Nothing is sent until the user taps yes. The dialog is not cancelable, so only yes or no
     * closes it.
     */
    private void confirmReset() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setCancelable(false);

        builder.setTitle(getResources().getString(R.string.fpass));
        builder.setMessage(getResources().getString(R.string.reset_title));

        builder.setPositiveButton(
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // The request is started before the dialog is dismissed; when offline,
                        // sendResetRequest shows only a toast.
                        sendResetRequest();

                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }

                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    private void sendResetRequest() {

        KeyboardUtil.hideKeyboard(mEtEmail, ForgotPassActivity.this);

        Map<String, String> params = new HashMap<String, String>();
        params.put(EzzeLib.getAction(), ApiKeys.forgotPassAction());
        // The device id goes in the outer map next to the action, not with the user's inputs.
        params.put(ApiKeys.forgotPassKeys[0], DeviceInfo.getDeviceId(this));

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(ApiKeys.forgotPassKeys[1], mEtEmail.getText().toString().trim());
        parameters.put(ApiKeys.forgotPassKeys[2], mEtMobileNo.getText().toString().trim());

        // The inner map is encoded first and stored as a plain string value, so the outer encoding
        // carries it as a single entry.
        params.put(EzzeLib.getParameter(),
                ParamEncoder.encode(parameters));

        String data = ParamEncoder.encode(params);

        HttpRequest request = new HttpRequest();
        request.setUrl(resetUrl);
        request.setMethod(EzzeLib.getMethod());
        // The whole encoded payload is sent as one parameter under the default-action key.
        request.addParam(EzzeLib.getDefaultAction(), data);

        Logger.log(request.getUrl() + " " + request.getParams());

        if (NetworkUtil.isConnected(ForgotPassActivity.this)) {

            new ResetRequestTask(ForgotPassActivity.this, request).execute();

        } else {

            Toast.makeText(
                    ForgotPassActivity.this,
                    getResources().getString(R.string.no_internet),
                    Toast.LENGTH_LONG).show();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isConsumed = false;

        // The up arrow here and Back in onKeyDown both finish with the same slide animations.
        if (item.getItemId() == android.R.id.home) {

            isConsumed = true;
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);

        } else {

            isConsumed = super.onOptionsItemSelected(item);

        }

        return isConsumed;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isConsumed = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isConsumed = true;
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        } else {
            isConsumed = super.onKeyDown(keyCode, event);
        }

        return isConsumed;
    }

    @Override
    public void onClick(View v) {

        // Only mBtnReset registers this listener, so any click here is a reset attempt.
        if (validateInputs()) {

            confirmReset();

        }

    }

    /**
     * The context argument only supplies the OK label; the dialog itself is built on this
     * activity. isErrorMsg decides what OK does: true clears the inputs for another try, false
     * goes to MainActivity.
     */
    private void showResultDialog(final Context context, String title,
                                  String message, final boolean isErrorMsg) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setCancelable(false);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(
                context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        if (isErrorMsg) {

                            clearFields();

                        } else {

                            goToMain();

                        }

                        dialog.dismiss();

                    }

                });

        AlertDialog alert = builder.create();

        alert.show();

    }

    /**
     * overridePendingTransition is called right after startActivity so the slide applies to this
     * change. finish then removes this screen, so Back does not return to it.
     */
    private void goToMain() {

        startActivity(new Intent(ForgotPassActivity.this, MainActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();

    }

    private void clearFields() {

        mEtMobileNo.setText("");
        mEtEmail.setText("");

    }

    /**
     * Shows a wait dialog, sends the request off the main thread, then turns the reply into a
     * result dialog. A null body or unparsable JSON gives the generic server error, while a parsed
     * reply shows the server's msg.
     */
    private class ResetRequestTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;
        private HttpRequest request;

        public ResetRequestTask(Context c, HttpRequest r) {

            context = c;
            request = r;

        }

        @Override
        protected void onPreExecute() {
            // Show Progress Dialog

            progressDialog = ProgressDialog.show(ForgotPassActivity.this, "",
                    getResources().getString(R.string.wait_msg));

        }

        @Override
        protected String doInBackground(Void... voids) {

            return ApiClient.send(request);
        }

        @Override
        protected void onPostExecute(String responseBody) {

            if (progressDialog != null)
                progressDialog.dismiss();

            if (responseBody != null) {

                Logger.log(responseBody + "");

                try {

                    JSONObject jsonObject = new JSONObject(responseBody.trim());

                    // data is parsed before response is read, so a reply without a data field ends
                    // in the catch even when response says VALID.
                    JSONObject data = new JSONObject(
                            jsonObject.getString("data"));

                    String response = jsonObject.getString("response");

                    // Any response other than VALID (ignoring case) shows the server's msg as an
                    // error, and OK then clears the fields.
                    if (response
                            .equalsIgnoreCase("VALID")) {

                        showResultDialog(context, "Success",
                                data.getString("msg"), false);

                    } else {

                        showResultDialog(context, "Error",
                                data.getString("msg"), true);

                    }

                } catch (JSONException e) {

                    Logger.log("" + e.getMessage());

                    showResultDialog(context, "Error",
                            context.getResources().getString(R.string.serv_error), true);

                }

            } else {

                showResultDialog(context, "Error",
                        context.getResources().getString(R.string.serv_error), true);

            }

        }

    }

}
