/*
 * Reads and maintains the customer_type_wise_check_in_configurations table, which gives a
 * visibility order for each customer field or form field per customer type. Lookups return the
 * first matching visibility_order and fall back to 0 when there is none, and a 0 order is what
 * hasVisibleConfigs treats as hidden.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.model.CustomerFieldConfig;

public class CustomerTypeConfigRepository {

    private static CustomerTypeConfigRepository instance;

    private Context context;

    private CustomerTypeConfigRepository(Context context) {
        this.context = context;
    }

    public static synchronized CustomerTypeConfigRepository getInstance(Context context) {
        if (instance == null)
            instance = new CustomerTypeConfigRepository(context);
        return instance;
    }

    /**
     * Returns the first matching row's visibility_order, or 0 when the type has no entry for the
     * field.
     */
    public Long getVisibilityOrderByField(int customerFieldId, long customerTypeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String query = "SELECT visibility_order " +
                "FROM customer_type_wise_check_in_configurations " +
                "WHERE customer_type_id = " + customerTypeId + " AND " +
                "customer_field_id = " + customerFieldId;

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    /**
     * Same lookup keyed by the form field's unique id, which is bound as a parameter.
     */
    public Long getVisibilityOrderByFormField(String supervisorFieldSpecId, long customerTypeId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String query = "SELECT visibility_order " +
                "FROM customer_type_wise_check_in_configurations " +
                "WHERE customer_type_id = " + customerTypeId + " AND " +
                "form_field_spec_unique_id = ?";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(supervisorFieldSpecId)});
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0L;
    }

    public synchronized void clearConfigs() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        SettingsCache settingsCache = SettingsCache.getInstance(context);
        // Database logging is switched on only for the log call so the deletion is recorded, then
        // set to "false" whatever its earlier value was.
        settingsCache.setString("dbLoggingEnabled", "true");

        EffortApplication.log("CustomerTypeWiseConfigs",
                "Deleting customer type configs");

        settingsCache.setString("dbLoggingEnabled", "false");

        // A null where clause removes every configuration for all customer types.
        db.delete("customer_type_wise_check_in_configurations", (String) null, (String[]) null);
    }

    /**
     * Each call adds a row; no existing row is checked or replaced.
     */
    public synchronized void saveConfig(CustomerFieldConfig config) {
        CacheManager.getInstance(context).getCacheAlternate()
                .insert("customer_type_wise_check_in_configurations", null, config.toContentValues(null));
    }

    public boolean hasVisibleConfigs(long customerTypeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        // Rows whose visibility_order is '0' do not count, and a NULL order fails the != test as
        // well.
        String query = "SELECT COUNT (id) AS COUNT " +
                "FROM customer_type_wise_check_in_configurations " +
                "WHERE customer_type_id = " + customerTypeId + " AND " +
                "visibility_order != " + "'0'";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0) > 0 ? true : false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
