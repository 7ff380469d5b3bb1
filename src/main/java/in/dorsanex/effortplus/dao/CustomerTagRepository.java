/*
 * Manages customer_tags, the rows linking local customer ids to tag ids, and builds id lists from
 * it, tags and entities for filtering customers. Tag selection comes from entities whose
 * entity_specs purpose is 3: system-defined ones are active when their list_identifier names
 * today's weekday or day of month, and the others when selected_tag is 'true'. The id lists come
 * back as strings, either wrapped in parentheses like "(4,9)" or as a bare "4,9", for placing
 * straight into SQL IN clauses or for callers. Shared settings in SettingsCache switch automatic
 * filtering on, and applyTagSelectionFilter writes the active set back into entities.selected_tag.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.CustomerTag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CustomerTagRepository {

    private static CustomerTagRepository instance;

    private Context context;

    private CustomerTagRepository(Context context) {
        this.context=context;
    }

    public static synchronized CustomerTagRepository getInstance(Context context){
        if (instance == null){
            instance = new CustomerTagRepository(context);
        }
        return instance;
    }

  /**
   * Counts customer_tags rows that use the tag; COUNT yields one row, so the first value is
   * returned and the trailing 0 is only a fallback.
   */
  private int countTagUsages(Long id) {
      DatabaseWrapper db = CacheManager.getInstance(context).getCache();
      Cursor cursor = null;
      try {
            String[] projection = new String[] { "COUNT(tag_id) as count" };
            String whereClause = "tag_id = " + id;
            cursor = db.query("customer_tags", projection, whereClause, null, null, null, null);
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

    public String getActiveTagIds() {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> tagIds = new ArrayList<Long>();
        Calendar calendar = Calendar.getInstance();
        // Today's day of month and weekday are matched as text against list_identifier; in an
        // English locale a Monday the 15th matches 'MON' or '15'.
        int dayOfMonth = calendar.get(Calendar.DATE);
        Cursor cursor = null;
        String sqlQuery = "SELECT DISTINCT(e.remote_id) FROM entities e "
                + "JOIN entity_specs es ON es._id = e.entity_spec_id"
                + " WHERE es.is_system_defined = 1 "
                + "AND es.purpose=3 AND (e.list_identifier= '" + DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK),
                DateUtils.LENGTH_MEDIUM).toUpperCase(Locale.US) + "' OR e.list_identifier= '" + dayOfMonth + "' )" +
                " UNION SELECT DISTINCT(e.remote_id) FROM entities e " +
                "JOIN entity_specs es ON es._id = e.entity_spec_id " +
                "WHERE es.is_system_defined = 0 AND es.purpose=3 " +
                "AND e.selected_tag= 'true'";
        try {
            cursor = db.rawQuery(sqlQuery, null);
            while (cursor.moveToNext()) {
                tagIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Wrapped in parentheses for direct use after IN; with no ids the result is "()".
        return "(" + TextUtils.join(",", tagIds) + ")";
    }

    /**
     * tags must already be a comma-separated id list, as it is placed straight inside the IN
     * clause. The result is parenthesized, unlike getCustomerIdsForTagIds.
     */
    public String getCustomerIdsForTags(String tags) {
        List<Long> customerIds = new ArrayList<Long>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String sqlQuery = "SELECT DISTINCT(local_customer_id) FROM customer_tags WHERE tag_id IN (" + tags + " )";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlQuery,null);
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "(" + TextUtils.join(",", customerIds) + ")";
    }

    public String getCustomerIdsFiltered(String filterText, Calendar calendar, boolean filterOnly) {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        List<Long> customerIds = new ArrayList<Long>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        int dayOfMonth = calendar.get(Calendar.DATE);
        String dayOfWeek = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK),
                DateUtils.LENGTH_MEDIUM).toUpperCase(Locale.US);
        boolean autoFilter = settingsCache.getBoolean("autoFilterCustomersBasedOnTags", false);
        String mappedCustomers = settingsCache.getString("mappedCustomers");
        // filterOnly forces the day-based tag filter even when the setting is off.
        if (filterOnly) {
            autoFilter = true;
        }
        String sqlQuery = "SELECT DISTINCT(local_customer_id) FROM customer_tags " +
                "WHERE tag_id IN ( SELECT DISTINCT(t._id) FROM tags t ";
        // A filter text and the day-based join never combine: the join is added only when the text
        // is empty, so the query always ends with at most one WHERE, and with neither it covers
        // every tag.
        sqlQuery += TextUtils.isEmpty(filterText) ? "" : " WHERE t.tag_name LIKE ?";
        sqlQuery += autoFilter && TextUtils.isEmpty(filterText) ? " JOIN entities e ON t.entity_id = e.remote_id" +
                " JOIN entity_specs es ON t.entity_spec_id = es._id" +
                " WHERE ((t.is_list_item = 'true' AND e.list_identifier = '" + dayOfWeek + "')" +
                " OR (t.is_list_item = 'true' AND e.list_identifier = '" + dayOfMonth + "')" +
                ")" : "";
        sqlQuery += ")";
        Cursor cursor = null;
        try {
            // The text is bound as a LIKE pattern wrapped in %, so "abc" matches any tag name
            // containing it.
            cursor = db.rawQuery(sqlQuery, TextUtils.isEmpty(filterText) ? null : new String[]{"%" + filterText + "%"});
            while (cursor.moveToNext()) {
                long localCustomerId;
                // With filterOnly and a non-empty mappedCustomers setting, a customer is kept only
                // if its remote id appears in that setting; otherwise every returned id is kept.
                if (filterOnly) {
                    if (!TextUtils.isEmpty(mappedCustomers)) {
                        localCustomerId = cursor.getLong(0);
                        // Membership is an exact match of the remote id's text against the ids
                        // in the mappedCustomers string.
                        if (containsExactId(mappedCustomers, "" + customerRepository.getRemoteId(localCustomerId)))
                            customerIds.add(localCustomerId);
                    } else {
                        customerIds.add(cursor.getLong(0));
                    }
                } else {
                    customerIds.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", customerIds);
    }

    /**
     * Splits on runs of characters other than letters, digits, underscore and hyphen, then
     * compares whole tokens, so in "[12, 345]" the id "345" matches but "34" does not.
     */
    private static boolean containsExactId(String idList, String id) {
        for (String token : idList.split("[^0-9A-Za-z_-]+")) {
            if (token.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null rather than an empty list when the customer has no tags.
     */
    public List<Long> getTagIdsForCustomer(Long customerId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> tagIds = null;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"tag_id"};
            String whereClause = "local_customer_id = " + customerId;
            cursor = db.query("customer_tags", projection, whereClause, null, null, null, null);
            if (cursor.getCount() > 0) {
                tagIds = new ArrayList<Long>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                tagIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagIds;
    }

    public synchronized void saveCustomerTag(CustomerTag customerTag) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        // A tag that arrives with only a remote customer id gets its local id resolved before it
        // is stored.
        if(customerTag.getLocalCustomerId()== null && customerTag.getRemoteCustomerId() !=null){
            customerTag.setLocalCustomerId(customerRepository.getLocalIdByRemoteId(customerTag.getRemoteCustomerId()));
        }
        ContentValues values = customerTag.toContentValues(null);
        // Upsert keyed on tag id and local customer id: a null tag id skips the lookup, which
        // unboxes it, and always inserts.
        if (customerTag.getTagId() != null && isTagAssignedToCustomer(customerTag.getTagId(), customerTag.getLocalCustomerId())) {
            String whereCondition = "tag_id = " + customerTag.getTagId() + " AND local_customer_id = " + customerTag.getLocalCustomerId();
            db.update("customer_tags", values, whereCondition, null);
        } else {
            db.insert("customer_tags", null, values);
        }
    }

    public boolean isTagAssignedToCustomer(long tagId, Long localCustomerId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(tag_id) AS count " +
                    "FROM customer_tags " +
                    "WHERE tag_id = " + tagId + " " +
                    "AND local_customer_id = " + localCustomerId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0 ? true : false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same query as getCustomerIdsForTags, but the result has no parentheses.
     */
    public String getCustomerIdsForTagIds(String tagIdsString) {
        List<Long> customerIds = new ArrayList<Long>();
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String sqlQuery = "SELECT DISTINCT(local_customer_id) FROM customer_tags WHERE tag_id IN (" + tagIdsString + " )";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlQuery, null);
            while (cursor.moveToNext()) {
                customerIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TextUtils.join(",", customerIds);
    }

    /**
     * Does nothing unless the autoFilterCustomersBasedOnTags setting is on. The update marks the
     * active tags selected and the second statement clears every other entity, so selected_tag
     * ends up matching today's active set.
     */
    public void applyTagSelectionFilter() {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        if (!settingsCache.getBoolean("autoFilterCustomersBasedOnTags", false)) {
            return;
        }
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String tagIdsString = getActiveTagIds();
        String updateQuery = "UPDATE entities SET selected_tag = 'true' WHERE remote_id IN " + tagIdsString;
        String deselectQuery = "UPDATE entities SET selected_tag = 'false'" +
                " WHERE remote_id NOT IN " + tagIdsString;
        db.execSql(updateQuery);
        db.execSql(deselectQuery);
    }

    public synchronized void removeTagsForCustomer(Long customerId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        TagDao tagDao = TagDao.getInstance(context);
        CustomerTagRepository customerTagRepository = CustomerTagRepository.getInstance(context);
        // Usage counts are taken before this customer's rows are deleted below, so a count of 1
        // means the tag is used only by this customer and the tag itself can go.
        List<Long> tagIds = getTagIdsForCustomer(customerId);
        if (tagIds != null && tagIds.size() > 0) {
            for (Long tagId : tagIds) {
                int tagCountUsages = customerTagRepository.countTagUsages(tagId);
                if (tagCountUsages <= 1) {
                    tagDao.deleteTag(tagId);
                }
            }
        }
        db.delete("customer_tags",
                "local_customer_id = " + customerId, (String[]) null);
    }

    public String getSelectedTagIds() {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<Long> selectedTagIds = null;
        try {
            // Combines tags selected directly with tags whose entity is selected and not deleted;
            // the UNION removes duplicates.
            String sqlQuery = "SELECT _id FROM tags " +
                    "WHERE selected_tag = 'true' UNION SELECT t._id FROM tags t JOIN entities e ON t.entity_id =  e.remote_id WHERE e.selected_tag = 'true' AND e.deleted = 'false'";
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor.getCount() > 0) {
                selectedTagIds = new ArrayList<Long>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                selectedTagIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (selectedTagIds != null) {
            return TextUtils.join(",", selectedTagIds);
        }
        // An empty string, not null, when no tag is selected.
        return "";
    }
}
