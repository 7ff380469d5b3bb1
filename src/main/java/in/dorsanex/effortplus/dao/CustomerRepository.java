package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.FetchAddressIntentService;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerSort;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Reads and writes the customers table and related lookups. Boolean columns hold the text 'true'
 * or 'false', and id lists travel as comma-separated strings.
 */
public class CustomerRepository {
    private static CustomerRepository instance;
    private Context context;
    private CustomerRepository(Context context) {
        this.context = context;
    }

    public static synchronized CustomerRepository getInstance(Context context) {
        // The first caller's context is kept for the life of the process; contexts passed later
        // are ignored.
        if(instance == null) {
            instance = new CustomerRepository(context);
        }
        return instance;
    }

    private String getSkeletonFieldUniqueId() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Picks the newest non-withdrawn form spec with purpose 4 (highest _id) and its field of
        // type 19. Returns null when there is no such field or its unique id is NULL.
        String sql = "select field_specs.unique_id from field_specs where field_specs.form_spec_id =  " +
                "(select form_specs._id from form_specs where form_specs.purpose = 4 and " +
                " form_specs.withdrawn = 'false' order by form_specs._id desc limit 1) and " +
                " field_specs.type = 19 and field_specs.skeleton_form_field_spec_id = " +
                EffortProvider.FieldSpecColumns.skeletonFormFieldSpecId;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql,null);
            if(cursor.moveToFirst()) {
                if(!cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public synchronized int saveCustomer(Customer customer, String whereCondition) {
        // Starts at 1, the result for a fresh insert. It also stays 1 when the insert was ignored
        // and no row matched by either id.
        int affected = 1;
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        // The local form id is resolved before the row is written, so the inserted or updated row
        // already links to its local form.
        if (customer.getLocalFormId() == null) {
            if (customer.getRemoteFormId() != null) {
                customer.setLocalFormId(FormDao.getInstance(context).getLocalIdFromRemoteId(customer.getRemoteFormId()));
            }
        }

        // Both times get the same instant on insert; the update path replaces them below.
        // local id 0 is how screens name a customer not stored yet
        if (customer.getLocalId() != null && customer.getLocalId() == 0L) customer.setLocalId(null);
        Date today = new Date();
        customer.setLocalCreationTime(today);
        customer.setLocalModificationTime(today);

        // With CONFLICT_IGNORE a blocked insert does not throw; it returns -1, and the code then
        // falls back to updating the existing row.
        long localId = db.insertWithConflict("customers", null, customer.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);

        // The update path also runs when the insert succeeded but produced a different _id than
        // the one the customer already carried. The row under the old _id is then updated as well.
        if (-1 == localId || (customer.getLocalId() != null && !AppUtils.areEqual(customer.getLocalId(), Long.valueOf(localId)))) {
            String whereClause = "";
            if (!TextUtils.isEmpty(whereCondition)) {
                // whereCondition is a timestamp. Only rows last modified before it are
                // overwritten, so a local edit made after that moment survives the save.
                whereClause = " AND local_modification_time < '" + whereCondition + "'";
            }
            // Matching by local id takes precedence; the remote id is used only when the local id
            // is absent or has no row.
            if (customer.getLocalId() != null && existsById(customer.getLocalId())) {
                Customer item = getCustomer(customer.getLocalId());
                customer.setLocalModificationTime(new Date());
                // Keeps the creation time of the stored row so an update never moves a customer in
                // lists ordered by local_creation_time.
                customer.setLocalCreationTime(item.getLocalCreationTime());
                affected = db.update("customers", customer.toContentValues(null), "_id = " + customer.getLocalId() + whereClause, null);

            } else if (customer.getRemoteId() != null && existsRemote(customer.getRemoteId())) {
                Customer item = getCustomerByRemoteId(customer.getRemoteId());
                customer.setLocalModificationTime(new Date());
                customer.setLocalCreationTime(item.getLocalCreationTime());
                affected = db.update("customers", customer.toContentValues(null), "remote_id = " + customer.getRemoteId() + whereClause, null);
            }
        } else {
            customer.setLocalId(Long.valueOf(localId));
        }
        return affected;
    }

    public Long getRemoteIdByLocalId(DatabaseWrapper db, Long localId) {
        Cursor cursor = null;
        try {
            String selectSql = "SELECT remote_id FROM customers WHERE _id = " + localId;
            cursor = db.rawQuery(selectSql, null);
            // Returns null both when no row exists and when remote_id is NULL.
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Long getLocalIdByRemoteId(Long remoteId) {
        return findLocalIdByRemoteId(remoteId, CacheManager.getInstance(context).getCache());
    }

    public Long findLocalIdByRemoteId(Long remoteId, DatabaseWrapper db) {
        Cursor cursor = null;
        try {
            String selectSql = "SELECT _id FROM customers WHERE remote_id = " + remoteId;
            cursor = db.rawQuery(selectSql, null);
            // When several rows share the remote id, the first one returned is used.
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getCheckedOutCustomerIds(int sortBySpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> allIds = new ArrayList<>();
        Cursor cur = null;
        final Calendar calendar = Calendar.getInstance();
        String fromdate = null;
        String todate = null;
        // sortBySpecId picks the period: 1 is today, 3 the current week, 4 the current month. Any
        // other value leaves both bounds unset.
        if (1 == sortBySpecId) {
            fromdate = DateUtils2.formatDate(AppUtils.getTodayStart());
            todate = DateUtils2.formatDate(AppUtils.getTodayEnd());
        } else if (2 == sortBySpecId) {
            org.joda.time.LocalDateTime date = new org.joda.time.LocalDateTime();
            fromdate = date.withDayOfWeek(1).withTime(0, 0, 0, 0).toString("yyyy-MM-dd HH:mm:ss");
            todate = date.withDayOfWeek(7).withTime(23, 59, 59, 0).toString("yyyy-MM-dd HH:mm:ss");
        } else if (3 == sortBySpecId) {
            calendar.setTime(new Date());
            fromdate = AppUtils.getWeekStartString(calendar);
            calendar.setTime(new Date());
            todate = AppUtils.getWeekEndString(calendar);
        } else if (4 == sortBySpecId) {
            calendar.setTime(new Date());
            fromdate = AppUtils.getMonthStartString(calendar);
            calendar.setTime(new Date());
            todate = AppUtils.getMonthEndString(calendar);
        }
        // The bounds are compared as text. This ordering only works while both sides use the same
        // fixed-width "yyyy-MM-dd HH:mm:ss" layout.
        String sqlBetweenDate = "'" + fromdate + "' <= check_in_check_out_locations.check_in_time AND check_in_check_out_locations.check_in_time <= '" + todate + "'";
        try {
            String sqlcheckoutId = "SELECT customers._id,check_in_check_out_locations._id" +
                    " FROM customers" +
                    " JOIN check_in_check_out_locations ON customers._id = check_in_check_out_locations.local_customer_id" +
                    " WHERE " + sqlBetweenDate +
                    " AND check_in_check_out_locations.check_out_time IS NOT NULL " +
                    " GROUP BY customers._id" +
                    " ORDER BY check_in_check_out_locations._id DESC ";
            cur = db.rawQuery(sqlcheckoutId, null);
            while (cur.moveToNext()) {
                allIds.add(cur.getLong(0));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // Returns a comma-separated id list such as "3,7,12", or "" when no customer qualifies.
        String allcheckoutIds = "";
        if (allIds.size() > 0) {
            allcheckoutIds = TextUtils.join(",", allIds);
        }
        return allcheckoutIds;
    }

    // Doubles single quotes so that a value can be placed inside a quoted SQL literal.
    private static String escapeSqlValue(String value) {
        // Example: it's becomes it''s, which SQLite reads back as it's inside '...'.
        return value.replace("'", "''");
    }

    /**
     * Returns null for a null customer and "" when no search field is set. The result is meant to
     * be placed after WHERE.
     */
    public String buildSearchWhereClause(Customer customer) {

        if (customer == null) {
            return null;
        }
        // Every non-empty field adds one condition joined with AND. The first condition has no
        // leading AND because whereClause is still empty.
        String whereClause = "";
        final String AND = " AND ";

        boolean fullTextSearch = SettingsCache.getInstance(context).getBoolean("fullTextCustomerSearch", false);

        if (!TextUtils.isEmpty(customer.getName())) {
            // With fullTextCustomerSearch each given field must match exactly. Otherwise it may
            // appear anywhere in the column. SQLite LIKE ignores ASCII case and = does not, so the
            // two modes also differ in case handling.
            if (fullTextSearch) {
                whereClause += "name = '" + escapeSqlValue(customer.getName()) + "' ";
            } else {
                whereClause += "name LIKE '%" + escapeSqlValue(customer.getName()) + "%' ";
            }
        }
        if (customer.getCustomerTypeId() != null) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "customer_type_id = " + customer.getCustomerTypeId() + " ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "customer_type_id LIKE '%" + customer.getCustomerTypeId() + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getPhone())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "phone = '" + escapeSqlValue(customer.getPhone()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "phone LIKE '%" + escapeSqlValue(customer.getPhone()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getStreet())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "street = '" + escapeSqlValue(customer.getStreet()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "street LIKE '%" + escapeSqlValue(customer.getStreet()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getArea())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "area = '" + escapeSqlValue(customer.getArea()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "area LIKE '%" + escapeSqlValue(customer.getArea()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getCity())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "city = '" + escapeSqlValue(customer.getCity()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "city LIKE '%" + escapeSqlValue(customer.getCity()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getState())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "state = '" + escapeSqlValue(customer.getState()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "state LIKE '%" + escapeSqlValue(customer.getState()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getDistrict())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "district = '" + escapeSqlValue(customer.getDistrict()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "district LIKE '%" + escapeSqlValue(customer.getDistrict()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getCountry())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "country = '" + escapeSqlValue(customer.getCountry()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "country LIKE '%" + escapeSqlValue(customer.getCountry()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getPinCode())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pin_code = '" + escapeSqlValue(customer.getPinCode()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pin_code LIKE '%" + escapeSqlValue(customer.getPinCode()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getLandmark())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "landmark = '" + escapeSqlValue(customer.getLandmark()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "landmark LIKE '%" + escapeSqlValue(customer.getLandmark()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getPcFirstName())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_first_name = '" + escapeSqlValue(customer.getPcFirstName()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_first_name LIKE '%" + escapeSqlValue(customer.getPcFirstName()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getPcLastName())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_last_name = '" + escapeSqlValue(customer.getPcLastName()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_last_name LIKE '%" + escapeSqlValue(customer.getPcLastName()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getPcTitle())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_title = '" + escapeSqlValue(customer.getPcTitle()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_title LIKE '%" + escapeSqlValue(customer.getPcTitle()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getPcPhone())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_phone = '" + escapeSqlValue(customer.getPcPhone()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_phone LIKE '%" + escapeSqlValue(customer.getPcPhone()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getPcEmail())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_email = '" + escapeSqlValue(customer.getPcEmail()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "pc_email LIKE '%" + escapeSqlValue(customer.getPcEmail()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getScFirstName())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_first_name = '" + escapeSqlValue(customer.getScFirstName()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_first_name LIKE '%" + escapeSqlValue(customer.getScFirstName()) + "%' ";
            }
        }
        if (!TextUtils.isEmpty(customer.getScLastName())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_last_name = '" + escapeSqlValue(customer.getScLastName()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_last_name LIKE '%" + escapeSqlValue(customer.getScLastName()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getScTitle())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_title = '" + escapeSqlValue(customer.getScTitle()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_title LIKE '%" + escapeSqlValue(customer.getScTitle()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getScPhone())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_phone = '" + escapeSqlValue(customer.getScPhone()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_phone LIKE '%" + escapeSqlValue(customer.getScPhone()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getScEmail())) {
            if (fullTextSearch) {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_email = '" + escapeSqlValue(customer.getScEmail()) + "' ";
            } else {
                whereClause += (!TextUtils.isEmpty(whereClause) ? AND : "") + "sc_email LIKE '%" + escapeSqlValue(customer.getScEmail()) + "%' ";
            }
        }

        if (!TextUtils.isEmpty(customer.getCustomerNo())) {
            if (fullTextSearch) {
                whereClause += (TextUtils.isEmpty(whereClause) ? "" : AND) + "customerNo = '" + escapeSqlValue(customer.getCustomerNo()) + "' ";
            } else {
                whereClause += (TextUtils.isEmpty(whereClause) ? "" : AND) + "customerNo LIKE '%" + escapeSqlValue(customer.getCustomerNo()) + "%' ";
            }
        }
        return whereClause;
    }

    /**
     * Returns local ids ordered by creation time, or null when nothing matches.
     */
    public List<Long> getFilteredCustomerIds(final int customer_id, final int forMapFlag) {
        // customer_id is the selected customer type; 0 means none is selected.
        boolean isAnyCustomerSelected = customer_id != 0;

        SettingsCache cache = SettingsCache.getInstance(context);
        CustomerTagRepository customerTagRepository = CustomerTagRepository.getInstance(context);
        CustomerTypeDao customerTypeDao = CustomerTypeDao.getInstance(context);

        // Hides customers locked by other employees. The tag branch below does not add this
        // clause.
        String notLockedAndLockedByMeClause = " AND ((locked IS NULL OR locked = 'false') OR " +
                "(locked = 'true' AND locked_by = " + cache.getLongOrNull("employeeId") + "))";
        boolean autoFilterCustomersBasedOnTags = cache.getBoolean("autoFilterCustomersBasedOnTags", false);
        boolean isTagsFilterSet = cache.getBoolean("tag_filter", false);

        List<Long> allIds = null;
        Cursor cursor = null;

        String customerTagIds = isTagsFilterSet ? customerTagRepository.getSelectedTagIds() : null;

        boolean isCustomerTypeFilterChecked = AppUtils.isCustomerTypeFilterEnabled(context);

        boolean showUncategorizedCustomers = cache.getBoolean("showUncategoryCustomers", true);

        String query;

        // With the tag filter on, the result is limited to customers carrying the selected tags.
        if (isTagsFilterSet) {
            String customerIdsWithTags = customerTagRepository.getCustomerIdsForTags(customerTagIds);
            // In map mode (forMapFlag 1) customers without a type are also included when a type is
            // selected.
            String includeNullOptionForCustomerType = forMapFlag == 1 ? " OR customer_type_id IS NULL " : "";
            String customerTypeClause;
            if (isAnyCustomerSelected) {
                customerTypeClause = "customer_type_id IN " + customerTypeDao.getIdListExcluding(customer_id, forMapFlag)
                        + includeNullOptionForCustomerType;
            } else {
                customerTypeClause = (showUncategorizedCustomers ? "customer_type_id IS NULL OR " : "") + "customer_type_id"
                        + (isCustomerTypeFilterChecked ? " IN " + customerTypeDao.getCheckedIdList()
                        : " IS NULL OR customer_type_id IN " + customerTypeDao.getMappedIdList());
            }
            query = "deleted = 'false' AND (" + customerTypeClause + ") AND _id IN " + customerIdsWithTags;
        } else {
            String customerUpdateFilterIds = "(" + (autoFilterCustomersBasedOnTags
                    ? customerTagRepository.getCustomerIdsFiltered(null, Calendar.getInstance(), false) : "") + ")";

            String includeNullOptionForCustomerType = forMapFlag == 1 ? " OR customer_type_id IS NULL " : "";
            String customerTypeClause;
            if (isAnyCustomerSelected) {
                customerTypeClause = "customer_type_id IN " + customerTypeDao.getIdListExcluding(customer_id, forMapFlag)
                        + includeNullOptionForCustomerType;
            } else {
                customerTypeClause = (showUncategorizedCustomers ? "customer_type_id IS NULL OR " : "") + "customer_type_id"
                        + (isCustomerTypeFilterChecked ? " IN " + customerTypeDao.getCheckedIdList()
                        : " IS NULL OR customer_type_id IN " + customerTypeDao.getMappedIdList());
            }
            query = "(deleted = 'false'" + notLockedAndLockedByMeClause + " AND ((" + customerTypeClause
                    + (autoFilterCustomersBasedOnTags ? " AND _id IN " + customerUpdateFilterIds : "") + ")))";
        }

        Long showCustomerOnMap = cache.getLong("showCustomersMapped", 0L);
        boolean sendOfflineMode = cache.getBoolean("mapCustomerToEmp", false);
        String mappedCustomersIds = AppUtils.getMappedCustomerIds(context);
        String scope = cache.getString("customerMappingVia", "1");
        String mappedTerritoryIds = cache.getString("mappedTerritories");
        // Any scope other than "1" with no mapped territories falls back to the default mapping,
        // whatever showCustomersMapped holds.
        if (!"1".equalsIgnoreCase(scope) && TextUtils.isEmpty(mappedTerritoryIds)) {
            showCustomerOnMap = EffortProvider.MqttStatus.defaultMapping;
        }
        String filterCustomers = sendOfflineMode ? "remote_id IS NULL OR " : " ";

        String selection = query;
        // With a mapped list, or in noMapping mode, only mapped ids and favourites remain. In
        // offline mode, customers not yet synced also stay visible.
        if (!TextUtils.isEmpty(mappedCustomersIds) || AppUtils.areEqual(EffortProvider.MqttStatus.noMapping, showCustomerOnMap)) {
            selection += " AND ((" + filterCustomers + "_id IN (" + mappedCustomersIds + ") OR favorite = 'true'))";
        } else {
            // The extra condition matches every row, so this branch adds no restriction.
            selection += "" + (sendOfflineMode ? " AND (remote_id IS NULL OR remote_id IS NOT NULL)" : "");
        }

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("customers", new String[]{"_id"},
                    selection, null, null, null, "local_creation_time");
            int count = cursor.getCount();
            if (0 < count) {
                allIds = new ArrayList<>(count);
            }

            while (cursor.moveToNext()) {
                allIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return allIds;
    }

    public List<Customer> getUnsyncedCustomers(String whereCondition) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Customer> customers = null;
        try {
            String remoteIdEmptyWhereClause = "remote_id IS NULL ";
            // whereCondition is an inclusive upper bound on creation time. Null means every
            // unsynced row. Returns null when none match.
            String additionalWhereClause = whereCondition != null ? " AND local_creation_time <= '" + whereCondition + "'" : "";
            cursor = db.query("customers", EffortProvider.CustomerColumns.projection,
                    remoteIdEmptyWhereClause + additionalWhereClause, null, null, null,
                    "local_creation_time");
            int count = cursor.getCount();
            if (0 < count) {
                customers = new ArrayList<>(count);
            }
            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.loadFromCursor(cursor);
                customers.add(customer);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customers;
    }

    public List<Customer> getCustomersByIdsSortedBy(String ids, String sortField) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Customer> customers = new ArrayList<>();
        try {
            // Only customers with both coordinates are returned. sortField is placed into ORDER BY
            // as is and must be a column name. Returns an empty list, not null.
            String remoteIdEmptyWhereClause = "_id IN (" + ids + ")" +
                    " AND latitude IS NOT NULL" +
                    " AND longitude IS NOT NULL";
            cursor = db.query("customers", EffortProvider.CustomerColumns.projection,
                    remoteIdEmptyWhereClause, null, null, null,
                    sortField + " " + "ASC");
            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.loadFromCursor(cursor);
                customers.add(customer);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customers;
    }

    /**
     * Returns remote_id values, not local ids, or null when none match.
     */
    public List<Long> getSyncedCustomerIds(boolean favorites){
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> customers = null;
        try {
            String whereClause = "remote_id IS NOT NULL AND deleted = 'false'";
            if(favorites) {
                whereClause += " AND favorite = 'true'";
            }
            String[] columns = new String[]{"remote_id"};
            cursor = db.query("customers", columns,
                    whereClause,
                    null, null, null,
                    "local_creation_time");
            int count = cursor.getCount();
            if (0 < count) {
                customers = new ArrayList<>(count);
            }

            while (cursor.moveToNext()) {
                customers.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return customers;
    }

    public synchronized void updateDistance(float distance, long customerId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String updateSql = "UPDATE customers SET distance = " + distance +
                " WHERE _id = " + customerId;
        db.execSql(updateSql);
    }

    public synchronized void updateRemoteId(long localId, long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // Receiving a remote id also clears the dirty flag, since the server now holds this
        // version.
        String updateSql = "UPDATE customers SET remote_id = " + remoteId +
                ", dirty = 'false'" +
                " WHERE _id = " + localId;
        db.execSql(updateSql);
    }

    public void deleteCustomer(long localId, String remarks) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Long remoteId = getRemoteId(localId);
        // Rows never synced (remote_id NULL or 0) are never hard-deleted here.
        if (remoteId == null) {
            return;
        } else if (remoteId == 0) {
            return;
        }
        int count = db.delete("customers", "_id = ?"
                , new String[]{String.valueOf(localId)});
        // A deletion is logged only when a row was actually removed.
        if(count > 0) {
            AppUtils.logDeletion(context, "Customer Deletion", localId, remoteId, remarks);
        }
    }

    public synchronized void setLocked(long localId, boolean locked) {
        // This writes the in_use column; the locked and locked_by columns are set by lockCustomer.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        setInUseById(db, localId, locked);
    }

    public synchronized void lockCustomer(long localId, boolean locked, long lockedBy) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = new ContentValues();
        // Booleans are stored as the text 'true' or 'false', matching the string comparisons used
        // in queries.
        contentValues.put("locked", "" + locked);
        contentValues.put("locked_by", "" + lockedBy);
        // Marks the row dirty so the lock change is included in the next dirty sync.
        contentValues.put("dirty", "" + true);
        AppUtils.putValue(contentValues, "local_modification_time", new Date());
        AppUtils.putValue(contentValues, "lock_modification_time", new Date());

        db.update("customers", contentValues, "_id = " + localId ,null);
    }

    public void updateDistances(Location location) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // All distance updates run inside one transaction opened on the cache database.
        db.beginTransaction();

        Cursor customerCursor = null;
        SettingsCache cache = SettingsCache.getInstance(context);
        float distance[] = new float[1];
        double myLatitude = -1;
        double myLongitude = -1;

        if (location == null) {
            String lastknownLatitude = cache.getString("lastknownLatitude");
            String lastknownLongitude = cache.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(lastknownLatitude) && !TextUtils.isEmpty(lastknownLongitude)) {
                myLatitude = Double.parseDouble(lastknownLatitude);
                myLongitude = Double.parseDouble(lastknownLongitude);
            }
        } else {
            myLatitude = location.getLatitude();
            myLongitude = location.getLongitude();
        }

        // No usable position: close the transaction without touching distances
        if (myLatitude == -1 || myLongitude == -1) {
            // The transaction was already begun above, so even the early return has to close it.
            db.setTransactionSuccessful();
            db.endTransaction();
            return;
        }

        try {
            customerCursor = db.query("customers", EffortProvider.CustomerColumns.projection,
                    "latitude IS NOT NULL AND longitude IS NOT NULL",
                    null, null, null, "local_creation_time");

            while (customerCursor.moveToNext()) {
                Customer customer = new Customer();
                customer.loadFromCursor(customerCursor);
                // distanceBetween writes the result in metres into distance[0]. The one-element
                // array is reused for every customer.
                android.location.Location.distanceBetween(myLatitude, myLongitude, customer.getLatitude(), customer.getLongitude(), distance);
                updateDistance(distance[0], customer.getLocalId());
            }
            db.setTransactionSuccessful();
        } finally {
            if (customerCursor != null) {
                customerCursor.close();
            }
            db.endTransaction();
        }
    }

    public void updateDistanceForCustomer(Location location,Long customerId){
        // Needs a live location; unlike updateDistances there is no fallback to the cached
        // coordinates.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache.getInstance(context);
        Cursor customerCursor = null;
        float distance[] = new float[1];
        double myLatitude;
        double myLongitude;
        if (location == null) {
            return;
        } else {
            myLatitude = location.getLatitude();
            myLongitude = location.getLongitude();
        }

        try {
            customerCursor = db.query("customers", EffortProvider.CustomerColumns.projection,
                    "latitude IS NOT NULL AND longitude IS NOT NULL AND _id = " + customerId,
                    null, null, null, "local_creation_time");

            while (customerCursor.moveToNext()) {
                Customer customer = new Customer();
                customer.loadFromCursor(customerCursor);
                android.location.Location.distanceBetween(myLatitude, myLongitude, customer.getLatitude(), customer.getLongitude(), distance);
                updateDistance(distance[0], customer.getLocalId());
            }
        } finally {
            if (customerCursor != null) {
                customerCursor.close();
            }
        }
    }

    public void markVisited(CustomerSort customerSortOrder) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String checkedOutCustomerIds = "";
        if (customerSortOrder != null) {
            checkedOutCustomerIds = getCheckedOutCustomerIds(customerSortOrder.getPeriod());
        }
        // The id list may be empty, which puts an empty IN() list into the SQL. SQLite accepts
        // that: this update then touches no row, and the reset below clears visited on every
        // customer.
        db.execSql("UPDATE customers SET visited = 'true' WHERE _id IN(" + checkedOutCustomerIds + ")");

        if (customerSortOrder != null && customerSortOrder.getAutoReset() != null) {
            if (customerSortOrder.getAutoReset()) {
                db.execSql("UPDATE customers SET visited = 'false' WHERE _id NOT IN(" + checkedOutCustomerIds + ")");
            }
        }
    }

    public synchronized void setInUseById(DatabaseWrapper db, long customerId, boolean inUse) {
        // customerIds in setInUseByIds is a comma-separated list of local ids.
        String updateSql = "UPDATE customers SET in_use = '" + inUse + "'" +
                " WHERE _id = " + customerId;
        db.execSql(updateSql);
    }
    public synchronized void setInUseByIds(DatabaseWrapper db, String customerIds, boolean inUse) {
        String updateSql = "UPDATE customers SET in_use = '" + inUse + "'" +
                " WHERE _id IN (" + customerIds + ")";

        db.execSql(updateSql);
    }

    /**
     * Rows are matched by remote id, so unsynced customers are not updated.
     */
    public synchronized void updateLocalFormId(Long formID, Long remoteId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues contentValues = new ContentValues();
        AppUtils.putValue(contentValues, "local_form_id", formID);
        db.update("customers", contentValues, "remote_id = " + remoteId, null);
    }

    public synchronized void setInUseByIds(String customerIds, boolean inUse) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        setInUseByIds(db, customerIds, inUse);
    }

    public synchronized void setDirty(boolean dirty, long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String updateSql = "UPDATE customers SET dirty = '" + dirty + "'" +
                " WHERE remote_id = " + remoteId;
        db.execSql(updateSql);
    }

    public boolean hasFavorites() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectSql = "SELECT COUNT(_id) " +
                    "FROM customers" +
                    " WHERE favorite = 'true' AND " +
                    "deleted = 'false'";

            cursor = db.rawQuery(selectSql, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsById(long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectSql = "SELECT COUNT(_id) AS count " +
                    "FROM customers" +
                    " WHERE _id = " + localId;

            cursor = db.rawQuery(selectSql, null);
            // COUNT always yields exactly one row, so moveToNext succeeds even when no customer
            // matches.
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsWithCustomerType(long localId,int configuredCustomerType) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectSql = "SELECT COUNT(_id) AS count " +
                    "FROM customers" +
                    " WHERE _id = " + localId +
                    " AND customer_type_id = " + configuredCustomerType;

            cursor = db.rawQuery(selectSql, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each fieldType maps to one customer column. The value is passed as a bound argument, so it
     * needs no escaping.
     */
    public boolean isDuplicate(String localValue, Integer fieldType, Long customerId) {

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        String sql = "";
        String[] selectionArgs = new String[]{localValue};

        if (AppUtils.areEqual(Integer.valueOf(1), fieldType)) {
            sql = "name = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(3))) {
            sql = "phone = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(15))) {
            sql = "pc_email" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(20))) {
            sql = "sc_email" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(4))) {
            // Type 4 expects "latitude,longitude", for example "12.9,77.6", which becomes the two
            // arguments "12.9" and "77.6".
            String[] parts = localValue.split(",");
            selectionArgs = new String[]{parts[0].trim(), parts[1].trim()};
            if (parts == null || parts.length <= 1)
                sql = "";
            else
                sql = "latitude" + " = ? AND " + "longitude" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(5))) {
            sql = "street" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(6))) {
            sql = "area" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(7))) {
            sql = "city" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(8))) {
            sql = "landmark" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(9))) {
            sql = "state" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(10))) {
            sql = "country" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(11))) {
            sql = "pin_code" + " = ?";
        }
        else if (AppUtils.areEqual(fieldType, Integer.valueOf(22))) {
            sql = "district" + " = ?";
        }
        else if (AppUtils.areEqual(fieldType, Integer.valueOf(12))) {
            sql = "pc_first_name" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(13))) {
            sql = "pc_last_name" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(14))) {
            sql = "pc_title" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(16))) {
            sql = "pc_phone" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(17))) {
            sql = "sc_first_name" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(18))) {
            sql = "sc_last_name" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(19))) {
            sql = "sc_title" + " = ?";
        } else if (AppUtils.areEqual(fieldType, Integer.valueOf(21))) {
            sql = "sc_phone" + " = ?";
        }

        String selectSql = "SELECT COUNT(_id) AS count " +
                "FROM customers" +
                " WHERE " + sql + " AND _id != " + customerId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectSql, selectionArgs);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no row has this local id.
     */
    public Customer getCustomerById(DatabaseWrapper db, Long localId) {
        Cursor cursor = null;
        Customer customer = null;
        try {
            cursor = db.query("customers", EffortProvider.CustomerColumns.projection,
                    "_id = " + localId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                customer = new Customer();
                customer.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customer;
    }

    public Long getRemoteId(Long localId) {
        return getRemoteIdByLocalId(CacheManager.getInstance(context).getCache(), localId);
    }

    /**
     * Joins every non-empty field with ", " in a fixed order, including name, phone and contact
     * details. Name "A" and city "B" give "A, B"; all empty gives "".
     */
    public String buildAddressString(Customer customer) {
        if (customer == null) {
            return null;
        }
        String address = "";
        if (!TextUtils.isEmpty(customer.getName())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getName();
            } else {
                address = customer.getName();
            }
        }
        if (!TextUtils.isEmpty(customer.getPhone())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getPhone();
            } else {
                address = customer.getPhone();
            }
        }
        if (!TextUtils.isEmpty(customer.getStreet())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getStreet();
            } else {
                address = customer.getStreet();
            }
        }
        if (!TextUtils.isEmpty(customer.getArea())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getArea();
            } else {
                address = customer.getArea();
            }
        }
        if (!TextUtils.isEmpty(customer.getCity())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getCity();
            } else {
                address = customer.getCity();
            }
        }
        if (!TextUtils.isEmpty(customer.getState())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getState();
            } else {
                address = customer.getState();
            }
        }
        if (!TextUtils.isEmpty(customer.getDistrict())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getDistrict();
            } else {
                address = customer.getDistrict();
            }
        }
        if (!TextUtils.isEmpty(customer.getCountry())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getCountry();
            } else {
                address = customer.getCountry();
            }
        }
        if (!TextUtils.isEmpty(customer.getPinCode())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getPinCode();
            } else {
                address = customer.getPinCode();
            }
        }
        if (!TextUtils.isEmpty(customer.getLandmark())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getLandmark();
            } else {
                address = customer.getLandmark();
            }
        }

        if (!TextUtils.isEmpty(customer.getPcFirstName())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getPcFirstName();
            } else {
                address = customer.getPcFirstName();
            }
        }

        if (!TextUtils.isEmpty(customer.getPcLastName())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getPcLastName();
            } else {
                address = customer.getPcLastName();
            }
        }
        if (!TextUtils.isEmpty(customer.getPcTitle())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getPcTitle();
            } else {
                address = customer.getPcTitle();
            }
        }
        if (!TextUtils.isEmpty(customer.getPcPhone())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getPcPhone();
            } else {
                address = customer.getPcPhone();
            }
        }
        if (!TextUtils.isEmpty(customer.getPcEmail())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getPcEmail();
            } else {
                address = customer.getPcEmail();
            }
        }
        if (!TextUtils.isEmpty(customer.getScFirstName())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getScFirstName();
            } else {
                address = customer.getScFirstName();
            }
        }
        if (!TextUtils.isEmpty(customer.getScLastName())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getScLastName();
            } else {
                address = customer.getScLastName();
            }
        }
        if (!TextUtils.isEmpty(customer.getScTitle())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getScTitle();
            } else {
                address = customer.getScTitle();
            }
        }
        if (!TextUtils.isEmpty(customer.getScPhone())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getScPhone();
            } else {
                address = customer.getScPhone();
            }
        }

        if (!TextUtils.isEmpty(customer.getScEmail())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getScEmail();
            } else {
                address = customer.getScEmail();
            }
        }
        if (!TextUtils.isEmpty(customer.getCustomerNo())) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", " + customer.getCustomerNo();
            } else {
                address = customer.getCustomerNo();
            }
        }

        return address;
    }

    public List<Customer> getDirtyCustomers(String chunkTimestamp) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Customer> customers = null;
        try {
            // Only synced rows with unsent changes, modified at or before chunkTimestamp. Returns
            // null when none match.
            cursor = db.query("customers", EffortProvider.CustomerColumns.projection,
                    "remote_id IS NOT NULL AND " +
                    "dirty = 'true' AND" +
                            " local_modification_time <= '" + chunkTimestamp + "'",
                    null, null, null,
                    "local_creation_time");
            int count = cursor.getCount();
            if (0 < count) {
                customers = new ArrayList<>(count);
            }
            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.loadFromCursor(cursor);
                customers.add(customer);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customers;
    }

    public void refreshDistancesAndAddresses(Location newLocation) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache cache = SettingsCache.getInstance(context);

        Cursor customerCursor = null;
        float distance[] = new float[1];
        // With no location and no cached coordinates both stay 0, and every customer goes to the
        // geocoding path.
        double myLatitude = 0;
        double myLongitude = 0;

        if (newLocation == null) {
            String lastknownLatitude = cache.getString("lastknownLatitude");
            String lastknownLongitude = cache.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(lastknownLatitude) && !TextUtils.isEmpty(lastknownLongitude)) {
                myLatitude = Double.parseDouble(lastknownLatitude);
                myLongitude = Double.parseDouble(lastknownLongitude);
            }
        } else {
            myLatitude = newLocation.getLatitude();
            myLongitude = newLocation.getLongitude();
        }

        try {
            customerCursor = db.query("customers", EffortProvider.CustomerColumns.projection,
                    null, null, null, null, "local_creation_time");

            while (customerCursor.moveToNext()) {
                Customer customer = new Customer();
                customer.loadFromCursor(customerCursor);
                // Here 0, not -1, is the sentinel for an unknown position. A customer without a
                // stored latitude is geocoded rather than measured.
                if (customer.getLatitude() == null || myLatitude == 0) {
                    // Without coordinates, resolve the customer's address in the background instead
                    CustomerRepository customerIdMapper = new CustomerRepository(context);
                    Customer fetchedCustomer = customerIdMapper.getCustomer(customer.getLocalId());
                    List<String> addressList = new ArrayList<>();
                    if (null != fetchedCustomer) {
                        // Only null parts are skipped. An empty string still adds a part and an
                        // extra ", " separator.
                        if(null != fetchedCustomer.getArea()) {
                            addressList.add(fetchedCustomer.getArea());
                        }
                        if(null != fetchedCustomer.getCity()) {
                            addressList.add(fetchedCustomer.getCity());
                        }
                        if(null != fetchedCustomer.getState()) {
                            addressList.add(fetchedCustomer.getState());
                        }
                        if(null != fetchedCustomer.getCountry()) {
                            addressList.add(fetchedCustomer.getCountry());
                        }
                        if(null != fetchedCustomer.getPinCode()) {
                            addressList.add(fetchedCustomer.getPinCode());
                        }
                        String address = TextUtils.join(", ", addressList);
                        // The service is started only when at least one address part was present;
                        // an empty join gives "".
                        if (!(address.equals("") && address != null)) {
                            // newLocation may be null here when the position came from the cached
                            // coordinates.
                            Intent intent = FetchAddressIntentService.createIntentWithLocation(context, address, customer.getLocalId(),
                                    newLocation);
                            intent.setAction("updateCustomerDistance");
                            context.startService(intent);
                        }
                    }
                } else {
                    Location.distanceBetween(myLatitude, myLongitude,
                            customer.getLatitude(), customer.getLongitude(), distance);
                    updateDistance(distance[0], customer.getLocalId());
                }
            }
        } finally {
            if (customerCursor != null) {
                customerCursor.close();
            }
        }
    }

    public void deleteStaleCustomers(String customerIds, String remarks) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Date today = new Date();
        long millis = today.getTime();
        // Moves the cutoff back by one day: 1000 * 3600 * 24 = 86,400,000 ms, which still fits in
        // an int. Only rows last modified before this moment are offered for deletion.
        millis -= 1000 * 3600 * 24;
        String timestamp = DateUtils2.formatDate(millis);
        Cursor customers = null;
        try {
            String SELECT_SQL = "SELECT _id " +
                    "FROM customers " +
                    "WHERE _id IN (" + customerIds + ")" + " " +
                    "AND local_modification_time < '" + timestamp + "'";
            customers = db.rawQuery(SELECT_SQL, null);
            // Each id goes through deleteCustomer, so rows whose remote_id is NULL or 0 are left
            // in place even when they are older than the cutoff.
            while (customers.moveToNext()) {
                long customerId = customers.getLong(0);
                deleteCustomer(customerId, remarks);
            }
        } finally {
            if (customers != null) {
                customers.close();
            }
        }
    }

    public synchronized void setDeleted(String customerIds, boolean deleted) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", "" + deleted);
        contentValues.put("local_modification_time",
                DateUtils2.formatDate(new Date()));
        // Soft delete: rows stay in the table with deleted = 'true', and queries that filter on
        // deleted skip them.
        db.update("customers", contentValues, "_id IN (" + customerIds + ")", null);
    }


    public boolean hasPendingChanges() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            // Counts rows that were never synced or carry unsent changes.
            cursor = db.query("customers", new String[]{"COUNT(_id) as count"}, "remote_id IS NULL OR dirty = 'true'", null, null, null, null);
            cursor.moveToNext();
            int count = cursor.getInt(0);
            if (count > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts by remote id; a NULL argument matches nothing.
     */
    public boolean existsRemote(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectSql = "SELECT COUNT(remote_id) AS count " +
                    "FROM customers" +
                    " WHERE remote_id = " + remoteId;

            cursor = db.rawQuery(selectSql, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if (count > 0)
                return true;
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Also counts dirty rows that have no remote id yet.
     */
    public int countDirtyCustomers() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("customers",
                    new String[]{"COUNT(_id) as count"}, "dirty = 'true'",
                    null, null, null, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Customer getCustomer(Long localId) {
        return getCustomerById(CacheManager.getInstance(context).getCache(), localId);
    }

    public String getCustomerTypeString(long localId) {
        Integer customerTypeId = getCustomerTypeId(localId);
        if (customerTypeId == null)
            return null;
        else
            return String.valueOf(customerTypeId);
    }

    public List<Long> getLocalIdsByRemoteIds(String customerIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> customerIdList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String remoteIdEmptyWhereClause = "remote_id IN (" + customerIds + ")";
            String[] column = new String[]{"_id"};
             cursor = db.query("customers", column,
                    remoteIdEmptyWhereClause, null, "_id", null,
                     "local_creation_time");
            while (cursor.moveToNext()) {
                customerIdList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerIdList;
    }

    public synchronized void setDirtyByLocalFormIds(String localFormIds, boolean dirty) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues contentValues = new ContentValues();
        contentValues.put("dirty", "" + dirty);
        db.update("customers", contentValues, "local_form_id IN (" + localFormIds + ")", null);
    }

    public Integer getCustomerTypeId(long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("customers",
                    new String[]{"customer_type_id"},
                    "_id = " + localId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                // getInt yields 0 for a NULL column, so NULL and any value of 0 or below both
                // return null.
                int customerTypeId = cursor.getInt(0);
                if (customerTypeId > 0) {
                    return customerTypeId;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<Long> getFavoriteCustomerIds() {
        // Passes false, so every synced, non-deleted customer is returned, not just favourites.
        return getSyncedCustomerIds(false);
    }

    public List<Long> getCustomerIdsInList(String customerIdList) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> customerIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            String remoteIdEmptyWhereClause = "_id IN (" + customerIdList + ")";
            String[] column = new String[]{"_id"};
            cursor = db.query("customers", column,
                    remoteIdEmptyWhereClause, null, "_id", null,
                    "local_creation_time");
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerIds;
    }

    public boolean isDeleted(Long customerId) {
        if(customerId == null) {
            return false;
        }
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectSql = "SELECT COUNT(_id) AS count " +
                    "FROM customers" +
                    " WHERE _id = " + customerId +
                    " AND deleted = 'true'";

            cursor = db.rawQuery(selectSql, null);
            if (cursor.moveToNext()) {
                long count = cursor.getLong(0);
                if (count > 0)
                    return true;
                else
                    return false;
            }
            else{
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Customer getCustomerByRemoteId(long customerRemoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        Customer customer = null;
        try {
            cursor = db.query("customers",
                    EffortProvider.CustomerColumns.projection,
                    "remote_id = " + customerRemoteId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                customer = new Customer();
                customer.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customer;
    }

    public String getCustomerName(Long customerLocalId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query("customers",
                    new String[]{"name"},
                    "_id = '" + customerLocalId + "'",
                    null, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public List<Long> getRemoteIdsByLocalIds(String localIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> customerIdList = null;
        Cursor cursor = null;
        try {
            String remoteIdEmptyWhereClause = "_id IN (" + localIds + ")";
            String[] column = new String[]{"remote_id"};
            cursor = db.query("customers", column,
                    remoteIdEmptyWhereClause, null, "_id", null,
                    "local_creation_time");
            // NULL remote ids come back as 0. Returns null when no row matches.
            int count = cursor.getCount();
            if (0 < count) {
                customerIdList = new ArrayList<>(count);
            }
            while (cursor.moveToNext()) {
                customerIdList.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerIdList;
    }

    /**
     * Returns true while this employee holds fewer locked customers than the configured limit.
     */
    public boolean hasReachedLockLimit() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache cache = SettingsCache.getInstance(context);
        Long maxCustomerLockLimit = cache.getLong("lockCount", 2147483647L);
        Long employeeId = cache.getLongOrNull("employeeId");
        Cursor cursor = null;
        try {
            String selectSql = "SELECT COUNT(_id) AS count " +
                    "FROM customers" +
                    " WHERE locked = 'true' AND locked_by = " + employeeId;

            cursor = db.rawQuery(selectSql, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            // Example: with lockCount 3, an employee holding two locks gets true and one holding
            // three gets false. Without the setting the limit is 2147483647.
            if (count < maxCustomerLockLimit)
                return true;
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Long getLocalFormId(Long customerId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String SELECT_SQL = "SELECT local_form_id " +
                    "FROM customers " +
                    "WHERE _id = " + customerId;

            cursor = db.rawQuery(SELECT_SQL, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getMappedTerritoryCustomerIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String territories = SettingsCache.getInstance(context).getString("mappedTerritories", "");
        List<Long> allIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // An empty mappedTerritories setting gives IN (), which matches nothing, so the result
            // is "".
            cursor = db.query("customers", new String[]{"_id"}, "territory_id IN (" + territories + ") AND deleted = 'false'", null, "_id", null, "local_creation_time");
            while (cursor.moveToNext()) {
                allIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return TextUtils.join(",", allIds);
    }

    public String getCustomerNameById(long customerId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Returns "" when no row exists, and null when the row's name is NULL.
        String customerName = "";
        Cursor cursor = null;
        try {
            cursor = db.query("customers",
                    new String[]{"name"},
                    "_id = " + customerId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                customerName = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerName;
    }

    public List<Long> getRemoteIds(String customerids) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> remoteIds = null;
        Cursor cursor = null;
        try {
            String remoteIdEmptyWhereClause = "remote_id IN (" + customerids + ")";
            String[] column = new String[]{"remote_id"};
            cursor = db.query("customers", column,
                    remoteIdEmptyWhereClause, null, "_id", null,
                    "local_creation_time");
            int count = cursor.getCount();
            if (0 < count) {
                remoteIds = new ArrayList<>(count);
            }
            while (cursor.moveToNext()) {
                remoteIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return remoteIds;
    }

    public int countCustomersWithinFiveKm() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Long showCustomerOnMapLimit = SettingsCache.getInstance(context).getLong("showCustomersMapped", 0L);
        // Under noMapping only the mapped customers are counted.
        String mappedCustomerIds = AppUtils.areEqual(EffortProvider.MqttStatus.noMapping,showCustomerOnMapLimit)? " and _id in(" + AppUtils.getMappedCustomerIds(context) + ")" : "";

        Cursor cursor = null;
        try {
            String selectSql = "SELECT COUNT(_id) AS count " +
                    "FROM customers" +
                    " WHERE distance/1000 <= 5.0" + mappedCustomerIds;

            cursor = db.rawQuery(selectSql, null);
            cursor.moveToNext();
            int count = cursor.getInt(0);
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Long getLocalIdByFormId(Long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String SELECT_SQL = "SELECT _id " +
                    "FROM customers " +
                    "WHERE local_form_id = " + formId;

            cursor = db.rawQuery(SELECT_SQL, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getCustomerNameByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Same contract as getCustomerNameById, keyed by remote id.
        String customerName = "";
        Cursor cursor = null;
        try {
            cursor = db.query("customers",
                    new String[]{"name"},
                    "remote_id = " + remoteId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                customerName = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerName;
    }

    public String getActiveCustomerIdsCsv(String customerIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Keeps only ids that exist and are not deleted. Returns "" when none remain.
            String remoteIdEmptyWhereClause = "_id IN (" + customerIds + ")" + " AND deleted = 'false'";
            String[] column = new String[]{"_id"};
            cursor = db.query("customers", column,
                    remoteIdEmptyWhereClause, null, "_id", null,
                    "local_creation_time");
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String idString = "";
        if (ids.size() > 0) {
            idString = TextUtils.join(",", ids);
        }
        return idString;
    }

    public int countCheckoutsToday(Long customerId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        DateUtils2.refreshTimeZone();
        // The date comes from the monthPlanCustomerCheckout setting with midnight appended, and it
        // must equal check_out_time exactly.
        String currentDateTime = SettingsCache.getInstance(context).getString("monthPlanCustomerCheckout") + " " + "00:00:00";
        Cursor cursor = null;
        try {
            // DISTINCT over one customer id means the result is only ever 0 or 1.
            String selectSql = "SELECT COUNT( DISTINCT local_customer_id) AS count " +
                    "FROM check_in_check_out_locations" +
                    " WHERE check_out_time IS NOT NULL AND check_out_time = '" + currentDateTime + "'" +
                    " AND check_in_check_out_locations . local_customer_id IS NOT NULL" +
                            " AND check_in_check_out_locations . local_customer_id = " + customerId;

            cursor = db.rawQuery(selectSql, null);
            int count = 0;
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the same 5 km rule and mapping filter as countCustomersWithinFiveKm.
     */
    public Cursor queryCustomersWithinFiveKm() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Long showCustomerOnMapLimit = SettingsCache.getInstance(context).getLong("showCustomersMapped", 0L);
        String mappedCustomerIds = AppUtils.areEqual(EffortProvider.MqttStatus.noMapping,showCustomerOnMapLimit)? " and _id in(" + AppUtils.getMappedCustomerIds(context) + ")" : "";
        // The caller owns the returned cursor and must close it.
        return db.query("customers", EffortProvider.CustomerColumns.projection,
                "distance/1000 <= 5.0" + mappedCustomerIds, null, null, null, null);
    }

    public String getRemoteIdsCsv(String customerIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> remoteIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Returns local _id values for rows whose remote_id is in the list, skipping deleted
            // rows.
            String remoteIdEmptyWhereClause = "remote_id IN (" + customerIds + ")" + " AND deleted = 'false'";
            String[] column = new String[]{"_id"};
            cursor = db.query("customers", column,
                    remoteIdEmptyWhereClause, null, "_id", null,
                    "local_creation_time");
            while (cursor.moveToNext()) {
                remoteIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return TextUtils.join(",", remoteIds);
    }

    public boolean isCustomerInList(long customerId) {
        // Uses the unfiltered list: no customer type selected and not in map mode.
        List<Long> customerList = getFilteredCustomerIds(0,0);
        if(customerList != null && customerList.size() > 0) {
            for(Long id : customerList) {
                if(AppUtils.areEqual(id, Long.valueOf(customerId))) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getLocalIdsCsvForRemoteIds(String customerRemoteIds) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<String> allIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Deleted rows are included, unlike getRemoteIdsCsv.
            String sql = "SELECT _id FROM customers WHERE remote_id IN (" + customerRemoteIds + ")";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                allIds.add(cursor.getString(0));
            }
            return TextUtils.join(",", allIds);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void cleanupUnusedCustomers() {
        SettingsCache cache = SettingsCache.getInstance(context);
        // Under the default mapping mode no customer is removed by this cleanup.
        if (AppUtils.areEqual(cache.getLong("showCustomersMapped", 0L), EffortProvider.MqttStatus.defaultMapping)) {
            return;
        }
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();

        List<Long> ids = new ArrayList<>();

        List<Long> mappedLocalIds = getLocalIdsByRemoteIds(cache.getString("mappedCustomers"));
        String mappedCustomers = TextUtils.join(",", mappedLocalIds);
        String customersToKeep = getKeepCustomerIdsCsv();

        String SELECTION = "";
        if (!TextUtils.isEmpty(customersToKeep)) {
            SELECTION = customersToKeep;
        } else if (!TextUtils.isEmpty(mappedCustomers)) {
            SELECTION = mappedCustomers;
        }

        // When both lists exist they are combined. Either one on its own would otherwise drop the
        // protection given by the other.
        if (!TextUtils.isEmpty(customersToKeep) && !TextUtils.isEmpty(mappedCustomers)) {
            SELECTION = mappedCustomers + "," + customersToKeep;
        }

        Cursor cursor = null;
        try {
            String UNUSED_SQL_CF = "SELECT customers._id" +
                    " FROM customers" +
                    " JOIN forms ON customers.local_form_id = forms._id" +
                    " WHERE customers._id NOT IN (" + SELECTION + ")" +
                    " AND customers.dirty = 'false'" +
                    " AND customers.in_use = 'false'" +
                    " AND forms.dirty = 'false'" +
                    " AND (customers.favorite IS NULL OR customers.favorite = 'false')";
            cursor = db.rawQuery(UNUSED_SQL_CF, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Hard deletion runs before the soft flag on purpose. setDeleted stamps
        // local_modification_time with the current time, and deleteStaleCustomers only removes
        // rows modified more than a day ago. In the reverse order nothing would qualify. Rows that
        // survive the hard delete end up only marked deleted.
        if (ids.size() > 0) {
            deleteUnusedCustomers(TextUtils.join(",", ids));
            setDeleted(TextUtils.join(",", ids), true);
        }
    }

    public void deleteDuplicateRemote(Long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Long localId = getLocalIdByRemoteId(remoteId);
        if (remoteId == null) {
            return;
        } else if (remoteId == 0) {
            return;
        }
        // Removes every row with this remote id. The log records the local id found before the
        // delete, the first match only.
        int count = db.delete("customers", "remote_id = ?"
                , new String[]{String.valueOf(remoteId)});
        if(count > 0) {
            AppUtils.logDeletion(context, "Customer Deletion", localId, remoteId, "Duplicate customer record deletion");
        }
    }

    public boolean hasCustomersForForm(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String selectSql = "SELECT COUNT(_id) AS count " +
                    "FROM customers" +
                    " WHERE local_form_id = " + id;

            cursor = db.rawQuery(selectSql, null);
            if(cursor.moveToNext()) {
                long count = cursor.getLong(0);
                if (count > 0)
                    return true;
                else
                    return false;
            }
            else
                return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getCustomerNo(long cusLocalId) {
        DatabaseWrapper db  = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String sql = "SELECT customerNo " +
                    "FROM customers " +
                    "WHERE _id = " + cusLocalId;
            cursor = db.rawQuery(sql, null);

            if(cursor.moveToNext()) {
                if(!cursor.isNull(0)) {
                    return cursor.getString(0);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public void resetVisitedFlags() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache cache = SettingsCache.getInstance(context);
        CustomerSortSpecDao customerSortSpecDao = CustomerSortSpecDao.getInstance(context);
        // Falls back to the default sort spec when no day-plan spec is stored; without either,
        // nothing happens.
        Long customerSortOrderForDayPlan = cache.getLongOrNull("customerSortOrderForDayPlan");
        if (customerSortOrderForDayPlan == null) {
            if (customerSortSpecDao.getDefaultSortSpecId() == null) {
                return;
            } else {
                customerSortOrderForDayPlan = customerSortSpecDao.getDefaultSortSpecId();
            }
        }
        CustomerSort customerSortOrder = customerSortSpecDao.getSortSpecById(customerSortOrderForDayPlan);
        if (customerSortOrder != null) {
            // Sort specs without the reset option never clear visited flags.
            if(!customerSortOrder.getAutoReset()){
                return;
            }
            // The first run only records the reset date and clears nothing.
            if (TextUtils.isEmpty(cache.getString("customerVisitedResetDate"))) {
                cache.setString("customerVisitedResetDate", DateUtils2.now());
                return;
            }
            String fromdate = null;
            final Calendar calendar = Calendar.getInstance();
            // Only the start of the period matters here; periods 1, 3 and 4 use today, the current
            // week and the current month as in getCheckedOutCustomerIds.
            if (1 == customerSortOrder.getPeriod()) {
                fromdate = DateUtils2.formatDate(AppUtils.getTodayStart());
            } else if (2 == customerSortOrder.getPeriod()) {
                org.joda.time.LocalDateTime date = new org.joda.time.LocalDateTime();
                fromdate = date.withDayOfWeek(1).withTime(0, 0, 0, 0).toString("yyyy-MM-dd HH:mm:ss");
            } else if (3 == customerSortOrder.getPeriod()) {
                calendar.setTime(new Date());
                fromdate = AppUtils.getWeekStartString(calendar);
            } else if (4 == customerSortOrder.getPeriod()) {
                calendar.setTime(new Date());
                fromdate = AppUtils.getMonthStartString(calendar);
            }
            Date currentDate = DateUtils2.parseDate(fromdate);
            Date visitedDate = DateUtils2.parseDate(cache.getString("customerVisitedResetDate"));
            // Reset the visited flags once the current period started after the last reset
            if (!TextUtils.isEmpty(fromdate)) {
                if (currentDate.after(visitedDate)) {
                    db.execSql("UPDATE customers SET visited = 'false'");
                    cache.setString("customerVisitedResetDate", DateUtils2.now());
                }
            }
        }
    }

    public void deleteUnusedCustomers(String customerIds) {
        deleteStaleCustomers(customerIds, "deleting unused and unmapped customer");
    }

    public Customer getCustomerByFormId(long formId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Customer customer = null;
        Cursor cursor = null;
        // Returns null when no customer is linked to this form.
        try {
            cursor = db.query("customers",
                    EffortProvider.CustomerColumns.projection,
                    "local_form_id = " + formId,
                    null, null, null, null);
            if (cursor.moveToNext()) {
                customer = new Customer();
                customer.loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customer;
    }

    /**
     * Expects a non-empty, comma-separated list of numeric remote ids. Each id is placed into the
     * SQL as is.
     */
    public List<Long> getCustomerIdsSortedByRemoteIds(String customerIdsStringWithCommas) {
        final String WHEN_TEXT = " WHEN ";
        final String THEN_TEXT = " THEN ";
        // Ids missing from the CASE list get sortorder 0 and sort ahead of listed ones.
        final String ELSE_TEXT = " ELSE 0 END ) as sortorder";
        final String END_TEXT = " ORDER BY sortorder ";

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> customerIdsList = new ArrayList<>();
        String sortBy = "";
        String orderby = "";

        // Orders the result by the position of each remote id in the given list
        if (customerIdsStringWithCommas != null) {
            // Example: "42,17" builds "SELECT _id , ( case WHEN remote_id = 42 THEN 1 WHEN
            // remote_id = 17 THEN 2 ELSE 0 END ) as sortorder FROM customers WHERE remote_id IN
            // (42,17) ORDER BY sortorder". Rows come back in the order of the input list.
            String[] arrayOfCustomerIds = customerIdsStringWithCommas.split(",");
            if (arrayOfCustomerIds != null && arrayOfCustomerIds.length > 0) {
                sortBy = " , ( case";
            }

            int sequence = 0;
            for (String customerId : arrayOfCustomerIds) {
                sequence = sequence + 1;
                sortBy = sortBy + WHEN_TEXT + "remote_id = " + customerId + THEN_TEXT + sequence;
            }

            if (arrayOfCustomerIds != null && arrayOfCustomerIds.length > 0) {
                sortBy = sortBy + ELSE_TEXT;
                orderby = END_TEXT;
            }
        }

        Cursor cursor = null;
        try {
            String SELECT_SQL = " SELECT _id" + sortBy +
                    " FROM customers" +
                    " WHERE remote_id IN (" + customerIdsStringWithCommas + ")" +
                    orderby;

            cursor = db.rawQuery(SELECT_SQL, null);
            while (cursor.moveToNext()) {
                customerIdsList.add(cursor.getLong(0));
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return customerIdsList;

    }

    public void createCustomersView() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
        List<FieldSpec> listOfField = FieldSpecStore.getInstance(context).getFilteredFormSpecs(formSpecDao.findActiveIdByPurpose(4).longValue(), false, false);

        final String VAL = "val_";
        final String GROUP_CONCAT = ", group_concat(CASE field_spec_unique_id WHEN '";
        StringBuilder customerQueryBuilder;
        customerQueryBuilder = new StringBuilder();
        // The view copies the customer columns and resolves territory name and id through
        // subqueries.
        customerQueryBuilder.append(" CREATE VIEW IF NOT EXISTS customers_view as SELECT c._id as _id,c.remote_id as remote_id"
                + ",c.name as name"
                + ",c.customer_type_id as customer_type_id"
                + ",c.phone as phone"
                + ",c.latitude as  latitude,c.longitude as longitude"
                + ",c.street as street"
                + ",c.area as area"
                + ",c.city as city"
                + ",c.state as state"
                + ",c.country as country"
                + ",c.landmark as landmark"
                + ",c.pin_code as pin_code"
                + ",c.pc_first_name as pc_first_name"
                + ",c.pc_last_name  as pc_last_name"
                + ",c.pc_title as pc_title"
                + ",c.pc_phone as pc_phone"
                + ",c.pc_email as pc_email"
                + ",c.sc_first_name as sc_first_name"
                + ",c.sc_last_name as sc_last_name"
                + ",c.sc_title as sc_title"
                + ",c.sc_phone as sc_phone"
                + ",c.sc_email as sc_email"
                + ",c.dirty as dirty"
                + ",c.partial as partial"
                + ",c.local_creation_time  as local_creation_time"
                + ",c.local_modification_time as local_modification_time"
                + ",c.distance as distance"
                + ",c.in_use as in_use"
                + ",c.deleted as deleted"
                + ",c.customerNo as customerNo"
                + ",c.local_form_id as local_form_id"
                + ",c.locked as locked"
                + ",c.locked_by as locked_by"
                + ",c.lock_modification_time as lock_modification_time"
                + ",c.favorite as favorite"
                + ",c.from_near_by as from_near_by"
                + ",c.district as district"
                + ",c.parent_customer_id as parent_customer_id"
                + ",c.parent as parent"
                + ",(SELECT name FROM territories WHERE _id = c.territory_id) as territory"
                + ",(SELECT _id FROM territories WHERE _id = c.territory_id) as territory_id"
                + ",c.visited as visited");

        // One column per master form field, holding the display value of that field
        if (listOfField != null && listOfField.size() > 0) {
            for (FieldSpec fieldSpec : listOfField) {
                switch (fieldSpec.getType()) {
                    // Types 5, 7, 14 and 15 take their text from the joined value spec, customer,
                    // entity or employee row. Every other type uses the raw remote_value.
                    case 5:
                        // Each column is named val_ plus the field spec id; field spec 42 becomes
                        // val_42. group_concat skips the NULLs from non-matching fields, leaving
                        // that field's value.
                        customerQueryBuilder.append(GROUP_CONCAT + fieldSpec.getUniqueId() + "' THEN fvs.value ELSE NULL END) AS " + VAL + fieldSpec.getFieldSpecId());
                        break;
                    case 7:
                        customerQueryBuilder.append(GROUP_CONCAT + fieldSpec.getUniqueId() + "' THEN c1.name ELSE NULL END) AS " + VAL + fieldSpec.getFieldSpecId());
                        break;
                    case 14:
                        customerQueryBuilder.append(GROUP_CONCAT + fieldSpec.getUniqueId() + "' THEN e.list_identifier ELSE NULL END) AS " + VAL + fieldSpec.getFieldSpecId());
                        break;
                    case 15:
                        customerQueryBuilder.append(GROUP_CONCAT + fieldSpec.getUniqueId() + "' THEN em.emp_first_name ELSE NULL END) AS " + VAL + fieldSpec.getFieldSpecId());
                        break;
                    default:
                        customerQueryBuilder.append(GROUP_CONCAT + fieldSpec.getUniqueId() + "' THEN remote_value ELSE NULL END) AS " + VAL + fieldSpec.getFieldSpecId());
                        break;
                }
            }
        }

        // The LEFT JOINs yield one row per field of the customer's form. GROUP BY c._id folds them
        // back into a single row per customer, and customers without fields still appear.
        customerQueryBuilder.append(" FROM customers c LEFT JOIN fields f ON c.local_form_id = f.local_form_id"
                + " LEFT JOIN employees em ON f.local_value = em._id"
                + " LEFT JOIN entities e ON f.local_value = e._id"
                + " LEFT JOIN field_value_specs fvs ON f.remote_value = fvs._id"
                + " LEFT JOIN customers c1 ON f.local_value = c1._id"
                + " GROUP BY c._id");
        // CREATE VIEW IF NOT EXISTS would keep an existing view with its old set of val_ columns,
        // so the view is dropped first. The field list changes with the active form spec, and a
        // new view must replace the old one.
        db.execSql("DROP VIEW IF EXISTS customers_view");
        db.execSql(customerQueryBuilder.toString());
    }

    /**
     * Returns a comma-separated id list, or "" when none match.
     */
    public String getCustomerIdsForForms() {
        List<Long> allIds = new ArrayList<>();
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Reads customers_view, so createCustomersView must have run before this query.
        String sql = "SELECT _id FROM customers_view" +
                " WHERE local_form_id" +
                " IN ( " + fieldsDao.getCustomerListFormIds() + " ) ";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                allIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", allIds);
    }

    public List<Long> getCustomerIdsSorted(String customerRemoteIdsWithCommas) {
        final String WHEN_TEXT = " WHEN ";
        final String THEN_TEXT = " THEN ";
        final String ELSE_TEXT = " ELSE 0 END ) as sortorder";
        final String END_TEXT = " ORDER BY sortorder ";

        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> customerIds = new ArrayList<>();
        String sortBy = "";
        String orderby = "";

        // Orders the result by the position of each remote id in the given list
        if (customerRemoteIdsWithCommas != null) {
            // Each entry is placed into the CASE as is and must be a bare number.
            String[] arrayOfCustomerIds = customerRemoteIdsWithCommas.split(",");
            if (arrayOfCustomerIds != null && arrayOfCustomerIds.length > 0) {
                sortBy = " , ( case";
            }

            int sequence = 0;
            for (String customerId : arrayOfCustomerIds) {
                sequence = sequence + 1;
                sortBy = sortBy + WHEN_TEXT + "remote_id = " + customerId + THEN_TEXT + sequence;
            }

            if (arrayOfCustomerIds != null && arrayOfCustomerIds.length > 0) {
                sortBy = sortBy + ELSE_TEXT;
                orderby = END_TEXT;
            }
        }

        Cursor cursor = null;
        try {
            String SELECT_SQL = " SELECT _id" + sortBy +
                    " FROM customers" +
                    " WHERE _id" +
                    " IN (" + customerRemoteIdsWithCommas + ")"+ orderby ;

            cursor = db.rawQuery(SELECT_SQL, null);
            while (cursor.moveToNext()) {
                    customerIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return customerIds;
    }

    /**
     * Returns the local ids that cleanup must not remove, including customers referenced by other
     * records and child customers.
     */
    public List<Long> getCustomerIdsToKeep() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        DayPlannerDao dayPlannerDao = DayPlannerDao.getInstance(context);
        AssignedRouteStore assignedRouteStore = AssignedRouteStore.getInstance(context);
        CheckInLocationStore checkInLocationStore = CheckInLocationStore.getInstance(context);
        List<Long> allIds = new ArrayList<>();

        String LOCAL_ASSIGNED_CUSTOMER_ROUTES = "";
        String REMOTE_ASSIGNED_CUSTOMER_ROUTES = "";
        String CHECK_IN_CUSTOMER = "";

        String allCustomerIds = getAllCustomerIdsCsv();
        String localAssignedCustomerRouteIds = assignedRouteStore.getAllLocalCustomerIds();
        String remoteAssignedCustomerIds = assignedRouteStore.getAllRemoteCustomerIds();
        String checkInEntityIds = checkInLocationStore.getCustomerIdsAsString(allCustomerIds);

        // The optional sources are appended only when their list is non-empty. The day plan list
        // is always included.
        if (!TextUtils.isEmpty(localAssignedCustomerRouteIds)) {
            LOCAL_ASSIGNED_CUSTOMER_ROUTES = " UNION SELECT _id FROM customers WHERE _id IN(" + localAssignedCustomerRouteIds + ")";
        }

        if (!TextUtils.isEmpty(remoteAssignedCustomerIds)) {
            REMOTE_ASSIGNED_CUSTOMER_ROUTES = " UNION SELECT _id FROM customers WHERE _id IN(" + remoteAssignedCustomerIds + ")";
        }

        if (!TextUtils.isEmpty(checkInEntityIds)) {
            CHECK_IN_CUSTOMER = " UNION SELECT _id FROM customers WHERE _id IN(" + checkInEntityIds + ")";
        }
        Cursor cursor = null;
        try {
            // Customers referenced by form fields, day plans, routes, check-ins or child customers
            final String sql = "SELECT local_value FROM fields f JOIN field_specs fs ON fs._id = f.field_spec_id " +
                    "WHERE f.local_value IS NOT NULL AND f.local_value != '' AND fs.type = 7" +
                    " UNION SELECT local_value FROM section_fields sf JOIN section_field_specs sfs ON sfs._id = sf.field_spec_id " +
                    "WHERE sf.local_value IS NOT NULL AND sf.local_value != '' AND sfs.type = 7" +
                    " UNION SELECT _id FROM customers WHERE _id IN(" + dayPlannerDao.getAllCustomerIds() + ")" + LOCAL_ASSIGNED_CUSTOMER_ROUTES
                    + REMOTE_ASSIGNED_CUSTOMER_ROUTES + CHECK_IN_CUSTOMER +
                    " UNION SELECT c._id FROM customers c JOIN forms fo ON c.local_form_id = fo._id" +
                    " JOIN form_specs fs ON fs._id = fo.form_spec_id" +
                    " WHERE c.remote_id IN (SELECT remote_id FROM customers WHERE parent_customer_id!=-1 AND  fs.purpose != 4)";
            cursor = db.rawQuery(sql, null);
            Long customerId;
            while (cursor.moveToNext()) {
                String field = cursor.getString(0);
                if (field != null) {
                    // local_value of the type 7 fields is parsed as a long. Non-numeric text there
                    // throws NumberFormatException.
                    customerId = Long.parseLong(field);
                    allIds.add(customerId);
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allIds;
    }

    /**
     * list must carry its own parentheses, for example "(1,2)". An empty or null list skips the
     * update.
     */
    public synchronized void clearCustomerTypeNotIn(String list) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        if (!TextUtils.isEmpty(list)) {
            // datetime('now') in SQLite yields UTC time as "YYYY-MM-DD HH:MM:SS", not device-local
            // time.
            String sql = "UPDATE customers SET local_modification_time = " +
                    "(SELECT datetime('now')), customer_type_id" +
                    " = NULL where _id in ( SELECT _id from customers" +
                    " where customer_type_id NOT IN " + list + ")";
            db.execSql(sql);
        }
    }

    public String getKeepCustomerIdsCsv() {
        List<Long> idList = getCustomerIdsToKeep();
        return TextUtils.join(",", idList);
    }

    public String getFormIdsForCustomers(String customerLocalIds) {
        // Returns the distinct form ids as one comma-separated string.
        String sqlTodayPlan = "select group_concat(distinct forms._id) from forms join customers on forms._id = customers.local_form_id "
                + "where customers._id in (" + customerLocalIds + ")";
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlTodayPlan, null);
            // group_concat returns one row even when nothing matches, holding NULL, which maps to
            // null here.
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Counts matching field rows, not distinct customers. Returns 0 when nothing matches.
     */
    public int countRecentFormEntries(String formids) {
        String skeletonFieldUniqueId = getSkeletonFieldUniqueId();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        HashMap<String, Integer> skeletonFormCustomerRecentCreationDateCount = new HashMap<>();
        Cursor cursor = null;
        try {

            // date('now') is the UTC date. The window covers 31 calendar days, today and the 30
            // days before it. remote_value must be text that SQLite's date() can parse, or the row
            // does not match.
            String sql = "select count(*) from fields "
                    + "where fields.field_spec_unique_id = '" + skeletonFieldUniqueId + "' "
                    + "and remote_value is not null "
                    + "and fields.local_form_id in (" + formids + ") " +
                    " and date(remote_value) between date('now', '-30 days') and date('now')";
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    return cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public String getAllCustomerIdsCsv() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        SettingsCache.getInstance(context);
        List<Long> allIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("customers", new String[]{"_id"},
                    "deleted = 'false'", null, null, null, null);
            while (cursor.moveToNext()) {
                allIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String idString = "";
        if (allIds.size() > 0) {
            idString = TextUtils.join(",", allIds);
        }
        return idString;
    }

    /**
     * Returns customer _id values as strings.
     */
    public HashSet<String> getTodayFormCustomerIds(String formids) {
        String skeletonFieldUniqueId = getSkeletonFieldUniqueId();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        HashSet<String> skeletonFormCustomers = new HashSet<>();
        Cursor cursor = null;
        try {
            // date(remote_value) = date('now') compares against the UTC date, not the device's
            // local date.
            String sql = "select distinct _id from customers "
                    + "where local_form_id in"
                    + "(select fields.local_form_id from fields "
                    + "where fields.field_spec_unique_id = '" + skeletonFieldUniqueId + "' "
                    + "and remote_value is not null "
                    + "and fields.local_form_id in (" + formids + ") "
                    + " and date(remote_value) = date('now'))";

            cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                skeletonFormCustomers.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return skeletonFormCustomers;
    }

    /**
     * Deletes nothing. It only clears in_use on customers that are in use but no longer in the
     * keep list.
     */
    public void deleteUnmappedCustomers() {
        List<Long> allIds = getInUseCustomerIds();
        allIds.removeAll(getCustomerIdsToKeep());
        if (!allIds.isEmpty()) {
            String inUse = TextUtils.join(",", allIds);
            setInUseByIds(inUse, false);
        }
    }

    /**
     * Same 31-day window as countRecentFormEntries, but it collects customer ids instead of
     * counting fields.
     */
    public HashSet<String> getLastMonthFormCustomerIds(String formids) {
        String skeletonFieldUniqueId = getSkeletonFieldUniqueId();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        HashSet<String> skeletonFormCustomers = new HashSet<>();
        Cursor cursor = null;
        try {
            String sql = "select _id from customers "
                    + "where local_form_id in"
                    + "(select distinct fields.local_form_id from fields "
                    + "where fields.field_spec_unique_id = '" + skeletonFieldUniqueId + "' "
                    + "and remote_value is not null "
                    + "and fields.local_form_id in (" + formids + ") "
                    + " and date(remote_value) between date('now', '-30 days') and date('now'))";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                skeletonFormCustomers.add(cursor.getString(0));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return skeletonFormCustomers;
    }

    public List<Long> getInUseCustomerIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> allIds = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = db.query("customers", new String[]{"_id"},
                    "in_use = 'true' AND deleted = 'false'", null,
                    "_id", null, "local_creation_time");
            while (cursor.moveToNext()) {
                allIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allIds;
    }

    /**
     * Unlike cleanupUnusedCustomers, this does not require a form row or in_use = 'false'. An
     * empty keep list makes NOT IN () match every clean, non-favourite customer.
     */
    public void deleteUnusedMappedCustomers() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> ids = new ArrayList<>();

        String customerIdsWithCommas = getKeepCustomerIdsCsv();
        if(TextUtils.isEmpty(customerIdsWithCommas)){
            customerIdsWithCommas ="";
        }
        Cursor cursor = null;
        try {
            String UNUSED_MAPPED_CUSTOMER_SQL_CF = "SELECT _id " +
                    "FROM customers " +
                    "WHERE _id NOT IN (" + customerIdsWithCommas + ")" +
                    " AND dirty = 'false'" +
                    " AND (favorite IS NULL OR favorite = 'false')";

            cursor = db.rawQuery(UNUSED_MAPPED_CUSTOMER_SQL_CF, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (ids.size() > 0) {
            // Deletion still passes through deleteStaleCustomers, so the one-day age rule and the
            // synced-only rule apply.
            deleteStaleCustomers(TextUtils.join(",", ids), "deleting unused mapped customer when send offline is false");
        }
    }
}
