/*
 * Redeems a voucher. The user enters a voucher number and PIN and confirms, then a background task
 * sends them with the session token and shows the server's message. The URL is set once in
 * onCreate from the saved domain or a built-in address. The request nests the voucher and PIN in
 * an encoded inner map. That map is placed, with the action and the token, in an encoded outer map
 * sent as one parameter. Both fields are cleared as soon as a reply arrives, and the user stays on
 * this screen whatever the outcome.
 */
package com.norsalix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.norsalix.util.AppConfig;
import com.norsalix.util.KeyboardUtil;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;
import com.norsalix.util.InputValidator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ****************************************************************************
 * <p/>
 * This is the Top-Up/Fund Request view. This is used to redeem voucher.
 * <p/>
 * *****************************************************************************
 */

public class FundRequestActivity extends AppCompatActivity implements View.OnClickListener {

    private Button mBtnRedeemVoucher;
    private EditText mEtVoucherNo, mEtPinNo;

    /**
     * Set once in onCreate; a domain change made while this screen is open is not seen.
     */
    private String redeemUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fund_req_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (AppConfig.getDomain(this) != null) {

            redeemUrl = AppConfig.getDomain(this) + "/" + EzzeLib.getController();

        } else {

            redeemUrl = "https://recharge-portal.example/" + EzzeLib.getController();

        }

        mEtVoucherNo = (EditText) findViewById(R.id.etVoucherNumber);
        mEtPinNo = (EditText) findViewById(R.id.etPinNumber);

        mBtnRedeemVoucher = (Button) findViewById(R.id.btnRedeemVoucher);
        mBtnRedeemVoucher.setOnClickListener(this);

        // Done on the PIN field runs the button's validate-and-confirm path. The action is
        // consumed even when a field is empty.
        mEtPinNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (validateInputs()) {

                        confirmRedeem();

                    }

                    handled = true;

                }

                return handled;
            }
        });

    }

    /**
     * Both fields are checked every time; the result is true only when both isFilled checks pass.
     */
    private boolean validateInputs() {

        boolean isValid = true;

        if (!InputValidator.isFilled(mEtVoucherNo)) {
            isValid = false;
        }

        if (!InputValidator.isFilled(mEtPinNo)) {
            isValid = false;
        }

        return isValid;

    }

    /**
     * The confirmation is not cancelable. Only yes sends the request, and no just closes the
     * dialog with the inputs left as they are.
     */
    private void confirmRedeem() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setCancelable(false);

        builder.setTitle(getResources().getString(R.string.epin));
        builder.setMessage(getResources().getString(R.string.redeem_title));

        builder.setPositiveButton(
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        sendRedeemRequest();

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

    private void sendRedeemRequest() {

        KeyboardUtil.hideKeyboard(mEtPinNo, FundRequestActivity.this);

        Map<String, String> params = new HashMap<String, String>();
        params.put(EzzeLib.getAction(), ApiKeys.redeemAction());
        // The session token from SessionUtil goes in the outer map beside the action, while the
        // voucher and PIN go in the inner map.
        params.put(EzzeLib.getToken(), SessionUtil.getToken(this));


        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(ApiKeys.redeemKeys[0], mEtVoucherNo.getText().toString().trim());
        parameters.put(ApiKeys.redeemKeys[1], mEtPinNo.getText().toString().trim());

        // The inner map is encoded before it is stored, so it travels as one string entry inside
        // the outer encoding.
        params.put(EzzeLib.getParameter(),
                ParamEncoder.encode(parameters));

        String data = ParamEncoder.encode(params);

        HttpRequest request = new HttpRequest();
        request.setUrl(redeemUrl);
        request.setMethod(EzzeLib.getMethod());
        request.addParam(EzzeLib.getDefaultAction(), data);

        Logger.log(request.getUrl() + " " + request.getParams());

        // Offline, only a toast appears and the entered values stay in the fields.
        if (NetworkUtil.isConnected(FundRequestActivity.this)) {

            new RedeemRequestTask(FundRequestActivity.this, request).execute();

        } else {

            Toast.makeText(
                    FundRequestActivity.this,
                    getResources().getString(R.string.no_internet),
                    Toast.LENGTH_LONG).show();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isConsumed = false;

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

        // Back is consumed here and finishes with the same slide animations as the up arrow.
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

        if (validateInputs()) {

            confirmRedeem();

        }

    }

    /**
     * OK never leaves this screen. When isErrorMsg is true it clears the fields, which the task
     * has already cleared by then.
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

                        }

                        dialog.dismiss();

                    }

                });

        AlertDialog alert = builder.create();

        alert.show();

    }

    private void clearFields() {

        mEtPinNo.setText("");
        mEtVoucherNo.setText("");

    }

    /**
     * Shows a wait dialog on the passed context, runs ApiClient.send off the main thread, and
     * turns the reply into a result dialog. Every call passes true for isErrorMsg, so OK always
     * clears the fields.
     */
    private class RedeemRequestTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;
        private HttpRequest request;

        public RedeemRequestTask(Context c, HttpRequest r) {

            context = c;
            request = r;

        }

        @Override
        protected void onPreExecute() {
            // Show Progress Dialog

            progressDialog = ProgressDialog.show(context, "",
                    getResources().getString(R.string.wait_msg));

        }

        @Override
        protected String doInBackground(Void... voids) {

            return ApiClient.send(request);
        }

        @Override
        protected void onPostExecute(String responseBody) {

            // Dismissal is guarded because it can throw when the dialog's window is no longer
            // attached. Any exception is only logged, and finally drops the reference either way.
            try {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            } catch (final IllegalArgumentException e) {
                Logger.log(e.getMessage() + " ");
            } catch (final Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progressDialog = null;
            }

            // The inputs are cleared before the reply is read, so the voucher and PIN are gone
            // whether the redeem worked or not.
            clearFields();

            if (responseBody != null) {

                Logger.log(responseBody + "");

                try {

                    JSONObject jsonObject = new JSONObject(responseBody.trim());

                    // data is parsed before response is read, so a reply missing data ends in the
                    // catch and shows the generic server error even when response was VALID.
                    JSONObject data = new JSONObject(
                            jsonObject.getString("data"));

                    String response = jsonObject.getString("response");

                    if (response
                            .equalsIgnoreCase("VALID")) {

                        showResultDialog(context, "Success",
                                data.getString("msg"), true);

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

                // A null body from ApiClient.send gets the same generic server error as unparsable
                // JSON.
                showResultDialog(context, "Error",
                        context.getResources().getString(R.string.serv_error), true);

            }

        }

    }

}
