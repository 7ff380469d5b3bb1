/*
 * Computes leave-day totals and half-day counts for one employee's leaves within a window around
 * the current calendar year, and reads and writes that employee's quota mappings. Each day total
 * is a SQLite SUM over a subquery that gives one value per leave row: a julianday difference plus
 * one, cast to an integer. Only rows with status 0 or 1, external_status null or not 2, and
 * deleted 'false' are summed. getTotalLeaveDays and getHalfDayLeaveCount first call
 * hasLeaveStartedBetween and hasLeaveEndedBetween to see how a leave overlaps the window, then
 * build the matching SQL. Reads go through CacheManager's getCache; saveQuotaMapping writes
 * through getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import in.dorsanex.effortplus.AppUtils;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.LeaveQuotaMapping;
import in.dorsanex.effortplus.model.LeaveRecord;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LeaveRepository {

    /**
     * Process-wide single instance; it keeps the Context from the first getInstance call, and
     * later calls get that same object whatever Context they pass.
     */
    private static LeaveRepository instance;
    private Context context;

    private LeaveRepository(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so concurrent first calls still create only one repository.
     */
    public static synchronized LeaveRepository getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveRepository(context);
        }
        return instance;
    }

    /**
     * Gives the days from selectedDate up to the end of the year window, summed over the
     * employee's counted leaves, either every leave or only the one whose _id is itemId. The
     * expression uses no column of the row, so each matching row adds the same amount. Two
     * matching rows and a per-row value of 5 give 10.
     */
    public long getLeaveDaysFromDate(Long itemId, Long leaveTypeId, Long empId, String selectedDate) {
        long totalDays = 0;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String querySubstring = "";
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // For the current year Y, the window runs from 18:30:00 on 31 December of Y-1 to 18:29:00
        // on 31 December of Y. The bounds are text in the same layout as the stored times.
        String startOfYear = (year - 1) + "-12-31 18:30:00";
        String endOfYear = year + "-12-31 18:29:00";
        // An itemId of 0 drops the _id filter, so every counted leave of the employee is summed.
        if (itemId != 0)
            querySubstring = " AND _id = " + itemId;

        // selectedDate is bound as the only '?' parameter; the year end is written into the SQL as
        // a literal. Adding one counts both end days, and the CAST truncates: a difference of 2.25
        // days gives CAST(3.25 AS Integer) = 3.
        String datePart = "(SELECT CAST(( julianday('" + endOfYear + "') - julianday(?)";
        try {
            cursor = databaseWrapper.rawQuery("SELECT SUM( a.dateDiff ) as dateDiff FROM " + datePart + " + 1 ) as Integer )"
                            + " as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 ) " + querySubstring
                            + " AND emp_id = " + empId
                            + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ",
                    new String[]{String.valueOf(selectedDate)});

            // SUM over no rows yields NULL, so the isNull check keeps the result at 0 when nothing
            // matches.
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                totalDays = cursor.getLong(0);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }
        return totalDays;
    }

    /**
     * Gives the days from the start of the year window to the end_time of the single leave
     * identified by itemId, leave type and employee. Each row gives end_time minus the window
     * start, plus one, truncated.
     */
    public long getLeaveDaysSinceYearStart(Long itemId, Long leaveTypeId, String selectedDate, Long empId) {
        long totalDays = 0;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String startOfYear = (year - 1) + "-12-31 18:30:00";
        String endOfYear = year + "-12-31 18:29:00";
        String datePart = "(SELECT CAST(( julianday(end_time ) - julianday('" + startOfYear + "')";
        try {
            cursor = databaseWrapper.rawQuery("SELECT SUM( a.dateDiff ) as dateDiff FROM " + datePart + " + 1 ) as Integer )"
                    + " as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 ) "
                    + " AND _id = " + itemId + " AND leave_type = " + leaveTypeId + " AND emp_id = " + empId
                    + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ",
                    null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                totalDays = cursor.getLong(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalDays;
    }

    /**
     * Returns used_quota from the first mapping row for this entity and employee, or null when no
     * such row exists.
     */
    public Double getUsedQuota(long itemId, Long empId) {
        Double leaveQuota = null;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;


        try {
            cursor = databaseWrapper.query("leave_quota_mappings",
                    new String[]{"used_quota"}, "local_entity_id = " + itemId + " AND emp_id = " + empId,
                    null, null, null, null);

            if (cursor.moveToNext()) {

                leaveQuota = cursor.getDouble(0);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        return leaveQuota;
    }

    /**
     * Gives the days of one leave that fall inside the current year window. A leave inside the
     * window counts from start_time to end_time. One that runs past the year end counts up to the
     * window end. One that began before the window counts from the window start. A leave that
     * neither starts nor ends in the window, including one that spans all of it, returns 0 with no
     * sum query.
     */
    public Long getTotalLeaveDays(Long itemId, Long leaveTypeId, Long empId) {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        long availedQuota = 0;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String startOfYear = (year - 1) + "-12-31 18:30:00";
        String endOfYear = year + "-12-31 18:29:00";
        String dateDiffString = "";
        String dateFilter = "";
        // The has-checks filter only on _id, leave type and employee, not on status or deleted. A
        // case can be picked here and the sum can still find no counted row and return 0.
        if (hasLeaveStartedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)
                && hasLeaveEndedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)) {
            // Each dateFilter ends with "AND  ", so the "_id = " clause appended in the query
            // below joins straight on.
            dateFilter = " AND (start_time BETWEEN '" + startOfYear + "' AND '" + endOfYear
                    + "') AND (end_time BETWEEN '" + startOfYear + "' AND '" + endOfYear + "') AND  ";

            String dateDiffUnit = "(SELECT CAST(( julianday(end_time ) - julianday( start_time)";

            dateDiffString = dateDiffUnit;

        } else if (hasLeaveStartedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)
                && !hasLeaveEndedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)) {
            // Leave runs past the year end: count only up to the end of the year
            dateFilter = " AND (start_time BETWEEN '" + startOfYear + "' AND '" + endOfYear + "') AND  ";

            String dateDiffUnit = "(SELECT CAST(( julianday('" + endOfYear + "') - julianday(start_time)";
            dateDiffString = dateDiffUnit;

        } else if (hasLeaveEndedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)) {
            // Leave began before the year start: count only from the start of the year
            dateFilter = " AND (end_time BETWEEN '" + startOfYear + "' AND '" + endOfYear + "') AND  ";

            String dateDiffUnit = "(SELECT CAST(( julianday(end_time ) - julianday('" + startOfYear + "')";
            dateDiffString = dateDiffUnit;

        } else {
            // This branch is reached when the leave neither starts nor ends inside the window.
            return availedQuota;
        }

        try {
            // The subquery gives one truncated day count per matching row. For example, a leave
            // inside the window whose end_time is 4.5 days after its start_time adds CAST(5.5 AS
            // Integer) = 5.
            cursor = databaseWrapper.rawQuery("SELECT SUM(a.dateDiff ) as dateDiff FROM " + dateDiffString + " + 1 )"
                            + " as Integer ) as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 ) " + dateFilter
                            + "_id = " + itemId + " AND leave_type = " + leaveTypeId + " AND emp_id = " + empId
                            + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ",
                    null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            } else {
                return 0L;
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }


    }

    /**
     * Lists the employee's counted leaves of one type that start or end inside the given window.
     * It returns null, not an empty list, when nothing matches.
     */
    public List<LeaveRecord> getLeaves(Long leaveTypeId, Long empId, String viewingYearStart, String viewingYearEnd) {
        List<LeaveRecord> leaves = null;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String startOfYear = viewingYearStart;
        String endOfYear = viewingYearEnd;
        Cursor cursor = null;
        // The current-year window is used only when both bounds are empty. If just one is empty,
        // the given strings are used as they stand.
        if (TextUtils.isEmpty(viewingYearStart) && TextUtils.isEmpty(viewingYearEnd)) {
            startOfYear = (year - 1) + "-12-31 18:30:00";
            endOfYear = year + "-12-31 18:29:00";
        }
        // All eight '?' placeholders take the window start and end in turn, so dateArgs repeats
        // the pair four times in this order. BETWEEN includes both ends.
        String dateFilter = " AND "
                + "(((start_time BETWEEN ? AND ?) AND (end_time BETWEEN ? AND ?))"

                + " OR "

                + "(end_time BETWEEN ? AND ?)"

                + " OR "

                + "(start_time BETWEEN ? AND ?))";
        String start = String.valueOf(startOfYear);
        String end = String.valueOf(endOfYear);
        String[] dateArgs = {start, end, start, end, start, end, start, end};
        try {
            cursor = databaseWrapper.query("leaves",
                    EffortProvider.LeaveColumns.projection,
                    "(status = 0 OR status = 1 ) "
                            + dateFilter
                            + " AND leave_type = " + leaveTypeId
                            + " AND emp_id = " + empId
                            + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false'",
                    dateArgs,
                    null,
                    null,
                    null);

            // The list is created only when rows exist, and the while loop adds nothing when there
            // are none, so an empty result stays null.
            if (cursor.getCount() > 0) {
                leaves = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {

                LeaveRecord leaveRecord = new LeaveRecord();
                leaveRecord.loadFromCursor(cursor);
                leaves.add(leaveRecord);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }


        return leaves;
    }

    /**
     * Inserts a quota mapping, or updates the existing row for the same local entity and employee.
     * Synchronized so the insert and the follow-up update of one call do not interleave with
     * another call on this instance.
     */
    public synchronized void saveQuotaMapping(LeaveQuotaMapping empQuota) {

        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCacheAlternate();

        // A mapping that has only a remote entity id is first given the local id that EntityStore
        // resolves, so the update clause below can match on local_entity_id.
        if (empQuota.getLocalEntityId() == null && empQuota.getRemoteEntityId() != null) {
            empQuota.setLocalEntityId(EntityStore.getInstance(context).findLocalId(empQuota.getRemoteEntityId()));
        }

        // CONFLICT_IGNORE leaves any existing row untouched; the code below treats -1, or a row id
        // different from the local entity id, as the insert not having stored this mapping.
        long id = databaseWrapper.insertWithConflict("leave_quota_mappings", null, empQuota.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);

        // The insert is ignored on conflict; update the existing mapping instead
        if (id == -1 || (empQuota.getLocalEntityId() != null && !AppUtils.areEqual(empQuota.getLocalEntityId(), id))) {
            // The update runs only when a local entity id is known and a row with it and the
            // employee id already exists. Otherwise the mapping is left as the insert left it.
            if (empQuota.getLocalEntityId() != null && hasQuotaMapping(empQuota.getLocalEntityId(), empQuota.getEmpId())) {
                databaseWrapper.update("leave_quota_mappings", empQuota.toContentValues(null),
                        "local_entity_id = " + empQuota.getLocalEntityId() + " AND emp_id = " + empQuota.getEmpId(),
                        null);
            }
        }
    }

    /**
     * Reports whether at least one quota mapping row exists for this local entity id and employee.
     */
    public boolean hasQuotaMapping(long id, long empId) {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT COUNT(local_entity_id) AS count FROM leave_quota_mappings WHERE local_entity_id = "
                            + id + " AND emp_id = " + empId,
                    null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0) > 0; }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Reports whether the given leave's start_time lies between the two bounds, inclusive. Only
     * _id, leave type and employee are checked, not status or deleted.
     */
    public boolean hasLeaveStartedBetween(Long itemId, Long leaveTypeId, Long empId, String selectedDate, String nextDate) {
        boolean value = false;
        Cursor cursor = null;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        try {
            cursor = databaseWrapper.rawQuery("SELECT COUNT(_id) AS count FROM leaves WHERE start_time BETWEEN ? AND ?"
                            + " AND _id = " + itemId + " AND leave_type = " + leaveTypeId + " AND emp_id = " + empId,
                    new String[]{String.valueOf(selectedDate), String.valueOf(nextDate)});
            cursor.moveToNext();
            // COUNT always returns exactly one row, so the result is read without checking
            // moveToNext.
            value = cursor.getLong(0) > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Returns 1 when the given counted leave has both half-day flags set and they fit a pattern
     * chosen by how the leave overlaps the year window; otherwise 0. The _id filter matches at
     * most one row.
     */
    public int getHalfDayLeaveCount(Long itemId, Long leaveTypeId, Long empId) {

        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        String timePeriod = "";
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String startOfYear = (year - 1) + "-12-31 18:30:00";
        String endOfYear = year + "-12-31 18:29:00";
        // Inside the window, only the listed from/to pairs count. A leave that starts inside but
        // runs past the end checks only from_half_day = 2. One that ends inside checks only
        // to_half_day = 1. With no overlap, timePeriod stays empty and any non-null pair counts.
        if (hasLeaveStartedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)
                && hasLeaveEndedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)) {
            timePeriod = "AND ((from_half_day = 0  AND to_half_day = 1 ) OR  ( from_half_day = 1 AND to_half_day = 1 )"
                    + " OR (from_half_day = 2 AND to_half_day = 0 ) OR (from_half_day = 2 AND to_half_day = 2 ) )";


        } else if (hasLeaveStartedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)
                && !hasLeaveEndedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)) {
            timePeriod = " AND from_half_day = 2 ";


        } else if (hasLeaveEndedBetween(itemId, leaveTypeId, empId, startOfYear, endOfYear)) {
            timePeriod = " AND to_half_day = 1 ";

        }

        Cursor cursor = null;
        try {
            // timePeriod is appended last and starts with its own AND, so the empty case still
            // gives valid SQL.
            cursor = databaseWrapper.rawQuery("SELECT COUNT(_id) FROM leaves WHERE deleted = 'false'"
                            + " AND _id = " + itemId
                            + " AND leave_type = " + leaveTypeId
                            + " AND  emp_id = " + empId
                            + " AND (status = 0 OR status = 1 ) AND (external_status IS NULL OR external_status !=2 )"
                            + " AND from_half_day IS NOT NULL  AND to_half_day IS NOT NULL  "
                            + timePeriod,
                    null);

            cursor.moveToNext();
            return cursor.getInt(0);


        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }


    }

    /**
     * Gives the days from the start of the year window up to selectedDate, summed over the
     * employee's counted leaves, or over just the leave itemId when it is not 0. Like
     * getLeaveDaysFromDate, every matching row adds the same amount.
     */
    public long getLeaveDaysUntilDate(Long itemId, Long leaveTypeId, Long empId, String selectedDate) {
        long totalDays = 0;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        String querySubstring = "";
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String startOfYear = (year - 1) + "-12-31 18:30:00";
        String endOfYear = year + "-12-31 18:29:00";
        if (itemId != 0)
            querySubstring = " AND _id = " + itemId;
        // Here selectedDate is bound as the later date and the window start is the literal.
        String datePart = "(SELECT CAST(( julianday(?) - julianday('" + startOfYear + "')";
        Cursor cursor = null;
        try {
            cursor = databaseWrapper.rawQuery("SELECT SUM( a.dateDiff ) as dateDiff FROM " + datePart + " + 1 ) as Integer )"
                            + " as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 ) " + querySubstring
                            + " AND emp_id = " + empId
                            + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ",
                    new String[]{String.valueOf(selectedDate)});

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                totalDays = cursor.getLong(0);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }
        return totalDays;
    }

    /**
     * Gives the days from the single leave's start_time to the end of the year window, plus one
     * and truncated. It is the same calculation getTotalLeaveDays uses for a leave that runs past
     * the year end.
     */
    public long getLeaveDaysUntilYearEnd(Long itemId, Long leaveTypeId, String selectedDate, Long empId) {
        long totalDays = 0;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String startOfYear = (year - 1) + "-12-31 18:30:00";
        String endOfYear = year + "-12-31 18:29:00";
        String datePart = "(SELECT CAST(( julianday('" + endOfYear + "') - julianday(start_time)";
        try {
            cursor = databaseWrapper.rawQuery("SELECT SUM( a.dateDiff ) as dateDiff FROM " + datePart + " + 1 ) as Integer )"
                    + " as dateDiff FROM leaves WHERE ( status = 0 OR status = 1 ) "
                    + " AND _id = " + itemId + " AND leave_type = " + leaveTypeId + " AND emp_id = " + empId
                    + " AND ( external_status IS NULL OR external_status !=2 ) AND deleted = 'false' ) as a ",
                    null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                totalDays = cursor.getLong(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalDays;
    }

    /**
     * Returns empwise_leave_quota from the first mapping row for this entity and employee, or null
     * when none exists.
     */
    public Double getEmpwiseLeaveQuota(long itemId, Long empId) {
        Double leaveQuota = null;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;


        try {
            cursor = databaseWrapper.query("leave_quota_mappings",
                    new String[]{"empwise_leave_quota"}, "local_entity_id = " + itemId
                            + " AND emp_id = " + empId,
                            null,
                            null,
                            null,
                            null);

            if (cursor.moveToNext()) {

                leaveQuota = cursor.getDouble(0);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        return leaveQuota;
    }

    /**
     * Reports whether the given leave's end_time lies between the two bounds, inclusive. It
     * filters on the same columns as hasLeaveStartedBetween and reads the single COUNT row the
     * same way.
     */
    public boolean hasLeaveEndedBetween(Long itemId, Long leaveTypeId, Long empId, String selectedDate, String nextDate) {
        boolean value = false;
        Cursor cursor = null;
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        try {
            cursor = databaseWrapper.rawQuery("SELECT COUNT(_id) AS count FROM leaves WHERE end_time BETWEEN ? AND ?"
                            + " AND _id = " + itemId + " AND leave_type = " + leaveTypeId + " AND emp_id = " + empId,
                    new String[]{String.valueOf(selectedDate), String.valueOf(nextDate)});
            cursor.moveToNext();
            value = cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }
}
