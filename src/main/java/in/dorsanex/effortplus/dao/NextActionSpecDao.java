/*
 * Finds the action specs that may follow a given action by joining the work_next_action_specs
 * links to work_action_specs, and stores those links. getNextActionSpecs uses the getCache handle
 * and hands off to queryNextActionSpecs, which works on whatever DatabaseWrapper it is given. save
 * writes through getCacheAlternate on the single shared instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.QueryBuilderWrapper;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkNextActionSpec;

import java.util.ArrayList;
import java.util.List;

public class NextActionSpecDao {
    private Context context;
    private static NextActionSpecDao instance;

    private NextActionSpecDao(Context context){
        this.context = context;
    }

    public static synchronized NextActionSpecDao getInstance(Context context){
        if (instance == null){
            instance = new NextActionSpecDao(context);
        }
        return instance;
    }

    public List<WorkActionSpec> getNextActionSpecs(long currentActionId) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        return queryNextActionSpecs(localDb, currentActionId);
    }

    /**
     * Returns the target action spec of every link whose action_id is currentActionId. A link is
     * skipped when either the link or its target is marked deleted; both deleted flags are
     * compared as the text 'false'. The list is empty when no link matches.
     */
    public List<WorkActionSpec> queryNextActionSpecs(DatabaseWrapper localDb, long currentActionId) {
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        WorkActionSpecDao.getInstance(context);
        queryBuilder
                .setTables("work_next_action_specs nac JOIN work_action_specs"
                        + " wac ON  nac.next_action_id =  wac._id");
        List<WorkActionSpec> nextActionSpecs = new ArrayList<WorkActionSpec>();
        // _id and deleted are qualified with wac because the link table also has both columns: it
        // is filtered on nac.deleted and updated by _id in save. This makes the id the target
        // action spec's own id, not the link row's.
        String[] columns = new String[]{"wac._id", "work_spec_id",
                "name", "description",
                "form_spec_unique_id", "wac.deleted",
                "created_by", "modified_by", "start_state",
                "end_state", "form_reuse", "emp_group_ids",
                "action_assignment_enabled", "manual", "allocation_method",
                "action_assign_to_immediate_manager", "override_auto_allocation",
                "action_spec_id_of_manager", "rule_name"};
        Cursor c = null;
        try {
            c = queryBuilder.query(localDb, columns, "nac.action_id = " + currentActionId
                            + " AND nac.deleted = 'false' "
                            + " AND wac.deleted = 'false'", null, null,
                    null, null);
            while (c.moveToNext()) {
                WorkActionSpec workActionSpec = new WorkActionSpec();
                workActionSpec.fillFromCursor(c);
                // rule_name is looked up by column name and set separately, after fillFromCursor
                // has filled the rest of the spec.
                workActionSpec.setRuleName(c.getString(c.getColumnIndex("rule_name")));
                nextActionSpecs.add(workActionSpec);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return nextActionSpecs;
    }

    public synchronized void save(WorkNextActionSpec nextActionSpec) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues cv = nextActionSpec.toContentValues(null);
        // The insert is ignored when the row already exists; that row is updated instead.
        long rowId = localDb.insertWithConflict("work_next_action_specs", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        // An ignored insert (-1), or a new row id that differs from the link's own id, leads to an
        // update of the row whose _id is that link id. With a null id and a successful insert,
        // nothing further happens.
        if (rowId != -1 && (nextActionSpec.getWorkNextActionSpecId() == null || AppUtils.areEqual(nextActionSpec.getWorkNextActionSpecId(), rowId))) {
        } else {
            localDb.update("work_next_action_specs", cv,
                    "_id = " + nextActionSpec.getWorkNextActionSpecId(), null);
        }
    }
}
