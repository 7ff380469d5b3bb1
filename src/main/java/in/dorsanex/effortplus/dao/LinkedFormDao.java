package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

/**
 * Finds the form that links to another form through a form-reference field (type 25), in its
 * form fields or section fields.
 */
public class LinkedFormDao {

    private static LinkedFormDao instance;
    private Context context;

    private LinkedFormDao(Context context) {
        this.context = context;
    }

    public static LinkedFormDao getInstance(Context context) {
        if (instance == null) {
            instance = new LinkedFormDao(context);
        }
        return instance;
    }

    // Local id of the form whose type-25 field holds the given form id, or null
    public Long getLinkedFormId(Long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT fields.local_form_id FROM fields JOIN field_specs ON fields.field_spec_id = field_specs._id"
                    + " AND field_specs.type = 25 WHERE fields.local_value = ?"
                    + " UNION SELECT section_fields.local_form_id FROM section_fields JOIN section_field_specs"
                    + " ON section_fields.field_spec_id = section_field_specs._id AND section_field_specs.type = 25"
                    + " WHERE section_fields.local_value = ? LIMIT 1", new String[]{"" + formId, "" + formId});
            if (cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
