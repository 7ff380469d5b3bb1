package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseMigratorTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test builds its schema from the reset state
        // FreshDatabase leaves rather than from what an earlier test created.
        FreshDatabase.reset();
    }

    @Test
    public void freshInstallCreatesEveryTableWithItsColumns() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Set<String> tables = new HashSet<>();
        // sqlite_master also lists indexes and triggers, so the type filter keeps only tables and
        // views; column 0 of each row is the object's name.
        Cursor cursor = db.rawQuery("SELECT name, type FROM sqlite_master WHERE type IN ('table', 'view')", null);
        while (cursor.moveToNext()) tables.add(cursor.getString(0));
        cursor.close();

        for (String t : new String[]{"customers", "forms", "fields", "form_specs", "field_specs", "settings", "works",
                "jobs", "locations", "leaves", "messages", "mqtt_messages", "work_form_fields_view", "custom_entity_fields_view"}) {
            assertTrue(t, tables.contains(t));
        }
        int checked = 0;
        for (String t : tables) {
            // A null set means the migrator describes no columns for that name, so the object is
            // skipped rather than compared with an empty set.
            Set<String> expected = DatabaseMigrator.columns(t);
            if (expected == null) continue;
            Set<String> actual = new HashSet<>();
            // Column 1 of each table_info row is the column name; comparing the two sets catches a
            // missing column or an extra one, but not a changed type or order.
            Cursor info = db.rawQuery("PRAGMA table_info(" + t + ")", null);
            while (info.moveToNext()) actual.add(info.getString(1));
            info.close();
            assertEquals(t, expected, actual);
            checked++;
        }
        // Guards against the loop passing while comparing almost nothing, as it would if columns()
        // returned null for most tables.
        assertTrue("tables checked: " + checked, checked > 150);
    }

    @Test
    public void migrateRunsAgainOnAnExistingSchema() {
        DatabaseWrapper db = CacheManager.getInstance(RuntimeEnvironment.getApplication()).getCache();
        // The schema already exists from getCache, so this second migrate must cope with tables
        // and views that are already present; the count of zero shows the view still resolves and
        // holds no rows.
        DatabaseMigrator.migrate(db, System.currentTimeMillis());
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM work_form_fields_view", null);
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        cursor.close();
    }
}
