/*
 * Stores and queries check-in status rows in the customer_status table, matched by local assigned
 * route id and customer id, together with the locations rows tied to them by for_id and purpose 8.
 * Reads go through the cache from getCache() and writes through getCacheAlternate(), and all
 * writing methods are synchronized on the one shared instance. updateStatus is the main write
 * path: it resolves the customer id, checks for an existing row, then either updates that row by
 * _id or inserts a new one. Deletes remove the linked purpose-8 locations before the status row
 * itself.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.CheckInRecord;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerStatusRepository{

    private static CustomerStatusRepository instance;

    private Context context;

    private CustomerStatusRepository(Context context) {
        this.context=context;
    }

    /**
     * The join adds locations columns that whereClause may test, but the projection prefixes every
     * status column with the table name so no column is ambiguous. DISTINCT collapses the
     * duplicate rows that several matching locations would otherwise produce for one status.
     */
    private Cursor queryJoinedStatuses(String whereClause, String[] whereArgs, String orderBy) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        queryBuilder.setTables("customer_status LEFT JOIN locations ON customer_status._id = locations.for_id AND locations.purpose = 8");

        String[] projection = new String[EffortProvider.CustomerStatus.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.CustomerStatus.ALL_COLUMNS.length; i++) {
            projection[i] = "customer_status." + EffortProvider.CustomerStatus.ALL_COLUMNS[i];
        }
        queryBuilder.setDistinct(true);
        return queryBuilder.query(db, projection, whereClause, whereArgs, null, null, orderBy);
    }

    /**
     * Created lazily under the class lock. The context from the first call is kept for the life of
     * the instance.
     */
    public static synchronized CustomerStatusRepository getInstance(Context context){
        if (instance == null){
            instance = new CustomerStatusRepository(context);

        }
        return instance;
    }

    /**
     * Finds and updates checkin status and if not found creates a new
     * checkin status record for the customer.
     */
    public synchronized int updateStatus(CheckInRecord checkInRecord, String exclusiveEndTime) {
        // When exclusiveEndTime is given, an update only touches a row whose
        // local_modification_time is earlier, so the method can return 0 when the stored row is
        // newer.
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        String andTimeCondition = "";
        String[] timeConditionArgs = null;
        if (!TextUtils.isEmpty(exclusiveEndTime)) {
            andTimeCondition = " AND local_modification_time < ?";
            timeConditionArgs = new String[]{exclusiveEndTime};
        }
        int updated;

        // The remote customer id is turned into a local one only when no route id is set; with a
        // null route id the else branch below then always inserts.
        if(checkInRecord.getRemoteCustomerId()!=null && checkInRecord.getRouteId() ==null){
            checkInRecord.setCustomerId(AssignedRouteStore.getInstance(context).localIdForRemote(checkInRecord.getRemoteCustomerId()));
        }
        // The customer id must be non-null whenever a route id is set, because
        // existsForRouteAndCustomer unboxes it to long.
        if (checkInRecord.getRouteId() != null
                && existsForRouteAndCustomer(checkInRecord.getRouteId(), checkInRecord.getCustomerId())) {
            // Note the argument order: this lookup takes customer id first, unlike
            // existsForRouteAndCustomer, which takes route id first.
            CheckInRecord existing = findByRouteAndCustomer(checkInRecord.getCustomerId(), checkInRecord.getRouteId());
            checkInRecord.setId(existing.getId());
            checkInRecord.setModificationTime(new Date());
            updated = db.update("customer_status", checkInRecord.toContentValues(null), "_id = "
                    + checkInRecord.getId()
                    + andTimeCondition, timeConditionArgs);
            // The id is read back by route and customer after the update, so the caller's record
            // ends up carrying the stored row's _id.
            checkInRecord.setId(findIdByRouteAndCustomer(checkInRecord));
        } else {
            checkInRecord.setModificationTime(new Date());
            long id = db.insert("customer_status", null, checkInRecord.toContentValues(null));
            checkInRecord.setId(id);
            // The insert branch reports 1 without checking the id that insert returned.
            updated = 1;
        }

        return updated;
    }

    /**
     * A COUNT query always yields one row, so the cursor is read without checking moveToNext. Only
     * rows whose status holds the text 'true' are counted.
     */
    public int countActiveByRoute(Long routeId) {
        String sqlQuery = "SELECT COUNT(_id) FROM customer_status WHERE local_assigned_route_id=" + routeId
                + " AND status = 'true'";
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlQuery, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first matching row as a record, or null when the route and customer have none.
     */
    public CheckInRecord findByRouteAndCustomer(Long customerId, long routeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String whereClause = "local_assigned_route_id = " + routeId
                + " AND customer_id = " + customerId;
        Cursor cursor = null;
        try {
            cursor = db.query("customer_status", EffortProvider.CustomerStatus.ALL_COLUMNS, whereClause, null, null, null, null);
            if (cursor.moveToNext()) {
                CheckInRecord record = new CheckInRecord();
                record.populateFrom(cursor);
                return record;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null when the record, its route id or its customer id is null, when no row matches,
     * or when the matched _id is null.
     */
    public Long findIdByRouteAndCustomer(CheckInRecord record) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        if (record == null || record.getRouteId() == null) {
            return null;
        }
        if (record.getCustomerId() == null) {
            return null;
        }
        String sqlQuery = "SELECT _id FROM customer_status"
                + " WHERE local_assigned_route_id = " + record.getRouteId()
                + " AND customer_id = " + record.getCustomerId();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlQuery, null);
            if (!cursor.moveToNext() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the dirty statuses changed at or before the given time whose
     * location, if any, was created by then and is finalized; null if none.
     */
    public List<CheckInRecord> getDirtyStatusesBefore(String timeString) {
        List<CheckInRecord> statuses = null;
        Cursor c = null;
        try {
            String whereCondition = "customer_status.dirty = 'true' AND " +
                    "customer_status.status_change_time<= ? AND ("
                    + "(locations.local_creation_time <= ?"
                    + " OR locations.local_creation_time IS NULL ) "
                    + " AND " + "(location_finalized = 'true' OR "
                    + "location_finalized IS NULL))";
            // The same value is bound to both placeholders, so the status change time and the
            // location creation time are each compared with it.
            String timeArg = String.valueOf(timeString);
            c = queryJoinedStatuses(whereCondition, new String[]{timeArg, timeArg}, null);
            // The list is created only when rows exist, and the loop below runs only in that case.
            if (c.getCount() > 0) {
                statuses = new ArrayList<CheckInRecord>(c.getCount());
            }
            while (c.moveToNext()) {
                CheckInRecord record = new CheckInRecord();
                record.populateFrom(c);
                statuses.add(record);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return statuses;
    }

    public synchronized void deleteById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        // Purpose-8 locations for this status are deleted first, so none are left pointing at a
        // removed row.
        LocationsDao.getInstance(context).deletePurpose8Locations(id);
        db.delete("customer_status", "_id = " + id, (String[]) null);
    }

    public synchronized void deleteByRoute(Long routeId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        Cursor cursor = null;
        try {
            cursor = db.query("customer_status", new String[]{"_id"},
                    "local_assigned_route_id = " + routeId, null, null, null, null);
            while (cursor.moveToNext()) {
                // Each row goes through deleteById so its linked locations are removed too; the
                // nested synchronized call is on the same instance and so does not block.
                deleteById(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true if there is a check-in status stored for given route and
     * customer.
     */
    public boolean existsForRouteAndCustomer(Long routeId, long customerId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String whereClause = "local_assigned_route_id = " + routeId
                + " AND customer_id = " + customerId;
        Cursor cursor = null;
        boolean exists = false;
        try {
            // Only the row count is used here, although every column is selected.
            cursor = db.query("customer_status", EffortProvider.CustomerStatus.ALL_COLUMNS, whereClause, null, null, null, null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

}
