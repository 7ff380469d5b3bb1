/*
 * Saves visibility configurations into work_action_visibility_configuration and answers existence
 * checks on them. saveVisibilityConfiguration first updates by local id if hasConfiguration finds
 * that row. Failing that, it updates by remote id if hasConfigurationWithRemoteId finds one, and
 * otherwise inserts and stores the new id back on the object. Writes use getCacheAlternate, while
 * the checks read through getCache.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionVisibilityConfigurations;

public class WorkActionVisibilityConfigurationDao {

    /**
     * Created on the first getInstance call, keeping the context from that call.
     */
    private static WorkActionVisibilityConfigurationDao instance;
    private Context context;

    public static synchronized WorkActionVisibilityConfigurationDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionVisibilityConfigurationDao(context);
        }
        return instance;
    }

    private WorkActionVisibilityConfigurationDao(Context context) {
        this.context = context;
    }

    //1.check configuration based on localId and update
    //2.check configuration based on remoteId and update
    //3. if not found then insert new row
    public synchronized void saveVisibilityConfiguration(WorkActionVisibilityConfigurations configuration) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        if (configuration.getLocalId() != null && hasConfiguration(configuration.getLocalId())) {
            db.update("work_action_visibility_configuration", configuration.toContentValues(null),
                    "_id = "
                            + configuration.getLocalId(), null);
            return;
        } else if (configuration.getRemoteId() != null && hasConfigurationWithRemoteId(configuration.getRemoteId())) {
            // The remote id is bound as a query argument, and every row with that remote id is
            // updated.
            db.update("work_action_visibility_configuration", configuration.toContentValues(null),
                    "remote_id = ?", new String[] { String.valueOf(configuration.getRemoteId()) });
            return;
        }
        long localId = db.insert("work_action_visibility_configuration", null, configuration.toContentValues(null));
        // Storing the returned row id lets a later save of the same object take the local-id
        // branch.
        configuration.setLocalId(localId);
    }

    public boolean hasConfiguration(long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS "
                    + "count FROM work_action_visibility_configuration WHERE _id"
                    + " = " + localId, null);

            // COUNT always produces one row, so the cursor is read without checking moveToNext; an
            // unknown id counts 0.
            cursor.moveToNext();
            long numRows = cursor.getLong(0);
            if (numRows > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean hasConfigurationWithRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS "
                    + "count FROM work_action_visibility_configuration WHERE remote_id"
                    + " = ?", new String[] { String.valueOf(remoteId) });

            cursor.moveToNext();
            // The finally block still closes the cursor after this return.
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when any configuration row exists for the work spec; no other column is filtered.
     */
    public boolean hasConfigurationForWorkSpec(long workSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS "
                    + "count FROM work_action_visibility_configuration WHERE work_spec_id"
                    + " = " + workSpecId, null);
            if (cursor.moveToNext()) {
                long numRows = cursor.getLong(0);
                if (numRows > 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
