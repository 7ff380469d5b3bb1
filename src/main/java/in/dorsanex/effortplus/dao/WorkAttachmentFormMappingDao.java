/*
 * Stores and reads rows of work_attachments_form_mappings, each linking a local work id to a local
 * form id and possibly holding a remote_id. Single-row lookups read through CacheManager's
 * getCache database, while inserts, updates, deletes and queryFormsWithFields use
 * getCacheAlternate. save fills in missing local work and form ids from their remote ids before it
 * inserts or updates. getDirtyAttachments selects the rows ready to upload. deleteByWorkId removes
 * the linked forms through FormDao first, then the mapping rows, and logs the deletion through
 * AppUtils.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.WorkAttachmentsFormMappingDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WorkAttachmentFormMappingDao {
    private static WorkAttachmentFormMappingDao instance;
    private Context context;

    private WorkAttachmentFormMappingDao(Context context) {
        this.context = context;
    }

    /**
     * Runs a selection over the mapping table joined to its form's location, the form and the
     * work, so filters can test columns of all four tables while returning only mapping columns.
     */
    private Cursor queryWithJoins(String selection, String[] args, String orderBy) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        // Locations join only on purpose 4 rows whose for_id is the mapping's local form id; LEFT
        // JOINs keep a mapping even when no location, form or work row matches, leaving those
        // columns NULL.
        queryBuilder.setTables("work_attachments_form_mappings LEFT JOIN locations ON purpose = 4 AND for_id = work_attachments_form_mappings.local_form_id " +
                "LEFT JOIN forms ON work_attachments_form_mappings.local_form_id = forms._id LEFT JOIN works ON work_attachments_form_mappings.local_work_id = works._id");
        // Every projected column is prefixed with the mapping table name so names shared with the
        // joined tables, such as _id or local_creation_time, resolve to the mapping row and are
        // not ambiguous.
        String []projection = new String[EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS.length; i++) {
            projection[i] = "work_attachments_form_mappings." + EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS[i];
        }
        return queryBuilder.query(db, projection, selection, args, null, null, orderBy);
    }

    /**
     * Lazily created singleton under the class lock; the Context from the first call is kept
     * and later arguments are ignored.
     */
    public static synchronized WorkAttachmentFormMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkAttachmentFormMappingDao(context);
        }
        return instance;
    }

    /**
     * Returns a live cursor the caller must close; its columns are fixed by
     * WorkAttachmentFormFields.ALL_COLUMNS, and selection and selectionArgs filter the joined
     * rows.
     */
    public Cursor queryFormsWithFields(Long tableId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        // Each mapped form is joined to its field specs flagged identifier = 'true' and to the
        // field values of that same form, so a form with no such spec or value still yields a row
        // with NULL field columns.
        queryBuilder.setTables("work_attachments_form_mappings LEFT JOIN forms ON work_attachments_form_mappings.local_form_id=forms._id " +
                "LEFT JOIN field_specs ON forms.form_spec_id = field_specs.form_spec_id AND identifier = 'true' LEFT JOIN fields ON field_specs._id = fields.field_spec_id AND forms._id = fields.local_form_id");
        // Grouping by forms._id gives one row per form, and rows come out ordered by the form's
        // local creation time, oldest first.
        return queryBuilder.query(db, EffortProvider.WorkAttachmentFormFields.ALL_COLUMNS, selection, selectionArgs,
                "forms._id", null, "forms.local_creation_time");
    }

    /**
     * Returns the newest mapping for the pair, by highest _id with a limit of 1, or null when the
     * work and form are not linked.
     */
    public WorkAttachmentsFormMappingDto findByWorkAndForm(long workId, long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        WorkAttachmentsFormMappingDto formMappingsDto = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_attachments_form_mappings", EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS, "local_work_id = "
                    + workId + " AND local_form_id = " + formId, null, null, null, "_id DESC", "1");
            if (cursor.moveToNext()) {
                formMappingsDto = new WorkAttachmentsFormMappingDto();
                formMappingsDto.fromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formMappingsDto;
    }
    /**
     * Returns mappings ready to upload as of the given time, or null rather than an empty list
     * when none match, so callers must check for null.
     */
    public List<WorkAttachmentsFormMappingDto> getDirtyAttachments(String date) {
        List<WorkAttachmentsFormMappingDto> workAttachmentsFormMappingsDtoList = null;
        Cursor cursor = null;
        try {
            // A row qualifies when it has no remote_id, is marked dirty, was created at or before
            // date, its form's location is absent or both created by date and finalized (or
            // unset), its work and form are not temporary, and its form is not a draft; times
            // compare as strings, so date must use the stored format.
            cursor = queryWithJoins("work_attachments_form_mappings.remote_id IS NULL AND work_attachments_form_mappings.local_creation_time<='" + date + "' AND ((locations.local_creation_time <='" + date + "'"
                    + " OR locations.local_creation_time IS NULL ) AND (location_finalized = 'true' OR location_finalized IS NULL)) AND work_attachments_form_mappings.dirty = 'true' " +
                    "AND works.temporary = 'false' AND forms.temporary = 'false' AND (forms.draft='false' OR forms.draft IS NULL)", null, null);
            // The list is created only when rows exist, so for zero rows the loop below never runs
            // and null is returned.
            if (cursor.getCount() > 0) {
                workAttachmentsFormMappingsDtoList = new ArrayList<WorkAttachmentsFormMappingDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                WorkAttachmentsFormMappingDto WorkAttachmentsFormMappingsDto = new WorkAttachmentsFormMappingDto();
                WorkAttachmentsFormMappingsDto.fromCursor(cursor, context);
                workAttachmentsFormMappingsDtoList.add(WorkAttachmentsFormMappingsDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAttachmentsFormMappingsDtoList;
    }


    /**
     * Deletes every form mapped to the work, then the mapping rows themselves, under the instance
     * lock so it cannot interleave with save or deleteByFormId.
     */
    public synchronized void deleteByWorkId(long workId, String reason) {
        WorkAttachmentsFormMappingDto workAttachmentsFormMappingDto;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        List<WorkAttachmentsFormMappingDto> list = getByWorkId(workId);
        if (list != null) {
            // Forms are deleted one by one through FormDao; entries without a local form id are
            // skipped.
            for (Iterator<WorkAttachmentsFormMappingDto> iterator = list.iterator(); iterator.hasNext(); ) {
                workAttachmentsFormMappingDto = iterator.next();
                if (workAttachmentsFormMappingDto != null && workAttachmentsFormMappingDto.getLocalFormId() != null) {
                    FormDao.getInstance(context).deleteForm(workAttachmentsFormMappingDto.getLocalFormId().longValue(), "Deleting the work attachments associated form");
                }
            }
        }
        // Both ids are read before the delete because the rows are gone afterwards; each lookup
        // takes whichever matching row comes first, so with several mappings only one id pair
        // reaches the log.
        Long remoteId = getRemoteIdByWorkId(workId);
        Long localId = getIdByWorkId(workId);
        String tableName = "work_attachments_form_mappings";
        // The deletion is logged only when at least one row was removed, so calling this for a
        // work with no mappings writes no log entry.
        if (db.delete(tableName, "local_work_id = ?",
                new String[]{workId + ""}) > 0) {
            AppUtils.logDeletion(context, "Work Attachment Form Deletion", localId, remoteId, reason);
        }
    }

    /**
     * Inserts the mapping, or updates the existing row found by local id, then by remote id; if
     * the insert is ignored and neither id matches a row, nothing is written.
     */
    public synchronized void save(WorkAttachmentsFormMappingDto dto) {
        Date now = new Date();
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // A DTO that carries only server ids gets its local work and form ids looked up first, so
        // the stored row links to local rows.
        if (dto.getLocalWorkId() == null && dto.getWorkId() != null) {
            dto.setLocalWorkId(WorksDao.getInstance(context).getLocalId(dto.getWorkId()));
        }
        if (dto.getLocalFormId() == null && dto.getFormId() != null) {
            dto.setLocalFormId(FormDao.getInstance(context).getLocalIdFromRemoteId(dto.getFormId()));
        }
        dto.setLocalCreationTime(now);
        ContentValues values = dto.toContentValues(null);
        // With CONFLICT_IGNORE a clashing row is not replaced; the code takes a result of -1 to
        // mean nothing was inserted and falls through to the update paths.
        long affectedRowId = db.insertWithConflict("work_attachments_form_mappings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Insert counts as done when it returned a row id and the DTO had no local id or the same
        // one; the new row id is not written back to the DTO.
        if (affectedRowId != -1 && (dto.getLocalId() == null || AppUtils.areEqual(dto.getLocalId(), affectedRowId))) {
            // a new attachment inserted successfully
            return;
        } else if (dto.getLocalId() != null && existsById(dto.getLocalId())) {
            // exists with local id in database
            db.update("work_attachments_form_mappings", values, "_id = " + dto.getLocalId(), null);
            return;
        } else if (dto.getRemoteId() != null && existsByRemoteId(dto.getRemoteId())) {
            // exists with remote id in database
            db.update("work_attachments_form_mappings", values, "remote_id = " + dto.getRemoteId(), null);
            return;
        }
    }

    /**
     * COUNT always yields exactly one row, so reading column 0 after moveToNext gives 0 for a
     * missing id and a positive count otherwise.
     */
    public boolean existsById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_attachments_form_mappings WHERE _id = "
                    + id, null);
            cursor.moveToNext();
            exists = (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * A null localFormId builds the condition local_form_id = null, which SQL never matches, so
     * the result is false.
     */
    public boolean existsByLocalFormId(Long localFormId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_attachments_form_mappings WHERE local_form_id = "
                    + localFormId, null);
            if(cursor.moveToNext())
            exists = (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Takes the first mapping row for the work, in no set order; returns null when there is no row
     * or its remote_id is NULL.
     */
    public Long getRemoteIdByWorkId(Long workId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM work_attachments_form_mappings WHERE local_work_id = " + workId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * formId is a local form id matched against local_form_id; ids are read before the delete, and
     * the log is written only if rows were removed.
     */
    public synchronized void deleteByFormId(long formId, String reason) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Long localId = getIdByFormId(formId);
        Long remoteId = getRemoteIdByFormId(formId);
        if (db.delete("work_attachments_form_mappings", "local_form_id = ?",
                new String[]{formId + ""}) > 0) {
            AppUtils.logDeletion(context, "Work Attachment Form Mappings deletion", localId, remoteId, reason);
        }
    }

    /**
     * Like existsById, the single COUNT row tells whether any mapping holds this remote_id.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_attachments_form_mappings WHERE remote_id = "
                    + remoteId, null);
            cursor.moveToNext();
            exists = (cursor.getLong(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Returns the _id of the first mapping row for the work, in no set order, or null when none
     * exists.
     */
    public Long getIdByWorkId(Long workId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_attachments_form_mappings WHERE local_work_id = " + workId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * Unlike getDirtyAttachments, this always returns a list, empty when the work has no mappings.
     */
    public List<WorkAttachmentsFormMappingDto> getByWorkId(long workId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<WorkAttachmentsFormMappingDto> workAttachmentsFormMappingList = new ArrayList<WorkAttachmentsFormMappingDto>();
        Cursor cursor = null;
        try {
            cursor = db.query("work_attachments_form_mappings", EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS,
                    "local_work_id = " + workId, null, null, null, null);
            while (cursor.moveToNext()) {
                WorkAttachmentsFormMappingDto workAttachmentsFormMappingsDto = new WorkAttachmentsFormMappingDto();
                workAttachmentsFormMappingsDto.fromCursor(cursor, context);
                workAttachmentsFormMappingList.add(workAttachmentsFormMappingsDto);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAttachmentsFormMappingList;
    }


    /**
     * Returns the first row with this remote_id, or null when none is stored.
     */
    public WorkAttachmentsFormMappingDto findByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        WorkAttachmentsFormMappingDto workAttachmentsFormMappingsDto = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_attachments_form_mappings", EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                workAttachmentsFormMappingsDto = new WorkAttachmentsFormMappingDto();
                workAttachmentsFormMappingsDto.fromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAttachmentsFormMappingsDto;
    }

    /**
     * Returns the _id of the first mapping row for this local form id, or null when none exists.
     */
    public Long getIdByFormId(Long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM work_attachments_form_mappings WHERE local_form_id = " + formId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * Returns the mapping with this local _id, or null when it is not present.
     */
    public WorkAttachmentsFormMappingDto findById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        WorkAttachmentsFormMappingDto workAttachmentFormMappingDto = null;
        Cursor cursor = null;
        try {
            cursor = db.query("work_attachments_form_mappings", EffortProvider.WorkAttachmentsFormMappings.ALL_COLUMNS, "_id = " + id, null, null, null, null);
            if (cursor.moveToNext()) {
                workAttachmentFormMappingDto = new WorkAttachmentsFormMappingDto();
                workAttachmentFormMappingDto.fromCursor(cursor, context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workAttachmentFormMappingDto;
    }

    /**
     * Returns the remote_id of the first mapping for this local form id; null covers both no row
     * and a NULL remote_id.
     */
    public Long getRemoteIdByFormId(Long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM work_attachments_form_mappings WHERE local_form_id = " + formId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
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
     * True when at least one mapping of this local form id has follow_up_work stored as 'true';
     * any other stored value counts as false.
     */
    public boolean hasFollowUpWork(long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        boolean exists = false;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM work_attachments_form_mappings WHERE local_form_id = " + formId + " AND follow_up_work = 'true'", null);
            if(cursor.moveToNext()){
                exists = cursor.getInt(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }
}
