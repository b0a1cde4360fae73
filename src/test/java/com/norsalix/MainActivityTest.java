package com.norsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.norsalix.util.SessionUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends PortalTestCase {

    /**
     * This array is passed back into onRequestPermissionsResult, so it must have as many entries
     * as the screen actually requested, which the test checks first.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WAKE_LOCK, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void signInWithoutSecondStepConfirmsThenOpensDashboard() {
        MainActivity main = signInScreen("none@example.com", "secret1");

        // A confirmation dialog comes before the dashboard, and only its positive button
        // continues.
        dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(main, DashboardActivity.class);
        assertTrue(SessionUtil.hasSavedCredentials(app));
        assertTrue(SessionUtil.getToken(app).length() > 0);
    }

    @Test
    public void signInWithOtpOpensPhoneVerification() {
        MainActivity main = signInScreen("otp@example.com", "secret2");

        PhoneVarificationActivity verification = next(main, PhoneVarificationActivity.class);
        assertEquals("OTP", verification.getIntent().getStringExtra("ver_type"));
        assertEquals("OTP", SessionUtil.getVerificationType(app));
    }

    @Test
    public void wrongPasswordClearsFieldsAndShowsInvalid() {
        MainActivity main = signInScreen("none@example.com", "wrong");

        assertEquals(app.getString(R.string.invalid), message(dialogAfter(null)));
        assertEquals("", ((EditText) main.findViewById(R.id.etEmailSignIn)).getText().toString());
        assertNull(startedScreen(main));
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        // Both fields are left empty, so each one gets an error and no token is stored.
        MainActivity main = signInScreen("", "");

        assertNotNull(((EditText) main.findViewById(R.id.etEmailSignIn)).getError());
        assertNotNull(((EditText) main.findViewById(R.id.etPasswordSignIn)).getError());
        assertTrue(SessionUtil.getToken(app).isEmpty());
    }

    @Test
    public void registrationKeepsSecretKeyAndSignsIn() {
        MainActivity main = next(launch(DomainActivity.class, new Intent()), MainActivity.class);
        // Opens the registration form. The second registration test types into the same fields
        // without this tap.
        main.findViewById(R.id.btnCreateAccount).performClick();
        type(main, R.id.etTextUserName, "Rita Reg");
        type(main, R.id.etTextEmail, "rita@example.com");
        type(main, R.id.etTextMobile, "01744444444");
        main.findViewById(R.id.btnRegister).performClick();

        dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(main, DashboardActivity.class);
        // The first stored credential is the registered email.
        assertEquals("rita@example.com", SessionUtil.getCredentials(app)[0]);
    }

    @Test
    public void registrationWithUsedEmailShowsPortalMessage() {
        MainActivity main = next(launch(DomainActivity.class, new Intent()), MainActivity.class);
        type(main, R.id.etTextUserName, "Nadia Again");
        type(main, R.id.etTextEmail, "none@example.com");
        type(main, R.id.etTextMobile, "01755555555");
        main.findViewById(R.id.btnRegister).performClick();

        assertEquals("This e-mail is already registered", message(dialogAfter(null)));
    }

    @Test
    public void keptCredentialsSignInOnceThePermissionsAreGranted() {
        // Credentials are kept before launch, so MainActivity has an account to sign in with once
        // its permission request is answered.
        SessionUtil.saveSession(app, "", "none@example.com", "secret1", true);
        MainActivity main = next(launch(DomainActivity.class, new Intent()), MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // A new int array is zero-filled, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        int[] granted = new int[PERMISSIONS.length];
        main.onRequestPermissionsResult(request.requestCode, PERMISSIONS, granted);

        dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(main, DashboardActivity.class);
    }

    @Test
    public void deniedPermissionsShowRationaleThatAsksAgain() {
        MainActivity main = next(launch(DomainActivity.class, new Intent()), MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, PERMISSIONS, denied);

        AlertDialog rationale = dialogAfter(null);
        assertEquals("Wallet app need permissions for work properly", message(rationale));
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A different request object means tapping the rationale's button asked for the
        // permissions again.
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != request);
    }
}
