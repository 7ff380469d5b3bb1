/*
 * Lists the work specs that a given action can lead to, by joining work_next_work_specs links to
 * work_specs, and stores those links. Reads use the getCache handle, and writes use
 * getCacheAlternate. save is synchronized on the single shared instance.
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
import in.dorsanex.effortplus.model.WorkNextWorkSpec;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class NextWorkSpecDao {
    private Context context;
    private static NextWorkSpecDao instance;

    private NextWorkSpecDao(Context context){
        this.context = context;
    }

    public static synchronized NextWorkSpecDao getInstance(Context context){
        if (instance == null){
            instance = new NextWorkSpecDao(context);
        }
        return instance;
    }

    public List<WorkSpec> getNextWorkSpecs(long currentActionId) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        QueryBuilderWrapper queryBuilder = new QueryBuilderWrapper();
        queryBuilder
                .setTables("work_next_work_specs nws JOIN work_specs ws ON  nws."
                        + "next_work_spec_id =  ws._id");
        List<WorkSpec> nextWorkSpecs = new ArrayList<WorkSpec>();
        // Every work spec column gets the ws. prefix, turning for example _id into ws._id. Columns
        // that also exist in the link table, such as _id and deleted, then resolve to work_specs.
        String[] columns = new String[EffortProvider.WorkSpecs.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.WorkSpecs.ALL_COLUMNS.length; i++) {
            columns[i] = "ws." + EffortProvider.WorkSpecs.ALL_COLUMNS[i];
        }
        Cursor c = null;
        try {
            // Only links whose action_id equals currentActionId are returned, and both the link
            // and its target work spec must have deleted stored as 'false'. An empty list means
            // there was no match.
            c = queryBuilder.query(localDb, columns, "action_id = " + currentActionId
                            + " AND nws.deleted = 'false' "
                            + " AND ws.deleted = 'false'", null, null,
                    null, null);
            while (c.moveToNext()) {
                WorkSpec workSpec = new WorkSpec();
                workSpec.loadFromCursor(c);

                nextWorkSpecs.add(workSpec);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return nextWorkSpecs;
    }

    public synchronized void save(WorkNextWorkSpec nextWorkSpec) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues cv = nextWorkSpec.toContentValues(null);
        // The insert is ignored when the row already exists; that row is updated instead.
        long rowId = localDb.insertWithConflict("work_next_work_specs", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        // A fresh row that matches the model id, or a null model id, needs nothing more. An
        // ignored insert updates the row with the model's _id; for example, id 7 with result -1
        // updates row 7.
        if (rowId != -1 && (nextWorkSpec.getWorkNextWorkSpecId() == null || AppUtils.areEqual(nextWorkSpec.getWorkNextWorkSpecId(), rowId))) {
        } else {
            localDb.update("work_next_work_specs", cv,
                    "_id = " + nextWorkSpec.getWorkNextWorkSpecId(), null);
        }
    }
}
