/*
 * Drives the settings screen against the server run by ServerTestSupport. Each test provisions a
 * known device, launches SettingsActivity, taps a list entry by position and checks the job it
 * starts. The update test checks the screen and the file it downloads; the debug test checks the
 * dialog, the request and the screen that is in front afterwards.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.sync.ServerTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the settings screen starts beyond the stored settings: the app update and the debug info report. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends ServerTestSupport {

    @Test
    public void appUpdateDownloadsTheAnnouncedVersionAndChecksIt() throws Exception {
        provision(KNOWN_DEVICE);
        // The stored versionCode after provisioning is a precondition: the update offered later
        // has to differ from it.
        assertEquals("2", settings().getString("versionCode"));

        SettingsActivity screen = host.launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        ((ListView) screen.findViewById(R.id.settingsList)).performItemClick(null, 4, 4);
        host.settle();

        assertTrue(String.valueOf(host.current()), host.current() instanceof AppUpdateActivity);
        // "100%" among the visible texts shows that the download finished before the file is read.
        assertTrue(DeviceHost.visibleTexts(host.current()).toString(), DeviceHost.visibleTexts(host.current()).contains("100%"));
        File apk = new File(AppUtils.getLatestApkPath(context));
        assertEquals("The app's package, version 1.1", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        // The stored latestAPKChecksum has to validate the downloaded file.
        assertTrue(DownloadLatestAPKService.isLatestApkValid(context, settings().getString("latestAPKChecksum")));
    }

    @Test
    public void debugInfoIsSentFromTheSettingsScreen() throws Exception {
        provision(KNOWN_DEVICE);
        SettingsActivity screen = host.launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        ((ListView) screen.findViewById(R.id.settingsList)).performItemClick(null, 6, 6);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send debug info", choices.getListView().getAdapter().getItem(0));
        choices.getListView().performItemClick(null, 0, 0);
        // The screens settle first, and then the upload's async task is awaited, before the
        // server's received requests are counted.
        host.settle();
        Until.asyncTasksDone();

        assertEquals(1, server.received("debugInfo").size());
        assertEquals("EFFORT_SQLITE.zip", ((JSONObject) server.received("debugInfo").get(0)).getString("fileName"));
        assertTrue("the progress screen closes once it is sent: " + host.current(), host.current() instanceof SettingsActivity);
    }
}
