/*
 * Maintains work_action_visibility_specs, where each row links a work spec and one of its action
 * specs to another action spec id. getOtherActionSpecIds lists those linked ids for a pair and
 * reads through the connection the caller supplies. saveVisibilitySpec inserts a row, or, when the
 * insert does not produce the spec's own row, overwrites the existing row with the same id.
 * existsById answers that question for saveVisibilitySpec through the regular cache.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionVisibilitySpec;

import java.util.ArrayList;

public class WorkActionVisibilitySpecsDao {

    private Context context;
    private static WorkActionVisibilitySpecsDao instance = null;

    public static synchronized WorkActionVisibilitySpecsDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionVisibilitySpecsDao(context);
        }
        return instance;
    }

    private WorkActionVisibilitySpecsDao(Context context) {
        this.context = context;
    }

    /**
     * Returns every other_action_spec_id matching both the work spec and the action spec, in no
     * set order; it returns an empty list when none match.
     */
    public ArrayList<Long> getOtherActionSpecIds(DatabaseWrapper db, Long actionSpecId, Long workSpecId) {
        ArrayList<Long> otherActionSpecIds = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_visibility_specs", new String[] {"other_action_spec_id"},
                    "work_spec_id = " + workSpecId + " AND " +
                            "work_action_spec_id = " + actionSpecId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                otherActionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return otherActionSpecIds;
    }

    public synchronized void saveVisibilitySpec(WorkActionVisibilitySpec visibilitySpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = visibilitySpec.toContentValues(null);

        long id = db.insertWithConflict("work_action_visibility_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The row is updated only when the spec carries an id and a row with that id exists;
        // otherwise an ignored insert leaves the table unchanged.
        if (id == -1 || visibilitySpec.getId() != null && !AppUtils.areEqual(visibilitySpec.getId(), id)) {
            if (visibilitySpec.getId() != null && existsById(visibilitySpec.getId())) {
                db.update("work_action_visibility_specs", values,
                        "_id = " + visibilitySpec.getId(),
                        null);
            }
        }
    }

    public boolean existsById(Long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM work_action_visibility_specs"
                    + " WHERE _id = " + id;
            cursor = db.rawQuery(query, null);
            // Guards the read of column 0 in case the cursor has no row; the count query itself
            // returns one.
            if (!cursor.moveToNext()) {
                return false;
            }
            long specsCount = cursor.getLong(0);
            if (specsCount > 0) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every row for the action spec across all work specs, using the regular cache
     * connection; the removed-row count is discarded.
     */
    public void deleteBySpecId(Long workActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            db.delete("work_action_visibility_specs",
                    "work_action_spec_id = " + workActionSpecId,
                    (String[]) null);
        } finally {
        }
    }
}
