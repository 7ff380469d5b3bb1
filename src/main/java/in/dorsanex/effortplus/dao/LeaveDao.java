/*
 * Reads and writes rows of the leaves table in the local cache database, and tracks which rows
 * still have to be sent to the server. Reads go through CacheManager's getCache() and writes
 * through getCacheAlternate(). A row with no remote_id has never been uploaded. A row with a
 * remote_id and dirty = 'true' holds local changes, and markDeleted soft-deletes rows so the
 * deletion can be sent later. Boolean columns hold the text 'true' or 'false'. saveLeave inserts
 * or updates a row, and uses leaveExists, remoteLeaveExists and the creation-time getters so the
 * row keeps its original creation time.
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
import in.dorsanex.effortplus.model.LeaveRecord;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeaveDao {
    /**
     * The single shared instance, created on the first getInstance call and kept from then on.
     */
    private static LeaveDao instance;

    /**
     * The context from the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context context;

    private LeaveDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two first calls made at the same time cannot create two instances.
     */
    public static synchronized LeaveDao getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveDao(context);
        }
        return instance;
    }

    /**
     * Counts rows with this server id and returns true when there is at least one; saveLeave uses
     * it to choose the remote_id update path.
     */
    public boolean remoteLeaveExists(long remoteId) {
        long count = 0;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(_id) AS count FROM leaves WHERE remote_id = " +
                    remoteId, null);
            // COUNT with no GROUP BY always returns exactly one row, so the cursor is read without
            // checking moveToNext.
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count > 0;
    }

    /**
     * Returns the server ids of rows that were soft-deleted locally and are still dirty, modified
     * at or before the cutoff, oldest-created first. When nothing matches, the result is null
     * rather than an empty list.
     */
    public List<Long> getDeletedDirtyRemoteIds(String before) {
        List<Long> remoteIds = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("leaves", new String[] { "remote_id" }, "remote_id IS NOT NULL AND "
                    + "dirty = 'true' AND deleted = 'true'" + " AND "
                    + "local_modification_time<=?", new String[] { before }, null, null,
                    "local_creation_time");
            // The list is created only when rows exist, and the loop below never runs otherwise,
            // so it never adds to a null list.
            if (cursor.getCount() > 0) {
                remoteIds = new ArrayList<Long>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                remoteIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return remoteIds;
    }

    /**
     * Returns full records for rows never uploaded (no remote_id) that were created at or before
     * the cutoff, oldest first, or null when none match. before is compared as text with
     * local_creation_time, so it must use the stored time format.
     */
    public List<LeaveRecord> getUnsyncedLeaves(String before) {
        List<LeaveRecord> leaves = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("leaves", EffortProvider.LeaveColumns.projection,
                    "remote_id IS NULL AND local_creation_time<=?",
                    new String[] { before }, null, null, "local_creation_time");
            if (cursor.getCount() > 0) {
                leaves = new ArrayList<LeaveRecord>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                LeaveRecord leave = new LeaveRecord();
                leave.fromCursor(cursor);
                leaves.add(leave);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return leaves;
    }

    /**
     * Counts this employee's other leaves whose range touches [startTime, endTime], both ends
     * inclusive: a stored row overlaps when it starts no later than endTime and ends no earlier
     * than startTime. For example, a stored leave from 10 to 12 and a request from 12 to 15
     * overlap, since 10 <= 15 and 12 >= 12. Rows with status 2 and soft-deleted rows are skipped,
     * and the row whose _id equals transactionId is left out so that an edited leave does not
     * clash with itself.
     */
    public int countOverlappingLeaves(String startTime, String endTime, long transactionId, String employeeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Arguments are bound in order: endTime to the start_time test, then startTime to the
            // end_time test, then employeeId.
            cursor = db
                    .rawQuery(
                            " SELECT COUNT ( " + "_id"
                                    + " )as count FROM leaves WHERE  ( (start_time <= ?"
                                    + " AND end_time >= ? ) "
                                    + "AND status != 2 AND deleted = 'false' AND _id != "
                                    + transactionId + " AND emp_id = ? ) ",

                            new String[] { endTime, startTime, employeeId });
            if (cursor.moveToFirst()) {
                cursor.getInt(cursor.getColumnIndex("count"));
            }
            // The count comes from the single aggregate row.
            return cursor.getInt(cursor.getColumnIndex("count"));
        } finally {
        if (cursor != null)
            cursor.close();
        }
    }

    /**
     * Returns the inclusive day count of stored leave transactionId, computed as julianday(end) -
     * julianday(start) + 1 and cast to an integer, which truncates. A row from day D to day D+2
     * gives 2 + 1 = 3, and a fractional span such as 2.5 + 1 = 3.5 gives 3. Only rows with status
     * 0 or 1 count; with no such row, or a NULL result, it returns 0.
     */
    public Long getDateDiff(Long transactionId, String startTime, String endTime, String fromDate, String toDate,
            boolean startHalfDay, boolean endHalfDay) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        String dateDiff;
        String[] dateArgs = null;

        // A half day at one end replaces that end of the stored range with the given date
        if (!startHalfDay && !endHalfDay) {
            dateDiff= "CAST(( julianday(end_time) - julianday("
                    + "start_time) + 1 ) as Integer ) as dateDiff ";
        } else if (startHalfDay && !endHalfDay) {
            dateDiff=  "CAST(( julianday(end_time) - julianday(?) + 1 ) as Integer ) as dateDiff ";
            // fromDate is the only bound argument here, matching the single placeholder in the
            // expression.
            dateArgs = new String[] { fromDate };
        } else if (!startHalfDay && endHalfDay) {
            dateDiff= "CAST(( julianday(?) - julianday(start_time) + 1 ) as Integer ) as dateDiff";
            dateArgs = new String[] { toDate };
        } else {
            // With half days at both ends the stored range is used unchanged, just as with none.
            dateDiff= "CAST(( julianday(end_time) - julianday("
                    + "start_time) + 1 ) as Integer ) as dateDiff ";
        }
        try {
            // dateArgs stays null in the cases that have no placeholder.
            cursor = db.rawQuery("SELECT " + dateDiff+ " FROM " + "leaves" + " WHERE ( " + "_id"
                            + " = " + transactionId + ") AND ( status = 0"
                            + " OR status = 1 ) ",
                    dateArgs);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0))
                    return cursor.getLong(0);
            }
            return 0L;

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Inserts the record, or updates the stored row when the insert is ignored or returns an id
     * other than the one the record carries. Both local times are set to now first; on update, the
     * creation time is read back from the stored row so it keeps its original value. The update
     * goes by _id when that row exists, and otherwise by remote_id; if neither exists, nothing is
     * written. Synchronized so concurrent saves do not interleave.
     */
    public synchronized void saveLeave(LeaveRecord leave, String before) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        String whereClause = "";
        String[] whereArgs = null;
        // A null or empty before means no cutoff. Otherwise the update touches only a row whose
        // local_modification_time is earlier than before, so a row changed after the cutoff is
        // left alone.
        if(!TextUtils.isEmpty(before)){
            whereClause = " AND local_modification_time < ?";
            whereArgs = new String[] { before };
        }

        Date now = new Date();
        leave.setLocalCreationTime(now);
        leave.setLocalModificationTime(now);

        // insertWithConflict returns -1 when CONFLICT_IGNORE skips the row, and the check below
        // treats that as an existing row.
        long id = db.insertWithConflict("leaves", null, leave.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1
                || (leave.getId() != null && !AppUtils.areEqual(leave.getId(), id))) {

            // Insert was ignored: update the existing row, keeping its creation time
            if (leave.getId() != null && leaveExists(leave.getId())) {
                leave.setLocalModificationTime(new Date());
                leave.setLocalCreationTime(getLocalCreationTime(leave.getId()));
                db.update("leaves", leave.toContentValues(null), "_id = " + leave.getId() + whereClause, whereArgs);
            } else if (leave.getRemoteId() != null && remoteLeaveExists(leave.getRemoteId())) {
                leave.setLocalModificationTime(new Date());
                leave.setLocalCreationTime(getLocalCreationTimeByRemoteId(leave.getRemoteId()));
                db.update("leaves", leave.toContentValues(null), "remote_id = "
                        + leave.getRemoteId() + whereClause, whereArgs);
            }
        } else {
            // A fresh insert gives the record its new row id, so later saves of the same object
            // update this row.
            leave.setId(id);
        }
    }

    /**
     * Returns the leave's from_half_day, or null when the row is missing or the value is NULL.
     */
    public Integer getFromHalfDay(Long leaveId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache.getInstance(context);
        try {
            cursor = db.rawQuery("SELECT from_half_day"
                    + " FROM " + "leaves" + " WHERE " + "_id" + " = " + leaveId + " AND "
                    + "from_half_day IS NOT NULL ", null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Soft delete: the row stays but is flagged deleted and dirty, which puts it in getDirtyLeaves
     * and, if it has a remote_id, in getDeletedDirtyRemoteIds. Passing null as before makes the
     * save unconditional, and an unknown id is ignored.
     */
    public synchronized void markDeleted(long leaveId) {
        CacheManager.getInstance(context).getCacheAlternate();
        LeaveRecord leave = getLeave(leaveId);
        if (leave == null)
            return;
        leave.setDeleted(true);
        leave.setDirty(true);
        saveLeave(leave, null);
    }

    /**
     * Counts non-deleted leaves of employees other than the one in the employeeId setting, where
     * status is neither 1 nor 2. Returns 0 when the setting is unset, and rows with a NULL emp_id
     * are left out.
     */
    public int countOtherEmployeeLeaves() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        String employeeId = settingsCache.getString("employeeId");
        if (employeeId == null)
            return 0;

        Cursor cursor = null;
        try {
            // Concatenating the boolean false writes the literal 'false', which matches the text
            // stored in deleted.
            cursor = db
                    .rawQuery(
                            "SELECT COUNT("
                                    + "_id"
                                    + ") AS count FROM leaves WHERE emp_id IS NOT NULL AND emp_id != ?"
                                    + " AND (status != 1 AND status != 2"
                                    + ") AND deleted = '" + false + "'",
                            new String[] { employeeId });
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Sets deleted to the text of value and clears dirty on the row with this server id, so the
     * row drops out of getDirtyLeaves and getDeletedDirtyRemoteIds. Unlike saveLeave, there is no
     * modification-time check.
     */
    public void setLeaveDeleted(Long remoteId, boolean value){
        CacheManager.getInstance(context).getCacheAlternate().execSql("UPDATE leaves"
                +" SET deleted = '" + value + "', "
                + "dirty = 'false' WHERE remote_id"
                + " = " + remoteId);
    }

    /**
     * Uses the same status and deleted filter as countOtherEmployeeLeaves, but counts the current
     * employee's own rows; returns 0 when the employeeId setting is unset.
     */
    public int countOwnPendingLeaves() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        String employeeId = settingsCache.getString("employeeId");
        if (employeeId == null)
            return 0;

        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT COUNT("
                                    + "_id"
                                    + ") AS count FROM leaves WHERE emp_id IS NOT NULL AND emp_id = ?"
                                    + " AND (status != 1 AND status != 2"
                                    + ") AND deleted = '"
                                    + false + "'",
                            new String[] { employeeId });
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts non-deleted leaves of other employees with status exactly 0. The employee id comes
     * from getEmployeeId rather than the string setting.
     */
    public int countOthersPendingApproval() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        Long employeeId = settingsCache.getEmployeeId();

        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT COUNT("
                                    + "_id"
                                    + ") AS count FROM leaves WHERE emp_id IS NOT NULL AND emp_id <> "
                                    + employeeId +
                                    " AND status = 0"
                                    + " AND deleted = '"
                                    + false + "'", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The current time is compared to start_time and end_time as text. Stored times must use the
     * same format as DateUtils2.now for the order to hold. A null deleted counts as
     * not deleted, and the employee id falls back to 0 when unset.
     */
    public boolean isOnPendingLeaveToday() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        Long employeeId = settingsCache.getLong("employeeId", 0L);

        Cursor cursor = null;
        try {
            // Matches rows with status 0 whose range contains the current moment, both ends
            // inclusive; any count above zero makes the result true.
            cursor = db
                    .rawQuery(
                            "SELECT COUNT("
                                    + "_id"
                                    + ") AS count FROM leaves WHERE (deleted IS NULL OR deleted = 'false') AND status = "
                                    + "0 AND '"+ DateUtils2.now()+"' >= start_time AND '"
                                    + DateUtils2.now() +"' <= end_time AND emp_id = " + employeeId,
                            null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Same test as isOnPendingLeaveToday, but for status 1, with the same text comparison of
     * DateUtils2.now against start_time and end_time and the same fallback to employee id 0.
     */
    public boolean isOnApprovedLeaveToday() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        Long employeeId = settingsCache.getLong("employeeId", 0L);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(" + "_id" + ") AS count FROM leaves "
                    + "WHERE (deleted IS NULL OR deleted = 'false') AND status = 1 AND '"
                    + DateUtils2.now() + "' >= start_time AND '"
                    + DateUtils2.now() + "' <= end_time AND emp_id = " + employeeId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

        /**
         * Returns the leave's to_half_day, or null when the row is missing or the value is NULL.
         */
        public Integer getToHalfDay(Long leaveId) {

            Cursor cursor = null;
            DatabaseWrapper db = CacheManager.getInstance(context).getCache();
            SettingsCache.getInstance(context);
            try {
                cursor = db.rawQuery("SELECT to_half_day"
                        + " FROM " + "leaves" + " WHERE " + "_id" + " = "
                        + leaveId + " AND to_half_day IS NOT NULL ", null);

                if (cursor.moveToNext() && !cursor.isNull(0)) {
                    return cursor.getInt(0);
                } else {
                    return null;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        // Checks whether startDate lies within [startPeriod, endPeriod]
        public boolean isWithinPeriod(String startDate, String endDate, String startPeriod, String endPeriod){

            boolean withinPeriod = false;
            Cursor cursor = null;
            DatabaseWrapper db = CacheManager.getInstance(context).getCache();
            try {
                // datetime() normalises each period bound to YYYY-MM-DD HH:MM:SS, while startDate
                // is compared as the text given, so it must already be in that form. For example,
                // an endPeriod holding only a date D becomes D 00:00:00, so a startDate later on
                // day D counts as outside. If a bound cannot be parsed, datetime gives NULL and
                // the method returns false.
                cursor = db.rawQuery("SELECT ? >= datetime(?) AND ? <= datetime(?)",
                        new String[] { startDate, startPeriod, startDate, endPeriod });

                if (cursor.moveToNext() && !cursor.isNull(0)) {
                       // SQLite returns the combined comparison as 1 or 0.
                       if(cursor.getLong(0) > 0)
                           withinPeriod = true;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        return withinPeriod;
        }

    // Checks whether endDate lies within [startPeriod, endPeriod]
    public boolean isEndDateWithinPeriod(String startDate, String endDate, String startPeriod, String endPeriod){

        boolean withinPeriod = false;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            // Same comparison as isWithinPeriod, applied to endDate instead of startDate.
            cursor = db.rawQuery("SELECT ? >= datetime(?) AND ? <= datetime(?)",
                    new String[] { endDate, startPeriod, endDate, endPeriod });

            if (cursor.moveToNext() && !cursor.isNull(0)) {
                if(cursor.getLong(0) > 0)
                    withinPeriod = true;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return withinPeriod;
    }

    /**
     * Returns uploaded rows with local changes (remote_id set and dirty = 'true') modified at or
     * before the cutoff, oldest-created first; soft-deleted rows are included. Returns null when
     * none match.
     */
    public List<LeaveRecord> getDirtyLeaves(String before) {
        List<LeaveRecord> leaves = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("leaves", EffortProvider.LeaveColumns.projection,
                    "remote_id IS NOT NULL AND "
                    +"dirty = 'true' AND "
                    + "local_modification_time<=?", new String[] { before }, null, null,
                    "local_creation_time");
            if (cursor.getCount() > 0) {
                leaves = new ArrayList<LeaveRecord>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                LeaveRecord leave = new LeaveRecord();
                leave.fromCursor(cursor);
                leaves.add(leave);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return leaves;
    }

    /**
     * Returns the full record with this local _id, or null when there is none.
     */
    public LeaveRecord getLeave(long leaveId) {
        LeaveRecord leave = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("leaves", EffortProvider.LeaveColumns.projection,
                    "_id = " + leaveId, null, null,
                    null, null);
            if (cursor.moveToNext()) {
                leave = new LeaveRecord();
                leave.fromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return leave;
    }

    /**
     * Returns the first row with this server id, or null when there is none.
     */
    public LeaveRecord getLeaveByRemoteId(long remoteId) {
        LeaveRecord leave = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("leaves", EffortProvider.LeaveColumns.projection,
                    "remote_id = "+ remoteId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                    leave = new LeaveRecord();
                    leave.fromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return leave;
    }

    /**
     * Counts every dirty row, with or without a remote_id and with no time cutoff.
     */
    public int countDirtyLeaves() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT COUNT(_id) AS count FROM leaves " +
                                    "WHERE dirty = 'true' ",
                            null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * True when a row with this local _id exists; saveLeave uses it to choose the _id update path.
     */
    public boolean leaveExists(long id) {
        long count = 0;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery("SELECT "+
                    "COUNT(_id) AS count " +
                    "FROM leaves WHERE _id = "+id, null);
            cursor.moveToNext();
            count = cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count > 0;
    }

    /**
     * The row must exist, because the cursor is read right after moveToNext without checking its
     * result. The stored text is turned into a Date by DateUtils2.parseDate.
     */
    public Date getStartTime(long id) {
        Date date ;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery("SELECT start_time"+
                    " FROM leaves WHERE _id = "+id, null);
            cursor.moveToNext();
             date = DateUtils2.parseDate(cursor.getString(0));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return date;
    }

    /**
     * Returns end_time as the stored text, not parsed as getStartTime does. The row must exist,
     * for the same reason.
     */
    public String getEndTime(long id) {
        String date ;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery("SELECT end_time"+
                    " FROM leaves WHERE _id = "+id, null);
            cursor.moveToNext();
            date = cursor.getString(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return date;
    }

    /**
     * Reads the stored creation time so saveLeave can keep it on update. saveLeave calls it only
     * after leaveExists has confirmed the row, which matters because the cursor is read unchecked.
     */
    public Date getLocalCreationTime(long id){
        Date date ;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery("SELECT local_creation_time"+
                    " FROM leaves WHERE _id = "+id, null);
            cursor.moveToNext();
            date = DateUtils2.parseDate(cursor.getString(0));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return date;
    }

    /**
     * Same as getLocalCreationTime, but by server id; saveLeave calls it after remoteLeaveExists.
     * If several rows share the id, the first one returned is used.
     */
    public Date getLocalCreationTimeByRemoteId(long remoteId){
        Date date ;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery("SELECT local_creation_time"+
                    " FROM leaves WHERE remote_id = "+remoteId, null);
            cursor.moveToNext();
            date = DateUtils2.parseDate(cursor.getString(0));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return date;
    }

    /**
     * True when any row was never uploaded, or was uploaded and is dirty. Unlike getUnsyncedLeaves
     * and getDirtyLeaves, no time cutoff applies.
     */
    public boolean hasUnsyncedLeaves() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("leaves", new String[]{"COUNT(_id) as count"},
                    "remote_id IS NULL OR (remote_id IS NOT NULL AND dirty = 'true')",
                    null, null, null, null);
            cursor.moveToNext();
            return cursor.getInt(0) > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
