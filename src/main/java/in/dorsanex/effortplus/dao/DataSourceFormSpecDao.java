/*
 * Stores and reads data source form specs in the data_source_form_specs table, where rows are
 * keyed by _id and grouped by form_spec_unique_id. Lookups that take a form spec id first turn it
 * into its unique id through FormSpecDao.getUniqueIdById, then query by that key. Reads mostly
 * keep rows whose deleted text column is 'false', while deleteByIds removes rows outright. Writes
 * are synchronized on the shared instance and go through getCacheAlternate, reads through
 * getCache.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class DataSourceFormSpecDao {

    private Context context;
    private static DataSourceFormSpecDao instance;

    private DataSourceFormSpecDao(Context context){
        this.context = context;
    }

    public static synchronized DataSourceFormSpecDao getInstance(Context context){
        if(instance == null){
            instance = new DataSourceFormSpecDao(context);
        }
        return instance;
    }

    /**
     * Returns null when the id is absent or its row is not marked deleted = 'false'; ordering by
     * _id means the last row read wins if several match.
     */
    public FormSpecDataSource getFormSpec(long id){
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        FormSpecDataSource formSpecDataSource = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();

            String where = "_id = '" + id + "' AND deleted = 'false'";

            cursor = cache.query("data_source_form_specs", EffortProvider.DataSourceFormSpecs.ALL_COLUMNS, where, null, null, null,
                    "_id");
            while (cursor.moveToNext()) {
                formSpecDataSource = new FormSpecDataSource();
                formSpecDataSource.fillFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecDataSource;
    }

    /**
     * Works as an upsert: an insert with CONFLICT_IGNORE returns -1 when a row with the same key
     * exists. For a form with id 12 that is already stored, the insert returns -1 and the update
     * then rewrites the row with _id = 12.
     */
    public synchronized void save(FormSpecDataSource form) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCacheAlternate();
        ContentValues contentValues = form.toContentValues(null);
        long id;
        //first try to insert
        id = cache.insertWithConflict("data_source_form_specs", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);

        //if conflict happened, do update
        if (id == -1 || !AppUtils.areEqual(form.getId(), id)) {
            // The update also runs when the returned row id is not the form's own id, as judged by
            // AppUtils.areEqual. The values are then written to the row keyed by form.getId().
            final String CLAUSE = "_id = ";
            cache.update("data_source_form_specs", contentValues, CLAUSE + form.getId(), null);
        }
    }

    /**
     * The argument is pasted into IN (...), so "4, 9" deletes rows 4 and 9; this is a hard delete,
     * not the deleted flag the readers filter on.
     */
    public synchronized void deleteByIds(String formSpecDataSourceIdList) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCacheAlternate();
        String whereClause =  "_id  IN (" + formSpecDataSourceIdList + ")";
        cache.delete("data_source_form_specs", whereClause, (String[]) null);
    }

    /**
     * Counts active rows sharing the given spec's unique id; here a NULL deleted value also counts
     * as active, unlike getFormSpec.
     */
    public boolean exists(Long formSpecDataSourceId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();

            String formSpecId = FormSpecDao.getInstance(context).getUniqueIdById(formSpecDataSourceId);

            final String SPEC_EXISTS_QUERY = "SELECT COUNT(_id) AS count"
                    + " FROM data_source_form_specs"
                    + " WHERE form_spec_unique_id = ?" + " AND (deleted = 'false' OR deleted IS NULL)";

            // String.valueOf turns a null unique id into the text "null", which is bound as the
            // parameter.
            cursor = cache.rawQuery(SPEC_EXISTS_QUERY, new String[]{String.valueOf(formSpecId)});
            // COUNT always yields exactly one row, so reading column 0 after a single moveToNext
            // is valid.
            cursor.moveToNext();
            return (cursor.getLong(0) > 0L);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when the spec has no unique id; otherwise the active specs that have static
     * request params or none.
     */
    public List<FormSpecDataSource> getFormSpecsByKey(Long formSpecDataSourceId) {
        String uniqueId = FormSpecDao.getInstance(context).getUniqueIdById(formSpecDataSourceId);
        if(!TextUtils.isEmpty(uniqueId)) {
            return getDataSourceSpecs(uniqueId);
        }
        return null;
    }

    /**
     * No deleted filter here, so ids of deleted rows are included; returns null when none match,
     * ids ascending.
     */
    public List<Long> getIdsByUniqueId(String uniqueId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        List<Long> ids = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();

            String clause = "form_spec_unique_id = ?";

            cursor = cache.query("data_source_form_specs", new String[]{"_id"},
                    clause, new String[]{String.valueOf(uniqueId)}, null, null, "_id");
            if (cursor.getCount() > 0) {
                ids = new ArrayList<Long>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    public List<FormSpecDataSource> getActiveFormSpecsByKey(Long formSpecDataSourceId) {
        String uniqueId = FormSpecDao.getInstance(context).getUniqueIdById(formSpecDataSourceId);
        if(!TextUtils.isEmpty(uniqueId)) {
            return getActiveFormSpecs(uniqueId);
        }
        return null;
    }

    /**
     * Both the unique id and "false" are bound, so only rows with deleted exactly 'false' are
     * returned, ordered by _id; null when none.
     */
    public List<FormSpecDataSource> getActiveFormSpecs(String uniqueId) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        List<FormSpecDataSource> formSpecIds = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();
            String whereClause = "form_spec_unique_id = ?" + " AND deleted = ?";
            cursor = cache.query("data_source_form_specs", EffortProvider.DataSourceFormSpecs.ALL_COLUMNS, whereClause, new String[]{uniqueId, "false"}, null, null, "_id");
            if (cursor.getCount() > 0) {
                formSpecIds = new ArrayList<FormSpecDataSource>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                FormSpecDataSource dataSource = new FormSpecDataSource();
                dataSource.fillFromCursor(cursor);
                formSpecIds.add(dataSource);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecIds;
    }

    public List<FormSpecDataSource> getDataSourceSpecs(String uniqueId){
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        List<FormSpecDataSource> formSpecDataSourceList = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();
            String whereClause = "";
            // Builds the select list "ds.col1,ds.col2,..." from ALL_COLUMNS, with no comma after
            // the last column, so the join returns the same columns as the other readers.
            for(int i=0; i< EffortProvider.DataSourceFormSpecs.ALL_COLUMNS.length; i++) {
                whereClause = whereClause + "ds."+EffortProvider.DataSourceFormSpecs.ALL_COLUMNS[i] + (i==EffortProvider.DataSourceFormSpecs.ALL_COLUMNS.length-1 ? "" : ",");
            }
            // The LEFT JOIN keeps specs with no request params, whose dp columns are NULL and pass
            // the IS NULL test; specs whose params are all non-static are dropped, and DISTINCT
            // collapses several matching params into one spec row.
            String SQL = "SELECT DISTINCT " + whereClause + " FROM data_source_form_specs" +
                    " ds LEFT JOIN data_source_request_params dp ON ds._id = dp.form_spec_data_source_id" +
                    " WHERE ds.deleted = 'false'"+" AND (dp.is_static = 'true' OR dp.is_static IS NULL)"+" AND ds.form_spec_unique_id = ?";
            cursor = cache.rawQuery(SQL, new String[]{String.valueOf(uniqueId)});
            // As in the other readers, the list is created only when rows exist, so an empty
            // result yields null.
            if (cursor.getCount() > 0) {
                formSpecDataSourceList = new ArrayList<FormSpecDataSource>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                FormSpecDataSource formSpecDataSource = new FormSpecDataSource();
                formSpecDataSource.fillFromCursor(cursor);
                formSpecDataSourceList.add(formSpecDataSource);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecDataSourceList;
    }
}
