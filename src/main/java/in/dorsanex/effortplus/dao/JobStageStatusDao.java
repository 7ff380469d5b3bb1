/*
 * Stores per-job, per-stage completion state in job_stage_statuses, with done, dirty and temporary
 * flags kept as the text 'true' or 'false'. save inserts a row only when hasStageStatus finds none
 * for that job and stage; otherwise it updates the existing row. Writes go through
 * getCacheAlternate() inside synchronized methods, and reads go through getCache(). getDirty
 * supplies rows awaiting upload, and isCompletable checks a stage definition in job_states against
 * this job's status row.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.JobStageStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class JobStageStatusDao {
    private static JobStageStatusDao instance;
    private Context context;

    private JobStageStatusDao(Context context)
    {
        this.context = context;
    }

    public static synchronized JobStageStatusDao getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new JobStageStatusDao(context);
        }
        return instance;
    }

    /**
     * True when a status row exists for the job and stage, whatever its done value.
     */
    private boolean hasStageStatus(long localJobId, int stageId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.query("job_stage_statuses", new String[]{"done"}, "local_job_id = " + localJobId + " AND "
                    + "state_id = " + stageId, null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if(null != cursor) cursor.close();
        }
    }

    /**
     * Returns non-temporary dirty rows created at or before time, which is compared as text, or
     * null when there are none.
     */
    public List<JobStageStatus> getDirty(String time) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<JobStageStatus> list = null;
        try{
            cursor = cache.query("job_stage_statuses", EffortProvider.JobStageStatuses.ALL_COLUMNS, "dirty = 'true' AND temporary"
                    + " = 'false' AND local_creation_time <='" + time+"'", null, null, null, null);
            if(cursor.getCount() > 0) list = new ArrayList<>(cursor.getCount());
            while(cursor.moveToNext()) {
                JobStageStatus jobStageStatus = new JobStageStatus();
                jobStageStatus.bindCursor(cursor, context);
                list.add(jobStageStatus);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Applies the flag to every stage row of the job.
     */
    public synchronized void setTemporary(Long localJobId, boolean temporary)
    {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues cv = new ContentValues();
        cv.put("temporary", String.valueOf(temporary));
        db.update("job_stage_statuses", cv, "local_job_id = " + localJobId, null);
    }

    public synchronized void deleteTemporaryByJob(long localJobId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.delete("job_stage_statuses", "local_job_id = " + localJobId + " AND temporary = 'true'", null);
    }


    /**
     * True only when the job's row for this stage exists and is marked done 'true'; a missing row
     * counts as not done.
     */
    public boolean isDone(long localJobId, int stateId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.query("job_stage_statuses", new String[]{"_id"}, "local_job_id = " + localJobId + " AND "
                    + "state_id = " + stateId
                    + " AND done = 'true'", null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if(null != cursor) cursor.close();
        }
    }
    /**
     * True if any stage row of the job is flagged dirty, temporary or not.
     */
    public boolean hasDirty(Long localJobId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) FROM job_stage_statuses WHERE local_job_id = " + localJobId
                    + " AND (dirty = 'true')", null);
            if(cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return false;
    }

    // Updates the stage status if it exists (only when not modified after modificationTime), else inserts it.
    public synchronized void save(long localJobId, int stateId, boolean done, boolean dirty
            , boolean temporary, String modificationTime) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        String modificationTimeClause = "";
        // With a modificationTime, the update applies only if the stored row was last modified at
        // or before that time. If the row was modified later, no row matches, nothing is written,
        // and no insert happens either because the row exists.
        if(!TextUtils.isEmpty(modificationTime)) modificationTimeClause = " AND local_modification_time <= '"+modificationTime+"'";
        ContentValues cv = new ContentValues();
        cv.put("done", String.valueOf(done));
        cv.put("dirty", String.valueOf(dirty));
        cv.put("temporary", String.valueOf(temporary));
        // The same timestamp serves as both modification time and, on insert, creation time.
        String currentTime = DateUtils2.now();
        cv.put("local_modification_time", currentTime);
        if(hasStageStatus(localJobId, stateId)) {
            cache.update("job_stage_statuses", cv, "local_job_id = " + localJobId
                    + " AND state_id = " + stateId + modificationTimeClause, null);
        } else {
            // The key columns are set only on insert, because on update the where clause already
            // identifies the row.
            cv.put("local_job_id", localJobId);
            cv.put("state_id", stateId);
            cv.put("local_creation_time", currentTime);
            cache.insert("job_stage_statuses", null, cv);
        }
    }

    /**
     * The LEFT JOIN keeps the stage even when this job has no status row, leaving done NULL. A
     * mandatory stage without a status row therefore yields no rows and returns false, while a
     * mandatory stage with done 'true' or any non-mandatory stage returns true. An unknown stageId
     * returns false.
     */
    public boolean isCompletable(long jobId, int stageId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT done FROM job_states LEFT JOIN job_stage_statuses ON job_states._id = state_id AND " +
                    "local_job_id = "+jobId+" WHERE job_states._id = "+stageId+" AND (mandatory_for_completion = 'false' OR done = 'true')", null);
            return cursor.getCount() > 0;
        } finally {
            if(null != cursor) cursor.close();
        }
    }
}
