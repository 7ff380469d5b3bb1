/*
 * Reads and writes the local customer_types table through the DatabaseWrapper handed out by
 * CacheManager: queries use getCache(), while save, setChecked and deleteAll use
 * getCacheAlternate() and are synchronized on the one shared instance. Several readers return ids
 * as a parenthesized, comma-separated string such as "(3, 7, 9)", ready to splice into an SQL IN
 * clause. The mapped variants narrow rows by the "mappedCustomerTypes" value from SettingsCache,
 * which is pasted into the SQL text as is. Every query closes its cursor in a finally block.
 * hasChanges compares two in-memory lists and never touches the database.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerType;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerTypeDao {

    private Context context;
    /**
     * Lazily created singleton; it keeps the Context passed to the first getInstance call for
     * every later query.
     */
    private static CustomerTypeDao instance;

    private CustomerTypeDao(Context context){
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; the context passed by
     * later calls is ignored once the instance exists.
     */
    public static synchronized CustomerTypeDao getInstance(Context context){
        if(instance == null){
            instance = new CustomerTypeDao(context);
        }
        return instance;
    }

    /**
     * The name is bound as a parameter, so quotes in it are harmless; returns null when no row
     * matches.
     */
    public Integer getIdByName(String name){
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        Integer id = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();
            final String CUSTOMER_TYPE_WHERE_CLAUSE = "name = ?";
            cursor = cache.query("customer_types", new String[]{"_id"}, CUSTOMER_TYPE_WHERE_CLAUSE, new String[]{name}, null, null, null);
            // The loop stops after the first row, so duplicate names yield whichever row the query
            // returns first.
            while (cursor.moveToNext()){
                id = cursor.getInt(0);
                break;
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return id;
    }
    /**
     * The int id is concatenated into the clause, so no quoting is needed; returns null when the
     * id is absent.
     */
    public String getNameById(int id) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        String name = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();
            String CUSTOMER_TYPE_WHERE_CLAUSE = "_id = " + id;
            cursor = cache.query("customer_types", new String[]{"name"}, CUSTOMER_TYPE_WHERE_CLAUSE, null, null, null, null);
            while (cursor.moveToNext()) {
                name = cursor.getString(0);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }
    /**
     * With includeCustomerTypeId == 0 the result holds at most the given id, for example "(5)";
     * any other value lists every other id. No matching rows gives "()".
     */
    public String getIdListExcluding(int customerTypeId, int includeCustomerTypeId){
        StringBuffer customerTypesIdsInStringBuffer = new StringBuffer("(");
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();
            String customerTypeWhereClause = null;
            // 0 selects only the given id, any other value selects all other ids
            if(includeCustomerTypeId==0){
                customerTypeWhereClause = "_id = " + customerTypeId;
            }else{
                customerTypeWhereClause = "_id != " + customerTypeId;
            }
            cursor = cache.query("customer_types", new String[]{"_id"}, customerTypeWhereClause, null, null, null, null);

            int customerTypesCount = cursor.getCount();
            int count = 0;
            while (cursor.moveToNext()) {
                customerTypesIdsInStringBuffer.append(cursor.getInt(0));
                // The separator is skipped only for the last row, judged by the cursor count: with
                // 3 rows, passes 0 and 1 append ", " and pass 2 does not, giving "(1, 2, 4)".
                if(count<customerTypesCount-1){
                    customerTypesIdsInStringBuffer.append(", ");
                }
                count++;
            }
            customerTypesIdsInStringBuffer.append(")");
        } finally {

            if (cursor != null) {

                cursor.close();

            }
        }
        return customerTypesIdsInStringBuffer.toString();
    }
    /**
     * When onlyMapped is false or the mapped setting is empty, the clause stays null and every id
     * in the table is listed.
     */
    public String getIdList(boolean onlyMapped) {
        StringBuffer customerTypesIdsInStringBuffer = new StringBuffer("(");
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();

            // The setting is inserted raw into IN (...), so it must already be a comma-separated
            // id list such as "3,7".
            String mappedCustomerTypesIds = SettingsCache.getInstance(context).getString("mappedCustomerTypes");
            String customerTypeWhereClause = null;
            if(onlyMapped && !TextUtils.isEmpty(mappedCustomerTypesIds)){
                customerTypeWhereClause =  "_id IN (" + mappedCustomerTypesIds + ")";
            }

            cursor = cache.query("customer_types", new String[]{"_id"}, customerTypeWhereClause, null, null, null, null);

            int customerTypesCount = cursor.getCount();
            int count = 0;
            while (cursor.moveToNext()) {
                customerTypesIdsInStringBuffer.append(cursor.getInt(0));
                if(count<customerTypesCount-1){
                    customerTypesIdsInStringBuffer.append(", ");
                }
                count++;
            }
            customerTypesIdsInStringBuffer.append(")");
        } finally {

            if (cursor != null) {

                cursor.close();

            }
        }
        return customerTypesIdsInStringBuffer.toString();
    }

    /**
     * Names come back sorted by the name column in SQLite's default collation, which is
     * case-sensitive, unlike getCustomerTypes.
     */
    public List<String> getNames() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        List<String> names = new ArrayList<String>();
        try {
            DatabaseWrapper cache = cacheManager.getCache();
            cursor = cache.query("customer_types", new String[]{"name"}, null, null, null, null, "name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }

    /**
     * Writes one row built from toContentValues(null) as a plain insert, with no update path.
     */
    public synchronized void save(CustomerType customerType) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCacheAlternate();
        cache.insert("customer_types", null, customerType.toContentValues(null));
    }

    public synchronized void setChecked(String name, boolean checked) {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCacheAlternate();
        ContentValues contentValues = new ContentValues();
        // The flag is stored as the text "true" or "false", which is what hasCheckedTypes and
        // getCheckedIdList match with checked = 'true'.
        contentValues.put("checked", String.valueOf(checked));
        cache.update("customer_types", contentValues, "name = ?", new String[]{name});
    }

    /**
     * Checks whether customer types have changed or not.
     *
     * @param oldCustomerTypes list of old customer types
     * @param newCustomerTypes list of received customer types
     * @return true if new customer types are received. False, otherwise
     */
    public boolean hasChanges(List<CustomerType> oldCustomerTypes, List<CustomerType> newCustomerTypes) {
        // Both null means no change; exactly one null (here or in the final else) counts as a
        // change.
        if (oldCustomerTypes == null && newCustomerTypes == null) {
            return false;
        } else if (oldCustomerTypes != null) {
            if (newCustomerTypes == null) {
                return true;
            } else {
                int size = oldCustomerTypes.size();
                // A size difference is a change without looking at the elements.
                if (size != newCustomerTypes.size()) {
                    return true;
                } else {
                    // Sorting copies leaves the caller's lists in their original order; sorting
                    // both by CustomerType's natural order lets pairs be compared by position, so
                    // the same types in a different order are no change.
                    List<CustomerType> oldTypesCopy = new ArrayList<>(oldCustomerTypes);
                    List<CustomerType> newTypesCopy = new ArrayList<>(newCustomerTypes);
                    Collections.sort(oldTypesCopy);
                    Collections.sort(newTypesCopy);
                    for (int i = 0; i < size; i++) {
                        CustomerType oldCustomerType = oldTypesCopy.get(i);
                        CustomerType newCustomerType = newTypesCopy.get(i);
                        // The first pair differing in id or name returns true; if every pair
                        // matches, the method falls through to false.
                        if (oldCustomerType.getCustomerTypeId() != newCustomerType.getCustomerTypeId()) {
                            return true;
                        }
                        if (!(oldCustomerType.getCustomerTypeName().equals(newCustomerType.getCustomerTypeName()))) {
                            return true;
                        }
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Returns null rather than an empty list when no rows match; rows are ordered
     * case-insensitively through UPPER(name).
     */
    public List<CustomerType> getCustomerTypes() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        List<CustomerType> customerTypes = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();

            String mappedCustomerTypesIds = SettingsCache.getInstance(context).getString("mappedCustomerTypes");
            String customerTypeWhereClause = "";
            // With an empty mapped setting the clause stays empty, so no mapped filter is added.
            if(!TextUtils.isEmpty(mappedCustomerTypesIds)){
                customerTypeWhereClause =  "_id IN (" + mappedCustomerTypesIds + ")";
            }

            cursor = cache.query("customer_types", EffortProvider.CustomerTypes.ALL_COLUMNS,
                    customerTypeWhereClause, null, null, null, "UPPER(name) ASC");
            // The list is allocated only when rows exist, and the loop adds only in that case, so
            // the null list is never dereferenced.
            if(cursor.getCount() > 0) {
                customerTypes = new ArrayList<>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                CustomerType customerType = new CustomerType();
                customerType.fillFromCursor(cursor);
                customerTypes.add(customerType);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return customerTypes;
    }

    /**
     * Removes every row; null clause and arguments match the whole table.
     */
    public synchronized void deleteAll() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        DatabaseWrapper cache = cacheManager.getCacheAlternate();
        cache.delete("customer_types", (String) null, (String[]) null);
    }

    /**
     * Shorthand for getIdList(true): mapped ids, or all ids when no mapping is set.
     */
    public String getMappedIdList() {
        return getIdList(true);
    }

    /**
     * Only existence matters, so the row count decides; the return inside try still runs the
     * finally that closes the cursor.
     */
    public boolean hasCheckedTypes() {
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();
            String customerTypeWhereClause =  "checked = 'true'";
            cursor = cache.query("customer_types", new String[]{"_id"}, customerTypeWhereClause, null, null, null, null);
            int customerTypesCount = cursor.getCount();
            if (customerTypesCount > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists ids that are checked and, when a mapping is set, also mapped; with none the result is
     * "()".
     */
    public String getCheckedIdList() {
        StringBuffer customerTypesIdsInStringBuffer = new StringBuffer("(");
        CacheManager cacheManager = CacheManager.getInstance(context);
        Cursor cursor = null;
        try {
            DatabaseWrapper cache = cacheManager.getCache();

            String mappedCustomerTypesIds = SettingsCache.getInstance(context).getString("mappedCustomerTypes");
            String mappedCondition = "";
            if (!TextUtils.isEmpty(mappedCustomerTypesIds)) {
                mappedCondition =  " AND _id IN (" + mappedCustomerTypesIds + ")";
            }

            // The mapped condition is appended with AND, so an empty mapping leaves only the
            // checked test.
            String customerTypeWhereClause =  "checked = 'true'" + mappedCondition;

            cursor = cache.query("customer_types", new String[]{"_id"}, customerTypeWhereClause, null, null, null, null);

            int customerTypesCount = cursor.getCount();
            int count = 0;
            while (cursor.moveToNext()) {
                customerTypesIdsInStringBuffer.append(cursor.getInt(0));
                if(count<customerTypesCount-1){
                    customerTypesIdsInStringBuffer.append(", ");
                }
                count++;
            }
            customerTypesIdsInStringBuffer.append(")");
        } finally {

            if (cursor != null) {

                cursor.close();

            }
        }
        return customerTypesIdsInStringBuffer.toString();
    }
}
