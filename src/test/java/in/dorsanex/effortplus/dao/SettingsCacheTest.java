/*
 * Checks SettingsCache's typed getters. Missing keys fall back to the given default, and getString
 * without a default gives null. Values stored as strings come back as int, long or boolean. The
 * second test clears the singleton's static instance field by reflection, so getInstance builds a
 * new cache; the values it returns must therefore come from the settings table, not from the old
 * object's memory.
 */
package in.dorsanex.effortplus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import in.dorsanex.effortplus.FreshDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsCacheTest {

    @Before
    public void setUp() throws Exception {
        // Reset before each test so no key is stored yet and every getter in the first test falls
        // back to its default.
        FreshDatabase.reset();
    }

    @Test
    public void missingKeysGiveTheDefaults() {
        SettingsCache settings = SettingsCache.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(5, settings.getInt("trackInterval", 5));
        assertEquals(9L, settings.getLong("employeeId", 9L));
        assertTrue(settings.getBoolean("showMap", true));
        assertNull(settings.getString("code"));
        assertEquals("x", settings.getString("code", "x"));
    }

    @Test
    public void storedValuesReadBackTypedAndSurviveAReload() throws Exception {
        SettingsCache settings = SettingsCache.getInstance(RuntimeEnvironment.getApplication());
        settings.setSetting("trackInterval", "15", false);
        settings.setSetting("employeeId", "4711", false);
        settings.setSetting("showMap", "false", false);
        // Writing a key a second time replaces it: after the reload trackInterval reads 20, not
        // 15.
        settings.setSetting("trackInterval", "20", false);

        // a new instance reads the settings table again
        java.lang.reflect.Field f = SettingsCache.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The static field needs no object, so set(null, null) clears the singleton; the next
        // getInstance then has to build the cache anew.
        f.set(null, null);
        settings = SettingsCache.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(20, settings.getInt("trackInterval", 5));
        assertEquals(4711L, settings.getLong("employeeId", 0L));
        assertFalse(settings.getBoolean("showMap", true));
        assertTrue(settings.hasSetting("employeeId"));
    }
}
