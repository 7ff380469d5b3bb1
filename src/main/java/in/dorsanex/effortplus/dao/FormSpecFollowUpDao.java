/*
 * Reads and writes rows of work_spec_form_spec_follow_ups, which tie a form spec unique id to a
 * work form spec unique id under a text enable flag. One shared instance is kept, built from the
 * first Context passed in. Writes use the cache's alternate handle and reads use its regular one.
 * Deletion clears the row's FollowUpMappingStore entries first, and deleteByFormSpecId reaches
 * rows only through delete, so that order also holds for bulk removal.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.WorkSpecFormSpecFollowUp;
import in.dorsanex.effortplus.provider.EffortProvider;

public class FormSpecFollowUpDao {
    private Context context;
    /**
     * Holds the single instance; once it is set, later getInstance calls ignore their Context
     * argument.
     */
    private static FormSpecFollowUpDao getInstance;

    private FormSpecFollowUpDao(Context context) {
        this.context = context;
    }

    public static synchronized FormSpecFollowUpDao getInstance(Context context) {
        if (getInstance == null) {
            getInstance = new FormSpecFollowUpDao(context);
        }
        return getInstance;
    }

    /**
     * Insert-or-update: CONFLICT_IGNORE makes the insert return -1 when a clashing row exists, and
     * the update then rewrites that row by the model's id. An update also runs when the insert
     * added a row whose id differs from the model's non-null id. For example, a follow-up with id
     * 7 that is already stored gives rowId -1, so its values overwrite row 7.
     */
    public synchronized void save(WorkSpecFormSpecFollowUp formSpecFollowUp) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = formSpecFollowUp.toContentValues(null);
        long rowId = db.insertWithConflict("work_spec_form_spec_follow_ups", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId == -1 || (formSpecFollowUp.getId() != null && !AppUtils.areEqual(formSpecFollowUp.getId(), rowId))) {
            db.update("work_spec_form_spec_follow_ups", values, "_id = " + formSpecFollowUp.getId(), null);
        }
    }

    public void delete(Long workSpecFormSpecFollowUpId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        FollowUpMappingStore followUpMappingStore = FollowUpMappingStore.getInstance(context);
        // Entries keyed by this follow-up id are cleared before the row itself is deleted.
        followUpMappingStore.deleteForFollowUp(workSpecFormSpecFollowUpId);
        db.delete("work_spec_form_spec_follow_ups", "_id = ?", new String[] {workSpecFormSpecFollowUpId + ""});
    }

    public boolean isEnabledByFormSpecId(String formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            // Only enabled rows count, so a matching row whose enable is anything but 'true' makes
            // this return false.
            c = db.query("work_spec_form_spec_follow_ups", new String[] {"form_spec_unique_id"}, "form_spec_unique_id = ? " +
                    "AND " + "enable = 'true'", new String[] {String.valueOf(formSpecId)}, null, null, null);
            if (c.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public WorkSpecFormSpecFollowUp getByFormSpecId(String formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            c = db.query("work_spec_form_spec_follow_ups", EffortProvider.WorkSpecFormSpecFollowUps.ALL_COLUMNS,
                    "form_spec_unique_id = ? AND " + "enable = 'true'", new String[] {String.valueOf(formSpecId)},
                    null, null, null);
            WorkSpecFormSpecFollowUp formSpecFollowUp = null;
            // When several enabled rows match, each is loaded in turn and the last one the cursor
            // yields is returned. With no ORDER BY, that order is chosen by SQLite.
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    formSpecFollowUp = new WorkSpecFormSpecFollowUp();
                    formSpecFollowUp.loadFromCursor(c);
                }
                return formSpecFollowUp;
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public Long getWorkSpecIdByFormSpecId(String formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        Long workSpecId = null;
        try {
            // The inner query maps the form spec id to a work form spec unique id, and the outer
            // one finds the work spec using that form. With no follow-up row, the subquery yields
            // NULL, nothing matches and null is returned. Only the first matching work spec's _id
            // is taken.
            c = db.rawQuery("SELECT _id FROM work_specs WHERE form_spec_unique_id = " +
                    "(SELECT work_form_spec_unique_id FROM work_spec_form_spec_follow_ups " +
                    "WHERE form_spec_unique_id = ?)", new String[] {String.valueOf(formSpecId)});
            if (c.moveToNext()) {
                workSpecId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return workSpecId;
    }

    public void deleteByFormSpecId(String formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT _id FROM work_spec_form_spec_follow_ups WHERE " +
                    "form_spec_unique_id = ?", new String[] {String.valueOf(formSpecId)});
            // Each id goes through delete, so its mapping entries are cleared too instead of
            // running one bulk DELETE.
            while (c.moveToNext()) {
                Long workSpecFormSpecFollowUpId = c.getLong(0);
                delete(workSpecFormSpecFollowUpId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
