/*
 * Stores recorded location points in travel_history_locations and reads them back for a time
 * window. The read merges in unsynced rows from the locations table. saveLocation upserts a point,
 * using exists and getCreationTime to choose update or insert and to keep the original creation
 * time, and it stamps the modification time. deleteOldLocations prunes history by that
 * modification time. Writes use the alternate cache handle, while reads use the regular one.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.LocationPoint;

import java.util.ArrayList;
import java.util.Date;

public class TravelHistoryDao {
    private static TravelHistoryDao instance;
    private Context context;

    private TravelHistoryDao(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton that keeps the Context from the first call.
     */
    public static synchronized TravelHistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new TravelHistoryDao(context);
        }
        return instance;
    }

    /**
     * local_modification_time is compared as text against DateUtils2.formatDayStart(3). This orders
     * correctly only when both values share the same sortable format. Returns the number of rows
     * deleted.
     */
    public long deleteOldLocations() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        return database.delete("travel_history_locations",
                "local_modification_time < '" + DateUtils2.formatDayStart(3) + "'", (String[]) null);
    }

    /**
     * Both bounds are exclusive, so a point stamped exactly at startTime or endTime is left out. A
     * row qualifies if any one of its fused, gps or network coordinate pairs is fully present.
     */
    public ArrayList<LocationPoint> getLocationsBetween(String startTime, String endTime) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        ArrayList<LocationPoint> locationPoints = new ArrayList<>();

        // Stored travel history plus unsynced locations inside the time window
        String query =
                "SELECT * FROM travel_history_locations WHERE ((fused_latitude IS NOT NULL AND fused_longitude IS NOT NULL)"
                        + " OR (gps_latitude IS NOT NULL AND gps_longitude IS NOT NULL)"
                        + " OR (network_latitude IS NOT NULL AND network_longitude IS NOT NULL))"
                        + " AND local_creation_time > ? AND local_creation_time < ? AND purpose = 1"

                        + " UNION SELECT * FROM locations WHERE ((fused_latitude IS NOT NULL AND  fused_longitude IS NOT NULL)"
                        + " OR (gps_latitude IS NOT NULL AND gps_longitude IS NOT NULL)"
                        + " OR (network_latitude IS NOT NULL AND network_longitude IS NOT NULL))"
                        + " AND local_creation_time > ? AND local_creation_time < ?"
                        + " AND dirty = 'true' AND purpose = 1 ORDER BY local_creation_time";
        // The four placeholders take the start and end twice, once for each SELECT in the UNION.
        // UNION also drops rows that are identical in every column, and the ORDER BY sorts the
        // combined result.
        String[] queryArgs = {String.valueOf(startTime), String.valueOf(endTime), String.valueOf(startTime), String.valueOf(endTime)};
        try {
            cursor = db.rawQuery(query, queryArgs);
            while (cursor.moveToNext()) {
                LocationPoint locationPoint = new LocationPoint();
                locationPoint.readCursor(cursor);
                locationPoints.add(locationPoint);
            }
        }
        finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return locationPoints;
    }

    public synchronized void saveLocation(LocationPoint locationPoint) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        // A point with an id that is already stored is updated in place; every other point,
        // including one whose id is not found, is inserted.
        if (locationPoint.getId() != null && exists(locationPoint.getId())) {
            locationPoint.setLocalModificationTime(new Date());
            // Keeps the stored creation time when the caller did not supply one, so an update does
            // not wipe it.
            if (locationPoint.getLocalCreationTime() ==  null) {
                locationPoint.setLocalCreationTime(getCreationTime(locationPoint.getId()));
            }
            database.update("travel_history_locations", locationPoint.toContentValues(null), "_id = " + locationPoint.getId(), null);
        }
        else {
            // One Date is shared, so a new point's creation and modification times are equal when
            // the caller set no creation time.
            Date creationTime = new Date();
            if (locationPoint.getLocalCreationTime() == null) {
                locationPoint.setLocalCreationTime(creationTime);
            }
            locationPoint.setLocalModificationTime(creationTime);
            // The returned row id is written back, so saving the same object again takes the
            // update path.
            locationPoint.setId(database.insert("travel_history_locations", null, locationPoint.toContentValues(null)));
        }
    }

    /**
     * COUNT returns exactly one row even when nothing matches, which is why the moveToNext result
     * is not checked.
     */
    public boolean exists(long locationId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM travel_history_locations WHERE _id = " + locationId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Precondition: the row exists. saveLocation calls this only after exists has confirmed it,
     * and the stored text is parsed by DateUtils2.parseDate.
     */
    public Date getCreationTime(long locationId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT local_creation_time FROM travel_history_locations WHERE _id = " + locationId, null);
            cursor.moveToNext();
            return DateUtils2.parseDate(cursor.getString(0));
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
    }
}
