/*
 * Manages special_working_hours rows: synchronized insert and delete through getCacheAlternate(),
 * plus an unsynchronized read through getCache() that reports whether the current moment falls
 * inside any stored range.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SpecialWorkingHour;

public class SpecialWorkingHourStore {
    private static SpecialWorkingHourStore instance;
    private Context context;

    private SpecialWorkingHourStore(Context context) {
        this.context = context;
    }

    public static synchronized SpecialWorkingHourStore getInstance(Context context) {
        if (instance == null) {
            instance = new SpecialWorkingHourStore(context);
        }
        return instance;
    }

    public synchronized void deleteAll() {
        DatabaseWrapper alternateCache = CacheManager.getInstance(context).getCacheAlternate();
        alternateCache.delete("special_working_hours", null, null);
    }

    public synchronized void deleteByWorkingDayId(long dayId) {
        DatabaseWrapper alternateCache = CacheManager.getInstance(context).getCacheAlternate();
        // The day id is a long concatenated into the where clause, so no bind arguments are
        // passed.
        alternateCache.delete("special_working_hours", "special_working_day_id = " + dayId, null);
    }

    /**
     * The caller must already have set the special working day id on the hour, as
     * SpecialWorkingDayStore.insertWorkingDay does.
     */
    public synchronized void insertWorkingHour(SpecialWorkingHour workingHour) {
        DatabaseWrapper alternateCache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = workingHour.toContentValues(null);
        alternateCache.insert("special_working_hours", null, values);
    }

    public boolean isWithinSpecialHours() {
        Cursor cursor = null;
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();

        try {
            // Both bounds are inclusive and compared as SQLite values against the string from
            // DateUtils2.now(), so the check follows time order only when start_time and end_time
            // use the same sortable format as that string.
            String sql =
                    "SELECT COUNT(_id) AS count FROM special_working_hours" +
                            " WHERE '" + DateUtils2.now() + "' >= start_time " +
                            "AND '" + DateUtils2.now() + "' <= end_time";
            cursor = cache.rawQuery(sql, null);
            // COUNT always returns exactly one row, so moveToNext is not checked; any matching
            // range makes the count above zero and gives true, and an empty table gives false.
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
