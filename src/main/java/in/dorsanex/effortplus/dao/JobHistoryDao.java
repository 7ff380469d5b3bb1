/*
 * Reads and writes check-in/check-out history rows in the job_histories table of the cache
 * database, turning each row into a CheckInOutHistory through bindCursor. Read methods query
 * through getCache(). Every method that changes rows is synchronized on the singleton and writes
 * through getCacheAlternate(). The two pending-upload queries join each history to its purpose-3
 * location and, when asked, to its form and that form's purpose-4 location, so a history is
 * returned only once those records also pass the time and finalized checks. Deleting a history
 * first removes its purpose-3 locations and its linked form, then the row itself, and logs the
 * removal with both the local and remote id.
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
import in.dorsanex.effortplus.model.CheckInOutHistory;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobHistoryDao {

    /**
     * Lazily created in getInstance and shared by every caller for the life of the process.
     */
    private static JobHistoryDao instance;
    /**
     * Used only to reach CacheManager and the other DAO singletons (LocationsDao, FormDao,
     * JobsDao, CustomerRepository).
     */
    private Context context;

    private JobHistoryDao(Context context)
    {
        this.context = context;
    }

    /**
     * The Context from the first call is kept for the life of the singleton; later arguments are
     * ignored. The null check is synchronized.
     */
    public static synchronized JobHistoryDao getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new JobHistoryDao(context);
        }

        return instance;
    }

    // Queries job histories joined with their locations (and, optionally, their forms and form locations).
    private Cursor queryWithLocations(String selection, String[] times, String orderByString, boolean forms) {

        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper qb = new QueryBuilderWrapper();
        // These are LEFT JOINs, so a history with no form still comes back, with NULL forms and l2
        // columns; callers' WHERE clauses decide whether such rows survive.
        String formsRightJoin = forms ? " LEFT JOIN forms ON forms._id = job_histories.local_form_id" +
                " LEFT JOIN locations l2 ON l2.purpose = 4 AND l2.for_id = job_histories.local_form_id" : "";
        // l1 is the purpose-3 location whose for_id is this history's _id; l2 is the purpose-4
        // location belonging to the history's form.
        qb.setTables( "job_histories LEFT JOIN locations l1 ON l1.purpose = 3 AND l1.for_id = job_histories._id" + formsRightJoin );
        // Every column is prefixed with "job_histories." because locations and forms also have
        // columns such as _id, remote_id and local_creation_time, which would be ambiguous or
        // picked from the wrong table. The column order stays that of ALL_COLUMNS, the same order
        // the plain table queries in this class use.
        String[] projectionIn = new String[EffortProvider.JobHistories.ALL_COLUMNS.length];
        for(int i = 0; i < EffortProvider.JobHistories.ALL_COLUMNS.length; i++){
            projectionIn [i] = "job_histories."+EffortProvider.JobHistories.ALL_COLUMNS[i];
        }
        // Grouping by job_histories._id collapses the extra rows a join produces when several
        // location rows match one history, so each history appears once. The times argument is the
        // selection-args array; both callers pass null because the time is already written into
        // the selection.
        return qb.query(cache , projectionIn, selection,
                times, "job_histories._id", null, orderByString);
    }

    /**
     * Filters on job, stage and form, then sorts by _id descending with a limit of "1", so it
     * returns the row with the largest local id. Returns null when nothing matches.
     */
    public CheckInOutHistory findLatestByJobStateAndForm(long id, int stageId,long formId) {

        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        CheckInOutHistory jobHistory = null;
        try{
            cursor = cacheDb.query("job_histories" , EffortProvider.JobHistories.ALL_COLUMNS,
                    "local_job_id = " + id + " AND job_state_id = " + stageId + " AND local_form_id = " + formId, null , null, null,  "_id DESC","1");
            if(cursor.moveToNext()){
                jobHistory = new CheckInOutHistory();
                jobHistory.bindCursor(cursor, context);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return jobHistory;
    }

    /**
     * Returns null both when no row has this id and when the row's remote_id is NULL.
     */
    public Long getRemoteId(Long localId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.rawQuery("SELECT remote_id FROM job_histories WHERE _id = " + localId, null);
            if(cursor.moveToNext()) {
                if(!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        }  finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * The value passed as localJobHistoryId is matched against local_job_id. The list is allocated
     * only when the cursor has rows, so with no matches this returns null, not an empty list, and
     * the loop body never runs.
     */
    public List<CheckInOutHistory> getByJobAndState(long localJobHistoryId, int state_id) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<CheckInOutHistory> jobHistories = null;
        try{
            cursor = cacheDb.query("job_histories" , EffortProvider.JobHistories.ALL_COLUMNS,
                    "local_job_id = " + localJobHistoryId + " AND job_state_id = " + state_id, null , null, null, null);
            if(cursor.getCount() > 0){
                jobHistories = new ArrayList<>(cursor.getCount());
            }
            while(cursor.moveToNext()){
                CheckInOutHistory history = new CheckInOutHistory();
                history.bindCursor(cursor, context);
                jobHistories.add(history);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return jobHistories;
    }

    /**
     * A history qualifies only if all of these hold. It has no remote_id and is not temporary. It,
     * its purpose-3 location and its form's purpose-4 location were all created at or before time,
     * and each of those locations is finalized or absent. Its form is not a draft, already has a
     * remote_id and was created at or before time. Because forms.remote_id IS NOT NULL is
     * required, histories with no form never come back here. The time string is compared as text
     * against the stored values, so it must be in the same format. Returns null when nothing
     * qualifies.
     */
    public List<CheckInOutHistory> getPendingUploads(String time) {
        Cursor cursor = null;
        ArrayList<CheckInOutHistory> jobHistories = null;
        try{
            cursor = queryWithLocations( "job_histories.remote_id IS NULL AND job_histories.temporary = 'false' AND " +
                    "job_histories.local_creation_time<='" + time + "' AND " +
                    "(( l1.local_creation_time <='" + time + "' OR  l1.local_creation_time IS NULL ) AND (l1.location_finalized = 'true' OR l1.location_finalized IS NULL)) AND " +
                    "(( l2.local_creation_time <='" + time + "' OR l2.local_creation_time IS NULL ) AND (l2.location_finalized = 'true' OR l2.location_finalized IS NULL)) " +
                    "AND (" + "forms.draft"+ "='false' OR forms.draft IS NULL) " +
                    "AND forms.remote_id IS NOT NULL AND forms.local_creation_time<='"
                    + time + "'", null, null, true);
            if(cursor.getCount() > 0){
                jobHistories = new ArrayList<>(cursor.getCount());
            }

            while(cursor.moveToNext()){
                CheckInOutHistory jobHistory = new CheckInOutHistory();
                jobHistory.bindCursor(cursor, context);
                jobHistories.add(jobHistory);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return jobHistories;
    }

    /**
     * The order matters. Locations and the linked form are removed while the history can still be
     * read, and the remote id is fetched before the row disappears so it can go into the deletion
     * log. Only when the delete actually removed a row is the deletion logged together with
     * caller.
     */
    public synchronized void deleteById(long id, String caller)
    {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        locationsDao.deletePurpose3Locations(id);
        // May be null if no row has this id; in that case no form is deleted, and the delete below
        // removes nothing and logs nothing.
        CheckInOutHistory checkedInOutHistory = getById(id);
        if(checkedInOutHistory !=null && checkedInOutHistory.getLocalFormId() != null) {
            FormDao.getInstance(context).deleteForm(checkedInOutHistory.getLocalFormId(), "Deleting Job History Forms");
        }
        Long remoteId = getRemoteId(id);
        // The id is passed as a bound argument.
        int affectedRows = cache.delete("job_histories", "_id = ?", new String[]{"" + id});
        if(affectedRows > 0)
        {
            AppUtils.logDeletion(context, "Job history Deletion", id, remoteId, caller);
        }
    }

    /**
     * Updates every history of the given job, not a single row. The flag is stored as the text
     * 'true' or 'false', matching the string comparisons used in the queries.
     */
    public synchronized void setTemporary(long localJobId, boolean temporary)
    {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues cv = new ContentValues();
        cv.put("temporary", String.valueOf(temporary));
        db.update("job_histories", cv, "local_job_id = " + localJobId, null);
    }

    // Inserts the history; if that row already exists, updates it by local id or else by remote id.
    public synchronized void save(CheckInOutHistory jobState)
    {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        final Date now = new Date();
        // The caller's creation time is kept here because the insert attempt below overwrites it
        // with now; the update branches restore it.
        final Date requestedCreationTime = jobState.getLocalCreationTime();
        // When only a remote id is known for the customer, job or form, the matching local id is
        // looked up and filled in before the row is written.
        if(jobState.getLocalCustomerId() == null && jobState.getRemoteCustomerId() != null) jobState.setLocalCustomerId(CustomerRepository.getInstance(context).getLocalIdByRemoteId(jobState.getRemoteCustomerId()));
        if(jobState.getLocalJobId() == null && jobState.getRemoteJobId() != null) jobState.setLocalJobId(JobsDao.getInstance(context).getLocalIdByRemoteId(jobState.getRemoteJobId()));
        if(jobState.getLocalFormId() == null && jobState.getRemoteFormId() != null) jobState.setLocalFormId(FormDao.getInstance(context).getLocalIdFromRemoteId(jobState.getRemoteFormId()));
        jobState.setLocalCreationTime(now);
        jobState.setLocalModificationTime(now);
        // With CONFLICT_IGNORE, an insert that hits a key conflict returns -1 instead of throwing,
        // which sends control to the update branches below.
        long id = db.insertWithConflict("job_histories", null, jobState.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // The insert counts as a success only when no id was requested or the new row got the
        // requested id. For example, if jobState has id 7 and row 7 already exists, the insert
        // returns -1 and the next branch updates row 7.
        if(id != -1 && (jobState.getId() == null || AppUtils.areEqual(jobState.getId(), id)))
        {
            jobState.setId(id);
            return;
        }
        // On an update, the caller's creation time is restored and the modification time is
        // refreshed. If the caller gave no creation time, the stored row's value is kept so the
        // update does not clear it.
        if(jobState.getId() != null && existsById(jobState.getId()))
        {
            CheckInOutHistory existing = getById(jobState.getId());
            jobState.setLocalCreationTime(requestedCreationTime);
            jobState.setLocalModificationTime(new Date());
            if (jobState.getLocalCreationTime() == null)
                jobState.setLocalCreationTime(existing.getLocalCreationTime());
            db.update("job_histories", jobState.toContentValues(null),
                    "_id = " + jobState.getId(), null);
            return;
        }
        // This branch is reached only when no row matched the local id. It updates every row
        // carrying this remote_id. If this check fails too, the method returns without writing
        // anything.
        if(jobState.getRemoteId() != null && existsByRemoteId(jobState.getRemoteId()))
        {
            CheckInOutHistory existing = getByRemoteId(jobState.getRemoteId());
            jobState.setLocalCreationTime(requestedCreationTime);
            jobState.setLocalModificationTime(new Date());
            if (jobState.getLocalCreationTime() == null)
                jobState.setLocalCreationTime(existing.getLocalCreationTime());
            db.update("job_histories", jobState.toContentValues(null),
                    "remote_id = " + jobState.getRemoteId(), null);
        }
    }

    /**
     * COUNT always yields exactly one row, so moveToNext needs no check before reading column 0.
     */
    public boolean existsById(long id) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.rawQuery("SELECT COUNT(_id) AS count FROM job_histories WHERE _id = " + id, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts the histories of one job stage that have a form attached, using the number of cursor
     * rows.
     */
    public int countWithForms(long localJobId, int stateId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.query("job_histories", new String[]{"_id"}, "local_job_id = " + localJobId + " AND job_state_id = " + stateId + " AND local_form_id IS NOT NULL",
                    null, null, null, null);
            return cursor.getCount();
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Reads only the first matching row. Returns null when no history has this form, or when that
     * history has no remote_id.
     */
    public Long getRemoteIdByFormId(Long formId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.rawQuery("SELECT remote_id FROM job_histories WHERE local_form_id = " + formId, null);
            if(cursor.moveToNext()) {
                if(!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        }  finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * The counterpart of getPendingUploads for histories with no form. It runs without the form
     * joins (forms=false) and checks only the history's own purpose-3 location against time and
     * the finalized flag. Returns null when nothing qualifies.
     */
    public List<CheckInOutHistory> getPendingWithoutForms(String time) {
        Cursor cursor = null;
        ArrayList<CheckInOutHistory> jobHistories = null;
        try{
            cursor = queryWithLocations( "job_histories.remote_id IS NULL AND job_histories.temporary = 'false' AND " +
                    "job_histories.local_creation_time<='" + time + "' AND " +
                    "(( l1.local_creation_time <='" + time + "' OR l1.local_creation_time IS NULL ) AND ( l1.location_finalized = 'true' OR l1.location_finalized IS NULL)) " +
                    "AND job_histories.local_form_id IS NULL", null, null, false);
            if(cursor.getCount() > 0) {
                jobHistories = new ArrayList<>(cursor.getCount());
            }

            while(cursor.moveToNext()){
                CheckInOutHistory jobHistory = new CheckInOutHistory();
                jobHistory.bindCursor(cursor, context);
                jobHistories.add(jobHistory);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return jobHistories;
    }

    /**
     * The history is looked up first so its purpose-3 locations and its form can be removed before
     * the row is deleted. The delete then removes every row with this form id, while the logged
     * local and remote ids come from the first matching row.
     */
    public synchronized void  deleteByFormId(long formId, String caller) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        CheckInOutHistory jobHistory = getByFormId(formId);
        LocationsDao locationsDao = LocationsDao.getInstance(context);
        if(jobHistory != null) {
            locationsDao.deletePurpose3Locations(jobHistory.getId());
        }
        if(jobHistory !=null && jobHistory.getLocalFormId() != null) {
            FormDao.getInstance(context).deleteForm(jobHistory.getLocalFormId(), "Deleting the job history associated forms");
        }
        Long remoteId = getRemoteIdByFormId(formId);
        Long localId = getIdByFormId(formId);
        int affectedRows = cache.delete("job_histories",
                "local_form_id = ?", new String[]{"" + formId});
        if(affectedRows > 0) AppUtils.logDeletion(context, "Job history with local formId Deletion", localId, remoteId, caller);
    }

    /**
     * COUNT(remote_id) counts only non-null values, and the single result row always exists.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.rawQuery("SELECT COUNT(remote_id) AS count FROM job_histories WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * The inner JOIN drops histories whose form row is missing, so only histories with a stored
     * form marked draft 'true' are counted, limited to one job stage.
     */
    public int countDrafts(long localJobId, int stateId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.rawQuery("SELECT job_histories._id  FROM job_histories " +
                    "JOIN forms ON job_histories.local_form_id = forms._id " +
                    "WHERE job_histories.local_job_id = " + localJobId + " AND " +
                    "job_histories.job_state_id = " + stateId + " AND " +
                    "job_histories.local_form_id IS NOT NULL " +
                    "AND forms.draft = 'true'" , null);
            return cursor.getCount();
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public CheckInOutHistory getById(long jobHistoryId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        CheckInOutHistory jobHistory = null;
        try{
            cursor = cacheDb.query("job_histories" , EffortProvider.JobHistories.ALL_COLUMNS,
                    "_id = " + jobHistoryId, null , null, null, null);
            if(cursor.moveToNext()){
                jobHistory = new CheckInOutHistory();
                jobHistory.bindCursor(cursor,context);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return jobHistory;
    }

    /**
     * Each matching id goes through deleteById so that every history gets the same location and
     * form cleanup and its own log entry. The nested synchronized call does not deadlock because
     * Java monitors are reentrant.
     */
    public synchronized void deleteByJob(long jobId, String caller) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = null;
        try{
            cursor = cache.query("job_histories", new String[] {"_id"}, "local_job_id = " + jobId, null, null, null, null);
            while(cursor.moveToNext()) {
                deleteById(cursor.getLong(0), caller);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * True when any history of the job has no remote_id yet or is flagged dirty.
     */
    public boolean hasUnsynced(Long jobId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) FROM job_histories WHERE local_job_id = " + jobId
                    + " AND (remote_id IS NULL OR dirty = 'true')", null);
            if(cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Returns the first history linked to this form, or null.
     */
    public CheckInOutHistory getByFormId(long formId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        CheckInOutHistory jobHistory = null;
        try{
            cursor = cacheDb.query("job_histories", EffortProvider.JobHistories.ALL_COLUMNS,
                    "local_form_id = " + formId, null, null, null, null);
            if(cursor.moveToNext()){
                jobHistory = new CheckInOutHistory();
                jobHistory.bindCursor(cursor, context);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return jobHistory;
    }
    /**
     * Returns the local id of the first history linked to this form, or null.
     */
    public Long getIdByFormId(Long formId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.rawQuery("SELECT _id FROM job_histories WHERE local_form_id = " + formId, null);
            if(cursor.moveToNext()) {
                if(!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        }  finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Deletes only the job's histories marked temporary 'true', each through deleteById so
     * locations and forms go too.
     */
    public synchronized void  deleteTemporaryByJob(long jobId, String caller) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = null;
        try{
            cursor = cache.query("job_histories", new String[] {"_id"},
                    "local_job_id = " + jobId + " AND temporary = 'true'", null, null, null, null);
            while(cursor.moveToNext()) {
                deleteById(cursor.getLong(0), caller);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Returns the first history with this remote_id, or null.
     */
    public CheckInOutHistory getByRemoteId(long remoteId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        CheckInOutHistory jobHistory = null;
        try{
            cursor = cacheDb.query("job_histories" , EffortProvider.JobHistories.ALL_COLUMNS,
                    "remote_id = " + remoteId, null , null, null, null);
            if(cursor.moveToNext()){
                jobHistory = new CheckInOutHistory();
                jobHistory.bindCursor(cursor, context);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return jobHistory;
    }

    /**
     * Same draft-form count as countDrafts, but across every stage of the job.
     */
    public int countDraftFormsByJob(long  jobId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.rawQuery("SELECT job_histories._id  FROM job_histories " +
                    "JOIN forms ON job_histories.local_form_id = forms._id " +
                    "WHERE job_histories.local_job_id = " + jobId + " AND " +
                    "job_histories.local_form_id IS NOT NULL " +
                    "AND forms.draft = 'true'" , null);
            return cursor.getCount();
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * True if the job has any history at all. The trailing null is the limit argument of the query
     * overload.
     */
    public boolean hasJobHistories(long jobId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        boolean result;
        try {
            cursor = cacheDb.query("job_histories", new String[]{"_id"}, "local_job_id = " + jobId,
                    null, null, null, null, null);
            result = cursor.getCount() > 0;
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Returns the job's histories that have a form attached, or null when there are none.
     */
    public List<CheckInOutHistory> getWithForms(long jobId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<CheckInOutHistory> jobHistories = null;
        try{
            cursor = cacheDb.query("job_histories" , EffortProvider.JobHistories.ALL_COLUMNS,
                    "local_job_id = " + jobId + " AND local_form_id IS NOT NULL ", null , null, null, null);
            if(cursor.getCount() > 0){
                jobHistories = new ArrayList<>(cursor.getCount());
            }

            while(cursor.moveToNext()){
                CheckInOutHistory jobState = new CheckInOutHistory();
                jobState.bindCursor(cursor,context);
                jobHistories.add(jobState);
            }
        }
        finally {
            if(cursor != null) cursor.close();
        }
        return jobHistories;
    }

    /**
     * True when the job has at least one history marked temporary 'true'.
     */
    public boolean hasTemporaryByJob(long jobId) {
        DatabaseWrapper cacheDb = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try{
            cursor = cacheDb.rawQuery("SELECT COUNT(_id) AS count FROM job_histories WHERE local_job_id = " + jobId + " AND temporary = 'true'", null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
    }

}
