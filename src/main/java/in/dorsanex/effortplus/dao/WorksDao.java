/*
 * Reads and writes rows of the works table in the device's SQLite cache, along with the status,
 * history, form, field and invitation rows linked to each work. One instance, obtained through
 * getInstance, answers lookups by local id, remote id or form id, builds SQL filters and counts,
 * and runs the save path. That path inserts or updates a work and keeps its sub-tasks and
 * visibility assignments in step. Removal goes through removeWork, which keeps works that still
 * hold unsynced or in-use data and otherwise deletes dependent rows before the work row. The
 * cleanup methods pick candidate ids and pass each one to that path, while the refresh methods
 * recompute stored flags such as actionability, relevance, tree_dirty and invitation visibility.
 * Flags are stored as the text 'true' or 'false', and every query compares them as text.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseMigrator;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.WorkMetrics;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkActionSpecVisibilityCondition;
import in.dorsanex.effortplus.model.WorkActionVisibilityAssignments;
import in.dorsanex.effortplus.model.WorkCheckInCheckOutLocationDto;
import in.dorsanex.effortplus.model.WorkNextActionSpecConditions;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only a context, and all other data is read from the database on each call. The
 * synchronized methods lock this one instance, so writes made through them never interleave. A
 * synchronized method that calls another, such as deleteWork calling removeWork, re-enters the
 * same lock without blocking.
 */
public class WorksDao {
    private static WorksDao instance;
    private Context context;

    private WorksDao(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call and keeps the context passed then. Contexts passed on
     * later calls are ignored, so the first context is the one every later query and lookup uses.
     */
    public static synchronized WorksDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorksDao(context);
        }
        return instance;
    }

    /**
     * Builds an unsaved visibility assignment that ties one employee to one action spec of this
     * work. The work is referenced by its spec id, its remote id (null until synced) and its local
     * id alias. Creator and modifier are both the employee stored in settings, and both timestamps
     * are the current time. The caller decides whether to save it.
     */
    private WorkActionVisibilityAssignments buildAssignment(Work work, Long employeeId, Long actionSpecId) {
        WorkActionVisibilityAssignments assignment = new WorkActionVisibilityAssignments();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        WorkActionVisibilityAssignmentDao.getInstance(context);
        assignment.setWorkSpecId(work.getWorkSpecId());
        assignment.setWorkId(work.getRemoteId() != null ? work.getRemoteId() : null);
        assignment.setDeleted(Boolean.valueOf(false));
        assignment.setWorkLocalId(work.getLocalIdAlias());
        assignment.setCreatedBy(settingsCache.getEmployeeId());
        assignment.setModifiedBy(settingsCache.getEmployeeId());
        assignment.setCreatedTime(new Date());
        assignment.setModifiedTime(new Date());
        assignment.setEmpId(employeeId);
        assignment.setWorkActionSpecId(actionSpecId);
        return assignment;
    }

    // Stores the distance between the given (or last known) location and the work's location
    public static void updateDistance(Location location, Context context, Long workId) {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        WorksDao worksDao = getInstance(context);
        double latitude;
        double longitude;
        // Without a fix, the last position saved in settings is used. If either saved part is
        // empty, latitude and longitude both become 0.0 and are still measured against the work.
        if (location == null) {
            String lastLatitude = settingsCache.getString("lastknownLatitude");
            String lastLongitude = settingsCache.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(lastLatitude) && !TextUtils.isEmpty(lastLongitude)) {
                latitude = Double.parseDouble(lastLatitude);
                longitude = Double.parseDouble(lastLongitude);
            } else {
                latitude = 0.0;
                longitude = 0.0;
            }
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        // With no form linked to the work there is no location field to read, so nothing is
        // written.
        Long localFormId = worksDao.getLocalFormIdOf(workId);
        if (localFormId == null) {
            return;
        }
        String workLocation = worksDao.getLocationValue(localFormId.longValue());
        // The location field's text is parsed as latitude, a comma, then longitude. For example,
        // 1.5,2.5 gives latitude 1.5 and longitude 2.5. Text without a comma is ignored.
        if (!TextUtils.isEmpty(workLocation) && workLocation.indexOf(",") != -1) {
            String[] parts = workLocation.split(",");
            double workLatitude = Double.parseDouble(parts[0]);
            double workLongitude = Double.parseDouble(parts[1]);
            float[] results = new float[1];
            // A work-side latitude or longitude of exactly 0.0 counts as no location, so the
            // previously stored distance stays as it was.
            if (workLatitude != 0.0 && workLongitude != 0.0) {
                // Location.distanceBetween writes the distance in metres into results[0]. That
                // value is stored on the works row that owns this form, and countNearbyWorks later
                // divides it by 1000 to compare it with 5.
                Location.distanceBetween(latitude, longitude, workLatitude, workLongitude, results);
                worksDao.setDistance(results[0], localFormId.longValue());
            }
        }
    }

    /**
     * Collects the distinct recurring_parent_id values referenced by works; the GROUP BY makes a
     * parent shared by many occurrences appear once. Returns null rather than an empty list when
     * no work has a recurring parent, and deleteRecurringParents checks for that.
     */
    private List<Long> getRecurringParentIds() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<Long> parentIds = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("works", new String[]{"recurring_parent_id"}, "recurring_parent_id IS NOT NULL", null,
                    "recurring_parent_id", null, null);
            if (cursor.getCount() > 0) {
                parentIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                parentIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return parentIds;
    }

    /**
     * Loads every work whose local parent link points at the given local id, each fully populated
     * from its row. Returns null when there are none, so callers must test for null before
     * iterating, as saveWork does.
     */
    public List<Work> getSubTasks(Long localParentId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        List<Work> subTaskList = null;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT * FROM works WHERE sub_task_parent_work_local_id = " + localParentId, null);
            if (cursor.getCount() > 0) {
                subTaskList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work workObj = new Work();
                workObj.populateFromCursor(cursor, context, cache);
                subTaskList.add(workObj);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subTaskList;
    }

    /**
     * True when at least one row carries this server id. COUNT always yields exactly one row, so
     * reading the first row is enough. A null argument is written into the SQL as null, and
     * remote_id = null matches no row, so the result is false.
     */
    public boolean hasRemoteId(Long remoteId) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = null;
        try {
            cursor = cacheAlternate.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists the distinct local work ids of one spec that have a status row whose completed column
     * holds the text 'false'. A status with a NULL completed value is not included. The result is
     * an empty list, never null, when nothing matches.
     */
    public List<Long> getIncompleteWorkIds(Long workSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT DISTINCT local_work_id FROM work_statuses WHERE work_spec_id = " + workSpecId
                    + " AND completed = 'false'", null);
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Answers whether the signed-in employee is the work's assignee or, for a shared work, one of
     * its sharing employees. When settings hold no employee id, the answer is false and no query
     * runs.
     */
    public boolean isAssignedToEmployee(Long localID) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String employeeId = SettingsCache.getInstance(context).getString("employeeId");
        if (TextUtils.isEmpty(employeeId)) {
            return false;
        }
        Cursor cursor = null;
        try {
            // The CASE joins assigned_to and the sharing list into one comma-separated text, but
            // only when sharing is 'true' and the list is set. For example, assigned_to 12 with
            // sharing ids 15,18 gives 12,15,18, and employee id 15 then matches. Entries are
            // compared as exact strings with no trimming, and works without an assignee return no
            // row.
            cursor = cache.rawQuery("SELECT (CASE WHEN work_sharing = 'true' AND work_sharing_emp_ids IS NOT NULL THEN assigned_to || ',' || work_sharing_emp_ids ELSE assigned_to END ) AS assignee FROM works WHERE _id = "
                    + localID + " AND assigned_to IS NOT NULL ", null);
            if (cursor.moveToNext()) {
                String[] employeeIds = cursor.getString(0).split(",");
                for (String employeeIdStr : employeeIds) {
                    if (employeeIdStr.equals(employeeId)) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps a server id to the local _id through the default cache. Returns null when no row has
     * that remote id, the same result getLocalId gives.
     */
    public Long getLocalIdNew(Long remoteId) {
        return findLocalIdByRemoteIdIn(CacheManager.getInstance(context).getCache(), remoteId);
    }

    /**
     * True only when the row exists and its deleted flag is the text 'true'. A missing row gives
     * false.
     */
    public boolean isDeleted(Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) FROM works WHERE _id = " + localId + " AND deleted = 'true'", null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the spec id of the first work linked to this form, or null when no work uses the
     * form.
     */
    public Long getWorkSpecIdByFormId(Long localFormId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT work_spec_id FROM works WHERE local_form_id = " + localFormId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the is_actionable text that updateActionFlags writes. A missing row gives false.
     * Boolean.parseBoolean gives true only for 'true' in any letter case, so a NULL or any other
     * text also gives false.
     */
    public boolean isActionable(Long workId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT is_actionable FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return Boolean.parseBoolean(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads is_work_relevant, which updateRelevanceFlags writes, with the same rules: a missing
     * row, NULL, or any text other than true in some letter case gives false.
     */
    public boolean isWorkRelevant(Long workId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT is_work_relevant FROM works WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return Boolean.parseBoolean(cursor.getString(0));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as getSubTasks but follows the server-side parent id, so it finds sub-tasks linked to a
     * parent that already has a remote id. Returns null when there are none.
     */
    public List<Work> getSubTasksByRemoteId(Long parentRemoteId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        List<Work> subTaskList = null;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT * FROM works WHERE sub_task_parent_work_id = " + parentRemoteId, null);
            if (cursor.getCount() > 0) {
                subTaskList = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work workObj = new Work();
                workObj.populateFromCursor(cursor, context, cache);
                subTaskList.add(workObj);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subTaskList;
    }

    /**
     * Reads the rejected flag of a non-deleted work. A deleted or missing row gives false, as does
     * a NULL flag. Only stored text that parses as true gives true.
     */
    public boolean isRejected(Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        boolean rejected;
        try {
            cursor = cache.rawQuery("SELECT rejected FROM works WHERE _id = " + localId + " AND deleted = 'false'", null);
            boolean found = cursor.moveToNext();
            rejected = false;
            if (!found) {
                return false;
            }
            if (!cursor.isNull(0)) {
                rejected = Boolean.parseBoolean(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rejected;
    }

    /**
     * A work counts as a sub-task only when its server-side parent id is set and non-zero. In SQL,
     * NULL != 0 is unknown, so rows with no parent id are not counted. A link held only in the
     * local parent column is not seen here.
     */
    public boolean isSubTask(Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE sub_task_parent_work_id != 0 AND _id = " + localId,
                    null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Entry point for callers that have no database handle of their own: it runs saveWork against
     * the alternate cache and returns its row count.
     */
    public synchronized int save(Work work, String modifiedBefore, boolean isSyncFlow) {
        new Date();
        return saveWork(CacheManager.getInstance(context).getCacheAlternate(), work, modifiedBefore, isSyncFlow);
    }

    /**
     * Inserts a work or, when its row already exists, updates it. Returns 1 for a fresh insert,
     * the count of updated rows for an update, and 0 when no path matched. A non-empty
     * modifiedBefore makes each update apply only if the stored local_modified_time is earlier, so
     * a row changed locally since then is left alone and 0 comes back. isSyncFlow stops visibility
     * assignments from being created.
     */
    public synchronized int saveWork(DatabaseWrapper cache, Work work, String modifiedBefore, boolean isSyncFlow) {
        Date now = new Date();
        String modifiedCondition;
        String[] modifiedArgs;
        if (!TextUtils.isEmpty(modifiedBefore)) {
            modifiedCondition = " AND local_modified_time < ?";
            modifiedArgs = new String[]{modifiedBefore};
        } else {
            modifiedCondition = "";
            modifiedArgs = null;
        }
        WorkActionVisibilityConfigurationDao configurationDao = WorkActionVisibilityConfigurationDao.getInstance(context);
        WorkActionVisibilityAssignmentDao.getInstance(context);
        boolean hasVisibilityConfigurations = configurationDao.hasConfigurationForWorkSpec(work.getWorkSpecId());
        // Server ids are turned into local ids before the row is written, so the stored work
        // points at the local form row and the local parent row. Whatever the lookup returns is
        // stored as it is.
        if (work.getLocalFormId() == null && work.getRemoteFormId() != null) {
            work.setLocalFormId(FormDao.getInstance(context).getLocalIdByRemoteId(cache, work.getRemoteFormId()));
        }
        if (work.getSubTaskParentWorkLocalId() == null && work.getSubTaskParentWorkId() != null) {
            work.setSubTaskParentWorkLocalId(findLocalIdByRemoteId(cache, work.getSubTaskParentWorkId()));
        }
        // Both local timestamps are set to now before the insert. On the update paths below, the
        // creation time is replaced by the existing row's value, so only a real insert keeps this
        // creation time.
        work.setLocalCreationTime(now);
        work.setLocalModifiedTime(now);
        if (work.getCached() == null) {
            work.setCached(Boolean.valueOf(false));
        }
        if (work.getCreatedTime() == null) {
            work.setCreatedTime(now);
        }
        // The work's own modifiedTime is stamped only when modifiedBefore is null. An empty string
        // keeps the incoming modifiedTime but, by the TextUtils.isEmpty check above, also drops
        // the update condition.
        if (modifiedBefore == null) {
            work.setModifiedTime(now);
        }
        // 4 = CONFLICT_IGNORE, so an existing row makes the insert fail and the update paths below run
        long localId = cache.insertWithConflict("works", null, work.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // A conflicting insert is ignored and returns -1, which sends control to the update paths.
        // A successful insert also falls through to them, instead of returning, when the work
        // carries a local id alias that differs from the new row id.
        if (localId != -1L) {
            if (hasVisibilityConfigurations && Boolean.FALSE.equals(work.getTemporary()) && !isSyncFlow) {
                createVisibilityAssignments(work);
            }
            // The new row id is taken as the local id only when the work had no alias or the alias
            // already equals it. Calendar sync runs only when temporary is false and the work is
            // not completed; a null temporary flag skips it. Visibility assignments on this path
            // need temporary to be exactly Boolean.FALSE.
            if (work.getLocalIdAlias() == null || AppUtils.areEqual(work.getLocalIdAlias(), Long.valueOf(localId))) {
                work.setLocalId(Long.valueOf(localId));
                if (work.getTemporary() != null && !work.getTemporary()
                        && (work.getCompleted() == null || work.getCompleted() != null && !work.getCompleted())) {
                    AppUtils.updateCalendarEvent(cache, context.getContentResolver(), work);
                }
                return 1;
            }
        }
        // Update by local id. hasChanged compares the two forms' modification times, and when they
        // differ the local modification time is stamped again just before the write.
        if (work.getLocalId() != null && existsLocalId(cache, work.getLocalId())) {
            Work existingWork = findWork(cache, work.getLocalId(), false);
            if (hasChanged(cache, work, existingWork)) {
                work.setLocalModifiedTime(new Date());
            }
            work.setLocalCreationTime(existingWork.getLocalCreationTime());
            if (work.getTemporary() != null && !work.getTemporary()
                    && (work.getCompleted() == null || work.getCompleted() != null && !work.getCompleted())) {
                AppUtils.updateCalendarEvent(cache, context.getContentResolver(), work);
            }
            // The local id is written into the SQL text, while the optional modifiedBefore
            // condition is bound through modifiedArgs.
            int updated = cache.update("works", work.toContentValues(null),
                    "_id = " + work.getLocalId() + modifiedCondition, modifiedArgs);
            // Only when exactly one row was updated and the work has no local parent link, its
            // remote id is copied down to each sub-task as their server parent id. Each sub-task
            // gets the same timestamp and the same modifiedBefore guard. While the parent is
            // unsynced, the sub-tasks receive a null parent id.
            if (updated == 1) {
                if (!hasSubTaskParentLocal(work.getLocalId())) {
                    List<Work> subTasks = getSubTasks(work.getLocalId());
                    if (subTasks != null) {
                        for (Work subTask : subTasks) {
                            subTask.setSubTaskParentWorkId(work.getRemoteId());
                            subTask.setLocalModifiedTime(now);
                            cache.update("works", subTask.toContentValues(null),
                                    "_id = " + subTask.getLocalId() + modifiedCondition, modifiedArgs);
                        }
                    }
                }
                if (hasVisibilityConfigurations && !work.getTemporary() && !isSyncFlow) {
                    createVisibilityAssignments(work);
                }
            }
            return updated;
        }
        // Fallback when the local id is unknown or not stored: match by server id, keep the
        // existing row's local creation time, and update every row that carries that remote id. On
        // this path, creating visibility assignments does not depend on the update count.
        if (work.getRemoteId() != null && existsRemoteId(cache, work.getRemoteId().longValue())) {
            Work existingWork = getWorkByRemoteId(cache, work.getRemoteId().longValue());
            if (hasChanged(cache, work, existingWork)) {
                work.setLocalModifiedTime(new Date());
            }
            if (existingWork != null) {
                work.setLocalCreationTime(existingWork.getLocalCreationTime());
            }
            if (work.getTemporary() != null && !work.getTemporary()
                    && (work.getCompleted() == null || work.getCompleted() != null && !work.getCompleted())) {
                AppUtils.updateCalendarEvent(cache, context.getContentResolver(), work);
            }
            int updated = cache.update("works", work.toContentValues(null),
                    "remote_id = " + work.getRemoteId() + modifiedCondition, modifiedArgs);
            if (hasVisibilityConfigurations && !work.getTemporary() && !isSyncFlow) {
                createVisibilityAssignments(work);
            }
            return updated;
        }
        // Neither the insert nor any row found by local or remote id took the work.
        return 0;
    }

    /**
     * Counts works assigned to one employee whose start-to-end span overlaps the range from..to,
     * leaving out the work with excludedWorkId. Completed and rejected works are not counted. The
     * assignee and the excluded id are written into the SQL text, and the times are bound as
     * parameters.
     */
    public int countOverlappingWorks(String from, String to, Long assignedTo, Long excludedWorkId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // The eight arguments fill the four branches in order: the span covers to, the span
            // covers from, the span reaches past both ends of the range, and the general overlap
            // test. For a range of 10:00 to 11:00, a work from 10:30 to 12:00 matches the first
            // branch. A work that ends exactly at 10:00 or starts exactly at 11:00 matches none of
            // them.
            cursor = cache.rawQuery("SELECT COUNT(w1._id) as count FROM work_form_fields_view w1 JOIN works w2 ON w1.local_form_id = w2.local_form_id WHERE ((w1.ends > ?"
                    + " AND w1.starts < ?) OR (w1.ends > ? AND w1.starts < ?"
                    + ") OR (w1.ends > ? AND w1.starts < ?) OR (w1.ends > ?"
                    + " AND w1.starts < ?)) AND (w2.assigned_to = " + assignedTo + ") AND w2._id != " + excludedWorkId
                    + " AND w1.completed = 'false' AND w1.rejected = 'false' ",
                    new String[]{to, to, from, from, to, from, from, to});
            if (cursor.moveToFirst()) {
                cursor.getInt(cursor.getColumnIndex("count"));
            }
            return cursor.getInt(cursor.getColumnIndex("count"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts non-temporary works whose local_created_time is strictly later than the given time,
     * once DateUtils2 has formatted it and SQL compares the two values.
     */
    public int countCreatedAfter(Date time) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String timeString = DateUtils2.formatDate(time);
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) FROM works WHERE temporary = 'false' AND local_created_time > ?",
                    new String[]{timeString});
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes works whose completed status is synced (dirty 'false') and was last modified before
     * a cutoff, skipping favorites. A non-null workSpecId limits this to one spec. The cutoff is
     * now minus the cleanUpWorksBasedOnHours setting, 48 hours by default. Each candidate goes
     * through deleteWork, whose guards can still keep it, so the return value counts candidates,
     * not removed rows.
     */
    public long cleanUpCompletedWorks(String comments, Long workSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        String cutoffTime = AppUtils.getTimeBeforeHours(SettingsCache.getInstance(context).getInt("cleanUpWorksBasedOnHours", 48));
        // The GROUP BY lists a work once even when several of its status rows match.
        Cursor cursor = cache.rawQuery("SELECT ws.local_work_id FROM work_statuses ws JOIN works w ON ws.local_work_id = w._id WHERE "
                + (workSpecId == null ? "" : "w.work_spec_id = " + workSpecId + " AND ")
                + " ws.local_modified_time < '" + cutoffTime + "' AND ws.dirty = 'false' AND ws.completed = 'true'"
                + " AND (w.favorite = 'false' OR w.favorite IS NULL) GROUP BY ws.local_work_id", null);
        while (cursor.moveToNext()) {
            deleteWork(cursor.getLong(0), comments, false);
        }
        int count = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * For each spec in the map, whose values are comma-separated lists of eligible employee ids,
     * removes non-shared works of manager-only specs assigned to none of those employees. A work
     * qualifies when it is cached or created by the current employee and was last modified before
     * the cutoff, or when someone else created it and it is not cached. Favorites and dirty works
     * are skipped, and the map values go into the SQL text as they are.
     */
    public long cleanUpNonSharedWorks(String comments, HashMap<Long, String> employeeIdsMap, Long workSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        // The day offset passed is one less than the noOfDaysToAutoCleanSearchWorksKey setting, so
        // the default of 1 passes 0.
        String cutoffDate = DateUtils2.formatDayStart(settingsCache.getInt("noOfDaysToAutoCleanSearchWorksKey", 1) - 1);
        Long empId = settingsCache.getLongOrNull("employeeId");
        int cleanUpCount = 0;
        for (Long specId : employeeIdsMap.keySet()) {
            String employeeIdsList = employeeIdsMap.get(specId);
            HashMap<Long, String> sharedEmps = getSharedEmpMap(specId);
            if (sharedEmps.size() > 0) {
                for (Long workId : sharedEmps.keySet()) {
                    sharedEmps.get(workId);
                }
            }
            Cursor cursor = cache.rawQuery(" SELECT works._id FROM works JOIN work_specs  wsp ON (works.work_spec_id = wsp._id) WHERE "
                    + (workSpecId == null ? "" : "works.work_spec_id = " + workSpecId + " AND ")
                    + "works.assigned_to NOT IN ( " + employeeIdsList + ") AND works.work_sharing = 'false' AND wsp._id = " + specId
                    + " AND wsp.visible_only_manager_works = 'true' AND (((works.cached = 'true' OR works.created_by = " + empId
                    + ") AND local_modified_time < '" + cutoffDate + "') OR (works.created_by != " + empId
                    + " AND works.cached = 'false')) AND (favorite = 'false' OR favorite IS NULL) AND dirty = 'false'", null);
            while (cursor.moveToNext()) {
                // noDirtyCheck is true here, so removeWork skips its invitation and
                // recent-activity guards. It still keeps rejected works created by the current
                // employee, works with unsynced statuses or histories, and works whose finished
                // check-in is still dirty.
                removeWork(cursor.getLong(0), false, comments, true, false);
            }
            // The total adds up candidates per spec, including any that removeWork kept.
            cleanUpCount += cursor.getCount();
            cursor.close();
        }
        return cleanUpCount;
    }

    /**
     * Loads a work by server id from the default cache. Returns null when no row has that id.
     */
    public Work getWork(long remoteId) {
        return getWorkByRemoteId(CacheManager.getInstance(context).getCache(), remoteId);
    }

    /**
     * When the local row has a server id, the lookup goes by that id, so the first row with the
     * same remote id is returned; otherwise it goes by local id. alone selects the summary
     * projection instead of the full one, so the Work is only partly filled. Returns null when
     * nothing matches.
     */
    public Work findWork(DatabaseWrapper db, Long workId, boolean alone) {
        Long remoteId = getRemoteId(db, workId);
        String where = remoteId != null ? "remote_id = " + remoteId : "_id = " + workId;
        String[] fullColumns = EffortProvider.Works.PROJECTION;
        String[] columns = alone ? EffortProvider.Works.SUMMARY_PROJECTION : fullColumns;
        Work work = null;
        Cursor workCursor = null;
        try {
            workCursor = db.query("works", columns, where, null, null, null, null);
            if (workCursor.moveToNext()) {
                work = new Work();
                work.populateFromCursor(workCursor, context, db);
            }
        } finally {
            if (workCursor != null) {
                workCursor.close();
            }
        }
        return work;
    }

    /**
     * Finds the field on the given local form whose field spec has this selector, follows its
     * local_value to an employees row by _id, and returns that employee's emp_id. Returns 0, not
     * null, when no such field or employee exists.
     */
    public Long getEmployeeIdBySelector(String selector, Long formSpecId, Long localFormId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT  e. emp_id FROM employees e  JOIN fields f  ON e._id =  f.local_value INNER JOIN field_specs fs  ON  f .field_spec_id =  fs._id WHERE  fs. selector = ?"
                    + " AND  f. local_form_id = " + localFormId, new String[]{selector});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a SQL WHERE clause over the works view columns. A work passes when the current user
     * reaches it through invitations, actionability, history or relevance, its invitation state
     * allows it, and the spec's hide flags do not hide it for being non-actionable, completed or
     * overdue. A non-null workSpecId adds a prefix such as work_spec_id = 7 AND. onlyOpenableWorks
     * replaces the per-row hide_non_actionable_works test with the spec setting read from
     * WorkSpecDao.
     */
    public String buildWorksFilter(Long workSpecId, boolean onlyOpenableWorks) {
        StringBuilder filter = new StringBuilder();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        if (workSpecId != null) {
            filter.append("work_spec_id = " + workSpecId + " AND ");
        }
        // Access through invitations needs at least one action invitation plus either permission
        // to show invitations or one accepted invitation. Any one of the other flags, or a
        // personal history count above zero, is enough on its own.
        filter.append("((total_action_invitations > 0 AND (is_actionable_to_show_work_invitation = 'true' OR accepted_action_invitations > 0)) OR is_actionable = 'true' OR is_actionable_to_subordinates = 'true' OR my_history_count > 0 OR is_work_relevant = 'true' OR is_work_relevant_to_subordinates = 'true')");
        // Invitation state 0, 2 or NULL passes. State 1, which countPendingInvitations counts,
        // keeps a work out.
        filter.append(" AND (invitation_state = 2 OR invitation_state = 0 OR invitation_state IS NULL)");
        if (onlyOpenableWorks) {
            if (WorkSpecDao.getInstance(context).isShowOnlyActionable(workSpecId)) {
                // A rejected work stays in for its creator even when it is not actionable. The
                // employee id is read from settings as text and written into the SQL.
                filter.append(" AND (is_actionable = 'true' OR (created_by = " + settingsCache.getString("employeeId")
                        + " AND rejected = 'true'))");
            }
        } else {
            filter.append(" AND ((hide_non_actionable_works = 'true' AND (is_actionable = 'true' OR (created_by = "
                    + settingsCache.getString("employeeId")
                    + " AND rejected = 'true'))) OR hide_non_actionable_works = 'false')");
        }
        // The overdue test compares ends with the current time read once while the string is
        // built, so a kept filter reflects that moment. Works without an end date always pass.
        return filter.append(" AND ((hide_completed_works = 'true' AND (completed IS NULL OR completed = 'false')) OR hide_completed_works ='false')")
                .append(" AND (ends IS NULL OR (hide_overdue_works = 'true' AND ends > '" + DateUtils2.now()
                        + "') OR hide_overdue_works ='false')").toString();
    }

    /**
     * Returns the comma-joined local ids of works whose form has a field with this selector and
     * value. The form id list from FieldsDao is placed as is inside IN(...). When no work matches,
     * the result is an empty string.
     */
    public String getWorkIdsMatching(String fieldValue, String fieldSelector) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String localFormIds = FieldsDao.getInstance(context).findFormIdsByFieldValue(fieldSelector, fieldValue);
        List workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.query("work_form_fields_view", new String[]{"_id"}, "local_form_id IN(" + localFormIds + ")", null, null,
                    null, null);
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", workIds);
    }

    /**
     * Lists the distinct local ids of works in a spec that share the given unique configuration
     * id. The configuration id is bound as a parameter; the spec id is written into the SQL.
     */
    public ArrayList<Long> getWorkIdsByUniqueConfiguration(Long workSpecId, String uniqueConfigurationId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        ArrayList<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT DISTINCT _id FROM works WHERE work_spec_id = " + workSpecId
                    + " AND work_fields_unique_configuration_id = ?", new String[]{uniqueConfigurationId});
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Lists the local form id of each non-temporary work, in row order.
     */
    public List<Long> getLocalFormIds() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<Long> localFormIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.query("works", new String[]{"local_form_id"}, "temporary = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                localFormIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localFormIds;
    }

    /**
     * Lists the non-deleted sub-tasks of one sub-task spec under a parent, as maps with workName
     * and localWorkId, both read as strings. A remoteWorkId of 0 means the parent is matched by
     * its local id; otherwise it is matched by its server id. Returns null when nothing matches,
     * and isVisibleTo then treats the sub-task condition as met.
     */
    public List<HashMap> getSubTaskFields(long actionSubProcessId, long localWorkId, long remoteWorkId) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        ArrayList<HashMap> subTaskList = null;
        Cursor cursor = null;
        try {
            cursor = cacheAlternate.rawQuery(remoteWorkId == 0L
                    ? "SELECT name,_id FROM work_form_fields_view WHERE local_form_id IN (SELECT local_form_id FROM works WHERE work_process_sub_task_spec_id = "
                    + actionSubProcessId + " AND (sub_task_parent_work_local_id = " + localWorkId + ") AND deleted = 'false')"
                    : "SELECT name,_id FROM work_form_fields_view WHERE local_form_id IN (SELECT local_form_id FROM works WHERE work_process_sub_task_spec_id = "
                    + actionSubProcessId + " AND (sub_task_parent_work_id = " + remoteWorkId + ") AND deleted = 'false')", null);
            if (cursor.getCount() > 0) {
                subTaskList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    HashMap subTasks = new HashMap<>();
                    subTasks.put("workName", cursor.getString(0));
                    subTasks.put("localWorkId", cursor.getString(1));
                    subTaskList.add(subTasks);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subTaskList;
    }

    /**
     * Narrows the candidate actions in two passes. The first pass drops an action whose
     * next-action conditions, read for the current status action, fail against the status form's
     * field values. The second pass keeps only the actions isVisibleTo accepts. The result is the
     * visible actions, or an empty list when none survive or the input is null or empty.
     */
    public List<WorkActionSpec> filterVisibleActions(DatabaseWrapper cache, List<WorkActionSpec> workActionSpecList,
            WorkStatusDto workStatusDto, Work work) {
        List<WorkActionSpec> tempList = new ArrayList<>();
        List<WorkActionSpec> tempVisibilityList = new ArrayList<>();
        if (workActionSpecList != null && workActionSpecList.size() > 0L) {
            for (WorkActionSpec workActionSpec : workActionSpecList) {
                NextActionSpecConditionDao workNextActionSpecConditionDao = NextActionSpecConditionDao.getInstance(context);
                ArrayList<WorkNextActionSpecConditions> workNextActionSpecConditionsList = new ArrayList<>();
                // Conditions are looked up only when the status names both an action spec and a
                // form. Otherwise the list stays empty and the action passes the first pass
                // unchecked.
                if (workStatusDto != null && workStatusDto.getActionSpecId() != null && workStatusDto.getLocalFormId() != null) {
                    workNextActionSpecConditionsList = workNextActionSpecConditionDao.queryConditions(cache,
                            workStatusDto.getActionSpecId().longValue(), workActionSpec.getId().longValue());
                }
                FormDao formDao = FormDao.getInstance(context);
                FieldsDao fieldsDao = FieldsDao.getInstance(context);
                long formSpecId = workStatusDto != null ? formDao.getFormSpecIdByLocalId(cache, workStatusDto.getLocalFormId()) : 0L;
                if (workNextActionSpecConditionsList != null && workNextActionSpecConditionsList.size() > 0) {
                    // The first condition's conjunction sets the starting value: 0 (OR) starts
                    // from false, any other value (AND) from true. Each field condition then folds
                    // in its result using its own conjunction. Example: two OR conditions that
                    // evaluate false then true give 0, then 1, so the action is kept.
                    int checkList = workNextActionSpecConditionsList.get(0).getFieldConjunction().intValue() == 0 ? 0 : 1;
                    for (int i = 0; i < workNextActionSpecConditionsList.size(); i++) {
                        WorkNextActionSpecConditions condition = workNextActionSpecConditionsList.get(i);
                        // Only conditions of field type 1 are evaluated; conditions of other types
                        // leave the running value unchanged.
                        if (condition.getFieldType().intValue() == 1) {
                            FieldSpec fieldSpec = FieldSpecStore.getInstance(context).queryBySelector(cache, Long.valueOf(formSpecId),
                                    condition.getTargetFieldExpression());
                            FieldValue fieldValue = null;
                            if (fieldSpec != null) {
                                fieldValue = fieldsDao.getFieldForFormBySpec(cache, workStatusDto.getLocalFormId(), fieldSpec.getFieldSpecId());
                            }
                            if (fieldValue != null) {
                                boolean status = AppUtils.evaluateCondition(fieldValue.getValue(),
                                        fieldValue.getLocalValue(), fieldSpec.getType().intValue(), condition);
                                checkList = (condition.getFieldConjunction().intValue() == 0 ? checkList != 0 || status
                                        : checkList != 0 && status) ? 1 : 0;
                            } else if (condition.getFieldConjunction().intValue() == 1) {
                                checkList = 0;
                            }
                        }
                    }
                    if (checkList == 0) {
                        continue;
                    }
                }
                tempList.add(workActionSpec);
            }
            List<Long> workActionSpecIds = new ArrayList<>();
            if (tempList != null && tempList.size() > 0) {
                for (WorkActionSpec workActionSpec : tempList) {
                    if (isVisibleTo(workActionSpec, work)) {
                        tempVisibilityList.add(workActionSpec);
                    }
                    workActionSpecIds.add(workActionSpec.getId());
                }
            }
            if (tempVisibilityList != null) {
                tempVisibilityList.size();
            }
            // When at least one candidate is visible, that list is returned. Otherwise the
            // candidate list is cleared and returned empty.
            if (tempVisibilityList != null && tempVisibilityList.size() > 0) {
                tempList.clear();
                return tempVisibilityList;
            }
            tempList.clear();
        }
        return tempList;
    }

    /**
     * For each spec in the map, collects the remote ids of cached works of manager-only specs that
     * are assigned to none of that spec's listed employees. The spec id only picks the employee
     * list; the query itself is not limited to that spec. The favorite test sits outside the
     * parentheses, so every favorite work is added once per map entry and ids can repeat.
     */
    public List<Long> getWorkIdsNotAssignedTo(HashMap<Long, String> workSpecIds) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        List<Long> workIdsNotAssignedTo = new ArrayList<>();
        settingsCache.getString("employeeUnderId", " ");
        Iterator workSpecIterator = workSpecIds.keySet().iterator();
        Cursor cursor = null;
        while (workSpecIterator.hasNext()) {
            String query = " SELECT works.remote_id FROM works JOIN work_specs  wsp ON (works.work_spec_id = wsp._id) WHERE ( works.assigned_to NOT IN ( "
                    + workSpecIds.get(workSpecIterator.next())
                    + ") AND wsp.visible_only_manager_works = 'true' AND cached = 'true' ) OR works.favorite = 'true'";
            try {
                cursor = cache.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    workIdsNotAssignedTo.add(Long.valueOf(cursor.getLong(0)));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return workIdsNotAssignedTo;
    }

    /**
     * Writes the distance onto every works row linked to this form. The float is written into the
     * SQL text. updateDistance supplies it in metres.
     */
    public synchronized void setDistance(float distance, long localFormId) {
        CacheManager.getInstance(context).getCacheAlternate()
                .execSql("UPDATE works SET distance = " + distance + " WHERE local_form_id = " + localFormId);
    }

    /**
     * Replaces the stored comma-separated sharing list, which isAssignedToEmployee and
     * getSharedEmpMap read back.
     */
    public synchronized void setWorkSharingEmpIds(long localId, String empIds) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("work_sharing_emp_ids", empIds);
        cacheAlternate.update("works", values, "_id = " + localId, null);
    }

    /**
     * Removes a work through removeWork with viable-response checking off, the dirty checks on and
     * the sync flag passed through.
     */
    public synchronized void deleteWork(long localId, String comments, boolean isSyncFlow) {
        removeWork(localId, false, comments, false, isSyncFlow);
    }

    /**
     * Stores the flag as the text 'true' or 'false', the values cleanUpUnreadCachedWorks tests.
     */
    public synchronized void setRead(long localWorkId, boolean isRead) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("read", "" + isRead);
        cacheAlternate.update("works", values, "_id = " + localWorkId, null);
    }

    /**
     * Deletes a work and its dependent rows unless a guard keeps it. Each guard simply returns, so
     * callers cannot tell whether anything was removed. checkForViableResponses widens the
     * invitation test to state 1. noDirtyCheck skips the invitation and recent-activity guards,
     * and isSyncFlow turns off the guards that protect work still in local use.
     */
    public synchronized void removeWork(long localId, boolean checkForViableResponses, String comments, boolean noDirtyCheck,
            boolean isSyncFlow) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        WorkSpecDao.getInstance(context);
        WorkActionInvitationDao workActionInvitationDao = WorkActionInvitationDao.getInstance(context);
        WorkStatusHistoryStore workStatusHistoryStore = WorkStatusHistoryStore.getInstance(context);
        WorkStatusDao workStatusDao = WorkStatusDao.getInstance(context);
        Work work = loadWork(Long.valueOf(localId));
        getWorkSpecIdOf(Long.valueOf(localId));
        settingsCache.getString("employeeUnderId");
        if (work == null) {
            return;
        }
        // A rejected work created by the current employee is kept whatever path called this
        // method.
        if (work.isRejected() && work.getCreatedBy().equals(settingsCache.getEmployeeId())) {
            return;
        }
        WorkActionAssignmentDao workActionAssignmentDao = WorkActionAssignmentDao.getInstance(context);
        // Works whose statuses or status histories are not synced yet are kept
        boolean unsyncedStatuses = workStatusDao.hasUnsyncedChanges(work.getLocalIdAlias());
        boolean unsyncedHistories = workStatusHistoryStore.hasDirtyByWork(work.getLocalIdAlias());
        if (unsyncedStatuses || unsyncedHistories) {
            return;
        }
        // A work already flagged deleted skips the invitation, activity and check-in guards and
        // goes straight to deletion.
        if (!work.isDeleted()) {
            WorkCheckInOutDao workCheckInOutDao = WorkCheckInOutDao.getInstance(context);
            String[] employeeIdsUnderCurrentUser = TextUtils.split(settingsCache.getString("employeeUnderId"), ",");
            if (!noDirtyCheck) {
                // mine is true when invitationAccepted is 0 or 1. invitation is true for state 1
                // when viable responses are checked. It is also true for state 2 when the work has
                // no assignee or its assignee is listed in employeeUnderId.
                boolean mine = work.getInvitationAccepted() != null
                        && (work.getInvitationAccepted().intValue() == 1 || work.getInvitationAccepted().intValue() == 0);
                boolean invitation = work.getInvitationState() != null
                        && (work.getInvitationState().intValue() == 1 && checkForViableResponses
                        || work.getInvitationState().intValue() == 2 && (work.getAssignedTo() == null
                        || AppUtils.indexOf(employeeIdsUnderCurrentUser, String.valueOf(work.getAssignedTo())) != -1));
                // Unresolved action invitations count as pending on their own; the
                // mine-and-invitation pair counts only outside sync.
                boolean pending = mine && invitation && !isSyncFlow || workActionInvitationDao.hasUnresolvedInvitations(localId);
                // A pending work is kept unless the current user can act on it or it is rejected.
                if (!work.isActionableByCurrentUser() && !work.isRejected() && !isSyncFlow && pending) {
                    return;
                }
                WorkStatusDto workStatusDto = workStatusDao.getByLocalWorkId(localId);
                Date oldestDateConsideredForCleanup = DateUtils2.parseDate(
                        AppUtils.getTimeBeforeHours(settingsCache.getInt("cleanUpWorksBasedOnHours", 48)));
                // Works the user can act on, and rejected works, are also kept when their status
                // changed within the cleanup window: cleanUpWorksBasedOnHours, 48 hours by
                // default. Example: with 48 hours and a status modified 10 hours ago, that time is
                // after the cutoff and the work stays.
                if ((work.isActionableByCurrentUser() || work.getRejected()) && !isSyncFlow && workStatusDto != null
                        && workStatusDto.getLocalModificationTime().after(oldestDateConsideredForCleanup)) {
                    return;
                }
            }
            // An open check-in on this work is closed; a finished but unsynced one keeps the work
            Long workWithOpenSession = settingsCache.getLong("checkInWork", 0L);
            // checkInWork in settings holds the id of the work with an open session. If that is
            // this work and its record has no check-out time, the user is checked out first and
            // deletion goes on. When another work holds the session, this work's own check-in
            // records are not examined.
            if (workWithOpenSession != null && workWithOpenSession > 0L) {
                WorkCheckInCheckOutLocationDto inOutDto = workCheckInOutDao.findOpenByWorkId(workWithOpenSession);
                if (AppUtils.areEqual(workWithOpenSession, Long.valueOf(localId)) && inOutDto != null && inOutDto.getWorkCheckOutLocationTime() == null) {
                    AppUtils.checkOutFromWork(context, null, false, true);
                }
            } else {
                WorkCheckInCheckOutLocationDto inOutDto = workCheckInOutDao.findOpenByWorkId(Long.valueOf(localId));
                // With no open session anywhere, a check-in on this work that is checked out but
                // still dirty keeps the work until it syncs.
                if (inOutDto != null && inOutDto.getWorkCheckOutLocationTime() != null && inOutDto.getDirty()) {
                    return;
                }
            }
        }
        // Dependent rows go first: histories, statuses, the work form and any rejected form,
        // attachment mappings, action assignments, invitations, and the calendar event.
        WorkStatusHistoryStore.getInstance(context).deleteWork(localId, "Deleting because work got deleted");
        workStatusDao.deleteLocalWorkStatus(localId, "Deleting workStatus because work is deleted");
        FormDao formDao = FormDao.getInstance(context);
        if (work != null && work.getLocalFormId() != null) {
            formDao.deleteFormRecord(work.getLocalFormId().longValue(), false, "deleting work form mappings");
        }
        if (work != null && work.getRejectedFormId() != null) {
            formDao.deleteFormRecord(work.getRejectedFormId().longValue(), false, "deleting work Rejected Form After work Deletion");
        }
        WorkAttachmentFormMappingDao.getInstance(context).deleteByWorkId(localId, "deleting because work got deleted");
        workActionAssignmentDao.deleteForWork(localId);
        workActionInvitationDao.deleteCleanForWork(Long.valueOf(localId));
        if (work.getAndroidEventId() != null) {
            AppUtils.deleteCalendarEvent(context.getContentResolver(), work.getAndroidEventId());
        }
        // The remote id is read before the row is deleted so the deletion log can still name it.
        Long remoteId = getRemoteIdForLocal(Long.valueOf(localId));
        // Logging and cancelling the notification happen only when a row was actually deleted. The
        // notification id is the local id cast to int.
        if (cacheAlternate.delete("works", "_id = ?", new String[]{"" + localId}) > 0) {
            AppUtils.logDeletion(context, "Works Deletion", Long.valueOf(localId), remoteId, comments);
            AppUtils.cancelNotification((int) localId, context);
        }
    }

    /**
     * Recomputes both actionability flags for a work and stores them through the alternate cache.
     */
    public void refreshActionability(WorkSpecDao workSpecDao, Long workSpecId, Work work) {
        refreshActionabilityIn(CacheManager.getInstance(context).getCacheAlternate(), workSpecDao, workSpecId, work);
    }

    /**
     * Creates visibility assignments from the spec's visibility configuration. Each configuration
     * names a field selector, and the employee chosen in that field of the work's form is assigned
     * to the configured action spec.
     */
    public void createVisibilityAssignments(Work work) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Long workSpecId = work.getWorkSpecId();
        Long localFormId = work.getLocalFormId();
        work.getLocalIdAlias();
        WorkActionVisibilityAssignmentDao assignmentsDao = WorkActionVisibilityAssignmentDao.getInstance(context);
        Cursor cursor = null;
        try {
            // The join to works yields configurations only when a row of this spec has this form
            // id. DISTINCT then removes the repeats that several such rows produce.
            cursor = cache.rawQuery("SELECT DISTINCT  we. work_field_emp_expression, we.  work_action_spec_id FROM work_action_visibility_configuration we  JOIN works w  ON we.work_spec_id =  w.work_spec_id WHERE  w.work_spec_id = "
                    + workSpecId + " AND  w. local_form_id = " + localFormId, null);
            while (cursor.moveToNext()) {
                Long formSpecId = getFormSpecIdForActionSpec(cursor.getLong(1));
                WorkActionVisibilityAssignments assignment = buildAssignment(work,
                        getEmployeeIdBySelector(cursor.getString(0), formSpecId, localFormId), Long.valueOf(cursor.getLong(1)));
                cursor.getLong(1);
                // When an assignment for this spec, work and action already exists, the method
                // returns at once, so configurations later in the cursor are not saved on this
                // call.
                if (assignmentsDao.hasAssignmentForWorkSpec(work.getWorkSpecId().longValue(), work, cursor.getLong(1))) {
                    return;
                }
                assignmentsDao.saveVisibilityAssignment(assignment);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the calendar event id as text through the handle the caller passes. removeWork reads
     * this id back to delete the event.
     */
    public synchronized void setAndroidEventId(DatabaseWrapper writeDb, long localWorkId, Long androidEventId) {
        ContentValues values = new ContentValues();
        values.put("android_event_id", "" + androidEventId);
        writeDb.update("works", values, "_id = " + localWorkId, null);
    }

    /**
     * When the current user can act on the work, or the spec does not restrict actions to the
     * hierarchy, both flags get that same value. Otherwise is_actionable is false and the
     * subordinate flag comes from the form-aware check. Example: a user who cannot act on a
     * restricted spec gets is_actionable false, and the subordinate flag is true when
     * canActOnWorkCurrentWithForm passes.
     */
    public void refreshActionabilityIn(DatabaseWrapper cache, WorkSpecDao workSpecDao, Long workSpecId, Work work) {
        boolean actionableByCurrentUser = work.canActOnWorkCurrent(null, work);
        if (actionableByCurrentUser || !workSpecDao.getById(workSpecId).isRestrictHierarchyToPerformActions()) {
            updateActionFlags(cache, actionableByCurrentUser, actionableByCurrentUser, work.getLocalIdAlias());
            return;
        }
        updateActionFlags(cache, actionableByCurrentUser, work.canActOnWorkCurrentWithForm(null, work, true), work.getLocalIdAlias());
    }

    /**
     * Writes both flags in one update. buildWorksFilter and isActionable read these columns, and
     * getWorkIdsWithoutActionability looks for a NULL is_actionable.
     */
    public synchronized void updateActionFlags(DatabaseWrapper cache, boolean actionable, boolean actionableToSubordinates, Long workId) {
        ContentValues contentValues = new ContentValues();
        AppUtils.putValue(contentValues, "is_actionable", Boolean.valueOf(actionable));
        AppUtils.putValue(contentValues, "is_actionable_to_subordinates", Boolean.valueOf(actionableToSubordinates));
        cache.update("works", contentValues, "_id = " + workId, null);
    }

    /**
     * Sends every temporary work through deleteWork, so its guards apply to each one.
     */
    public synchronized void deleteTemporaryWorks(String comments) {
        Cursor cursor = CacheManager.getInstance(context).getCacheAlternate()
                .query("works", new String[]{"_id"}, "temporary = 'true'", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteWork(cursor.getLong(0), comments, false);
        }
        cursor.close();
    }

    /**
     * Reloads each id and refreshes its actionability flags; ids whose row is gone are skipped.
     */
    public void refreshActionabilityForWorks(List<Long> workIds) {
        WorkSpecDao workSpecDao = WorkSpecDao.getInstance(context);
        for (Long workId : workIds) {
            Work work = loadWork(workId);
            if (work == null) {
                continue;
            }
            refreshActionability(workSpecDao, work.getWorkSpecId(), work);
        }
    }

    /**
     * Decides whether an action spec's visibility conditions let it show for a work. With no spec
     * or no conditions, the action is visible. The running value starts false when the first
     * conjunction is 0 and true otherwise, and each condition updates it. A condition with
     * evaluation 1 inverts the final outcome.
     */
    public boolean isVisibleTo(WorkActionSpec workActionSpec, Work work) {
        WorkStatusDao workStatusDao = WorkStatusDao.getInstance(context);
        WorkStatusHistoryStore workStatusHistoryStore = WorkStatusHistoryStore.getInstance(context);
        WorkActionSpecVisibilityConditionsDao conditionsDao = WorkActionSpecVisibilityConditionsDao.getInstance(context);
        FormDao formDao = FormDao.getInstance(context);
        if (workActionSpec != null) {
            List<WorkActionSpecVisibilityCondition> conditionList = conditionsDao.findBySpecId(workActionSpec.getId());
            if (conditionList != null && conditionList.size() > 0) {
                FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
                FieldsDao fieldsDao = FieldsDao.getInstance(context);
                long workFormSpecId = formDao.getFormSpecIdForLocal(work.getLocalFormId());
                int checkList = conditionList.get(0).getConjunction().intValue() == 0 ? 0 : 1;
                boolean trueEvaluation = false;
                for (WorkActionSpecVisibilityCondition condition : conditionList) {
                    // A field condition reads the form's field value, default applied, for the
                    // field spec with the target selector, and sets its type from that spec before
                    // evaluating. A missing field spec or value sets the running value to false,
                    // whatever the conjunction.
                    if (condition.getFieldType().intValue() == 1) {
                        FieldSpec fieldSpec = fieldSpecStore.getBySelector(Long.valueOf(workFormSpecId), condition.getTargetFieldExpression());
                        FieldValue fieldValue;
                        if (fieldSpec != null) {
                            fieldValue = fieldsDao.getFieldForFormBySpecDefault(work.getLocalFormId(), fieldSpec.getFieldSpecId());
                        } else {
                            fieldValue = null;
                        }
                        if (fieldValue != null) {
                            fieldValue.setType(fieldSpec.getType().intValue());
                            boolean status = AppUtils.evaluateVisibilityCondition(fieldValue, condition);
                            if (condition.getConjunction().intValue() == 0 ? checkList != 0 || status : checkList != 0 && status) {
                                checkList = 1;
                            } else {
                                checkList = 0;
                            }
                        } else {
                            checkList = 0;
                        }
                    } else if (condition.getFieldType().intValue() == 4 && condition.getWorkActionSpecId() == null) {
                        Long remoteId = work.getRemoteId() == null ? Long.valueOf(0L) : work.getRemoteId();
                        List<HashMap> subTaskList;
                        if (condition.getSubTaskSpecId() != null) {
                            subTaskList = getSubTaskFields(condition.getSubTaskSpecId().longValue(), work.getLocalId().longValue(),
                                    remoteId.longValue());
                        } else {
                            subTaskList = null;
                        }
                        int subTasksMatch;
                        if (subTaskList != null) {
                            subTasksMatch = 1;
                            for (int j = 0; j < subTaskList.size(); j++) {
                                Long subTaskLocalId = Long.parseLong(subTaskList.get(j).get("localWorkId").toString());
                                boolean isWorkCompleted = workStatusDao.isCompleted(subTaskLocalId);
                                Work subTaskWork = loadWork(subTaskLocalId);
                                if (condition.getCondition().intValue() == -1 ? !isWorkCompleted
                                        : condition.getCondition().intValue() == -2 ? !isRejected(subTaskLocalId)
                                        : condition.getCondition().intValue() == -3 && !isWorkCompleted && subTaskWork != null
                                        && !subTaskWork.isRejected()) {
                                    subTasksMatch = 0;
                                }
                            }
                        } else {
                            subTasksMatch = 1;
                        }
                        // Under conjunction 0 the value becomes false only when the running value
                        // and the sub-task check are both false. Under any other conjunction, a
                        // false in either makes it false. Example: running 0, all sub-tasks
                        // completed (match 1), conjunction 0 gives 1.
                        if (condition.getConjunction().intValue() == 0 ? checkList == 0 && subTasksMatch == 0
                                : checkList == 0 || subTasksMatch == 0) {
                            checkList = 0;
                        } else {
                            checkList = 1;
                        }
                    } else if (condition.getCondition().intValue() != -1 || condition.getWorkActionSpecId() == null) {
                        checkList = 1;
                    } else {
                        // Condition -1 with an action spec asks whether that action already has a
                        // status history on this work. The answer is combined the same way as the
                        // sub-task check.
                        boolean performed = workStatusHistoryStore.existsByActionAndWork(condition.getWorkActionSpecId(), work.getLocalId());
                        if (condition.getConjunction().intValue() == 0 ? checkList == 0 && !performed : checkList == 0 || !performed) {
                            checkList = 0;
                        } else {
                            checkList = 1;
                        }
                    }
                    // One condition with evaluation 1 marks the whole list as inverted.
                    if (AppUtils.areEqual(condition.getEvaluation(), Integer.valueOf(1))) {
                        trueEvaluation = true;
                    }
                }
                // With the running value true, the method returns true only if no condition asked
                // for inversion. With it false, it returns true only if one did. Example: all
                // conditions hold and one has evaluation 1, so the action is hidden.
                if (checkList != 0) {
                    if (trueEvaluation ? !trueEvaluation : !trueEvaluation) {
                        return true;
                    }
                    return false;
                }
                return trueEvaluation;
            }
        }
        return true;
    }

    /**
     * True when a row with this server id exists on the given handle; saveWork uses this to pick
     * the remote-id update path.
     */
    public boolean existsRemoteId(DatabaseWrapper cache, long remoteId) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE remote_id = " + remoteId, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works are compared only by their forms' modification times. Whenever a comparison is impossible, such
     * as no new form id or an old form missing, the work counts as changed. Two nulls count as
     * unchanged.
     */
    public boolean hasChanged(DatabaseWrapper cache, Work newWork, Work oldWork) {
        if (newWork == null && oldWork == null) {
            return false;
        }
        if (newWork != null) {
            if (oldWork == null) {
                return true;
            }
            if (newWork.getLocalFormId() != null) {
                if (oldWork.getLocalFormId() == null) {
                    return true;
                }
                FormDao formDao = FormDao.getInstance(context);
                Form newForm = formDao.getFormByLocalId(cache, newWork.getLocalFormId());
                Form oldForm = formDao.getFormByLocalId(cache, oldWork.getLocalFormId());
                if (newForm != null) {
                    if (oldForm == null) {
                        return true;
                    }
                    return !AppUtils.areEqual(newForm.getModificationTime(), oldForm.getModificationTime());
                }
            }
        }
        return true;
    }

    /**
     * True when a row with this local _id exists on the given handle; saveWork uses this to pick
     * the local-id update path.
     */
    public boolean existsLocalId(DatabaseWrapper cache, Long localId) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = " + localId, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Answers whether the action spec assigns work to an employee field, meaning
     * assign_to_work_field_emp is 'true' and its expression equals a field spec's selector. That
     * field's local_value on this work's form must be one of the given ids. The ids are bound
     * through placeholders built from splitIds.
     */
    public boolean isActionAssignedTo(DatabaseWrapper cache, Long workActionSpecLocalId, Work work, String filteredEmpIds) {
        Long workLocalId = work.getLocalIdAlias();
        Long workFormLocalId = work.getLocalFormId();
        String[] empIds = splitIds(filteredEmpIds);
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(*) FROM works w JOIN forms fo ON fo._id = w.local_form_id JOIN fields f ON f.local_form_id = fo._id JOIN field_specs fs ON f.field_spec_id = fs._id JOIN work_action_specs was ON w.work_spec_id = was.work_spec_id WHERE  was. _id = "
                    + workActionSpecLocalId + " AND  w. _id = " + workLocalId + " AND  f. local_form_id = " + workFormLocalId
                    + " AND  was. assign_to_work_field_emp = 'true' AND was.assign_to_work_field_emp_expression =  fs. selector AND f.local_value IN("
                    + placeholders(empIds.length) + ")", empIds);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same check as existsLocalId, on the default cache.
     */
    public boolean existsLocal(Long localId) {
        return existsLocalId(CacheManager.getInstance(context).getCache(), localId);
    }

    /**
     * Splits a comma-separated id list and trims each part, so "3, 5,9" gives 3, 5 and 9. Null or
     * empty input gives an empty array rather than one empty entry.
     */
    private static String[] splitIds(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return new String[0];
        }
        String[] parts = TextUtils.split(ids, ",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Builds one bind marker per value: 3 gives ?,?,? and 0 gives an empty string. Used with
     * splitIds so the ids are bound as parameters instead of written into the SQL.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /**
     * Asks whether any non-deleted sub-task definition that allows a parent work id targets a spec
     * used by works under this parent. A non-zero remote id selects those works by server parent
     * id; otherwise the local parent id is used.
     */
    public boolean hasSubTaskParent(Long remoteId, Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String where = remoteId != null && remoteId.longValue() != 0L ? "sub_task_parent_work_id = " + remoteId
                : "sub_task_parent_work_local_id = " + localId;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM work_sub_task WHERE deleted = 'false' AND allow_parent_work_id = 'true' AND sub_task_work_spec_id IN ( SELECT DISTINCT work_spec_id FROM works WHERE "
                    + where + " ) ", null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts works in invitation state 1 that are flagged as invitations.
     */
    public int countPendingInvitations() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE invitation_state = 1 AND is_invitation = 'true' ",
                    null);
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes cached works that were never read (read 'false' or NULL), for one spec when
     * workSpecId is given. Returns the candidate count, including any that deleteWork kept.
     */
    public synchronized int cleanUpUnreadCachedWorks(String comments, Long workSpecId) {
        Cursor cursor = CacheManager.getInstance(context).getCacheAlternate()
                .query("works", new String[]{"_id"},
                        (workSpecId == null ? "" : "work_spec_id = " + workSpecId + " AND ")
                                + "cached = 'true' AND (read = 'false' OR read IS NULL)", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteWork(cursor.getLong(0), comments, false);
        }
        int count = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Counts non-temporary works whose local_modified_time is strictly later than the formatted
     * time.
     */
    public int countModifiedAfter(Date time) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String timeString = DateUtils2.formatDate(time);
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) FROM works WHERE temporary = 'false' AND local_modified_time > ?",
                    new String[]{timeString});
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shared-work version of cleanUpNonSharedWorks, with the same age, favorite and dirty rules. A
     * shared work is protected when one of its sharing employees is both in employeeUnderId and
     * eligible for the spec. Every other shared work of a manager-only spec qualifies.
     */
    public long cleanUpSharedWorks(String comments, HashMap<Long, String> employeeIdsMap, Long workSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        String cutoffDate = DateUtils2.formatDayStart(settingsCache.getInt("noOfDaysToAutoCleanSearchWorksKey", 1) - 1);
        Long empId = settingsCache.getLongOrNull("employeeId");
        String[] employeeUnderEmployees = TextUtils.split(settingsCache.getString("employeeUnderId"), ",");
        // The protected list is created once, outside the spec loop, so ids collected for one spec
        // stay excluded in later specs' queries. A work is added once for each sharing employee
        // that matches.
        ArrayList removeWorks = new ArrayList<>();
        int cleanUpCount = 0;
        for (Long specId : employeeIdsMap.keySet()) {
            String[] specEmployeeIds = TextUtils.split(employeeIdsMap.get(specId), ",");
            HashMap<Long, String> sharedEmps = getSharedEmpMap(specId);
            if (sharedEmps.size() > 0) {
                for (Long workId : sharedEmps.keySet()) {
                    String workSharedEmp = sharedEmps.get(workId);
                    if (!TextUtils.isEmpty(workSharedEmp)) {
                        String[] sharedEmployees = TextUtils.split(workSharedEmp, ",");
                        if (sharedEmployees != null) {
                            for (int i = 0; i < sharedEmployees.length; i++) {
                                if (AppUtils.indexOf(employeeUnderEmployees, sharedEmployees[i]) != -1
                                        && AppUtils.indexOf(specEmployeeIds, sharedEmployees[i]) != -1) {
                                    removeWorks.add(workId);
                                }
                            }
                        }
                    }
                }
            }
            String workIds = "";
            if (removeWorks.size() > 0) {
                workIds = TextUtils.join(",", removeWorks);
            }
            Cursor cursor = cache.rawQuery(" SELECT works._id FROM works JOIN work_specs  wsp ON (works.work_spec_id = wsp._id) WHERE "
                    + (workSpecId == null ? "" : "works.work_spec_id = " + workSpecId + " AND ")
                    + "works._id NOT IN ( " + workIds + ") AND works.work_sharing = 'true' AND wsp._id = " + specId
                    + " AND wsp.visible_only_manager_works = 'true' AND (((works.cached = 'true' OR works.created_by = " + empId
                    + ") AND local_modified_time < '" + cutoffDate + "') OR (works.created_by != " + empId
                    + " AND works.cached = 'false')) AND (favorite = 'false' OR favorite IS NULL) AND dirty = 'false'", null);
            while (cursor.moveToNext()) {
                removeWork(cursor.getLong(0), false, comments, true, false);
            }
            cleanUpCount += cursor.getCount();
            cursor.close();
        }
        return cleanUpCount;
    }

    /**
     * Loads the first work linked to this form with the full projection, or null when none is
     * linked.
     */
    public Work getWorkByLocalFormId(long localFormId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Work work = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("works", EffortProvider.Works.PROJECTION, "local_form_id = " + localFormId, null, null, null, null);
            if (cursor.moveToNext()) {
                work = new Work();
                work.populateFromCursor(cursor, context, cache);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return work;
    }

    /**
     * Loads a work by server id on the given handle; saveWork uses it to keep the existing
     * creation time.
     */
    public Work getWorkByRemoteId(DatabaseWrapper cache, long remoteId) {
        Work work = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("works", EffortProvider.Works.PROJECTION, "remote_id = " + remoteId, null, null, null, null);
            if (cursor.moveToNext()) {
                work = new Work();
                work.populateFromCursor(cursor, context, cache);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return work;
    }

    /**
     * Full load through findWork on the default cache, which is how the other methods here fetch a
     * work by local id.
     */
    public Work loadWork(Long workId) {
        return findWork(CacheManager.getInstance(context).getCache(), workId, false);
    }

    /**
     * A remote id of 0 means the work is unsynced, and the lookup falls back to the local id. The
     * remote id must not be null, since it is unboxed for the comparison with 0.
     */
    public Work getWorkByRemoteOrLocal(Long remoteId, Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        Work work = null;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery(remoteId.longValue() != 0L ? "SELECT * FROM works WHERE remote_id = " + remoteId
                    : "SELECT * FROM works WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                work = new Work();
                work.populateFromCursor(cursor, context, cache);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return work;
    }

    /**
     * Returns null for a missing row or a NULL remote_id; findWork and getActiveWork then match by
     * local id.
     */
    public Long getRemoteId(DatabaseWrapper cache, Long localId) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT remote_id FROM works WHERE _id = " + localId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works never sent to the server (no remote id), not temporary, and created at or before the
     * given time, ordered oldest first by local creation time.
     */
    public List<Work> getUnsyncedWorks(String createdBefore) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<Work> works = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.query("works", EffortProvider.Works.PROJECTION,
                    "remote_id IS NULL AND temporary = 'false' AND local_created_time<=?", new String[]{createdBefore}, null, null,
                    "local_created_time");
            if (cursor.getCount() > 0) {
                works = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work work = new Work();
                work.populateFromCursor(cursor, context, cache);
                works.add(work);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return works;
    }

    /**
     * Stores the cached flag as 'true' or 'false', which the cleanup queries compare against.
     */
    public synchronized void setCached(long localId, boolean isCached) {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("cached", "" + isCached);
        cacheAlternate.update("works", values, "_id = " + localId, null);
    }

    /**
     * Recomputes both relevance flags for a work through the alternate cache.
     */
    public void refreshRelevance(WorkSpecDao workSpecDao, Long workSpecId, Work work) {
        refreshRelevanceIn(CacheManager.getInstance(context).getCacheAlternate(), workSpecDao, workSpecId, work);
    }

    /**
     * Same rule as refreshActionabilityIn, using the access checks. When the user has access, or
     * the spec does not restrict the hierarchy, both flags match. Otherwise is_work_relevant is
     * false and the subordinate flag comes from canAccessWorkCurrentWithForm.
     */
    public void refreshRelevanceIn(DatabaseWrapper cache, WorkSpecDao workSpecDao, Long workSpecId, Work work) {
        boolean relevantByCurrentUser = work.canAccessWorkCurrent(null, work);
        if (relevantByCurrentUser || !workSpecDao.getById(workSpecId).isRestrictHierarchyToPerformActions()) {
            updateRelevanceFlags(cache, relevantByCurrentUser, relevantByCurrentUser, work.getLocalIdAlias());
            return;
        }
        updateRelevanceFlags(cache, relevantByCurrentUser, work.canAccessWorkCurrentWithForm(null, work, true), work.getLocalIdAlias());
    }

    /**
     * Writes both relevance flags. buildWorksFilter, isWorkRelevant and cleanUpCompletedStatuses
     * read them, and getWorkIdsWithoutRelevance looks for a NULL is_work_relevant.
     */
    public synchronized void updateRelevanceFlags(DatabaseWrapper cache, boolean relevant, boolean relevantToSubordinates, Long workId) {
        ContentValues contentValues = new ContentValues();
        AppUtils.putValue(contentValues, "is_work_relevant", Boolean.valueOf(relevant));
        AppUtils.putValue(contentValues, "is_work_relevant_to_subordinates", Boolean.valueOf(relevantToSubordinates));
        cache.update("works", contentValues, "_id = " + workId, null);
    }

    /**
     * Reloads each id and refreshes its relevance flags; ids whose row is gone are skipped.
     */
    public void refreshRelevanceForWorks(List<Long> workIds) {
        WorkSpecDao workSpecDao = WorkSpecDao.getInstance(context);
        for (Long workId : workIds) {
            Work work = loadWork(workId);
            if (work == null) {
                continue;
            }
            refreshRelevance(workSpecDao, work.getWorkSpecId(), work);
        }
    }

    /**
     * True when the work's assignee is one of the comma-separated ids, which are bound as
     * parameters.
     */
    public boolean isAssignedToOneOf(Long localId, String filteredEmpIds) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String[] empIds = splitIds(filteredEmpIds);
            cursor = cache.rawQuery("SELECT COUNT(*) FROM works WHERE _id = " + localId + " AND assigned_to IN(" + placeholders(empIds.length) + ")",
                    empIds);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks the work against a view rebuilt for the user's subordinates. It must not have ended,
     * must be neither rejected nor completed, and must pass the history test. withHistory true
     * requires history_count = 0, and false requires a non-zero count. A NULL end date passes.
     */
    public boolean matchesEmployeeScope(Long localId, boolean withHistory) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String currentTime = DateUtils2.now();
        String matcher = " != ";
        if (withHistory) {
            matcher = " = ";
        }
        String employeeIdsUnderCurrentUserList = SettingsCache.getInstance(context).getString("employeeUnderId");
        Cursor cursor = null;
        String viewQuery = DatabaseMigrator.getWorkFormFieldsViewQuery(null, employeeIdsUnderCurrentUserList);
        try {
            cursor = cache.query("(" + viewQuery + ") AS work_form_fields_view", new String[]{"_id"},
                    "_id = " + localId + " AND (ends IS NULL OR ends >= '" + currentTime
                            + "') AND rejected = 'false' AND completed = 'false' AND history_count" + matcher + "0", null, null,
                    null, null);
            return cursor.moveToNext();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts status rows created strictly after the formatted time.
     */
    public int countStatusesCreatedAfter(Date time) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String timeString = DateUtils2.formatDate(time);
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) FROM work_statuses WHERE local_created_time > ?", new String[]{timeString});
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like findWork, but only rows not flagged deleted qualify, and the full projection is always
     * used.
     */
    public Work getActiveWork(DatabaseWrapper db, long localId) {
        Long remoteId = getRemoteId(db, Long.valueOf(localId));
        String where = remoteId != null ? "remote_id = " + remoteId + " AND deleted = 'false'"
                : "_id = " + localId + " AND deleted = 'false'";
        Work work = null;
        Cursor workCursor = null;
        try {
            workCursor = db.query("works", EffortProvider.Works.PROJECTION, where, null, null, null, null);
            if (workCursor.moveToNext()) {
                work = new Work();
                work.populateFromCursor(workCursor, context, db);
            }
        } finally {
            if (workCursor != null) {
                workCursor.close();
            }
        }
        return work;
    }

    /**
     * Returns the creator of the first work on this form. Returns 0 when there is no row or the
     * stored value is not positive.
     */
    public Long getCreatorByFormId(long localFormId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.query("works", new String[]{"created_by"}, "local_form_id = ?", new String[]{String.valueOf(localFormId)},
                    null, null, null);
            if (cursor.moveToNext() && cursor.getLong(0) > 0L) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Local id for a server id on the given handle; saveWork uses it to link a sub-task to its
     * parent. Null when there is no match.
     */
    public Long findLocalIdByRemoteId(DatabaseWrapper cache, Long remoteId) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT _id FROM works WHERE remote_id = " + remoteId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Server id for a local id on the default cache; null when the work is unsynced or missing.
     */
    public Long getRemoteIdForLocal(Long localId) {
        return getRemoteId(CacheManager.getInstance(context).getCache(), localId);
    }

    /**
     * Collects each spec that has a non-temporary work needing sync, and sets on each spec its
     * count from countDirtyWorksForSpec.
     */
    public ArrayList<WorkSpec> getDirtyWorkSpecs() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        ArrayList<WorkSpec> workSpecList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The LEFT JOINs let a work qualify through a dirty invitation or assignment alone. A
            // work also qualifies through its own dirty or tree_dirty flag.
            cursor = cache.rawQuery("Select Distinct (ws._id) from work_specs ws JOIN works w ON ws._id = w.work_spec_id LEFT JOIN work_action_invitations wai ON w._id = wai.local_work_id LEFT JOIN work_action_assignments waa ON w._id = waa.work_id where ((w.dirty = 'true' OR w.tree_dirty = 'true') OR wai.dirty = 'true' OR waa.dirty = 'true') and w.temporary = 'false' ",
                    null);
            while (cursor.moveToNext()) {
                Long workSpecId = cursor.getLong(0);
                WorkSpecDao workSpecDao = WorkSpecDao.getInstance(context);
                if (workSpecId != null) {
                    WorkSpec workSpec = workSpecDao.getById(workSpecId);
                    if (workSpec != null) {
                        workSpec.setUnSyncedWorksCount(countDirtyWorksForSpec(workSpec.getId()));
                        workSpecList.add(workSpec);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workSpecList;
    }

    /**
     * Synced works with local changes, modified at or before the given time, ordered by local
     * creation time.
     */
    public List<Work> getDirtyWorks(String modifiedBefore) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<Work> works = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.query("works", EffortProvider.Works.PROJECTION,
                    "remote_id IS NOT NULL AND dirty = 'true' AND local_modified_time<=?", new String[]{modifiedBefore}, null, null,
                    "local_created_time");
            if (cursor.getCount() > 0) {
                works = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Work work = new Work();
                work.populateFromCursor(cursor, context, cache);
                works.add(work);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return works;
    }

    /**
     * True when the work's creator is one of the comma-separated ids, which are bound as
     * parameters.
     */
    public boolean isCreatedByOneOf(Long localId, String filteredEmpIds) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String[] empIds = splitIds(filteredEmpIds);
            cursor = cache.rawQuery("SELECT COUNT(*) FROM works WHERE _id = " + localId + " AND created_by IN(" + placeholders(empIds.length) + ")",
                    empIds);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts statuses created before the time and modified after it, meaning ones that existed
     * then and have changed since.
     */
    public int countStatusesBetween(Date time) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String timeString = DateUtils2.formatDate(time);
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) FROM work_statuses WHERE local_created_time < ? AND local_modified_time > ?",
                    new String[]{timeString, timeString});
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Spec id of a work on the given handle, or null when the row is missing.
     */
    public Long getWorkSpecId(DatabaseWrapper cache, Long localId) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT work_spec_id FROM works WHERE _id = " + localId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Server id of the first work on this form, or null when none is linked or it is unsynced.
     */
    public Long getRemoteIdByFormId(Long localFormId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT remote_id FROM works WHERE local_form_id = " + localFormId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the form's spec, then the field spec registered as the location field, and returns
     * that field's stored value with defaults applied. Returns null when the form spec or the
     * value is missing. updateDistance parses this text as latitude,longitude.
     */
    public String getLocationValue(long localFormId) {
        FormDao formDao = FormDao.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
        Long formSpecId = formDao.getFormSpecIdForLocal(Long.valueOf(localFormId));
        if (formSpecId != null) {
            Long fieldSpecId = fieldSpecStore.findFieldSpecId(formSpecId, EffortProvider.FieldSpecs.LOCATION);
            FieldValue fieldValue = fieldsDao.getFieldForFormBySpecDefault(Long.valueOf(localFormId), fieldSpecId);
            if (fieldValue != null) {
                return fieldValue.getValue();
            }
        }
        return null;
    }

    // Marks works whose own rows or dependent rows still need syncing
    public synchronized void refreshTreeDirty() {
        DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
        // A work is marked when any of these holds. It has no remote id or is dirty, or one of its
        // status histories is unsynced, dirty, or has a linked location of the named purpose not
        // yet finalized. One of its statuses is unsynced or dirty. A history's non-temporary form
        // is dirty or tree-dirty, or has form or section files with a local path but no media id.
        // Or an attachment mapping is unsynced or dirty.
        Cursor cursor = cacheAlternate.rawQuery("SELECT _id FROM works WHERE remote_id IS NULL OR dirty = 'true' OR _id IN (SELECT local_work_id FROM work_status_histories LEFT JOIN locations ON work_status_histories._id = locations.for_id AND locations.purpose = 13 WHERE work_status_histories.remote_id IS NULL OR (work_status_histories.remote_id IS NOT NULL AND (work_status_histories.dirty = 'true' OR locations.location_finalized = 'false'))) OR _id IN (SELECT local_work_id FROM work_statuses WHERE remote_id IS NULL OR  dirty = 'true') OR _id IN (SELECT local_work_id FROM work_status_histories WHERE local_form_id IN (SELECT forms._id FROM forms WHERE (forms.tree_dirty = 'true' OR forms.dirty = 'true') AND forms.temporary = 'false' UNION SELECT local_form_id FROM form_files WHERE local_media_path IS NOT NULL AND media_id IS NULL UNION SELECT local_form_id FROM section_files WHERE local_media_path IS NOT NULL AND media_id IS NULL)) OR _id IN (SELECT local_work_id FROM work_attachments_form_mappings WHERE remote_id IS NULL OR  dirty = 'true') ",
                null);
        String cleanQuery;
        if (cursor.getCount() > 0) {
            List dirtyIds = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                dirtyIds.add(Long.valueOf(cursor.getLong(0)));
            }
            String ids = TextUtils.join(",", dirtyIds);
            // The marking and clearing statements use the same id list, so every row ends up with
            // an exact flag. With no matches, the else branch clears every row.
            String dirtyQuery = "UPDATE works SET tree_dirty = 'true'  WHERE _id IN (" + ids + ")";
            cleanQuery = "UPDATE works SET tree_dirty = 'false'  WHERE _id NOT IN (" + ids + ")";
            cacheAlternate.execSql(dirtyQuery);
        } else {
            cleanQuery = "UPDATE works SET tree_dirty = 'false'";
        }
        cacheAlternate.execSql(cleanQuery);
        cursor.close();
    }

    /**
     * Deletes the works that other works name as their recurring parent, reading
     * recurring_parent_id as a server id. Parents not stored locally are skipped.
     */
    public void deleteRecurringParents(String comments) {
        List<Long> parentIds = getRecurringParentIds();
        if (parentIds != null) {
            for (Long parentRemoteId : parentIds) {
                Long localId = getLocalId(parentRemoteId);
                if (localId != null) {
                    deleteWork(localId.longValue(), comments, false);
                }
            }
        }
    }

    /**
     * True when the form has a field of type 15, linked to sub-task employee permissions, whose
     * employee's emp_id is in the given list. The ids are bound as parameters.
     */
    public boolean isSharedWithEmp(Long formLocalId, String employeeIdsUnderCurrentUserList) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String[] empIds = splitIds(employeeIdsUnderCurrentUserList);
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(DISTINCT local_value) FROM fields f JOIN work_sub_task_employee_permissions sep ON f.field_spec_unique_id = sep.work_emp_field_spec_unique_id JOIN field_specs fs ON f.field_spec_id = fs._id JOIN employees e ON f.local_value = e._id WHERE f.local_form_id = "
                    + formLocalId + " AND fs.type = 15 AND e.emp_id IN(" + placeholders(empIds.length) + ")", empIds);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts view rows that are unanswered pending invitations, or that have more active than
     * accepted action invitations while invitations may be shown. AND binds tighter than OR in
     * SQL, so completed = 'false' limits only the second group.
     */
    public int countInvitations() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String employeeIdsUnderCurrentUserList = SettingsCache.getInstance(context).getString("employeeUnderId");
        Cursor cursor = null;
        String viewQuery = DatabaseMigrator.getWorkFormFieldsViewQuery(null, employeeIdsUnderCurrentUserList);
        try {
            cursor = cache.query("(" + viewQuery + ") AS work_form_fields_view", new String[]{"_id"},
                    "(invitation_state = 1 AND is_invitation = 'true' AND invitation_accepted = 0) OR (active_action_invitations > accepted_action_invitations AND is_actionable_to_show_work_invitation = 'true') AND completed = 'false'",
                    null, null, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 without querying when employeeUnderId is empty. Otherwise, each work that has a
     * status row and is completed, rejected, or relevant to neither the user nor subordinates goes
     * through removeWork with viable-response checking on. The count is of candidates, not of
     * removed rows.
     */
    public long cleanUpCompletedStatuses(String comments) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        String employeeIdsUnderCurrentUserList = settingsCache.getString("employeeUnderId");
        settingsCache.getLongOrNull("employeeId");
        if (TextUtils.isEmpty(employeeIdsUnderCurrentUserList)) {
            return 0L;
        }
        Cursor cursor = cache.rawQuery("SELECT DISTINCT w._id FROM works w JOIN work_statuses ws ON w._id = ws.local_work_id WHERE ws.completed = 'true' OR w.rejected = 'true' OR (w.is_work_relevant = 'false' AND w.is_work_relevant_to_subordinates = 'false')",
                null);
        while (cursor.moveToNext()) {
            removeWork(cursor.getLong(0), true, comments, false, false);
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns an open cursor over the view built for this work's spec and the user's subordinates.
     * The caller must close it.
     */
    public Cursor queryWorkFormFields(long workId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String employeeIdsUnderCurrentUserList = SettingsCache.getInstance(context).getString("employeeUnderId");
        return cache.query("(" + DatabaseMigrator.getWorkFormFieldsViewQuery(getWorkSpecIdOf(Long.valueOf(workId)), employeeIdsUnderCurrentUserList)
                        + ") AS work_form_fields_view",
                EffortProvider.WorksContract.VIEW_PROJECTION, "_id = " + workId, null, null, null, null);
    }

    /**
     * Local form id of a work on the given handle; null when the row is missing or has no form.
     */
    public Long getLocalFormId(DatabaseWrapper cache, Long localId) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT local_form_id FROM works WHERE _id = " + localId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Local id for a server id on the default cache, or null.
     */
    public Long getLocalId(Long remoteId) {
        return findLocalIdByRemoteId(CacheManager.getInstance(context).getCache(), remoteId);
    }

    /**
     * Purges rows flagged deleted through deleteWork. For these rows removeWork skips most guards,
     * but still keeps rejected works created by the current employee and works with unsynced
     * statuses or histories.
     */
    public synchronized int deleteDeletedWorks(String comments) {
        Cursor cursor = CacheManager.getInstance(context).getCacheAlternate()
                .query("works", new String[]{"_id"}, "deleted = 'true'", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteWork(cursor.getLong(0), comments, false);
        }
        int count = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the created_time of the oldest work that is a pending invitation or has more active
     * than accepted action invitations, or null when none exists.
     */
    public String getEarliestInvitationTime() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        new SQLiteQueryBuilder();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT w.created_time FROM works w JOIN work_form_fields_view wf ON w._id = wf._id WHERE (wf.invitation_state = 1 AND wf.is_invitation = 'true') OR (wf.active_action_invitations > wf.accepted_action_invitations) ORDER BY w.created_time ASC",
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the location column of the view built for this work's spec and the user's
     * subordinates, or null when the work is absent.
     */
    public String getLocation(long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String employeeIdsUnderCurrentUserList = SettingsCache.getInstance(context).getString("employeeUnderId");
        String workFormFieldsView = DatabaseMigrator.getWorkFormFieldsViewQuery(getWorkSpecIdOf(Long.valueOf(localId)),
                employeeIdsUnderCurrentUserList);
        Cursor cursor = null;
        try {
            cursor = cache.query("(" + workFormFieldsView + ")work_form_fields_view", new String[]{"location"},
                    "_id = '" + localId + "'", null, null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Formats the view's start and end with the app's date-time format. Both present gives "start
     * - end", only a start gives the start followed by the separator, and only an end gives the
     * end. No row gives an empty string.
     */
    public String getFormattedDateRange(DatabaseWrapper cache, Long workId) {
        Date endsDate = null;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT starts, ends FROM work_form_fields_view WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return "";
            }
            Date startsDate;
            if (cursor.isNull(0)) {
                startsDate = null;
            } else {
                startsDate = DateUtils2.parseDate(cursor.getString(0));
            }
            if (!cursor.isNull(1)) {
                endsDate = DateUtils2.parseDate(cursor.getString(1));
            }
            return (startsDate == null ? "" : AppUtils.getDateTimeFormat(context).format(startsDate) + " - ")
                    + (endsDate == null ? "" : AppUtils.getDateTimeFormat(context).format(endsDate));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resolves the server id to a local id, then reads the raw start text from the view. Returns
     * null when there is no row.
     */
    public String getStartsString(Long remoteId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT starts FROM work_form_fields_view WHERE _id = " + getLocalId(remoteId), null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pending is total minus completed minus rejected, plus rejected works that are still
     * actionable, over the same filter the openable work list uses. Example: total 10, completed
     * 3, rejected 2, rejected actionable 1 gives 6.
     */
    public int getPendingCount(long workSpecId) {
        WorkMetrics workMetrics = WorkMetrics.load(context, Long.valueOf(workSpecId), buildWorksFilter(Long.valueOf(workSpecId), true), null);
        return workMetrics.getTotal() - workMetrics.getCompleted() - workMetrics.getRejected() + workMetrics.getRejectedActionable();
    }

    /**
     * Counts distinct non-temporary works of a spec that have something left to sync: a dirty
     * work, invitation or assignment, a dirty status or dirty history without a form, or one with
     * a non-draft form that is dirty. The forms join follows only dirty histories, so the status
     * branches also read a dirty history's form. COUNT(DISTINCT) removes the repeats the LEFT
     * JOINs produce.
     */
    public int countDirtyWorksForSpec(Long workSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(DISTINCT w._id) AS count FROM works w LEFT JOIN work_action_invitations wai ON w._id = wai.local_work_id LEFT JOIN work_action_assignments waa ON w._id = waa.work_id LEFT JOIN work_statuses ws ON w._id = ws.local_work_id LEFT JOIN work_status_histories wsh ON w._id = wsh.local_work_id AND wsh.dirty = 'true' LEFT JOIN forms f ON wsh.local_form_id = f._id WHERE w.temporary = 'false' AND ((w.dirty = 'true' OR wai.dirty = 'true' OR waa.dirty = 'true') OR ( ws.dirty = 'true' AND ws.local_form_id IS NULL) OR ( ws.local_form_id IS NOT NULL AND ( f.draft = 'false' OR f.draft IS NULL) AND ( ws.dirty = 'true' OR f.dirty = 'true')) OR ( wsh.dirty = 'true' AND wsh.local_form_id IS NULL) OR (wsh.local_form_id IS NOT NULL AND (f.draft = 'false' OR f.draft IS NULL) AND (wsh.dirty = 'true' OR f.dirty = 'true'))) AND w.work_spec_id = "
                    + workSpecId, null);
            if (!cursor.moveToNext()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the single earliest work that starts at or after now and is not completed, as a Job,
     * or null when there is none.
     */
    public Job getNextUpcomingWork() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        FormDao formDao = FormDao.getInstance(context);
        Cursor cursor = null;
        Job job;
        try {
            String where = "starts >= '" + DateUtils2.now() + "'  AND (completed IS NULL OR completed = 'false')";
            cursor = cache.query("(" + DatabaseMigrator.getWorkFormFieldsViewQuery(null,
                            SettingsCache.getInstance(context).getString("employeeUnderId")) + ") AS work_form_fields_view",
                    EffortProvider.WorksContract.VIEW_PROJECTION, where, null, null, null, "starts ASC", "1");
            if (cursor.moveToNext()) {
                job = new Job();
                Long formSpecId;
                // Columns are read by position in the view projection: 0 id, 1 form spec id, 11
                // starts, 13 ends, 17 customer id. Reordering that projection changes what lands
                // in each Job field.
                if (cursor.isNull(1)) {
                    formSpecId = null;
                } else {
                    formSpecId = cursor.getLong(1);
                }
                job.setFormSpecId(formSpecId);
                job.setId(cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0)));
                job.setStarts(cursor.isNull(11) ? null : DateUtils2.parseDate(cursor.getString(11)));
                job.setEnds(cursor.isNull(13) ? null : DateUtils2.parseDate(cursor.getString(13)));
                job.setCustomerId(!cursor.isNull(17) ? Long.valueOf(cursor.getLong(17)) : null);
                String name = FormSpecDao.getInstance(context).getTitleForId(formSpecId);
                // A spec without a title gives an empty title rather than null.
                job.setTitle(TextUtils.isEmpty(name) ? "" : name);
            } else {
                job = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return job;
    }

    /**
     * Returns null when the row is missing or its end is NULL; otherwise the end text parsed by
     * DateUtils2.
     */
    public Date getEndsDate(DatabaseWrapper cache, Long workId) {
        Date ends = null;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT ends FROM work_form_fields_view WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            if (!cursor.isNull(0)) {
                ends = DateUtils2.parseDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ends;
    }

    public Long getWorkSpecIdOf(Long workId) {
        return getWorkSpecId(CacheManager.getInstance(context).getCache(), workId);
    }

    /**
     * Returns null when the row is missing or its start is NULL; otherwise the start text parsed
     * by DateUtils2.
     */
    public Date getStartsDate(DatabaseWrapper cache, Long workId) {
        Date starts = null;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT starts FROM work_form_fields_view WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            if (!cursor.isNull(0)) {
                starts = DateUtils2.parseDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return starts;
    }

    /**
     * Maps each manager-only spec that has at least one work to its comma-separated eligible
     * employee ids, the map shape that the cleanup and not-assigned methods take.
     */
    public HashMap<Long, String> getVisibleSpecEmployees() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        HashMap<Long, String> workSpecEmployees = new HashMap<>();
        Cursor cursor = cache.rawQuery(" SELECT DISTINCT wsp._id, wsp. eligible_employeeids_work_sync FROM works JOIN work_specs wsp ON ( works.work_spec_id =  wsp._id ) WHERE wsp.visible_only_manager_works = 'true'",
                null);
        while (cursor.moveToNext()) {
            workSpecEmployees.put(cursor.getLong(0), cursor.getString(1));
        }
        cursor.close();
        return workSpecEmployees;
    }

    /**
     * True when the work exists and work_sharing is 'true'.
     */
    public boolean isSharedWork(long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = " + localId + " AND work_sharing = 'true'",
                    null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts view rows within 5 km: the stored distance in metres divided by 1000. Example: 4200
     * gives 4.2 and counts, while 5200 does not, and a NULL distance never counts. Only works
     * without a pending invitation, whose action invitations are all accepted or absent, are
     * counted.
     */
    public int countNearbyWorks() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.query("(" + DatabaseMigrator.getWorkFormFieldsViewQuery(null, SettingsCache.getInstance(context).getString("employeeUnderId"))
                            + ") AS work_form_fields_view", EffortProvider.WorksContract.VIEW_PROJECTION,
                    new StringBuilder().append("distance/1000 <= 5.0")
                            .append(" AND (invitation_state = 2 OR invitation_state = 0 OR invitation_state IS NULL) AND ((accepted_action_invitations = active_action_invitations) OR (total_action_invitations = 0))")
                            .toString(), null, null, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as findLocalIdByRemoteId, on the given handle.
     */
    public Long findLocalIdByRemoteIdIn(DatabaseWrapper cache, Long remoteId) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT _id FROM works WHERE remote_id = " + remoteId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the server ids of works whose customer column equals this id, joined with commas.
     */
    public String getCustomerWorkIds(Long customerId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.query("work_form_fields_view", new String[]{"_id"},
                    "customer IS NOT NULL AND customer = '" + customerId + "'", null, null, null, null);
            while (cursor.moveToNext()) {
                workIds.add(getRemoteIdForLocal(Long.valueOf(cursor.getLong(0))));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", workIds);
    }

    /**
     * True when some work on this form is shared.
     */
    public boolean isSharedWorkForm(long localFormId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE local_form_id = " + localFormId
                    + " AND work_sharing = 'true'", null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same filter as countNearbyWorks, but returns the open cursor; the caller must close it.
     */
    public Cursor queryNearbyWorks() {
        return CacheManager.getInstance(context).getCache()
                .query("(" + DatabaseMigrator.getWorkFormFieldsViewQuery(null, SettingsCache.getInstance(context).getString("employeeUnderId"))
                                + ") AS work_form_fields_view",
                        EffortProvider.WorksContract.VIEW_PROJECTION,
                        new StringBuilder().append("distance/1000 <= 5.0")
                                .append(" AND (invitation_state = 2 OR invitation_state = 0 OR invitation_state IS NULL) AND ((accepted_action_invitations = active_action_invitations) OR (total_action_invitations = 0))")
                                .toString(), null, null, null, null);
    }

    /**
     * Local form id of a work on the default cache.
     */
    public Long getFormId(Long localId) {
        return getLocalFormId(CacheManager.getInstance(context).getCache(), localId);
    }

    /**
     * Returns the sharing list of a shared work, and null when the work is missing or not shared.
     */
    public String getSharingEmpIds(long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT work_sharing_emp_ids FROM works WHERE _id = " + localId + " AND work_sharing = 'true'",
                    null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * End text converted by DateUtils2.convertDate; null when the row is missing or the end is
     * NULL.
     */
    public String getEndsString(DatabaseWrapper cache, Long workId) {
        String ends = null;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT ends FROM work_form_fields_view WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            if (!cursor.isNull(0)) {
                ends = DateUtils2.convertDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ends;
    }

    /**
     * Start text converted by DateUtils2.convertDate; null when the row is missing or the start is
     * NULL.
     */
    public String getStartsValue(DatabaseWrapper cache, Long workId) {
        String starts = null;
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT starts FROM work_form_fields_view WHERE _id = " + workId, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            if (!cursor.isNull(0)) {
                starts = DateUtils2.convertDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return starts;
    }

    /**
     * Lists, as strings, the ids of works whose parent, by server or local id, is also stored
     * locally.
     */
    public List<String> getSubTaskIds() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List subTaskList;
        try {
            cursor = cache.rawQuery("SELECT _id FROM works WHERE (sub_task_parent_work_id IS NOT NULL AND sub_task_parent_work_id IN (SELECT remote_id FROM works)) OR (sub_task_parent_work_local_id IS NOT NULL AND sub_task_parent_work_local_id IN (SELECT _id FROM works))",
                    null);
            subTaskList = new ArrayList<>();
            while (cursor.moveToNext()) {
                subTaskList.add("" + cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subTaskList;
    }

    /**
     * True when the view marks the work as rejected or completed.
     */
    public boolean isRejectedOrCompleted(long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT count (_id) as count FROM work_form_fields_view WHERE _id = " + localId
                    + " AND (rejected = 'true' OR completed = 'true')", null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the work exists and is temporary.
     */
    public boolean isTemporary(Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = " + localId + " AND temporary = 'true'",
                    null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts open, non-rejected works assigned to the employee whose end is before now. The
     * employee id is bound as text, and rows with a NULL end never count.
     */
    public int countOverdue(Long employeeId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String currentTime = DateUtils2.now();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT completed FROM work_form_fields_view WHERE completed = 'false' AND ends < '" + currentTime
                    + "' AND rejected = 'false' AND assigned_to = ?", new String[]{String.valueOf(employeeId)});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For each work that has action invitations, stores 'true' when the current user has
     * actionable invitations on it and 'false' otherwise. buildWorksFilter and countInvitations
     * read this flag. Null ids and works no longer stored are skipped.
     */
    public void refreshInvitationStatus() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        WorkActionInvitationDao workActionInvitationDao = WorkActionInvitationDao.getInstance(context);
        List<Long> workIds = workActionInvitationDao.getDistinctLocalWorkIds();
        if (workIds.isEmpty()) {
            return;
        }
        for (Long localWorkId : workIds) {
            if (localWorkId == null) {
                continue;
            }
            Work work = loadWork(localWorkId);
            if (work == null) {
                continue;
            }
            cache.execSql("UPDATE works SET is_actionable_to_show_work_invitation = '"
                    + !workActionInvitationDao.getActionableInvitations(work).isEmpty() + "' WHERE _id = " + localWorkId);
        }
    }

    /**
     * Counts completed status rows of works assigned to the employee. A work with several
     * completed status rows is counted once per row.
     */
    public int countCompletedByAssignee(Long empId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery(" SELECT COUNT (completed) FROM work_statuses JOIN works ON work_statuses.local_work_id = works._id WHERE completed ='true' AND ( works.assigned_to = "
                    + empId + ")", null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists non-deleted works whose actionability has never been computed (NULL), in the form
     * refreshActionabilityForWorks takes.
     */
    public List<Long> getWorkIdsWithoutActionability() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT DISTINCT _id FROM works WHERE deleted = 'false' AND is_actionable IS NULL ", null);
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Counts rejected works assigned to the employee; the id is bound as text.
     */
    public int countRejected(Long employeeId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT _id FROM work_form_fields_view WHERE rejected = 'true' AND assigned_to = ?",
                    new String[]{String.valueOf(employeeId)});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works whose relevance is still open, once their spec's action specs are on the device
     * (relevance rests on them; before they arrive it stays open and is computed after).
     */
    public List<Long> getWorkIdsWithoutRelevance() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<Long> workIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT DISTINCT _id FROM works WHERE deleted = 'false' AND is_work_relevant IS NULL "
                    + "AND work_spec_id IN (SELECT work_spec_id FROM work_action_specs)", null);
            while (cursor.moveToNext()) {
                workIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    /**
     * Counts open, non-rejected works assigned to the employee that are running now, meaning they
     * started at or before now and end at or after now. A NULL start or end excludes the work.
     */
    public int countActiveFormFields(Long employeeId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        String currentTime = DateUtils2.now();
        String query = "SELECT work_form_fields_view._id FROM work_form_fields_view WHERE (starts <= '" + currentTime
                + "' AND ends >= '" + currentTime + "') AND rejected = 'false' AND completed = 'false' AND assigned_to = ?";
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery(query, new String[]{String.valueOf(employeeId)});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when a non-temporary work has never synced, or a synced work is dirty or tree-dirty.
     * AND binds tighter than OR, so the draft-form test applies only to the synced branch.
     */
    public boolean hasUnsyncedWorks() {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(DISTINCT w._id) AS count FROM works w  LEFT JOIN work_statuses ws ON w._id = ws.local_work_id LEFT JOIN work_status_histories wsh ON w._id = wsh.local_work_id AND wsh.dirty = 'true' LEFT JOIN forms f ON wsh.local_form_id = f._id WHERE (w.remote_id IS NULL AND w. temporary = 'false' )   OR ( w.remote_id IS NOT NULL AND (w. dirty = 'true' OR w. tree_dirty = 'true')) AND ( f.draft = 'false' OR f.draft IS NULL)",
                    null);
            cursor.moveToNext();
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the name column of the view for this work, or null when the work is absent.
     */
    public String getFormFieldName(Long workId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.query("work_form_fields_view", new String[]{"name"}, "_id = '" + workId + "'", null, null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the stored distance, or null when the row is missing or no distance has been set.
     */
    public Float getDistance(Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT distance FROM works WHERE _id = " + localId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getFloat(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Local form id of a work; null when the row is missing or has no form. updateDistance stops
     * when this is null.
     */
    public Long getLocalFormIdOf(Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT local_form_id FROM works WHERE _id = " + localId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Creator of a work, or null when the row is missing or the value is NULL.
     */
    public Long getCreator(Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT created_by FROM works WHERE _id = " + localId, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps each shared work of a spec to its comma-separated sharing list; the map is empty when
     * the spec has no shared works.
     */
    public HashMap<Long, String> getSharedEmpMap(Long workSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        HashMap<Long, String> sharedWorks = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT _id,work_sharing_emp_ids FROM works WHERE work_spec_id = " + workSpecId
                    + " AND work_sharing = 'true'", null);
            while (cursor.moveToNext()) {
                sharedWorks.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sharedWorks;
    }

    /**
     * Returns the server ids of the spec's non-temporary works joined with commas, or null when it
     * has none.
     */
    public String getRemoteIds(Long workSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List remoteIds = new ArrayList<>();
        String noIds = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("works", new String[]{"remote_id"}, "temporary = 'false' AND work_spec_id = " + workSpecId, null,
                    null, null, null);
            while (cursor.moveToNext()) {
                remoteIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remoteIds.size() > 0 ? TextUtils.join(",", remoteIds) : noIds;
    }

    /**
     * Finds the form spec whose unique id matches the action spec's form_spec_unique_id. Returns 0
     * when none matches.
     */
    public Long getFormSpecIdForActionSpec(Long actionSpecId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Log.w("WorksDao", "action spec id " + actionSpecId);
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT  f. _id FROM form_specs f  JOIN work_action_specs w  ON f.unique_id =  w.form_spec_unique_id WHERE  w. _id = "
                    + actionSpecId, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Collects the emp_id of each employee chosen in a type-15 field on this form, and checks
     * whether the current employee id from settings is among them. The lookup is a string
     * comparison, and the settings default is a single space.
     */
    public boolean isEmployeeInFields(Long refFormId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT emp_id FROM employees WHERE _id  IN (SELECT f.local_value FROM fields f  JOIN field_specs fs ON f.field_spec_id = fs._id WHERE f.local_form_id = "
                    + refFormId + " AND fs.type = 15 )", null);
            List empIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                empIds.add(cursor.getString(0));
            }
            return empIds.contains(settingsCache.getString("employeeId", " "));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the work has a local parent link. saveWork copies its remote id down to sub-tasks
     * only when this is false.
     */
    public boolean hasSubTaskParentLocal(Long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE _id = " + localId
                    + " AND sub_task_parent_work_local_id IS NOT NULL ", null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the work with this server id has a non-zero server parent id.
     */
    public boolean hasSubTaskParentRemote(Long remoteId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE sub_task_parent_work_id != 0 AND remote_id = "
                    + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when at least one sub-task under this local parent already has a server id.
     */
    public boolean hasSyncedSubTasks(Long localParentId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE remote_id IS NOT NULL AND sub_task_parent_work_local_id = "
                    + localParentId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
