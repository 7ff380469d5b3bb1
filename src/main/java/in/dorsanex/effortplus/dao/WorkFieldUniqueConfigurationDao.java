/*
 * Stores and looks up per-field uniqueness settings for work specs in the
 * work_fields_unique_configurations table. Writes (delete and save) go through the cache manager's
 * alternate database and are synchronized on the singleton. The read methods use the regular cache
 * and are not synchronized. A setting counts as enabled when its unique_check_enabled column holds
 * the text 'true'; the two has-check methods count such rows, and the list method loads them as
 * model objects.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFieldsUniqueConfiguration;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class WorkFieldUniqueConfigurationDao {

    /**
     * Process-wide singleton; the Context given on the first getInstance call is the one every
     * later call uses.
     */
    private static WorkFieldUniqueConfigurationDao instance;
    private Context context;

    private WorkFieldUniqueConfigurationDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkFieldUniqueConfigurationDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFieldUniqueConfigurationDao(context);
        }
        return instance;
    }

    /**
     * Removes every configuration row of one work spec and returns the number of rows deleted, as
     * reported by the wrapper.
     */
    public synchronized int deleteByWorkSpecId(long workSpecId) {
        return CacheManager.getInstance(context).getCacheAlternate().delete("work_fields_unique_configurations", "work_spec_id = ?", new String[]{String.valueOf(workSpecId)});
    }

    public synchronized void save(WorkFieldsUniqueConfiguration workFieldsUniqueConfiguration) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = workFieldsUniqueConfiguration.toContentValues(null);
        // Insert-or-update: CONFLICT_IGNORE makes the insert return -1 when a clashing row already
        // exists, and then the row whose _id equals the model's remote id is overwritten instead.
        // The update also runs when the insert succeeded but got a different row id, e.g. remote
        // id 42 and new row 7, so row 42 still receives these values.
        long id = db.insertWithConflict("work_fields_unique_configurations", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || (workFieldsUniqueConfiguration.getRemoteId() != null
                && !AppUtils.areEqual(workFieldsUniqueConfiguration.getRemoteId(), id))) {
            db.update("work_fields_unique_configurations", contentValues, "_id = " + workFieldsUniqueConfiguration.getRemoteId(),
                    null);
        }
    }

    /**
     * True only when at least one enabled row exists for the work spec; an empty cursor or a count
     * of 0 both give false.
     */
    public boolean hasUniqueCheckForWorkSpec(Long workId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String sqlStatement = "SELECT COUNT(_id) FROM work_fields_unique_configurations WHERE work_spec_id = " + workId
                    + " AND unique_check_enabled = 'true'";

            cursor = db.rawQuery(sqlStatement, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same count check as hasUniqueCheckForWorkSpec, but keyed by field_unique_id across all work
     * specs, with the id bound as a query argument.
     */
    public boolean hasUniqueCheckForField(String fieldUniqueId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String sqlStatement = "SELECT COUNT(_id) FROM work_fields_unique_configurations WHERE field_unique_id = ?"
                    + " AND unique_check_enabled = 'true'";

            cursor = db.rawQuery(sqlStatement, new String[]{String.valueOf(fieldUniqueId)});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } finally {
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Loads the enabled configurations of one work spec ordered by _id, returning an empty list
     * rather than null when none match.
     */
    public ArrayList<WorkFieldsUniqueConfiguration> getEnabledConfigurations(long workId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ArrayList<WorkFieldsUniqueConfiguration> configurations = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query("work_fields_unique_configurations",
                    EffortProvider.WorkFieldsUniqueConfigurations.ALL_COLUMNS,
                    "work_spec_id = " + workId + " AND unique_check_enabled = 'true'",
                    null,
                    null,
                    null,
                    "_id");

            while (cursor.moveToNext()) {
                WorkFieldsUniqueConfiguration config = new WorkFieldsUniqueConfiguration();
                config.fromCursor(cursor);
                configurations.add(config);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return configurations;
    }
}
