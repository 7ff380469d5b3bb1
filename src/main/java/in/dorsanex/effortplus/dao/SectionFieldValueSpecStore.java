/*
 * Looks up and saves the allowed values of section field specs in the
 * entity_section_field_value_specs table. getValue reads one value's text by _id from the
 * getCache() database. save() writes through getCacheAlternate(), trying an insert first and
 * updating by _id when the insert does not report the model's own id.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SectionFieldValueSpec;

public class SectionFieldValueSpecStore {
    private static SectionFieldValueSpecStore instance;
    private Context context;

    private SectionFieldValueSpecStore(Context context) {
        this.context = context;
    }

    /**
     * Builds the single instance on first use and keeps that Context. Later arguments are ignored.
     */
    public static synchronized SectionFieldValueSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new SectionFieldValueSpecStore(context);
        }
        return instance;
    }

    /**
     * Returns the value text for the given _id, or null when no such row exists.
     */
    public String getValue(long fieldValueSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("entity_section_field_value_specs",
                    new String[] {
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
     * Runs under the instance lock. Example: a value spec with id 5 whose insert returns -1 is
     * then written with an update of the row where _id = 5.
     */
    public synchronized void save(SectionFieldValueSpec sectionFieldValueSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = sectionFieldValueSpec.toContentValues(null);
        long id = db.insertWithConflict(
                "entity_section_field_value_specs",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
        );
        // The insert was ignored when the row already exists, so update it instead
        if (id == -1 || !AppUtils.areEqual(sectionFieldValueSpec.getId(), id)) {
            db.update(
                    "entity_section_field_value_specs",
                    contentValues,
                    "_id = " + sectionFieldValueSpec.getId(),
                    null);
        }
    }
}
