package com.norsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsalix.model.Service;
import com.norsalix.model.SupportItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SupportActivityTest extends PortalTestCase {

    /**
     * Taps the "support" service as openService does, but keeps the controller for lifecycle calls
     * and does not check the started class.
     */
    private ActivityController<SupportActivity> supportScreen() {
        DashboardActivity dashboard = dashboard();
        AdapterView<?> grid = dashboard.findViewById(R.id.gvServices);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Service) grid.getItemAtPosition(i)).getCode().equals("support")) grid.performItemClick(null, i, i);
        }
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = startedScreen(dashboard)) != null);
        return Robolectric.buildActivity(SupportActivity.class, started[0]).setup();
    }

    @Test
    public void newTicketShowsOnResumeAndOpensItsMessage() {
        ActivityController<SupportActivity> controller = supportScreen();
        SupportActivity support = controller.get();
        support.findViewById(R.id.normal_plus).performClick();
        NewSupportActivity ticket = next(support, NewSupportActivity.class);
        type(ticket, R.id.etSubject, "Card stuck");
        type(ticket, R.id.etMessage, "Please refund");
        ticket.findViewById(R.id.btnSend).performClick();

        // Sending a valid ticket answers with a dialog reading "Ticket opened"; its OK button
        // finishes the new-ticket screen.
        AlertDialog done = dialogAfter(null);
        assertEquals("Ticket opened", message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(ticket::isFinishing);

        // The list gets no result from the ticket screen; the new ticket has to come from
        // reloading the list on pause and resume.
        controller.pause().resume();
        AdapterView<?> list = support.findViewById(R.id.lvSupportList);
        // The check waits until row 0 holds a loaded ticket before tapping it.
        waitFor(() -> list.getItemAtPosition(0) instanceof SupportItem);
        list.performItemClick(null, 0, 0);
        SupportMessageActivity shown = next(support, SupportMessageActivity.class);
        assertEquals("Card stuck", ((TextView) shown.findViewById(R.id.txtSubject)).getText().toString());
        assertEquals("Please refund", ((TextView) shown.findViewById(R.id.txtDescription)).getText().toString());
        assertEquals("Open", ((TextView) shown.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void emptySubjectSendsNothing() {
        SupportActivity support = openService("support", SupportActivity.class);
        support.findViewById(R.id.normal_plus).performClick();
        NewSupportActivity ticket = next(support, NewSupportActivity.class);
        // A subject of spaces alone counts as empty.
        type(ticket, R.id.etSubject, "  ");
        type(ticket, R.id.etMessage, "Please refund");
        Dialog before = ShadowDialog.getLatestDialog();
        ticket.findViewById(R.id.btnSend).performClick();

        assertNotNull(((TextView) ticket.findViewById(R.id.etSubject)).getError());
        // The same dialog identity as before the click shows that no request dialog was opened.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(ticket.isFinishing());
    }

    @Test
    public void refreshDuringAPageFetchStartsAgainFromTheNewestTicket() throws Exception {
        // Twelve tickets are posted through the aside session of the same user, so they appear in
        // the app's list as "Ticket 0" to "Ticket 11".
        for (int i = 0; i < 12; i++) post("support_new", "subject", "Ticket " + i, "message", "Please refund");
        SupportActivity support = openService("support", SupportActivity.class);
        ListView list = support.findViewById(R.id.lvSupportList);
        waitFor(() -> list.getItemAtPosition(9) instanceof SupportItem);
        synchronized (server) {
            list.setSelection(9);
            waitFor(PortalTestCase::requestWaiting);
            support.onRefresh();
        }
        waitFor(() -> list.getItemAtPosition(9) instanceof SupportItem);
        // After the held reply is released, the list must again start from the newest ticket,
        // "Ticket 11", not from the stale page.
        assertEquals("Ticket 11", ((SupportItem) list.getItemAtPosition(0)).getTitle());
    }
}
