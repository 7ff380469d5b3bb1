/*
 * Keeps the link between a mapped entity, identified by its string mapping_entity_id, and the
 * workflow it belongs to, in work_flow_entity_mappings. Lookups by entity id return either just
 * the workflow id or the whole mapping object. save writes through the alternate database and,
 * when the insert conflicts, updates by entity id and entity type. WorkFlowSpecDao uses
 * getWorkFlowIdByEntityId to get from an entity to its workflow spec.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFlowFormSpecMapping;
import in.dorsanex.effortplus.provider.EffortProvider;

public class WorkFlowEntityMappingDao {

    private static WorkFlowEntityMappingDao instance;
    private Context context;

    private WorkFlowEntityMappingDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkFlowEntityMappingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowEntityMappingDao(context);
        }
        return instance;
    }

    /**
     * Reads only the work_flow_id column of the first matching row; with no ordering given, SQLite
     * decides which row comes first if an entity is mapped more than once. Returns null when the
     * entity has no mapping.
     */
    public Long getWorkFlowIdByEntityId(String entityId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String table = "work_flow_entity_mappings";
            String[] columns = new String[]{"work_flow_id"};
            String selection = "mapping_entity_id = ?";
            cursor = db.query(table, columns, selection, new String[]{String.valueOf(entityId)}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public synchronized void save(WorkFlowFormSpecMapping workFlowFormSpecMapping) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = workFlowFormSpecMapping.toContentValues(null);
        // When the insert is ignored (-1) or lands on a row id different from the model's record
        // id, the existing mapping is updated. That row is found by mapping entity id plus entity
        // type, not by _id, so the record id only decides whether the update runs.
        long recordId = db.insertWithConflict("work_flow_entity_mappings", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (recordId == -1 || (workFlowFormSpecMapping.getRecordId() != null && !AppUtils.areEqual(workFlowFormSpecMapping
                .getRecordId(), recordId))) {
            String sqlWhere = "mapping_entity_id = ? AND entity_type = " + workFlowFormSpecMapping.getEntityType();
            db.update("work_flow_entity_mappings", values, sqlWhere,
                    new String[]{String.valueOf(workFlowFormSpecMapping.getMappingEntityId())});
        }
    }

    /**
     * Like getWorkFlowIdByEntityId, but fills a full mapping object from every column; null when
     * no row matches.
     */
    public WorkFlowFormSpecMapping getMappingByEntityId(String entityId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String table = "work_flow_entity_mappings";
            String[] columns = EffortProvider.WorkFlowEntityMappings.ALL_COLUMNS;
            String selection = "mapping_entity_id = ?";
            cursor = db.query(table, columns, selection, new String[]{String.valueOf(entityId)}, null, null, null);
            if (cursor.moveToNext()) {
                WorkFlowFormSpecMapping workFlowFormSpecMapping = new WorkFlowFormSpecMapping();
                workFlowFormSpecMapping.fromCursor(cursor);
                return workFlowFormSpecMapping;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
