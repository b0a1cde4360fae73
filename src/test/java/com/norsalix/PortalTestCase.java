package com.norsalix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norsalix.model.Service;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.util.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/**
 * Runs each test against a fresh portal stand-in, reached through the JVM's HTTP proxy settings,
 * and drives the app from its launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestCase {

    protected PortalServer server;
    private String asideToken;
    protected Application app;

    @Before
    public void startPortal() throws Exception {
        server = PortalServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPortal() {
        server.stop();
    }

    /** Idles the main thread until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** True once a request waits at the stand-in while the test holds it with synchronized (server). */
    protected static boolean requestWaiting() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED);
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen the activity started, past permission requests; null if none. */
    protected static Intent startedScreen(Activity from) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) return intent;
        }
        return null;
    }

    /** Waits for the activity to start another screen, which must be of the given class, and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = startedScreen(from)) != null);
        assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(screen.getName()));
        return launch(screen, started[0]);
    }

    /** The alert dialog shown last, once one shows with a different identity than the given one. */
    protected static AlertDialog dialogAfter(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Sends one action straight to the stand-in, encoded as the app does, signed in aside as the no-second-step user. */
    protected String post(String action, String... keysAndValues) throws Exception {
        if (asideToken == null && !action.equals("login")) {
            String t = new JSONObject(post("login", "email", "none@example.com", "password", "secret1"))
                    .getJSONObject("data").getString("auth_token");
            asideToken = ParamEncoder.encode(ParamEncoder.encode(t) + "null");
        }
        Map<String, String> params = new HashMap<>(), outer = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        outer.put("action", action);
        outer.put("params", ParamEncoder.encode(params));
        if (asideToken != null) outer.put("token", asideToken);
        HttpRequest request = new HttpRequest();
        request.setUrl("http://recharge-portal.example/api");
        request.setMethod("POST");
        request.addParam("data", ParamEncoder.encode(outer));
        return ApiClient.send(request);
    }

    /** Starts the app from its launcher and signs in with the given account, up to the next screen. */
    protected MainActivity signInScreen(String email, String password) {
        DomainActivity domain = launch(DomainActivity.class, new Intent());
        MainActivity main = next(domain, MainActivity.class);
        type(main, R.id.etEmailSignIn, email);
        type(main, R.id.etPasswordSignIn, password);
        main.findViewById(R.id.btnLogIn).performClick();
        return main;
    }

    /** Signs in a user with no second step and continues to the dashboard, with its services loaded. */
    protected DashboardActivity dashboard() {
        MainActivity main = signInScreen("none@example.com", "secret1");
        dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DashboardActivity dashboard = next(main, DashboardActivity.class);
        AdapterView<?> grid = dashboard.findViewById(R.id.gvServices);
        waitFor(() -> grid.getCount() > 0);
        return dashboard;
    }

    /** Signs in and taps the dashboard's service with this code, opening its screen. */
    protected <T extends Activity> T openService(String code, Class<T> screen) {
        DashboardActivity dashboard = dashboard();
        AdapterView<?> grid = dashboard.findViewById(R.id.gvServices);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Service) grid.getItemAtPosition(i)).getCode().equals(code)) {
                grid.performItemClick(null, i, i);
            }
        }
        return next(dashboard, screen);
    }
}
