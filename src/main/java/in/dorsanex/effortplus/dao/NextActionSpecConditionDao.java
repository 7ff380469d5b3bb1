/*
 * Reads and writes the conditions attached to a move from one action spec to the next, kept in
 * work_next_action_spec_conditions. getConditions reads through the getCache handle by handing off
 * to queryConditions, which accepts any DatabaseWrapper, so a caller can read through a handle of
 * its own choosing. save and deleteBySpecIds write through getCacheAlternate and are synchronized
 * on the single shared instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditions;

import java.util.ArrayList;

public class NextActionSpecConditionDao {

    private Context context;
    private static NextActionSpecConditionDao instance;

    private NextActionSpecConditionDao(Context c) {
        this.context = c;
    }

    /**
     * The first caller's Context is kept for the life of the instance.
     */
    public static synchronized NextActionSpecConditionDao getInstance(Context context) {
        if (instance == null) {
            instance = new NextActionSpecConditionDao(context);
        }
        return instance;
    }

    public ArrayList<WorkNextActionSpecConditions> getConditions(long currentActionSpecId, long nextActionSpecId) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        return queryConditions(localDb, currentActionSpecId, nextActionSpecId);
    }

    /**
     * Collects every row whose action_spec_id and next_action_spec_id equal the two ids, in the
     * order the query returns them. The list is empty, not null, when nothing matches. The cursor
     * is closed even if reading a row throws.
     */
    public ArrayList<WorkNextActionSpecConditions> queryConditions(DatabaseWrapper db, long currentActionSpecId, long nextActionSpecId) {
        Cursor c = null;
        ArrayList<WorkNextActionSpecConditions> conditionsList = new ArrayList<WorkNextActionSpecConditions>();
        try {
            c = db.rawQuery("SELECT * FROM work_next_action_spec_conditions"
                    + " WHERE action_spec_id = " + currentActionSpecId
                    + " AND next_action_spec_id = " + nextActionSpecId, null);
            while (c.moveToNext()) {
                WorkNextActionSpecConditions workNextActionSpecConditions = new WorkNextActionSpecConditions();
                workNextActionSpecConditions.fillFromCursor(c);
                conditionsList.add(workNextActionSpecConditions);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return conditionsList;
    }

    public synchronized void save(WorkNextActionSpecConditions workNextActionSpecConditions) {
        // Any SQLiteException from the insert or the update is passed on to the caller, so callers
        // can tell whether the save happened.
        try {
            DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
            ContentValues cv = workNextActionSpecConditions.toContentValues(null);
            // The insert is ignored when the row already exists; that row is updated instead.
            long rowId = localDb.insertWithConflict("work_next_action_spec_conditions", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
            // No update follows when the insert produced a row and the model either has no id yet
            // or has an id equal to the new row id. Otherwise, including an ignored insert that
            // returns -1, the row whose _id is the model's id is overwritten with the same values.
            if (rowId != -1 && (workNextActionSpecConditions.getConditionsId() == null || AppUtils.areEqual(workNextActionSpecConditions.getConditionsId(), rowId))) {
            } else {
                localDb.update("work_next_action_spec_conditions", cv,
                        "_id = " + workNextActionSpecConditions.getConditionsId(), null);
            }
        } catch (SQLiteException e) {
            throw e;
        }
    }

    /**
     * workSpecIds must be a comma-separated list, because it is placed as-is inside the IN clause.
     * For example, "4,9" deletes the rows with work_spec_id 4 or 9.
     */
    public synchronized void deleteBySpecIds(String workSpecIds) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
        String selection = "work_spec_id IN (" + workSpecIds + ")";
        localDb.delete("work_next_action_spec_conditions", selection, null);
    }
}
