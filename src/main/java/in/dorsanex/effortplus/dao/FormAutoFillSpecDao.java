/*
 * Looks up and stores work form auto-fill specs in the work_form_auto_fill_specs table of the
 * local cache. One shared instance is created on first request. The read goes through
 * CacheManager's getCache handle, while save writes through getCacheAlternate and is synchronized
 * on that instance.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

public class FormAutoFillSpecDao {

    private Context context;
    private static FormAutoFillSpecDao instance;

    private FormAutoFillSpecDao(Context context){
        this.context = context;
    }

    /**
     * Keeps the Context of the first call; contexts passed on later calls are ignored because the
     * instance already exists.
     */
    public static synchronized FormAutoFillSpecDao getInstance(Context context){
        if (instance == null){
            instance = new FormAutoFillSpecDao(context);
        }
        return instance;
    }

    /**
     * Returns the first enabled spec matching both the form spec unique id and the action spec id,
     * or null when none match. The action spec id is bound as text, and enable must hold the
     * string "true". The loop breaks after one row, so further matches are not read.
     */
    public WorkFormAutoFillSpec findFormAutoFillSpec(String formSpecUniqueId, long actionSpecId){
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCache();
        WorkFormAutoFillSpec workFormAutoFillSpec = null;
        Cursor c = null;
        try {
            c = localDb.query("work_form_auto_fill_specs", EffortProvider.WorkFormAutoFillSpecs.ALL_COLUMNS,
                    "form_spec_unique_id = ? AND action_spec_id = ? AND enable = ?",
                    new String[]{formSpecUniqueId, actionSpecId + "", "true"}, null, null, null, null);
            while (c.moveToNext()) {
                workFormAutoFillSpec = new WorkFormAutoFillSpec();
                workFormAutoFillSpec.fillFromCursor(c);
                break;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return workFormAutoFillSpec;
    }

    public synchronized void save(WorkFormAutoFillSpec workFormAutoFillSpec) {
        DatabaseWrapper localDb = CacheManager.getInstance(context).getCacheAlternate();

        ContentValues cv = workFormAutoFillSpec.toContentValues(null);
        // The insert is ignored when the row already exists; that row is updated instead.
        long rowId = localDb.insertWithConflict("work_form_auto_fill_specs", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        // Nothing more happens when the insert made a row and areEqual reports that it matches the
        // spec's id. For example, id 42 inserted as row 42 stops here, while an ignored insert
        // returning -1 updates row 42.
        if (rowId != -1 && AppUtils.areEqual(workFormAutoFillSpec.getWorkFormAutoFillId(), rowId)) {
        } else {
            localDb.update("work_form_auto_fill_specs", cv,
                    "_id = " + workFormAutoFillSpec.getWorkFormAutoFillId(), null);
        }
    }
}
