/*
 * Stores and loads DataSourceResponseMapping rows in data_source_response_mappings, grouped by the
 * form spec data source they belong to. There is one lazily created shared instance. Reads use
 * getCache, and the synchronized writes use getCacheAlternate. Models convert through
 * fillFromCursor and toContentValues.
 */
package in.dorsanex.effortplus.dao;

import in.dorsanex.effortplus.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.model.DataSourceResponseMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class DataSourceResponseMappingDao {
    private static DataSourceResponseMappingDao instance;
    private Context context;

    private DataSourceResponseMappingDao(Context context) {
        this.context = context;
    }

    public static synchronized DataSourceResponseMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new DataSourceResponseMappingDao(context);
        }
        return instance;
    }

    /**
     * Mappings come back ordered by _id. When the data source has none, the result is null rather
     * than an empty list, since the list is allocated only for a non-empty cursor.
     */
    public List<DataSourceResponseMapping> getResponseMappings(Long dataSourceId) {
        List<DataSourceResponseMapping> dataSourceResponseMappingsList = null;
        DatabaseWrapper dataBase = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = dataBase.query("data_source_response_mappings", EffortProvider.DataSourceResponseMappingColumns.projection, "form_spec_data_source_id = " + dataSourceId, null, null, null, "_id");
            if (cursor.getCount() > 0) {
                dataSourceResponseMappingsList = new ArrayList<DataSourceResponseMapping>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                DataSourceResponseMapping dataSourceResponseMappings = new DataSourceResponseMapping();
                dataSourceResponseMappings.fillFromCursor(cursor);
                dataSourceResponseMappingsList.add(dataSourceResponseMappings);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return dataSourceResponseMappingsList;
    }

    /**
     * This works as insert-or-update. A conflicting insert is ignored and returns -1, after which
     * the row with the model's _id is updated. The update also runs when the newly assigned row id
     * does not match the model's id.
     */
    public synchronized void save(DataSourceResponseMapping dataSourceResponseMappings) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = dataSourceResponseMappings.toContentValues(null);
        final long newId = database.insertWithConflict("data_source_response_mappings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (newId == -1 || !AppUtils.areEqual(dataSourceResponseMappings.getId(), newId)) {
            database.update("data_source_response_mappings", values, "_id = " + dataSourceResponseMappings.getId(), null);
        }
    }

    /**
     * Expects a comma-separated id list such as "4,8", which becomes form_spec_data_source_id IN
     * (4,8).
     */
    public synchronized void deleteByDataSourceIds(String dataSourceIds) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("data_source_response_mappings", "form_spec_data_source_id  IN (" + dataSourceIds + ")", null);
    }

}
