/*
 * Drives a password reset from the sign-in screen through ForgotPassActivity to the portal. A
 * known email and mobile pair gets a new password by SMS, read back from the server's outbox and
 * used to sign in. An unknown pair gets an error, clears both fields and sends nothing. An empty
 * field is marked and no confirmation appears.
 */
package com.norsalix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ForgotPassActivityTest extends PortalTestCase {

    /**
     * Starts from the launcher each time and returns right after tapping reset without waiting.
     * The caller then looks for either the confirmation dialog or a field error.
     */
    private ForgotPassActivity reset(String email, String mobile) {
        MainActivity main = next(launch(DomainActivity.class, new Intent()), MainActivity.class);
        main.findViewById(R.id.btnForgetPass).performClick();
        ForgotPassActivity forgot = next(main, ForgotPassActivity.class);
        type(forgot, R.id.etEmailAddress, email);
        type(forgot, R.id.etMobileNumber, mobile);
        forgot.findViewById(R.id.btnReset).performClick();
        return forgot;
    }

    /** Says yes to the confirmation and returns the portal's answer, checking its title. */
    private static AlertDialog answer(String title) {
        AlertDialog confirm = dialogAfter(null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passing the confirmation dialog makes the wait skip it while it is still the latest
        // dialog, so only the portal's answer is returned.
        AlertDialog result = dialogAfter(confirm);
        assertEquals(title, ((TextView) result.findViewById(R.id.alertTitle)).getText().toString());
        return result;
    }

    private static TextView field(ForgotPassActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void knownAccountGetsNewPasswordThatSignsIn() {
        ForgotPassActivity forgot = reset("none@example.com", "01711111111");
        AlertDialog success = answer("Success");
        assertEquals("A new password has been sent to your mobile", message(success));
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(forgot, MainActivity.class);

        // Outbox entries read "to <number>: <text>", so the password is whatever follows the last
        // space. For "... Your new password is X", the substring after lastIndexOf(' ') is X.
        String sms = server.outbox().get(0);
        assertTrue(sms, sms.startsWith("to 01711111111: Your new password is "));
        MainActivity main = signInScreen("none@example.com", sms.substring(sms.lastIndexOf(' ') + 1));
        // The success dialog is still the latest one, so passing it makes the wait pick up the
        // sign-in confirmation that follows it.
        dialogAfter(success).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(main, DashboardActivity.class);
    }

    @Test
    public void unknownPairShowsErrorAndClearsFields() {
        ForgotPassActivity forgot = reset("none@example.com", "01799999999");
        AlertDialog error = answer("Error");
        assertEquals("No account has this e-mail and mobile number", message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A summed length of 0 means both the email field and the mobile field were emptied after
        // the error was dismissed.
        waitFor(() -> field(forgot, R.id.etEmailAddress).length() + field(forgot, R.id.etMobileNumber).length() == 0);
        assertNull(startedScreen(forgot));
        assertTrue(server.outbox().isEmpty());
    }

    @Test
    public void eachEmptyFieldIsMarkedAndNothingIsSent() {
        ForgotPassActivity forgot = reset("none@example.com", "");
        assertNotNull(field(forgot, R.id.etMobileNumber).getError());
        type(forgot, R.id.etEmailAddress, "");
        type(forgot, R.id.etMobileNumber, "01711111111");
        forgot.findViewById(R.id.btnReset).performClick();
        assertNotNull(field(forgot, R.id.etEmailAddress).getError());
        // No dialog at all means the confirmation step never opened, so no request could have gone
        // to the portal.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
