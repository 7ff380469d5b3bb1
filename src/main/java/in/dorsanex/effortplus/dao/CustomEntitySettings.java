/*
 * Stores and reads per-spec key/value settings in the location_settings_for_customEntities table,
 * one row per key and value for a custom entity spec id. Reads go through CacheManager's
 * getCache(), while deletes and inserts go through getCacheAlternate() and are synchronized on the
 * shared instance. insertValue always adds a new row, so a key can appear more than once for a
 * spec; getValue then yields the earliest such row and getAllValues the latest.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.HashMap;

public class CustomEntitySettings {
    private static CustomEntitySettings instance;
    private Context context;

    private CustomEntitySettings(Context context) {
        this.context = context;
    }

    /**
     * Lazily builds the single instance; the Context passed on the first call is kept for the life
     * of the process and later arguments are ignored.
     */
    public static synchronized CustomEntitySettings getInstance(Context context) {
        if (instance == null) {
            instance = new CustomEntitySettings(context);
        }
        return instance;
    }

    public String getValue(Long specId, String key) {
        Cursor cursor = null;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        try {
            String sql = "SELECT value FROM location_settings_for_customEntities" +
                    " WHERE custom_entity_spec_id = " + specId +
                    " AND key = ?" +
                    " ORDER BY _id LIMIT 1";
            cursor = cache.rawQuery(sql, new String[]{key});
            // The loop body runs at most once because of LIMIT 1; among duplicate keys ordered by
            // _id the lowest wins, so rows with _id 3 holding "50" and _id 7 holding "80" give
            // "50".
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            // A spec or key with no row yields null rather than an empty string.
            return null;
        } finally {

            if (cursor != null) {
                cursor.close();

            }
        }
    }



    public synchronized void deleteBySpecId(Long specId) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        // Removes every key for the spec at once, which callers can use before inserting a fresh
        // set so that no duplicates build up.
        cacheAlternate.delete("location_settings_for_customEntities", "custom_entity_spec_id = ?", new String[]{specId + ""});
    }

    public synchronized void insertValue(Long specId, String key, String value) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "custom_entity_spec_id", specId);
        AppUtils.putValue(values, "key", key);
        AppUtils.putValue(values, "value", value);
        cacheAlternate.insert("location_settings_for_customEntities", null, values);
    }

    public HashMap<String, String> getAllValues(Long specId) {
        Cursor cursor = null;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        HashMap<String, String> values = new HashMap<String, String>();
        try {
            String sql = "SELECT key, value FROM location_settings_for_customEntities" +
                    " WHERE custom_entity_spec_id = " + specId +
                    " ORDER BY _id";
            cursor = cache.rawQuery(sql, null);
            // Rows arrive in ascending _id and put overwrites earlier entries, so the same rows 3
            // and 7 leave the key mapped to "80"; a spec with no rows gives an empty map, never
            // null.
            while (cursor.moveToNext()) {
                values.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();

            }
        }
        return values;
    }

}
