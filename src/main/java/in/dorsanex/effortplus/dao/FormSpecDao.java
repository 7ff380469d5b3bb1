/*
 * Reads and writes form spec rows in form_specs, where several rows may share one unique_id and a
 * higher _id is read as a newer version of that form. Writes are synchronized on the shared
 * instance and use getCacheAlternate. Most reads use getCache, but the visible-spec listings go
 * through the EffortProvider content URI. Several lookups come in pairs: a public method that
 * fetches the cache itself, and a variant that takes a DatabaseWrapper so a caller can pass its
 * own handle. Visibility is set with markVisible/markHidden and read back by getVisibleFormSpecs,
 * which also consults SettingsCache, the visibility table and activity_specs. Flag columns hold
 * the text 'true'/'false', except is_system_defined, which is compared with 1.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class FormSpecDao {

	private static FormSpecDao instance;

	private Context context;

	private FormSpecDao(Context context) {
		this.context = context;
	}

	public static synchronized FormSpecDao getInstance(Context context) {
		if (instance == null) {
			instance = new FormSpecDao(context);
		}
		return instance;
	}

	/**
	 * The early return requires the insert's row id to match the spec's own local id as
	 * AppUtils.areEqual judges it. The new id is not written back to the spec here.
	 */
	public synchronized void save(FormSpec formSpec) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		ContentValues values = formSpec.toContentValues(null);
		long localId = db.insertWithConflict("form_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if ((localId != -1) && AppUtils.areEqual(formSpec.getLocalId(), localId)) {
			// insert successful
			return;
		}

		// insert unsuccessful, update

		// if the reference copy has a serverModificationTime and the original copy in the database also has a serverModificationTime, the update statement
		// ensures that the original copy is overwritten only if it is an earlier version
		String whereClause;
		// With a modification time, the update only replaces a stored row whose time is older or
		// absent. If the stored time is equal or later, zero rows change and the stored copy
		// stays. The comparison is between text values, so it relies on both sides using
		// DateUtils2's format.
		if (formSpec.getServerModificationTime() != null) {
			String schedulingTime = DateUtils2.formatDate(formSpec.getServerModificationTime());
			if (!TextUtils.isEmpty(schedulingTime)) {
				whereClause = "_id = " + formSpec.getLocalId() + " AND  ((server_modification_time IS NOT NULL AND server_modification_time < '" + schedulingTime + "' ) OR server_modification_time IS NULL)";
			}
			else {
				// An empty formatted time falls back to an unconditional update by id.
				whereClause = "_id = " + formSpec.getLocalId();
			}
		}
		else {
			whereClause = "_id = " + formSpec.getLocalId();
		}
		db.update("form_specs", values, whereClause, null);
	}

	public synchronized void markVisible(List<Long> localIds) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		// Example: ids [3, 7, 9] become "(3,7,9)", giving "UPDATE form_specs SET visible = 'true'
		// WHERE _id IN (3,7,9)".
		String whereClause = "(" + TextUtils.join(",", localIds) + ")";
		db.execSql("UPDATE form_specs SET visible = 'true' WHERE _id IN " + whereClause);
	}

	public int count() {
		Cursor c = null;
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		try {
			// COUNT always yields exactly one row, so the unchecked moveToNext and getInt(0) read
			// a value even on an empty table.
			c = db.rawQuery("SELECT COUNT(_id) AS count FROM form_specs", null);
			c.moveToNext();
			return c.getInt(0);
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public FormSpec getByUniqueId(String uniqueId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		return findByUniqueId(db, uniqueId);
	}

	/**
	 * Takes the DatabaseWrapper from the caller, so it can run on a handle other than the default
	 * cache.
	 */
	public FormSpec findByUniqueId(DatabaseWrapper db, String uniqueId) {
		FormSpec formSpec = null;
		Cursor c = null;
		try {
			// Ordering by _id DESC with limit 1 returns the newest version of the unique id, or
			// null when there is none. A null uniqueId is passed through String.valueOf as the
			// text "null", not as an IS NULL test.
			c = db.query("form_specs", EffortProvider.FormSpecStore2.PROJECTION, "unique_id = ?", new String[] { String.valueOf(uniqueId) }, null,
					null, "_id DESC", "1");
			if (c.moveToNext()) {
				formSpec = new FormSpec();
				formSpec.loadFromCursor(c);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return formSpec;
	}

	public Long findSystemFormIdByPurpose(int purpose) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		return findSystemFormIdForPurpose(db, purpose);
	}

	public Long findSystemFormIdForPurpose(DatabaseWrapper db, int purpose) {
		Long formSpecId = null;
		Cursor c = null;
		try {
			// Gives the highest _id among system-defined specs with this purpose, or null when
			// none exists.
			c = db.query("form_specs", new String[] { "_id" }, "purpose = " + purpose
					+ " AND is_system_defined = 1", null, null, null, "_id DESC", "1");
			if (c.moveToNext()) {
				formSpecId = c.getLong(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return formSpecId;
	}

	public Long findSystemFormIdByPurposeAndUniqueId(DatabaseWrapper db, int purpose, String uniqueId) {
		Long formSpecId = null;
		Cursor c = null;
		try {
			// Same as the purpose lookup, but narrowed to one unique id.
			c = db.query("form_specs", new String[] { "_id" }, "unique_id = ? AND " +
					"purpose = " + purpose
					+ " AND is_system_defined = 1", new String[] { String.valueOf(uniqueId) }, null, null, "_id DESC", "1");
			if (c.moveToNext()) {
				formSpecId = c.getLong(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return formSpecId;
	}

	public Long getLatestIdByPurpose(int purpose) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Long formSpecId = null;
		Cursor c = null;
		try {
			// Unlike the system-form lookups, this matches any row with the purpose, whether or
			// not it is system defined or withdrawn.
			c = db.query("form_specs", new String[] { "_id" }, "purpose = " + purpose, null, null,
					null, "_id DESC", "1");
			if (c.moveToNext()) {
				formSpecId = c.getLong(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return formSpecId;
	}

	public Long findLatestVersionId(Long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();

		Cursor c = null;
		try {
			// The self-join pairs the given row with every newer row of the same unique_id.
			// Example: rows 4, 9 and 12 share one unique_id. For id 4, the join yields newId 12
			// and 9, sorted descending, so 12 is returned. For id 12 there is no newer row, newId
			// is NULL, and 12 itself is returned. An id with no row yields no result and null.
			String sql = "SELECT s1._id AS oldId, s2._id AS newId FROM " +
					"form_specs s1 LEFT JOIN form_specs s2 ON s1.unique_id" +
					" = s2.unique_id AND s1._id < s2._id" +
					" WHERE s1._id = " + id + " ORDER BY newId DESC";
			c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
				if (c.isNull(1)) {
					return c.getLong(0);
				}
				else {
					return c.getLong(1);
				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public Long findActiveIdByUniqueId(String uniqueId) {
		Long localId = null;
		Cursor c = null;
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		try {
			// Takes the newest non-withdrawn version by ordering on _id DESC and reading only the
			// first row. Returns null when every version is withdrawn or none exists.
			c = db.query("form_specs", new String[] { "_id" }, "unique_id = ? AND withdrawn = 'false'", new String[] { String.valueOf(uniqueId) }, null,
					null, "_id DESC");
			if (c.moveToNext()) {
				localId = c.getLong(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return localId;
	}

	public String getPrintTemplate(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();

		Cursor c = null;
		try {
			c = db.query("form_specs", new String[] { "print_template" }, "_id = " + id, null, null, null, null);
			if (c.moveToNext()) {
				return c.getString(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Returns null when no row has this id. getTitleForId returns an empty string instead.
	 */
	public String getTitleById(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		return readTitleById(db, id);
	}

	public String readTitleById(DatabaseWrapper db, long id) {
		Cursor c = null;
		try {
			c = db.query("form_specs", new String[] { "title" }, "_id = " + id, null, null, null, null);
			if (c.moveToNext()) {
				return c.getString(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public FormSpec getById(long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		FormSpec formSpec = null;
		Cursor c = null;
		try {
			c = db.query("form_specs", EffortProvider.FormSpecStore2.PROJECTION, "_id = " + id, null, null, null, null);
			if (c.moveToNext()) {
				formSpec = new FormSpec();
				formSpec.loadFromCursor(c);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return formSpec;
	}

	/**
	 * Checks FieldSpecStore first. FieldSpecStore2 is asked only when the first store reports no
	 * remote fields for this id.
	 */
	public boolean isReferenced(long formSpecId) {
		return (FieldSpecStore.getInstance(context).hasRemoteFields(formSpecId) || FieldSpecStore2.getInstance(context).hasRemoteFields(formSpecId));
	}

	public List<Long> getAllIds() {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor c = null;
		List<Long> formSpecIds = new ArrayList<Long>();
		try {
			// Ids come back in ascending _id order.
			c = db.query("form_specs", new String[] { "_id" }, null, null, null, null, "_id");
			while (c.moveToNext()) {
				formSpecIds.add(c.getLong(0));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return formSpecIds;
	}

	public String getTitleForId(Long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor c = null;
		String title = "";
		try {
			c = db.query("form_specs", new String[] { "title" }, "_id = " + id, null, null, null, null);
			if (c.moveToNext()) {
				title = c.getString(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return title;
	}

	/**
	 * Builds the quoted list that getByUniqueIds expects. Example: ids [3, 5] whose rows hold
	 * unique ids a and b give "'a','b'". Ids that share a unique_id repeat it in the output, and
	 * the SQL sets no order on the results.
	 */
	public String joinUniqueIds(List<Long> generalFormSpecIds) {
		String formSpecIdList = TextUtils.join(",", generalFormSpecIds);
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor c = null;
		List<String> uniqueIds = new ArrayList<String>();
		try {
			c = db.query("form_specs", new String[] { "unique_id" }, "_id IN (" + formSpecIdList + ")", null, null, null,
					null);
			while (c.moveToNext()) {
				uniqueIds.add("'" + c.getString(0) + "'");
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return TextUtils.join(",", uniqueIds);
	}

	/**
	 * Returns null when no row has this id.
	 */
	public String getUniqueIdById(Long localId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor c = null;
		try {
			c = db.query("form_specs", new String[] { "unique_id" }, "_id = " + localId, null, null, null,
					null);
			if (c.moveToNext()) {
				return c.getString(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Checks whether the latest version of the given form spec is marked as an online form.
	 *
	 * @param formSpecId Local id of form spec
	 * @return boolean value
	 */
	public boolean isOnline(Long formSpecId) {
		boolean isOnline = false;
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		// The latest version is resolved first, so a flag on an older version is ignored. If that
		// lookup returns null, the filter becomes "_id = null", which matches no row, and the
		// result is false.
		Long latestFormSpecId = findLatestVersionId(formSpecId);

		Cursor c = null;
		try {
			c = db.query("form_specs", new String[] { "is_online_form" }, "_id = " + latestFormSpecId, null, null, null,
					null);
			if (c.moveToNext()) {
				// The column holds text, and Boolean.parseBoolean treats only "true" (ignoring
				// case) as true.
				if (!c.isNull(0) && Boolean.parseBoolean(c.getString(0))) {
					isOnline = true;
				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return isOnline;
	}

	/**
	 * Returns 0L, not null, when the unique id has no row, unlike findActiveIdByUniqueId.
	 */
	public Long findLatestIdByUniqueId(String uniqueId) {
		Long localId = 0L;
		Cursor c = null;
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		try {
			c = db.query("form_specs", new String[] { "_id" }, "unique_id = ?", new String[] { String.valueOf(uniqueId) }, null,
					null, "_id DESC ", "1");
			if (c.moveToNext()) {
				localId = c.getLong(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return localId;
	}

	/**
	 * Returns 0L when no non-withdrawn spec has this purpose. The query has no ORDER BY, so it
	 * sets no rule for which row comes first when several match.
	 */
	public Long findActiveIdByPurpose(int purpose) {
		Long localId = 0L;
		Cursor c = null;
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		try {
			c = db.rawQuery(" SELECT _id FROM form_specs WHERE purpose = " + purpose
					+ " AND withdrawn = 'false'", null);
			if (c.moveToNext()) {
				localId = c.getLong(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return localId;
	}

	/**
	 * Returns the stored unique id when some row has it, otherwise an empty string.
	 */
	public String findUniqueId(String uniqueId) {
		Cursor c = null;
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		String filterUniqueId = "";
		try {
			c = db.query("form_specs", new String[] { "unique_id" }, "unique_id = ?", new String[] { String.valueOf(uniqueId) }, null, null, "_id DESC ", "1");
			if (c.moveToNext()) {
				filterUniqueId = c.getString(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return filterUniqueId;
	}

	/**
	 * Runs the same newest-row query as findUniqueId and also returns "" when nothing matches.
	 */
	public String findUniqueIdFallback(String uniqueId) {
		Cursor c = null;
		String filterUniqueId = "";
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		try {
			c = db.query("form_specs", new String[] { "unique_id" }, "unique_id = ?", new String[] { String.valueOf(uniqueId) }, null, null, "_id DESC ", "1");
			if (c.moveToNext()) {
				filterUniqueId = c.getString(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return filterUniqueId;
	}


	public boolean hasPrintTemplates() {
		boolean hasTemplates = false;
		Cursor cursor = null;
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		try {
			// Any non-null print_template counts, including an empty one; withdrawn specs are left
			// out.
			String sql = "SELECT COUNT(_id) AS count FROM form_specs WHERE " +
					"print_template IS NOT NULL AND withdrawn = 'false'";
			cursor = db.rawQuery(sql, null);
			cursor.moveToNext();
			long count = cursor.getLong(0);
			hasTemplates = count > 0;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return hasTemplates;
	}

	/**
	 * Lists the forms to show, sorted by title. A spec is kept only if all of these hold: it is
	 * visible and not withdrawn, its unique id is marked visible in form_spec_visibilty_in_forms,
	 * and it is not system-defined (NULL counts as not).
	 */
	public List<FormSpec> getVisibleFormSpecs(Context context) {
		String restrictedFormSpecUniqueIdSql = "";
		String exceptSignForm = "";
		SettingsCache sCache = SettingsCache.getInstance(context);
		String restrictedFormSpecUniqueId = sCache.getString("signInFormSpecUniqueId", "");
		int formOnSignInSignOut = sCache.getInt("formOnSignInSignOut", 0);
		boolean hideFormSpecsForSignInActivity = sCache.getBoolean("hideFormSpecForSignInActivity", false);
		
		// Leaves out the configured sign-in form, but only when its unique id is set and the hide
		// setting is on. The sign-out block below does the same for the sign-out form.
		if (!TextUtils.isEmpty(restrictedFormSpecUniqueId) && hideFormSpecsForSignInActivity) { 
			restrictedFormSpecUniqueIdSql = " AND s1.unique_id != '" + restrictedFormSpecUniqueId + "'";
		}
		
		
		boolean hideFormsOnSignOutActivity = sCache.getBoolean("hideFormSpecForSignOutActivity", false);
        String signOutUniqueId = sCache.getString("signOutFormSpecUniqueId", "");
        if (!TextUtils.isEmpty(signOutUniqueId) && hideFormsOnSignOutActivity) {
			exceptSignForm = " AND s1.unique_id != '" + signOutUniqueId + "'";
        }
		
		// The selection names form_specs as s1 throughout, so each projected column gets the same
		// prefix.
		String columns[] = new String[EffortProvider.FormSpecStore2.PROJECTION.length];
		for (int i = 0; i < EffortProvider.FormSpecStore2.PROJECTION.length; i++) {
			columns[i] = "s1." + EffortProvider.FormSpecStore2.PROJECTION[i];
		}
		// The activity_specs subquery counts only non-deleted rows whose visible is 'false' or
		// NULL. Results are sorted case-insensitively by title.
		Cursor c = this.context.getContentResolver().query(EffortProvider.FormSpecStore2.CONTENT_URI,
				columns,
				"s1.visible = 'true' AND s1.withdrawn = 'false' "
						+ " AND s1.unique_id IN ( SELECT form_spec_visibilty_in_forms . form_spec_unique_id FROM form_spec_visibilty_in_forms"
						+ " WHERE form_spec_visibilty_in_forms .  visible = 'true')"
						+ "AND (s1.is_system_defined != 1 OR s1.is_system_defined IS NULL)"
						+ " AND s1.unique_id IS NOT NULL AND s1.unique_id NOT IN (SELECT unique_id FROM form_specs"
						+ " WHERE unique_id IS NOT NULL AND _id IN (SELECT form_spec_id FROM activity_specs"
						+ " WHERE deleted != 'true' AND (visible = 'false' OR visible IS NULL)))"
						+ restrictedFormSpecUniqueIdSql + exceptSignForm,
				null,
				"UPPER(s1.title)");
		// The list is sized from the cursor count before rows are loaded. Because the
		// activity_specs subquery maps spec ids back to unique ids, a hidden activity spec on any
		// version of a form hides every version of it.
		List<FormSpec> formSpecs = new ArrayList<FormSpec>(c.getCount());
		while (c.moveToNext()) {
			FormSpec formSpec = new FormSpec();
			formSpec.loadFromCursor(c);
			formSpecs.add(formSpec);
		}
		if (c != null) {
			c.close();
		}
		return formSpecs;
	}

	public List<FormSpec> getVisibleFormSpecsByTypeExtra(Context context, Long typeExtra) {
		String restrictedFormSpecUniqueIdSql = "";
		String exceptSignForm = "";
		SettingsCache sCache = SettingsCache.getInstance(context);
		String restrictedFormSpecUniqueId = sCache.getString("signInFormSpecUniqueId", "");

		int formOnSignInSignOut = sCache.getInt("formOnSignInSignOut", 0);

		boolean hideFormSpecsForSignInActivity = sCache.getBoolean("hideFormSpecForSignInActivity", false);
		
		if (!TextUtils.isEmpty(restrictedFormSpecUniqueId) && hideFormSpecsForSignInActivity) { 
			restrictedFormSpecUniqueIdSql = " AND s1.unique_id != '" + restrictedFormSpecUniqueId + "'";
		}
		
		
		boolean hideFormsOnSignOutActivity = sCache.getBoolean("hideFormSpecForSignOutActivity", false);
        String signOutUniqueId = sCache.getString("signOutFormSpecUniqueId", "");
        if (!TextUtils.isEmpty(signOutUniqueId) && hideFormsOnSignOutActivity) {
			exceptSignForm = " AND s1.unique_id != '" + signOutUniqueId + "'";
        }

		// Keeps only specs that have at least one field, in either field_specs or
		// section_field_specs, of type 14 with the given type_extra. UNION merges spec ids found
		// in both tables. Example: typeExtra 42 adds "fspec.type_extra = 42" and
		// "sfspec.type_extra = 42". A null typeExtra becomes "= null", which matches nothing, so
		// the list is empty.
		String queryTypeExtra = " AND s1._id IN (" +
				" SELECT DISTINCT fspec.form_spec_id FROM " +
				"field_specs fspec " +
				"WHERE fspec.type = 14" +
				" AND fspec.type_extra = " + typeExtra +

				" UNION " +

				" SELECT DISTINCT sfspec.form_spec_id FROM " +
				"section_field_specs sfspec " +
				"WHERE sfspec.type = 14" +
				" AND sfspec.type_extra = " + typeExtra + " )";
		
		String columns[] = new String[EffortProvider.FormSpecStore2.PROJECTION.length];
		for (int i = 0; i < EffortProvider.FormSpecStore2.PROJECTION.length; i++) {
			columns[i] = "s1." + EffortProvider.FormSpecStore2.PROJECTION[i];
		}

		// Same selection and ordering as getVisibleFormSpecs, with the type_extra restriction
		// appended last.
		Cursor c = this.context.getContentResolver().query(EffortProvider.FormSpecStore2.CONTENT_URI,
				columns,
				"s1.visible = 'true' AND s1.withdrawn = 'false' "
						+ " AND s1.unique_id IN ( SELECT form_spec_visibilty_in_forms . form_spec_unique_id FROM form_spec_visibilty_in_forms"
						+ " WHERE form_spec_visibilty_in_forms .  visible = 'true')"
						+ "AND (s1.is_system_defined != 1 OR s1.is_system_defined IS NULL)"
						+ " AND s1.unique_id IS NOT NULL AND s1.unique_id NOT IN (SELECT unique_id FROM form_specs"
						+ " WHERE unique_id IS NOT NULL AND _id IN (SELECT form_spec_id FROM activity_specs"
						+ " WHERE deleted != 'true' AND (visible = 'false' OR visible IS NULL)))"
						+ restrictedFormSpecUniqueIdSql + exceptSignForm
						+ queryTypeExtra,
				null,
				"UPPER(s1.title)");
		List<FormSpec> formSpecs = new ArrayList<FormSpec>(c.getCount());
		while (c.moveToNext()) {
			FormSpec formSpec = new FormSpec();
			formSpec.loadFromCursor(c);
			formSpecs.add(formSpec);
		}
		if (c != null) {
			c.close();
		}
		return formSpecs;
	}

	public synchronized void markHidden(List<Long> formSpecIds) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
		// Counterpart of markVisible: ids [2, 6] set visible to 'false' on rows 2 and 6.
		String whereClause = "(" + TextUtils.join(",", formSpecIds) + ")";
		db.execSql("UPDATE form_specs SET visible = 'false' WHERE _id IN " + whereClause);
	}

	/**
	 * Returns the non-withdrawn form specs with the given unique ids
	 *
	 * @param uniqueIdsList comma-joined, quoted unique ids, e.g. "'a','b','c'"
	 * @return List of form specs
	 */
	public ArrayList<FormSpec> getByUniqueIds(String uniqueIdsList) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor c = null;
		ArrayList<FormSpec> formSpecs = new ArrayList<>();
		// An empty argument returns an empty list without querying. Any other value is placed
		// verbatim inside IN (...), so each unique id must already be quoted, as joinUniqueIds
		// does.
		if (TextUtils.isEmpty(uniqueIdsList)) {
			return formSpecs;
		}
		try {
			c = db.query("form_specs", EffortProvider.FormSpecStore2.PROJECTION, "unique_id IN (" + uniqueIdsList + ") AND " +
					"withdrawn = 'false'", null, null, null, null);

			while (c.moveToNext()) {
				FormSpec formSpec = new FormSpec();
				formSpec.loadFromCursor(c);
				formSpecs.add(formSpec);
			}

		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return formSpecs;
	}

}
