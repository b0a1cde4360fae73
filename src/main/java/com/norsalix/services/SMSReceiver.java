/*
 * Broadcasts the first run of 4 to 8 digits found in an incoming SMS on SMSService.ACTION_RESP,
 * with extra_msg sms. Message parts are matched one by one, and it stops at the first hit.
 */
package com.norsalix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the verification code out of an incoming SMS and hands it to the verification screen.
 */
public class SMSReceiver extends BroadcastReceiver {

    /**
     * The word boundaries need a non-word character or an edge on each side: "code 123456." gives
     * 123456, while a 9-digit run or A1234 gives nothing.
     */
    private static final Pattern CODE = Pattern.compile("\\b\\d{4,8}\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = CODE.matcher(message.getMessageBody());
            if (matcher.find()) {
                context.sendBroadcast(new Intent(SMSService.ACTION_RESP)
                        .putExtra("extra_msg", "sms").putExtra("extra_code", matcher.group()));
                return;
            }
        }
    }
}
