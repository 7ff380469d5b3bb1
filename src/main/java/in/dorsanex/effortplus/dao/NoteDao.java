/*
 * Stores Note rows in the local "notes" table and picks out the ones that still need a media
 * transfer or a server sync. save first tries an insert that ignores conflicts, then falls back to
 * an update matched by local id or by remote id. The query helpers build WHERE clauses over notes
 * joined with jobs (and with locations for sync checks), and each list method loads every cursor
 * row into a fresh Note. Flags are stored as the text 'true' or 'false'. setFileEditFinalized
 * moves a note from the pending-upload selection to the finalized-upload one, and requestUpload
 * clears every note's download request before raising one note's upload priority.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.Note;
import in.dorsanex.effortplus.provider.EffortProvider.Notes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One shared instance per process; every method reaches the database through CacheManager for the
 * held context.
 */
public class NoteDao {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static NoteDao instance;

    /**
     * Captured from the first getInstance call only; contexts passed on later calls are ignored.
     */
    private Context context;

    private NoteDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized NoteDao getInstance(Context context) {
        if (instance == null) {
            instance = new NoteDao(context);
        }
        return instance;
    }

    /**
     * Returns 1 when the insert created a row, and then stores the new row id on the note.
     * Otherwise it returns the number of rows updated, which is 0 when no row matches the local or
     * remote id, or when the time guard rejects the update. The passed note is changed in place:
     * job id, timestamps and possibly remote id.
     */
    public synchronized int save(Note note, String lastModificationTime) {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCacheAlternate();
        int result = 0;

        // Built only for a non-empty lastModificationTime. The update then applies only if the
        // stored local_modification_time sorts before that value as text; a row stored at or after
        // it is left alone and counts as 0.
        StringBuilder whereClause = new StringBuilder();
        if (!TextUtils.isEmpty(lastModificationTime)) {
            whereClause.append("local_modification_time").append(" < '").append(lastModificationTime).append("'");
        }

        // Resolves the local job from its remote id through JobsDao, so the stored row points at a
        // local job row.
        if (note.getLocalJobId() == null && note.getRemoteJobId() != null) {
            JobsDao jobsDao = JobsDao.getInstance(context);
            note.setLocalJobId(jobsDao.getLocalIdByRemoteId(note.getRemoteJobId()));
        }

        // Both timestamps are set to now for the insert; the caller's creation time is kept aside
        // so the update path can restore it.
        final Date currentTime = new Date();
        final Date givenCreationTime = note.getLocalCreationTime();
        note.setLocalCreationTime(currentTime);
        note.setLocalModificationTime(currentTime);

        // 4: rows that conflict are ignored
        long localId = writableCache.insertWithConflict("notes", null, note.getContentValues(null),
                4);

        // The update path is taken when the conflict-ignoring insert returned -1, or when the note
        // already carries an id that differs from the row id the insert returned.
        if (localId == -1 || (note.getId() != null && !AppUtils.areEqual(note.getId(), localId))) {
            // Matching by local id takes precedence; the remote-id branch is tried only when no
            // row has this local id.
            if (note.getId() != null && noteExists(note.getId().longValue())) {
                Note serverNote = getNote(note.getId());

                // Restores the caller's creation time, falling back to the stored one, so that
                // updating never resets creation to the current time.
                note.setLocalCreationTime(givenCreationTime);
                if (note.getLocalCreationTime() == null) {
                    note.setLocalCreationTime(serverNote.getLocalCreationTime());
                }

                // Compares only type, size, media path and text; a difference there refreshes the
                // modification time.
                if (hasChanged(note, serverNote)) {
                    note.setLocalModificationTime(new Date());
                }
                // Carries over the stored remote id when the incoming note has none, so the values
                // written keep the row's server link.
                if(note.getRemoteId()==null && serverNote.getRemoteId()!=null) {
                    note.setRemoteId(serverNote.getRemoteId());
                }
                // Updates by _id, with the time guard appended when one was built.
                result = writableCache.update("notes", note.getContentValues(null), "_id = " + note.getId()
                                + (!TextUtils.isEmpty(lastModificationTime) ? " AND " + whereClause.toString() : ""),
                        null);
            } else if (note.getRemoteId() != null && remoteNoteExists(note.getRemoteId().longValue())) {
                // Here the row is matched by remote_id, so the remote id needs no carry-over.
                Note serverNote = getNoteByRemoteId(note.getRemoteId());

                note.setLocalCreationTime(givenCreationTime);
                if (note.getLocalCreationTime() == null) {
                    note.setLocalCreationTime(serverNote.getLocalCreationTime());
                }

                if (hasChanged(note, serverNote)) {
                    note.setLocalModificationTime(new Date());
                }

                result = writableCache.update("notes", note.getContentValues(null), "remote_id = "
                                + note.getRemoteId() + (!TextUtils.isEmpty(lastModificationTime) ? " AND " + whereClause
                                .toString() : ""),
                        null);
            }
        } else {
            // A successful insert counts as one row.
            result = 1;
            note.setId(localId);
        }

        return result;
    }

    /**
     * Returns null for a null id or when no row exists; the cursor is closed in every case.
     */
    public Note getNote(Long localId) {

        if (localId == null) return null;

        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = writableCache.query("notes", Notes.PROJECTION, "_id = " + localId, null, null, null,
                    null);
            if (cursor.moveToNext()) {
                Note note = new Note();
                note.load(cursor, context);
                return note;
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * If several rows share the remote id, the first one the query returns is loaded.
     */
    public Note getNoteByRemoteId(long remoteId) {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = writableCache.query("notes", Notes.PROJECTION, "remote_id = " + remoteId, null, null,
                    null, null);
            if (cursor.moveToNext()) {
                Note note = new Note();
                note.load(cursor, context);
                return note;
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * COUNT always yields exactly one row, so reading column 0 right after moveToNext is valid
     * even when nothing matches.
     */
    public boolean noteExists(long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        long matchingRows = -1;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM notes WHERE _id = " + localId, null);
            cursor.moveToNext();
            matchingRows = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return matchingRows > 0;
    }

    /**
     * Same single-row COUNT pattern as noteExists, keyed on remote_id.
     */
    public boolean remoteNoteExists(long remoteId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        long matchingRows = -1;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(remote_id) AS count FROM notes WHERE remote_id = " + remoteId,
                    null);
            cursor.moveToNext();
            matchingRows = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return matchingRows > 0;
    }

    /**
     * True when some note with this path has no media_id yet; the path is passed as a bound
     * argument rather than concatenated.
     */
    public synchronized boolean hasUnuploadedMedia(String localPath) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        int matchingRows = -1;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(*) FROM notes WHERE local_media_path = ?  AND media_id IS NULL",
                    new String[]{localPath});
            cursor.moveToNext();
            matchingRows = cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return
                matchingRows > 0;
    }

    /**
     * Returns null rather than an empty list when nothing is pending; the list is ordered
     * oldest-created first.
     */
    public List<Note> getPendingDownloadNotes() {

        List<Note> notes = null;
        Cursor cursor = null;
        try {

            cursor = queryPendingDownload(null);
            if (cursor.getCount() > 0) {
                notes = new ArrayList<Note>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Note note = new Note();
                note.load(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return notes;
    }

    /**
     * Loads the whole pending list and returns its first (oldest) entry, or null when there is
     * none.
     */
    public Note getNextPendingDownload() {
        List<Note> noteList = getPendingDownloadNotes();
        if (noteList != null) {
            if (noteList.size() > 0) {
                return noteList.get(0);
            }
            return null;
        }
        return null;
    }

    /**
     * The first entry has the highest upload_priority, with ties broken by oldest creation time.
     */
    public Note getNextFinalizedUpload(boolean includeLargeFiles) {
        List<Note> noteList = getFinalizedUploadNotes(includeLargeFiles);
        if (noteList != null) {
            if (noteList.size() > 0) {
                return noteList.get(0);
            }
            return null;
        }
        return null;
    }

    /**
     * Covers media not yet finalized; like the other list methods, it returns null when no rows
     * match.
     */
    public List<Note> getPendingUploadNotes(boolean includeLargeFiles) {

        List<Note> notes = null;
        Cursor cursor = null;
        try {
            cursor = queryPendingUpload(null, includeLargeFiles);
            if (cursor.getCount() > 0) {
                notes = new ArrayList<Note>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Note note = new Note();
                note.load(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return notes;
    }

    /**
     * Same loading pattern, over edits already marked finalized.
     */
    public List<Note> getFinalizedUploadNotes(boolean includeLargeFiles) {

        List<Note> notes = null;
        Cursor cursor = null;
        try {
            cursor = queryFinalizedEdits(null, includeLargeFiles);
            if (cursor.getCount() > 0) {
                notes = new ArrayList<Note>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Note note = new Note();
                note.load(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return notes;
    }

    /**
     * Checks if the note's attributes have changed.
     * Returns false if both notes are null and true if
     * only one of them is null.
     */
    public boolean hasChanged(Note note, Note serverNote) {
        if (note == null && serverNote ==null) {
            return false;
        }
        if (note == null) {
            return true;
        }
        if(serverNote==null) {
            return true;
        }

        // Remote id, timestamps and dirty state are not compared, so differences in them do not
        // count as a change.
        return (!AppUtils.areEqual(note.getNoteType(), serverNote.getNoteType()) ||
                !AppUtils.areEqual(note.getFileSize(), serverNote.getFileSize()) ||
                !TextUtils.equals(note.getLocalMediaPath(), serverNote.getLocalMediaPath()) ||
                !TextUtils.equals(note.getText(), serverNote.getText()));


    }

    /**
     * Determines if any media files of the job wait either for download
     * or, finalized, for upload.
     *
     * @param jobId             Job to which the notes belong to
     * @param includeLargeFiles If false then only small files or files requested for upload are considered.
     */
    public boolean hasPendingTransfers(Context context, Long jobId, boolean includeLargeFiles) {
        // Short-circuits, so the upload query runs only when no download is pending.
        return hasPendingDownloads(context, jobId) || hasPendingUploads(context, jobId, includeLargeFiles);
    }

    /**
     * Checks for notes whose media files have yet to be downloaded from the server.
     */
    public boolean hasPendingDownloads(Context context, Long jobId) {
        // A null jobId means notes of all jobs are considered.
        Cursor cursor = null;
        try {
            cursor = queryPendingDownload(jobId);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Checks for finalized note media files that have yet to be uploaded.
     */
    public boolean hasPendingUploads(Context context, Long jobId, boolean includeLargeFiles) {
        Cursor cursor = null;
        try {
            // Only finalized edits count; notes still being edited do not make this true.
            cursor = queryFinalizedEdits(jobId, includeLargeFiles);

            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public boolean hasUnsyncedNotes() {
        Cursor cursor = null;
        try {

            // A note is unsynced when it was never uploaded (no remote id) or when it is dirty
            // with a finalized edit. The left-joined location must be finalized or absent; a
            // non-finalized location holds the note back.
            cursor = queryNotesWithLocations("temporary = 'false' AND (location_finalized = 'true' OR "
                    + "location_finalized IS NULL) AND (notes.remote_id IS NULL OR (notes.remote_id IS NOT NULL AND "
                    + "notes.dirty = 'true' AND notes.file_edit_finalized = 'true'))", null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Stores the transfer progress, media id and dirty state of the note.
     */
    public synchronized void updateTransferStatus(Note note) {
        // The modification time is set on the note object every time, but it is written only when
        // dirty is true. A null dirty leaves both the dirty and the time columns untouched.
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCacheAlternate();
        note.setLocalModificationTime(new Date());
        ContentValues values = new ContentValues();
        AppUtils.putValue(values, "transfer_percentage", note.getTransferPercentage());
        AppUtils.putValue(values, "media_id", note.getMediaId());
        if(note.getDirty()!=null) {
            AppUtils.putValue(values, "dirty", note.getDirty());
            if(note.getDirty()) {
                AppUtils.putValue(values, "local_modification_time", note.getLocalModificationTime());
            }
        }
        writableCache.update("notes", values, "_id = " + note.getId(), null);
    }

    /**
     * Stored as text. Writing 'true' moves the note out of queryPendingUpload and into
     * queryFinalizedEdits.
     */
    public synchronized void setFileEditFinalized(long noteId, String flag) {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("file_edit_finalized", flag);

        writableCache.update("notes", values, "_id = " + noteId, null);
    }

    /**
     * A note qualifies when the server has its media but no local file exists and a download was
     * requested. It also needs fewer than 5 failures: at count 4 it still qualifies, and once
     * incrementDownloadFailureCount raises it to 5 it drops out. Results are oldest-created first.
     */
    private Cursor queryPendingDownload(Long jobId) {
        return queryNotes("local_media_path IS NULL AND media_id IS NOT NULL AND note_type != 0 AND "
                + "download_requested = 'true' AND temporary = 'false' AND media_download_failure_count < 5" +
                (jobId == null ? "" : " AND local_job_id = " + jobId), null, "notes.local_creation_time");
    }

    // Media files not yet finalized; unless large files are included only files under 512 KB or requested ones
    private Cursor queryPendingUpload(Long jobId, boolean includeLargeFiles) {
        // With upload_priority sorted descending, the timestamp that requestUpload writes puts the
        // most recently requested note first. The value 524288 is 512 × 1024 bytes.
        return queryNotes("local_media_path IS NOT NULL AND media_id IS NULL AND note_type != 0 AND "
                + "(file_edit_finalized = 'false' OR file_edit_finalized IS NULL) AND temporary = 'false'"
                + (jobId == null ? "" : " AND local_job_id = " + jobId)
                + (includeLargeFiles ? "" : " AND (file_size < 524288 OR upload_requested = 'true')"), null,
                "upload_priority DESC, notes.local_creation_time");
    }

    /**
     * The inner join drops notes whose local_job_id matches no job. Every column is prefixed with
     * "notes." so that names shared with jobs, such as _id, are unambiguous.
     */
    private Cursor queryNotes(String whereClause, String[] args, String sortOrder) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();

        queryBuilder.setTables("notes JOIN jobs ON notes.local_job_id = jobs._id");
        String[] projection = new String[Notes.PROJECTION.length];
        for (int i = 0; i < Notes.PROJECTION.length; i++) {
            projection[i] = "notes." + Notes.PROJECTION[i];
        }

        return queryBuilder.query(cache, projection, whereClause, args,  null, null, sortOrder);

    }

    // Finalized media files; unless large files are included only files under 512 KB or requested ones
    private Cursor queryFinalizedEdits(Long jobId, boolean includeLargeFiles) {
        // Differs from queryPendingUpload only in requiring file_edit_finalized = 'true'.
        return queryNotes("local_media_path IS NOT NULL AND media_id IS NULL AND note_type != 0 AND "
                + "file_edit_finalized = 'true' AND temporary = 'false'"
                + (jobId == null ? "" : " AND local_job_id = " + jobId)
                + (includeLargeFiles ? "" : " AND (file_size < 524288 OR upload_requested = 'true')"), null,
                "upload_priority DESC, notes.local_creation_time");
    }

    /**
     * The left joins keep notes that have no job or no location. Only locations with purpose 2
     * attached to the note join, and each matching location yields its own result row.
     */
    private Cursor queryNotesWithLocations(String whereClause, String[] args, String sortOrder) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        queryBuilder.setTables("notes LEFT JOIN jobs ON notes.local_job_id = jobs._id LEFT JOIN locations ON "
                + "purpose = 2 AND for_id = notes._id");
        String[] projection = new String[Notes.PROJECTION.length];
        for (int i = 0; i < Notes.PROJECTION.length; i++) {
            projection[i] = "notes." + Notes.PROJECTION[i];
        }

        return queryBuilder.query(cache, projection, whereClause, args,  null, null, sortOrder);

    }

    /**
     * Returns null when the job has no notes; no sort order is given.
     */
    public List<Note> getNotesForJob(long localJobId) {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCache();
        List<Note> notes = null;
        Cursor cursor = null;
        try {
            cursor = writableCache.query("notes", Notes.PROJECTION, "local_job_id = " +
                    localJobId, null, null, null, null);
            if (cursor.getCount() > 0) {
                notes = new ArrayList<Note>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Note note = new Note();
                note.load(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return notes;
    }


    /**
     * New notes have no remote id and were created at or before finalizationTime, compared as
     * text. An attached location must also have been created by then and be finalized; a note
     * without a location passes through the IS NULL checks.
     */
    public List<Note> getNewNotes(String finalizationTime) {
        List<Note> notes = null;
        Cursor cursor = null;
        try {
            cursor = queryNotesWithLocations("notes.remote_id IS NULL AND notes.local_creation_time <='"
                    + finalizationTime + "' AND temporary = 'false' AND ((locations.local_creation_time <='"
                    + finalizationTime + "' OR locations.local_creation_time IS NULL ) AND (location_finalized = "
                    + "'true' OR location_finalized IS NULL))", null,
                    "notes.local_creation_time");
            if (cursor.getCount() > 0) {
                notes = new ArrayList<Note>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Note note = new Note();
                note.load(cursor, context);
                notes.add(note);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return notes;
    }

    /**
     * Modified notes already have a remote id, are dirty, and were last modified by the cutoff.
     * The same rule applies to their location's modification time and finalization.
     */
    public List<Note> getModifiedNotes(String finalizationTime) {
        Cursor cursor = null;
        try {
            cursor = queryNotesWithLocations("notes.remote_id IS NOT NULL AND notes.local_modification_time <='"
                        + finalizationTime + "' AND temporary = 'false' AND notes.dirty = 'true' AND "
                        + "((locations.local_modification_time <='" + finalizationTime
                        + "' OR locations.local_modification_time IS NULL )  AND (location_finalized = 'true' OR "
                        + "location_finalized IS NULL))",
                        null,
                        "notes.local_creation_time");
            List<Note> notesList = null;
            if (cursor.getCount() > 0) {
                notesList = new ArrayList<Note>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Note note = new Note();
                note.load(cursor, context);
                notesList.add(note);
            }
            return notesList;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Clears the download request on every note first, so the pending-download query returns
     * nothing until downloads are requested again. The priority is the current time in
     * milliseconds, so the latest request sorts first.
     */
    public synchronized void requestUpload(long noteId) {
        clearDownloadRequests();
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = new ContentValues();
        contentValues.put("upload_requested", "true");
        contentValues.put("upload_priority", Long.valueOf(System.currentTimeMillis()));
        writableCache.update("notes", contentValues, "_id = " + noteId, null);
    }

    /**
     * There is no WHERE clause, so every row in notes is reset.
     */
    public synchronized void clearDownloadRequests() {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_requested", "false");
        writableCache.update("notes", contentValues, null, null);
    }

    /**
     * Deletes each row through delete, so that each one gets its purpose-2 location cleanup and
     * its deletion log entry.
     */
    public synchronized void deleteNotesForJob(long localJobId) {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = writableCache.query("notes", new String[]{"_id"}, "local_job_id = " +
                    localJobId, null, null, null, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                delete(id, "Deleting notes");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The locations are removed and the remote id is read before the row is deleted, because
     * findRemoteId can no longer find it afterwards. The log is written only when a row was
     * actually removed.
     */
    public synchronized void delete(long id, String reason) {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCacheAlternate();

        LocationsDao.getInstance(context).deletePurpose2Locations(id);
        Long remoteId = findRemoteId(id);

        int deleteCount = writableCache.delete("notes", "_id = " + id, (String[]) null);
        if(deleteCount > 0) {
            AppUtils.logDeletion(context, "Notes Deletion", id, remoteId, reason);
        }
    }

    /**
     * The isNull check keeps a NULL remote_id from being read as 0; a missing row and a NULL
     * column both give null.
     */
    public Long findRemoteId(Long localId) {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = writableCache.rawQuery("SELECT remote_id FROM notes WHERE _id = " +
                    localId, null);
            if(cursor.moveToNext()) {
                if(!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
            return null;
        } finally {
            if(cursor!=null) cursor.close();
        }
    }

    /**
     * True when at least one note references the job.
     */
    public boolean hasNotesForJob(long localJobId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        long matchingRows = -1;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM notes WHERE local_job_id = " + localJobId,
                    null);
            cursor.moveToNext();
            matchingRows = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return matchingRows > 0;
    }

    // Copies the notes of the source job as new, dirty notes of the target job
    public void copyNotes(long targetJobId, long sourceJobId) {
        // Clearing the id and remote id makes save insert a new row for each note; the null time
        // argument means no guard applies. save writes the new id back onto each copied note.
        List<Note> notes = getNotesForJob(sourceJobId);
        if(notes!=null && notes.size()>0) {
            for(Note note : notes) {
                note.setSourceJobId(sourceJobId);
                note.setLocalJobId(targetJobId);
                note.setId(null);
                note.setRemoteId(null);
                note.setDirty(true);
                save(note, null);
            }
        }
    }

    /**
     * Counts a failure only while the row's media_id still equals the given one. Once the count
     * reaches 5, the note leaves the pending-download selection.
     */
    public void incrementDownloadFailureCount(Long localId, Long mediaId) {
        DatabaseWrapper writableCache = CacheManager.getInstance(context).getCacheAlternate();
        String updateQuery = "UPDATE notes SET media_download_failure_count = media_download_failure_count + 1 "
                + "WHERE _id = " + localId + " AND media_id = " + mediaId;
        writableCache.execSql(updateQuery);


    }
}
