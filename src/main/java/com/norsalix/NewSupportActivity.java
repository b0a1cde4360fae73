/*
 * Sends a new support ticket and reports the portal's answer in a dialog. onClick checks both
 * inputs and the connection, then builds the request with the subject and message encoded inside
 * the outer action-and-token parameters. It shows a progress dialog and starts SendTicketTask. The
 * task's onPostExecute dismisses that dialog and calls showResult, whose OK button closes the
 * screen only after a success. The up button and the back key both close the screen with the same
 * slide-out animation.
 */
package com.norsalix;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ngload.EzzeLib;
import com.norsalix.model.ApiKeys;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.InputValidator;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes a new support ticket: subject and message go to the portal; on success the screen returns
 * to the ticket list.
 */
public class NewSupportActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText subjectInput, messageInput;
    /**
     * Set in onClick just before the task starts and dismissed by the task, so it must exist
     * whenever a task finishes.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_support_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        subjectInput = (EditText) findViewById(R.id.etSubject);
        messageInput = (EditText) findViewById(R.id.etMessage);
        findViewById(R.id.btnSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both checks run before returning, so the message field is checked even when the subject
        // is empty.
        boolean valid = true;
        if (!InputValidator.isFilled(subjectInput)) {
            valid = false;
        }
        if (!InputValidator.isFilled(messageInput)) {
            valid = false;
        }
        if (!valid) {
            return;
        }
        // When offline, a toast appears and nothing is sent; the typed text stays in place.
        if (!NetworkUtil.isConnected(this)) {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The entries of ApiKeys.SUPPORT_FIELDS serve three roles: index 1 is the action, and
        // indexes 2 and 3 are the subject and message keys.
        params.put(EzzeLib.getAction(), ApiKeys.SUPPORT_FIELDS[1]);
        params.put(EzzeLib.getToken(), SessionUtil.getToken(this));

        // The ticket is encoded on its own, then placed inside params, which is encoded again, so
        // the fields are nested two levels deep.
        Map<String, String> ticket = new HashMap<>();
        ticket.put(ApiKeys.SUPPORT_FIELDS[2], subjectInput.getText().toString().trim());
        ticket.put(ApiKeys.SUPPORT_FIELDS[3], messageInput.getText().toString().trim());
        params.put(EzzeLib.getParameter(), ParamEncoder.encode(ticket));

        HttpRequest request = new HttpRequest();
        request.setUrl(AppConfig.getDomain(this) + "/" + EzzeLib.getController());
        request.setMethod(EzzeLib.getMethod());
        request.addParam(EzzeLib.getDefaultAction(), ParamEncoder.encode(params));

        // Covers the screen while the request runs and stays until onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.sending));
        new SendTicketTask().execute(request);
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out. When done is false, the screen
     * stays open so the user can correct the ticket and send it again.
     */
    private void showResult(String title, String message, final boolean done) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setCancelable(false)
                .setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (done) {
                            finish();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    }
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen the same way back does, instead of navigating to a
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so the slide-out animation can be set right after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class SendTicketTask extends AsyncTask<HttpRequest, Void, String> {

        @Override
        protected String doInBackground(HttpRequest... requests) {
            return ApiClient.send(requests[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed first, so the spinner goes away on every outcome, including failures
            // handled in the catch.
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response.trim());
                // data.msg is read before the status is checked. A reply without it, valid or not,
                // therefore falls into the catch and shows serv_error.
                String msg = new JSONObject(json.getString("data")).getString("msg");
                // Only a case-insensitive "VALID" counts as success and lets OK close the screen.
                boolean valid = json.getString("response").equalsIgnoreCase("VALID");
                showResult(valid ? "Success" : "Error", msg, valid);
            } catch (Exception e) {
                Logger.log(e.getMessage() + " ");
                showResult("Error", getResources().getString(R.string.serv_error), false);
            }
        }
    }
}
