/*
 * Keeps one names string per employee group in employee_group_names, keyed by emp_group_id,
 * through one shared instance. getGroupNames reads through getCache and saveGroupName writes
 * through getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EmployeeGroupName;

public class EmployeeGroupNameStore {

    private static EmployeeGroupNameStore INSTANCE = null;
    private Context context;

    private EmployeeGroupNameStore(final Context context) {
        this.context = context;
    }

    public static synchronized EmployeeGroupNameStore getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EmployeeGroupNameStore(context);
        }
        return INSTANCE;
    }

    /**
     * Returns "" rather than null when no row matches or the column is NULL. Only the first
     * matching row is read.
     */
    public String getGroupNames(String empGroupId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor =
                    database.rawQuery("SELECT emp_group_names FROM employee_group_names WHERE emp_group_id = ?",
                            new String[] {String.valueOf(empGroupId)});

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

    /**
     * Inserts with conflicts ignored. It returns early only when the insert succeeded and the
     * group id equals the new row id. In every other case, including a conflict (-1), it updates
     * the row for that emp_group_id with the same values. Example: group 42 stored as row 42 stops
     * there; stored as row 7, the update follows.
     */
    public synchronized void saveGroupName(EmployeeGroupName employeeGroupName) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        EmployeeGroupNameStore employeeGroupNameStore = getInstance(context);
        ContentValues employeeContentValues = employeeGroupName.toContentValues(null);
        long rowID =
                database.insertWithConflict("employee_group_names", null, employeeContentValues,
                        SQLiteDatabase.CONFLICT_IGNORE);

        if (rowID != -1L && AppUtils.areEqual(employeeGroupName.getGroupId(), rowID)) {
            return;
        }
        database.update(
                "employee_group_names", employeeContentValues,
                "emp_group_id = " + employeeGroupName.getGroupId(), null);
    }
}
