/*
 * Tests the entry screen, DomainActivity, against the local portal server. A domain the server
 * serves leads to MainActivity with the portal's brand and stores status 1 and the domain in
 * AppConfig. A domain it does not serve, or a stopped server, shows the license message and starts
 * no screen; a refusal also stores status 2. One test holds the server's monitor so the check is
 * still in flight when the screen is destroyed.
 */
package com.norsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.norsalix.util.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DomainActivityTest extends PortalTestCase {

    @Test
    public void launcherChecksDomainAndOpensSignInWithPortalBrand() {
        // Resolving the package's launch intent shows that DomainActivity is the declared entry
        // point, not just a screen that can be launched directly.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DomainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = next(launch(DomainActivity.class, launcher), MainActivity.class);

        assertEquals("Recharge Hub", ((TextView) main.findViewById(R.id.txtBrandName)).getText().toString());
        assertEquals(1, AppConfig.getStatus(app));
        assertEquals("http://recharge-portal.example", AppConfig.getDomain(app));
    }

    @Test
    public void domainThePortalDoesNotServeShowsLicenseMessage() {
        // The server now reports serving a different domain, so the app's configured domain no
        // longer matches.
        server.setDomain("other-portal.example");
        DomainActivity domain = launch(DomainActivity.class, new Intent());

        AlertDialog dialog = dialogAfter(null);
        assertEquals(app.getString(R.string.license), message(dialog));
        assertNull(startedScreen(domain));
        assertEquals(2, AppConfig.getStatus(app));
    }

    @Test
    public void refusalArrivingAfterTheScreenIsGoneShowsNothing() {
        server.setDomain("other-portal.example");
        ActivityController<DomainActivity> controller;
        // While the test holds the server's monitor, the dispatcher thread stays blocked. The
        // domain request is therefore in flight through the whole pause, stop and destroy, and the
        // refusal only arrives after the block ends.
        synchronized (server) {
            controller = Robolectric.buildActivity(DomainActivity.class, new Intent()).setup();
            waitFor(PortalTestCase::requestWaiting);
            controller.pause().stop().destroy();
        }
        View progress = controller.get().findViewById(R.id.layoutProgress);
        // The progress layout turning invisible shows that the late answer was handled, so the
        // dialog check below cannot pass just because it ran too early.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachablePortalShowsLicenseMessage() {
        server.stop();
        DomainActivity domain = launch(DomainActivity.class, new Intent());

        assertEquals(app.getString(R.string.license), message(dialogAfter(null)));
        assertNull(startedScreen(domain));
    }

    @Test
    public void poweredByOpensWebsite() {
        DomainActivity domain = launch(DomainActivity.class, new Intent());
        // Waiting for MainActivity lets the domain check finish and removes that start from the
        // queue, so the next started activity read below is the browser intent.
        next(domain, MainActivity.class);
        domain.findViewById(R.id.txtPoweredBy).performClick();

        Intent browser = shadowOf(domain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://recharge-portal.example/", browser.getDataString());
    }
}
