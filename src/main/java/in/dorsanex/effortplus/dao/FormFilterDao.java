/*
 * Reads and writes filter criteria in the form_filtering_criterias table, keyed by form spec,
 * field spec and a numeric filter type. Lookups use CacheManager.getCache(), and writes use
 * getCacheAlternate(). The "has" methods only test whether a matching row exists, while
 * getFilterCriteria builds the list of FilterCriteria for one field.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;

public class FormFilterDao {

	/**
	 * Lazily created singleton; the context from the first getInstance call is the one kept.
	 */
	private static FormFilterDao instance;
	private Context context;

	private FormFilterDao(final Context context) {
		super();
		this.context = context;
	}

	public static synchronized FormFilterDao getInstance(final Context context) {
		if (instance == null) {
			instance = new FormFilterDao(context);
		}
		return instance;
	}

	/**
	 * All three keys must match. Returns null rather than an empty list when no criteria exist.
	 */
	public ArrayList<FilterCriteria> getFilterCriteria(long formspecId,long fieldSpecId, int filterType) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		ArrayList<FilterCriteria> filterCriteriaList = null;

		try {
			cursor = cache.query("form_filtering_criterias",EffortProvider.FormFilteringCriterias.ALL_COLUMNS,
					"form_spec_id = " + formspecId + " AND type = "+filterType+" AND field_spec_id = " + fieldSpecId,
					null, null, null, null);
			if (cursor.getCount() > 0) {
				filterCriteriaList = new ArrayList<FilterCriteria>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				FilterCriteria criteria = new FilterCriteria();
				criteria.readFromCursor(cursor, context);
				filterCriteriaList.add(criteria);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return filterCriteriaList;
	}
	
	/**
	 * Tries a plain insert first, ignoring conflicts. For example, when a row with criteria id 7
	 * already exists, the insert is ignored and returns -1, and the values are then written over
	 * _id 7.
	 */
	public synchronized void saveFilterCriteria(FilterCriteria criteria){
		DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues contentValues = criteria.toContentValues(null);
		long rowId = cacheAlternate.insertWithConflict("form_filtering_criterias",
				null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
		// Fall back to an update when the insert was ignored or landed on another id
		if (rowId == -1 || (criteria.getId() != null && !AppUtils.areEqual(criteria.getId(), Long.valueOf(rowId)))) {
			cacheAlternate.update("form_filtering_criterias", contentValues, "_id = " + 
					criteria.getId(), null);
		}
	}
	
	/**
	 * Removes every criterion of the form spec, across all fields and filter types.
	 */
	public synchronized void deleteFilterCriteriaByForm(Long formSpecId){
		DatabaseWrapper cacheAlternate = CacheManager.getInstance(context).getCacheAlternate();
		cacheAlternate
				.execSql("DELETE FROM form_filtering_criterias" + " WHERE form_spec_id = " + formSpecId);
	}
	
	/**
	 * True when the form spec has any criterion at all, of any type or field.
	 */
	public boolean hasFilterCriteriaForForm(long formSpecId) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		boolean b = false;
		try {
			String[] columns = { "_id" };
			String selection = "form_spec_id = " + formSpecId;
			c = cache.query("form_filtering_criterias", columns, selection, null, null, null, null);
			if (c.getCount() > 0) {
				b = true;
			}
		}finally {
			if (c != null) {
				c.close();
			}
		}
		return b;
	}

	/**
	 * Matches the unique id against reference_field_expression_id, which finds criteria that refer
	 * to that field rather than criteria placed on it.
	 */
	public boolean hasFilterCriteriaForReference(long formSpecId, String fieldSpecUniqueId) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		boolean b = false;
		try {
			String[] columns = { "_id" };
			String selection = "form_spec_id = " + formSpecId + " AND "
					+ "reference_field_expression_id = ?";
			String[] selectionArgs = { String.valueOf(fieldSpecUniqueId) };
			c = cache.query("form_filtering_criterias", columns, selection, selectionArgs, null,
					null, null);
			if (c.getCount() > 0) {
				b = true;
			}
		}finally {
			if (c != null) {
				c.close();
			}
		}
		return b;
	}
	
	/**
	 * The form spec and field spec ids come from the ViewField; the filterType must match as well.
	 */
	public boolean hasFilterCriteriaForField(ViewField assignmentField, int filterType) {
		Cursor c = null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		boolean b = false;
		try {
			String[] columns = { "_id" };
			String selection = "form_spec_id = " + assignmentField.getFormSpecId() + " AND type = "+filterType+ " AND field_spec_id = "+assignmentField.getFieldSpecId();
			c = cache.query("form_filtering_criterias", columns, selection, null, null,
					null, null);
			if (c.getCount() > 0) {
				b = true;
			}
		}finally {
			if (c != null) {
				c.close();
			}
		}
		return b;
	}
}
