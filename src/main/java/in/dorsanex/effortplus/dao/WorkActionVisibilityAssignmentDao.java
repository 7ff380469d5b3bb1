/*
 * Stores and queries per-employee visibility assignments in work_action_visibility_assignments;
 * each row ties an employee and a work to a work action spec. Reads build their selection from
 * whichever work id is known, remote or local, and most queries skip rows marked deleted.
 * saveVisibilityAssignment relies on hasAssignment and hasAssignmentWithRemoteId to choose between
 * updating by local id, updating by remote id and inserting. Rows that still lack a remote id are
 * what getUnsyncedAssignments returns, oldest first.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionVisibilityAssignments;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class WorkActionVisibilityAssignmentDao {

    /**
     * Created on the first getInstance call, keeping the context from that call.
     */
    private static WorkActionVisibilityAssignmentDao instance;
    private Context context;

    public static synchronized WorkActionVisibilityAssignmentDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkActionVisibilityAssignmentDao(context);
        }
        return instance;
    }

    private WorkActionVisibilityAssignmentDao(Context context) {
        this.context = context;
    }

    /**
     * Looks up by server id rather than local _id, and returns null when no row matches.
     */
    public WorkActionVisibilityAssignments getVisibilityAssignment(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        WorkActionVisibilityAssignments assignment = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_visibility_assignments",
                    EffortProvider.WorkActionVisibilityAssignmentColumns.ALL_COLUMNS,
                    "remote_id = " + remoteId, null, null,
                    null, null);
            if (cursor.moveToNext()) {
                assignment = new WorkActionVisibilityAssignments();
                assignment.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return assignment;
    }

    /**
     * Returns the spec ids visible to the employee for one work. The server work id is preferred,
     * and the local alias is used only when the work has no remote id. With neither, the filter is
     * dropped, so every non-deleted assignment of the employee is returned. Duplicates are kept if
     * several rows name the same spec.
     */
    public ArrayList<Long> getAssignedSpecIds(DatabaseWrapper db, String empId, Work work) {
        ArrayList<Long> specIds = new ArrayList<>();
        Long remoteWorkId = work.getRemoteId();
        Long localWorkId = work.getLocalIdAlias();
        String filter;
        if (remoteWorkId != null) {
            filter = " AND work_id = " + remoteWorkId;
        } else if (localWorkId != null) {
            filter = " AND work_local_id = " + localWorkId;
        } else {
            filter = "";
        }

        Cursor cursor = null;
        try {
            cursor = db.query("work_action_visibility_assignments",
                    new String[]{"work_action_spec_id"},
                    "emp_id = " + empId + " AND deleted = 'false'" + filter,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                specIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return specIds;
    }

    /**
     * Returns rows that have no remote id yet and were created at or before maxCreateTime, ordered
     * by created_time. The time is compared as text, so it must use the stored format. When
     * nothing matches, the result is null rather than an empty list.
     */
    public List<WorkActionVisibilityAssignments> getUnsyncedAssignments(String maxCreateTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<WorkActionVisibilityAssignments> assignments = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_visibility_assignments",
                    EffortProvider.WorkActionVisibilityAssignmentColumns.ALL_COLUMNS,
                    "remote_id IS NULL AND deleted = 'false' AND created_time<='" + maxCreateTime + "'",
                    null, null, null, "created_time");
            // The list is sized from getCount and created only when at least one row exists; the
            // loop below runs only in that case.
            int count = cursor.getCount();
            if (count > 0) {
                assignments = new ArrayList<>(count);
            }
            while (cursor.moveToNext()) {
                WorkActionVisibilityAssignments assignment = new WorkActionVisibilityAssignments();
                assignment.fromCursor(cursor);
                assignments.add(assignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return assignments;
    }


    //1.check assignment based on localId and update
    //2.check assignment based on remoteId and update
    //3. if not found then insert new row
    public synchronized void saveVisibilityAssignment(WorkActionVisibilityAssignments assignment) {
        // Lookup order matters. A known local id wins first. A remote-id match then updates the
        // row with that remote id.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // The values are built once and shared by whichever branch runs.
        ContentValues values = assignment.toContentValues(null);

        if (assignment.getLocalId() != null && hasAssignment(assignment.getLocalId())) {
            db.update("work_action_visibility_assignments", values, "_id = " + assignment.getLocalId(), null);
            return;
        } else if (assignment.getRemoteId() != null && hasAssignmentWithRemoteId(assignment.getRemoteId())) {
            // Updating by remote_id changes every row that carries that remote id.
            db.update("work_action_visibility_assignments", values, "remote_id = " + assignment.getRemoteId(), null);
            return;
        }
        // The new row id is written back into the object, so saving the same object again takes
        // the local-id branch.
        long localId = db.insert("work_action_visibility_assignments", null, values);
        assignment.setLocalId(localId);
    }

    /**
     * COUNT returns one row even for an unknown id, so reading it without checking moveToNext
     * gives 0 rather than failing.
     */
    public boolean hasAssignment(long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS "
                    + "count FROM work_action_visibility_assignments WHERE _id"
                    + " = " + localId, null);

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
     * Here the local alias takes priority over the remote id, the reverse of getAssignedSpecIds.
     * If the work has neither, the filter becomes "work_id = null", which matches no row, so the
     * answer is false.
     */
    public boolean hasAssignmentForWorkSpec(long workSpecId, Work w, long workActionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String workIdFilter;
        Long localWorkIdAlias = w.getLocalIdAlias();
        Long remoteWorkId = w.getRemoteId();
        if (localWorkIdAlias == null) {
            workIdFilter = " AND work_id = " + remoteWorkId;
        } else {
            workIdFilter = " AND work_local_id = " + localWorkIdAlias;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS "
                    + "count FROM work_action_visibility_assignments WHERE work_action_spec_id"
                    + " = " + workActionSpecId + " AND work_spec_id"
                    + " = " + workSpecId + " AND deleted = 'false'" + workIdFilter, null);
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

    /**
     * Works like getVisibilityAssignment but is keyed by the local _id.
     */
    public WorkActionVisibilityAssignments getVisibilityAssignmentById(Long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        WorkActionVisibilityAssignments assignment = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_action_visibility_assignments",
                    EffortProvider.WorkActionVisibilityAssignmentColumns.ALL_COLUMNS,
                    "_id = " + localId, null, null,
                    null, null);
            if (cursor.moveToNext()) {
                assignment = new WorkActionVisibilityAssignments();
                assignment.fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return assignment;
    }

    /**
     * Deleted rows count too, so saveVisibilityAssignment updates a deleted row with this remote
     * id instead of inserting a duplicate.
     */
    public boolean hasAssignmentWithRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS "
                    + "count FROM work_action_visibility_assignments WHERE remote_id"
                    + " = " + remoteId, null);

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
}
