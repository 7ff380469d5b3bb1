/*
 * Reads, saves and deletes the end conditions of work action specs in
 * work_action_spec_end_conditions, where each row is tied to a spec by work_action_spec_id.
 * saveEndCondition writes through the alternate cache connection while holding the instance lock.
 * deleteBySpecId uses the regular cache. getEndConditions reads through whatever connection the
 * caller passes in, so it can run on the same connection as the caller's other work.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionSpecEndCondition;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkActionSpecEndConditionsDao {

    private Context context;
    private static WorkActionSpecEndConditionsDao instance = null;

    public static synchronized WorkActionSpecEndConditionsDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionSpecEndConditionsDao(context);
        }
        return instance;
    }

    private WorkActionSpecEndConditionsDao(Context context) {
        this.context =context;
    }

    /**
     * Returns the number of rows removed; the empty finally block does nothing.
     */
    public int deleteBySpecId(Long workActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            return db.delete("work_action_spec_end_conditions",
                    "work_action_spec_id = " + workActionSpecId,
                    (String[]) null);
        } finally {
        }
    }

    /**
     * Returns null rather than an empty list when the spec has no end conditions; the context is
     * passed on to loadFromCursor.
     */
    public List<WorkActionSpecEndCondition> getEndConditions(DatabaseWrapper db, Long workActionSpecId) {
        Cursor cursor = null;
        List<WorkActionSpecEndCondition> endConditions = null;
        try {
            cursor = db.query("work_action_spec_end_conditions", EffortProvider.WorkActionSpecEndConditionTableHelper.PROJECTION,
                    "work_action_spec_id = " + workActionSpecId,
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                // The list exists only when rows were found; with zero rows the loop never touches
                // it.
                endConditions = new ArrayList<WorkActionSpecEndCondition>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkActionSpecEndCondition endCondition = new WorkActionSpecEndCondition();
                endCondition.loadFromCursor(cursor, context);
                endConditions.add(endCondition);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return endConditions;
    }

    public synchronized void saveEndCondition(WorkActionSpecEndCondition endCondition) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = endCondition.toContentValues(null);
        long id = db.insertWithConflict("work_action_spec_end_conditions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The insert is ignored on a key clash and returns -1. In that case, or when the
        // condition's own id differs from the new row id, the row with the condition's id is
        // overwritten with the same values instead.
        if (id == -1 || endCondition.getId() != null && !AppUtils.areEqual(endCondition.getId(), id)) {
            Log.i("WorkActionSpecEndConditionsDao", "Updating the existing workActionSpecEndCondition: " + endCondition.toString());
            db.update("work_action_spec_end_conditions", values,
                    "_id = " + endCondition.getId(),
                    null);
        } else Log.i("WorkActionSpecEndConditionsDao", "Saving a new workActionSpecEndCondition.");
    }
}
