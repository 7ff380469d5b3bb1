/*
 * Stores the stage of a workflow in the work_flow_stage table and reads it back by workflow id;
 * writes go through the alternate database under the singleton's lock.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.Stage;
import in.dorsanex.effortplus.provider.EffortProvider;

public class WorkFlowStageDao {

    /**
     * Singleton holder; only the first Context passed to getInstance is kept.
     */
    private static WorkFlowStageDao instance;
    private Context context;

    private WorkFlowStageDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkFlowStageDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowStageDao(context);
        }
        return instance;
    }

    /**
     * Returns the first stage row whose work_flow_id matches, filled through Stage.readCursor, or
     * null if the workflow has no stage row.
     */
    public Stage getByWorkFlowId(long workFlowId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String whereClause = "work_flow_id = " + workFlowId;
            cursor = db.query("work_flow_stage", EffortProvider.WorkFlowStages.ALL_COLUMNS, whereClause, null, null, null, null);
            if (cursor.moveToNext()) {
                Stage stage = new Stage();
                stage.readCursor(cursor);
                return stage;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public synchronized void save(Stage workFlowStage) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues values = workFlowStage.toContentValues(null);
        // If the insert is ignored (-1) or yields a row id other than the stage id, the row whose
        // _id equals the stage id is updated with the same values.
        long recordId = db.insertWithConflict("work_flow_stage", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (recordId == -1 || (workFlowStage.getStageId() != null && !AppUtils.areEqual(workFlowStage.getStageId(), recordId))) {
            String sqlWhere = "_id = " + workFlowStage.getStageId();
            db.update("work_flow_stage", values, sqlWhere, null);
        }
    }
}
