package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): runs the manifest's launcher activity with the stand-in server up,
 * and prints the screen that shows and its visible texts. -Ddevice.code=CODE stores the device code
 * first, as a device that was set up before would have it; -Dstart.tap="Text,Other" taps the views
 * with those texts (or id names, or options-menu titles) in turn, as a user would, once the screen has settled.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(StubServer.configuredPort()).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String code = System.getProperty("device.code", "");
            if (!code.isEmpty()) {
                SettingsCache.getInstance(app).setString("code", code);
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            DeviceHost host = new DeviceHost();
            host.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
            waitForScreen(host);
            for (String text : System.getProperty("start.tap", "").split(",")) {
                if (!text.trim().isEmpty() && host.current() != null) {
                    tap(host.current(), text.trim());
                    waitForScreen(host);
                }
            }
            Activity top = host.current();
            System.out.println("Screen: " + (top == null ? "(none)" : top.getClass().getSimpleName()));
            if (top != null) {
                for (String text : DeviceHost.visibleTexts(top)) {
                    System.out.println("  " + text);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** A tap as the user makes it: on the open dialog, else on the screen, else on an entry of its options menu. */
    private static void tap(Activity top, String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && DeviceHost.tap(dialog.getWindow().getDecorView(), text)
                || DeviceHost.tap(top.getWindow().getDecorView(), text)) {
            return;
        }
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(top);
        top.onCreateOptionsMenu(menu);
        top.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && text.contentEquals(menu.getItem(i).getTitle())) {
                top.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new IllegalStateException("No visible \"" + text + "\" on " + top.getClass().getSimpleName());
    }

    private static void waitForScreen(DeviceHost host) throws InterruptedException {
        String last = "";
        for (int i = 0; i < 40; i++) {
            host.settle();
            Activity top = host.current();
            String now = top == null ? "" : top.getClass().getName() + DeviceHost.visibleTexts(top);
            if (now.equals(last) && i > 5) {
                break;
            }
            last = now;
            Thread.sleep(250);
        }
    }
}
