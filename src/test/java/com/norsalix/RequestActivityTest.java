package com.norsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.norsalix.util.SessionUtil;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class RequestActivityTest extends PortalTestCase {

    /**
     * performClick runs synchronously, but any dialog appears later, so callers must wait for it
     * with dialogAfter or confirmPin.
     */
    private RequestActivity flexiload(String number, String amount) {
        RequestActivity screen = openService("flexiload", RequestActivity.class);
        type(screen, R.id.etNumber, number);
        type(screen, R.id.etAmount, amount);
        screen.findViewById(R.id.btnSendNow).performClick();
        return screen;
    }

    /**
     * dialogAfter(null) accepts any showing alert, which here is the PIN prompt. Passing that
     * prompt to the second call keeps it from being returned again as the result while it is still
     * the latest dialog.
     */
    private AlertDialog confirmPin(String pin) {
        AlertDialog dialog = dialogAfter(null);
        ((EditText) dialog.findViewById(R.id.etPinNumber)).setText(pin);
        dialog.findViewById(R.id.btnConfirm).performClick();
        return dialogAfter(dialog);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void flexiloadWithRightPinIsSentAndNumberSuggested() {
        RequestActivity screen = flexiload("01712345678", "100");
        // The radio group is already visible after the first send for a flexiload service.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rdGroup).getVisibility());

        AlertDialog result = confirmPin("1234");
        // The typed amount "100" comes back formatted with two decimals, as "100.00".
        assertTrue(message(result).startsWith("Request of 100.00 to 01712345678 accepted"));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing may happen only after the dialog's click is handled on the main thread, so the
        // check waits rather than asserting at once.
        waitFor(() -> text(screen, R.id.etNumber).isEmpty() && text(screen, R.id.etAmount).isEmpty());
        assertEquals("01712345678 Prepaid", server.history("none@example.com").get(0).get("number"));
        // Each log line under the app's tag that decodes as Base64 JSON must not carry the session
        // token. Lines that are not Base64 make the JDK decoder throw IllegalArgumentException,
        // and lines that are not JSON throw JSONException; both are skipped.
        for (ShadowLog.LogItem logged : ShadowLog.getLogsForTag("norsalix")) {
            try {
                assertNotEquals(SessionUtil.getToken(app), new JSONObject(new String(Base64.getDecoder().decode(logged.msg))).optString("token"));
            } catch (IllegalArgumentException | JSONException notAnEncodedRequest) {
            }
        }

        // Typing the prefix "0171" must offer exactly the number just sent. The adapter's filter
        // runs its query off the main thread, so the count is awaited, and convertToString turns
        // the cursor row into the suggestion text.
        AutoCompleteTextView number = screen.findViewById(R.id.etNumber);
        number.setText("0171");
        android.support.v4.widget.CursorAdapter adapter = (android.support.v4.widget.CursorAdapter) number.getAdapter();
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("01712345678", adapter.convertToString((Cursor) adapter.getItem(0)));
    }

    /**
     * Builds a second screen from the first one's intent and recreates it, so sending must still
     * work after the activity is destroyed and rebuilt.
     */
    @Test
    public void recreatedScreenStillSends() {
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class,
                openService("flexiload", RequestActivity.class).getIntent()).setup().recreate().get();
        type(screen, R.id.etNumber, "01712345678");
        type(screen, R.id.etAmount, "100");
        screen.findViewById(R.id.btnSendNow).performClick();
        assertTrue(message(confirmPin("1234")).startsWith("Request of 100.00 to 01712345678 accepted"));
    }

    @Test
    public void wrongPinShowsErrorAndKeepsFields() {
        RequestActivity screen = flexiload("01712345678", "100");

        AlertDialog result = confirmPin("9999");
        assertEquals("Wrong PIN", message(result));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fields are checked only after the dialog is gone, so a clear triggered by dismissal
        // would still be caught.
        waitFor(() -> !result.isShowing());
        assertEquals("01712345678", text(screen, R.id.etNumber));
        assertEquals("100", text(screen, R.id.etAmount));
    }

    @Test
    public void numberOrAmountOutsideServiceLimitsIsMarkedAndNothingSent() {
        // A 7-digit number is rejected before any dialog opens. The latest dialog is still the
        // dismissed sign-in alert, so "not showing" means no PIN prompt appeared.
        RequestActivity screen = flexiload("0171234", "100");
        assertNotNull(((EditText) screen.findViewById(R.id.etNumber)).getError());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(screen, R.id.etNumber, "01712345678");
        // The same number passes with amount "100" elsewhere, so here only the amount "5" can
        // raise the error.
        type(screen, R.id.etAmount, "5");
        screen.findViewById(R.id.btnSendNow).performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.etAmount)).getError());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Rejected input must never reach the portal; the user's history stays empty.
        assertTrue(server.history("none@example.com").isEmpty());
    }

    @Test
    public void pickedContactNumberIsNormalised() {
        RequestActivity screen = openService("flexiload", RequestActivity.class);
        screen.findViewById(R.id.btnPickNumber).performClick();
        // The pick button starts an ACTION_PICK for a result with request code 1202.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1202, pick.requestCode);

        // A fake contacts provider, registered under the contacts authority, answers every query
        // with one row. Only query returns data; the other methods return null or 0.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER});
                c.addRow(new Object[]{"+880 1234-567890"});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Traced: "+880 1234-567890" loses its space and dash and its leading "+88", which leaves
        // "01234567890" in the number field.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        assertEquals("01234567890", text(screen, R.id.etNumber));
    }
}
