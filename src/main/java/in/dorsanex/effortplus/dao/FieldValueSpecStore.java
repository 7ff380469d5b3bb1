/*
 * Keeps the allowed values of field specs in the entity_field_value_specs table, mapping between a
 * value's _id and its text. Lookups in both directions and listing read through CacheManager's
 * getCache() database. save() writes through getCacheAlternate(), inserting first and updating by
 * _id when the insert does not yield the model's own id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldValueSpec;

import java.util.ArrayList;
import java.util.List;

public class FieldValueSpecStore {

    private static FieldValueSpecStore instance;
    private Context context;

    private FieldValueSpecStore(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared instance on the first call. A Context passed on a later call is ignored.
     */
    public static synchronized FieldValueSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new FieldValueSpecStore(context);
        }
        return instance;
    }

    /**
     * Finds the _id of a value under one field spec, with both bound as query arguments. A null
     * value is matched as the empty string. Returns null when there is no match, and the first row
     * when several match.
     */
    public Long findIdByValue(long fieldSpecId, String value) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "entity_field_value_specs",
                    new String[] { "_id" },
                    "field_spec_id = ? AND value = ?",
                    new String[] {
                            "" + fieldSpecId,
                            value == null ? "" : value
                    }, null, null, null
            );
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the text of one value spec, or null if its _id has no row.
     */
    public String getValue(long fieldValueSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("entity_field_value_specs", new String[] {
                    "value"
            }, "_id = " + fieldValueSpecId, null, null, null,
                    null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Example: a FieldValueSpec with id 8 whose insert returns 8 is done. A return of -1 or any
     * other id leads to an update of the row with _id = 8 using the same values.
     */
    public synchronized void save(FieldValueSpec fieldValueSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = fieldValueSpec.toContentValues(null);
        long id = db.insertWithConflict(
                "entity_field_value_specs",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
        );
        // The insert was ignored when the row already exists, so update it instead
        if (id == -1 || !AppUtils.areEqual(fieldValueSpec.getId(), id)) {
            db.update(
                    "entity_field_value_specs",
                    contentValues,
                    "_id = " + fieldValueSpec.getId(),
                    null);
        }
    }

    /**
     * Lists the value texts of one field spec in no set order. Returns null, not an empty list,
     * when the spec has no values.
     */
    public List<String> listValues(long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<String> result = null;
        Cursor cursor = null;
        try {
            cursor = db.query("entity_field_value_specs", new String[] {
                    "value"
            }, "field_spec_id = " + fieldSpecId, null, null, null,
                    null);
            if (cursor.getCount() > 0) {
                result = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
