package com.norsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TabbedServiceTest extends PortalTestCase {

    private static View tab(Activity screen, int tabs, int i) {
        // Each tab sits one level below the tab container, as child i of the container's first
        // child.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(tabs)).getChildAt(0)).getChildAt(i);
    }

    private static void send(View page, String number, String amount) {
        ((TextView) page.findViewById(R.id.etNumber)).setText(number);
        ((TextView) page.findViewById(R.id.etAmount)).setText(amount);
        // The last dialog is recorded so that one left over from sign-in or an earlier send is not
        // taken as this send's confirmation.
        Dialog before = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.btnSendNow).performClick();
        AlertDialog confirm = dialogAfter(before);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(message(dialogAfter(confirm)).contains("accepted"));
    }

    @Test
    public void smsSendsFromSendTabAndReportTabListsIt() {
        SMSActivity sms = openService("sms", SMSActivity.class);
        assertEquals("Send", ((TextView) tab(sms, R.id.smstabs, 0).findViewById(R.id.tabText)).getText().toString());
        assertEquals("Report", ((TextView) tab(sms, R.id.smstabs, 1).findViewById(R.id.tabText)).getText().toString());
        send(sms.findViewById(R.id.smspager), "01799999999", "20");

        SMSActivity again = launch(SMSActivity.class, sms.getIntent());
        tab(again, R.id.smstabs, 1).performClick();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.smspager)).getCurrentItem());
        ListView report = again.findViewById(R.id.lvReportList);
        waitFor(() -> report.getCount() == 1);
        // The one report row is titled "Bulk SMS".
        assertEquals("Bulk SMS", ((TextView) report.getAdapter().getView(0, null, report).findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void prepaidAndPostpaidTabsSendTheirTypes() {
        PrepaidActivity prepaid = openService("prepaid", PrepaidActivity.class);
        for (int i = 0; i < 2; i++) {
            tab(prepaid, R.id.pretabs, i).performClick();
            // A FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
            // this finds the fragment behind tab i. The two sends use numbers ending in 0 and 1.
            send(prepaid.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.prepager + ":" + i).getView(),
                    "0180000000" + i, "100");
        }
        List<Map<String, String>> rows = server.history("none@example.com");
        assertEquals("2", rows.get(0).get("type"));
        assertEquals("1", rows.get(1).get("type"));
    }
}
