/*
 * Two tests provision a known device, tap the sixth row of the settings list to request a cloud
 * fetch, and run the sync that follows. Assertions read the app database through plain SQL and
 * check three things: the downloaded rows were copied, the trigger flag was cleared, and the sync
 * data directory is left empty.
 */
package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.Provisioned;
import in.dorsanex.effortplus.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** "Fetch data from cloud" in the settings screen: the sync it starts downloads the sync database and applies it. */
@RunWith(RobolectricTestRunner.class)
public class SyncDatabaseTest extends ServerTestSupport {

    @Test
    public void fetchFromCloudDownloadsTheSyncDatabaseAndCopiesItsRows() throws Exception {
        provision(KNOWN_DEVICE);
        // No entity specs exist after provisioning alone, so any rows found later come from the
        // fetch.
        assertEquals("0", text("SELECT COUNT(*) FROM entity_specs"));

        SettingsActivity screen = host.launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        ListView rows = screen.findViewById(R.id.settingsList);
        // Position 5 is the sixth row; the flag check below confirms this tap requested a cloud
        // fetch.
        rows.performItemClick(null, 5, 5);
        assertTrue(settings().getBoolean("fetchFromCloudFromSettingsTriggered", false));
        runSync();

        // Joins specs to their entities not marked deleted (stored as the text 'false') and to the
        // value of field spec 812, all separated by spaces into one string.
        assertEquals("Machines SN-1001 Chiller X2", text("SELECT s.title || ' ' || e.list_identifier || ' ' || f.remote_value FROM entity_specs s"
                + " JOIN entities e ON e.entity_spec_id = s._id AND e.deleted = 'false' JOIN entity_fields f ON f.local_entity_id = e._id AND f.field_spec_id = 812"));
        assertEquals("Complete installation", text("SELECT name FROM work_action_specs WHERE work_spec_id = 401"));
        // The default is true, so this passes only if the sync stored false explicitly.
        assertFalse(settings().getBoolean("fetchFromCloudFromSettingsTriggered", true));
        // An empty directory shows the downloaded file is not left behind after it is applied.
        assertEquals(0, new File(AppUtils.getSyncDataDirectory(context)).list().length);
    }

    @Test
    public void theServersWorkSurvivesTheFirstSyncAndIsRelevantOnceItsActionsArrive() throws Exception {
        provision(KNOWN_DEVICE);
        // no action specs yet: its relevance stays open and the cleanup after the sync keeps it
        assertEquals("4011 open", text("SELECT remote_id || ' ' || IFNULL(is_work_relevant, 'open') FROM works WHERE remote_id = 4011"));

        SettingsActivity screen = host.launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        ((ListView) screen.findViewById(R.id.settingsList)).performItemClick(null, 5, 5);
        runSync();

        // The second sync brings action specs, and the relevance turns from NULL to the text
        // 'true'.
        assertEquals("true", text("SELECT is_work_relevant FROM works WHERE remote_id = 4011"));
    }

    /**
     * Shorthand so each assertion passes only the SQL, always with this test's application
     * context.
     */
    private String text(String sql) {
        return Provisioned.text(context, sql);
    }
}
