/*
 * Stores which remote employees a work is shared with, in work_sharing_mappings, and answers
 * sharing questions about a work. save upserts one mapping, and the deleteByRemoteWorkId pair
 * clears all mappings of a remote work. getRemoteEmployeeIds turns a local work id into the
 * comma-joined remote employee ids mapped to it. hasMatchingEmployee compares such a list with the
 * work's own sharing list without touching the database.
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
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSharingMapping;

import java.util.ArrayList;
import java.util.List;

public class SharingMappingDao {

    private Context context;
    private static SharingMappingDao instance;

    private SharingMappingDao(Context c){
        this.context = c;
    }

    public static synchronized SharingMappingDao getInstance(Context context){
        if (instance == null){
            instance = new SharingMappingDao(context);
        }
        return instance;
    }

    public synchronized void save(WorkSharingMapping workSharingMapping) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues cv = workSharingMapping.toContentValues(null);
        // The insert is ignored when the row already exists; that row is updated instead.
        long rowId = localDb.insertWithConflict("work_sharing_mappings", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        // A successful insert with no model id, or with an id matching the new row id, is final.
        // Otherwise the row with the mapping's _id is updated, as happens whenever the insert is
        // ignored and returns -1.
        if (rowId != -1 && (workSharingMapping.getId() == null || AppUtils.areEqual(workSharingMapping.getId(), rowId))) {
        } else {
            localDb.update("work_sharing_mappings", cv,
                    "_id = " + workSharingMapping.getId(), null);
        }
    }

    /**
     * Takes the database handle from the caller, so the delete runs on whichever handle the caller
     * passes. The overload below passes getCacheAlternate.
     */
    public synchronized void deleteByRemoteWorkId(DatabaseWrapper cache, Long remoteId) {
        String selection = "remote_work_id = " + remoteId;
        cache.delete("work_sharing_mappings", selection, null);
    }

    public synchronized void deleteByRemoteWorkId(Long remoteId) {

        deleteByRemoteWorkId(CacheManager.getInstance(context).getCacheAlternate(), remoteId);
    }

    /**
     * Returns false for a null work, an empty id list, or a work that lacks a remote id or sharing
     * employee ids. Otherwise it returns true when any id appears in both comma lists. Ids are
     * compared as exact strings, so "5" and " 5" differ; sharing ids "3,5" and "5,8" match on 5.
     */
    public boolean hasMatchingEmployee(Work work, String remoteEmployeeIds){
        if(work == null){
            return false;
        }

        if (TextUtils.isEmpty(remoteEmployeeIds)){
            return false;
        }

        if(work.getRemoteId() == null){
            return false;
        }else {
            if(TextUtils.isEmpty(work.getWorkSharingEmpIds())){
                return false;
            }
            String[] assignedRemoteEmpIdArray = TextUtils.split(work.getWorkSharingEmpIds(), ",");
            String[] remoteEmployeeIdArray = TextUtils.split(remoteEmployeeIds, ",");

            for (String assignedRemoteEmpId : assignedRemoteEmpIdArray){
                for (String remoteEmpId : remoteEmployeeIdArray){
                    if (TextUtils.equals(assignedRemoteEmpId,remoteEmpId)){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public String getRemoteEmployeeIds(Long workId){
        Cursor c = null;
        DatabaseWrapper dbCache = CacheManager.getInstance(context).getCache();
        List<Long> remoteEmployeeIds = new ArrayList<>();
        // Mappings are keyed by remote work id. If no remote id comes back, the condition reads "=
        // null", which matches no row, so the method returns null.
        Long remoteWorkId = WorksDao.getInstance(context).getRemoteIdForLocal(workId);
        try {
            c = dbCache.rawQuery("SELECT remote_employee_id" +
                    " FROM work_sharing_mappings" +
                    " WHERE remote_work_id = " + remoteWorkId, null);
            while (c.moveToNext()) {
               Long remoteEmpId = c.getLong(0);
               remoteEmployeeIds.add(remoteEmpId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The ids are joined with commas, for example "11,12". The method returns null rather than
        // an empty string when nothing is mapped.
        if(remoteEmployeeIds.size()>0){
            String remoteEmpIdsStr = TextUtils.join(",",remoteEmployeeIds);
            return remoteEmpIdsStr;
        }
        return null;
    }
}
