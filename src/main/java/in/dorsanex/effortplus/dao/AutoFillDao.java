/*
 * Looks up and stores form-to-work auto-fill specs in the form_to_work_auto_fill_specs table
 * through one shared instance. Reads use CacheManager's getCache database and writes use
 * getCacheAlternate. save tries a conflict-ignoring insert first. It then updates the row keyed by
 * the spec's own id when the insert reports -1 or returns a row id other than that id.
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
import in.dorsanex.effortplus.model.FormToWorkAutoFillSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

public class AutoFillDao {

    /**
     * Created lazily by getInstance. The Context from the first call is kept for every later query
     * and save.
     */
    private static AutoFillDao instance;
    private Context context;

    private AutoFillDao(Context context) {
        this.context = context;
    }

    public static synchronized AutoFillDao getInstance(Context context) {
        if (instance == null) {
            instance = new AutoFillDao(context);
        }
        return instance;
    }

    /**
     * Returns a spec built from the first matching row, or null when no row matches. A null or
     * empty formUniqueId drops the form condition, leaving only the action filter. For example,
     * "f1" with 5 gives "form_spec_unique_id = ? AND action_spec_id = 5" with args {"f1"}, while
     * null with 5 gives "action_spec_id = 5" with no args.
     */
    public FormToWorkAutoFillSpec getByFormAndAction(String formUniqueId, Long actionSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        FormToWorkAutoFillSpec autoFillSpec = null;
        String formUniqueCondition = "";
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(formUniqueId)) {
            formUniqueCondition = "form_spec_unique_id = ? AND ";
            selectionArgs = new String[]{formUniqueId};
        }
        try {
            cursor = db.query("form_to_work_auto_fill_specs", EffortProvider.FormToWorkAutoFillSpecs.ALL_COLUMNS,
                    formUniqueCondition
                    + "action_spec_id = " + actionSpecId,
                    selectionArgs, null, null, null);
            // Only one row is turned into a spec; the break ends the loop after the first.
            while (cursor.moveToNext()) {
                autoFillSpec = new FormToWorkAutoFillSpec();
                autoFillSpec.fillFromCursor(cursor);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return autoFillSpec;
    }

    public synchronized void save(FormToWorkAutoFillSpec autoFillSpec) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = autoFillSpec.toContentValues(null);
        // Insert first; fall back to an update when the row could not be inserted as is
        long rowId = db.insertWithConflict("form_to_work_auto_fill_specs", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        // A result of -1 means no row was inserted. A row id that differs from the spec's id also
        // counts as a mismatch. In both cases the values are written onto the row whose _id is the
        // spec's id.
        if (rowId == -1L || !AppUtils.areEqual(autoFillSpec.getFormToWorkAutoFillId(), rowId)) {
            db.update("form_to_work_auto_fill_specs", values, "_id = " +
                    autoFillSpec.getFormToWorkAutoFillId(), null);
        }
    }
}
