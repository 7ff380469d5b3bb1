/*
 * Records print logs in print_logs and tracks which of them still have to reach the server. A log
 * is saved under a local _id and later gets its remote_id through updateRemoteId. Rows with a NULL
 * remote_id are unsynced. findUnsyncedLogs holds back any log whose form has no remote id yet,
 * checking each form through FormDao. Writes go through getCacheAlternate() under the instance
 * lock, and reads through getCache().
 */
package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.PrintLog;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrintLogDao {
    private static PrintLogDao instance;
    private Context context;

    private PrintLogDao(Context context) {
        this.context = context;
    }

    public static synchronized PrintLogDao getInstance(Context context) {
        if (instance == null) {
            instance = new PrintLogDao(context);
        }
        return instance;
    }

    /**
     * A successful insert writes the new row id back to the model as its local id. When the insert
     * is ignored or lands on another id, the row is updated by local id if that row exists, or
     * else by remote id, and the count of updated rows is returned. If neither exists, nothing is
     * written and 1 is still returned.
     */
    public synchronized int save(PrintLog printLog, String specUniqueId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        new Date();
        long id = cache.insertWithConflict("print_logs", null, printLog.toContentValues(null), SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 || printLog.getLocalId() != null && !AppUtils.areEqual(printLog.getLocalId(), id)) {
            if (printLog.getLocalId() != null && exists(printLog.getLocalId())) {
                int noOfUpdatedRows = cache.update("print_logs", printLog.toContentValues(null), BaseColumns._ID + " = " + printLog.getLocalId(), null);
                return  noOfUpdatedRows;
            }
            if (printLog.getRemoteId() != null && existsByRemoteId(printLog.getRemoteId())) {
                return cache.update("print_logs",  printLog.toContentValues(null), "remote_id = " + printLog.getRemoteId(), null);
            }
            return 1;
        }
        printLog.setLocalId(Long.valueOf(id));
        return 1;
    }

    /**
     * Counts rows with the local id; COUNT always gives one row to read.
     */
    public boolean exists(long localId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(" + BaseColumns._ID + ") AS count FROM print_logs"
                    + " WHERE " + BaseColumns._ID + " = " + localId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * COUNT(remote_id) counts only non-null remote ids equal to the argument.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = cache.rawQuery("SELECT COUNT(remote_id) AS count FROM print_logs"
                    + " WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            return cursor.getLong(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an empty list, not null, when nothing is pending. Logs with no local form id are
     * always included.
     */
    public List<PrintLog> findUnsyncedLogs(String countSelection) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCache();
        List<PrintLog> printLogs = new ArrayList<PrintLog>();
        FormDao formDao=FormDao.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = cache.query("print_logs", EffortProvider.PrintLogColumns.ALL_COLUMNS,
                    "remote_id IS NULL " , null, null, null,null);
            while (cursor.moveToNext()) {
                PrintLog printLog = new PrintLog();
                printLog.loadFromCursor(cursor);
                // logs of forms not yet synced are skipped
                if (printLog.getLocalFormId() != null) {
                    if (formDao.getRemoteIdForLocal(printLog.getLocalFormId()) != null) {
                        printLogs.add(printLog);
                    }
                } else {
                    printLogs.add(printLog);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return printLogs;
    }

    /**
     * Setting remote_id removes the row from findUnsyncedLogs and lets later saves of the same log
     * match it through existsByRemoteId.
     */
    public synchronized void updateRemoteId(long localId, long remoteId) {
        DatabaseWrapper cache = CacheManager.getInstance(context).getCacheAlternate();
        cache.execSql("UPDATE print_logs SET remote_id"
                + " = " + remoteId + " WHERE " + BaseColumns._ID + " = " + localId);
    }
}
