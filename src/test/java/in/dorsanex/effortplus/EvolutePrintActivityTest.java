/*
 * Starts the print screen with a printer address and report bytes. It then checks that a refused
 * print library stops the flow: a toast reports it, no activity such as a Bluetooth request is
 * started, and no print log is written.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.dao.PrintLogDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EvolutePrintActivityTest {

    @Test
    public void refusedLicenceStopsBeforeBluetoothAndLogsNoPrint() throws Exception {
        // Clears the cached database and settings singletons, so the printer address and the log
        // check below start from an empty store.
        FreshDatabase.reset();
        Context context = RuntimeEnvironment.getApplication();
        // A stored printer address leaves the missing library licence as the only thing that could
        // stop printing.
        SettingsCache.getInstance(context).setString("printerAddress", "00:11:22:33:44:55");
        Intent print = new Intent(context, EvolutePrintActivity.class).putExtra("title", "Site Visit Report")
                .putExtra("content", "Site Visit Report\nCustomer: Acme\n".getBytes(StandardCharsets.UTF_8)).putExtra("localFormId", 7L);
        EvolutePrintActivity screen = new DeviceHost().launch(EvolutePrintActivity.class, print);
        // Waits for background tasks to finish, so the toast, started activities and log reflect
        // the screen's completed work.
        Until.asyncTasksDone();

        assertTrue("the refused licence is shown", ShadowToast.showedToast("Library Not Activated"));
        // getNextStartedActivity returns null when the screen started nothing, so no Bluetooth
        // enable request was sent.
        assertNull("no request to turn Bluetooth on", shadowOf(screen).getNextStartedActivity());
        // Passing null to findUnsyncedLogs here must return an empty list, meaning no print entry
        // was recorded.
        assertTrue("nothing recorded as printed", PrintLogDao.getInstance(context).findUnsyncedLogs(null).isEmpty());
    }
}
