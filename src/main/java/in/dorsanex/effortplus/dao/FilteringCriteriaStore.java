/*
 * Keeps employee filtering conditions in employee_filtering_criterias. Lookups go through
 * getCache, either by field spec id or by form spec id together with a reference field expression
 * id. saveCriteria writes through getCacheAlternate. It chooses between update and insert by
 * asking criteriaExists about the field spec and form spec pair.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.EmployeeCondition;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class FilteringCriteriaStore {
    private static FilteringCriteriaStore INSTANCE = null;
    private Context context;

    private FilteringCriteriaStore(final Context context) {
        this.context = context;
    }

    public static synchronized FilteringCriteriaStore getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FilteringCriteriaStore(context);
        }
        return INSTANCE;
    }

    /**
     * Only rows with employee_field_option_id 6 are read. Each match replaces the previous one, so
     * the last row the cursor yields is returned, or null when there is none.
     */
    public EmployeeCondition getFilteringCriteria(final long field_spec_id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        EmployeeCondition employeeCondition = null;
        Cursor cursor = null;
        try {
            cursor = database.query("employee_filtering_criterias",
                    EffortProvider.EmployeeFilteringCriterias.ALL_COLUMNS,
                            "field_spec_id = "
                                + field_spec_id + " AND employee_field_option_id = 6", null, null,
                        null, null);

            while (cursor.moveToNext()) {
                employeeCondition = new EmployeeCondition();
                employeeCondition.readCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employeeCondition;
    }

    /**
     * Returns every match, or an empty list. form_spec_id goes into the SQL text, so a null gives
     * "form_spec_id = null", which matches no row. The reference id is bound, and a null one
     * becomes the text "null".
     */
    public List<EmployeeCondition> getCriteriaByFormAndReference(final String reference_form_field_expression_val_id, final Long form_spec_id) {
            DatabaseWrapper database = CacheManager.getInstance(context).getCache();
            List<EmployeeCondition> employeeCondition = new ArrayList<>();
            EmployeeCondition dynaEmpCondition;
            Cursor cursor = null;
            try {
                cursor = database.query("employee_filtering_criterias",
                        EffortProvider.EmployeeFilteringCriterias.ALL_COLUMNS, "form_spec_id = "
                                    + form_spec_id
                                    + " AND reference_field_expression_id = ?",
                        new String[] {String.valueOf(reference_form_field_expression_val_id)},
                        null,
                            null, null);

                while (cursor.moveToNext()) {
                    dynaEmpCondition = new EmployeeCondition();
                    dynaEmpCondition.readCursor(cursor);
                    employeeCondition.add(dynaEmpCondition);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return employeeCondition;
    }

    /**
     * Updates only when both ids are present and a row with that pair already exists. Otherwise it
     * inserts and stores the returned row id as the condition's local id. A condition missing
     * either id is always inserted, so saving it again adds another row.
     */
    public synchronized void saveCriteria(EmployeeCondition condition) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        Long fieldSpecId = condition.getFieldSpecId();
        Long formSpecId = condition.getFormSpecId();
        if (fieldSpecId != null && formSpecId != null && criteriaExists(fieldSpecId, formSpecId)) {
            database.update(
                    "employee_filtering_criterias", condition.toContentValues(null),
                    "field_spec_id = " + condition.getFieldSpecId() + " AND form_spec_id = "
                            + condition.getFormSpecId(), null);
        } else {
            condition.setLocalId(database.insert("employee_filtering_criterias", null,
                    condition.toContentValues(null)));
        }
    }

    /**
     * COUNT yields one row even when nothing matches, so column 0 holds zero or more.
     */
    public boolean criteriaExists(long fieldSpecId, long formSpecId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM employee_filtering_criterias WHERE field_spec_id = "
                    + fieldSpecId + " AND form_spec_id = " + formSpecId, null);
            cursor.moveToNext();
            return (cursor.getLong(0) > 0);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
}
