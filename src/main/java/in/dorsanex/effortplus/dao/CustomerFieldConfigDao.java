/*
 * Caches the per-field customer configuration rows locally and answers whether a field spec is
 * flagged for the check-in summary. The table is rebuilt by calling deleteAll and then insert once
 * per row. The single shared instance keeps the Context from the first getInstance call. Writes
 * are synchronized and go through the cache's alternate handle, while the read uses the regular
 * handle without locking.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerFieldConfig;

public class CustomerFieldConfigDao {
    private static CustomerFieldConfigDao instance;
    private Context context;

    private CustomerFieldConfigDao(final Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton: only the Context passed on the first call is stored, and later arguments are
     * ignored.
     */
    public static synchronized CustomerFieldConfigDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerFieldConfigDao(context);
        }
        return instance;
    }

    /**
     * A null where clause removes every row, leaving an empty table for insert to refill.
     */
    public synchronized void deleteAll() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.delete("user_defined_customer_fields_configurations", null, null);
    }

    public synchronized void insert(CustomerFieldConfig customerFieldConfig) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.insert("user_defined_customer_fields_configurations", null, customerFieldConfig.toContentValues(null));
    }

    /**
     * Counts the matching rows instead of reading them, so any count above zero means the field is
     * shown on the check-in summary.
     */
    public boolean isVisibleOnCheckInSummary(final String fieldSpecUniqueId, final Long formTypeId) {
        Cursor cursor = null;
        DatabaseWrapper dataBase = CacheManager.getInstance(context).getCache();
        try {
            cursor = dataBase.rawQuery("SELECT COUNT(_id) AS count FROM user_defined_customer_fields_configurations"
                    + " WHERE field_spec_unique_id = ?"
                    + "  AND visibility_on_check_in_summary_field = 1"
                    , new String[]{String.valueOf(fieldSpecUniqueId)});
            // A COUNT query yields a single row, and the closing return of false covers a cursor
            // that has no row at all.
            if (cursor.moveToNext()) {
                int result = cursor.getInt(0);
                return result > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
