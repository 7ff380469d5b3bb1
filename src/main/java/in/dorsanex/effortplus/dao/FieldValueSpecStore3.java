/*
 * Reads and writes value rows in section_field_value_specs, each tied to a field spec through
 * field_spec_id, through a single shared store. Lookups open a cursor on the main cache handle,
 * read the first row or all rows, and close it in finally. save inserts or updates through the
 * alternate handle. No values are kept in memory, so every call runs a query.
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
import in.dorsanex.effortplus.model.FieldValueSpec3;

import java.util.ArrayList;
import java.util.List;

public class FieldValueSpecStore3 {

	private Context context;
	private static FieldValueSpecStore3 instance;

	private FieldValueSpecStore3(Context context) {
		this.context = context;
	}

	public static synchronized FieldValueSpecStore3 getInstance(Context context) {
		// The first context wins; later calls ignore their context argument.
		if (instance == null) instance = new FieldValueSpecStore3(context);
		return instance;
	}

	public Long findIdByFieldAndValue(long fieldSpecId, String value) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			// Both arguments are bound, with fieldSpecId turned into text by string concatenation;
			// the first matching row's _ID is returned, or null when none match.
			cursor = cache.query("section_field_value_specs", new String[] { BaseColumns._ID }, "field_spec_id = ? AND value = ?", new String[] { fieldSpecId + "", value }, null,
					null, null);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public Long getFieldSpecId(Long id) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.query("section_field_value_specs", new String[] { "field_spec_id" }, BaseColumns._ID
					+ " = ?", new String[] { id + "" }, null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	synchronized public void save(FieldValueSpec3 fieldValueSpec) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues cv = fieldValueSpec.toContentValues(null);
		// second field is null
		long newRowId = cache.insertWithConflict("section_field_value_specs", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		// Uses the same insert-then-update rule as FieldSpecStore2.save, keyed by getId: a -1
		// result or a row id different from getId leads to an update of row getId.
		if (newRowId == -1L || !AppUtils.areEqual(fieldValueSpec.getId(), Long.valueOf(newRowId))) {
			cache.update("section_field_value_specs", cv, BaseColumns._ID + " = " + fieldValueSpec.getId(), null);
		}
	}

	public boolean exists(long valueSpecId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery("SELECT COUNT(" + BaseColumns._ID + ") AS count FROM section_field_value_specs"
					+ " WHERE " + BaseColumns._ID + " = " + valueSpecId, null);
			// COUNT returns one row even when nothing matches, so moveToNext needs no check; true
			// means a row with that _ID exists.
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public String getValue(long id) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.query("section_field_value_specs", new String[] { "value" },
					BaseColumns._ID + " = " + id, null, null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public List<String> getValues(long fieldSpecId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.query("section_field_value_specs", new String[] { "value" }, "field_spec_id = " +
					fieldSpecId, null, null, null, null);
			ArrayList<String> values = null;
			// values stays null when no row matches, so callers get null rather than an empty
			// list; with no ORDER BY, rows come back in no set order.
			if (cursor.getCount() > 0) {
				values = new ArrayList<String>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
			return values;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

}
