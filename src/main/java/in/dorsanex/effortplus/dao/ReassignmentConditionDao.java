/*
 * Supports reassigning work by reading and storing rules in work_reassignment_conditions and by
 * resolving the field values and managers those rules refer to. findCondition fetches the field a
 * rule targets from the forms recorded in a work's status history. getManagerId follows an
 * employee field on a work to that employee's manager. Every method here, reads included, goes
 * through CacheManager's getCacheAlternate handle, and save and deleteBySpecIds are synchronized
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
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.WorkReassignmentSpec;

import java.util.ArrayList;

public class ReassignmentConditionDao {

    private Context context;
    private static ReassignmentConditionDao instance;

    private ReassignmentConditionDao(Context c){
        this.context = c;
    }

    public static synchronized ReassignmentConditionDao getInstance(Context context){
        if (instance == null){
            instance = new ReassignmentConditionDao(context);
        }
        return instance;
    }

    /**
     * Looks for a field value on a form that the work's status history links to, where the history
     * row is for the rule's action spec and this local work id. The field's spec must have a
     * selector equal to the rule's target field expression and a type equal to the rule's field
     * data type. Returns null when no row matches.
     */
    public FieldValue findCondition(WorkReassignmentSpec workReassignmentSpec, long localWorkId) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
        String sql = "SELECT " +
                " f._id" +
                ", f.form_spec_id" +
                ", f.field_spec_id" +
                ", f.local_form_id" +
                ", f.local_value" +
                ", f.remote_value" +
                ", f.group_expression" +
                ", f.field_spec_unique_id" +
                " FROM fields f " +
                " JOIN work_status_histories ws " +
                " ON f.local_form_id = ws. local_form_id" +
                " JOIN field_specs fs" +
                " ON f .field_spec_id = fs ._id" +
                " WHERE " +
                " ws .action_spec_id = " + workReassignmentSpec.getWorkActionSpecId() +
                " AND ws.local_work_id = " + localWorkId +
                " AND fs. selector = ?" +
                " AND fs. type = " + workReassignmentSpec.getFieldDataType();

        Cursor c = null;
        FieldValue field = null;
        try {
            // The target expression is bound as a query argument through String.valueOf, while the
            // ids and type are written directly into the SQL text.
            c = localDb.rawQuery(sql, new String[]{String.valueOf(workReassignmentSpec.getTargetFieldExpression())});
            while (c != null && c.moveToNext()) {
                field = new FieldValue();
                // The first row is returned from inside the loop, so later matches are never read.
                // The finally block still closes the cursor before the method returns.
                field.fillFromCursor(c, context, null);
                return field;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns manager_id for the employee whose _id is stored as the local value of the work's
     * field with the given field spec unique id, joining through the work's local form. Only the
     * first row is used, and the result is null when no row matches.
     */
    public Long getManagerId(long workId, String employeeFieldSpecUniqueId) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
        String sql =
                "SELECT e. manager_id" +
                        " FROM employees e " +
                        " JOIN fields f" +
                        " ON f.local_value = e._id" +
                        " JOIN works w " +
                        " ON f.local_form_id = w. local_form_id" +
                        " WHERE" +
                        " f.field_spec_unique_id = ?" +
                        " AND w ._id = " + workId;
        Long empManagerId = null;
        Cursor c = null;
        try {
            c = localDb.rawQuery(sql, new String[]{String.valueOf(employeeFieldSpecUniqueId)});
            while (c.moveToNext()) {
                empManagerId = c.getLong(0);
                break;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return empManagerId;
    }

    /**
     * Returns every reassignment rule stored for the action spec, in query order, or an empty list
     * when there are none.
     */
    public ArrayList<WorkReassignmentSpec> getReassignmentConditions(long currentActionSpecId) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
        Cursor c = null;
        ArrayList<WorkReassignmentSpec> reassignments = new ArrayList<WorkReassignmentSpec>();
        String sql = "SELECT  * " +
                " FROM work_reassignment_conditions" +
                " WHERE " +
                "action_spec_id = " + currentActionSpecId;

        try {
            c = localDb.rawQuery(sql, null);
            while (c.moveToNext()) {
                WorkReassignmentSpec workReassignmentSpec = new WorkReassignmentSpec();
                workReassignmentSpec.fillFromCursor(c);
                reassignments.add(workReassignmentSpec);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return reassignments;
    }

    public synchronized void save(WorkReassignmentSpec workNextActionSpecConditions) {
        // SQLiteExceptions are passed on to the caller, so a failed save is signalled.
        try {
            DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
            ContentValues cv = workNextActionSpecConditions.toContentValues(null);
            // The insert is ignored when the row already exists; that row is updated instead.
            long rowId = localDb.insertWithConflict("work_reassignment_conditions", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
            // The update runs when the insert was ignored (-1) or made a row whose id is not the
            // rule's reassignment id. A new row with a null or matching id is left as inserted.
            if (rowId != -1 && (workNextActionSpecConditions.getReassignmentId() == null || AppUtils.areEqual(workNextActionSpecConditions.getReassignmentId(), rowId))) {
            } else {
                localDb.update("work_reassignment_conditions", cv,
                        "_id = " + workNextActionSpecConditions.getReassignmentId(), null);
            }
        } catch (SQLiteException e) {
            throw e;
        }
    }

    /**
     * workSpecIds is spliced into the IN clause unchanged, so it must be a comma-separated id list
     * such as "2,5".
     */
    public synchronized void deleteBySpecIds(String workSpecIds) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
        String selection = "work_spec_id IN (" + workSpecIds + ")";
        localDb.delete("work_reassignment_conditions", selection, null);
    }
}
