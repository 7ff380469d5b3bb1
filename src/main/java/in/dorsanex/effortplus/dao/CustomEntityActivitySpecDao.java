/*
 * Reads and writes custom_entity_activity_specs through one shared instance. findByFormSpecId
 * reads through getCache() with the fixed COLUMNS projection, ordered by _id. save writes through
 * getCacheAlternate() as an insert that falls back to an update by _id when the insert is ignored.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomEntityActivitySpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for custom_entity_activity_specs: the forms filled as activities of a custom entity.
 */
public class CustomEntityActivitySpecDao {
    /**
     * The projection used by findByFormSpecId; each row is filled from these columns by
     * fillFromCursor.
     */
    private static final String[] COLUMNS = {"_id", "custom_entity_activity_name", "form_spec_unique_id", "deleted",
            "custom_entity_spec_id", "company_id", "visibility", "created_by", "modified_by", "created_time", "modified_time"};
    private static CustomEntityActivitySpecDao instance;
    private Context context;

    private CustomEntityActivitySpecDao(Context context) {
        this.context = context;
    }

    public static synchronized CustomEntityActivitySpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomEntityActivitySpecDao(context);
        }
        return instance;
    }

    /** Null rather than an empty list when the form spec is no custom-entity activity. */
    public List<CustomEntityActivitySpec> findByFormSpecId(String formSpecUniqueId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<CustomEntityActivitySpec> specs = null;
        Cursor cursor = null;
        try {
            // String.valueOf turns a null id into the text "null", so a null argument searches for
            // that literal value.
            cursor = cache.query("custom_entity_activity_specs", COLUMNS, "form_spec_unique_id = ?",
                    new String[]{String.valueOf(formSpecUniqueId)}, null, null, "_id");
            while (cursor.moveToNext()) {
                // The list is created only when a first row arrives, so no match returns null. It
                // is sized from the cursor's row count.
                if (specs == null) {
                    specs = new ArrayList<>(cursor.getCount());
                }
                CustomEntityActivitySpec spec = new CustomEntityActivitySpec();
                spec.fillFromCursor(cursor);
                specs.add(spec);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return specs;
    }

    public synchronized void save(CustomEntityActivitySpec spec) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = spec.toContentValues(null);
        // With CONFLICT_IGNORE a conflicting row does not throw: insertWithConflict returns -1 and
        // the stored row is left unchanged.
        long id = cache.insertWithConflict("custom_entity_activity_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The update needs the spec's id. If the insert is ignored and getId() is null, nothing is
        // written.
        if (id == -1 && spec.getId() != null) {
            cache.update("custom_entity_activity_specs", values, "_id = ?", new String[]{String.valueOf(spec.getId())});
        }
    }
}
