/*
 * Maintains the holidays table: rows are inserted one at a time, removed singly or all at once,
 * counted, and tested against the current time. Every write is synchronized on the shared instance
 * and goes through getCacheAlternate, while reads use getCache.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Holiday;

public class HolidayStore {

    private static HolidayStore instance = null;

    private Context context;

    private HolidayStore(Context context) {
        this.context = context;
    }

    public static synchronized HolidayStore getInstance(Context context) {
        if (instance == null) {
            instance = new HolidayStore(context);
        }
        return instance;
    }

    public synchronized void clear() {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.delete("holidays", null, null);
    }

    /**
     * Removes the row with this _id; an unknown id leaves the table unchanged.
     */
    public synchronized void deleteById(long id) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.execSql("DELETE FROM holidays WHERE " + BaseColumns._ID + " = " + id);
    }

    /**
     * Each call adds a new row from the holiday's content values without looking for an existing
     * one.
     */
    public synchronized void insert(Holiday holiday) {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.insert("holidays", null, holiday.toContentValues(null));
    }

    /**
     * True when the current time lies inside any holiday, with start_time and end_time both
     * inclusive. The comparison is on strings, so stored times must use the same format as
     * DateUtils2.now() for the ordering to hold.
     */
    public boolean isHolidayToday() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(" + BaseColumns._ID + ") AS count FROM holidays WHERE '" + DateUtils2.now() + "' >= start_time AND '" + DateUtils2.now() + "' <= end_time", null);
            // COUNT returns one row even when the table is empty, so this read is always valid and
            // gives 0 when no holiday spans the current time.
            cursor.moveToNext();
            final long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Number of stored holidays, or 0 for an empty table.
     */
    public int count() {
        final DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(" + BaseColumns._ID + ") FROM holidays", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
