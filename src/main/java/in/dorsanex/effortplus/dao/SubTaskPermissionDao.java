/*
 * Saves one WorkSubTask2 permission row in work_sub_task_employee_permissions through a shared
 * instance, writing through the CacheManager's getCacheAlternate database.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSubTask2;

public class SubTaskPermissionDao {

    private static SubTaskPermissionDao instance;
    private Context context;

    private SubTaskPermissionDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized lazy singleton: the context from the first call is kept, and contexts passed in
     * later calls are ignored.
     */
    public static synchronized SubTaskPermissionDao getInstance(Context context) {
        if (instance == null) {
            instance = new SubTaskPermissionDao(context);
        }
        return instance;
    }

    public synchronized void savePermission(WorkSubTask2 workSubTask2Permission) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        // Replace semantics: deleting the existing row for the same key triple before inserting
        // means repeated saves leave exactly one row. The unique id is bound as a text argument.
        String deleteWhere = "parent_work_spec_id = " + workSubTask2Permission.getParentWorkSpecId() +
                " AND work_process_sub_task_spec_id = " + workSubTask2Permission.getWorkProcessSubTaskSpecId() +
                " AND work_emp_field_spec_unique_id = ?";

        db.delete("work_sub_task_employee_permissions", deleteWhere,
                new String[]{String.valueOf(workSubTask2Permission.getWorkEmpFieldSpecUniqueId())});

        ContentValues values = workSubTask2Permission.toContentValues(null);
        long localId = db.insert("work_sub_task_employee_permissions", null, values);
        // The row id returned by the insert is stored as the object's local id, so after a save
        // the object refers to the newly inserted row, not the deleted one.
        workSubTask2Permission.setLocalId(localId);
    }

}
