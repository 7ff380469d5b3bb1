/*
 * Writes request and response details to the sync_request_response_details table through the
 * alternate cache from CacheManager. saveResponse either updates an existing row or inserts a new
 * one, depending on whether a row id is given, and insertResponse is the insert-only shortcut.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

public class SyncResponseRepository {

    private static SyncResponseRepository instance;

    private Context context;

    private SyncResponseRepository(Context context) {
        this.context = context;
    }

    public static synchronized SyncResponseRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SyncResponseRepository(context);
        }
        return instance;
    }

    /**
     * A rowId of -1 means insert and returns the new row id; any other rowId updates that row and
     * always returns -1, so the return value carries no update count.
     */
    public synchronized long saveResponse(long rowId, ContentValues cv) {
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCacheAlternate();
        if (rowId != -1) {
            dbCache.update("sync_request_response_details", cv, "_id = " + rowId, null);
            return -1;
        } else {
            long id = dbCache.insert("sync_request_response_details", null, cv);
            return id;
        }
    }

    public long insertResponse(ContentValues cv) {
        // Passing -1 sends every call down the insert branch.
        return saveResponse(-1, cv);
    }
}
