/*
 * Stores Assignee rows in work_action_assignments, which link a work, an action spec and an
 * employee, and answers the lookups used for assignment checks and syncing. The save methods
 * insert a row or else update the stored row found by local _id or by remote assignment_id. When
 * given a moddate, they skip rows that were modified locally at or after that time. Employee and
 * assignment id lists from settings or callers pass through toIdList, which keeps only numeric
 * entries, before they go into the SQL. Reads use CacheManager's getCache connection and writes
 * use getCacheAlternate or a connection from the caller.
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
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.model.Assignee;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkActionAssignmentDao {

    /**
     * Loaded again from SettingsCache on each countPendingWorks call.
     */
    private SettingsCache prefs;
    private Context context;
    private static WorkActionAssignmentDao instance;

    private WorkActionAssignmentDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkActionAssignmentDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionAssignmentDao(context);
        }
        return instance;
    }

    public synchronized int saveAssignment(Assignee assignment, String moddate) {
        Date date = new Date();
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        return saveAssignmentWithConnection(database, assignment, moddate);
    }
    /**
     * Returns 1 for a fresh insert, the number of rows updated for an update, and 0 when no stored
     * row matches by local or remote id. The update count is 0 when the moddate guard rejects the
     * update.
     */
    public synchronized int saveAssignmentWithConnection(DatabaseWrapper database, Assignee assignment, String moddate) {
        Date date = new Date();
        String moddateClause = "";
        String[] moddateArgs = null;
        // With a moddate, the update applies only when the stored local_modified_time is strictly
        // earlier. The comparison is between text values, so a local edit made at or after moddate
        // is not overwritten.
        if (!TextUtils.isEmpty(moddate)) {
            moddateClause = " AND local_modified_time < ?";
            moddateArgs = new String[]{moddate};
        }
        // The created and modified times are both set to now before the insert values are built.
        assignment.setCreatedTime(date);
        assignment.setModifiedTime(date);
        ContentValues values = assignment.toContentValues(null);
        long result = database.insertWithConflict("work_action_assignments",
                null, values, SQLiteDatabase.CONFLICT_IGNORE
        );
        // Done when the insert created the row; otherwise update the existing row
        if (result != -1) {
            // On a fresh insert, the new row id is written back into the assignment so the caller
            // holds its local id.
            if (assignment.getLocalId() == null ||
                    AppUtils.areEqual(assignment.getLocalId(), result)) {
                assignment.setLocalId(result);
                EffortApplication.log("WorkActionAssignment", assignment.toString());
                return 1;
            }
        }
        if (assignment.getLocalId() != null && existsById(assignment.getLocalId())) {
            Assignee storedAssignment = findById(assignment.getLocalId());
            assignment.setModifiedTime(new Date());
            // The local id is replaced with the stored row's alias before the values and the WHERE
            // clause are rebuilt, so the update targets the row that was found.
            assignment.setLocalId(storedAssignment.getLocalIdAlias());
            values = assignment.toContentValues(null);
            String where = "_id = " + assignment
                    .getLocalId() + moddateClause;
            int updatedCount = database.update("work_action_assignments", values, where, moddateArgs);
            if (updatedCount == 1)
                EffortApplication.log("Updated WorkActionAssignment", assignment.toString());
            return updatedCount;
        } else if (assignment.getRemoteId() != null && existsForAssignment(assignment.getRemoteId())) {
            Assignee storedAssignment = findByAssignmentId(assignment.getRemoteId());
            assignment.setModifiedTime(new Date());
            assignment.setLocalId(storedAssignment.getLocalIdAlias());
            values = assignment.toContentValues(null);
            String where = "assignment_id = " + assignment
                    .getRemoteId() + moddateClause;
            int updatedCount = database.update("work_action_assignments", values, where, moddateArgs);
            if (updatedCount == 1)
                EffortApplication.log("Updated WorkActionAssignment", assignment.toString());
            return updatedCount;
        }
        return 0;

    }

    /**
     * Counts distinct works that were modified after lastSyncTime, are not rejected and have an
     * incomplete status. It combines two groups. The first holds works whose spec has no
     * assignment-enabled action spec and whose assigned_to is one of the employees in the
     * employeeUnderId setting. The second holds works whose spec has one, where one of those
     * employees holds an action assignment for either a start-state action or the next action
     * after the current status. UNION removes works found by both.
     */
    public int countPendingWorks(Date lastSyncTime) {
        prefs = SettingsCache.getInstance(context);
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String dateTimeFilter;
        dateTimeFilter = DateUtils2.formatDate(lastSyncTime);
        // For example, the setting "12, x,15" becomes "12,15". An empty or missing setting gives
        // an empty list.
        String empIds = toIdList(prefs.getString("employeeUnderId", ""));
        String selection =
                "SELECT DISTINCT w._id" +
                        " FROM works w" +
                        " JOIN work_statuses ws" +
                        " ON w._id = ws.local_work_id" +
                        " AND ws.completed='false' AND w.rejected='false' AND w.local_modified_time > '" + dateTimeFilter + "'" +
                        " WHERE  w.assigned_to" +
                        " in(" + empIds + ")" +
                        " AND w.work_spec_id in "
                        + " (SELECT DISTINCT wsp._id FROM work_specs wsp JOIN work_action_specs was on wsp._id = was.work_spec_id AND wsp.deleted= 'false'  Where wsp._id NOT IN" +
                        " (SELECT DISTINCT wsp._id FROM work_specs wsp JOIN work_action_specs was on wsp._id = was.work_spec_id AND wsp.deleted= 'false'  AND was.deleted= 'false'  AND was.action_assignment_enabled='true'))"
                        + " UNION " +
                        "SELECT DISTINCT w._id" +
                        " FROM works w" +
                        " JOIN work_statuses ws" +
                        " ON w._id = ws.local_work_id" +
                        " AND ws.completed='false' AND w.rejected='false' AND w.local_modified_time > '" + dateTimeFilter + "'" +
                        " LEFT OUTER JOIN work_next_action_specs nas ON ws.action_spec_id = nas.action_id" +
                        " JOIN work_action_specs was on (w.work_spec_id = was.work_spec_id AND was.start_state='true')" +
                        " JOIN work_action_assignments waa on waa.work_id = w._id AND (nas.next_action_id= waa.work_action_spec_id OR was._id= waa.work_action_spec_id)" +
                        " WHERE waa.emp_id" +
                        " in(" + empIds + ")" +
                        " AND w.work_spec_id in "
                        + " (SELECT DISTINCT wsp._id FROM work_specs wsp JOIN work_action_specs was on wsp._id = was.work_spec_id AND wsp.deleted= 'false'  AND was.deleted= 'false'  AND was.action_assignment_enabled='true')";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selection, null);
            cursor.moveToNext();
            // The result is the number of distinct work ids returned, not a value read from the
            // row.
            return cursor.getCount();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns the current employee's assigned action spec ids of {@code work}
     * for which the work has no status yet.
     */
    public ArrayList<Long> findActionSpecIds(Work work) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        SettingsCache prefs = SettingsCache.getInstance(context);
        WorkStatusHistoryStore workStatusHistoryStore = WorkStatusHistoryStore.getInstance(context);
        ArrayList<Long> actionSpecIds = new ArrayList<Long>();

        // When no employeeId is stored, the clause becomes IN (null), which in SQL matches no row,
        // so the list comes back empty.
        Long empIds = prefs.getLongOrNull("employeeId");

        String whereWork = "work_id = " + work.getLocalIdAlias();

        String selection = "emp_id IN (" + empIds + ") AND " +
                whereWork + " AND deleted = 'false' AND (rejected = 'false' OR rejected IS NULL)";

        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments",
                    new String[]{"work_action_spec_id"}, selection, null, null, null, null
            );

            while (cursor.moveToNext()) {
                // Each assigned action leads to one history lookup. Actions that already have a
                // latest status for this work are left out.
                if (workStatusHistoryStore.findLatestByWorkAndAction(
                        work.getLocalIdAlias(), cursor.getLong(0)
                ) == null)
                    actionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return actionSpecIds;
    }

    /**
     * Unlike findActionSpecIds, this uses the caller's connection and a comma-separated employee
     * list, and it does not drop actions that already have a status. An action assigned to several
     * listed employees appears once per row.
     */
    public ArrayList<Long> findActionSpecIdsForEmployees(DatabaseWrapper db, String employeesIds, Work work) {

        ArrayList<Long> actionSpecIds = new ArrayList<>();

        String whereWork = "work_id = " + work.getLocalIdAlias();

        String selection = "emp_id IN (" + toIdList(employeesIds) + ") AND " +
                whereWork + " AND deleted = 'false' AND (rejected = 'false' OR rejected IS NULL)";

        Cursor cursor = null;
        try {
            cursor = db.query("work_action_assignments",
                    new String[]{"work_action_spec_id"}, selection, null, null, null, null
            );

            while (cursor.moveToNext()) {
                actionSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return actionSpecIds;
    }

    /**
     * Picks dirty rows modified at or before moddate whose action spec is among the ids from
     * WorkActionSpecDao.getManualSpecIds. Those ids are put straight into the IN list. The method
     * returns null, not an empty list, when nothing matches.
     */
    public List<Assignee> findDirtyAssignments(String moddate) {
        WorkActionSpecDao workActionSpecDao = WorkActionSpecDao.getInstance(context);
        Cursor cursor = null;
        List<Assignee> assignments = null;

        try {
            DatabaseWrapper database = CacheManager.getInstance(context).getCache();
            String workActionSpecIds = workActionSpecDao.getManualSpecIds();

            String where = "local_modified_time<=?" +
                    " AND dirty = 'true'" +
                    " AND work_action_spec_id IN(" + workActionSpecIds + ")";

            cursor = database.query(
                    "work_action_assignments", EffortProvider.WorkActionAssignments.ALL_COLUMNS, where,
                    new String[]{String.valueOf(moddate)}, null, null, null
            );

            if (cursor.getCount() > 0) {
                assignments = new ArrayList<Assignee>(cursor.getCount());

                while (cursor.moveToNext()) {
                    Assignee assignment = new Assignee();
                    assignment.populateFromCursor(cursor);
                    assignments.add(assignment);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return assignments;
    }

    /**
     * Deletes by remote assignment id, and records the deletion, with 0 as the local id, only when
     * at least one row was removed.
     */
    public synchronized void deleteByAssignmentId(Long id, String moddate) {
        DatabaseWrapper connection = CacheManager.getInstance(context).getCacheAlternate();
        String whereClause = "assignment_id = ?";
        int noDel = connection.delete("work_action_assignments",
                whereClause, new String[]{"" + id});
        if (noDel > 0) {
            AppUtils.logDeletion(context, "Work action assignmnet Deletion", (long) 0, id, moddate);
        }
    }

    public boolean hasDirtyForWork(long workId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // The method reads the first matching row's _id, not a count, so it returns true when
            // an undeleted dirty row exists with a positive _id.
            cursor = database.query("work_action_assignments", new String[]{"_id"}, "work_id = " + workId + " AND deleted = 'false' AND dirty = 'true'", null, null, null, null);
            if (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                return count > 0;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsById(Long id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_action_assignments WHERE _id = " + id, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts undeleted, non-rejected assignments of this spec for the work held by any of the
     * listed employees. The join keeps only specs whose stored assign_to_work_field_emp flag is
     * false or NULL. When the given spec object reports that flag, the query also requires a
     * remote assignment id.
     */
    public boolean hasAssignmentForSpec(Long workId, WorkActionSpec workActionSpec, String empIds) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String additionalClause = "";
            if (workActionSpec.isAssignToWorkFieldEmp()) {
                additionalClause = " AND waa.assignment_id IS NOT NULL ";
            }
            cursor = database.rawQuery("SELECT COUNT(*) FROM work_action_assignments waa "
                            + "JOIN work_action_specs was "
                            + "ON waa.work_action_spec_id = was._id"
                            + " WHERE ( was.assign_to_work_field_emp = 'false'"
                            + " OR was.assign_to_work_field_emp IS NULL )"
                            + " AND waa.work_id = " + workId + " "
                            + "AND waa.deleted = 'false' "
                            + "AND waa.emp_id IN(" + toIdList(empIds) + ") "
                            + "AND (waa.rejected IS NULL OR waa.rejected = 'false') "
                            + "AND waa.work_action_spec_id = " + workActionSpec.getId()
                            + additionalClause
                    , null);
            cursor.moveToNext();
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Converts the comma-separated remote assignment ids into distinct work ids. It returns an
     * empty list when nothing matches.
     */
    public List<Long> findWorkIds(String assignmentIds) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> workIds = null;
        try {
            cursor = database.rawQuery("SELECT DISTINCT work_id FROM work_action_assignments WHERE assignment_id IN(" + toIdList(assignmentIds) + ")", null);
            workIds = new ArrayList<Long>();
            while (cursor.moveToNext()) {
                workIds.add(cursor.getLong(0));
            }
            return workIds;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Counts the rows whose remote assignment_id matches. A null id gives "= null", which matches
     * nothing.
     */
    public boolean existsForAssignment(Long assignment_id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM work_action_assignments WHERE assignment_id = " + assignment_id, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Although the parameter is called assignment_id, it is matched against the local _id. The
     * method returns null when no row has that id.
     */
    public Assignee findById(Long assignment_id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Assignee assignment = null;
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignments.ALL_COLUMNS, "_id = " + assignment_id, null, null, null, null);
            if (cursor.moveToNext()) {
                assignment = new Assignee();
                assignment.populateFromCursor(cursor);
                return assignment;
            }
            return assignment;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ArrayList<Assignee> findActiveByWork(Long work_id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        ArrayList<Assignee> assignments = new ArrayList<Assignee>();
        WorksDao.getInstance(context).getRemoteIdForLocal(work_id);
        String where = "work_id = " + work_id;
        Cursor cursor = null;
        try {
            // Here rejected must equal 'false', so rows with a NULL rejected value are left out,
            // while the other queries in this class accept NULL.
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignments.ALL_COLUMNS,
                    where + " AND deleted = 'false' AND rejected = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                Assignee assignment = new Assignee();
                assignment.populateFromCursor(cursor);
                assignments.add(assignment);
            }
            return assignments;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Assignee findByAssignmentId(Long assignmentId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Assignee assignment = null;
        Cursor cursor = null;
        try {
            cursor = database.query("work_action_assignments", EffortProvider.WorkActionAssignments.ALL_COLUMNS, "assignment_id = " + assignmentId, null, null, null, null);
            if (cursor.moveToNext()) {
                assignment = new Assignee();
                assignment.populateFromCursor(cursor);
                return assignment;
            }
            return assignment;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Ordering by _id descending picks the undeleted row for this spec and work that was inserted
     * last. Rejected rows are not filtered out, and the method returns null when there is none.
     */
    public Assignee findLatestAssignment(DatabaseWrapper connection, Long workActionSpecId,
                                         Long workId,
                                         Long value) {
        String where = " AND work_id = " + workId;

        Assignee assignment = null;
        Cursor cursor = null;
        try {
            cursor = connection.query(
                    "work_action_assignments", EffortProvider.WorkActionAssignments.ALL_COLUMNS,
                    "work_action_spec_id = " + workActionSpecId + where + " AND " +
                            "deleted = 'false'", null, null, null, "_id DESC"
            );
            if (cursor.moveToNext()) {
                assignment = new Assignee();
                assignment.populateFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return assignment;

    }

    public Assignee findLatestAssignmentForWork(Long workActionSpecId, Long workId,
                                                Long employeeId) {

        // Uses the read connection so callers do not have to supply one.
        DatabaseWrapper connection = CacheManager.getInstance(context).getCache();
        return findLatestAssignment(connection, workActionSpecId, workId, employeeId);


    }

    /**
     * Returns the emp_id of an undeleted assignment for the spec and work, or null when there is
     * none. With no ORDER BY, the row chosen among several is not fixed.
     */
    public Long findEmployeeId(Long workActionSpecId, Long workId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        WorksDao workDao = WorksDao.getInstance(context);
        Long localWorkId = workId;

        String where = "work_id = " + localWorkId;

        String whereClause = "work_action_spec_id = " + workActionSpecId +
                " AND " + where + " AND deleted = 'false'";
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "work_action_assignments", new String[]{"emp_id"},
                    whereClause, null, null, null, null
            );

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Rows still marked dirty are kept, so local changes that have not been synced survive the
     * cleanup.
     */
    public synchronized void deleteForWork(Long id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        String whereClause = "DELETE FROM work_action_assignments WHERE work_id = " + id + " AND dirty = 'false'";
        database.execSql(whereClause);
    }

    /**
     * Keeps only the comma-separated parts that parse as long values after trimming, and rejoins
     * them with commas, so " 4, a ,9" becomes "4,9". A null or all-invalid input gives the empty
     * string.
     */
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (String part : ids.split(",")) {
                try {
                    long id = Long.parseLong(part.trim());
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(id);
                } catch (NumberFormatException e) {
                    // not an id, skip it
                }
            }
        }
        return sb.toString();
    }

}
