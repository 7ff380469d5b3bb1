/*
 * Drives a theme change on a provisioned device from start to finish. The second row of the
 * settings list opens the theme screen, and tapping the Green swatch and confirming the dialog
 * stores the choice and restarts through the splash screen. A screen launched afterwards is
 * checked for the green primary color. A server theme value set later must not replace the user's
 * choice. Calls provisioned() before any screen is launched, and uses host, context and settings()
 * from ProvisionedDevice.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.widget.ListView;

import in.dorsanex.effortaeoncredit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsActivityTest extends ProvisionedDevice {

    @Test
    public void chosenThemeIsStoredAndTheScreensOpenedAfterwardsWearIt() throws Exception {
        provisioned();
        SettingsActivity settingsScreen = host.launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        ListView rows = (ListView) settingsScreen.findViewById(R.id.settingsList);
        // Position 1 is the list's second row; the test relies on it opening
        // ThemeSettingsActivity, which host.current() returns once settle() has run.
        rows.performItemClick(null, 1, 1);
        host.settle();
        ThemeSettingsActivity themes = (ThemeSettingsActivity) host.current();
        themes.findViewById(R.id.themeLayout).findViewWithTag("Green").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the stored value and the
        // restart intent exist before the assertions read them.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Green", settings().getString("LocalThemeColor"));
        assertEquals("Green", EffortApplication.appTheme);
        // The open screen is not recolored in place: it starts SplashActivity and finishes itself,
        // which the next two checks confirm.
        Intent restart = shadowOf(themes).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(themes.isFinishing());

        HelpActivity next = host.launch(HelpActivity.class, new Intent(context, HelpActivity.class));
        TypedValue primary = new TypedValue();
        // With resolveRefs true, data holds the resolved color value, which is compared against
        // primary_green.
        next.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(context, R.color.primary_green), primary.data);
        // the server's theme no longer counts once the user chose one
        settings().setString("remoteThemeColor", "Indigo");
        EffortApplication.getInstance().applyTheme();
        assertEquals("Green", EffortApplication.appTheme);
    }
}
