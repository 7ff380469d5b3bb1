/*
 * Reads and writes workflow specs, modelled as AccessRule, in work_flow_specs. Specs are found
 * either directly by _id or indirectly. In the indirect path an entity id is resolved to a
 * workflow id through WorkFlowEntityMappingDao, and a form or form spec id is first turned into
 * that entity id through FormDao or FormSpecDao. Only the indirect lookups skip specs marked
 * deleted.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.AccessRule;
import in.dorsanex.effortplus.provider.EffortProvider;

public class WorkFlowSpecDao {

    private static WorkFlowSpecDao instance;
    private Context context;

    private WorkFlowSpecDao(Context context) {
        this.context = context;
    }

    public static synchronized WorkFlowSpecDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFlowSpecDao(context);
        }
        return instance;
    }

    /**
     * Direct lookup by _id; unlike getByEntityId it does not filter on the deleted column, so
     * soft-deleted specs are still returned.
     */
    public AccessRule getById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            String whereClause = "_id = " + id;
            cursor = db.query("work_flow_specs", EffortProvider.WorkFlowSpecs.ALL_COLUMNS, whereClause, null, null, null, null);
            if (cursor.moveToNext()) {
                AccessRule spec = new AccessRule();
                spec.fromCursor(cursor);
                return spec;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Form id to spec: the form's spec unique id serves as the mapping entity id, and the method
     * returns null when FormDao finds none.
     */
    public AccessRule getByWorkFlowId(Long workflowId) {
        FormDao dao = FormDao.getInstance(context);
        String uniqueId = dao.getFormSpecUniqueId(workflowId);
        if (uniqueId == null) return null;

        return getByEntityId(uniqueId);
    }

    /**
     * Two steps: the mapping table gives the workflow id, then the spec row with that _id is read
     * only if its deleted column is 'false'. Returns null when either step finds nothing.
     */
    public AccessRule getByEntityId(String entityId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        // Get work flow id from mapping table
        Long ruleId = WorkFlowEntityMappingDao.getInstance(context).getWorkFlowIdByEntityId(entityId);
        if (ruleId == null) return null;

        Cursor cursor = null;
        try {
            String whereClause = "_id = '" + ruleId + "' AND deleted = 'false'";
            cursor = db.query("work_flow_specs", EffortProvider.WorkFlowSpecs.ALL_COLUMNS, whereClause, null, null, null, null);
            if (cursor.moveToNext()) {
                AccessRule accessRule = new AccessRule();
                accessRule.fromCursor(cursor);
                return accessRule;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public synchronized void save(AccessRule workFlowSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues values = workFlowSpec.toContentValues(null);
        // Same upsert pattern as the other DAOs: an ignored insert or a row id mismatch triggers
        // an update of the row whose _id is the spec's id.
        long recordId = db.insertWithConflict("work_flow_specs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (recordId == -1 || (workFlowSpec.getId() != null && !AppUtils.areEqual(workFlowSpec.getId(), recordId))) {
            String sqlWhere = "_id = " + workFlowSpec.getId();
            db.update("work_flow_specs", values, sqlWhere, null);
        }
    }

    /**
     * The form spec id is converted to the spec's unique id through FormSpecDao and handed to
     * getByEntityId.
     */
    public AccessRule getByRemoteId(long formSpecId) {
        FormSpecDao dao = FormSpecDao.getInstance(context);
        String entityId = dao.getUniqueIdById(formSpecId);
        return getByEntityId(entityId);
    }
}
