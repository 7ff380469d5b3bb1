/*
 * Reads and writes field specification rows in the section_field_specs table of the app's cache
 * database, and keeps a process-wide map of specs by id. getInstance returns one shared store,
 * built from the first context passed in. The finders build a query, read the first row or all
 * rows through SectionFieldSpec.readFromCursor, and close the cursor in a finally block. getById,
 * getFieldType and getLabelById check the map first and fill it from loadById on a miss. save
 * writes only to the database, through the alternate cache handle, and leaves entries already in
 * the map as they are.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FieldSpecStore2 {

	private Context context;
	private static FieldSpecStore2 instance;
	/**
	 * Specs keyed by field spec id; a ConcurrentHashMap lets the lookup methods, which are not
	 * synchronized, read and fill it from several threads.
	 */
	private Map<Long, SectionFieldSpec> cache = new ConcurrentHashMap<Long, SectionFieldSpec>();

	private FieldSpecStore2(Context context) {
		this.context = context;
	}

	public static synchronized FieldSpecStore2 getInstance(Context context) {
		// Later calls ignore their context argument and return the store built from the first one.
		if (instance == null) instance = new FieldSpecStore2(context);
		return instance;
	}

	public int getFieldType(Long fieldSpecId) {
		if (fieldSpecId == null) return -1;
		SectionFieldSpec ss = cache.get(fieldSpecId);
		// A cached spec whose type is null counts as a miss and is reloaded from the table; an id
		// with no row yields -1 and nothing is cached.
		if (ss == null || ss.getType() == null) {
			ss = loadById(fieldSpecId);
			if (ss == null) return -1;
			cache.put(fieldSpecId, ss);
		}
		return ss.getType();
	}

	public SectionFieldSpec loadById(long id) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			cursor = cache.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS,
					BaseColumns._ID + " = " + id, null, null, null, null);
			// _ID is the key, so at most one row matches; no row returns null.
			if (cursor.moveToNext()) {
				SectionFieldSpec sectionFieldSpec = new SectionFieldSpec();
				sectionFieldSpec.readFromCursor(cursor);
				return sectionFieldSpec;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public SectionFieldSpec loadBySelector(long formSpecId, String selector) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			// Only the selector is bound; a null selector becomes the text "null" through
			// String.valueOf, and if several rows share the selector the first one read wins.
			cursor = cache.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS,
					"form_spec_id = " + formSpecId + " AND selector = ?",
					new String[] { String.valueOf(selector) }, null, null, null);
			if (cursor.moveToNext()) {
				SectionFieldSpec sectionFieldSpec = new SectionFieldSpec();
				sectionFieldSpec.readFromCursor(cursor);
				return sectionFieldSpec;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public Long findIdByTypeAndExtra(long sectionSpecId, int type, String typeExtra) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		// type_extra is bound as an argument; a null typeExtra becomes the text "null", and only
		// the first matching row's _ID is returned.
		String q = "section_spec_id = " + sectionSpecId + " AND type = " + type + " AND type_extra = ?";
		try {
			cursor = cache.query("section_field_specs", new String[] { BaseColumns._ID }, q,
					new String[] { String.valueOf(typeExtra) }, null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public Long findIdByUniqueId(String uniqueId) {
		// A null or empty unique id returns null without running a query.
		if (TextUtils.isEmpty(uniqueId)) return null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		String q = "unique_id = ?";
		try {
			cursor = cache.query("section_field_specs", new String[] { BaseColumns._ID }, q,
					new String[] { uniqueId }, null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public Long findIdByUniqueIdInForm(String fieldUniqueId, Long formSpecId) {
		if (TextUtils.isEmpty(fieldUniqueId)) return null;
		if (formSpecId == null) return null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		// Limits the match to one form, unlike findIdByUniqueId, which returns the first row with
		// that unique id in any form.
		String q = "unique_id = ? AND form_spec_id = " + formSpecId;
		try {
			cursor = cache.query("section_field_specs", new String[] { BaseColumns._ID }, q,
					new String[] { fieldUniqueId }, null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public List<SectionFieldSpec> loadForSection(long formSpecId, long sectionSpecId, boolean requiredFieldsOnly) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		ArrayList<SectionFieldSpec> fields = null;
		String query = "form_spec_id = " + formSpecId + " AND section_spec_id = " + sectionSpecId;
		// Example: formSpecId 3, sectionSpecId 7 and requiredFieldsOnly true give form_spec_id = 3
		// AND section_spec_id = 7 AND required = 'true', so required is matched as the text
		// 'true'.
		query += requiredFieldsOnly ? " AND required = 'true'" : "";
		try {
			cursor = cache.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS, query, null,
					null, null, "display_order");
			// The list is created only when rows exist, so no match returns null rather than an
			// empty list; sorting by display_order fixes the order of the result.
			if (cursor.getCount() > 0) {
				fields = new ArrayList<SectionFieldSpec>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				SectionFieldSpec ss = new SectionFieldSpec();
				ss.readFromCursor(cursor);
				fields.add(ss);
			}
			return fields;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	synchronized public void save(SectionFieldSpec sectionFieldSpec) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues cv = sectionFieldSpec.toContentValues(null);
		// second field is null
		long newRowId = cache.insertWithConflict("section_field_specs", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		// A result of -1 from the ignored-conflict insert, or a new row id that differs from the
		// spec's id, leads to an update of the row whose _ID is the spec's id with the same
		// values. Example: spec 42 already stored gives -1, then row 42 is updated.
		if (newRowId == -1L || !AppUtils.areEqual(sectionFieldSpec.getFieldSpecId(), Long.valueOf(newRowId))) {
			cache.update("section_field_specs", cv, BaseColumns._ID + " = " + sectionFieldSpec.getFieldSpecId(), null);
		}
	}

	public SectionFieldSpec getById(Long fieldSpecId) {
		if (fieldSpecId == null) return null;
		// Unlike getFieldType, any cached entry is returned as is, even one whose type is null.
		SectionFieldSpec ss = cache.get(fieldSpecId);
		if (ss != null) return ss;
		ss = loadById(fieldSpecId);
		if (ss != null) {
			cache.put(fieldSpecId, ss);
		}
		return ss;
	}

	public Long findSectionIdByUniqueId(String uniqueId) {
		if (TextUtils.isEmpty(uniqueId)) return null;
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		String q = "unique_id = ?";
		try {
			cursor = cache.query("section_field_specs", new String[] { "section_spec_id" }, q,
					new String[] { uniqueId }, null, null, BaseColumns._ID + " DESC");
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}

	}

	public List<SectionFieldSpec> loadByFormulaContaining(long formSpecId, String substring) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		List<SectionFieldSpec> fieldSpecs = new ArrayList<SectionFieldSpec>();
		Cursor cursor = null;
		try {
			cursor = cache.query("section_field_specs", EffortProvider.SectionFieldSpecs.ALL_COLUMNS,
					"form_spec_id = " + formSpecId + " AND formula LIKE ?", new String[] { "%" + substring + "%" },
					null, null, null);
			while (cursor.moveToNext()) {
				SectionFieldSpec sectionFieldSpec = new SectionFieldSpec();
				sectionFieldSpec.readFromCursor(cursor);
				fieldSpecs.add(sectionFieldSpec);
			}
			return fieldSpecs;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean isSectionDisplayOnly(long sectionSpecId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			// counts the section's fields whose type is not in the listed set
			cursor = cache.rawQuery("SELECT COUNT(*) FROM section_field_specs WHERE section_spec_id = "
					+ sectionSpecId + " AND type NOT IN(1, 8, 2, 16, 9, 10, 14, 7, 25, 4, 5, 15)", null);
			if (cursor.moveToNext()) {
				// Zero fields outside the set means display only, so a section with no fields at
				// all also counts as display only; a missing result row gives false.
				return cursor.getInt(0) > 0 ? false : true;
			} else {
				return false;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * The spec's unique id, which section values and files are stored and found by. Reloads when
	 * the cached spec's type is null, the same test getFieldType uses.
	 */
	public String getLabelById(Long id) {
		if (id == null) return null;
		SectionFieldSpec ss = cache.get(id);
		if (ss == null || ss.getType() == null) {
			ss = loadById(id);
			if (ss == null) return null;
			cache.put(id, ss);
		}
		return ss.getUniqueId();
	}

	public String getLabelByUniqueId(String uniqueId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		String query = "unique_id = ?";
		try {
			cursor = cache.query("section_field_specs", new String[] { "label" }, query,
					new String[] { String.valueOf(uniqueId) }, null, null, BaseColumns._ID + " DESC");
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public boolean hasRemoteFields(long formSpecId) {
		DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
		String query = "SELECT COUNT(" + BaseColumns._ID + ") AS count FROM section_field_specs WHERE "
				+ "form_spec_id = " + formSpecId + " AND remote_field = 1";
		Cursor cursor = null;
		try {
			cursor = cache.rawQuery(query, null);
			// COUNT always yields one row, so the value is read without checking moveToNext;
			// remote_field is compared with the integer 1.
			cursor.moveToNext();
			return cursor.getLong(0) > 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

}
