/*
 * Sends one request for a service after the user confirms it. newInstance packs the service and
 * type into the fragment's arguments, and onCreateView reads them back along with the two inputs.
 * onClick checks the number and amount against the service's limits, then opens either a PIN
 * dialog or a yes/no dialog. Confirming calls sendRequest, which builds the portal request and
 * runs SendRequestTask. The task's onPostExecute shows the portal's message and clears the inputs
 * after a success.
 */
package com.norsalix;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ngload.EzzeLib;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.Service;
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
 * A tab page with the request form of a service, sent with a fixed type ("" none, "1" or "2").
 * Confirmed by PIN when the service's confirm mode is 1, else by yes/no.
 */
public class RequestFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreateView. It supplies the code used as the action and the
     * length and amount limits.
     */
    private Service service;
    /**
     * Holds "", "1" or "2" as set by the pager adapters. It is sent unchanged and also labels the
     * PIN dialog.
     */
    private String type;
    private EditText numberInput, amountInput;

    public static RequestFragment newInstance(Service service, String type) {
        Bundle args = new Bundle();
        // Kept in the arguments so the values return when the system recreates the fragment; this
        // requires Service to be Serializable.
        args.putSerializable("SERV", service);
        args.putString("TYPE", type);
        RequestFragment fragment = new RequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.request_layout, container, false);
        service = (Service) getArguments().getSerializable("SERV");
        type = getArguments().getString("TYPE");
        numberInput = (EditText) view.findViewById(R.id.etNumber);
        amountInput = (EditText) view.findViewById(R.id.etAmount);
        // The contact picker button is hidden on this form, so the number must be typed in.
        view.findViewById(R.id.btnPickNumber).setVisibility(View.GONE);
        view.findViewById(R.id.btnSendNow).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every check runs, so each field shows its own error.
        boolean valid = true;
        if (!InputValidator.isFilled(numberInput)) {
            valid = false;
        }
        if (!InputValidator.isFilled(amountInput)) {
            valid = false;
        }
        // The length limits come from the service; for example, a minimum and maximum of 11 accept
        // only an 11-character number.
        if (!InputValidator.hasMinLength(numberInput, "Number", service.getNumberMinLength())) {
            valid = false;
        }
        if (!InputValidator.hasMaxLength(numberInput, "Number", service.getNumberMaxLength())) {
            valid = false;
        }
        // The amount range is checked only when the earlier checks passed, because || stops at
        // !valid. For example, with a blank number the amount's range is never checked.
        if (!valid || !InputValidator.isAmountInRange(amountInput, service.getMinAmount(), service.getMaxAmount())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setCancelable(false).setNegativeButton(R.string.no, null);
        if (service.getConfirmMode() == 1) { // 1 = pin
            // The PIN dialog repeats the type, number and amount. The type label is the trns
            // string for "", "Prepaid" for "1" and "Postpaid" for any other value.
            View view = getLayoutInflater().inflate(R.layout.custom_pin_dialog, null);
            ((TextView) view.findViewById(R.id.txtDialogTitle)).setText(R.string.pinconfm);
            ((TextView) view.findViewById(R.id.txtType)).setText(type.isEmpty() ? getString(R.string.trns)
                    : type.equals("1") ? "Prepaid" : "Postpaid");
            ((TextView) view.findViewById(R.id.txtNumber)).setText(numberInput.getText().toString().trim());
            ((TextView) view.findViewById(R.id.txtAmount)).setText(amountInput.getText().toString().trim());
            // The layout's own buttons are hidden because the AlertDialog's confirm and no buttons
            // take their place.
            view.findViewById(R.id.btnConfirm).setVisibility(View.GONE);
            view.findViewById(R.id.btnCancel).setVisibility(View.GONE);
            final EditText pinInput = (EditText) view.findViewById(R.id.etPinNumber);
            builder.setView(view).setPositiveButton(R.string.conf, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The PIN is sent exactly as typed, without trimming.
                    sendRequest(pinInput.getText().toString());
                }
            });
        } else {
            builder.setTitle(service.getName()).setMessage(R.string.send_title)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Without PIN confirmation, the PIN field is sent as an empty string.
                            sendRequest("");
                        }
                    });
        }
        builder.show();
    }

    /**
     * The inputs are read again at send time, so the values sent are those in the fields when the
     * user confirms.
     */
    private void sendRequest(String pin) {
        Map<String, String> params = new HashMap<>();
        // The service's own code is used as the action here, not a fixed action key.
        params.put(EzzeLib.getAction(), service.getCode());
        params.put(EzzeLib.getToken(), SessionUtil.getToken(getActivity()));

        Map<String, String> postParams = new HashMap<>();
        // requestKeys 0 to 2 carry the number, amount and type, and keys 3 and 4 are always sent
        // as "-1". This map is encoded and nested inside params, which is encoded again.
        postParams.put(ApiKeys.requestKeys[0], numberInput.getText().toString().trim());
        postParams.put(ApiKeys.requestKeys[1], amountInput.getText().toString().trim());
        postParams.put(ApiKeys.requestKeys[2], type);
        postParams.put(ApiKeys.getPinKey(), pin);
        postParams.put(ApiKeys.requestKeys[3], "-1");
        postParams.put(ApiKeys.requestKeys[4], "-1");
        params.put(EzzeLib.getParameter(), ParamEncoder.encode(postParams));

        HttpRequest request = new HttpRequest();
        request.setUrl(AppConfig.getDomain(getActivity()) + "/" + EzzeLib.getController());
        request.setMethod(EzzeLib.getMethod());
        request.addParam(EzzeLib.getDefaultAction(), ParamEncoder.encode(params));

        // The request is built even when offline; in that case only an error dialog appears.
        if (NetworkUtil.isConnected(getActivity())) {
            new SendRequestTask().execute(request);
        } else {
            showResult(getString(R.string.err), getString(R.string.no_internet));
        }
    }

    private void showResult(String title, String message) {
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle).setCancelable(false)
                .setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    private class SendRequestTask extends AsyncTask<HttpRequest, Void, String> {

        @Override
        protected String doInBackground(HttpRequest... requests) {
            return ApiClient.send(requests[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            // The fragment may have been detached while the request ran. Without an activity the
            // dialogs below could not be built, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(response.trim());
                // msg is read before the status, so a reply without data.msg shows serv_error even
                // when its status is valid.
                String msg = new JSONObject(json.getString("data")).getString("msg");
                if (json.getString("response").equalsIgnoreCase("VALID")) {
                    // The fields are cleared only after a success, so a failed request can be
                    // corrected and sent again.
                    numberInput.setText("");
                    amountInput.setText("");
                    showResult("Success", msg);
                } else {
                    showResult("Error", msg);
                }
            } catch (Exception e) {
                Logger.log(e.getMessage() + " ");
                showResult("Error", getString(R.string.serv_error));
            }
        }
    }
}
