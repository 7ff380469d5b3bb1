/*
 * Reads and writes the activity_specs table in the CacheManager cache database and turns rows into
 * ActivitySpec through fillFromCursor. A lazily created singleton keeps the first Context it is
 * given and uses it for the lookups. The check-in lookups read the checkInCustomer setting, turn
 * it into a customer type string through CustomerRepository and pass that string to
 * buildQuotedUniqueIds. getCheckInFormSpecs combines that list with getFormSpecIds(Context) to
 * find mandatory form specs not yet filled. Every query closes its cursor in a finally block.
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
import in.dorsanex.effortplus.model.ActivitySpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivitySpecDao {

	private static ActivitySpecDao instance;

	/**
	 * Context from the first getInstance call, used for the cache, the settings and the repository
	 * lookups.
	 */
	private Context context;

	private ActivitySpecDao(Context context) {
		this.context = context;
	}

	/**
	 * synchronized, so concurrent first calls create one instance; Context arguments after the
	 * first are ignored.
	 */
	public static synchronized ActivitySpecDao getInstance(Context context) {
		if (instance == null) {
			instance = new ActivitySpecDao(context);
		}
		return instance;
	}

	public ActivitySpec findById(Long id) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
            // A null or zero id returns null without querying; otherwise the id is inlined as a
            // number and only the first row is read.
            if (id == null || id == 0)
                return null;
			cursor = db.query("activity_specs",
					EffortProvider.ActivitySpecColumns.ALL_COLUMNS,
                    "_id = " + id, null, null, null, null);
			if (cursor.moveToNext()) {
				ActivitySpec activitySpec = new ActivitySpec();
				activitySpec.fillFromCursor(cursor);
				return activitySpec;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

    public ArrayList<ActivitySpec> findAll() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // In SQL a comparison with NULL is not true, so rows whose deleted column is NULL are
            // excluded along with those set to 'true'.
            cursor = db.query("activity_specs",
                    EffortProvider.ActivitySpecColumns.ALL_COLUMNS,
                    "deleted != 'true'", null, null, null, null);
            // Stays null when no rows match, so callers get null rather than an empty list.
            ArrayList<ActivitySpec> activitySpecs = null;
            if (cursor.getCount() > 0) {
                activitySpecs = new ArrayList<ActivitySpec>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ActivitySpec activitySpec = new ActivitySpec();
                activitySpec.fillFromCursor(cursor);
                activitySpecs.add(activitySpec);
            }
            return activitySpecs;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns form spec id to title for mandatory specs that have no non-draft form under
     * checkInId yet. With no checkInCustomer setting the map is empty.
     * Only getFormSpecIds receives the context argument.
     */
    public HashMap<Long,String> getCheckInFormSpecs(Long checkInId, Context context) {
        DatabaseWrapper db = CacheManager.getInstance(this.context).getCache();
        Cursor cursor = null;
        HashMap<Long,String> mandatoryCheckInActivityFormSpecs = new HashMap<Long,String>();
        // An empty customer type string from the repository also skips the query and returns the
        // empty map.
        Long customerType = SettingsCache.getInstance(this.context).getLongOrNull("checkInCustomer");
        CustomerRepository customerRepository = CustomerRepository.getInstance(this.context);
        String customerTypeIds = customerType == null ? null
                : customerRepository.getCustomerTypeString(customerType.longValue());
        if(!TextUtils.isEmpty(customerTypeIds)) {
            // Keeps form specs joined to non-deleted, non-withdrawn rows that are not mapped to an
            // employee group or are visible to it, and whose unique id is in the mandatory list.
            // It then drops those that already have a non-draft form (a NULL draft counts as
            // non-draft) under checkInId among getFormSpecIds(context).
            String sql = "SELECT form_specs._id,form_specs.title FROM form_specs JOIN activity_specs ON form_spec_unique_id = form_specs.unique_id WHERE deleted != 'true' AND withdrawn = 'false' AND ( mapped_to_employee_group = 'false' OR visible_to_employee_group = 'true') AND " +
                    "unique_id IN (" + buildQuotedUniqueIds(customerTypeIds) + " ) AND form_specs._id NOT IN ( SELECT form_spec_id from forms where checkin_id = " + checkInId + " AND (draft != 'true' OR draft IS NULL) AND form_spec_id IN (" + getFormSpecIds(context) + "))";
            try {
                cursor = db.rawQuery(sql, null);
                // Reading stops at the first NULL id, so any later rows are dropped; a repeated id
                // keeps the title from its last row.
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(0)) {
                        mandatoryCheckInActivityFormSpecs.put(cursor.getLong(0), cursor.getString(1));
                    } else {
                        break;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return mandatoryCheckInActivityFormSpecs;
    }

    public List<ActivitySpec> findByFormSpecUniqueId(String formSpecUniqueId) {
		DatabaseWrapper db = CacheManager.getInstance(context).getCache();
		Cursor cursor = null;
		try {
			// The unique id is bound as an argument; as in findAll, the list stays null when
			// nothing matches.
			cursor = db
					.query("activity_specs",
							EffortProvider.ActivitySpecColumns.ALL_COLUMNS,
							"form_spec_unique_id = ?",
							new String[]{String.valueOf(formSpecUniqueId)}, null, null, null);
			ArrayList<ActivitySpec> activitySpecs = null;
			if (cursor.getCount() > 0) {
				activitySpecs = new ArrayList<ActivitySpec>(cursor.getCount());
			}
			while (cursor.moveToNext()) {
				ActivitySpec activitySpec = new ActivitySpec();
				activitySpec.fillFromCursor(cursor);
				activitySpecs.add(activitySpec);
			}
			return activitySpecs;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }

    /**
     * synchronized, so saves through the singleton run one at a time and each insert-then-update
     * pair is not interleaved with another save.
     */
    public synchronized void save(ActivitySpec activitySpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        ContentValues values = activitySpec.toContentValues(null);

        // With CONFLICT_IGNORE the insert returns -1 when a constraint conflict skips it, and the
        // row with the spec's activity id is then updated. For example, a spec with existing id 7
        // gets -1 and then an update of _id = 7; a fresh insert ends early when the spec has no
        // activity id or the id matches.
        long id = db.insertWithConflict("activity_specs", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1 && (activitySpec.getActivityId() == null || AppUtils.areEqual(activitySpec.getActivityId(), id))) {
            return;
        }
        db.update("activity_specs", values,
                "_id = " + activitySpec.getActivityId(), null);
    }

    public int countForCustomerType(String customerType) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String customerTypeClause = "";
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(customerType)) {
                // Wrapping the stored list and the type in commas matches whole ids: a stored 2,15
                // becomes ,2,15, which matches %,15,% but not %,5,%. Rows with NULL ids count as
                // applying to every type.
                customerTypeClause = " AND (( ',' || customer_type_ids || ',' ) LIKE ? OR customer_type_ids IS NULL)";
                selectionArgs = new String[]{"%," + customerType + ",%"};
            } else {
                // With no type, only rows that have no customer type ids are counted.
                customerTypeClause = " AND ( customer_type_ids IS NULL)";
            }
            cursor = db.query("activity_specs", new String[]{ "count(_id)" },
                    "deleted != 'true'" + customerTypeClause,
                    selectionArgs, null, null, null);
            // The count query yields one row; 0 is returned only if it yields none.
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the matching form spec _id values joined by commas, such as 4,9, for use in an SQL
     * IN list. The result is an empty string when there is no setting, no type string or no row.
     */
    public String getFormSpecIds(Context context) {
        DatabaseWrapper db = CacheManager.getInstance(this.context).getCache();
        Cursor cursor = null;
        String activitySpecIds = "";
        String cComma = "";
        Long customerType = SettingsCache.getInstance(this.context).getLongOrNull("checkInCustomer");
        // Only the repository lookup uses the context argument; the database and the setting use
        // the stored context.
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        String customerTypeIds = customerType == null ? null
                : customerRepository.getCustomerTypeString(customerType.longValue());
        if(!TextUtils.isEmpty(customerTypeIds)) {
            String sql = "SELECT form_specs._id FROM form_specs JOIN activity_specs ON form_spec_unique_id = form_specs.unique_id WHERE deleted != 'true' AND withdrawn = 'false' AND ( mapped_to_employee_group = 'false' OR visible_to_employee_group = 'true') AND unique_id IN (" + buildQuotedUniqueIds(customerTypeIds) + ")";
            try {
                cursor = db.rawQuery(sql, null);
                // As in getCheckInFormSpecs, the first NULL id ends the loop.
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(0)) {
                        activitySpecIds += cComma;
                        activitySpecIds += cursor.getString(0);
                        cComma = ",";
                    } else {
                        break;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return  activitySpecIds;
    }

    /**
     * Returns form_spec_id for each non-deleted row in query order, keeping repeats; the result is
     * an empty list, not null, when none match.
     */
    public List<Long> getFormSpecIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> formSpecIds = new ArrayList<Long>();
        try {
            cursor = db.query("activity_specs", new String[]{ "form_spec_id" }, "deleted != 'true'", null, null, null, null);
            while (cursor.moveToNext()) {
                formSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecIds;
    }

    public boolean hasActivities(Long formSpecId) {
        // A null id returns false before any query; otherwise the id is inlined as a number.
        if (formSpecId == null) {
            return false;
        }
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM activity_specs WHERE form_spec_id = " + formSpecId + " AND deleted != 'true'", null);
            while (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public int countMandatory(String customerType) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String mandatoryCustomerTypeClause = "";
            String[] selectionArgs = null;
            // Matches whole ids in mandatory_customer_type_ids in the same way as
            // countForCustomerType, but does not count rows with NULL ids. An empty type drops the
            // filter, so every non-deleted row counts.
            if (!TextUtils.isEmpty(customerType)) {
                mandatoryCustomerTypeClause = " AND (( ',' || mandatory_customer_type_ids || ',' ) LIKE ? )";
                selectionArgs = new String[]{"%," + customerType + ",%"};
            }
            cursor = db.query("activity_specs", new String[]{ "count(_id)" },
                    "deleted != 'true'" + mandatoryCustomerTypeClause,
                    selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public List<Long> getVisibleFormSpecIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<Long> formSpecIds = new ArrayList<Long>();
        try {
            // Rows with a NULL visible are included too, but deleted rows never
            // are.
            cursor = db.query("activity_specs", new String[]{ "form_spec_id" }, "deleted != 'true' AND (visible = 'false' OR visible IS NULL)", null, null, null, null);
            while (cursor.moveToNext()) {
                formSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return formSpecIds;
    }

    /**
     * Returns quoted unique ids such as 'a','b'. The whole argument is matched as one token, so
     * "3,5" matches only rows containing ",3,5,". An empty argument selects every row that is not
     * deleted. NULL ids are skipped.
     */
    public String buildQuotedUniqueIds(String customerTypeIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        String activitySpecIds = "";
        String comma = "";
        try {
            String mandatoryCustomerTypeClause = "";
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(customerTypeIds)) {
                mandatoryCustomerTypeClause = " AND (( ',' || mandatory_customer_type_ids || ',' ) LIKE ? )";
                // Example: customerTypeIds 3 gives %,3,%, which matches a stored 1,3 once it is
                // wrapped as ,1,3,.
                selectionArgs = new String[]{"%," + customerTypeIds + ",%"};
            }
            cursor = db.query("activity_specs", new String[]{ "form_spec_unique_id" }, "deleted != 'true'" + mandatoryCustomerTypeClause, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    activitySpecIds += comma;
                    activitySpecIds += "'";
                    // Escape quotes so the list is safe inside an SQL literal.
                    activitySpecIds += cursor.getString(0).replace("'", "''");
                    activitySpecIds += "'";
                    comma = ",";
                } else {
                    continue;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activitySpecIds;
    }
}
