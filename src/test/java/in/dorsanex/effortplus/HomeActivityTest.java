package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends ProvisionedDevice {

    @Test
    public void provisionedEmployeeSeesTheTilesAndATileOpensItsScreen() throws Exception {
        provisioned();
        homeTile(1, 28, "My settings", true);
        homeTile(2, 30, "Get help", true);
        homeTile(3, 36, "Hidden reports", false);

        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Until.asyncTasksDone();
        List<String> texts = DeviceHost.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("My settings"));
        assertTrue(texts.toString(), texts.contains("Get help"));
        assertTrue(texts.toString(), !texts.contains("Hidden reports"));

        home.findViewById(R.drawable.settings_home).performClick();
        host.settle();
        Activity top = host.current();
        assertTrue(String.valueOf(top), top instanceof SettingsActivity);
        assertEquals("My settings", top.getIntent().getStringExtra("title"));
    }

    /** Home menu "Sync" starts a sync each time, not only the first. */
    @Test
    public void homeMenuSyncSyncsEveryTime() throws Exception {
        provision(KNOWN_DEVICE);
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        for (int i = 1; i <= 2; i++) {
            broadcasts.clear();
            org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.sync);
            runSync();
            assertEquals("sync " + i, 1, broadcasts.size());
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        provisioned();
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Until.asyncTasksDone();
        DrawerLayout drawerLayout = home.findViewById(R.id.drawerLayout);
        View drawer = home.findViewById(R.id.drawerFragment);
        ListView list = home.findViewById(R.id.drawerList);
        assertEquals(16, list.getCount());
        for (int i = 1; i < list.getCount(); i++) {
            // the toggle's slide never ends without drawing, so the drawer opens at once
            drawerLayout.openDrawer(drawer, false);
            View row = list.getAdapter().getView(i, null, list);
            String label = ((TextView) row.findViewById(R.id.drawerItemText)).getText().toString();
            list.performItemClick(row, i, list.getItemIdAtPosition(i));
            host.settle();
            Activity top = host.current();
            assertTrue(label + ": " + top, top != home);
            assertEquals(label, top.getIntent().getStringExtra("title"));
            top.finish();
            host.settle();
        }
    }
}
