/*
 * Persists workflow approval status records (ApprovalRecord) in work_flow_status, one row per
 * local form, and answers the lookup and count queries the sync code needs. save is the main write
 * path. It resolves the local form id and reuses the id and creation time of any existing row for
 * that form. It then removes other rows for that form, stamps the modification time, and inserts
 * or updates, optionally guarded by a modification-time check. Reads use the regular cache and
 * writes the alternate one.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkFlowStatusDao {

    private static WorkFlowStatusDao instance;
    private Context context;

    private WorkFlowStatusDao(Context context) {
        this.context = context;
    }

    /**
     * Builds the join used by getUnsyncedBefore: every status row must have a matching form (inner
     * join), while a purpose 4 location row for the same local form is optional (left join).
     */
    private Cursor queryWithJoins(String selection, String[] selectionArgs, String orderBy) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        String tables = "work_flow_status " +
                "LEFT JOIN locations ON purpose = 4 AND for_id = work_flow_status.local_form_id" +
                " JOIN forms ON forms._id = local_form_id";

        QueryBuilderWrapper qb = new QueryBuilderWrapper();
        qb.setTables(tables);

        // Every column is prefixed with work_flow_status. because the joined tables share column
        // names such as _id and local_creation_time, which would otherwise be ambiguous.
        String[] projection = new String[EffortProvider.WorkFlowStatuses.ALL_COLUMNS.length];
        for (int i = 0; i < projection.length; i++) {
            projection[i] = "work_flow_status." + EffortProvider.WorkFlowStatuses.ALL_COLUMNS[i];
        }
        // Grouping by the status _id collapses the copies a status row gets when several location
        // rows match it, so each record comes back once.
        String groupBy = "work_flow_status._id";

        return qb.query(db, projection, selection, selectionArgs, groupBy, null, orderBy);
    }

    public static synchronized WorkFlowStatusDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowStatusDao(context);
        }
        return instance;
    }

    /**
     * Counts rows waiting for upload: dirty = 'true' and not temporary, where both 'false' and
     * NULL count as not temporary.
     */
    public int countDirty() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM work_flow_status"
                    + " WHERE (temporary = 'false' OR temporary IS NULL) AND dirty = 'true'";
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public int countCreatedAfter(Date fromTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // The comparison is on text, so it orders correctly only when stored times use the
        // DateUtils2.formatDate format.
        String timestamp = DateUtils2.formatDate(fromTime);
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) FROM work_flow_status WHERE local_creation_time > ?";
            cursor = db.rawQuery(query, new String[]{timestamp});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the first row for the local form. save uses it to find the form's existing record,
     * which deleteDuplicates then keeps as the single row for that form.
     */
    public ApprovalRecord getByLocalFormId(Long clientFormId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_flow_status",
                    EffortProvider.WorkFlowStatuses.ALL_COLUMNS,
                    "local_form_id = " + clientFormId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                ApprovalRecord record = new ApprovalRecord();
                record.fromCursor(cursor, context);
                return record;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Selects dirty records created at or before timestamp whose form is not a draft, and whose
     * location, if any, was created by then and is finalized or has no finalized value. The same
     * timestamp fills both placeholders. Returns null rather than an empty list when nothing
     * matches, because the list is only created for a non-empty cursor.
     */
    public List<ApprovalRecord> getUnsyncedBefore(String timestamp) {
        Cursor cursor = null;
        List<ApprovalRecord> records = null;
        try {
            String selection = "(" +
                    "(locations.local_creation_time <=? OR locations.local_creation_time IS NULL ) AND " +
                    "(location_finalized = 'true' OR location_finalized IS NULL)) AND " +
                    "work_flow_status.dirty = 'true' AND " +
                    "work_flow_status.local_creation_time<=? AND " +
                    "(forms.draft='false' OR forms.draft IS NULL)";
            cursor = queryWithJoins(selection,
                    new String[]{String.valueOf(timestamp), String.valueOf(timestamp)}, null);
            if (cursor.getCount() > 0) {
                records = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ApprovalRecord record = new ApprovalRecord();
                record.fromCursor(cursor, context);
                records.add(record);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return records;
    }

    /**
     * Deletes every other status row for the form and keeps only _id = localId. The
     * dbLoggingEnabled setting is set to 'true' for the log call and then to 'false', not back to
     * its earlier value.
     */
    public void deleteDuplicates(long localFormId, long localId) {
        CacheManager.getInstance(context).getCache().execSql("DELETE FROM work_flow_status"
                + " WHERE local_form_id = " + localFormId + " AND _id != " + localId);

        SettingsCache cache = SettingsCache.getInstance(context);
        cache.setString("dbLoggingEnabled", "true");
        EffortApplication.log(" deleting duplicate workflowStatus records with clientFormId and localId",
                localFormId + "," + localId);
        cache.setString("dbLoggingEnabled", "false");
    }


    /**
     * moddate is a timestamp, not SQL. When non-empty, the update applies only if the stored
     * local_modification_time is earlier than it.
     */
    public synchronized void save(ApprovalRecord record, String moddate) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Date now = new Date();
        String sqlWhere = "";
        String[] whereArgs = null;
        // With a moddate the update's where clause becomes "_id = 7 AND local_modification_time <
        // ?" bound to moddate, so a stored row modified at or after moddate is left unchanged.
        if (!TextUtils.isEmpty(moddate)) {
            sqlWhere = " AND local_modification_time < ?";
            whereArgs = new String[]{moddate};
        }

        // Fill local id if only remote ID is present
        if (record.getLocalFormId() == null && record.getRemoteFormId() != null) {
            FormDao dao = FormDao.getInstance(context);
            Long localFormId = dao.getLocalIdFromRemoteId(record.getRemoteFormId());
            record.setLocalFormId(localFormId);
        }

        // Set local Ids if entry exists in database.
        ApprovalRecord existingRecord = getByLocalFormId(record.getLocalFormId());
        if (existingRecord != null) {
            record.setId(existingRecord.getId());
            record.setLocalCreationTime(existingRecord.getLocalCreationTime());
            deleteDuplicates(record.getLocalFormId(), record.getId());
        } else {
            record.setLocalCreationTime(now);
        }

        record.setLocalModificationTime(now);

        // CONFLICT_IGNORE returns -1 when the row already exists. In that case, or when the new
        // row id differs from the record's id, the stored row is updated instead, but only if the
        // record has an id and that row is present.
        long id = db.insertWithConflict("work_flow_status", null,
                record.toContentValues(null),
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 ||
                (record.getId() != null && !AppUtils.areEqual(record.getId(), id))) {
            if (record.getId() != null) {
                if (existsById(record.getId())) {
                    ApprovalRecord previousVersion = getById(record.getId());
                    // A change in status or location against the stored version stamps the
                    // modification time again.
                    if (hasChanged(record, previousVersion)) {
                        record.setLocalModificationTime(new Date());
                    }

                    if (record.getLocalCreationTime() == null) {
                        record.setLocalCreationTime(previousVersion.getLocalCreationTime());
                    }

                    String where = "_id = " + record.getId() + sqlWhere;
                    db.update("work_flow_status", record.toContentValues(null), where, whereArgs);
                }
            }
        } else {
            // Fresh insert: the generated row id is written back so the caller holds the new row's
            // _id.
            record.setId(id);
        }
    }


    /** A rejected workflow record (status -1) lets the form's owner edit and resubmit it. */
    public boolean allowsEdit(long localFormId) {
        ApprovalRecord record = getByLocalFormId(localFormId);
        return record != null && AppUtils.areEqual(record.getStatus(), Long.valueOf(-1L));
    }

    public boolean existsById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM work_flow_status WHERE _id = " + id;
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Compares only status and location id and ignores every other field. Two nulls count as
     * unchanged, a null on one side as changed; e.g. status 1 vs 1 with location 5 vs 6 gives
     * true.
     */
    public boolean hasChanged(ApprovalRecord newVersion, ApprovalRecord oldVersion) {
        if (newVersion == null && oldVersion == null) {
            return false;
        } else if (newVersion == null) {
            return true;
        } else {
            if (oldVersion == null) return true;

            return !(AppUtils.areEqual(newVersion.getStatus(), oldVersion.getStatus()) &&
                    AppUtils.areEqual(newVersion.getLocationId(), oldVersion.getLocationId()));
        }
    }

    /**
     * Counts rows that already existed at fromTime but were modified after it, i.e. older records
     * edited since then. Both placeholders get the same formatted timestamp and rely on the text
     * ordering noted on countCreatedAfter.
     */
    public int countCreatedBeforeModifiedAfter(Date fromTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String timestamp = DateUtils2.formatDate(fromTime);
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) FROM work_flow_status WHERE local_creation_time <= ? AND local_modification_time > ?";
            cursor = db.rawQuery(query, new String[]{timestamp, timestamp});
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Looks up by the remote_id column rather than the local _id; null when absent.
     */
    public ApprovalRecord getByRemoteId(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_flow_status",
                    EffortProvider.WorkFlowStatuses.ALL_COLUMNS,
                    "remote_id = " + id,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                ApprovalRecord approvalRecord = new ApprovalRecord();
                approvalRecord.fromCursor(cursor, context);
                return approvalRecord;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * save reads the stored version through this before comparing it with hasChanged.
     */
    public ApprovalRecord getById(long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_flow_status",
                    EffortProvider.WorkFlowStatuses.ALL_COLUMNS,
                    "_id = " + localId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                ApprovalRecord workflowStatus = new ApprovalRecord();
                workflowStatus.fromCursor(cursor, context);
                return workflowStatus;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
