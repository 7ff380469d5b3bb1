/*
 * Stores the field-to-field mappings of a form auto-fill in
 * work_form_auto_fill_field_mapping_specs, grouped by form_auto_fill_id. Lookups fetch one mapping
 * by auto-fill and form field, fetch all mappings of an auto-fill, or check whether a field spec
 * appears in any mapping. save upserts one mapping and deleteByFormAutoFillId clears an
 * auto-fill's mappings, both through the alternate database.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class WorkFormAutoFillFieldMappingDao {

    private static WorkFormAutoFillFieldMappingDao instance;
    private Context context;

    private WorkFormAutoFillFieldMappingDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkFormAutoFillFieldMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFormAutoFillFieldMappingDao(context);
        }
        return instance;
    }

    /**
     * Finds the mapping of one form field within one auto-fill. The numeric id is turned into a
     * string because selection arguments are strings. Returns the first match, or null.
     */
    public WorkFormAutoFillFieldMappingSpec getByFormAutoFillIdAndFieldSpecId(long formAutoFillId, String formFieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selection = "form_auto_fill_id = ? AND form_field_spec_unique_id = ?";
            String[] selectionArgs = new String[]{"" + formAutoFillId, formFieldSpecId};

            cursor = db.query("work_form_auto_fill_field_mapping_specs", EffortProvider.WorkFormAutoFillFieldMappingSpecs.ALL_COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                WorkFormAutoFillFieldMappingSpec formAutoFillFieldSpec = new WorkFormAutoFillFieldMappingSpec();
                formAutoFillFieldSpec.fillFromCursor(cursor);
                return formAutoFillFieldSpec;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns all mappings of the auto-fill in no set order, or null rather than an empty list
     * when there are none, because the list is only created for a non-empty cursor.
     */
    public ArrayList<WorkFormAutoFillFieldMappingSpec> getByFormAutoFillId(long formAutoFillId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<WorkFormAutoFillFieldMappingSpec> specs = null;

        try {
            String selection = "form_auto_fill_id = " + formAutoFillId;
            cursor = db.query("work_form_auto_fill_field_mapping_specs", EffortProvider.WorkFormAutoFillFieldMappingSpecs.ALL_COLUMNS, selection, null, null, null, null);
            if (cursor.getCount() > 0) {
                specs = new ArrayList<>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                WorkFormAutoFillFieldMappingSpec formAutoFillFieldSpec = new WorkFormAutoFillFieldMappingSpec();
                formAutoFillFieldSpec.fillFromCursor(cursor);
                specs.add(formAutoFillFieldSpec);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return specs;
    }

    public synchronized void save(WorkFormAutoFillFieldMappingSpec formAutoFillFieldSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues values = formAutoFillFieldSpec.toContentValues(null);
        // Upsert keyed by the mapping's own id: an ignored insert (-1), or a row id different from
        // getWorkFormAutoFillFieldId, leads to updating the row whose _id is that id with the same
        // values.
        long recordId = db.insertWithConflict("work_form_auto_fill_field_mapping_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (recordId == -1 || (formAutoFillFieldSpec.getWorkFormAutoFillFieldId() != null && !AppUtils.areEqual
                (formAutoFillFieldSpec.getWorkFormAutoFillFieldId(), recordId))) {

            String sqlWhere = "_id = " + formAutoFillFieldSpec.getWorkFormAutoFillFieldId();
            db.update("work_form_auto_fill_field_mapping_specs", values, sqlWhere, null);
        }
    }

    /**
     * True if the field spec id appears on either side of any mapping, as the work field or the
     * form field. Only the row count is used, so the selected columns do not affect the result.
     */
    public boolean existsByFieldSpecId(String fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("work_form_auto_fill_field_mapping_specs", EffortProvider.WorkFormAutoFillFieldMappingSpecs.ALL_COLUMNS,
                    "work_field_spec_unique_id = ? OR form_field_spec_unique_id = ?",
                    new String[]{String.valueOf(fieldSpecId), String.valueOf(fieldSpecId)}, null, null, null);

            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Removes every mapping of the auto-fill; unlike save, this method is not synchronized on the
     * DAO.
     */
    public void deleteByFormAutoFillId(long formAutoFillId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.delete("work_form_auto_fill_field_mapping_specs", "form_auto_fill_id = " + formAutoFillId, (String[]) null);
    }
}
