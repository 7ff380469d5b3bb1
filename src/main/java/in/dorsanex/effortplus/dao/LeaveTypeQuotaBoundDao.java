/*
 * Reads and saves quota bounds for leave types, one table row per bound. getLowerBound looks a
 * bound up by its leave type entity. saveQuotaBound decides between update and insert with
 * hasQuotaBound, and stores the new row id back on the model after an insert. Reads use getCache
 * and writes use getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.LeaveTypeQuotaBound;

public class LeaveTypeQuotaBoundDao {

    private static LeaveTypeQuotaBoundDao instance;
    private Context context;

    private LeaveTypeQuotaBoundDao(Context context) {
        this.context = context;
    }

    public static synchronized LeaveTypeQuotaBoundDao getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveTypeQuotaBoundDao(context);
        }
        return instance;
    }

    /**
     * Returns the lower_bound of the first bound row for this leave type entity whose deleted is
     * not 1. It returns 0.0 when there is no such row.
     */
    public Double getLowerBound(Long entityId) {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Double bound = 0.0;
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT   lower_bound FROM leave_type_quota_bounds WHERE leave_type_entity_id = "
                    + entityId + " AND deleted != 1 ", null);

            if (cursor.moveToNext()) {
                bound = (cursor.getDouble(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bound;
    }

    /**
     * Synchronized, so the existence check and the write that follows it are not interleaved with
     * another save on this instance.
     */
    public synchronized void saveQuotaBound(LeaveTypeQuotaBound quotaBound) {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCacheAlternate();
        // A bound with no id, or with an id not yet in the table, is inserted. After the insert,
        // the row id returned is set on the model, so a later save of the same object updates that
        // row.
        if (quotaBound.getId() != null && hasQuotaBound(quotaBound.getId())) {
            databaseWrapper.update("leave_type_quota_bounds",
                quotaBound.toContentValues(null),
                "_id = " + quotaBound.getId(),
                null);
        } else {
            long id = databaseWrapper.insert(
                    "leave_type_quota_bounds",
                    null,
                    quotaBound.toContentValues(null));
            quotaBound.setId(id);
        }
    }

    /**
     * COUNT returns a single row even when no bound matches, so the result is read after
     * moveToNext without a check.
     */
    public boolean hasQuotaBound(long id) {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT COUNT(_id) AS count FROM leave_type_quota_bounds WHERE _id = " + id,
                    null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
