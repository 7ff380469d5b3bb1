/*
 * Reads and writes rows of the work_status_histories table in the app's local SQLite cache,
 * turning each row into a WorkStatusHistoryDto through populateFromCursor. One shared instance is
 * created through getInstance. Most reads take the connection from CacheManager.getCache(), while
 * save, deleteWork and deleteByForm use getCacheAlternate(), and methods that accept a
 * DatabaseWrapper run on the caller's connection instead. Writes go through upsert, which tries an
 * insert that ignores conflicts and falls back to an update by local or remote id. The two
 * unsynced queries join location and form rows to pick histories whose linked rows meet a
 * creation-time cutoff and are finalized. Deletions first remove linked location rows and forms
 * through LocationsDao and FormDao, then the history rows, and log the removal through AppUtils.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkStatusHistoryStore {
    /**
     * Shared instance; it keeps the Context passed on the first getInstance call, and contexts
     * passed on later calls are ignored.
     */
    private static WorkStatusHistoryStore instance;
    private Context context;

    private WorkStatusHistoryStore(final Context context) {
        this.context = context;
    }

    /**
     * Builds a grouped join over work_status_histories and returns the open cursor, which the
     * caller must close. The locations table is always joined as l1 on purpose 13 with for_id
     * equal to the history _id. When withForms is true, forms is also joined on local_form_id, and
     * locations is joined again as l2 on purpose 4 with for_id equal to local_form_id. A where
     * clause that names forms or l2 therefore needs withForms set to true, or the SQL refers to
     * tables that are not in the join.
     */
    private Cursor queryJoined(String where, String[] selectionArgs, String orderBy, boolean withForms) {
        DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();
        QueryBuilderWrapper queryBuilderWrapper = new QueryBuilderWrapper();

        String tables = "work_status_histories LEFT JOIN locations l1 ON l1.purpose = 13 AND l1.for_id = work_status_histories._id";
        if (withForms) {
            tables += " LEFT JOIN forms ON forms._id = work_status_histories.local_form_id LEFT JOIN locations l2 ON l2.purpose = 4 AND l2.for_id = work_status_histories.local_form_id";
        }

        queryBuilderWrapper.setTables(tables);

        // Every projected column is prefixed with the history table name, because forms also has
        // _id and remote_id columns, so bare names would be ambiguous in the join.
        String[] projectionIn = new String[EffortProvider.WorkStatusHistories.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.WorkStatusHistories.ALL_COLUMNS.length; i++) {
            projectionIn[i] = "work_status_histories." + EffortProvider.WorkStatusHistories.ALL_COLUMNS[i];
        }

        // A history can match several location rows through the left joins. Grouping by the
        // history _id returns one row per history instead of one row per match.
        String groupBy = "work_status_histories._id";

        return queryBuilderWrapper.query(cache,
                                         projectionIn,
                                         where,
                                         selectionArgs,
                                         groupBy, //groupBy
                                         null, // having
                                         orderBy);
    }

    /**
     * The method is synchronized, so concurrent first calls cannot each create an instance.
     */
    public static synchronized WorkStatusHistoryStore getInstance(final Context context) {
        if (instance == null) {
            instance = new WorkStatusHistoryStore(context);
        }
        return instance;
    }

    /**
     * Runs findByRemoteId on the main cache connection. It returns null when no row has that
     * remote_id.
     */
    public WorkStatusHistoryDto getByRemoteId(long remoteId) {
        DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();
        return this.findByRemoteId(cache, remoteId);
    }

    /**
     * Returns the first row whose work, form and action ids all match, with no ordering, or null.
     * The ids are concatenated into the SQL text. A null argument therefore becomes the literal
     * null, and an equality test against null is never true, so the method then returns null.
     */
    public WorkStatusHistoryDto findByLocalWorkFormAction(DatabaseWrapper database, Long workId, Long actionId, Long formId) {
        WorkStatusHistoryDto workStatusHistoryDto = null;
        Cursor cur = null;
        try {
            cur = database.query(
                    "work_status_histories", //dbTableName
                    EffortProvider.WorkStatusHistories.ALL_COLUMNS,  //projectionIn
                    "local_work_id = " + workId + "  AND local_form_id = " + formId + " AND action_spec_id = " + actionId,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            if (cur.moveToNext()) {
                workStatusHistoryDto = new WorkStatusHistoryDto();
                workStatusHistoryDto.populateFromCursor(cur, this.context);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return workStatusHistoryDto;
    }

    /**
     * Find latest (highest _id) WorkStatusHistory for a work, and action.
     * If the work has a remote id, the local id is looked up again from it.
     *
     * @param workId   local work id
     * @param actionId action
     * @return latest WorkStatusHistoryDto or null
     */
    public WorkStatusHistoryDto findLatestByWorkAndAction(Long workId, Long actionId) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();

        String where;
        WorksDao worksDao = WorksDao.getInstance(this.context);
        // When the work is known remotely, the local id used in the filter is the one WorksDao
        // maps back from that remote id. Its result is unboxed, so getLocalId must return a value
        // whenever a remote id exists.
        Long remoteId = worksDao.getRemoteIdForLocal(workId);
        if (remoteId != null) {
            where = "local_work_id = " + worksDao.getLocalId(remoteId).longValue();
        } else {
            where = "local_work_id = " + workId;
        }

        WorkStatusHistoryDto workStatusHistoryDto = null;
        Cursor cur = null;
        try {
            // Sorting by _id descending puts the newest matching history first.
            cur = database.query(
                    "work_status_histories", //dbTableName
                    EffortProvider.WorkStatusHistories.ALL_COLUMNS,  //projectionIn
                    where + " AND action_spec_id = " + actionId,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    "_id DESC"  //orderBy
            );
            // The break stops after the first row, so only the highest _id is read.
            while (cur.moveToNext()) {
                workStatusHistoryDto = new WorkStatusHistoryDto();
                workStatusHistoryDto.populateFromCursor(cur, this.context);
                break;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return workStatusHistoryDto;
    }

    /**
     * Wraps findByLocalWorkFormAction on the main cache connection, passing the ids in the same
     * order.
     */
    public WorkStatusHistoryDto findByWorkFormAction(Long workId, Long actionId, Long formId) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        return findByLocalWorkFormAction(database, workId, actionId, formId);
    }

    /**
     * Reads created_by for one history and maps that employee id to a row id through
     * EmployeeRepository.getRowIdByEmpId. If no row matches, or created_by reads as 0, the
     * "employeeId" setting (default 0) is used instead. For example, a created_by of 0 with a
     * setting of 42 resolves through getRowIdByEmpId(42).
     */
    public Long getCreatorId(Long workHistoryId) {
        DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();
        final SettingsCache settings = SettingsCache.getInstance(this.context);
        final EmployeeRepository employees = EmployeeRepository.getInstance(this.context);
        long creatorEmployeeId;
        Cursor cur = null;
        try {
            cur = cache.query(
                    "work_status_histories", //dbTableName
                    new String[]{"created_by"},  //projectionIn
                    "_id = " + workHistoryId,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            if (cur.moveToNext()) {
                creatorEmployeeId = cur.getLong(0);
                if (creatorEmployeeId == 0L) {
                    creatorEmployeeId = settings.getLong("employeeId", 0L);
                }
            } else {
                creatorEmployeeId = settings.getLong("employeeId", 0L);
            }
            return employees.getRowIdByEmpId(creatorEmployeeId);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns the local_form_id of the newest history for the work whose action_spec_id is in
     * workStatuses and that has a form, or null if there is none. workStatuses is pasted inside IN
     * ( ), so it must already be a comma-separated id list such as "3,5".
     */
    public Long getLatestFormId(Long workId, String workStatuses) {
        DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();
        String where = "local_work_id = " + workId + "  AND action_spec_id IN (" + workStatuses + ") AND local_form_id IS NOT NULL";

        Long formId = null;
        Cursor cur = null;
        try {
            // This overload takes a limit as its last argument. With "1" and "_id DESC", only the
            // newest matching row comes back.
            cur = cache.query(
                    "work_status_histories", //dbTableName
                    new String[]{"local_form_id"},  //projectionIn
                    where,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    "_id DESC",  //orderBy
                    "1"
            );
            if (cur.moveToNext()) {
                formId = cur.getLong(0);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return formId;
    }

    /**
     * Lists histories ready to send that carry a form: remote_id is NULL, temporary is the text
     * 'false', and local_created_time is at or before maxCreatedTime. Both joined locations must
     * either be absent or be finalized and created by the cutoff. The form must not be a draft and
     * must already have a remote_id. The cutoff is compared as quoted text, so it must use the
     * same sortable format as the stored times.
     */
    public List<WorkStatusHistoryDto> getUnsyncedWithForms(final String maxCreatedTime) {
        List<WorkStatusHistoryDto> workStatusHistoryDtos = null;
        Cursor cur = null;

        try {
            String where = "work_status_histories.remote_id IS NULL AND work_status_histories.temporary = 'false' AND work_status_histories.local_form_id IS NOT NULL AND work_status_histories.local_created_time<='" + maxCreatedTime + "' AND ((l1.local_creation_time <='" + maxCreatedTime + "' OR l1.local_creation_time IS NULL )  AND (l1.location_finalized = 'true' OR l1.location_finalized IS NULL)) AND ((l2.local_creation_time <='" + maxCreatedTime + "' OR l2.local_creation_time IS NULL ) AND (l2.location_finalized = 'true' OR l2.location_finalized IS NULL)) AND (forms.draft='false' OR forms.draft IS NULL) AND forms.remote_id IS NOT NULL";
            cur = queryJoined(where, null, null, true);

            // The list is only allocated when rows exist. With zero rows the loop does not run,
            // and the method returns null rather than an empty list.
            if (cur.getCount() > 0) {
                workStatusHistoryDtos = new ArrayList<WorkStatusHistoryDto>(cur.getCount());
            }
            while (cur.moveToNext()) {
                final WorkStatusHistoryDto workStatusHistoryDto = new WorkStatusHistoryDto();
                workStatusHistoryDto.populateFromCursor(cur, this.context);
                workStatusHistoryDtos.add(workStatusHistoryDto);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return workStatusHistoryDtos;
    }

    /**
     * Writes through the alternate cache connection. It is synchronized on the same instance
     * monitor as upsert, deleteWork and deleteByForm.
     */
    public synchronized void save(WorkStatusHistoryDto dto) {
        CacheManager cacheManager = CacheManager.getInstance(this.context);
        DatabaseWrapper database = cacheManager.getCacheAlternate();
        upsert(database, dto);
    }

    /**
     * Fills missing local work and form ids from their remote ids before anything is written, so
     * the stored row carries local keys. It then stamps the local creation time with now and tries
     * an insert that skips conflicting rows.
     */
    public synchronized void upsert(DatabaseWrapper database, WorkStatusHistoryDto dto) {
        Date currentDate = new Date();

        if (dto.getLocalWorkId() == null && dto.getRemoteWorkId() != null) {
            WorksDao worksDao = WorksDao.getInstance(this.context);
            dto.setLocalWorkId(worksDao.findLocalIdByRemoteId(database, dto.getRemoteWorkId()));
        }

        if (dto.getLocalFormId() == null && dto.getRemoteFormId() != null) {
            FormDao formStore = FormDao.getInstance(this.context);
            dto.setLocalFormId(formStore.getLocalIdByRemoteId(database, dto.getRemoteFormId()));
        }

        long insertedRowId = -1;
        dto.setLocalCreationTime(currentDate);
        String tablename = "work_status_histories";
        ContentValues values = dto.toContentValues(null);
        // With CONFLICT_IGNORE, a conflicting row is skipped and -1 comes back instead of an
        // exception.
        insertedRowId = database.insertWithConflict(tablename, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (insertedRowId != -1) {
            Long localHistoryId = dto.getLocalHistoryId();
            // The insert counts as final when the dto had no local history id, or when it got
            // exactly that id. Any other outcome, including a successful insert under a different
            // id, continues to the update path.
            if (localHistoryId == null || AppUtils.areEqual(localHistoryId, insertedRowId)) {
                dto.setLocalId(insertedRowId);
                return;
            }
        }

        // The insert was ignored or got another id: update the existing row instead
        Long localId = dto.getLocalId();
        // Falls back to updating by _id when the dto's local id names an existing row. Otherwise
        // it updates by remote_id when a stored row carries that remote id. If neither exists,
        // this branch writes nothing.
        if (localId != null && existsById(database, localId)) {
            Long id = dto.getLocalHistoryId();
            final WorkStatusHistoryDto storedDto = findById(database, id);

            if (dto.getLocalCreationTime() == null) {
                dto.setLocalCreationTime(storedDto.getLocalCreationTime());
            }

            String table = "work_status_histories";
            ContentValues contentValues = dto.toContentValues(null);
            String tableId = "_id = " + dto.getLocalId();
            database.update(table, contentValues, tableId, null);
        } else if (dto.getRemoteId() != null && existsByRemoteId(database, dto
                .getRemoteId())) {
            final WorkStatusHistoryDto storedDto = findByRemoteId(database, dto
                    .getRemoteId());
            if (dto.getLocalCreationTime() == null) {
                dto.setLocalCreationTime(storedDto.getLocalCreationTime());
            }
            String table = "work_status_histories";
            ContentValues contentValues = dto.toContentValues(null);
            String tableId = "remote_id = " + dto.getRemoteId();
            database.update(table, contentValues, tableId, null);
        }
    }

    /**
     * Returns true when at least one history of the work was modified by one of userIds, or has no
     * modified_by at all. userIds is pasted into IN( ) and must be a comma-separated list.
     */
    public boolean hasWorkModifiedBy(long workId, String userIds) {
        boolean result = false;
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        Cursor cur = null;
        try {
            cur = database.query(
                    "work_status_histories", //dbTableName
                    new String[]{"_id"},  //projectionIn
                    "local_work_id = " + workId + " AND (modified_by IN(" + userIds + ") OR modified_by IS  NULL )",     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            if (cur.moveToNext()) {
                result = true;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * COUNT always yields exactly one row, even when nothing matches, so the result of moveToNext
     * is not checked before reading the count.
     */
    public boolean existsById(DatabaseWrapper database, long id) {
        Cursor cur = null;

        try {
            String query = "SELECT COUNT(_id) AS count"
                    + " FROM work_status_histories"
                    + " WHERE _id = " + id;

            cur = database.rawQuery(query, null);
            cur.moveToNext();
            long count = cur.getLong(0);
            return (count > 0);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Unlike hasWorkModifiedBy, rows whose modified_by is NULL do not count here. The query runs
     * on the caller's connection.
     */
    public boolean hasFormModifiedBy(DatabaseWrapper database, long formId, String userIds) {
        boolean result = false;
        Cursor cur = null;
        try {
            cur = database.query(
                    "work_status_histories", //dbTableName
                    new String[]{"_id"},  //projectionIn
                    "local_form_id = " + formId + " AND modified_by IN(" + userIds + ")",     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            if (cur.moveToNext()) {
                result = true;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Runs findById on the main cache connection, returning null when the id is absent.
     */
    public WorkStatusHistoryDto getById(long workStatusHistoryId) {
        DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();
        return this.findById(cache, workStatusHistoryId);
    }

    /**
     * Returns created_time for the history, or local_created_time when created_time reads as null
     * or empty. It returns null when no row has that _id.
     */
    public String getCreatedTime(Long workHistoryId) {
        DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();
        SettingsCache.getInstance(this.context);
        EmployeeRepository.getInstance(this.context);
        String createdTime = null;
        Cursor cur = null;
        try {
            cur = cache.query(
                    "work_status_histories", //dbTableName
                    new String[]{"created_time", "local_created_time"},  //projectionIn
                    "_id = " + workHistoryId,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            if (cur.moveToNext()) {
                createdTime = cur.getString(0);
                if (TextUtils.isEmpty(createdTime)) {
                    createdTime = cur.getString(1);
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return createdTime;
    }

    /**
     * The counterpart of getUnsyncedWithForms for histories without a form. Only the l1 location
     * join is needed, so withForms is false, and it applies the same cutoff, temporary and
     * finalized rules. It also returns null instead of an empty list when nothing matches.
     */
    public List<WorkStatusHistoryDto> getUnsyncedWithoutForms(String maxCreatedTime) {
        List<WorkStatusHistoryDto> workStatusHistoryDtos = null;
        Cursor cur = null;

        try {
            String where = "work_status_histories.remote_id IS NULL AND work_status_histories.temporary = 'false' AND work_status_histories.local_created_time<='" + maxCreatedTime + "' AND ((l1.local_creation_time <='" + maxCreatedTime + "' OR l1.local_creation_time IS NULL )  AND (l1.location_finalized = 'true' OR l1.location_finalized IS NULL)) AND work_status_histories.local_form_id IS NULL";
            cur = queryJoined(where, null, null, false);

            if (cur.getCount() > 0) {
                workStatusHistoryDtos = new ArrayList<WorkStatusHistoryDto>(cur.getCount());
            }
            while (cur.moveToNext()) {
                final WorkStatusHistoryDto workStatusHistoryDto = new WorkStatusHistoryDto();
                workStatusHistoryDto.populateFromCursor(cur, this.context);
                workStatusHistoryDtos.add(workStatusHistoryDto);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return workStatusHistoryDtos;
    }

    /**
     * Removes everything tied to a work's histories in a fixed order. First come the purpose-13
     * locations of each history _id, then each linked form. Next, one remote id and one _id are
     * read for the log, and last the history rows themselves are deleted.
     */
    public synchronized void deleteWork(long workId, String source) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCacheAlternate();

        String table = "work_status_histories";
        String[] columns = new String[]{"_id"};
        String where = "local_work_id = " + workId;

        Cursor cur = database.query(table, columns, where, null, null, null, null);
        while (cur.moveToNext()) {
            // Purpose-13 locations point at the history _id, matching the l1 join in queryJoined,
            // so the history id is passed here.
            LocationsDao.getInstance(context).deletePurpose13Locations(cur.getLong(0));
        }

        //Deleting from local work history's forms
        List<WorkStatusHistoryDto> stores = getAllByWork(workId);
        if (stores != null) {
            for (WorkStatusHistoryDto dtos : stores) {
                if (dtos != null) {
                    if (dtos.getLocalFormId() != null) {
                        FormDao.getInstance(context).deleteForm(dtos.getLocalFormId(), "Deleting the work status history associated form");
                    }
                }
            }
        }

        // These lookups must run before the delete, because afterwards no row would match and both
        // would be null. Each returns only the first matching row, so a work with several
        // histories logs one id pair.
        Long remoteId = getRemoteIdByWork(workId);
        Long id = getIdByWork(workId);

        // A deletion is logged only when at least one row was actually removed.
        if (database.delete("work_status_histories", "local_work_id = ?", new String[]{"" + workId}) > 0) {
            AppUtils.logDeletion(context, "Work histories with work id deletion", id, remoteId, source);
        }

        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Works like existsById but matches remote_id, on the caller's connection.
     */
    public boolean existsByRemoteId(DatabaseWrapper database, long remoteId) {
        Cursor cur = null;

        try {
            String query = "SELECT COUNT(_id) AS count"
                    + " FROM work_status_histories"
                    + " WHERE remote_id = " + remoteId;

            cur = database.rawQuery(query, null);
            cur.moveToNext();
            long count = cur.getLong(0);
            return (count > 0);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns true when a history exists for that action on that work. A null argument becomes the
     * SQL literal null, so the count is then 0 and the result is false.
     */
    public boolean existsByActionAndWork(Long actionId, Long workId) {
        boolean result = false;
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        Cursor cur = null;
        try {
            cur = database.rawQuery(
                    "SELECT COUNT(_id) AS count FROM work_status_histories WHERE action_spec_id = " + actionId + " AND local_work_id = " + workId,
                    null
            );
            cur.moveToNext();
            long count = cur.getLong(0);
            result = (count > 0);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }

    //Counting number of draft forms associated with work status history
    public int countDraftForms(long workId) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        Cursor cur = null;
        try {
            // The inner join drops histories whose form row is missing. The returned number is the
            // cursor's row count of matching histories with a draft form, not a COUNT aggregate.
            String query = "SELECT work_status_histories._id "
                    + " FROM work_status_histories JOIN forms ON work_status_histories.local_form_id = forms._id"
                    + " WHERE work_status_histories.local_work_id = " + workId
                    + " AND work_status_histories.local_form_id IS NOT NULL AND forms.draft = 'true'";

            cur = database.rawQuery(query, null);
            return cur.getCount();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns the first row with that remote_id, with no ordering, or null. It runs on the
     * caller's connection, which lets upsert read within its own connection.
     */
    public WorkStatusHistoryDto findByRemoteId(DatabaseWrapper database, long remoteId) {
        WorkStatusHistoryDto workStatusHistoryDto = null;
        Cursor cur = null;
        try {
            cur = database.query(
                    "work_status_histories", //dbTableName
                    EffortProvider.WorkStatusHistories.ALL_COLUMNS,  //projectionIn
                    "remote_id = " + remoteId,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            if (cur.moveToNext()) {
                workStatusHistoryDto = new WorkStatusHistoryDto();
                workStatusHistoryDto.populateFromCursor(cur, this.context);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return workStatusHistoryDto;
    }

    /**
     * Returns the remote_id of the first history found for the form. It returns null both when no
     * row matches and when that row has never been synced; the isNull check keeps a NULL remote_id
     * from being read as a number.
     */
    public Long getRemoteIdByFormId(Long formId) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        Long remoteId = null;
        Cursor cur = null;
        try {
            String query = "SELECT remote_id"
                    + " FROM work_status_histories"
                    + " WHERE local_form_id = " + formId;

            cur = database.rawQuery(query, null);

            if (cur.moveToNext() && !cur.isNull(0)) {
                remoteId = cur.getLong(0);
            }
            return remoteId;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Deletes the histories of one form in a fixed order: purpose-3 locations first, then the ids
     * needed for the log, then the rows. The cursor selects local_form_id, so each call to
     * deletePurpose3Locations receives the form id itself, once for each matching history.
     */
    public synchronized void deleteByForm(long localFormId, String source) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCacheAlternate();

        String table = "work_status_histories";
        String[] columns = new String[]{"local_form_id"};
        String where = "local_form_id = " + localFormId;

        Cursor cur = database.query(table, columns, where, null, null, null, null);
        while (cur.moveToNext()) {
            LocationsDao.getInstance(this.context).deletePurpose3Locations(cur.getLong(0));
        }

        // These reads happen before the delete for the same reason as in deleteWork, and each
        // returns only the first matching row.
        final Long remoteId = getRemoteIdByFormId(localFormId);
        final Long id = getIdByFormId(localFormId);

        if (database.delete("work_status_histories", "local_form_id = ?", new String[]{"" + localFormId}) > 0) {
            AppUtils.logDeletion(context, "Work History with formId Deletion", id, remoteId, source);
        }

        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Returns the row with that _id, or null, using the caller's connection.
     */
    public WorkStatusHistoryDto findById(DatabaseWrapper database, long id) {
        WorkStatusHistoryDto workStatusHistoryDto = null;
        Cursor cur = null;
        try {
            cur = database.query(
                    "work_status_histories", //dbTableName
                    EffortProvider.WorkStatusHistories.ALL_COLUMNS,  //projectionIn
                    "_id = " + id,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            if (cur.moveToNext()) {
                workStatusHistoryDto = new WorkStatusHistoryDto();
                workStatusHistoryDto.populateFromCursor(cur, this.context);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return workStatusHistoryDto;
    }

    /**
     * Returns the _id of the first history linked to the form, or null when there is none.
     */
    public Long getIdByFormId(Long formId) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        Long id = null;
        Cursor cur = null;
        try {
            String query = "SELECT _id"
                    + " FROM work_status_histories"
                    + " WHERE local_form_id = " + formId;

            cur = database.rawQuery(query, null);

            if (cur.moveToNext() && !cur.isNull(0)) {
                id = cur.getLong(0);
            }
            return id;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Lists every history of the work from the main cache. The list is empty, never null, when
     * none exist.
     */
    public List<WorkStatusHistoryDto> getAllByWork(long workId) {
        DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();
        List<WorkStatusHistoryDto> workStatusHistoryDtos = this.listByWork(cache, workId);
        return workStatusHistoryDtos;
    }

    /**
     * Returns the number of history rows for the work, taken from the cursor's count, or 0 when
     * there are none.
     */
    public int countByWork(long workId) {
        DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();
        List<WorkStatusHistoryDto> workStatusHistoryDtos = new ArrayList<WorkStatusHistoryDto>();
        Cursor cur = null;
        try {
            cur = cache.query(
                    "work_status_histories", //dbTableName
                    new String[]{"_id"},  //projectionIn
                    "local_work_id = " + workId,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            if (cur.moveToNext()) {
                return cur.getCount();
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return 0;
    }

    /**
     * Returns the remote_id of the first history row found for the work, in no defined order. It
     * returns null when there is no row or that row is unsynced.
     */
    public Long getRemoteIdByWork(Long workId) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        Long remoteId = null;
        Cursor cur = null;
        try {
            String query = "SELECT remote_id"
                    + " FROM work_status_histories"
                    + " WHERE local_work_id = " + workId;

            cur = database.rawQuery(query, null);

            if (cur.moveToNext() && !cur.isNull(0)) {
                remoteId = cur.getLong(0);
            }
            return remoteId;
        }  finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Reads every history of the work on the caller's connection, in no defined order. It always
     * returns a list, which may be empty.
     */
    public List<WorkStatusHistoryDto> listByWork(DatabaseWrapper database, long workId) {
        List<WorkStatusHistoryDto> workStatusHistoryDtos = new ArrayList<WorkStatusHistoryDto>();
        Cursor cur = null;
        try {
            cur = database.query(
                    "work_status_histories", //dbTableName
                    EffortProvider.WorkStatusHistories.ALL_COLUMNS,  //projectionIn
                    "local_work_id = " + workId,     //where
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    null  //orderBy
            );
            while (cur.moveToNext()) {
                final WorkStatusHistoryDto workStatusHistoryDto = new WorkStatusHistoryDto();
                workStatusHistoryDto.populateFromCursor(cur, this.context);
                workStatusHistoryDtos.add(workStatusHistoryDto);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return workStatusHistoryDtos;
    }

    /**
     * Returns the _id of the first history row found for the work, or null.
     */
    public Long getIdByWork(Long workId) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        Long id = null;
        Cursor cur = null;
        try {
            String query = "SELECT _id"
                    + " FROM work_status_histories"
                    + " WHERE local_work_id = " + workId;

            cur = database.rawQuery(query, null);

            if (cur.moveToNext() && !cur.isNull(0)) {
                id = cur.getLong(0);
            }
            return id;
        }  finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns true when any history refers to the form as its local form.
     */
    public boolean existsByFormId(long formId) {
    	DatabaseWrapper cache = CacheManager.getInstance(this.context).getCache();

        Cursor cursor = null;

        try {
            String query = "SELECT COUNT(_id) AS count"
                    + " FROM work_status_histories"
                    + " WHERE local_form_id = " + formId;

            cursor = cache.rawQuery(query, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return (count > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

    /**
     * Returns true when any history of the work still needs syncing, meaning it is flagged dirty
     * or has no remote_id. For example, a row with remote_id 900 and dirty 'false' does not count,
     * but any row with a NULL remote_id does.
     */
    public boolean hasDirtyByWork(long workId) {
        DatabaseWrapper database = CacheManager.getInstance(this.context).getCache();
        Cursor cur = null;
        try {
            String query = "SELECT COUNT(_id) AS count"
                    + " FROM work_status_histories"
                    + " WHERE local_work_id = " + workId
                    + " AND (dirty = 'true' OR remote_id IS NULL )";

            cur = database.rawQuery(query, null);
            cur.moveToNext();
            long count = cur.getLong(0);
            return (count > 0);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
