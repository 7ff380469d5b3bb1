/*
 * Persists one dayplan_filter row per day plan, keyed by day_plan_id, and reads or deletes that
 * row by the same key. save inserts first and falls back to an update guarded by exists. When the
 * insert created the row, save writes the assigned id back into the model.
 */
package in.dorsanex.effortplus.dao;

import in.dorsanex.effortplus.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.model.DayPlanFilter;
import in.dorsanex.effortplus.provider.EffortProvider;

public class DayPlanFilterDao {
    private Context context;
    private static DayPlanFilterDao instance;

    private DayPlanFilterDao(Context context) {
        this.context = context;
    }

    public static synchronized DayPlanFilterDao getInstance(Context context) {
        if (instance == null) {
            instance = new DayPlanFilterDao(context);
        }
        return instance;
    }


    /**
     * Case trace: a filter with a null day plan id is inserted, and the returned id, say 12, is
     * set on the model. If a filter with id 12 is already stored, the insert returns -1,
     * exists(12) is true and the row is updated. If the insert succeeds with an id other than the
     * model's, the update branch runs and the model keeps its own id.
     */
    public synchronized void save(DayPlanFilter dayPlanFilter) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues values = dayPlanFilter.toContentValues(null);
        final long newId = database.insertWithConflict("dayplan_filter", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (newId != -1 && (dayPlanFilter.getDayPlanId() == null || AppUtils.areEqual(dayPlanFilter.getDayPlanId(), newId))) {
            dayPlanFilter.setDayPlanId(newId);
        } else if (dayPlanFilter.getDayPlanId() != null && exists(dayPlanFilter.getDayPlanId())) {
            database.update("dayplan_filter", values, "day_plan_id = " + dayPlanFilter.getDayPlanId(), null);
        }
    }

    /**
     * COUNT yields exactly one row, so this reports whether any filter row has the given
     * day_plan_id.
     */
    public boolean exists(long localDayPlanId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT COUNT(day_plan_id) AS count FROM dayplan_filter"
                    + " WHERE day_plan_id = " + localDayPlanId;
            cursor = database.rawQuery(selectQuery, null);
            while (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns null when no filter is stored for the plan, and reads only the first row otherwise.
     */
    public DayPlanFilter getFilter(long localDayPlanId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        DayPlanFilter dayPlanFilter = null;
        Cursor cursor = null;
        try {
            cursor = database.query("dayplan_filter", EffortProvider.DayPlanFilterColumns.projection, "day_plan_id = " + localDayPlanId, null, null, null, null);
            while (cursor.moveToNext()) {
                dayPlanFilter = new DayPlanFilter();
                dayPlanFilter.readCursor(cursor);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dayPlanFilter;
    }

    /**
     * Deletes through getCache, while save writes through getCacheAlternate.
     */
    public void deleteByDayPlanId(long localDayPlanId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        try {
            String whereClause = "day_plan_id = " + localDayPlanId;
            database.delete("dayplan_filter", whereClause, null);
        } finally {

        }
    }
}
