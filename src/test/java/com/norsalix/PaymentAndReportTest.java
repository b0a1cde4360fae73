/*
 * Adds vouchers and service requests straight to the portal with post(), then opens the payment
 * history and report screens. It checks their list rows and totals, and that an empty report shows
 * the no-result toast.
 */
package com.norsalix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentAndReportTest extends PortalTestCase {

    private static String text(ListView list, int row, int id) {
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void paymentHistoryShowsRedeemedVouchersAndTotal() throws Exception {
        post("redeem", "voucher", "V1001", "pin", "1111");
        post("redeem", "voucher", "V1002", "pin", "2222");
        PayHistoryActivity payments = openService("payment", PayHistoryActivity.class);
        ListView list = payments.findViewById(R.id.lvPHistoryList);

        // Both rows arrive asynchronously, so the test waits until position 1 has an item.
        waitFor(() -> list.getItemAtPosition(1) != null);
        // Newest first: V1002 is row 0 and V1001, worth 500.00, is row 1. The total of 1500.00
        // means V1002 credited 1000.00.
        assertEquals("Voucher V1002", text(list, 0, R.id.txtTitle));
        assertEquals("500.00", text(list, 1, R.id.txtAmount));
        assertEquals("1500.00", ((TextView) payments.findViewById(R.id.txtTotalReceive)).getText().toString());
    }

    @Test
    public void reportShowsOneRowPerServiceUsed() throws Exception {
        post("bkash", "number", "01700000001", "amount", "100", "type", "");
        post("sms", "number", "01700000002", "amount", "10", "type", "");
        post("bkash", "number", "01700000003", "amount", "200", "type", "");
        ListView list = openService("report", ReportActivity.class).findViewById(R.id.lvReportList);

        // Requests are grouped by service: two bkash requests of 100 + 200 give one row with
        // 300.00, and one sms request of 10 gives the second row.
        waitFor(() -> list.getCount() == 2);
        assertEquals("bKash", text(list, 0, R.id.txtTitle));
        assertEquals("2 requests", text(list, 0, R.id.txtCount));
        assertEquals("300.00", text(list, 0, R.id.txtTotal));
        assertEquals("Bulk SMS", text(list, 1, R.id.txtTitle));
        assertEquals("10.00", text(list, 1, R.id.txtTotal));
    }

    @Test
    public void reportWithoutRequestsShowsNoResult() {
        openService("report", ReportActivity.class);
        // With no requests posted, the screen reports no_result through a toast instead of list
        // rows.
        waitFor(() -> app.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));
    }
}
