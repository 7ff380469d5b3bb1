/*
 * Reads and writes action specs in the work_action_specs table, mostly through the shared cache
 * database from CacheManager, and turns each matching row into a WorkActionSpec via fromCursor.
 * Many lookups come in pairs: one takes an explicit DatabaseWrapper so a caller can reuse a
 * database it already holds, and the other fetches the cache and delegates. Flags are stored as
 * the text 'true' or 'false' and are matched or parsed as such. Each query closes its cursor in a
 * finally block, so early returns from inside the try still release it. Saves go through
 * getCacheAlternate and keep the newer server copy of a row.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkActionSpecDao {

    /**
     * Created lazily on the first getInstance call; the context passed that first time is kept for
     * the life of the process, and contexts passed in later calls are ignored.
     */
    private static WorkActionSpecDao instance;
    private Context context;

    public static synchronized WorkActionSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionSpecDao(context);
        }
        return instance;
    }

    private WorkActionSpecDao(Context context) {
        this.context = context;
    }

    /**
     * Finds the spec linked to a work by joining its rows in work_action_invitations on
     * work_action_spec_id. When several invitations match, only the first returned row counts;
     * with none the result is 0, so callers must treat 0 as no spec.
     */
    public long getSpecIdByLocalWorkId(DatabaseWrapper db, long localWorkId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT ws._id from work_action_specs ws  JOIN work_action_invitations wi  ON ws._id =  wi. work_action_spec_id WHERE wi. local_work_id = " + localWorkId, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the row with this local id as a WorkActionSpec, or null when no row exists.
     */
    public WorkActionSpec getWorkActionSpec(long localWorkActionSpecId) {
        WorkActionSpec WorkActionSpec = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecColumns.ALL_COLUMNS, "_id = " + localWorkActionSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                WorkActionSpec = new WorkActionSpec();
                WorkActionSpec.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return WorkActionSpec;
    }

    /**
     * The id is concatenated into the selection, so a null Long yields "_id = null", which matches
     * no row and also returns null.
     */
    public WorkActionSpec getWorkActionSpec(DatabaseWrapper db, Long localWorkActionSpecId) {
        WorkActionSpec WorkActionSpec = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecColumns.ALL_COLUMNS, "_id = " + localWorkActionSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                WorkActionSpec = new WorkActionSpec();
                WorkActionSpec.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return WorkActionSpec;
    }

    public WorkActionSpec getWorkActionSpec(Long localWorkActionSpecId) {
        return getWorkActionSpec(CacheManager.getInstance(context).getCache(), localWorkActionSpecId);
    }

    /**
     * Collects the ids of specs that are not deleted and are flagged manual, joined with commas;
     * for example, ids 4 and 9 give "4,9". When none match it returns an empty string rather than
     * null.
     */
    public String getManualSpecIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ArrayList<Long> WorkActionSpecIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_action_specs WHERE deleted = 'false' AND manual = 'true'", null);

            while (cursor.moveToNext()) {
                WorkActionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (WorkActionSpecIds.size() > 0) {
            return TextUtils.join(",", WorkActionSpecIds);
        }
        return "";
    }

    // Restricts specs to the employee's groups, or to specs without any group
    public String buildEmployeeGroupFilter(String prefix) {
        String groupFilter = "";
        // Group ids arrive as a comma-separated string for the employee id held in SettingsCache,
        // with 0 used when no employee id is stored.
        String groupIds = EmployeeRepository.getInstance(context).getMappedGroupIds(SettingsCache.getInstance(context).getLong("employeeId", 0L));
        // A null prefix becomes "" so the column name is emitted unqualified; pass something like
        // "ws." when the surrounding query aliases the table.
        if (TextUtils.isEmpty(prefix)) {
            prefix = "";
        }
        if (!TextUtils.isEmpty(groupIds)) {
            String[] ids = groupIds.split(",");
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    // Both the stored list and the searched id are wrapped in commas so only whole
                    // ids match: a stored "13,7" becomes ",13,7,", which contains ",7," but not
                    // ",3,".
                    String condition = "','||" + prefix + "emp_group_ids||',' LIKE ('%," + ids[i] + ",%')";
                    if (!TextUtils.isEmpty(groupFilter)) {
                        groupFilter += " OR " + condition;
                    } else {
                        groupFilter += condition;
                    }
                }
                // Example: groupIds "3,7" with prefix "ws." gives " AND
                // (','||ws.emp_group_ids||',' LIKE ('%,3,%') OR ','||ws.emp_group_ids||',' LIKE
                // ('%,7,%') OR ws.emp_group_ids IS NULL)". The leading " AND " means the result
                // must be appended after an existing condition.
                groupFilter = " AND (" + groupFilter + " OR " + prefix + "emp_group_ids" + " IS NULL" + ")";
            }
        } else {
            // With no mapped groups, only specs that carry no group at all stay visible.
            groupFilter = " AND " + prefix + "emp_group_ids" + " IS NULL";
        }
        return groupFilter;
    }

    // Inserts the spec; on conflict, updates the existing row unless it is newer on the server side
    public synchronized void saveWorkActionSpec(WorkActionSpec workActionSpec) {
        // Writes go through getCacheAlternate, while the reads in this class use getCache.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = workActionSpec.toContentValues(null);
        // With CONFLICT_IGNORE a clashing row is left untouched, and a result of -1 is treated
        // below as the row already existing.
        long localId = db.insertWithConflict("work_action_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The update also runs when the insert succeeded but produced an id different from the
        // spec's own local id.
        if (localId == -1
                || (workActionSpec.getLocalId() != null && !AppUtils.areEqual(workActionSpec.getLocalId(), localId))) {
            String extraConditions = "";
            // Without a modified time no guard is added, and the matching row is overwritten
            // unconditionally.
            if (workActionSpec.getModifiedTime() != null) {
                String modifiedTime = DateUtils2.formatDate(workActionSpec.getModifiedTime());
                // The guard compares formatted dates as text. The row changes only if its stored
                // server_modification_time is NULL or sorts before the incoming time, so an older
                // copy never overwrites a newer one.
                if (!TextUtils.isEmpty(modifiedTime))
                    extraConditions = " AND " + " (("
                            + "server_modification_time" + " IS NOT NULL AND "
                            + "server_modification_time" + " < '" + modifiedTime + "' ) OR "
                            + "server_modification_time" + " IS NULL)";
            }
            // The row is targeted by the spec's own local id, not by the id the insert returned.
            String whereClause = "_id = " + workActionSpec.getLocalId()
                    + extraConditions;
            db.update("work_action_specs", values, whereClause, null);
        }
    }

    public boolean hasEndedSpec(long workSpecId, long WorkActionSpecId) {
        return hasEndedSpec(CacheManager.getInstance(context).getCache(), workSpecId, WorkActionSpecId);
    }

    /**
     * True only when the spec with this id belongs to the given work spec, is marked as an end
     * state and is not deleted; any other case, including an unknown id, gives false.
     */
    public boolean hasEndedSpec(DatabaseWrapper db, long workSpecId, long WorkActionSpecId) {
        ArrayList<Long> WorkActionSpecIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecColumns.ALL_COLUMNS,
                    "work_spec_id = " + workSpecId + " AND _id = "
                            + WorkActionSpecId + " AND end_state = 'true' AND "
                            + "deleted = 'false'", null, null, null, null);
            if (cursor.moveToNext()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Counts the specs of the work spec that have action assignment enabled; when checkManual is
     * true, only manual ones count. COUNT always yields exactly one row, which is why the cursor
     * is read without checking moveToNext.
     */
    public boolean hasAssignableSpecs(DatabaseWrapper db, Long workSpecId, boolean checkManual) {
        String manualFilter = "";
        if (checkManual) {
            manualFilter = " AND (manual = 'true')";
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS "
                    + "count FROM work_action_specs WHERE work_spec_id"
                    + " = " + workSpecId + " AND action_assignment_enabled = 'true'" + manualFilter,
                    null);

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

    public boolean hasAssignableSpecs(Long workSpecId, boolean checkManual) {
        return hasAssignableSpecs(CacheManager.getInstance(context).getCache(), workSpecId, checkManual);
    }

    /**
     * True when the spec belongs to the work spec and its form_reuse column holds 102. getCount is
     * used because only existence matters.
     */
    public boolean hasReusableForm(Long workSpecId, Long WorkActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", new String[]{"_id"}, "work_spec_id = " + workSpecId + " AND _id"
                    + " = " + WorkActionSpecId + " AND form_reuse = 102", null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the id of every spec that shares the given spec's form_spec_unique_id, including the
     * given spec itself. If the id matches no row, or its form_spec_unique_id is NULL, the
     * subquery yields NULL and "= NULL" matches nothing, so the list is empty.
     */
    public ArrayList<Long> getSpecIdsOfSameForm(Long workSpecId, Long WorksActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ArrayList<Long> WorkActionSpecIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_action_specs WHERE " +
                    "form_spec_unique_id = (SELECT form_spec_unique_id FROM work_action_specs WHERE " +
                    "_id = " + WorksActionSpecId + ")", null);

            while (cursor.moveToNext()) {
                WorkActionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return WorkActionSpecIds;
    }

    /**
     * Lists the work spec's specs that are flagged as start states and not deleted, in the order
     * the database returns them; an empty list means none.
     */
    public List<WorkActionSpec> getStartableSpecs(DatabaseWrapper db, Long workSpecId) {
        List<WorkActionSpec> WorkActionSpecs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecColumns.ALL_COLUMNS,
                    "work_spec_id = " + workSpecId + " AND start_state = 'true' AND "
                            + "deleted = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionSpec WorkActionSpec = new WorkActionSpec();
                WorkActionSpec.fromCursor(cursor);
                WorkActionSpecs.add(WorkActionSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return WorkActionSpecs;
    }

    public List<WorkActionSpec> getStartableSpecs(Long workSpecId) {
        return getStartableSpecs(CacheManager.getInstance(context).getCache(), workSpecId);
    }

    /**
     * Returns all non-deleted specs of the work spec; the list is empty, never null, when none
     * exist.
     */
    public ArrayList<WorkActionSpec> getSpecsByWorkSpec(DatabaseWrapper db, Long workSpecId) {
        ArrayList<WorkActionSpec> WorkActionSpecs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecColumns.ALL_COLUMNS, "work_spec_id = " + workSpecId + " AND deleted = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionSpec WorkActionSpec = new WorkActionSpec();
                WorkActionSpec.fromCursor(cursor);
                WorkActionSpecs.add(WorkActionSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return WorkActionSpecs;
    }

    public ArrayList<WorkActionSpec> getSpecsByWorkSpec(Long workSpecId) {
        return getSpecsByWorkSpec(CacheManager.getInstance(context).getCache(), workSpecId);
    }

    /**
     * Checks that the spec belongs to the work spec while also applying buildEmployeeGroupFilter,
     * so a spec limited to groups the current employee is not mapped to counts as absent.
     */
    public boolean isSpecInWorkSpec(Long workSpecId, Long WorkActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String groupFilter = buildEmployeeGroupFilter(null);
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", new String[]{"_id"}, "work_spec_id = " + workSpecId + " AND _id"
                    + " = " + WorkActionSpecId + groupFilter, null, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the non-deleted specs of the work spec that are flagged
     * assign_to_previous_action_employee.
     */
    public ArrayList<WorkActionSpec> getPreviousEmployeeSpecs(Long workSpecId, Long empId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ArrayList<WorkActionSpec> WorkActionSpecs = new ArrayList<>();
        WorkActionAssignmentDao.getInstance(context);

        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecColumns.ALL_COLUMNS,
                    "work_spec_id = " + workSpecId + " AND deleted"
                            + " = 'false' AND assign_to_previous_action_employee = 'true'", null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionSpec workSpec = new WorkActionSpec();
                workSpec.fromCursor(cursor);
                WorkActionSpecs.add(workSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return WorkActionSpecs;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a NULL column, any
     * other text or a missing row all yield false.
     */
    public boolean isSendInvitationOnlyWhenActionable(DatabaseWrapper db, Long WorkActionSpecId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT send_invitation_only_when_actionable FROM work_action_specs WHERE _id = " + WorkActionSpecId, null);
            if (cursor.moveToNext()) {
                String send_invitation_only_when_actionable = cursor.getString(0);

                return Boolean.parseBoolean(send_invitation_only_when_actionable);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Uses the same single-row COUNT pattern as hasAssignableSpecs, here counting the work spec's
     * specs that allow reassignment.
     */
    public boolean hasReassignableSpecs(Long workSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS "
                    + "count FROM work_action_specs WHERE work_spec_id"
                    + " = " + workSpecId + " AND can_reassign_action = 'true'",
                    null);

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

    /**
     * NULL values are excluded in the query, so a missing row and an unset flag both end in false.
     */
    public boolean isWorkFlowApplicable(Long specId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT work_flow_applicable FROM work_action_specs WHERE _id = " + specId + " AND work_flow_applicable IS NOT NULL", null);
            if (cursor.moveToNext()) {
                String flag = cursor.getString(0);
                return Boolean.parseBoolean(flag);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean isSendInvitationOnlyWhenActionable(Long WorkActionSpecId) {
        return isSendInvitationOnlyWhenActionable(CacheManager.getInstance(context).getCache(), WorkActionSpecId);
    }

    /**
     * Applies the same filter as getSpecsByWorkSpec against the shared cache and returns the
     * result as a List.
     */
    public List<WorkActionSpec> getSpecListByWorkSpec(Long workSpecId) {
        List<WorkActionSpec> WorkActionSpecs = new ArrayList<>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecColumns.ALL_COLUMNS, "work_spec_id = " + workSpecId + " AND deleted = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                WorkActionSpec WorkActionSpec = new WorkActionSpec();
                WorkActionSpec.fromCursor(cursor);
                WorkActionSpecs.add(WorkActionSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return WorkActionSpecs;
    }

    /**
     * Wraps the single-spec lookup in a list that holds zero or one element.
     */
    public List<WorkActionSpec> getWorkActionSpecList(Long localWorkActionSpecId) {
        List<WorkActionSpec> WorkActionSpecs = new ArrayList<>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_specs", EffortProvider.WorkActionSpecColumns.ALL_COLUMNS, "_id = " + localWorkActionSpecId, null, null, null, null);
            if (cursor.moveToNext()) {
                WorkActionSpec WorkActionSpec = new WorkActionSpec();
                WorkActionSpec.fromCursor(cursor);
                WorkActionSpecs.add(WorkActionSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return WorkActionSpecs;
    }

}
