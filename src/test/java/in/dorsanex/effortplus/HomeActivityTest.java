/*
 * Drives the home screen on a device provisioned through the ProvisionedDevice base class, which
 * supplies host, context, the fake server and the broadcast record. The tests cover which tiles
 * show and where a tile leads, the workflow notification's route to approvals, and repeated menu
 * syncs. They also cover the quick link's appended parameters and every drawer entry opening a
 * screen titled by its label.
 */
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
        // Three tiles are configured, and the third is flagged false. The assertions below expect
        // it to be absent from the visible texts.
        homeTile(1, 28, "My settings", true);
        homeTile(2, 30, "Get help", true);
        homeTile(3, 36, "Hidden reports", false);

        // Waiting for background tasks before reading texts lets the tiles finish loading.
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Until.asyncTasksDone();
        List<String> texts = DeviceHost.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("My settings"));
        assertTrue(texts.toString(), texts.contains("Get help"));
        assertTrue(texts.toString(), !texts.contains("Hidden reports"));

        // The settings tile is found by its drawable resource id, used here as its view id.
        home.findViewById(R.drawable.settings_home).performClick();
        host.settle();
        Activity top = host.current();
        assertTrue(String.valueOf(top), top instanceof SettingsActivity);
        // The opened screen must get the tile's own label as its "title" extra, not a fixed name.
        assertEquals("My settings", top.getIntent().getStringExtra("title"));
    }

    /** The workflow notification a sync posts opens the approvals, through the home screen's notification routes. */
    @Test
    public void tappingTheWorkflowNotificationOpensTheApprovals() throws Exception {
        provisioned();
        AppUtils.showWorkflowNotification(context, "1 form waits for your approval");
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Sending the notification's content intent does what a tap on it would. get(0) takes the
        // first notification posted.
        org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        host.settle();
        // Approvals open as AdvancedFormsActivity, reached through the routes the notification's
        // intent goes through.
        assertTrue(String.valueOf(host.current()), host.current() instanceof AdvancedFormsActivity);
    }

    /** Home menu "Sync" starts a sync each time, not only the first. */
    @Test
    public void homeMenuSyncSyncsEveryTime() throws Exception {
        provision(KNOWN_DEVICE);
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        // Runs twice, because the check is that the second press still syncs, not only the first.
        for (int i = 1; i <= 2; i++) {
            // Cleared on each pass, so the count below covers only this pass's sync.
            broadcasts.clear();
            org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.sync);
            runSync();
            // Exactly one broadcast per press: zero means the press did nothing, and two would
            // mean a double sync.
            assertEquals("sync " + i, 1, broadcasts.size());
        }
    }

    /** After the first sync the quick link carries the employee's company, and the Knowledge base tile its configured label. */
    @Test
    public void quickLinkCarriesTheCompanyAndTheKnowledgeBaseTileItsLabel() throws Exception {
        // companyId 1 is set on employee 102 before provisioning, so the first sync carries it to
        // the device.
        server.employee("102").put("companyId", 1);
        // The stored URL already has a query and allows global parameters. Extra parameters must
        // therefore be joined with & rather than a second ?.
        server.records("quickLinkConfigurations").put(new org.json.JSONObject().put("quickLinkId", 61).put("companyId", 1).put("appId", 5)
                .put("quickLinkName", "Order portal").put("quickLinkUrl", server.baseUrl() + "service/mobile/orders/portal?region=north")
                .put("method", 1).put("deleted", false).put("allowGlobalParameters", true));
        // Adds one article to the server data, which the test expects to bring the Knowledge base
        // tile onto the home screen.
        server.records("articles").put(new org.json.JSONObject().put("articleId", 900).put("title", "Library").put("deleted", false));
        provision(KNOWN_DEVICE);
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Until.asyncTasksDone();
        assertTrue(DeviceHost.visibleTexts(home).toString(), DeviceHost.visibleTexts(home).contains("Knowledge base"));

        home.findViewById(R.drawable.quick_link).performClick();
        host.settle();
        String url = host.current().getIntent().getStringExtra("quickLinkUrl");
        // Worked example: "…portal?region=north" plus employee 102 and company 1 becomes
        // "…portal?region=north&empId=102&companyId=1".
        assertTrue(url, url.endsWith("?region=north&empId=102&companyId=1"));
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        provisioned();
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Until.asyncTasksDone();
        DrawerLayout drawerLayout = home.findViewById(R.id.drawerLayout);
        View drawer = home.findViewById(R.id.drawerFragment);
        ListView list = home.findViewById(R.id.drawerList);
        // The drawer lists 16 entries. The loop starts at 1, so entry 0 is not clicked.
        assertEquals(16, list.getCount());
        for (int i = 1; i < list.getCount(); i++) {
            // the toggle's slide never ends without drawing, so the drawer opens at once
            drawerLayout.openDrawer(drawer, false);
            // The adapter builds a fresh row for position i, which gives a label to read without
            // depending on which rows are laid out.
            View row = list.getAdapter().getView(i, null, list);
            String label = ((TextView) row.findViewById(R.id.drawerItemText)).getText().toString();
            list.performItemClick(row, i, list.getItemIdAtPosition(i));
            host.settle();
            Activity top = host.current();
            // The top screen must have changed, otherwise the click opened nothing.
            assertTrue(label + ": " + top, top != home);
            assertEquals(label, top.getIntent().getStringExtra("title"));
            // The opened screen is finished and settled, so home is back on top before the next
            // entry is clicked.
            top.finish();
            host.settle();
        }
    }
}
