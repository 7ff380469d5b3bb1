/*
 * Manages the visibility conditions of work action specs in
 * work_action_spec_visibility_conditions, where rows are linked to a spec by work_action_spec_id.
 * Two readers return the same rows in different shapes: getVisibilityConditions reads every column
 * through the regular cache and returns an empty list when there are no rows.
 * queryVisibilityConditions uses the table helper projection on a connection the caller supplies
 * and returns null when there are no rows. findBySpecId wraps queryVisibilityConditions with the
 * regular cache. Saves go through the alternate connection under the instance lock, and deletes go
 * through the regular one.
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
import in.dorsanex.effortplus.model.WorkActionSpecVisibilityCondition;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkActionSpecVisibilityConditionsDao {

    private Context context;
    private static WorkActionSpecVisibilityConditionsDao instance = null;

    public static synchronized WorkActionSpecVisibilityConditionsDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionSpecVisibilityConditionsDao(context);
        }
        return instance;
    }

    private WorkActionSpecVisibilityConditionsDao(Context context) {
        this.context = context;
    }

    /**
     * SELECT * loads all columns, not the helper projection, and a spec with no conditions gives
     * an empty list.
     */
    public ArrayList<WorkActionSpecVisibilityCondition> getVisibilityConditions(long workActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<WorkActionSpecVisibilityCondition> conditions = new ArrayList<WorkActionSpecVisibilityCondition>();
        try {
            String query = "SELECT * FROM work_action_spec_visibility_conditions"
                    + " WHERE work_action_spec_id = "
                    + workActionSpecId;
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                WorkActionSpecVisibilityCondition condition = new WorkActionSpecVisibilityCondition();
                condition.loadFromCursor(cursor, context);
                conditions.add(condition);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conditions;
    }

    /**
     * Callers must allow for null here, since a spec without conditions yields null instead of an
     * empty list.
     */
    public List<WorkActionSpecVisibilityCondition> queryVisibilityConditions(DatabaseWrapper db, Long workActionSpecId) {
        Cursor cursor = null;
        List<WorkActionSpecVisibilityCondition> visibilityConditions = null;
        try {
            cursor = db.query("work_action_spec_visibility_conditions", EffortProvider.WorkActionSpecVisibilityConditionTableHelper.PROJECTION,
                    "work_action_spec_id = " + workActionSpecId,
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                visibilityConditions = new ArrayList<WorkActionSpecVisibilityCondition>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkActionSpecVisibilityCondition visibilityCondition = new WorkActionSpecVisibilityCondition();
                visibilityCondition.loadFromCursor(cursor, context);
                visibilityConditions.add(visibilityCondition);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return visibilityConditions;
    }

    public synchronized void saveVisibilityCondition(WorkActionSpecVisibilityCondition visibilityCondition) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = visibilityCondition.toContentValues(null);
        long id = db.insertWithConflict("work_action_spec_visibility_conditions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // On a clash the insert returns -1. In that case, or when the condition's id differs from
        // the new row id, the row with the condition's own id is updated with the same values.
        if (id == -1 || visibilityCondition.getId() != null && !AppUtils.areEqual(visibilityCondition.getId(), id)) {
            Log.i("WorkActionSpecVisibilityConditionsDao", "Updating the existing workActionSpecVisibilityCondition: " + visibilityCondition.toString());
            db.update("work_action_spec_visibility_conditions", values,
                    "_id = " + visibilityCondition.getId(),
                    null);
        } else Log.i("WorkActionSpecVisibilityConditionsDao", "Saving a new workActionSpecVisibilityCondition.");
    }

    /**
     * Runs on the regular cache, not the alternate connection used by saveVisibilityCondition, and
     * the number of deleted rows is discarded.
     */
    public void deleteBySpecId(Long workActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            db.delete("work_action_spec_visibility_conditions",
                    "work_action_spec_id = " + workActionSpecId,
                    (String[]) null);
        } finally {
        }
    }

    /**
     * Inherits the null result of queryVisibilityConditions when the spec has no conditions.
     */
    public List<WorkActionSpecVisibilityCondition> findBySpecId(Long workActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<WorkActionSpecVisibilityCondition> specVisibilityConditions = queryVisibilityConditions(db, workActionSpecId);
        return specVisibilityConditions;
    }

    // returns the error message of the last matching condition
    public String getErrorMessage(Long workActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String errorMessage = null;
        try {
            cursor = db.query("work_action_spec_visibility_conditions", new String[]{"error_message"},
                    "work_action_spec_id = " + workActionSpecId,
                    null, null, null, null);
            // Each row overwrites the previous value, so the message from the last row the cursor
            // returns is kept. The query sets no order, so that row is whichever SQLite yields
            // last; with no rows the result stays null.
            while (cursor.moveToNext()) {
                errorMessage = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return errorMessage;
    }
}
