/*
 * Stores links between custom entity ids and a custom entity spec, and reads back all the ids
 * linked to one spec as a single comma-joined string. saveMapping writes through
 * getCacheAlternate, and getMappedIds reads through getCache. There is one shared instance,
 * created with the first context it is given.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

public class MappedCustomEntityDao {
    private static MappedCustomEntityDao instance;
    private Context context;

    private MappedCustomEntityDao(Context context) {
        this.context = context;
    }

    public static synchronized MappedCustomEntityDao getInstance(Context context) {
        if (instance == null) {
            instance = new MappedCustomEntityDao(context);
        }
        return instance;
    }

    /**
     * group_concat always returns one row, and its value is NULL when no id is linked to the spec,
     * so the result is null rather than empty. Otherwise it is a list such as "3,7,9".
     */
    public String getMappedIds(Long typeSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String mappedIds = null;
        try {
            cursor = db.rawQuery("SELECT group_concat(_id) as mapped_ids " +
                            " FROM mapped_custom_entity_ids" +
                            " WHERE custom_entity_spec_id = " + typeSpecId,
                    null);

            if (cursor.moveToNext()) {
                mappedIds = cursor.getString(0);
            }

            return mappedIds;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void saveMapping(Long mappedCustomEntityId, Long customEntitySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = new ContentValues();
        values.put("_id", mappedCustomEntityId);
        values.put("custom_entity_spec_id", customEntitySpecId);
        // Insert if the row is new, otherwise update the existing row
        long id = db.insertWithConflict("mapped_custom_entity_ids", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // A new id 42 is inserted and 42 comes back, so the method returns. If 42 already exists,
        // the ignored insert returns -1 and the row is updated to the given spec id.
        if (id != -1 && (mappedCustomEntityId == null || AppUtils.areEqual(mappedCustomEntityId, id))) {
            return;
        }
        db.update("mapped_custom_entity_ids", values, "_id = " + mappedCustomEntityId, null);
    }
}
