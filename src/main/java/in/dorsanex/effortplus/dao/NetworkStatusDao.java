/*
 * Keeps network status records in network_status, where a record counts as open until its
 * finalized column reads 'true'. getNotFinalized fetches an open record, getFinalized the closed
 * ones, save inserts a record or updates it by local id, and deleteById removes one. One shared
 * instance keeps the first Context it is given; reads use getCache and writes use
 * getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.NetWorkStatus;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatusDao {
    private static NetworkStatusDao instance;
    private Context context;

    private NetworkStatusDao(Context context) {
        this.context = context;
    }

    public static synchronized NetworkStatusDao getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStatusDao(context);
        }
        return instance;
    }

    /**
     * Treats both 'false' and NULL in finalized as open, and returns only the first such row, or
     * null when there is none.
     */
    public NetWorkStatus getNotFinalized() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        NetWorkStatus networkStatus = null;
        try {
            cursor = database.query("network_status", EffortProvider.NetworkStatuses.ALL_COLUMNS, "finalized = 'false' OR finalized IS NULL", null, null, null, null);
            if (cursor.moveToNext()) {
                networkStatus = new NetWorkStatus();
                networkStatus.readFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return networkStatus;
    }

    /**
     * Removes one row by _id; nothing happens when the id is absent.
     */
    public synchronized void deleteById(long id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        database.execSql("DELETE FROM network_status WHERE _id = " + id);
    }

    /**
     * An insert result other than -1 is kept when the object had no local id or got that same id,
     * for example null becoming 7. Otherwise the row with the object's local id is overwritten
     * without any time guard. When that id is null or not present, nothing is written, because
     * there is no remote-id fallback.
     */
    public synchronized void save(NetWorkStatus netWorkStatus, String paramDate) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        // Insert is ignored on conflict; an existing row is updated instead
        long localId = database.insertWithConflict("network_status", null, netWorkStatus.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        if (localId != -1 && (netWorkStatus.getLocalId() == null || AppUtils.areEqual(netWorkStatus.getLocalId(), localId))) {
            netWorkStatus.setLocalId(localId);
            return;
        }
        if (netWorkStatus.getLocalId() != null && existsById(netWorkStatus.getLocalId())) {
            database.update("network_status", netWorkStatus.toContentValues(null), "_id = " + netWorkStatus.getLocalId(), null);
            return;
        }
    }

    /**
     * Returns all rows whose finalized column is the text 'true', or null when there are none.
     */
    public List<NetWorkStatus> getFinalized() {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        List<NetWorkStatus> networkStatusList = null;
        try {
            cursor = database.query("network_status", EffortProvider.NetworkStatuses.ALL_COLUMNS, "finalized = 'true' ", null, null, null, null);
            if (cursor.getCount() > 0)
                networkStatusList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                NetWorkStatus netWorkStatus = new NetWorkStatus();
                netWorkStatus.readFromCursor(cursor);
                networkStatusList.add(netWorkStatus);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return networkStatusList;
    }

    /**
     * COUNT returns one row even for an unknown id, so the cursor read needs no empty check; save
     * relies on this check to decide whether to update.
     */
    public boolean existsById(long localId){
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        boolean exists = false;
        Cursor cursor = null;
        try{
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM network_status WHERE _id = " +
                    localId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            if(count > 0){
                exists = true;
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return exists;
    }
}
