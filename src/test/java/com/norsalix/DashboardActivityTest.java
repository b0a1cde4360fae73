/*
 * Robolectric tests on the screen that dashboard() opens. They check the service grid's contents
 * and colours, the services kept in ContactDatabase, the screen each grid position starts with the
 * tapped Service as the SERV extra, and the action bar hiding and showing as the grid scrolls.
 */
package com.norsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norsalix.database.ContactDatabase;
import com.norsalix.model.Service;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public class DashboardActivityTest extends PortalTestCase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsPortalServicesAndKeepsThemInDatabase() {
        GridView grid = dashboard().findViewById(R.id.gvServices);

        assertEquals(9, grid.getCount());
        assertEquals("Flexiload", ((TextView) grid.getChildAt(0).findViewById(R.id.txtName)).getText());
        View avatar = grid.getChildAt(0).findViewById(R.id.imgAvatar);
        Bitmap shown = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(shown));
        // Samples one pixel a fifth of the way across and halfway down: a 100 by 60 avatar is read
        // at (20, 30).
        assertEquals(Color.parseColor("#1E88E5"), shown.getPixel(avatar.getWidth() / 5, avatar.getHeight() / 2));
        ContactDatabase db = new ContactDatabase(app);
        db.open();
        assertTrue(db.contains("payment"));
        assertEquals("bKash", db.getName("bkash"));
        assertEquals(Color.parseColor("#1E88E5"), db.getColor("flexiload"));
        db.close();
    }

    @Test
    public void tapOpensTheScreenOfEachServiceType() {
        DashboardActivity dashboard = dashboard();
        GridView grid = dashboard.findViewById(R.id.gvServices);
        // The order matches grid positions 0 to 8; positions 0 and 1 both lead to RequestActivity.
        Class<?>[] screens = {RequestActivity.class, RequestActivity.class, SMSActivity.class, PrepaidActivity.class,
                HistoryActivity.class, ReportActivity.class, SupportActivity.class, FundRequestActivity.class,
                PayHistoryActivity.class};
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(null, i, i);
            Intent started = startedScreen(dashboard);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Codes are compared because Service does not override equals.
            assertEquals(((Service) grid.getItemAtPosition(i)).getCode(), ((Service) started.getSerializableExtra("SERV")).getCode());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void scrollingDownHidesActionBarAndUpShowsIt() {
        DashboardActivity dashboard = dashboard();
        GridView grid = dashboard.findViewById(R.id.gvServices);
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildCount() < grid.getCount());

        grid.scrollListBy(40);
        // Hiding is checked at once after scrolling down, while showing again after scrolling up
        // is waited for.
        assertFalse(dashboard.getSupportActionBar().isShowing());
        grid.scrollListBy(-40);
        waitFor(() -> dashboard.getSupportActionBar().isShowing());
    }
}
