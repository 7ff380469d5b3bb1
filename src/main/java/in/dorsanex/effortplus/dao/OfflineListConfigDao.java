/*
 * Keeps offline list update configurations in the offline_list_update_configurations table, keyed
 * by form_spec_unique_id, through one shared instance. Configurations are read and deleted per
 * spec, and save inserts a configuration or overwrites the row with the model's _id. Reads use
 * getCache(), while writes use getCacheAlternate() under the instance lock.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.OfflineListUpdateConfigDto;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class OfflineListConfigDao {
    private static OfflineListConfigDao instance;
    private Context context;

    private OfflineListConfigDao(Context context) {
        this.context = context;
    }

    public static synchronized OfflineListConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineListConfigDao(context);
        }
        return instance;
    }

    /**
     * Returns the spec's configurations ordered by _id, or null when it has none. String.valueOf
     * turns a null spec id into the text "null".
     */
    public List<OfflineListUpdateConfigDto> findByFormSpecId(String specUniqueId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<OfflineListUpdateConfigDto> models = null;
        Cursor cursor = null;
        try {
            cursor = cache.query("offline_list_update_configurations", EffortProvider.OfflineListConfigColumns.ALL_COLUMNS,
                    "form_spec_unique_id = ?", new String[] { String.valueOf(specUniqueId) }, null, null,
                    BaseColumns._ID, null);
            if (cursor.getCount() > 0) {
                models = new ArrayList<OfflineListUpdateConfigDto>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                OfflineListUpdateConfigDto model = new OfflineListUpdateConfigDto();
                model.readFromCursor(cursor);
                models.add(model);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return models;
    }

    /**
     * Tries an insert that ignores a conflict. If that returns -1 or an id other than the model's,
     * the same values overwrite the row with the model's id. With a null model id the update
     * filter is "_id = null", which matches no row in SQL.
     */
    public synchronized void save(OfflineListUpdateConfigDto model) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = model.toContentValues(null);
        long id = cache.insertWithConflict("offline_list_update_configurations", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || model.getId() != null && !AppUtils.areEqual(model.getId(), id)) {
            cache.update("offline_list_update_configurations", contentValues, "_id = "
                    + model.getId(), null);
        }
    }

    /**
     * Deletes every configuration of the spec, with the id bound as a parameter.
     */
    public synchronized void deleteByFormSpecId(String specUniqueId) {
        CacheManager.getInstance(context).getCacheAlternate().delete(
                "offline_list_update_configurations", "form_spec_unique_id = ?",
                new String[] { String.valueOf(specUniqueId) });
    }
}
