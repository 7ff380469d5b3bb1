package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.sync.ServerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the settings screen starts beyond the stored settings: the app update and the debug info report. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends ServerTestSupport {

    @Test
    public void appUpdateDownloadsTheAnnouncedVersionAndChecksIt() throws Exception {
        provision(KNOWN_DEVICE);
        assertEquals("2", settings().getString("versionCode"));

        SettingsActivity screen = host.launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        ((ListView) screen.findViewById(R.id.settingsList)).performItemClick(null, 4, 4);
        host.settle();

        assertTrue(String.valueOf(host.current()), host.current() instanceof AppUpdateActivity);
        assertTrue(DeviceHost.visibleTexts(host.current()).toString(), DeviceHost.visibleTexts(host.current()).contains("100%"));
        File apk = new File(AppUtils.getLatestApkPath(context));
        assertEquals("The app's package, version 1.1", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertTrue(DownloadLatestAPKService.isLatestApkValid(context, settings().getString("latestAPKChecksum")));
    }
}
