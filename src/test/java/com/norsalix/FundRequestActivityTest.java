/*
 * Tests voucher redemption on FundRequestActivity, reached through sign-in and the dashboard. The
 * redeem helper runs one confirm, answer and dismiss cycle and can be called repeatedly on the
 * same screen. A voucher credits 500.00 once, shows up in payment history and is refused the
 * second time. Empty fields are marked without any dialog, and a stopped server yields the
 * server-error message.
 */
package com.norsalix;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FundRequestActivityTest extends PortalTestCase {

    /** Redeems with a yes to the confirmation; returns the portal's answer, checking its title. */
    private static AlertDialog redeem(FundRequestActivity fund, String voucher, String pin, String title) {
        // Whatever dialog is latest before the tap is either the sign-in confirmation or the
        // previous redeem's answer. Waiting past it ensures that only a new confirmation is
        // accepted.
        Dialog previous = ShadowDialog.getLatestDialog();
        type(fund, R.id.etVoucherNumber, voucher);
        type(fund, R.id.etPinNumber, pin);
        fund.findViewById(R.id.btnRedeemVoucher).performClick();
        AlertDialog confirm = dialogAfter(previous);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog result = dialogAfter(confirm);
        assertEquals(title, ((TextView) result.findViewById(R.id.alertTitle)).getText().toString());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the answer to close returns the screen to its form before the caller types
        // the next voucher.
        waitFor(() -> !result.isShowing());
        return result;
    }

    @Test
    public void voucherAddsPaymentOnceAndIsRefusedTheSecondTime() {
        FundRequestActivity fund = openService("fund", FundRequestActivity.class);
        assertEquals("500.00 added to your balance", message(redeem(fund, "V1001", "1111", "Success")));
        assertEquals("This voucher has already been used", message(redeem(fund, "V1001", "1111", "Error")));

        // openService signs in again from the launcher. The total is filled in asynchronously, so
        // the test waits for it to become non-empty before reading it.
        TextView total = openService("payment", PayHistoryActivity.class).findViewById(R.id.txtTotalReceive);
        waitFor(() -> total.length() > 0);
        assertEquals("500.00", total.getText().toString());
    }

    @Test
    public void eachEmptyFieldIsMarkedAndNothingIsSent() {
        FundRequestActivity fund = openService("fund", FundRequestActivity.class);
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        type(fund, R.id.etVoucherNumber, "V1001");
        fund.findViewById(R.id.btnRedeemVoucher).performClick();
        assertNotNull(((EditText) fund.findViewById(R.id.etPinNumber)).getError());
        type(fund, R.id.etVoucherNumber, "");
        type(fund, R.id.etPinNumber, "1111");
        fund.findViewById(R.id.btnRedeemVoucher).performClick();
        assertNotNull(((EditText) fund.findViewById(R.id.etVoucherNumber)).getError());
        // The same instance still being the latest dialog proves that neither tap opened a
        // confirmation.
        assertSame(signIn, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachablePortalShowsServerError() {
        FundRequestActivity fund = openService("fund", FundRequestActivity.class);
        // The server is stopped only after the screen is open, so only the redeem request fails to
        // connect.
        server.stop();
        assertEquals(app.getString(R.string.serv_error), message(redeem(fund, "V1001", "1111", "Error")));
    }
}
