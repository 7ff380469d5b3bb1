/*
 * Maps employees to group ids in employee_mapped_groupIds, one row per employee and group. It also
 * lists the distinct group ids in employee_group_names. Comma-separated id lists from callers are
 * split into bound parameters by splitIds and placeholders. Results come back as comma-separated
 * text from group_concat. Reads use getCache and writes use getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.ArrayList;

public class EmployeeGroupStore {
    private static EmployeeGroupStore INSTANCE = null;
    private Context context;

    private EmployeeGroupStore(final Context context) {
        this.context = context;
    }

    public static synchronized EmployeeGroupStore getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EmployeeGroupStore(context);
        }
        return INSTANCE;
    }

    /**
     * Splits on commas and trims each part. Null or "" gives an empty array, and "3, 5 ,7" gives
     * {"3","5","7"}.
     */
    private static String[] splitIds(String ids) {
        if (ids == null) {
            return new String[0];
        }
        String[] parts = TextUtils.split(ids, ",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Builds one '?' per argument, separated by commas: 3 gives "?,?,?" and 0 gives "". SQLite
     * accepts the resulting empty IN list and matches no row.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Returns the listed employees that are mapped to group_id, or "" when none are. The aggregate
     * query yields one row, which is NULL when nothing matched, so the loop adds at most one
     * string. group_id goes into the SQL text, while the employee ids are bound.
     */
    public String getEmployeeIdsInGroup(final long group_id, final String employee_ids) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String[] employeeIdArgs = splitIds(employee_ids);
            cursor =
                    database.rawQuery("SELECT group_concat( emp_id ) FROM employee_mapped_groupIds WHERE "
                            + "emp_mapped_group_ids IN ( " + group_id + " ) AND "
                            + "emp_id IN (" + placeholders(employeeIdArgs.length) + ")", employeeIdArgs);

            while (cursor.moveToNext() && !cursor.isNull(0)) {
                list.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (list != null && list.size() > 0) {
            return (TextUtils.join(",", list));
        } else {
            return "";
        }
    }

    /**
     * Takes the same comma-separated group ids that getEmployeeIdsForGroups expects.
     */
    public String getEmployeeIds(String emp_group_id) {

        return getEmployeeIdsForGroups(emp_group_id);
    }


    /**
     * Reading stops at the first NULL value, so only the ids read before it are returned.
     */
    public ArrayList<Long> getDistinctGroupIds() {

        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        ArrayList<Long> employeeGroupIds = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT DISTINCT emp_group_id FROM employee_group_names", null);

            while (cursor.moveToNext()) {
                if (cursor.isNull(0)) {
                    break;
                } else {
                    employeeGroupIds.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return employeeGroupIds;
    }

    /**
     * saveEmployeeGroups only inserts, so earlier mappings for an employee stay unless these rows
     * are deleted first.
     */
    public synchronized void deleteEmployeeGroups(final Long emp_id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("employee_mapped_groupIds",
                "emp_id = " + emp_id, null);
    }


    /**
     * Splits mapped_ids on commas without trimming and inserts one row per part. A single
     * ContentValues is reused, with both keys overwritten on each pass. Example: "4,9" inserts
     * (subject_id, "4") and (subject_id, "9"). A null mapped_ids writes nothing, and existing
     * pairs are not checked, so repeats add duplicate rows.
     */
    public synchronized void saveEmployeeGroups(Long subject_id, String mapped_ids) {
        String[] ids = null;
        if (mapped_ids != null) {
            ids = TextUtils.split(mapped_ids, ",");
        }
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues employeeGroupsContentValues = new ContentValues();
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            AppUtils.putValue(employeeGroupsContentValues, "emp_id", subject_id);
            AppUtils.putValue(employeeGroupsContentValues, "emp_mapped_group_ids", id);
            database.insert("employee_mapped_groupIds", null,
                    employeeGroupsContentValues);
        }
    }

    /**
     * Returns the emp_id of every mapping row for any of the given groups as one comma-joined
     * string, or "" when there are none. group_concat is not DISTINCT, so an employee in two of
     * the groups appears twice.
     */
    public String getEmployeeIdsForGroups(String group_ids) {

        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String[] groupIdArgs = splitIds(group_ids);
            cursor =
                    database.rawQuery("SELECT group_concat( emp_id ) FROM employee_mapped_groupIds WHERE "
                            + "emp_mapped_group_ids IN ( " + placeholders(groupIdArgs.length) + " ) ", groupIdArgs);

            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return "";
            }

            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
