/*
 * Reads and updates rows of the local employees table through the DatabaseWrapper that
 * CacheManager hands out, translating between the server-side emp_id and the local _id row id, and
 * fetching names, phone, rank, company and profile-media fields. Reads use getCache(), while every
 * write goes through getCacheAlternate(), and most writes are synchronized on the single shared
 * instance. saveEmployee keeps EmployeeGroupStore's group mappings in step with each row it
 * inserts or updates. SettingsCache supplies the logged-in employee id ("employeeId") and the
 * "employeeUnderId" id list. Ids and comma-separated id lists are concatenated straight into WHERE
 * and IN(...) clauses, so callers pass bare numbers such as "12,15".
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
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class EmployeeRepository {

    /**
     * Lazily created single instance shared by every caller of getInstance.
     */
    private static EmployeeRepository sInstance;

    /**
     * Context captured from the first getInstance call; it is used to reach CacheManager,
     * SettingsCache and the other stores.
     */
    private Context context;

    private EmployeeRepository(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads racing on first use cannot build two instances; once
     * sInstance exists, the context argument of later calls is ignored.
     */
    public static synchronized EmployeeRepository getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmployeeRepository(context);
        }
        return sInstance;
    }

    /**
     * Returns null both when no row has this _id and when the row's emp_id is NULL. The cursor is
     * closed inside the try and then set to null so the finally block does not close it a second
     * time; on the early return the finally block does the closing.
     */
    public Long getEmpIdByRowId(DatabaseWrapper cache, long rowId) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT emp_id FROM employees WHERE _id = " +
                    rowId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            cursor.close();
            cursor = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reverse of getEmpIdByRowId, with the same null rules. A null empId becomes the text "emp_id
     * = null", which SQL never matches, so the result is null.
     */
    public Long lookupRowId(Long empId, DatabaseWrapper cache) {
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT _id FROM employees WHERE emp_id = " +
                    empId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            cursor.close();
            cursor = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Joins first and last name with one space, for example "Asha" and "Rao" give "Asha Rao".
     * StringBuffer appends a NULL column as the text null. Returns null when no row matches.
     */
    public String getEmployeeName(DatabaseWrapper cache,
                                         Long empId) {
        String empName = null;
        Cursor cursor = null;
        try {
            StringBuffer name;
            cursor = cache.query("employees", new String[]{"emp_first_name", "emp_last_name"},
                    "emp_id = " + empId, null, null, null, null);
            if (cursor.moveToNext()) {
                name = new StringBuffer();
                name.append(cursor.getString(0));
                name.append(" ");
                name.append(cursor.getString(1));
                empName = name.toString();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empName;
    }

    /**
     * Convenience wrapper that takes the cache from CacheManager; the argument is an emp_id.
     */
    public String getEmployeeNameById(Long mCompaniesId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        return getEmployeeName(cacheManager.getCache(), mCompaniesId);
    }

    /**
     * The "employeeUnderId" setting is a comma-separated id string. Passing it through getEmpIdsIn
     * keeps only the ids that have a row in employees.
     */
    public List<Long> getEmployeeUnderIds() {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        return getEmpIdsIn(settingsCache.getString("employeeUnderId"));
    }

    /**
     * empIds is inserted raw into IN(...), for example "12,15". The list is created only when the
     * cursor has rows, so a query with no matches returns null rather than an empty list.
     */
    public List<Employee> getEmployeesByIds(String empIds) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        List<Employee> employees = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees",
                    EffortProvider.Employees.ALL_COLUMNS, "emp_id IN(" + empIds + ")", null, null, null, null);
            if (cursor.getCount() > 0) {
                employees = new ArrayList<>(cursor.getCount());
            }
            Employee employee;
            while (cursor.moveToNext()) {
                employee = new Employee();
                employee.populateFromCursor(cursor);
                employees.add(employee);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employees;
    }

    /**
     * Synchronized so concurrent saves cannot interleave between the insert attempt, the existence
     * checks and the group rewrite below.
     */
    public synchronized void saveEmployee(Employee employee) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper withOutSyncCache = cacheManager.getCacheAlternate();

        long rowId;

        EmployeeGroupStore employeeGroupStore = EmployeeGroupStore.getInstance(context);

        // Insert first; if the row already exists, fall back to an update by row id or by emp id.
        rowId = withOutSyncCache.insertWithConflict("employees", null, employee.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        // The insert counts only when it produced a row and the employee either had no row id yet
        // or had exactly that one. The new id is stored back on the Employee. Group mappings are
        // always cleared here, so an employee with null mapped groups ends up with none.
        if (rowId != -1 && (employee.getRowId() == null || AppUtils.areEqual(employee.getRowId(), rowId))) {
            employee.setRowId(rowId);
            employeeGroupStore.deleteEmployeeGroups(employee.getEmpId());
            if (employee.getMappedGroupIds() != null) {
                employeeGroupStore.saveEmployeeGroups(employee.getEmpId(), employee.getMappedGroupIds());
            }

        } else if (employee.getRowId() != null && existsByRowId(employee.getRowId())) {
            int i = withOutSyncCache.update("employees",
                    employee.toContentValues(null),
                    "_id = " + employee.getRowId(),
                    null);
            if (i > 0) {
                employeeGroupStore.deleteEmployeeGroups(employee.getEmpId());
            }
            if (employee.getMappedGroupIds() != null) {
                if (i > 0) {
                    employeeGroupStore.saveEmployeeGroups(employee.getEmpId(), employee.getMappedGroupIds());
                }
            }
        } else if (employee.getEmpId() != null && existsByEmpId(employee.getEmpId())) {
            int i = withOutSyncCache.update("employees",
                    employee.toContentValues(null),
                    "emp_id = " + employee.getEmpId(),
                    null);
            if (i > 0) {
                employeeGroupStore.deleteEmployeeGroups(employee.getEmpId());
            }
            if (employee.getMappedGroupIds() != null && i > 0) {
                employeeGroupStore.saveEmployeeGroups(employee.getEmpId(), employee.getMappedGroupIds());
            }
        }
    }

    /**
     * COUNT always yields exactly one row, so moveToNext and getLong(0) are safe even when nothing
     * matches; for example a count of 0 gives false.
     */
    public boolean existsByRowId(long rowId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Cursor c = null;
        try {
            c = cache.rawQuery("SELECT COUNT(_id) AS count FROM employees" +
                    " WHERE _id = " + rowId, null);
            c.moveToNext();
            return c.getLong(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same name format as getEmployeeName, but looked up by local _id with a null Long becoming
     * "_id = null", which matches no row and returns null.
     */
    public String getEmployeeFullName(Long _Id) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        String name = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"emp_first_name", "emp_last_name"},
                    "_id = " + _Id, null, null, null, null);
            if (cursor.moveToNext()) {
                StringBuffer employeeName = new StringBuffer();
                employeeName.append(cursor.getString(0));
                employeeName.append(" ").append(cursor.getString(1));
                name = employeeName.toString();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return name;
    }

    /**
     * Merges the "employeeUnderId" ids with the reassignment group ids, then re-filters the
     * combined list through getEmpIdsIn so only ids present in employees remain. The list from
     * getEmployeeUnderIds is a new ArrayList, so addAll changes nothing shared.
     */
    public List<Long> getSubordinateIds() {
        ReassignmentGroupDao reassignmentGroupDao = ReassignmentGroupDao.getInstance(context);
        List<Long> workReassignmentGroups = reassignmentGroupDao.getGroupIds();
        List<Long> employeeUnderIds = getEmployeeUnderIds();
        employeeUnderIds.addAll(workReassignmentGroups);
        return getEmpIdsIn(TextUtils.join(",", employeeUnderIds));
    }

    /**
     * Always returns a list, empty when nothing matches. The result follows the query's row order,
     * not the order of the input string.
     */
    public List<Long> getEmpIdsIn(String commaSeparatedEmpIds) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        List<Long> employeeUnderIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"emp_id"}, "emp_id IN(" + commaSeparatedEmpIds + ")", null, null, null, null);
            while (cursor.moveToNext()) {
                employeeUnderIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employeeUnderIds;
    }

    /**
     * Synchronized write of the transfer_percentage column alone, for the row matching the
     * employee's local row id; the other columns are left unchanged.
     */
    public synchronized void updateTransferPercentage(Employee mSelectedEmployee) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCacheAlternate();

        ContentValues employeeValues = new ContentValues();
        AppUtils.putValue(employeeValues, "transfer_percentage", mSelectedEmployee.getTransferPercentage());
        cache.update("employees",
                employeeValues, "_id = " + mSelectedEmployee.getRowId(), null);
    }

    /**
     * Same single-row COUNT pattern as existsByRowId, keyed on emp_id.
     */
    public boolean existsByEmpId(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Cursor c = null;
        try {
            c = cache.rawQuery("SELECT COUNT(_id) AS count FROM employees" +
                    " WHERE emp_id = " + empId, null);
            c.moveToNext();
            return c.getLong(0) > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Uses its context parameter, which shadows the field. A row counts as pending when it has a
     * non-zero media_id, no media_path yet, and fewer than 5 recorded download failures. Only the
     * logged-in employee's row is checked.
     */
    public boolean hasPendingMediaDownload(Context context) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        Long employeeId = settingsCache.getLong("employeeId", 0L);
        if (employeeId == null) {
            return false;
        }
        boolean exists = false;
        Cursor c = null;
        try {
            c = cache.query("employees", new String[]{"_id"},
                    "media_path IS NULL AND media_id IS NOT NULL AND media_id !=0 AND emp_id = " + employeeId + " AND media_download_failure_count < 5", null, null, null, null);
            // Only the row count matters here; any non-zero count means a download is still
            // wanted.
            int mediaAvailableCount = c.getCount();
            if (mediaAvailableCount > 0) {
                exists = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * Wrapper around lookupRowId using the cache from CacheManager; the argument is an emp_id.
     */
    public Long getRowIdByEmpId(Long mCompaniesId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        return lookupRowId(mCompaniesId, cacheManager.getCache());
    }

    /**
     * DISTINCT collapses repeated emp_id values. A NULL emp_id row would be read through
     * getLong(0).
     */
    public List<Long> getDistinctEmpIds() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        List<Long> empIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT DISTINCT emp_id FROM employees", null);
            while (cursor.moveToNext()) {
                empIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empIds;
    }

    // Resolves each employee's mapped groups to the employee ids of those groups;
    // falls back to the employee itself when a group or the mapping is missing.
    public List<Long> expandGroupIds(String groupIds) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        List<Long> employeeIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Each entry of the comma-separated input is parsed with Long.parseLong, so a blank or
            // non-numeric entry throws NumberFormatException. The previous cursor is closed before
            // the next query reuses the variable, leaving only the last one for the finally block.
            for (String empId : groupIds.split(",")) {
                if (cursor != null) cursor.close();
                cursor = cache.rawQuery("SELECT employee_mapped_group_ids FROM employees WHERE emp_id =  " + Long.parseLong(empId), null);
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) != null) {
                        String employees = cursor.getString(0);
                        for (String employee : employees.split(",")) {
                            // Each mapped id is a key in work_reassignment_group_ids. For example,
                            // employee 7 mapped to "3,4", where key 3 holds "10,11" and key 4 is
                            // absent, yields 10, 11, 7. Duplicates are not removed.
                            Cursor groupCursor = cache.rawQuery("SELECT value FROM work_reassignment_group_ids WHERE key = " + Long.parseLong(employee), null);
                            String str = groupCursor.moveToNext() && !groupCursor.isNull(0) ? groupCursor.getString(0) : null;
                            // The inner cursor is closed right after its single read, since the
                            // finally block only tracks the outer cursor.
                            groupCursor.close();
                            if (str != null) {
                                for (String line : str.split(",")) {
                                    employeeIds.add(Long.parseLong(line));
                                }
                            } else {
                                employeeIds.add(Long.parseLong(empId));
                            }
                        }
                    } else {
                        employeeIds.add(Long.parseLong(empId));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employeeIds;
    }

    /**
     * Only the employees row is removed; group mappings saved through EmployeeGroupStore are left
     * as they are.
     */
    public synchronized void deleteEmployee(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCacheAlternate();
        cache.execSql("DELETE FROM employees" +
                " WHERE emp_id = " + empId);
    }


    /**
     * Returns the first pending-media row for the logged-in employee, or null when
     * getPendingMediaEmployees returns null or an empty list.
     */
    public Employee getFirstPendingMediaEmployee() {
        Employee employee;
        List<Employee> employees = getPendingMediaEmployees();
        if (employees != null) {
            if (employees.size() > 0) {
                if (employees.size() > 0) {
                    employee = employees.get(0);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return employee;
    }

    /**
     * The concatenation is done in SQL, and there || gives NULL if either name is NULL, so the
     * result can be null. It is "" when no row has this _id.
     */
    public String getFullNameByRowId(long rowId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        String name = "";
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT emp_first_name || ' ' || emp_last_name FROM employees WHERE _id = "
                    + rowId, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * groupIds is inserted raw into IN (...). The matching first names are joined with commas in
     * query order, and the result is "" when none match.
     */
    public String getFirstNames(String groupIds) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        ArrayList<String> names = new ArrayList<>();
        Cursor c = null;
        try {
            c = cache.query("employees", new String[]{"emp_first_name"}, "emp_id IN (" +
                    groupIds + ")", null, null, null, null);
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
            return TextUtils.join(",", names);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Adds one to media_download_failure_count. The pending-media queries require a count below 5,
     * so a row that goes from 4 to 5 stops being offered for download.
     */
    public void incrementMediaFailureCount(Long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCacheAlternate();
        cache.execSql("UPDATE employees SET media_download_failure_count = media_download_failure_count + 1 " + "WHERE emp_id = " + empId);
    }

    /**
     * If several rows share the emp_id, the loop leaves the last one read. Returns null when none
     * match.
     */
    public Employee getEmployeeByEmpId(Long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Employee employee = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees",
                    EffortProvider.Employees.ALL_COLUMNS, "emp_id = " + empId,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                employee = new Employee();
                employee.populateFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employee;
    }

    /**
     * Returns "" when no row matches, but null when the row exists and its emp_first_name is NULL.
     */
    public String getFirstNameByEmpId(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        String firstName = "";
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"emp_first_name"}, "emp_id = " + empId, null, null, null, null);
            if (cursor.moveToNext()) {
                firstName = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return firstName;
    }

    /**
     * Row ids are read as strings and joined with commas, for example "3,8". The result is "" when
     * no emp_id matches.
     */
    public String getRowIdsJoined(String empIds) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        List<String> empRowId = new ArrayList<>();
        String rowIds = "";
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"_id"}, "emp_id IN( " + empIds + ")", null,
                    null, null, null);
            while (cursor.moveToNext()) {
                empRowId.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (empRowId != null && empRowId.size() > 0) {
            rowIds = TextUtils.join(",", empRowId);
        }
        return rowIds;
    }

    /**
     * Same pending-media filter as hasPendingMediaDownload, returning full Employee objects. The
     * list is created only when rows exist, so no match gives null.
     */
    public List<Employee> getPendingMediaEmployees() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        Long employeeId = settingsCache.getLong("employeeId", 0L);
        List<Employee> employees = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", EffortProvider.Employees.ALL_COLUMNS, "media_path IS NULL AND media_id IS NOT NULL AND " +
                    "media_id !=0 AND emp_id = " + employeeId + " AND media_download_failure_count < 5", null, null, null, null);
            if (cursor.getCount() > 0) {
                employees = new ArrayList<>(cursor.getCount());
            }
            Employee employee;
            while (cursor.moveToNext()) {
                employee = new Employee();
                employee.populateFromCursor(cursor);
                employees.add(employee);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employees;
    }

    /**
     * Unlike getEmployeeByEmpId, this never returns null: with no matching row the caller gets a
     * new, unpopulated Employee.
     */
    public Employee getEmployeeByRowId(Long rowId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Employee employee = new Employee();
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", EffortProvider.Employees.ALL_COLUMNS,
                    "_id = " + rowId, null, null, null, null);
            while (cursor.moveToNext()) {
                employee.populateFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employee;
    }

    /**
     * Returns null only when no row matches; otherwise the rank column is read as a long.
     */
    public Long getRankByEmpId(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Long rank = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"rank"}, "emp_id = " + empId, null, null, null, null);
            if (cursor.moveToNext()) {
                rank = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rank;
    }

    /**
     * Synchronized. It clears the stored media_path for the logged-in employee when that file is
     * no longer on disk. Clearing it lets the row match the pending-media queries again, as long
     * as media_id is set and the failure count is below 5. Nothing happens when no employee id is
     * stored or the path is empty.
     */
    public synchronized void clearMissingMediaPath() {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        Long loggedInEmpId = settingsCache.getLongOrNull("employeeId");
        if (loggedInEmpId != null) {
            CacheManager cacheManager = CacheManager.getInstance(context);
            DatabaseWrapper cache = cacheManager.getCacheAlternate();
            String filePath = getMediaPath(loggedInEmpId);
            if (!TextUtils.isEmpty(filePath) && !AppUtils.fileExists(filePath)) {
                ContentValues employeeValues = new ContentValues();
                AppUtils.putValue(employeeValues, "media_path", (String) null);
                cache.update("employees",
                        employeeValues, "emp_id = " + loggedInEmpId, null);
            }
        }
    }

    /**
     * Delegates to getEmpIdByRowId with the cache from CacheManager, so it returns null for a
     * missing row or a NULL emp_id.
     */
    public Long getEmpIdOfRowId(long mAccountedBy) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        return getEmpIdByRowId(cacheManager.getCache(), mAccountedBy);
    }

    /**
     * Looks up emp_id by local _id and returns null when no row matches. A null argument becomes
     * "_id = null" and matches nothing.
     */
    public Long getEmpIdForRow(Long heirarchy) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Long empId = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"emp_id"}, "_id = " + heirarchy, null, null,
                    null, null);
            if (cursor.moveToNext()) {
                empId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empId;
    }

    /**
     * Returns null for a missing row or a NULL emp_no. The cursor closing follows the same pattern
     * as getEmpIdByRowId.
     */
    public String getEmpNoByEmpId(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT emp_no FROM employees WHERE emp_id = "
                    + empId, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            cursor.close();
            cursor = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Joins ISD code and phone with no separator, for example "91" and "5550100" give "915550100".
     * A NULL part is skipped, and no row gives "".
     */
    public String getPhoneNumber(Long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        String num;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"emp_isd_code", "emp_phone"}, "emp_id = "
                    + empId, null, null, null, null);
            num = "";
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    num = cursor.getString(0);
                }
                if (!cursor.isNull(1)) {
                    num = num + cursor.getString(1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return num;
    }

    /**
     * Returns the raw comma-separated employee_mapped_group_ids value, the same format that
     * expandGroupIds splits. It is null when there is no row or the column is NULL.
     */
    public String getMappedGroupIds(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        String rowString = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"employee_mapped_group_ids"}, "emp_id = "
                    + empId, null, null, null, null);
            if (cursor.moveToNext()) {
                rowString = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rowString;
    }

    /**
     * Returns null when there is no row or no path is stored; clearMissingMediaPath relies on this
     * for the logged-in employee.
     */
    public String getMediaPath(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        String rowString = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"media_path"}, "emp_id = "
                    + empId, null, null, null, null);
            if (cursor.moveToNext()) {
                rowString = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rowString;
    }

    /**
     * Same lookup as getEmpIdForRow, but taking a primitive row id.
     */
    public Long getEmpIdForRowId(long rowId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Long empId = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"emp_id"}, "_id = " + rowId, null, null,
                    null, null);
            if (cursor.moveToNext()) {
                empId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return empId;
    }

    /**
     * Returns 0 when no employee has this emp_id, so 0 cannot be told apart from a missing row.
     */
    public long getCompanyId(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = cache.query("employees", new String[]{"company_id"}, "emp_id = "
                    + empId, null, null, null, null);
            long companyId = 0;
            if (cursor.moveToNext()) {
                companyId = cursor.getLong(0);
            }
            return companyId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the local _id as text, or null when no row matches.
     */
    public String getRowIdAsString(long empId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT _id FROM employees WHERE emp_id = "
                    + empId, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            cursor.close();
            cursor = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Looks up emp_no by local _id and returns null for a missing row or a NULL value.
     */
    public String getEmpNoByRowId(long l) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT emp_no FROM employees WHERE _id = "
                    + l, null);
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            cursor.close();
            cursor = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
