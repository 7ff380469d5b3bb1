/*
 * Clears the static "instance" field of seven database and settings classes through reflection.
 * Each listed class must declare that field. Otherwise getDeclaredField throws
 * NoSuchFieldException, and a class that is not found throws ClassNotFoundException, failing the
 * calling test.
 */
package in.dorsanex.effortplus;

import java.lang.reflect.Field;

/** Drops the process-wide database singletons so each test opens its own fresh database. */
public final class FreshDatabase {
    private FreshDatabase() {
    }

    public static void reset() throws Exception {
        for (String name : new String[]{"in.dorsanex.effortplus.CacheManager", "in.dorsanex.effortplus.DatabaseHelper2",
                "in.dorsanex.effortplus.EncryptedDatabaseHelper", "in.dorsanex.effortplus.dao.SettingsCache",
                "in.dorsanex.effortplus.dao.CustomerRepository", "in.dorsanex.effortplus.dao.FormDao",
                "in.dorsanex.effortplus.dao.FormSpecDao"}) {
            Field f = Class.forName(name).getDeclaredField("instance");
            // The fields are private, so access must be opened before they can be written.
            f.setAccessible(true);
            // A null target is how reflection writes a static field. The second null empties it.
            f.set(null, null);
        }
    }
}
