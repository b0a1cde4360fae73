/*
 * Runs on the IntentService worker thread. The code and the kept verification type form an inner
 * map that ParamEncoder encodes; that text sits beside the action and token in an outer map, which
 * is encoded again and sent as one form field. Each intent ends in one ACTION_RESP broadcast.
 */
package com.norsalix.services;

import android.app.IntentService;
import android.content.Intent;

import com.ngload.EzzeLib;
import com.norsalix.model.ApiKeys;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.util.AppConfig;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the verification code ("VPC") with the kept verification type and token, and broadcasts
 * the portal's answer: "success", "block", or has_error for a refused code.
 */
public class SMSService extends IntentService {

    /**
     * SMSReceiver broadcasts on this same action, so listeners tell its extra_msg sms apart from
     * this service's results.
     */
    public static final String ACTION_RESP = "ezzeload.com.ezzeload.intent.action.MESSAGE_RESP";

    public SMSService() {
        super("SMSService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Map<String, String> params = new HashMap<>();
        params.put(EzzeLib.getAction(), ApiKeys.AUTH_KEYS[2]);
        params.put(EzzeLib.getToken(), SessionUtil.getToken(this));

        Map<String, String> code = new HashMap<>();
        code.put(ApiKeys.VERIFY_KEYS[0], intent.getStringExtra("VPC"));
        code.put(ApiKeys.VERIFY_KEYS[1], SessionUtil.getVerificationType(this));
        params.put(EzzeLib.getParameter(), ParamEncoder.encode(code));

        HttpRequest request = new HttpRequest();
        // With no saved domain the url starts with the text null, so URL parsing fails inside
        // ApiClient, send returns null and the trim below throws; the broadcast then carries
        // has_error.
        request.setUrl(AppConfig.getDomain(this) + "/" + EzzeLib.getController());
        request.setMethod(EzzeLib.getMethod());
        request.addParam(EzzeLib.getDefaultAction(), ParamEncoder.encode(params));

        Intent result = new Intent(ACTION_RESP);
        try {
            String response = new JSONObject(ApiClient.send(request).trim()).getString("response");
            if (response.equalsIgnoreCase("VALID")) {
                result.putExtra("extra_msg", "success");
            } else if (response.equalsIgnoreCase("BLOCK")) {
                result.putExtra("extra_msg", "block");
            } else {
                result.putExtra("has_error", true);
            }
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
            result.putExtra("has_error", true);
        }
        sendBroadcast(result);
    }
}
