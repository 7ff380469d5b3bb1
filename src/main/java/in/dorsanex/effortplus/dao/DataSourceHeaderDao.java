/*
 * Reads and writes request header rows for form spec data sources in the
 * data_source_request_headers table. A lazily created singleton holds the first Context it is
 * given. Lookups use the CacheManager cache, while save and delete use getCacheAlternate. Rows
 * become DataSourceRequestHeader through fillFromCursor, in _id order.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.DataSourceRequestHeader;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class DataSourceHeaderDao {

	private static DataSourceHeaderDao instance;

	private Context context;

	private DataSourceHeaderDao(Context context) {
		this.context = context;
	}

	public static synchronized DataSourceHeaderDao getInstance(Context context) {
		if (instance == null) {
			instance = new DataSourceHeaderDao(context);
		}
		return instance;
	}

    /**
     * Both keys are bound as arguments, and the result is an empty list, never null, when nothing
     * matches.
     */
    public List<DataSourceRequestHeader> findHeaders(long dataSourceId, String fieldSpecUniqueId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db
					.query(
							"data_source_request_headers",
							EffortProvider.DataSourceRequestHeaderColumns.ALL_COLUMNS,
							"form_spec_data_source_id = ? AND field_spec_unique_id = ?",
							new String[]{String.valueOf(dataSourceId), fieldSpecUniqueId }, null, null, "_id");
            List<DataSourceRequestHeader> dataSourceRequestHeaders = new ArrayList<DataSourceRequestHeader>();
			while (cursor.moveToNext()) {
				DataSourceRequestHeader dataSourceRequestHeader = new DataSourceRequestHeader();
                dataSourceRequestHeader.fillFromCursor(cursor);
                dataSourceRequestHeaders.add(dataSourceRequestHeader);
			}
			return dataSourceRequestHeaders;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

    /**
     * Unlike findHeaders, the id is inlined into the SQL and the list stays null when no rows
     * match.
     */
    public List<DataSourceRequestHeader> findByDataSourceId(Long dataSourceId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = db
					.query(
							"data_source_request_headers",
							EffortProvider.DataSourceRequestHeaderColumns.ALL_COLUMNS,
							"form_spec_data_source_id = " + dataSourceId, null, null, null, "_id");
            List<DataSourceRequestHeader> dataSourceRequestHeaders = null;
			if (cursor.getCount() > 0) {
                dataSourceRequestHeaders = new ArrayList<DataSourceRequestHeader>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				DataSourceRequestHeader dataSourceRequestHeader = new DataSourceRequestHeader();
                dataSourceRequestHeader.fillFromCursor(cursor);
                dataSourceRequestHeaders.add(dataSourceRequestHeader);
			}
			return dataSourceRequestHeaders;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	public synchronized void save(DataSourceRequestHeader dataSourceRequestHeader) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = dataSourceRequestHeader.toContentValues(null);
		// With CONFLICT_IGNORE a conflicting insert returns -1, and the row whose _id equals the
		// header's id is then updated with the same values. A new row whose id matches the
		// header's id needs no update.
		long id = db.insertWithConflict("data_source_request_headers", null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1 && AppUtils.areEqual(dataSourceRequestHeader.getId(), id)) {
			return;
		}
		db.update("data_source_request_headers", values, "_id = "
                + dataSourceRequestHeader.getId(), null);
	}

	public synchronized void deleteByFormSpecDataSourceIds(String formSpecDataSourceIds) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		// The argument goes verbatim inside IN (...), so it must already be a comma-separated id
		// list such as 3,8; every matching header row is deleted.
		db.delete("data_source_request_headers", "form_spec_data_source_id  IN (" + formSpecDataSourceIds + ")", (String[]) null);
	}
}
