// Starts the app in its host, Robolectric, as a user would (run: mvn -q test -Dtest=AppStart): the
// portal stand-in on the loopback, the application, then the manifest's launcher activity and each
// screen it opens, with the permissions it asks for allowed. Prints the texts of the screen it
// reaches and saves a screenshot of it to target/start-screen.png.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PortalServer server = PortalServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Object answered = null;
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 3000; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (next != null && next.getComponent() != null) {
                activity = launch(next);
            } else if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            } else {
                Thread.sleep(50);
                continue;
            }
            quietSince = System.currentTimeMillis();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
        server.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
