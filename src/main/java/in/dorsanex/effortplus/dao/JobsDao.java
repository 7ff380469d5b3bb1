/*
 * Keeps the app's local jobs table in step with the server and feeds the calendar, to-do and
 * dashboard screens. saveJob merges an incoming job by first inserting it and then updating the
 * row that matches by local or remote id. The sync side reads unsynced, dirty and tree-dirty jobs.
 * deleteJob clears a job's notes, history, form mappings and calendar event before removing its
 * row. Several cursor builders join jobs with holidays, leaves, routes, works and day plans into
 * one eight-column shape, tagged by a type code and an id offset so rows from different tables
 * never share an _id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseMigrator;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One process-wide instance holds the application context. Methods that write the jobs table are
 * synchronized on it and mostly take the database from getCacheAlternate. The query methods read
 * through getCache.
 */
public class JobsDao {

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static JobsDao instance;
    private Context context;

    private JobsDao(Context context) {
        this.context = context;
    }

    /**
     * Only the context of the first call is kept. Contexts passed on later calls are ignored,
     * because the existing instance is returned.
     */
    public static synchronized JobsDao getInstance(Context context) {
        if (instance == null) {
            instance = new JobsDao(context);
        }
        return instance;
    }

    /**
     * Returns 1 when a new row was inserted, or when nothing matched and nothing was written. It
     * returns the updated row count when an existing row was merged, and that count can be 0 if
     * the strict guard blocks the update. Note that the passed job is changed in place: its ids,
     * creation and modification times, and its local id on insert.
     */
    public synchronized int saveJob(final Job job, final String managerRemoteId) {
        int result;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Date now = new Date();

        // With a non-empty managerRemoteId, updates only touch rows whose local_modification_time
        // sorts before that value. For example, with managerRemoteId "2024-05-01 10:00:00", a row
        // modified at "2024-05-01 11:00:00" is left alone and the update returns 0.
        String strictQueryPart = "";
        if (!TextUtils.isEmpty(managerRemoteId)) {
            strictQueryPart = " AND local_modification_time < '" + managerRemoteId + "'";
        }

        // Jobs arriving with only server ids get their local customer and form ids filled in here.
        // This happens before toContentValues, so the stored row links to local records.
        if (job.getLocalCustomerId() == null && job.getRemoteCustomerId() != null) {
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            Long localId = customerRepository.getLocalIdByRemoteId(job.getRemoteCustomerId());
            job.setLocalCustomerId(localId);
        }
        if (job.getLocalFormId() == null && job.getRemoteFormId() != null) {
            FormDao formDao = FormDao.getInstance(context);
            Long localId = formDao.getLocalIdFromRemoteId(job.getRemoteFormId());
            job.setLocalFormId(localId);
        }

        // The caller's creation time is saved before being overwritten with now. A brand-new row
        // gets now, while an update restores the given value or falls back to the existing row's.
        final Date givenCreationTime = job.getLocalCreationTime();
        job.setLocalCreationTime(now);
        job.setLocalModificationTime(now);

        SettingsCache settingsCache = SettingsCache.getInstance(context);
        settingsCache.getInt("reminderMinutes", 60);

        // CONFLICT_IGNORE makes an id clash leave the existing row untouched. An id of -1 is then
        // read as "not inserted" and sends the job down the update paths.
        long id = db.insertWithConflict("jobs", null, job.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // A returned id different from the job's own local id is also treated as "row already
        // exists", so the job is merged rather than kept as a second row.
        if (id == -1 || (job.getLocalId() != null && !AppUtils.areEqual(job.getLocalId(), id))) {
            // The local id is tried first, then the remote id. A job matching neither is not
            // written at all.
            if (job.getLocalId() != null && existsById(job.getLocalId())) {
                Job existingJob = getJob(job.getLocalId());
                // The modification time is already now from before the insert; a detected change
                // only moves it forward to the current instant.
                if (hasChanged(job, existingJob)) {
                    job.setLocalModificationTime(new Date());
                }
                // The creation time of an update comes from the caller, or from the stored row
                // when the caller gave none, never from the insert attempt.
                job.setLocalCreationTime(givenCreationTime);
                if (job.getLocalCreationTime() == null) {
                    job.setLocalCreationTime(existingJob.getLocalCreationTime());
                }
                // A notification is raised only for a job explicitly marked non-temporary whose
                // cached flag is null or false. A temporary job, or one with a null temporary
                // flag, never notifies.
                if (job.isTemporary() != null && !job.isTemporary() && (job.isCached() == null || (job.isCached() != null && !job.isCached()))) {
                    AppUtils.notifyJob(context.getContentResolver(), job);
                }
                // Matches by local id, plus the strict guard when one was built.
                result = db.update("jobs", job.toContentValues(null), "_id = " + job.getLocalId() + strictQueryPart, null);
            } else if (job.getRemoteId() != null && existsByRemoteId(job.getRemoteId())) {
                Job existingJob = getJobByRemoteId(job.getRemoteId());
                if (hasChanged(job, existingJob)) {
                    job.setLocalModificationTime(new Date());
                }
                job.setLocalCreationTime(givenCreationTime);
                if (job.getLocalCreationTime() == null) {
                    job.setLocalCreationTime(existingJob.getLocalCreationTime());
                }
                if (job.getLocalModificationTime() == null) {
                    job.setLocalModificationTime(existingJob.getLocalModificationTime());
                }
                if (job.isTemporary() != null && !job.isTemporary() && (job.isCached() == null || (job.isCached() != null && !job.isCached()))) {
                    AppUtils.notifyJob(context.getContentResolver(), job);
                }
                // The same merge keyed on remote_id, used for server jobs that have no local id
                // yet.
                result = db.update("jobs", job.toContentValues(null), "remote_id = " + job.getRemoteId() + strictQueryPart, null);
            } else {
                // Nothing matched, so the insert was ignored for another reason; this still counts
                // as success.
                result = 1;
            }
        } else {
            // A real insert: the generated row id becomes the job's local id.
            job.setLocalId(id);
            if (job.isTemporary() != null && !job.isTemporary() && (job.isCached() == null || (job.isCached() != null && !job.isCached()))) {
                AppUtils.notifyJob(context.getContentResolver(), job);
            }
            result = 1;
        }

        return result;
    }

    /**
     * Sums the number of rows of every calendar category shown in the settings that fall in the
     * half-open range [rangeStart, rangeEnd). Each category is compared on its own start column.
     */
    public int countCalendarItems(String rangeStart, String rangeEnd) {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            boolean showJobs = settingsCache.getBoolean("showCalendarJobs", true);
            boolean showWorks = settingsCache.getBoolean("showCalendarWorks", true);
            boolean showDayPlans = settingsCache.getBoolean("showCalendarDayPlans", true);
            boolean showRoutePlans = settingsCache.getBoolean("showCalendarRoutePlans", true);
            boolean showLeaves = settingsCache.getBoolean("showCalendarLeaves", true);
            boolean showHolidays = settingsCache.getBoolean("showCalendarHolidays", true);
            boolean showSpecialWorkingDays = settingsCache.getBoolean("showCalendarSpecialWorkingDays", true);

            // The work view query is built before the all-hidden check, so it is built even when
            // the method then returns 0.
            String workFormFieldsSubquery = DatabaseMigrator.getWorkFormFieldsViewQuery(null, settingsCache.getString("employeeUnderId"));

            // With every category switched off there is nothing to sum, and the SELECT below would
            // have no expression.
            if (!showJobs && !showWorks && !showDayPlans && !showRoutePlans && !showLeaves && !showHolidays && !showSpecialWorkingDays) {
                return 0;
            }

            // A null employee id is concatenated as the SQL word null. The "emp_id = null" test
            // then matches nothing, so only leaves with no employee are counted.
            Long currentEmployeeId = settingsCache.getLongOrNull("employeeId");
            String jobsCount = "(SELECT COUNT(*) FROM jobs WHERE temporary = 'false' AND start_time >= '" + rangeStart +
                    "' AND start_time < '" + rangeEnd + "')";
            String holidaysCount = "(SELECT COUNT(_id) FROM holidays WHERE start_time >= '" + rangeStart +
                    "' AND start_time < '" + rangeEnd + "')";
            // Day plan dates are converted with datetime(date,'utc') so they compare against the
            // same UTC range strings as the other tables.
            String dayPlansCount = "(SELECT COUNT(*) FROM day_planners" +
                    " WHERE (deleted IS NULL OR deleted = 'false') AND datetime(date,'utc') >= '" + rangeStart +
                    "' AND datetime(date,'utc') < '" + rangeEnd + "')";
            String routePlansCount = "(SELECT COUNT(_id) FROM assigned_routes WHERE deleted != 'true' AND start_date >= '" + rangeStart +
                    "' AND start_date < '" + rangeEnd + "')";
            String specialWorkingDaysCount = "(SELECT COUNT(*) FROM special_working_days WHERE date >= '" + rangeStart +
                    "' AND date < '" + rangeEnd + "')";
            String workFormFieldsCount = "(SELECT COUNT(*) FROM (" + workFormFieldsSubquery + ") AS work_form_fields_view " +
                    "WHERE display_time >= '" + rangeStart + "' AND display_time < '" + rangeEnd + "')";
            // Counts non-deleted leaves of the current employee plus leaves with no employee set.
            String leavesCount = "(SELECT COUNT(*) FROM leaves LEFT JOIN leave_status ON leaves.status = leave_status._id" +
                    " WHERE deleted = 'false'" +
                    " AND (emp_id = " + currentEmployeeId + " OR emp_id IS NULL)" +
                    " AND start_time >= '" + rangeStart + "'" +
                    " AND start_time < '" + rangeEnd + "')";

            // Joins the chosen scalar subqueries with " + ". For example, with only jobs and
            // leaves shown, the SQL becomes "SELECT (jobs count) + (leaves count) AS totalCount".
            String totalCountSql = "";
            if (showJobs) {
                totalCountSql = jobsCount;
            }
            if (showHolidays) {
                totalCountSql = !TextUtils.isEmpty(totalCountSql) ? totalCountSql + " + " + holidaysCount : holidaysCount;
            }
            if (showDayPlans) {
                totalCountSql = !TextUtils.isEmpty(totalCountSql) ? totalCountSql + " + " + dayPlansCount : dayPlansCount;
            }
            if (showWorks) {
                totalCountSql = !TextUtils.isEmpty(totalCountSql) ? totalCountSql + " + " + workFormFieldsCount : workFormFieldsCount;
            }
            if (showLeaves) {
                totalCountSql = !TextUtils.isEmpty(totalCountSql) ? totalCountSql + " + " + leavesCount : leavesCount;
            }
            if (showRoutePlans) {
                totalCountSql = !TextUtils.isEmpty(totalCountSql) ? totalCountSql + " + " + routePlansCount : routePlansCount;
            }
            if (showSpecialWorkingDays) {
                totalCountSql = !TextUtils.isEmpty(totalCountSql) ? totalCountSql + " + " + specialWorkingDaysCount : specialWorkingDaysCount;
            }

            // A SELECT without FROM returns one row, so the moveToNext fallback only guards an
            // empty cursor.
            cursor = db.rawQuery("SELECT " + totalCountSql + " AS totalCount ", null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The rows countCalendarItems counts, in the eight columns of queryCalendarItems (type codes:
     * 1 job, 2 holiday, 3 special working day, 4 leave, 5 route, 6 work, 7 day plan; ids offset
     * by type times 1000000000000000), oldest first. Null when every category is hidden; the
     * caller closes the cursor.
     */
    public Cursor queryCalendarRange(String rangeStart, String rangeEnd) {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        // Each part's SQL already ends with its column name. This pattern adds ">= ?" and then
        // repeats the column through %s for "< ?". For example, "start_time" + format gives
        // "start_time >= ? AND start_time < ?".
        String range = " >= ? AND %s < ?";
        String[][] parts = {
                {"showCalendarJobs", "SELECT _id + 1000000000000000 AS _id, 1 AS type, title, description, '' AS extra_info, start_time, end_time, tree_dirty FROM jobs WHERE temporary = 'false' AND start_time" + String.format(range, "start_time")},
                {"showCalendarHolidays", "SELECT _id + 2000000000000000, 2, title, description, '', start_time, end_time, 'false' FROM holidays WHERE start_time" + String.format(range, "start_time")},
                {"showCalendarSpecialWorkingDays", "SELECT _id + 3000000000000000, 3, title, description, '', date, date, 'false' FROM special_working_days WHERE date" + String.format(range, "date")},
                {"showCalendarLeaves", "SELECT leaves._id + 4000000000000000, 4, 'Leave: ' || IFNULL(leave_status.name, ''), '', '', start_time, end_time, 'false' FROM leaves LEFT JOIN leave_status ON leaves.status = leave_status._id WHERE deleted = 'false' AND start_time" + String.format(range, "start_time") + " AND (emp_id = ? OR emp_id IS NULL)", String.valueOf(settingsCache.getLongOrNull("employeeId"))},
                {"showCalendarRoutePlans", "SELECT _id + 5000000000000000, 5, route_name, '', '', start_date, end_date, 'false' FROM assigned_routes WHERE deleted != 'true' AND start_date" + String.format(range, "start_date")},
                {"showCalendarWorks", "SELECT _id + 6000000000000000, 6, name, '', customer, display_time, ends, 'false' FROM (" + DatabaseMigrator.getWorkFormFieldsViewQuery(null, settingsCache.getString("employeeUnderId")) + ") AS work_form_fields_view WHERE display_time" + String.format(range, "display_time")},
                {"showCalendarDayPlans", "SELECT _id + 7000000000000000, 7, 'Day plan', '', '', datetime(date,'utc'), datetime(date,'+1 day','utc'), 'false' FROM day_planners WHERE (deleted IS NULL OR deleted = 'false') AND datetime(date,'utc')" + String.format(range, "datetime(date,'utc')")}};
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<>();
        // The argument list must follow the order of placeholders. Every shown part adds start and
        // end, and a part with a third entry adds that value last.
        for (String[] part : parts) {
            if (!settingsCache.getBoolean(part[0], true)) continue;
            if (sql.length() > 0) sql.append(" UNION ALL ");
            sql.append(part[1]);
            args.add(rangeStart);
            args.add(rangeEnd);
            // Only the leaves part has a third entry, the employee id. Its "emp_id = ?" comes
            // after the range in that part's SQL, so it is added last.
            if (part.length > 2) args.add(part[2]);
        }
        if (sql.length() == 0) return null;
        // ORDER BY 6 sorts by the sixth column, the start time, because the union's columns carry
        // different names in each SELECT.
        return CacheManager.getInstance(context).getCache().rawQuery(sql + " ORDER BY 6", args.toArray(new String[0]));
    }

    /**
     * Counts non-temporary jobs created strictly after the given date, formatted by DateUtils2 for
     * the text comparison.
     */
    public int countCreatedSince(Date date) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String dateString = DateUtils2.formatDate(date);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) FROM jobs WHERE temporary = 'false' AND local_creation_time > ?", new String[]{dateString});
            // COUNT always yields one row, so the result of moveToNext is not checked.
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Cursor queryCalendarItems(Cursor todoItems) {

        SettingsCache settingsCache = SettingsCache.getInstance(context);
        boolean isJobLabelChecked = settingsCache.getBoolean("label_job_visibility", true);
        boolean isJobFilterChecked = settingsCache.getBoolean("viewJob", true);
        boolean isRouteFilterSelected = settingsCache.getBoolean("viewRoute", true);
        boolean isRouteLabelChecked = settingsCache.getBoolean("label_route_visibility", true);
        boolean isCompletedItemsChecked = settingsCache.getBoolean("showCompletedItemsForTodoMenu", true);

        String notJobColumnQueryPart = "";
        String notRouteColumnQueryPart = "";
        String notWorkColumnQueryPart = "";
        // When completed items are hidden, each category gets its own "not completed" test: jobs
        // and works use a completed flag, routes an empty completion_time.
        if (!isCompletedItemsChecked) {
            notJobColumnQueryPart = " AND (jobs.completed IS NULL OR jobs.completed = 'false')";
            notRouteColumnQueryPart = " AND (completion_time IS NULL OR completion_time = '')";
            notWorkColumnQueryPart = " AND (work_form_fields_view.completed IS NULL OR work_form_fields_view.completed = 'false')";
        }

        // Both bounds are logged as the start of today and the start of tomorrow in UTC. They are
        // the window every branch below tests against.
        String startOfToday = DateUtils2.formatDayStart(0);
        String startOfTomorrow = DateUtils2.formatDayStart(-1);
        DateUtils2.now();
        Log.d("JobsDao", "Beginning of today in UTC: " + startOfToday);
        Log.d("JobsDao", "Beginning of tomorrow in UTC: " + startOfTomorrow);
        List<String> workIds = new ArrayList<>();
        // Column 1 of a to-do row is the type code and column 0 its offset id. Type 6 rows are
        // works.
        while (todoItems.moveToNext()) {
            int itemType = todoItems.getInt(1);
            if (itemType == 6) {
                Long workId = todoItems.getLong(0);
                // Removes the work offset to get the work's own id. For example, 6000000000000042
                // becomes 42.
                workId -= 6000000000000000L;
                workIds.add(workId + "");
            }
        }
        String workIdsWhereClause = "";
        // Works already in the to-do cursor are excluded here. Without this, a work listed as
        // overdue would also appear as today's item.
        if (workIds.size() > 0) {
            workIdsWhereClause = " AND work_form_fields_view._id NOT IN (" + TextUtils.join(",", workIds) + ")";
        }

        WorksDao worksDao = WorksDao.getInstance(context);
        WorkStatusDao.getInstance(context);
        WorkStatusHistoryStore.getInstance(context);
        // Sub-task ids from WorksDao are excluded from the works branch as well.
        List<String> activeWorkIds = worksDao.getSubTaskIds();
        String subTaskIds = "";
        if (activeWorkIds != null && activeWorkIds.size() > 0) {
            subTaskIds = " AND work_form_fields_view._id NOT IN (" + TextUtils.join(",", activeWorkIds) + ")";
        }

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        String workFormFieldsSubquery = DatabaseMigrator.getWorkFormFieldsViewQuery(null, settingsCache.getString("employeeUnderId"));

        // A job counts as today's when it starts inside the window, spans the whole window, or
        // starts and ends inside it. A job that started yesterday and ends today at noon matches
        // none of the three.
        String jobsQuery = "SELECT jobs._id + 1000000000000000 AS _id, 1 AS type, title, description, '' AS extra_info, start_time, end_time, tree_dirty " +
                "FROM jobs " +
                "WHERE temporary = 'false'" +
                " AND ((start_time >= '" + startOfToday + "' AND start_time <= '" + startOfTomorrow + "')" +
                " OR (start_time < '" + startOfToday + "' AND end_time > '" + startOfTomorrow + "') " +
                "OR (start_time >= '" + startOfToday + "' AND end_time <= '" + startOfTomorrow + "'))" + notJobColumnQueryPart;

        // Routes use the same three overlap tests on start_date and end_date. Their fourth column
        // is duration rather than a description.
        String routesQuery = "SELECT _id + 5000000000000000 AS _id, 5 AS type, route_name, duration, '' AS extra_info, start_date, end_date, 'false' AS tree_dirty " +
                "FROM assigned_routes " +
                "WHERE deleted != 'true' " +
                " AND ((start_date >= '" + startOfToday + "' AND start_date <= '" + startOfTomorrow + "') " +
                "OR (start_date < '" + startOfToday + "' AND end_date > '" + startOfTomorrow + "') " +
                "OR (start_date >= '" + startOfToday + "' AND end_date <= '" + startOfTomorrow + "'))" + notRouteColumnQueryPart;

        // This string starts with its own " UNION ", so it is appended straight after the day plan
        // query without another separator.
        String workFormFieldsQuery = " UNION " +
                "SELECT work_form_fields_view._id + 6000000000000000 AS _id, 6 AS type, work_form_fields_view.name, '' AS description, work_form_fields_view.customer AS extra_info, display_time AS start_time, ends AS end_time, 'false' AS tree_dirty " +
                "FROM (" + workFormFieldsSubquery + ") AS work_form_fields_view " +
                "WHERE (display_time < '" + startOfTomorrow + "' AND (ends IS NULL OR ends >= '" + startOfToday + "') AND " +
                worksDao.buildWorksFilter(null, false) +
                notWorkColumnQueryPart +
                workIdsWhereClause +
                subTaskIds +
                ")";

        // Always part of the query: the jobs and routes parts end in " UNION ", so a SELECT must
        // always follow them. Day plans span from their date to one day later, in UTC.
        String dayPlanQuery = "SELECT _id" +
                " + 7000000000000000 AS _id" +
                ", 7 AS type" +
                ", 'Day plan' AS title" +
                ", '', '' AS extra_info" +
                ", datetime(date,'utc') AS start_time" +
                ", datetime(date,'+1 day','utc') AS end_time" +
                ", 'false' AS tree_dirty" +
                " FROM day_planners" +
                " WHERE (deleted IS NULL OR deleted = 'false')" +
                " AND (( datetime(date,'utc') >= '" + startOfToday + "' AND  datetime(date,'utc') < '" + startOfTomorrow + "')" +
                " OR (datetime(date,'utc') < '" + startOfToday + "' AND datetime(date,'+1 day','utc') > '" + startOfTomorrow + "')" +
                " OR (datetime(date,'utc') >= '" + startOfToday + "' AND datetime(date,'+1 day','utc') <= '" + startOfTomorrow + "'))";

        // Jobs and works are both governed by the job filter and label settings; routes by the
        // route ones. UNION, not UNION ALL, also drops exact duplicate rows.
        String query = "";
        if (isJobFilterChecked && isJobLabelChecked) {
            query += jobsQuery;
            query += " UNION ";
        }
        if (isRouteFilterSelected && isRouteLabelChecked) {
            query += routesQuery;
            query += " UNION ";
        }
        query += dayPlanQuery;
        if (isJobFilterChecked && isJobLabelChecked) {
            query += workFormFieldsQuery;
        }
        // start_time resolves to the first SELECT's column names, and every possible first SELECT
        // names its sixth column start_time.
        query += " ORDER BY start_time DESC";

        return db.rawQuery(query, null);
    }

    /**
     * Reads one job by local id from the given database. It returns null when no row has that id.
     */
    public Job readJob(DatabaseWrapper db, long localId) {
        Job job = null;
        Cursor jobCursor = null;
        try {
            jobCursor = db.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, "_id = " + localId, null, null, null, null);
            if (jobCursor.moveToNext()) {
                job = new Job();
                job.readFromCursor(jobCursor, context);
            }

        } finally {
            if (jobCursor != null) {
                jobCursor.close();
            }
        }
        return job;
    }

    /**
     * Returns null both when no job has the remote id and when the stored _id is null.
     */
    public Long getLocalIdByRemoteId(Long remoteId) {
        Long localId = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM jobs WHERE remote_id = " + remoteId, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    localId = cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localId;
    }


    /**
     * Returns null for a null filter and an empty string when no criterion is set. Otherwise it
     * returns the conditions joined with AND. For example, title "ab" and priority 2 give "title
     * LIKE '%ab%'  AND priority = 2 ".
     */
    public String buildFilterClause(Job jobFilter) {
        if (jobFilter == null) {
            return null;
        }
        String result = "";
        SettingsCache.getInstance(context);
        if (!TextUtils.isEmpty(jobFilter.getTitle())) {
            // Quotes are doubled so the title cannot break out of the LIKE literal.
            result += "title LIKE '%" + jobFilter.getTitle().replace("'", "''") + "%' ";
        }
        // A job type id of -1 or 0 is treated as "any type" and adds no condition.
        if (jobFilter.getJobTypeId() != null && jobFilter.getJobTypeId() != -1 && jobFilter.getJobTypeId() != 0) {
            result += ((!TextUtils.isEmpty(result) ? " AND " : "") + "job_type_id = " + jobFilter.getJobTypeId() + " ");
        }
        // Priority 0 means no priority filter.
        if (jobFilter.getPriority() != 0) {
            result += (!TextUtils.isEmpty(result) ? " AND " : "") + "priority = " + jobFilter.getPriority() + " ";
        }
        if (jobFilter.getLocalCustomerId() != null) {
            result += ((!TextUtils.isEmpty(result) ? " AND " : "") + "local_customer_id = " + jobFilter.getLocalCustomerId() + " ");
        }
        // The time range is applied only when both ends are set. Both bounds are exclusive.
        if (jobFilter.getStartTime() != null && jobFilter.getEndTime() != null) {
            String startString = DateUtils2.formatDate(jobFilter.getStartTime());
            String endString = DateUtils2.formatDate(jobFilter.getEndTime());
            result += (TextUtils.isEmpty(result) ? "" : " AND ") + "'" + startString + "' < start_time AND "
                    + "start_time < '" + endString + "'";
        }
        return result;
    }

    /**
     * Returns the incomplete jobs that lie entirely inside the working-hour window. The list is
     * empty, never null, when the window is null or nothing matches.
     */
    public List<Job> getJobsInRange(WorkingHour workingHour) {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        List<Job> jobsInRange = new ArrayList<>();
        if (workingHour != null) {
            Cursor cursor = null;
            try {
                cursor = databaseWrapper.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, "start_time >= ? AND end_time <= ? AND completed = ?", new String[]{DateUtils2.formatDate(workingHour.getStartTime()), DateUtils2.formatDate(workingHour.getEndTime()), "false"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    jobsInRange = new ArrayList<>(cursor.getCount());
                    do {
                        Job job = new Job();
                        job.readFromCursor(cursor, context);
                        jobsInRange.add(job);
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return jobsInRange;
    }

    /**
     * Returns non-temporary jobs never sent to the server and created at or before managerLocalId,
     * oldest first. It returns null, not an empty list, when there are none.
     */
    public List<Job> getUnsyncedJobs(String managerLocalId) {
        List<Job> list = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, "remote_id IS NULL"
                    + " AND temporary = 'false'"
                    + " AND local_creation_time <='" + managerLocalId + "'", null, null, null, "local_creation_time");
            if (cursor.getCount() > 0) {
                list = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Job job = new Job();
                job.readFromCursor(cursor, context);
                list.add(job);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * For every temporary job, its forms and temporary history rows are removed before deleteJob
     * clears the rest and the row itself.
     */
    public synchronized void deleteTemporaryJobs() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Cursor formCursor = db.query("jobs", new String[]{"_id"}, "temporary = 'true'", null, null, null, null);

        FormDao formDao = FormDao.getInstance(context);
        JobHistoryDao jobHistoryDao = JobHistoryDao.getInstance(context);
        while (formCursor.moveToNext()) {
            long localJobId = formCursor.getLong(0);
            formDao.deleteTemporaryJobForms(localJobId);
            jobHistoryDao.deleteTemporaryByJob(localJobId, "Deleting temporary job");
            deleteJob(formCursor.getLong(0), "Deleting temporary job");
        }
        formCursor.close();
    }

    /**
     * Only the distance column changes. The dirty flag and modification time are left alone, so
     * this edit alone does not mark the job for sync.
     */
    public synchronized void updateDistance(float distance, long jobId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.execSql("UPDATE jobs SET distance = " + distance + " WHERE _id = " + jobId);
    }

    /**
     * Sets dirty to "true" and bumps local_modification_time. Once the job has a remote id,
     * getDirtyJobs and hasUnsyncedJobs then pick it up.
     */
    public synchronized void updateJobState(long jobId, int jobStateId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues jobValues = new ContentValues();
        jobValues.put("job_state_id", jobStateId);
        jobValues.put("dirty", Boolean.TRUE.toString());
        jobValues.put("local_modification_time", DateUtils2.now());
        db.update("jobs", jobValues, "_id = " + jobId, null);
    }

    /**
     * Only the event link changes; no dirty flag or timestamp is touched.
     */
    public synchronized void updateAndroidEventId(long jobId, Long androidEventId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues jobValues = new ContentValues();
        jobValues.put("android_event_id", "" + androidEventId);
        db.update("jobs", jobValues, "_id = " + jobId, null);
    }

    /**
     * Does nothing for an unknown id. Notes, history, form mappings and any device calendar event
     * are removed first, then the row.
     */
    public synchronized void deleteJob(long localId, String reason) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Job job = getJob(localId);
        if (job == null) {
            return;
        }
        NoteDao noteDao = NoteDao.getInstance(context);
        noteDao.deleteNotesForJob(localId);
        JobHistoryDao jobHistoryDao = JobHistoryDao.getInstance(context);
        jobHistoryDao.deleteByJob(localId, "Deleting job history because job is deleted");
        JobFormMappingDao jobMappingDao = JobFormMappingDao.getInstance(context);
        jobMappingDao.deleteByJob(localId, "Deleting because job got deleted");
        if (job.getAndroidEventId() != null) {
            AppUtils.deleteCalendarEvent(context.getContentResolver(), job.getAndroidEventId());
        }
        // The remote id is read before the row is deleted, since the deletion log needs it and it
        // cannot be read afterwards.
        Long remoteId = getRemoteIdByLocalId(localId);
        int count = db.delete("jobs", "_id = ?", new String[]{localId + ""});
        // The deletion is logged only when a row was actually removed.
        if (count > 0) {
            AppUtils.logDeletion(context, "Jobs Deletion", localId, remoteId, reason);
        }
    }

    /**
     * Check-in also marks the job completed (and dirty, for sync), and both use the same timestamp. A check-in location
     * is linked only when the job has a positive customer id that equals the checkInCustomer
     * setting.
     */
    public synchronized void checkIn(long jobId, String note, boolean isCheckOutSelected) {
        // The job is read, changed and written back whole through toContentValues. A missing job
        // is skipped silently.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        CheckInLocationStore checkInLocationStore = CheckInLocationStore.getInstance(context);
        Job job = getJob(jobId);
        if (job == null) {
            return;
        }

        Date checkInTime = new Date();
        job.setLocalModificationTime(checkInTime);
        job.setCompleted(true);
        job.setCheckedIn(true);
        job.setCheckInTime(checkInTime);
        job.setDirty(true);

        checkInLocationStore.findLatestLocalIdForCustomer(job.getLocalCustomerId());
        if (job.getLocalCustomerId() != null && job.getLocalCustomerId() > 0 &&
                AppUtils.areEqual(settingsCache.getLongOrNull("checkInCustomer"), job.getLocalCustomerId())) {
            job.setCheckInLocationId(checkInLocationStore.findLatestLocalIdForCustomer(job.getLocalCustomerId()));
        }
        // The checked-out flag follows the caller's choice, while checked-in and completed are
        // always set to true.
        job.setCheckedOut(isCheckOutSelected);

        db.update("jobs", job.toContentValues(null), "_id = " + job.getLocalId(), null);
    }

    /**
     * Stored as the text "true" or "false", the form the cached = 'true' queries compare against.
     */
    public synchronized void updateCached(long jobId, boolean cached) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues jobValues = new ContentValues();
        jobValues.put("cached", "" + cached);
        db.update("jobs", jobValues, "_id = " + jobId, null);
    }

    public synchronized void updateRead(Long jobId, boolean read) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues jobValues = new ContentValues();
        jobValues.put("read", "" + read);
        db.update("jobs", jobValues, "_id = " + jobId, null);
    }

    /**
     * Applies the read flag to every job whose job type is checked in job_types.
     */
    public synchronized void updateReadForCheckedJobTypes(boolean read) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.execSql("UPDATE jobs SET read = '" + read + "' " +
                "WHERE job_type_id IN (SELECT _id FROM job_types WHERE checked = 'true')");
    }

    /**
     * True when at least one row has the local id. COUNT returns a single row even for no match.
     */
    public boolean existsById(long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean result = false;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM jobs WHERE _id = " + localId, null);
            cursor.moveToNext();
            result = cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Two nulls count as unchanged and one null as changed. Otherwise only the nine fields
     * compared here are checked, and differences in any other field, such as completion or
     * check-in, are not detected.
     */
    public boolean hasChanged(Job newJob, Job existingJob) {
        if (newJob == null && existingJob == null) {
            return false;
        }

        if (newJob == null || existingJob == null) {
            return true;
        }
        return !AppUtils.areEqual(newJob.getAndroidEventId(), existingJob.getAndroidEventId()) ||
                !AppUtils.areEqual(newJob.getEmployeeId(), existingJob.getEmployeeId()) ||
                !AppUtils.areEqual(newJob.getJobStateId(), existingJob.getJobStateId()) ||
                !AppUtils.areEqual(newJob.getDistance(), existingJob.getDistance()) ||
                !AppUtils.areEqual(newJob.getStartTime(), existingJob.getStartTime()) ||
                !AppUtils.areEqual(newJob.getEndTime(), existingJob.getEndTime()) ||
                !TextUtils.equals(newJob.getDescription(), existingJob.getDescription()) ||
                !TextUtils.equals(newJob.getTitle(), existingJob.getTitle()) ||
                !AppUtils.areEqual(newJob.getLocalCustomerId(), existingJob.getLocalCustomerId()
                );
    }


    /**
     * Deletes every job flagged cached through deleteJob, so related records go too. It returns
     * how many cached rows the query found.
     */
    public synchronized int deleteCachedJobs() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = db.query("jobs", new String[]{"_id"}, "cached = 'true'", null, null, null, null);
        while (cursor.moveToNext()) {
            deleteJob(cursor.getLong(0), "Deleting cached jobs");
        }
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Counts non-temporary jobs created at or before the date that were either modified after it
     * or have a synced note created or modified after it. DISTINCT keeps a job with several such
     * notes from being counted more than once.
     */
    public int countModifiedSince(Date date) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        int result = 0;
        String dateString = DateUtils2.formatDate(date);

        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(DISTINCT jobs._id) FROM jobs" +
                    " LEFT JOIN notes ON jobs._id = local_job_id" +
                    " WHERE temporary = 'false'" +
                    " AND jobs.local_creation_time <= ? AND ((jobs.local_modification_time > ?)" +
                    " OR (notes.remote_id IS NOT NULL AND (notes.local_creation_time > ? OR notes.local_modification_time > ?)))";
            cursor = db.rawQuery(query,
                    new String[]{dateString, dateString, dateString, dateString});
            cursor.moveToNext();
            result = cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same as readJob but matched on remote_id. If several rows shared a remote id, only the first
     * returned would be read.
     */
    public Job readJobByRemoteId(DatabaseWrapper db, long remoteId) {
        Job job = null;
        Cursor jobCursor = null;
        try {
            jobCursor = db.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, "remote_id = " + remoteId, null, null, null, null);
            if (jobCursor.moveToNext()) {
                job = new Job();
                job.readFromCursor(jobCursor, context);
            }
        } finally {
            if (jobCursor != null) {
                jobCursor.close();
            }
        }
        return job;
    }

    /**
     * Returns the earliest job starting now or later that is incomplete and not temporary, or
     * null. Unless ignoreLateAlertDismissed is true, jobs whose late alert was dismissed are
     * skipped.
     */
    public Job getNextUpcomingJob(boolean ignoreLateAlertDismissed) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Job job = null;
        Cursor jobCursor = null;
        try {
            String lateAlertDismissedPart = ignoreLateAlertDismissed ? "" : " AND (late_alert_dismissed IS NULL OR late_alert_dismissed = 'false')";
            // The NULL checks let rows with unset completed, temporary or late_alert_dismissed
            // flags still qualify.
            String whereClause = "start_time >= '" + DateUtils2.now() + "'" + lateAlertDismissedPart + " AND (completed IS NULL OR completed = 'false') AND (temporary IS NULL OR temporary = 'false')";
            jobCursor = db.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, whereClause, null, null, null, "start_time ASC", "1");
            if (jobCursor.moveToNext()) {
                job = new Job();
                job.readFromCursor(jobCursor, context);
            }
        } finally {
            if (jobCursor != null) {
                jobCursor.close();
            }
        }
        return job;
    }

    /**
     * Returns null when the job is missing or not yet synced.
     */
    public Long getRemoteIdByLocalId(Long localId) {
        Long remoteId = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT remote_id FROM jobs WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    remoteId = cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remoteId;
    }

    /**
     * Returns already-synced jobs with pending local edits, modified at or before managerLocalId,
     * ordered by creation time. It returns null when there are none.
     */
    public List<Job> getDirtyJobs(String managerLocalId) {
        List<Job> list = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, "remote_id IS NOT NULL"
                    + " AND dirty = 'true'"
                    + " AND local_modification_time<='" + managerLocalId + "'", null, null, null,
                    "local_creation_time");
            if (cursor.getCount() > 0) {
                list = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Job job = new Job();
                job.readFromCursor(cursor, context);
                list.add(job);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Stored as the text "true" or "false". getNextUpcomingJob compares against these values.
     */
    public synchronized void updateLateAlertDismissed(long jobId, boolean isDismissed) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues jobValues = new ContentValues();
        jobValues.put("late_alert_dismissed", "" + isDismissed);
        db.update("jobs", jobValues, "_id = " + jobId, null);
    }

    /**
     * True when some row has the remote id.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        boolean result = false;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(remote_id) AS count FROM jobs WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            result = cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * A job is purged only if it ended before the start of today, has no pending changes of its
     * own or below it, was not modified today, is completed, and is not a favorite. It returns the
     * number of such rows found.
     */
    public synchronized int deleteOldJobs() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String startOfTodayUtc = DateUtils2.formatDayStart(0);

        String whereClause = "end_time < ? " +
                " AND dirty = ?" +
                " AND tree_dirty = ?" +
                " AND local_modification_time < ?" +
                " AND completed = ?" +
                " AND (favorite = ? OR favorite IS NULL)";
        Cursor cursor = db.query("jobs", new String[]{"_id"}, whereClause,
                new String[]{startOfTodayUtc, "false", "false", startOfTodayUtc, "true", "false"},
                null, null, null);
        while (cursor.moveToNext()) {
            deleteJob(cursor.getLong(0), "Deleting old jobs");
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Reads through the getCache database.
     */
    public Job getJob(long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        return readJob(db, localId);
    }

    /**
     * Returns the start time text of a job with this remote id, or null when none exists.
     */
    public String getStartTimeByRemoteId(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT start_time FROM jobs WHERE remote_id = " + remoteId, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Removes only the row, on the caller's database. Unlike deleteJob, notes, history, mappings
     * and calendar events are left in place.
     */
    public synchronized void deleteJobRow(final DatabaseWrapper db, long localId) {
        db.delete("jobs", "_id = ?", new String[]{localId + ""});
    }

    public Job getJobByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        return readJobByRemoteId(db, remoteId);
    }

    /**
     * Combines the two sync selections, without their time cutoffs. It is true if any
     * non-temporary job lacks a remote id, or any synced job is dirty.
     */
    public boolean hasUnsyncedJobs() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        boolean result = false;
        Cursor cursor = null;
        try {
            String selection = "(remote_id IS NULL AND temporary = 'false')" +
                    " OR (remote_id IS NOT NULL AND dirty = 'true')";
            cursor = db.query("jobs", new String[]{"COUNT(_id) as count"}, selection, null, null, null, null);
            cursor.moveToNext();
            int count = cursor.getInt(0);
            result = count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * False when the row is missing or its read text is empty. Otherwise the text is parsed, so
     * only "true" in any letter case gives true.
     */
    public boolean isRead(Long localId) {
        boolean isRead = false;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT read FROM jobs WHERE _id = " + localId, null);
            if (cursor.moveToNext()) {
                String readString = cursor.getString(0);
                if (!TextUtils.isEmpty(readString)) {
                    isRead = Boolean.parseBoolean(readString);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isRead;
    }

    /**
     * Counts rows through the cursor's getCount rather than COUNT. The "OR cached IS NULL" is
     * needed because "cached != 'true'" is NULL, not true, for a NULL cached value.
     */
    public int countIncompleteForEmployee(Long employeeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        int result = 0;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT completed FROM jobs WHERE " +
                    "employee_id = " + employeeId + " AND completed = 'false'" +
                    " AND temporary = 'false'" +
                    " AND (cached != 'true' OR cached IS NULL)", null);
            result = cursor.getCount();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Clears only the temporary history and stage status rows of the job; the job row itself
     * stays.
     */
    public synchronized void removeTemporaryJob(long jobId) {
        JobHistoryDao jobHistoryDao = JobHistoryDao.getInstance(context);
        JobStageStatusDao jobStageStatusDao = JobStageStatusDao.getInstance(context);
        jobHistoryDao.deleteTemporaryByJob(jobId, "Deleting temporary job");
        jobStageStatusDao.deleteTemporaryByJob(jobId);
    }

    /**
     * A job counts as current from 30 minutes before its start until 30 minutes after its end. For
     * example, a 10:00 to 11:00 job counts from 09:30 to 11:30.
     */
    public boolean hasJobNow() {
        boolean hasJobNow = false;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor jobNowCursor = null;
        try {
            String jobNowQuery = "SELECT COUNT(_id) AS count FROM jobs" +
                    " WHERE temporary = 'false'" +
                    " AND '" + DateUtils2.now() + "' >= DATETIME(start_time, '-30 minutes')" +
                    " AND '" + DateUtils2.now() + "' <= DATETIME(end_time, '+30 minutes')";
            jobNowCursor = db.rawQuery(jobNowQuery, null);
            long jobNowCount = jobNowCursor.moveToNext() ? jobNowCursor.getLong(0) : 0;
            hasJobNow = jobNowCount > 0;
        } finally {
            if (jobNowCursor != null) {
                jobNowCursor.close();
            }
        }
        return hasJobNow;
    }

    /**
     * Counts this employee's incomplete, unrejected, non-temporary, non-cached jobs whose end time
     * is already past.
     */
    public int countOverdueForEmployee(Long employeeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String now = DateUtils2.now();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT completed FROM jobs" +
                    " WHERE employee_id = " + employeeId +
                    " AND completed = 'false'" +
                    " AND temporary = 'false'" +
                    " AND (cached != 'true' OR cached IS NULL)" +
                    " AND end_time < '" + now + "'" +
                    " AND rejected = 'false'", null);

            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Marks a job tree_dirty when it, or anything hanging off it, still has unsynced data. That
     * covers its notes, history entries, form mappings, and forms reached through its history,
     * including files not yet uploaded. All other jobs are cleared.
     */
    public synchronized void updateTreeDirtyFlags() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // The locations joins use purpose values 2, 3 and 4 to pair each location row with a note,
        // a history row or a form. A not-yet-finalized location keeps its owner pending.
        String jobIdsQuery = "SELECT _id FROM jobs WHERE remote_id IS NULL OR dirty = 'true'" +
                " OR _id IN (SELECT local_job_id FROM notes LEFT JOIN locations ON notes._id = locations.for_id AND locations.purpose = 2" +
                " WHERE notes.remote_id IS NULL OR (notes.local_media_path IS NOT NULL AND notes.media_id IS NULL)" +
                " OR ((notes.remote_id IS NOT NULL AND notes.dirty = 'true') OR (notes.remote_id IS NULL AND locations.location_finalized = 'false')))" +
                " OR _id IN (SELECT local_job_id FROM job_histories LEFT JOIN locations ON job_histories._id = locations.for_id AND locations.purpose = 3" +
                " WHERE job_histories.remote_id IS NULL OR (job_histories.remote_id IS NOT NULL AND (job_histories.dirty = 'true' OR locations.location_finalized = 'false')))" +
                " OR _id IN (SELECT local_job_id FROM job_form_mappings WHERE remote_id IS NULL OR  dirty = 'true')" +
                " OR _id IN (SELECT local_job_id FROM job_histories WHERE local_form_id IN (SELECT forms._id FROM forms LEFT JOIN locations ON forms._id = locations.for_id AND locations.purpose = 4" +
                " WHERE forms.remote_id IS NULL OR forms.dirty = 'true' OR (forms.remote_id IS NULL AND locations.location_finalized = 'false')" +
                " UNION SELECT local_form_id FROM form_files WHERE local_media_path IS NOT NULL AND media_id IS NULL" +
                " UNION SELECT local_form_id FROM section_files WHERE local_media_path IS NOT NULL AND media_id IS NULL))";

        String setTreeDirtyQuery, unsetTreeDirtyQuery;
        // All ids are collected before either UPDATE runs. The set and clear statements then cover
        // disjoint id sets, so together they rewrite every row.
        Cursor cursor = db.rawQuery(jobIdsQuery, null);
        if (cursor.getCount() > 0) {
            List<Long> jobIds = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                jobIds.add(cursor.getLong(0));
            }
            String jobIdsQueryCsv = TextUtils.join(",", jobIds);
            setTreeDirtyQuery = "UPDATE jobs SET tree_dirty = 'true' " +
                    " WHERE _id IN (" + jobIdsQueryCsv + ")";
            unsetTreeDirtyQuery = "UPDATE jobs SET tree_dirty = 'false' " +
                    " WHERE _id NOT IN (" + jobIdsQueryCsv + ")";
            db.execSql(setTreeDirtyQuery);
        } else {
            // No pending job exists, so every job is cleared.
            unsetTreeDirtyQuery = "UPDATE jobs SET tree_dirty = 'false'";
        }
        db.execSql(unsetTreeDirtyQuery);
        cursor.close();
    }

    /**
     * Deletes through deleteJob, with its cascade, only when the local row still exists.
     */
    public void deleteIfMissingOnServer(long localJobId) {
        if (existsById(localJobId)) {
            deleteJob(localJobId, "Deleting because it deleted in server");
        }
    }

    /**
     * Counts this employee's completed, non-temporary, non-cached jobs, excluding rows with a NULL
     * cached value only when cached is 'true'.
     */
    public int countCompletedForEmployee(Long employeeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        int result = 0;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT completed FROM jobs WHERE " +
                    "employee_id = " + employeeId + " AND completed = 'true'" +
                    " AND temporary = 'false'" +
                    " AND (cached != 'true' OR cached IS NULL)", null);
            result = cursor.getCount();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the incomplete job with the earliest end at or after now, or null. completed =
     * 'false' excludes rows whose completed is NULL.
     */
    public Job getNextEndingJob() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Job job = null;
        Cursor jobCursor = null;
        try {
            String whereClause = "end_time >= ? AND completed = ? AND (temporary IS NULL OR temporary = ? )";
            jobCursor = db.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, whereClause, new String[]{DateUtils2.now(), "false", "false"}, null, null, "end_time ASC", "1");
            if (jobCursor.moveToNext()) {
                job = new Job();
                job.readFromCursor(jobCursor, context);
            }
        } finally {
            if (jobCursor != null) {
                jobCursor.close();
            }
        }
        return job;
    }

    /**
     * Counts this employee's rejected, non-temporary, non-cached jobs.
     */
    public int countRejectedForEmployee(Long employeeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        int result = 0;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id FROM jobs WHERE " +
                    "employee_id = " + employeeId + " AND rejected = 'true'" +
                    " AND temporary = 'false'" +
                    " AND (cached != 'true' OR cached IS NULL)", null);
            result = cursor.getCount();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Like getNextUpcomingJob but with no late-alert filter, and with completed required to be
     * exactly 'false'.
     */
    public Job getNextStartingJob() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Job job = null;
        Cursor jobCursor = null;
        try {
            String whereClause = "start_time >= ? AND completed = ? AND (temporary IS NULL OR temporary = ? )";
            jobCursor = db.query("jobs", EffortProvider.JobColumns.ALL_COLUMNS, whereClause, new String[]{DateUtils2.now(), "false", "false"}, null, null, "start_time ASC", "1");
            if (jobCursor.moveToNext()) {
                job = new Job();
                job.readFromCursor(jobCursor, context);
            }
        } finally {
            if (jobCursor != null) {
                jobCursor.close();
            }
        }
        return job;
    }

    /**
     * Counts this employee's jobs in progress at this moment: started, not ended, not rejected,
     * not completed and not temporary.
     */
    public int countCurrentlyActive(Long employeeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String now = DateUtils2.now();
        String rawQuery = "SELECT jobs._id FROM jobs" +
                " WHERE temporary = 'false'" +
                " AND (start_time <= '" + now + "' AND end_time >= '" + now + "')" +
                " AND employee_id = ?" +
                " AND rejected = 'false'" +
                " AND completed = 'false'";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(rawQuery, new String[]{String.valueOf(employeeId)});
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns today's incomplete jobs that fit inside the working-hour summary for the current
     * weekday. The list is empty when no summary exists for that day.
     */
    public List<Job> getTodayJobs() {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        List<Job> jobs = new ArrayList<>();
        Cursor cursor = null;
        try {
            Calendar calendar = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; this is the key
            // passed to the working-hours lookup.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            WorkingHour hours = WorkingHoursDao.getInstance(context).getWorkingHoursSummary(day);
            if (hours != null) {
                cursor = databaseWrapper.query(
                        "jobs",
                        EffortProvider.JobColumns.ALL_COLUMNS,
                        "start_time >= ? AND end_time <= ? AND completed = ?",
                        new String[]{DateUtils2.formatDate(hours.getStartTime()), DateUtils2.formatDate(hours.getEndTime()), "false"},
                        null,
                        null,
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    jobs = new ArrayList<>(cursor.getCount());
                    do {
                        Job job = new Job();
                        job.readFromCursor(cursor, context);
                        jobs.add(job);
                    }
                    while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobs;
    }

    /**
     * Returns every job with both coordinates set, oldest first, whether or not it is temporary or
     * completed.
     */
    public List<Job> getJobsWithLocation() {
        List<Job> list = new ArrayList<>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("jobs",
                    EffortProvider.JobColumns.ALL_COLUMNS,
                    "latitude IS NOT NULL AND longitude IS NOT NULL",
                    null,
                    null,
                    null,
                    "local_creation_time");
            while (cursor.moveToNext()) {
                Job job = new Job();
                job.readFromCursor(cursor, context);
                list.add(job);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Grouping by recurring_parent_id gives each parent id once. The method returns null, not an
     * empty list, when no job has one.
     */
    public List<Long> getRecurringParentIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> remoteParentIds = null;
        Cursor cursor = null;
        try {
            cursor = db.query("jobs", new String[]{"recurring_parent_id"}, "recurring_parent_id IS NOT NULL", null, "recurring_parent_id", null, null);
            if (cursor.getCount() > 0) {
                remoteParentIds = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Long remoteParentId = cursor.getLong(0);
                remoteParentIds.add(remoteParentId);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remoteParentIds;
    }

    /**
     * Each parent id is looked up as a remote id. Only parents stored locally are deleted, through
     * deleteJob; the child jobs that refer to them are not touched here.
     */
    public void deleteRecurringJobs() {
        List<Long> remoteParentIds = getRecurringParentIds();
        if (remoteParentIds != null) {
            for (Long remoteJobId : remoteParentIds) {
                Long localJobId = getLocalIdByRemoteId(remoteJobId);
                if (localJobId != null) {
                    deleteJob(localJobId, "Deleting recurring jobs");
                }
            }
        }
    }

    /**
     * Counts non-temporary jobs with their own or descendant changes pending. The tree_dirty part
     * is only as current as the last updateTreeDirtyFlags run.
     */
    public int countPendingChanges() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(_id) AS count FROM jobs" +
                    " WHERE temporary = 'false'" +
                    " AND (dirty = 'true'" +
                    " OR tree_dirty = 'true' )";
            cursor = db.rawQuery(query, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the overdue to-do list: jobs, works, routes and day plans that ended before the start
     * of today, newest start first. Display settings decide which categories appear, but day plans
     * always do.
     */
    public Cursor queryTodoItems() {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        boolean isJobLabelChecked = settingsCache.getBoolean("label_job_visibility", true);
        boolean isJobFilterChecked = settingsCache.getBoolean("viewJob", true);
        boolean isRouteFilterSelected = settingsCache.getBoolean("viewRoute", true);
        boolean isRouteLabelChecked = settingsCache.getBoolean("label_route_visibility", true);
        boolean isCompletedItemsChecked = settingsCache.getBoolean("showCompletedItemsForTodoMenu", true);

        String notJobColumnQueryPart = "";
        String notRouteColumnQueryPart = "";
        String notWorkColumnQueryPart = "";
        if (!isCompletedItemsChecked) {
            notJobColumnQueryPart = " AND (jobs.completed IS NULL OR jobs.completed = 'false')";
            notRouteColumnQueryPart = " AND (completion_time IS NULL OR completion_time = '')";
            notWorkColumnQueryPart = " AND (work_form_fields_view.completed IS NULL OR work_form_fields_view.completed = 'false')";
        }

        String startOfToday = DateUtils2.formatDayStart(0);
        String now = DateUtils2.now();
        Log.d("JobsDao", "Beginning of today in UTC: " + startOfToday);
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        String workFormFieldsSubquery = DatabaseMigrator.getWorkFormFieldsViewQuery(null, settingsCache.getString("employeeUnderId"));

        String jobsQuery = "SELECT jobs._id + 1000000000000000 AS _id, 1 AS type, title, description, '' AS extra_info, start_time, end_time, tree_dirty " +
                "FROM jobs WHERE temporary = 'false' AND end_time < '" + startOfToday + "'" + notJobColumnQueryPart;

        // In this branch the customer takes the fourth column, the description slot, and
        // extra_info is empty. In queryCalendarItems it is the other way round.
        String workFieldsQuery = " UNION " +
                "SELECT work_form_fields_view._id + 6000000000000000 AS _id, 6 AS type, work_form_fields_view.name, work_form_fields_view.customer, '' AS extra_info, display_time, ends, 'false' AS tree_dirty " +
                "FROM (" + workFormFieldsSubquery + ") AS work_form_fields_view JOIN work_specs" +
                " ON work_form_fields_view.work_spec_id = work_specs._id" +
                " LEFT JOIN work_statuses ON work_form_fields_view._id = local_work_id" +
                " WHERE ((ends IS NOT NULL AND ends < '" + startOfToday + "')" +
                " OR (ends IS NULL AND work_form_fields_view.modified_time < '" + startOfToday + "'))" +
                " AND ((work_specs.clean_on_work_complete = 'true' AND (work_form_fields_view.completed = 'false' OR work_form_fields_view.completed IS NULL)) OR work_specs.clean_on_work_complete = 'false')" +
                " AND ((work_specs.delete_on_end_time_complete = 'true' AND (work_form_fields_view.ends IS NULL OR work_form_fields_view.ends > '" + now + "' OR work_form_fields_view.completed = 'true')) OR work_specs.delete_on_end_time_complete = 'false')" +
                notWorkColumnQueryPart;

        // Starts with " UNION " because it always follows the day plan query.
        String routesQuery = " UNION " +
                "SELECT _id + 5000000000000000 AS _id, 5 AS type, route_name, duration, '' AS extra_info, start_date, end_date, 'false' AS tree_dirty " +
                "FROM assigned_routes " +
                "WHERE deleted != 'true' AND end_date < '" + startOfToday + "'" +
                notRouteColumnQueryPart;

        String dayPlanQuery = "SELECT _id" +
                " + 7000000000000000 AS _id" +
                ", 7 AS type" +
                ", 'Day plan' AS title" +
                ", '', '' AS extra_info" +
                ", datetime(date,'utc') AS start_time" +
                ", datetime(date,'+1 day','utc') AS end_time" +
                ", 'false' AS tree_dirty" +
                " FROM day_planners" +
                " WHERE datetime(date,'+1 day','utc') < '" + startOfToday + "'" +
                " AND (deleted IS NULL OR deleted = 'false')";

        String query = "";
        if (isJobFilterChecked && isJobLabelChecked) {
            query += jobsQuery;
            query += " UNION ";
        }
        // Day plans are always included, so the SQL is complete even when every other category is
        // hidden.
        query += dayPlanQuery;
        if (isRouteLabelChecked && isRouteFilterSelected) {
            query += routesQuery;
        }
        if (isJobFilterChecked && isJobLabelChecked) {
            query += workFieldsQuery;
        }
        query += " ORDER BY start_time DESC";

        return db.rawQuery(query, null);
    }

    /**
     * Builds the upcoming to-do list: items starting from the start of tomorrow on, soonest first.
     * The boundary is strict for jobs and routes and inclusive for works and day plans.
     */
    public Cursor queryUpcomingTodoItems() {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        boolean isJobLabelChecked = settingsCache.getBoolean("label_job_visibility", true);
        boolean isJobFilterChecked = settingsCache.getBoolean("viewJob", true);
        boolean isRouteFilterSelected = settingsCache.getBoolean("viewRoute", true);
        boolean isRouteLabelChecked = settingsCache.getBoolean("label_route_visibility", true);
        boolean isCompletedItemsChecked = settingsCache.getBoolean("showCompletedItemsForTodoMenu", true);

        String notJobColumnQueryPart = "";
        String notRouteColumnQueryPart = "";
        String notWorkColumnQueryPart = "";
        if (!isCompletedItemsChecked) {
            notJobColumnQueryPart = " AND (jobs.completed IS NULL OR jobs.completed = 'false')";
            notRouteColumnQueryPart = " AND (completion_time IS NULL OR completion_time = '')";
            notWorkColumnQueryPart = " AND (work_form_fields_view.completed IS NULL OR work_form_fields_view.completed = 'false')";
        }

        // The comparisons treat the value as the start of tomorrow in UTC, as it is logged.
        String startOfTomorrow = DateUtils2.formatDayStart(-1);
        Log.d("JobsDao", "Beginning of tomorrow in UTC: " + startOfTomorrow);
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        String workFormFieldsSubquery = DatabaseMigrator.getWorkFormFieldsViewQuery(null, settingsCache.getString("employeeUnderId"));

        String jobsQuery = "SELECT jobs._id + 1000000000000000 AS _id, 1 AS type, title, description, '' AS extra_info, start_time, end_time, tree_dirty " +
                "FROM jobs WHERE temporary = 'false' AND start_time > '" + startOfTomorrow + "'" + notJobColumnQueryPart;

        // Unlike the overdue list, no delete-on-end-time rule is applied to upcoming works.
        String workFormFieldsQuery = " UNION " +
                "SELECT work_form_fields_view._id + 6000000000000000 AS _id, 6 AS type, work_form_fields_view.name, work_form_fields_view.customer, '' AS extra_info, display_time, ends, 'false' AS tree_dirty " +
                "FROM (" + workFormFieldsSubquery + ") AS work_form_fields_view JOIN work_specs" +
                " ON work_form_fields_view.work_spec_id = work_specs._id" +
                " LEFT JOIN work_statuses ON work_form_fields_view._id = local_work_id" +
                " WHERE display_time >= '" + startOfTomorrow + "'" +
                " AND ((work_specs.clean_on_work_complete = 'true' AND (work_form_fields_view.completed = 'false' OR work_form_fields_view.completed IS NULL)) OR work_specs.clean_on_work_complete = 'false')" +
                notWorkColumnQueryPart;

        String routesQuery = "SELECT _id + 5000000000000000 AS _id, 5 AS type, route_name, duration, '' AS extra_info, start_date, end_date, 'false' AS tree_dirty " +
                "FROM assigned_routes " +
                "WHERE deleted != 'true' AND start_date > '" + startOfTomorrow + "'" +
                notRouteColumnQueryPart;

        String dayPlanQuery = "SELECT _id" +
                " + 7000000000000000 AS _id" +
                ", 7 AS type" +
                ", 'Day plan' AS title" +
                ", '', '' AS extra_info" +
                ", datetime(date,'utc') AS start_time" +
                ", datetime(date,'+1 day','utc') AS end_time" +
                ", 'false' AS tree_dirty" +
                " FROM day_planners" +
                " WHERE datetime(date,'utc') >= '" + startOfTomorrow + "'" +
                " AND (deleted IS NULL OR deleted = 'false')";

        // Jobs and routes end with " UNION " and the works part starts with one, so the
        // always-present day plan query sits between them.
        String query = "";
        if (isJobFilterChecked && isJobLabelChecked) {
            query += jobsQuery;
            query += " UNION ";
        }
        if (isRouteFilterSelected && isRouteLabelChecked) {
            query += routesQuery;
            query += " UNION ";
        }
        query += dayPlanQuery;
        if (isJobFilterChecked && isJobLabelChecked) {
            query += workFormFieldsQuery;
        }
        query += " ORDER BY start_time";

        // The complete SQL goes to the debug log.
        Log.d("JobsDao", "UpComingTODOItems query: " + query);

        return db.rawQuery(query, null);
    }
}
