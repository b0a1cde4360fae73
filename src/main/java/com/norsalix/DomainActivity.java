/*
 * Lets the user enter a service domain and checks it with the server on a background task. When
 * the server answers VALID, it stores a normalised base URL and opens MainActivity. At start-up a
 * fixed domain is saved with status 2. restoreDomain then reads the stored status and, for 1 or 2,
 * starts the same check without a tap. submitDomain (button or keyboard Done) and checkDomain
 * (automatic) build the same one-parameter request and hand it to DomainRequestTask. The task
 * takes the URL scheme from the server's ssl flag, not from what was typed, and saves the result
 * through AppConfig and SessionUtil.
 */
package com.norsalix;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ngload.EzzeLib;
import com.norsalix.model.ApiKeys;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.KeyboardUtil;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.FlipperHelper;
import com.norsalix.util.SessionUtil;
import com.norsalix.util.InputValidator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ****************************************************************************
 * <p/>
 * This view lets the user enter the service domain and validates it
 * against the server.
 * <p/>
 * *****************************************************************************
 */

public class DomainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the two screens, child 0 and child 1; onCreate chooses which one shows through
     * FlipperHelper.
     */
    private ViewFlipper mFlipper;

    private Button mBtnContinue;
    private EditText mEtDomainName;
    private TextView mTxtPoweredBy;
    private LinearLayout mLayoutProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.domain_layout);

        mFlipper = (ViewFlipper) findViewById(R.id.viewflipper);

        mEtDomainName = (EditText) findViewById(R.id.etDomainName);

        mBtnContinue = (Button) findViewById(R.id.btnContinue);
        // Starts disabled. The text watcher below switches it on once the trimmed input is longer
        // than six characters, and nothing in this class switches it off again.
        mBtnContinue.setEnabled(false);
        mBtnContinue.setOnClickListener(this);

        mTxtPoweredBy = (TextView) findViewById(R.id.txtPoweredBy);
        mTxtPoweredBy.setOnClickListener(this);

        mLayoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

        // The tested value is a fixed non-empty literal, so this first branch is the one taken. It
        // stores the fixed domain with status 2 and shows child 1 before restoreDomain reads that
        // status.
        if (!TextUtils.isEmpty("http://recharge-portal.example")) {
            AppConfig.saveDomain(this, "http://recharge-portal.example", "Sample Recharge", 2);

            FlipperHelper.flipTo(1, mFlipper);

        } else {
            FlipperHelper.flipTo(0, mFlipper);
        }

        // Runs before the listeners are attached, so any text it sets does not pass through the
        // watcher below. Any request it starts uses whatever the field holds at that moment.
        restoreDomain();

        mEtDomainName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // Only the Done action submits, and returning true marks that event as consumed;
                // other actions return false and are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    submitDomain();
                    handled = true;
                }

                return handled;
            }

        });

        mEtDomainName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                String domain = mEtDomainName.getText().toString().trim();

                // Example: typing abc.com (7 characters) enables the button, while abc.co (6) does
                // not. The isEnabled test only skips repeat calls once the button is already on.
                if (domain.length() > 6 && !mBtnContinue.isEnabled()) {

                    mBtnContinue.setEnabled(true);
                }

            }

        });

        // Registered after the watcher, so this setText fires afterTextChanged. A saved domain
        // longer than six characters therefore enables Continue straight away.
        if (AppConfig.getDomain(this) != null) {
            //Last domain used
            mEtDomainName.setText(AppConfig.getDomain(this));
        }

    }

    /**
     * Starts an automatic check when the stored status is 1 or 2, using the saved domain or, when
     * none is stored, the fixed URL. Any other status leaves the screen waiting for input. The
     * first condition tests the same non-empty literal as onCreate, so the logging branch is not
     * reached.
     */
    private void restoreDomain() {

        if (TextUtils.isEmpty("http://recharge-portal.example") && AppConfig.isDomainRequired(this)) {

            Logger.log("Please Enter Your Domain");

        } else {

            if (AppConfig.getStatus(this) == 1 || AppConfig.getStatus(this) == 2) {

                String domainUrl = AppConfig.getDomain(this);

                if (domainUrl != null) {

                    //Auto entry using saved domain.
                    mEtDomainName.setText(domainUrl);
                    // The field is filled first because checkDomain validates mEtDomainName rather
                    // than its argument, and the task later reads the domain back from the field.
                    checkDomain(domainUrl);


                } else {

                    mEtDomainName.setText("http://recharge-portal.example");
                    checkDomain("http://recharge-portal.example");

                }

            }

        }

    }

    /**
     * finish removes this screen, so Back from MainActivity does not come back here.
     */
    private void goToMain() {

        startActivity(new Intent(DomainActivity.this, MainActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Re-applies child 0 only when it is already the visible child; a resume while child 1
        // shows leaves the flipper alone.
        if (mFlipper.getDisplayedChild() == 0) {

            FlipperHelper.flipBackTo(0, mFlipper);

        }

    }

    private boolean isInputValid() {

        // Both checks always run.
        boolean isValid = InputValidator.isFilled(mEtDomainName);

        // The field passes only when it is both filled and accepted by validateDomain.
        if (!InputValidator.validateDomain(mEtDomainName, true)) {
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onClick(View v) {

        // Only the Continue button and the powered-by text register this listener; any other id
        // falls to default and does nothing.
        switch (v.getId()) {

            case R.id.btnContinue:
                submitDomain();
                break;

            case R.id.txtPoweredBy:

                openWebsite();
                break;

            default:
                break;

        }

    }

    private void openWebsite() {

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the fixed site in whichever app handles ACTION_VIEW for an http URI.
        viewIntent.setData(Uri.parse("http://recharge-portal.example/"));

        startActivity(viewIntent);
    }

    private void submitDomain() {

        KeyboardUtil.hideKeyboard(mEtDomainName, DomainActivity.this);

        if (isInputValid()) {

            String domain = mEtDomainName.getText().toString().trim();

            // Built first from the domain as typed; it is replaced below only when the text has no
            // scheme.
            String url = domain + "/" + EzzeLib.getController();

            if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
                url = "http://" + domain + "/" + EzzeLib.getController();
            }

            Logger.log(url);

            Map<String, String> params = new HashMap<String, String>();
            // The payload holds only the action entry. ParamEncoder turns the map into one string,
            // which is sent under the default-action key.
            params.put(EzzeLib.getAction(), ApiKeys.domainAction());

            String data = ParamEncoder.encode(params);

            HttpRequest request = new HttpRequest();
            request.setUrl(url);
            request.setMethod(EzzeLib.getMethod());
            request.addParam(EzzeLib.getDefaultAction(), data);

            Logger.log(request.getUrl());

            // Without a connection no task is created, so nothing changes apart from the toast.
            if (NetworkUtil.isConnected(DomainActivity.this)) {

                new DomainRequestTask(DomainActivity.this, request).execute();

            } else {

                Toast.makeText(
                        DomainActivity.this,
                        getResources().getString(
                                R.string.no_internet),
                        Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Sends the same request as submitDomain, but the URL comes from the argument and is used
     * exactly as given, with no scheme added. It still validates the text field, so the caller
     * must put the domain there first.
     */
    private void checkDomain(String domainUrl) {

        KeyboardUtil.hideKeyboard(mEtDomainName, DomainActivity.this);

        if (isInputValid()) {

            String url = domainUrl + "/" + EzzeLib.getController();

            Logger.log(url);

            Map<String, String> params = new HashMap<String, String>();
            params.put(EzzeLib.getAction(), ApiKeys.domainAction());

            String data = ParamEncoder.encode(params);

            HttpRequest request = new HttpRequest();
            request.setUrl(url);
            request.setMethod(EzzeLib.getMethod());
            request.addParam(EzzeLib.getDefaultAction(), data);

            Logger.log(request.getUrl());

            if (NetworkUtil.isConnected(DomainActivity.this)) {

                new DomainRequestTask(DomainActivity.this, request).execute();

            } else {

                Toast.makeText(
                        DomainActivity.this,
                        getResources().getString(
                                R.string.no_internet),
                        Toast.LENGTH_LONG).show();

            }

        }

    }

    private void showErrorDialog(Context context, String errorMsg) {

        // An answer that arrives after this screen is gone has no window to show on.
        if (isFinishing() || getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        // Not cancelable, so Back or an outside touch leaves it open and only the OK button closes
        // the message.
        builder.setCancelable(false);

        builder.setTitle(getResources().getString(R.string.err));
        builder.setMessage(errorMsg);

        builder.setPositiveButton(
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }

                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Runs ApiClient.send off the main thread and handles the reply on the main thread. A null
     * body, a response other than VALID, or a missing or malformed JSON field each end the same
     * way: mLayoutProgress is hidden and the license message is shown.
     */
    private class DomainRequestTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;
        private HttpRequest request;

        public DomainRequestTask(Context c, HttpRequest r) {

            this.context = c;
            this.request = r;

        }

        @Override
        protected void onPreExecute() {

            // The literal is not empty, so no progress dialog is created here and progressDialog
            // stays null; the null check in onPostExecute allows for that.
            if (TextUtils.isEmpty("http://recharge-portal.example")) {

                progressDialog = ProgressDialog.show(context, "",
                        getResources().getString(R.string.wait_msg));

            }

        }

        @Override
        protected String doInBackground(Void... voids) {

            // onPostExecute treats a null return as a failed check.
            return ApiClient.send(request);

        }

        @Override
        protected void onPostExecute(String responseBody) {

            if (progressDialog != null)
                progressDialog.dismiss();

            if (responseBody != null) {

                Logger.log(responseBody + "");

                try {

                    // getString throws JSONException when a field is absent, which leads to the
                    // catch below.
                    JSONObject jsonObject = new JSONObject(responseBody.trim());

                    String response = jsonObject.getString("response");

                    if (response.equalsIgnoreCase("VALID")) {

                        JSONObject data = new JSONObject(
                                jsonObject.getString("data"));

                        // The base URL is derived from the field's current text, not from the URL
                        // the request was sent to.
                        String domain = mEtDomainName.getText().toString().trim();

                        String finalBaseUrl = "";

                        if (domain.startsWith("http://")) {

                            //Domain begins with http. Truncate it.
                            finalBaseUrl = domain.substring("http://".length());

                        } else if (domain.startsWith("https://")) {

                            //Domain begins with https. Truncate it.
                            finalBaseUrl = domain.substring("https://".length());

                        } else {

                            // Any ssl value other than 0 (compared ignoring case) counts as SSL
                            // on.
                            if (data.getString("ssl").equalsIgnoreCase("0")) {

                                //SSL is not selected. Put simple http.
                                finalBaseUrl = "http://" + domain;

                            } else {

                                //SSL is selected. Put https.
                                finalBaseUrl = "https://" + domain;
                            }

                        }

                        //When SSL is enabled the base URL always uses https, otherwise http.
                        if (data.getString("ssl").equalsIgnoreCase("0")) {

                            // The SSL choice is stored in the session as well as in the scheme of
                            // the base URL.
                            SessionUtil.setSsl(context, false);

                            //Request is not using HTTPS protocol. It will go in http mode.
                            //Set request URL with HTTP in the beginning for a normal request.
                            if (!finalBaseUrl.startsWith("http://")) {

                                finalBaseUrl = "http://" + finalBaseUrl;
                            }

                        } else {

                            SessionUtil.setSsl(context, true);

                            //Request is using HTTPS now.
                            //Set request URL with HTTPS in the beginning for a secure request.
                            if (!finalBaseUrl.startsWith("https://")) {

                                if (finalBaseUrl.startsWith("http://")) {

                                    //Entered domain starts with http.
                                    //SSL is enabled, so change http to https.
                                    finalBaseUrl = "https://" + finalBaseUrl.substring("http://".length());

                                } else if (finalBaseUrl.startsWith("https://")) {

                                    finalBaseUrl = "https://" + finalBaseUrl.substring("https://".length());

                                } else {

                                    //Entered domain is nude without any http or https.
                                    finalBaseUrl = "https://" + finalBaseUrl;

                                }

                            }

                        }

                        Logger.log(finalBaseUrl);

                        // Saved with status 1 and the server's brand name. MainActivity opens only
                        // when saveDomain reports success and the stored status then reads back as
                        // 1; otherwise the screen stays as it is, with no message.
                        if (AppConfig.saveDomain(context, finalBaseUrl, data.getString("brand"), 1)) {

                            if (AppConfig.getStatus(context) == 1) {

                                goToMain();

                            }

                        }

                    } else {

                        //Invalid domain.
                        mLayoutProgress.setVisibility(View.INVISIBLE);

                        String msg = getResources().getString(R.string.license);

                        showErrorDialog(context, msg);
                    }

                } catch (JSONException e) {

                    // The parse error is only logged; the user sees the license message.
                    Logger.log("" + e.getMessage());

                    mLayoutProgress.setVisibility(View.INVISIBLE);

                    String msg = getResources().getString(R.string.license);

                    showErrorDialog(context, msg);

                }

            } else {

                mLayoutProgress.setVisibility(View.INVISIBLE);

                String msg = getResources().getString(R.string.license);

                showErrorDialog(context, msg);
            }

        }

    }

}
