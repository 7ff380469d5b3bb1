/*
 * Looks up and stores field-group specs in form_field_group_specs: a group title by row id, all
 * groups of a form spec, and saves that insert a group or overwrite it. Reads use getCache and
 * writes use getCacheAlternate. The single instance keeps the Context it was first created with.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormFieldGroupSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class FormFieldGroupDao {

    private static FormFieldGroupDao instance;
    private Context context;

    private FormFieldGroupDao(Context context) {
        this.context = context;
    }

    public static synchronized FormFieldGroupDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormFieldGroupDao(context);
        }
        return instance;
    }

    /**
     * Title of the group row with this _id, or null when no such row exists.
     */
    public String getGroupTitle(long id) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String groupTitle = null;
        String whereClause = "_id = " + id;
        try {
            cursor = db.query("form_field_group_specs", new String[]{"group_title"}, whereClause, null, null, null, null);
            if (cursor.moveToNext()) {
                groupTitle  = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupTitle;
    }

    public synchronized void save(FormFieldGroupSpec formFieldGroups) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues formFieldGroupContentValues = formFieldGroups.toContentValues(null);
        long id = db.insertWithConflict("form_field_group_specs", null, formFieldGroupContentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // The insert is ignored on conflict, so update the existing row instead
        if (id == -1 || !AppUtils.areEqual(formFieldGroups.getLocalId(), id))
            db.update("form_field_group_specs", formFieldGroupContentValues, "_id = " + formFieldGroups.getLocalId(), null);
    }

    /**
     * Every group of the form spec, in query order. Returns an empty list when the form spec has
     * none.
     */
    public List<FormFieldGroupSpec> getFieldGroupsByFormSpecId(long formSpecId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<FormFieldGroupSpec> formFieldGroupsList = new ArrayList<>();
        try {
            cursor = db.query("form_field_group_specs", EffortProvider.FormFieldGroupColumns.ALL_COLUMNS, "form_spec_id"
                    + " = " + formSpecId, null, null, null, null);
            while (cursor.moveToNext()) {
                FormFieldGroupSpec formFieldGroupSpecs = new FormFieldGroupSpec();
                formFieldGroupSpecs.fillFromCursor(cursor);
                formFieldGroupsList.add(formFieldGroupSpecs);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formFieldGroupsList;
    }
}
