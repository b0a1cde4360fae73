/*
 * Tests HistoryActivity's list against requests added straight to the portal with post(). The
 * first load shows 10 rows, and scrolling to the end fetches more until a page comes back empty.
 * It also covers search and refresh, row colours and the detail dialog. Other tests check that a
 * refresh made while a page fetch is held at the server restarts from the newest row, and that the
 * scroll position survives recreation.
 */
package com.norsalix;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HistoryActivityTest extends PortalTestCase {

    /** Adds, on the side, n bKash requests to 017000000NN of 50 + NN. */
    private HistoryActivity history(int n) throws Exception {
        // The numbers are zero-padded to 8 digits after "017". For example, i = 0 gives
        // 01700000000 with amount 50, and i = 11 gives 01700000011 with amount 61.
        for (int i = 0; i < n; i++) post("bkash", "number", String.format("017%08d", i), "amount", "" + (50 + i), "type", "");
        return openService("history", HistoryActivity.class);
    }

    private static int rows(ListView list) {
        // Counts positions until the list yields a null item, so it relies on the adapter
        // returning null one past its last row.
        int n = 0;
        while (list.getItemAtPosition(n) != null) n++;
        return n;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAnEmptyOne() throws Exception {
        ListView list = history(12).findViewById(R.id.lvHistoryList);
        waitFor(() -> rows(list) == 10);

        // Selecting the last loaded row is what makes the screen fetch the next page: 10 rows
        // become 12.
        list.setSelection(rows(list) - 1);
        waitFor(() -> rows(list) == 12);
        // Rows are newest first, so the oldest request, number 01700000000, ends up last at
        // position 11.
        assertEquals("01700000000 bkash", text(row(list, 11), R.id.txtNumber));
        list.setSelection(rows(list) - 1);
        // Position 12 has no item, so rows() still reports 12, but its view shows a single space
        // in text1 once the empty page has come back.
        waitFor(() -> text(row(list, 12), R.id.text1).equals(" "));
        assertEquals(12, rows(list));
    }

    @Test
    public void searchShowsMatchingRowsAndRefreshShowsAllAgain() throws Exception {
        HistoryActivity history = history(12);
        ListView list = history.findViewById(R.id.lvHistoryList);
        waitFor(() -> rows(list) == 10);

        MenuItem search = ((Toolbar) history.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("0170000001", true);
        waitFor(() -> rows(list) == 2);
        assertEquals("01700000011 bkash", text(row(list, 0), R.id.txtNumber));

        history.onRefresh();
        waitFor(() -> rows(list) == 10);
    }

    @Test
    public void rowIsColouredAndTapShowsDetailsCutFromIt() throws Exception {
        ListView list = history(1).findViewById(R.id.lvHistoryList);
        waitFor(() -> rows(list) == 1);
        View row = row(list, 0);
        // The row's status text must be green and its avatar must be a ShapeDrawable painted in
        // the fixed colour checked below.
        assertEquals(ContextCompat.getColor(app, R.color.green), ((TextView) row.findViewById(R.id.txtSuccess)).getCurrentTextColor());
        ShapeDrawable avatar = (ShapeDrawable) ((ImageView) row.findViewById(R.id.imgAvatar)).getDrawable();
        assertEquals(Color.parseColor("#D81B60"), avatar.getPaint().getColor());

        // performItemClick with a null view still calls the item click listener for position 0.
        list.performItemClick(null, 0, 0);
        View dialog = dialogAfter(null).getWindow().getDecorView();
        assertEquals("01700000000", text(dialog, R.id.txtNumber));
        assertEquals("bkash", text(dialog, R.id.txtType));
        // An amount of 50 is shown as "50.00", so the detail fields are formatted to two decimals.
        assertEquals("50.00", text(dialog, R.id.txtAmount));
        assertEquals("50.00", text(dialog, R.id.txtCost));
        assertEquals("T1000001", text(dialog, R.id.txtTrxId));
    }

    @Test
    public void refreshDuringAPageFetchStartsAgainFromTheNewestRow() throws Exception {
        HistoryActivity history = history(12);
        ListView list = history.findViewById(R.id.lvHistoryList);
        waitFor(() -> rows(list) == 10);
        // Holding the server's monitor keeps the page-2 fetch blocked while refresh is called.
        // After release, the list must again show 10 rows with the newest first, meaning the late
        // page was not appended.
        synchronized (server) {
            list.setSelection(rows(list) - 1);
            waitFor(PortalTestCase::requestWaiting);
            history.onRefresh();
        }
        waitFor(() -> rows(list) == 10);
        assertEquals("01700000011 bkash", text(row(list, 0), R.id.txtNumber));
    }

    @Test
    public void recreatedScreenReturnsToItsScrollPosition() throws Exception {
        // A separate controller with the same intent lets the test call recreate() on a screen it
        // controls.
        ActivityController<HistoryActivity> controller =
                Robolectric.buildActivity(HistoryActivity.class, history(12).getIntent()).setup();
        ListView list = controller.get().findViewById(R.id.lvHistoryList);
        waitFor(() -> rows(list) == 10);
        list.setSelection(3);
        waitFor(() -> list.getFirstVisiblePosition() == 3);

        // Recreation runs the save and restore cycle; after the 10 rows reload, the first visible
        // position must be 3 again.
        ListView again = controller.recreate().get().findViewById(R.id.lvHistoryList);
        waitFor(() -> rows(again) == 10 && again.getFirstVisiblePosition() == 3);
    }
}
