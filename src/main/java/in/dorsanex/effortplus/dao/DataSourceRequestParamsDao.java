/*
 * Reads and writes the data_source_request_params table, turning cursor rows into
 * DataSourceRequestParam models through fillFromCursor and models back into ContentValues through
 * toContentValues. Reads go through CacheManager's getCache wrapper, while writes use
 * getCacheAlternate and are synchronized on the one shared instance. Lookups go by data source and
 * field, by data source alone, or from a field to the data sources whose params reference it.
 */
package in.dorsanex.effortplus.dao;

import in.dorsanex.effortplus.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.model.DataSourceRequestParam;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class DataSourceRequestParamsDao {
    private static DataSourceRequestParamsDao instance;
    private Context context;

    private DataSourceRequestParamsDao(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept in the static instance, and the context argument of
     * every later call is ignored.
     */
    public static synchronized DataSourceRequestParamsDao getInstance(Context context) {
        if (instance == null) {
            instance = new DataSourceRequestParamsDao(context);
        }
        return instance;
    }

    /**
     * Both ids are bound as selection arguments and rows are ordered by _id. The result is an
     * empty list, never null, when nothing matches.
     */
    public List<DataSourceRequestParam> getRequestParams(long dataSourceId, String fieldUniqueId) {
        List<DataSourceRequestParam> dataSourceRequestParamsList = new ArrayList<DataSourceRequestParam>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("data_source_request_params", EffortProvider.DataSourceRequestParamsColumns.projection, "form_spec_data_source_id = ? AND field_spec_unique_id = ?", new String[]{String.valueOf(dataSourceId),
                    fieldUniqueId}, null, null, "_id");
            while (cursor.moveToNext()) {
                DataSourceRequestParam requestParams = new DataSourceRequestParam();
                requestParams.fillFromCursor(cursor);
                dataSourceRequestParamsList.add(requestParams);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return dataSourceRequestParamsList;
    }

    /**
     * Unlike getRequestParams, this returns null rather than an empty list when the data source
     * has no params, because the list is only created for a non-empty cursor. Callers must check
     * for null.
     */
    public List<DataSourceRequestParam> getRequestParamsByDataSource(Long dataSourceId) {
        List<DataSourceRequestParam> dataSourceRequestParamsList = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("data_source_request_params", EffortProvider.DataSourceRequestParamsColumns.projection, "form_spec_data_source_id = " + dataSourceId, null, null, null, "_id");
            if (cursor.getCount() > 0) {
                dataSourceRequestParamsList = new ArrayList<DataSourceRequestParam>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                DataSourceRequestParam requestParams = new DataSourceRequestParam();
                requestParams.fillFromCursor(cursor);
                dataSourceRequestParamsList.add(requestParams);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return dataSourceRequestParamsList;
    }

    /**
     * The insert is skipped on a constraint conflict, and insertWithConflict then returns -1. In
     * that case, or when the assigned row id differs from the model's id by AppUtils.areEqual, the
     * same values are written by an update keyed on the model's id. For example, a model with id 7
     * already stored makes the insert return -1, so _id = 7 is updated.
     */
    public synchronized void save(DataSourceRequestParam dataSourceRequestParams) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = dataSourceRequestParams.toContentValues(null);
        final long newId = database.insertWithConflict("data_source_request_params", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (newId == -1 || !AppUtils.areEqual(dataSourceRequestParams.getId(), newId)) {
            database.update("data_source_request_params", values, "_id = " + dataSourceRequestParams.getId(), null);
        }
    }

    /**
     * dataSourceIds is spliced as-is into the IN list, so it must already be comma-separated ids
     * such as "3,5,9".
     */
    public synchronized void deleteByDataSourceIds(String dataSourceIds) {
        final DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("data_source_request_params", "form_spec_data_source_id  IN (" + dataSourceIds + ")", null);
    }

    /**
     * Returns each distinct data source id whose params use this field. As with
     * getRequestParamsByDataSource, the result is null when there are none.
     */
    public List<Long> getDataSourceIdsByFieldId(String fieldId){
        List<Long> dataSourceRequestParamsList = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT form_spec_data_source_id FROM data_source_request_params where field_spec_unique_id = ?",
                    new String[]{String.valueOf(fieldId)});
            if (cursor.getCount() > 0) {
                dataSourceRequestParamsList = new ArrayList<Long>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                Long dataSourceId = cursor.getLong(0);
                dataSourceRequestParamsList.add(dataSourceId);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return dataSourceRequestParamsList;
    }
}
