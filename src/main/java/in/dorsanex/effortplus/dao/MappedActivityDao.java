/*
 * Keeps a local table of which activities are mapped and builds SQL id lists from it to filter
 * form specs. getMappedActivityIds turns mapped rows into a quoted list, and getVisibleFormSpecIds
 * and getAvailableFormSpecs put that list into their own queries. getAvailableFormSpecs also
 * embeds the getVisibleFormSpecIds list, so one call runs several queries in a row. Both form spec
 * queries narrow by the check-in customer's type when a setting and a customer type exist. Reads
 * go through getCache and writes through getCacheAlternate, both from CacheManager.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.MappedActivity;

import java.util.HashMap;

public class MappedActivityDao {
    /**
     * One shared instance per process; the context passed on the first getInstance call is kept
     * for every later call.
     */
    private static MappedActivityDao instance;
    private Context context;

    private MappedActivityDao(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static synchronized MappedActivityDao getInstance(Context context) {
        if (instance == null) {
            instance = new MappedActivityDao(context);
        }
        return instance;
    }

    /**
     * Returns the mapped form spec unique ids as a quoted, comma separated list for use in an SQL IN clause.
     */
    public String getMappedActivityIds() {
        // The string is built from the cursor rows; with no mapped rows it is empty, so callers'
        // IN clauses get an empty list.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        StringBuilder ids = new StringBuilder();
        try {
            cursor = db.rawQuery("SELECT form_spec_unique_id"
                            + " FROM mapped_activities" +
                            " WHERE is_mapped = 'true'",
                    null);
            String prefix = "";
            while (cursor.moveToNext()) {
                // Stops at the first NULL id, so rows after a NULL are never appended.
                if (!cursor.isNull(0)) {
                    ids.append(prefix);
                    prefix = ",";
                    // sqlEscapeString wraps each id in single quotes and doubles any quote inside
                    // it, so ids a and b give 'a','b'.
                    ids.append(DatabaseUtils.sqlEscapeString(cursor.getString(0)));
                } else {
                    break;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids.toString();
    }

    /**
     * Synchronized so the isMapped check and the write that depends on it do not interleave with
     * another saveMapping on this shared instance.
     */
    public synchronized void saveMapping(MappedActivity mappedActivity) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = mappedActivity.toContentValues(null);
        // One row per activity: an existing activity_id row is updated in place, otherwise a new
        // row is inserted.
        if (isMapped(mappedActivity.getActivityId())) {
            db.update("mapped_activities", values, "activity_id = " + mappedActivity.getActivityId(), null);
        } else {
            db.insert("mapped_activities", null, values);
        }
    }

    public boolean isMapped(long activityId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(activity_id) AS count FROM " +
                    "mapped_activities WHERE " +
                    "activity_id = " + activityId, null);
            if (cursor != null && cursor.moveToNext()) {
                long count = cursor.getLong(0);
                // COUNT returns a single row, so any count of one or more means the activity has a
                // row, whether or not is_mapped is 'true'.
                return count > 0;
            } else {
                return false;
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public String getVisibleFormSpecIds() {
        DatabaseWrapper databaseWrapper = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        StringBuilder ids = new StringBuilder();
        try {
            // The flags are stored as text, so they are compared with 'true' and 'false' strings.
            // The form spec must also belong to a mapped activity, through the IN list.
            String sql = "SELECT form_specs._id"
                    + " FROM form_specs"
                    + " JOIN activity_specs" +
                    " ON form_spec_unique_id" +
                    " = form_specs.unique_id" +
                    " WHERE deleted != 'true'" +
                    " AND withdrawn = 'false'" +
                    " AND ( mapped_to_employee_group = 'false'" +
                    " OR visible_to_employee_group = 'true')" +
                    " AND unique_id IN (" + getMappedActivityIds() + ")";

            // The customer type filter is added only when a check-in customer id is stored and its
            // customer type string is non-empty; otherwise every matching spec is returned.
            Long checkInCustomerId = SettingsCache.getInstance(context).getLongOrNull("checkInCustomer");
            String customerTypeId = checkInCustomerId == null ? null
                    : CustomerRepository.getInstance(context).getCustomerTypeString(checkInCustomerId.longValue());
            String[] args = null;
            if(!TextUtils.isEmpty(customerTypeId)) {
                // Wrapping both sides in commas matches whole list items only: type 2 matches
                // ",1,2,3," but not ",12,". Specs with no customer_type_ids stay visible to every
                // type.
                sql = sql + " AND (( ',' || customer_type_ids || ',' ) LIKE '%,' || ? || ',%'" +
                        " OR customer_type_ids IS NULL)";
                // The type is bound as a parameter, and args stays null when the filter is not
                // added.
                args = new String[]{customerTypeId};
            }
            cursor = databaseWrapper.rawQuery(sql, args);
            String prefix = "";
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    ids.append(prefix);
                    prefix = ",";
                    // Ids are numeric _id values, so they are joined without quotes, for example
                    // 4,9,15.
                    ids.append(cursor.getString(0));
                } else {
                    break;
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return ids.toString();
    }

    public HashMap<Long ,String> getAvailableFormSpecs(long activityCheckInId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        HashMap<Long ,String> specHashMap = new HashMap<Long ,String>();
        try {
            // Like getVisibleFormSpecIds, but it also drops specs that already have a non-draft
            // form in this check-in. A NULL draft counts as submitted. Only forms whose spec is in
            // the visible list are excluded.
            String sql = "SELECT form_specs._id" +
                    ", form_specs.title" +
                    " FROM form_specs" +
                    " JOIN activity_specs" +
                    " ON form_spec_unique_id" +
                    " = form_specs.unique_id" +
                    " WHERE deleted != 'true'" +
                    " AND withdrawn = 'false'" +
                    " AND ( mapped_to_employee_group = 'false'" +
                    " OR visible_to_employee_group = 'true')" +
                    " AND unique_id IN (" + getMappedActivityIds() + ")" +
                    " AND form_specs._id NOT IN " +
                    "( SELECT form_spec_id" +
                    " from forms" +
                    " where checkin_id = " + activityCheckInId +
                    " AND (draft != 'true' OR draft IS NULL)" +
                    " AND form_spec_id IN (" + getVisibleFormSpecIds() + "))";

            Long checkInCustomerId = SettingsCache.getInstance(context).getLongOrNull("checkInCustomer");
            String customerTypeId = checkInCustomerId == null ? null
                    : CustomerRepository.getInstance(context).getCustomerTypeString(checkInCustomerId.longValue());

            String[] args = null;
            if(!TextUtils.isEmpty(customerTypeId)) {
                sql = sql + " AND (( ',' || customer_type_ids || ',' ) LIKE '%,' || ? || ',%'" +
                        " OR customer_type_ids IS NULL)";
                args = new String[]{customerTypeId};
            }
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    // Maps _id to title; if the join yields the same _id twice, the later title
                    // replaces the earlier one.
                    specHashMap.put(cursor.getLong(0),cursor.getString(1));
                }else {
                    break;
                }
            }
        }finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        // The map is empty, never null, when no spec matches.
        return specHashMap;
    }
}
