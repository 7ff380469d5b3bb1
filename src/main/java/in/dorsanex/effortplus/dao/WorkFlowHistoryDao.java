/*
 * Writes workflow history entries to work_flow_histories through the alternate database, with an
 * insert-or-update save as the only operation.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFlowEntry;

public class WorkFlowHistoryDao {

    private static WorkFlowHistoryDao instance;
    private Context context;

    private WorkFlowHistoryDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkFlowHistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowHistoryDao(context);
        }
        return instance;
    }

    public synchronized void save(WorkFlowEntry workflowEntry) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        // Fill local id if only remote ID is present
        if (workflowEntry.getLocalFormId() == null && workflowEntry.getRemoteFormId() != null) {
            // The local form id is resolved through FormDao before the values are built, so the
            // stored row references the local form even when the entry arrived with only the
            // remote one.
            FormDao dao = FormDao.getInstance(context);
            Long localFormId = dao.getLocalIdFromRemoteId(workflowEntry.getRemoteFormId());
            workflowEntry.setLocalFormId(localFormId);
        }

        ContentValues values = workflowEntry.toContentValues(null);
        // An ignored insert (-1), or one whose new row id differs from the entry's id, falls back
        // to updating the row whose _id is the entry's id.
        long recordId = db.insertWithConflict("work_flow_histories", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (recordId == -1 || (workflowEntry.getId() != null && !AppUtils.areEqual(workflowEntry.getId(), recordId))) {
            String sqlWhere = "_id = " + workflowEntry.getId();
            db.update("work_flow_histories", values, sqlWhere, null);
        }
    }
}
