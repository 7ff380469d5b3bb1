/*
 * Answers sub-task questions for a parent work: which sub-task definitions are visible or can be
 * created, which employees a sub-task can be assigned to, and whether the current user holds view
 * or add permission. Reads go through the CacheManager's getCache database and join work_sub_task,
 * work_sub_task_employee_permissions, fields, field_specs, employees and works; saveSubTask writes
 * through getCacheAlternate. The current user is found from the employeeId setting in
 * SettingsCache. That id is matched to an employees row, whose _id a form field holds as
 * local_value, and that field's unique id is checked against the permission rows. Some lookups
 * return null instead of an empty list when nothing matches.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.WorkSubTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubTaskDao {

    private static SubTaskDao instance;
    private Context context;

    private SubTaskDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized lazy singleton: the context from the first call is kept, and contexts passed in
     * later calls are ignored.
     */
    public static synchronized SubTaskDao getInstance(Context context) {
        if (instance == null) {
            instance = new SubTaskDao(context);
        }
        return instance;
    }


    // Method to find an assignable employee
    public Employee findAssignableEmployee(List<Employee> employees, Long workProcessSubTaskSpecId, long sourceWorkId, List<Long> formEmployeesIds, Long sourceWorkRemoteId) {
        // Returns the first employee, in list order, who has no sub-task work yet under this
        // sub-task spec and parent work and who is also allowed. An employee is allowed when
        // listed in formEmployeesIds if that list is non-empty, otherwise when listed in the
        // comma-separated employeeUnderId setting. Returns null when no employee qualifies.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        String asignedTo = settingsCache.getString("employeeUnderId", "");

        // Match on the remote parent work id when known, else on the local one
        String condition;
        if (sourceWorkRemoteId != null) {
            condition = "sub_task_parent_work_id = " + sourceWorkRemoteId; // Use sourceWorkRemoteId
        } else {
            condition = "sub_task_parent_work_local_id = " + sourceWorkId; // Use sourceWorkId
        }


        // Iterate through the list of employees
        for (Employee employee : employees) {
            Long assignedTo = employee.getEmpId(); // Get assignedTo

            try {
                // Query to check if the assignedTo ID already exists for the conditions
                String query = "SELECT * FROM works WHERE work_process_sub_task_spec_id = " + workProcessSubTaskSpecId
                        + " AND is_sub_task_work = 'true' AND assigned_to = " + assignedTo + " AND " + condition;

                c = db.rawQuery(query, null);

                // Both tests hold only when the query found no row, that is, when no sub-task work
                // is yet assigned to this employee.
                if (c.getCount() == 0 && !c.moveToFirst()) {
                    // Example: with the setting "12,34" and formEmployeesIds null or empty, an
                    // employee with emp id 34 and no existing sub-task work matches on the string
                    // "34".
                    List<String> employeeIds = Arrays.asList(asignedTo.split(","));

                    if (formEmployeesIds != null && formEmployeesIds.size() != 0) {
                        if (formEmployeesIds.contains(employee.getEmpId())) {
                            return employee;
                        }
                    } else if (employeeIds.contains(String.valueOf(assignedTo))) {
                        return employee;
                    }
                }
            } finally {
                // The cursor is closed on every iteration, early returns included, before the next
                // query reuses the variable.
                if (c != null) {
                    c.close();
                }
            }
        }

        return null;
    }



    /**
     * fetchForTaskCreation selects the add_sub_task permission column; otherwise view_sub_task is
     * used. Returns null when nothing matches.
     */
    public List<WorkSubTask> getSubTasks(long sourceWorkSpecId, boolean fetchForTaskCreation) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        List<WorkSubTask> subTasks = null;

        String permissionColumn = fetchForTaskCreation ? "add_sub_task" : "view_sub_task";
        try {
            // The join ties both tables to the parent spec id only, so any permission row that
            // grants the flag for that parent admits every non-deleted sub-task of it. DISTINCT
            // folds the repeated rows this produces.
            c = db.rawQuery("SELECT DISTINCT ws._id, ws.remote_id, ws.parent_work_spec_id, ws.sub_task_name, ws.sub_task_work_spec_id, ws.deleted" +
                    " FROM work_sub_task ws JOIN work_sub_task_employee_permissions we ON (ws.parent_work_spec_id = " + sourceWorkSpecId +
                    " AND we.parent_work_spec_id = " + sourceWorkSpecId + ") AND ws.deleted = 'false'  AND " +
                    "we." + permissionColumn + " = 'true'", null);

            final int numSubTasks = c.getCount();

            if (numSubTasks > 0) {
                subTasks = new ArrayList<WorkSubTask>(numSubTasks);
            }

            while (c.moveToNext()) {
                WorkSubTask workSubTask = new WorkSubTask();
                workSubTask.populateFromCursor(c);
                subTasks.add(workSubTask);
            }

        } finally {
            if (c != null)
                c.close();
        }

        return subTasks;
    }


    /**
     * Returns the employees whose local _id is stored as a field value in the given form, counting
     * only fields of that form's own spec. The list is empty, not null, when there are none.
     */
    public List<Employee> getFormEmployees(Long formId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        Cursor cursor = null;
        List<Employee> employees = null;

        try {
            String query = "select  distinct e._id, e.emp_id, e.emp_first_name || ' ' || e.emp_last_name from employees e " +
                    "join fields f on e._id = f.local_value " +
                    "join field_specs fs on f.field_spec_id = fs._id " +
                    " where fs.form_spec_id = (select forms.form_spec_id from forms where forms._id = " + formId + ")" + " and f.local_form_id = " + formId;

            cursor = db.rawQuery(query, null);

            employees = new ArrayList<Employee>();

            while (cursor.moveToNext()) {

                Employee employee = new Employee();

                // Columns follow the select order: local _id, then emp_id, then first and last
                // name joined with a space.
                employee.setLocalId(cursor.getLong(0));

                employee.setEmpId(cursor.getLong(1));

                employee.setName(cursor.getString(2));

                employees.add(employee);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return employees;
    }


    /**
     * Returns the employees whose _id is held in an employee field of this form, where that
     * field's unique id appears in a permission row for this parent spec and sub-task spec with
     * perform_mandate_sub_task set. Returns an empty list when there are none.
     */
    public List<Employee> getPermittedEmployees(Long localFormId, long sourceWorkSpecId, long workProcessSubTaskSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Employee> employees = null;

        try {
            // Only fields of type 15, whose values are employee ids
            String query = "select DISTINCT e._id, e.emp_id, e.emp_first_name || ' ' || e.emp_last_name" +
                    " from employees e " +
                    "where e._id" +
                    " IN (select f.local_value" +
                    " from fields f " +
                    " JOIN field_specs fs ON f.field_spec_id = fs._id" +
                    " where f.local_form_id = " + localFormId +
                    " AND fs.type = 15 " +
                    " AND f.field_spec_unique_id IN (select " +
                    "work_emp_field_spec_unique_id" +
                    " from work_sub_task_employee_permissions where " +
                    "parent_work_spec_id = " + sourceWorkSpecId + " AND " +
                    "work_process_sub_task_spec_id = " + workProcessSubTaskSpecId + " AND " +
                    "perform_mandate_sub_task = 'true' ) ORDER BY fs.display_order" +
                    ") ";

            cursor = db.rawQuery(query, null);
            employees = new ArrayList<Employee>();
            while (cursor.moveToNext()) {
                Employee employee = new Employee();
                employee.setLocalId(cursor.getLong(0));
                employee.setEmpId(cursor.getLong(1));
                employee.setName(cursor.getString(2));
                employees.add(employee);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return employees;
    }


    public synchronized void saveSubTask(WorkSubTask subTask) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // Insert-or-update keyed on remote id. A sub-task with no remote id, or one not yet
        // stored, is inserted and gets the new local id. An existing one is overwritten by
        // remote_id, and its local id is left as it was.
        if (subTask.getRemoteId() != null && existsByRemoteId(subTask.getRemoteId())) {
            ContentValues values = subTask.toContentValues(null);
            db.update("work_sub_task", values, "remote_id = " + subTask.getRemoteId(), null);
        } else {
            // insert
            ContentValues values = subTask.toContentValues(null);
            long localId = db.insert("work_sub_task", null, values);
            subTask.setLocalId(localId);
        }
    }


    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // COUNT yields one row even when nothing matches, so column 0 can always be read.
            cursor = database.rawQuery("SELECT COUNT(remote_id) AS count FROM work_sub_task WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs the same query as getSubTasks, plus a filter for permission rows whose employee field
     * in this form holds the current user. Returns true when at least one row comes back.
     */
    public boolean hasSubTaskAccess(long sourceWorkSpecId, boolean fetchForTaskCreation, Long localFormId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;

        String permissionColumn = fetchForTaskCreation ? "add_sub_task" : "view_sub_task";

        SettingsCache settingsCache = SettingsCache.getInstance(context);
        // The current user's employee id is read from settings and placed into the SQL exactly as
        // stored.
        String employeeId = settingsCache.getString("employeeId", " ");

        try {
            c = db.rawQuery("SELECT DISTINCT ws._id, ws.remote_id, ws.parent_work_spec_id, ws.sub_task_name, ws.sub_task_work_spec_id, ws.deleted" +
                    " FROM work_sub_task ws JOIN work_sub_task_employee_permissions we ON (ws.parent_work_spec_id = " + sourceWorkSpecId +
                    " AND we.parent_work_spec_id = " + sourceWorkSpecId + ") AND ws.deleted = 'false'  AND " +
                    "we." + permissionColumn + " = 'true' AND work_emp_field_spec_unique_id IN (select field_spec_unique_id from fields where local_form_id = " + localFormId +
                    " AND local_value = (select _id from employees where emp_id = " + employeeId + "))", null);

            final int numSubTasks = c.getCount();

            if (numSubTasks > 0) {
                if (c.moveToNext()) {
                    return true;
                }
                return false;
            }
        } finally {
            if (c != null)
                c.close();
        }

        return false;
    }

    /**
     * True when a permission row for this parent spec and sub-task spec grants view_sub_task to
     * the employee field of this form that holds the current user.
     */
    public boolean canViewSubTask(Long sourceWorkSpecId, Long workProcessSubTaskSpecId, Long localFormId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;

        SettingsCache settingsCache = SettingsCache.getInstance(context);
        String employeeId = settingsCache.getString("employeeId", " ");

        try {
            c = db.rawQuery("SELECT * FROM work_sub_task_employee_permissions" +
                    " WHERE " +
                    "parent_work_spec_id = " + sourceWorkSpecId + " AND " +
                    "work_process_sub_task_spec_id = " + workProcessSubTaskSpecId + " AND " +
                    "view_sub_task = 'true' AND " +
                    "work_emp_field_spec_unique_id IN " +
                    "(select field_spec_unique_id from fields" +
                    " where local_form_id = " + localFormId +
                    " AND local_value = (select _id from " +
                    "employees where emp_id = " + employeeId + "))", null);

            if (c.moveToNext()) {
                return true;
            }
        } finally {
            if (c != null)
                c.close();
        }

        return false;
    }

    /**
     * True when at least one work row has this id as its sub_task_parent_work_id; COUNT always
     * returns a row to read.
     */
    public boolean hasSubTaskWorks(long subTaskParentWorkId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM works WHERE sub_task_parent_work_id = " + subTaskParentWorkId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Makes the same check as canViewSubTask but on the add_sub_task flag, so the two must change
     * together if the permission lookup changes.
     */
    public boolean canAddSubTask(Long sourceWorkSpecId, Long workProcessSubTaskSpecId, Long localFormId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;

        SettingsCache settingsCache = SettingsCache.getInstance(context);
        String employeeId = settingsCache.getString("employeeId", " ");

        try {
            c = db.rawQuery("SELECT * FROM work_sub_task_employee_permissions" +
                    " WHERE " +
                    "parent_work_spec_id = " + sourceWorkSpecId + " AND " +
                    "work_process_sub_task_spec_id = " + workProcessSubTaskSpecId + " AND " +
                    "add_sub_task = 'true' AND " +
                    "work_emp_field_spec_unique_id IN " +
                    "(select field_spec_unique_id from fields" +
                    " where local_form_id = " + localFormId +
                    " AND local_value = (select _id from " +
                    "employees where emp_id = " + employeeId + "))", null);

            if (c.moveToNext()) {
                return true;
            }
        } finally {
            if (c != null)
                c.close();
        }

        return false;
    }

}
