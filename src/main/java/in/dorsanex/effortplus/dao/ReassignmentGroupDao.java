/*
 * Keeps reassignment group ids in work_reassignment_group_ids, one row per key, whose value is a
 * comma-separated list of ids. save upserts a key's list, getGroupIds flattens every row's list
 * into one list of longs, and getGroupIdsString joins that back into a single comma string. Reads
 * use getCache, while writes use getCacheAlternate and are synchronized on the single shared
 * instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class ReassignmentGroupDao {
    public static final String TAG = "ey";

    private Context context;
    private static ReassignmentGroupDao instance;

    private ReassignmentGroupDao(Context c) {
        this.context = c;
    }

    public static synchronized ReassignmentGroupDao getInstance(Context context) {
        if (instance == null) {
            instance = new ReassignmentGroupDao(context);
        }
        return instance;
    }

    /**
     * Returns the table's own _id for the row with this key, not the stored value. The result is
     * null when the key is absent or that _id is NULL.
     */
    public Long findGroupId(String key) {
        Cursor c = null;
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        Long remoteGroupId = null;
        try {
            c = localDb.rawQuery("SELECT _id FROM work_reassignment_group_ids WHERE key = ?", new String[]{String.valueOf(key)});
            if (c.moveToNext() && !c.isNull(0)) {
                remoteGroupId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return remoteGroupId;
    }

    public String getGroupIdsString() {

        // For example, rows holding "3,4" and "9" give "3,4,9", and an empty table gives an empty
        // string.
        return TextUtils.join(",", getGroupIds());
    }

    public synchronized void deleteGroupId(long remoteGroupId){
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
        // Deletes the row whose key matches the given number, which is written directly into the
        // statement.
        localDb.execSql("DELETE FROM work_reassignment_group_ids WHERE key = " + remoteGroupId);
    }

    public synchronized void save(String groupKey, String groupId) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues cv = new ContentValues();
        // Concatenating with an empty string turns a null key or id into the text "null" rather
        // than a SQL NULL.
        AppUtils.putValue(cv, "key", groupKey+"");
        AppUtils.putValue(cv, "value", groupId+"");

        // The insert is ignored when the key already exists; that row is updated instead.
        long rowId = localDb.insertWithConflict("work_reassignment_group_ids", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId != -1) {
            // After a real insert, the key is looked up again. The update below runs only if the
            // row found has a different _id from the row just inserted.
            Long groupIdLong = findGroupId(groupKey);
            if (groupIdLong == null || AppUtils.areEqual(groupIdLong, rowId)) {
                return;
            }
        }
        // Reached after an ignored insert (-1) or an id mismatch. It replaces the key and value of
        // every row with this key.
        localDb.update("work_reassignment_group_ids", cv, "key = ?", new String[]{groupKey+""});
    }

    public List<Long> getGroupIds() {
        Cursor c = null;
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        List<Long> remoteGroupIds = new ArrayList<>();
        try {
            c = localDb.rawQuery("SELECT value FROM work_reassignment_group_ids", null);
            while (c.moveToNext()) {
                String remoteGroupIdsCommaStr = c.getString(0);
                if(!TextUtils.isEmpty(remoteGroupIdsCommaStr)) {
                    String[] ids = remoteGroupIdsCommaStr.split(",");
                    for (String remoteGroupId : ids) {
                        // Each comma piece must parse as a long, or Long.parseLong throws
                        // NumberFormatException. Null and empty values are skipped before
                        // splitting.
                        remoteGroupIds.add(Long.parseLong(remoteGroupId));
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return remoteGroupIds;
    }
}
