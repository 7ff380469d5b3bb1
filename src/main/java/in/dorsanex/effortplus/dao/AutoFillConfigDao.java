/*
 * Reads and writes rows of the work_to_subTask_autoFill_configuration table as
 * WorkToSubTaskAutoFillConfiguration objects, all through one shared instance. Reads and existence
 * checks use the CacheManager's getCache database, while saves and deletes use getCacheAlternate.
 * saveAutoFillConfig calls existsById to choose between update and insert, and on insert it writes
 * the new local id back into the object. Rows are converted with the model's readFromCursor and
 * toContentValues.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkToSubTaskAutoFillConfiguration;

import java.util.ArrayList;

public class AutoFillConfigDao {


    private static AutoFillConfigDao instance;
    private Context context;

    private AutoFillConfigDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized lazy singleton: the instance keeps the context from the first call, and
     * contexts passed in later calls are ignored.
     */
    public static synchronized AutoFillConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new AutoFillConfigDao(context);
        }
        return instance;
    }


    /**
     * Returns null rather than an empty list when no row matches, so callers must check for null.
     */
    public ArrayList<WorkToSubTaskAutoFillConfiguration> getAutoFillConfigs(Long parentWorkSpecId, Long subTaskWorkSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        ArrayList<WorkToSubTaskAutoFillConfiguration> autoFillConfig = null;

        try {
            c = db.rawQuery("SELECT * " +
                    " FROM work_to_subTask_autoFill_configuration" +
                    " WHERE parent_work_spec_id = '" + parentWorkSpecId + "'" +
                    " AND subtask_work_spec_id = " + subTaskWorkSpecId, null);

            final int numAutoFillConfigs = c.getCount();

            // The list is created only when there are rows, and the loop below can only run when
            // there are rows, so add is never reached on a null list.
            if (numAutoFillConfigs > 0) {
                autoFillConfig = new ArrayList<WorkToSubTaskAutoFillConfiguration>(numAutoFillConfigs);
            }

            while (c.moveToNext()) {
                WorkToSubTaskAutoFillConfiguration workToSubTaskAutoFillConfiguration = new WorkToSubTaskAutoFillConfiguration();
                workToSubTaskAutoFillConfiguration.readFromCursor(c);
                autoFillConfig.add(workToSubTaskAutoFillConfiguration);
            }
        } catch (Throwable e) {
            // Errors are swallowed; whatever was read so far is returned
        } finally {
            if (c != null)
                c.close();
        }

        return autoFillConfig;
    }


    public synchronized void saveAutoFillConfig(WorkToSubTaskAutoFillConfiguration workToSubTaskAutoFillConfiguration) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // A null local id goes straight to insert. A local id whose row no longer exists, for
        // example after deleteByRemoteId removed it, is also inserted as a new row, so the object
        // then gets a fresh local id.
        if (workToSubTaskAutoFillConfiguration.getLocalId() != null && existsById(workToSubTaskAutoFillConfiguration.getLocalId())) {
            //update
            ContentValues values = workToSubTaskAutoFillConfiguration.toContentValues(null);
            // The update matches on _id only and leaves the object's local id unchanged.
            db.update("work_to_subTask_autoFill_configuration", values, "_id = " + workToSubTaskAutoFillConfiguration.getLocalId(), null);
        } else {
            // insert
            ContentValues values = workToSubTaskAutoFillConfiguration.toContentValues(null);
            long localId = db.insert("work_to_subTask_autoFill_configuration", null, values);
            workToSubTaskAutoFillConfiguration.setLocalId(localId);
        }
    }


    public boolean existsById(long localId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {


            // COUNT always yields exactly one row, so moveToNext succeeds and column 0 holds the
            // count, which is 0 when the id is absent.
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_to_subTask_autoFill_configuration WHERE _id = " + localId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_to_subTask_autoFill_configuration WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public synchronized void deleteByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // Removes every row that has this remote id, however many there are; the caller is not
        // told how many were deleted.
        db.execSql("DELETE FROM work_to_subTask_autoFill_configuration WHERE remote_id = " + remoteId);
    }


}
