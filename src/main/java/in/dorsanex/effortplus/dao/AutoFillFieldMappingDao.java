/*
 * Reads, stores and deletes the field-level mappings of an auto-fill spec in
 * form_to_work_auto_fill_field_mapping_specs. Rows are grouped by form_auto_fill_id, which
 * getMappingsByAutoFillId and deleteByAutoFillId use as their key. save inserts first and updates
 * by the mapping's own id as a fallback. existsForUniqueId checks whether a field unique id
 * appears on either side of any mapping. Reads go through getCache and writes through
 * getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormToWorkAutoFillFieldMappingSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class AutoFillFieldMappingDao {

    /**
     * Single shared instance, filled in on the first getInstance call.
     */
    private static AutoFillFieldMappingDao instance;
    private Context context;

    private AutoFillFieldMappingDao(Context context) {
        this.context = context;
    }

    /**
     * The first call creates the shared instance with its Context, and later calls ignore their
     * Context argument. The check is synchronized.
     */
    public static synchronized AutoFillFieldMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new AutoFillFieldMappingDao(context);
        }
        return instance;
    }

    /**
     * Returns every mapping row of one auto-fill spec, in cursor order, as filled-in specs. The
     * list is presized to the row count. It stays null when no row has this form_auto_fill_id, so
     * callers get null rather than an empty list.
     */
    public ArrayList<FormToWorkAutoFillFieldMappingSpec> getMappingsByAutoFillId(long autoFillId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<FormToWorkAutoFillFieldMappingSpec> autoFillFieldMappingSpecs = null;
        try {
            cursor = db.query("form_to_work_auto_fill_field_mapping_specs",
                    EffortProvider.FormToWorkAutoFillFieldMappingSpecs.ALL_COLUMNS,
                    "form_auto_fill_id = " + autoFillId,
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                autoFillFieldMappingSpecs = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                FormToWorkAutoFillFieldMappingSpec fieldMappingSpec = new FormToWorkAutoFillFieldMappingSpec();
                fieldMappingSpec.fillFromCursor(cursor);
                autoFillFieldMappingSpecs.add(fieldMappingSpec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return autoFillFieldMappingSpecs;
    }

    public synchronized void save(FormToWorkAutoFillFieldMappingSpec fieldMappingSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = fieldMappingSpec.toContentValues(null);
        // Insert first; fall back to an update when the row could not be inserted as is
        long rowId = db.insertWithConflict("form_to_work_auto_fill_field_mapping_specs", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // A null field id skips the id comparison, so a successful insert then never leads to an
        // update. Only a result of -1 does. This differs from AutoFillDao.save, which compares
        // without a null check.
        if (rowId == -1L || (fieldMappingSpec.getFormToWorkAutoFillFieldId() != null
                && !AppUtils.areEqual(fieldMappingSpec.getFormToWorkAutoFillFieldId(), rowId))) {
            db.update("form_to_work_auto_fill_field_mapping_specs", values, "_id = " +
                    fieldMappingSpec.getFormToWorkAutoFillFieldId(), null);
        }
    }

    /**
     * Returns true when at least one row holds uniqueId as either its work field unique id or its
     * form field unique id. The same value is bound to both placeholders, so one match on either
     * side is enough.
     */
    public boolean existsForUniqueId(String uniqueId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("form_to_work_auto_fill_field_mapping_specs",
                    EffortProvider.FormToWorkAutoFillFieldMappingSpecs.ALL_COLUMNS,
                    "work_field_spec_unique_id = ? OR form_field_spec_unique_id = ?",
                    new String[]{String.valueOf(uniqueId), String.valueOf(uniqueId)}, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Removes all field mappings of one auto-fill spec, writing through the same alternate
     * database as save.
     */
    public void deleteByAutoFillId(long autoFillId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.delete("form_to_work_auto_fill_field_mapping_specs",
                "form_auto_fill_id = " + autoFillId, (String[]) null);
    }
}
