/*
 * Tests PhoneVarificationActivity, the second step after signing in with an OTP or PIN account. A
 * code is submitted by running SMSService with the screen's intent. The right OTP opens the
 * dashboard after a confirmation. Two wrong PINs clear the field, and the third shows a block
 * dialog that returns to sign-in. An incoming SMS broadcast fills the code field.
 */
package com.norsalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.norsalix.services.SMSService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PhoneVarificationActivityTest extends PortalTestCase {

    private PhoneVarificationActivity verification(String email, String password) {
        return next(signInScreen(email, password), PhoneVarificationActivity.class);
    }

    /**
     * Takes the last outbox entry and drops its "to <number>: " prefix. For example, "to X: text"
     * becomes "text".
     */
    private String sms() {
        List<String> outbox = server.outbox();
        String last = outbox.get(outbox.size() - 1);
        return last.substring(last.indexOf(": ") + 2);
    }

    private static String text(PhoneVarificationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric only records a started service, so the test checks the VPC extra, then builds
     * SMSService from that intent and runs startCommand itself.
     */
    private static void submit(PhoneVarificationActivity screen, String code) {
        type(screen, R.id.etVerification, code);
        screen.findViewById(R.id.btnContinue).performClick();
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(code, started.getStringExtra("VPC"));
        Robolectric.buildService(SMSService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void rightOtpCodeConfirmsThenOpensDashboard() {
        PhoneVarificationActivity screen = verification("otp@example.com", "secret2");
        assertEquals(app.getString(R.string.verification), text(screen, R.id.resetPasswordInfo));
        // Stripping every non-digit from the SMS text leaves the code the portal sent.
        submit(screen, sms().replaceAll("\\D", ""));

        dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(screen, DashboardActivity.class);
    }

    @Test
    public void wrongPinClearsFieldAndThirdOneBlocksBackToSignIn() {
        PhoneVarificationActivity screen = verification("pin@example.com", "secret3");
        assertEquals(app.getString(R.string.pinverification), text(screen, R.id.resetPasswordInfo));
        // Each of the first two wrong PINs must clear the field before the next attempt; the third
        // one brings up the block dialog.
        for (int i = 0; i < 2; i++) {
            submit(screen, "1111");
            waitFor(() -> text(screen, R.id.etVerification).isEmpty());
        }
        submit(screen, "1111");

        AlertDialog block = dialogAfter(null);
        assertEquals("Maximum retry limit exist", message(block));
        block.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        next(screen, MainActivity.class);
    }

    @Test
    public void incomingSmsFillsTheCode() throws Exception {
        PhoneVarificationActivity screen = verification("otp@example.com", "secret2");
        // The PDU is a fixed header whose last byte holds the body length, followed by the last
        // SMS text encoded as UTF-16BE.
        byte[] body = sms().getBytes(StandardCharsets.UTF_16BE);
        byte[] pdu = ByteBuffer.allocate(16 + body.length).put(new byte[] {0, 4, 4, (byte) 0x81, 0x10, 0x32, 0, 8,
                0x42, 0x50, 0x31, 0x21, 0x43, 0x65, 0, (byte) body.length}).put(body).array();
        Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
        // The broadcast carries the PDU in the pdus extra with format 3gpp, which is what the
        // app's SMS receiver reads.
        app.sendBroadcast(received);

        String code = sms().replaceAll("\\D", "");
        // The field must end up holding only the digits of the received text.
        waitFor(() -> text(screen, R.id.etVerification).equals(code));
    }
}
