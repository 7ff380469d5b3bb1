/*
 * Stores FieldRule objects in the visibility_criterias table and looks them up by form spec, field
 * spec, field type, target expression and ids. There is one shared instance, created lazily. Every
 * query reads through CacheManager's getCache connection and turns rows into FieldRule objects
 * with populateFromCursor. save writes through getCacheAlternate: it inserts, then updates an
 * existing row matched first by local _id and then by remote_id. The exists methods only count or
 * probe rows, and callers can use them to check before they load.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class VisibilityCriteriaDao {


    private Context context;
    private static VisibilityCriteriaDao instance;

    private VisibilityCriteriaDao(Context context) {
        this.context = context;
    }

    /**
     * The instance is created lazily under the class lock. The context from the first call is kept for
     * every later caller.
     */
    public static synchronized VisibilityCriteriaDao getInstance(Context context) {
        if (instance == null) {
            instance = new VisibilityCriteriaDao(context);
        }
        return instance;
    }

    /**
     * A pos of 2 turns off the field_type filter and any other value is matched against
     * field_type. For example, pos 0 adds " AND field_type = 0" and pos 2 adds nothing. This
     * method returns an empty list when nothing matches, while findForField returns null.
     */
    public List<FieldRule> findCriterias(long formSpecId, long fieldSpecId, int pos) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        List<FieldRule> criterias = new ArrayList<FieldRule>();
        String posSelection = pos == 2 ? "" : " AND field_type = " + pos;
        String selection = "field_spec_id = ? AND form_spec_id = ?" + posSelection;
        String[] selectionArgs = new String[]{String.valueOf(fieldSpecId), String.valueOf(formSpecId)};

        Cursor cursor = null;
        try {
            cursor = database.query(
                    "visibility_criterias",
                    EffortProvider.VisibilityCriterias.ALL_COLUMNS,
                    selection,
                    selectionArgs, null, null, null
            );

            while (cursor.moveToNext()) {
                FieldRule visibilityCriteria = new FieldRule();
                visibilityCriteria.populateFromCursor(cursor);
                criterias.add(visibilityCriteria);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return criterias;
    }

    /**
     * The method returns right after the insert only when the insert gave a row id and the rule
     * has no id or its id equals that new row id. In every other case it tries the updates below.
     * Matching by _id is tried before matching by remote_id, and when neither matches, nothing
     * more is written.
     */
    public synchronized void save(FieldRule visibilityCriteria) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = visibilityCriteria.toContentValues(null);
        long result = database.insertWithConflict("visibility_criterias",
                null, values, SQLiteDatabase.CONFLICT_IGNORE
        );
        // Done when the insert created the row; otherwise update the existing row
        if (result != -1) {
            if (visibilityCriteria.getId() == null ||
                    AppUtils.areEqual(visibilityCriteria.getId(), result)) {
                return;
            }
        }
        // The null check must come first, because existsById takes a primitive long and unboxing a
        // null id would throw.
        if (visibilityCriteria.getId() != null && existsById(visibilityCriteria.getId())) {
            String where = "_id = " + visibilityCriteria.getId();
            database.update("visibility_criterias", visibilityCriteria.toContentValues(null), where, null);
        } else if (visibilityCriteria.getRemoteId() != null &&
                existsByRemoteId(visibilityCriteria.getRemoteId())) {
            // This branch runs only when the local id is missing or not stored, so a rule known
            // only by its remote id still updates the copy that was synced earlier.
            String where = "remote_id = " + visibilityCriteria.getRemoteId();
            database.update("visibility_criterias", visibilityCriteria.toContentValues(null), where, null);
        }

    }

    /**
     * COUNT always returns exactly one row, so reading column 0 after moveToNext is valid even
     * when no row matches.
     */
    public boolean existsById(long id) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM visibility_criterias WHERE _id = " + id, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The form spec id is put straight into the SQL, while the target expression is bound as an
     * argument. A null expression is bound as the text "null". The method only tests whether the
     * cursor has rows.
     */
    public boolean existsForTarget(long formSpecId, String targetExpression) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.query("visibility_criterias", new String[]{"_id"},
                    "form_spec_id = " + formSpecId + " AND target_field_expression = ?",
                    new String[]{String.valueOf(targetExpression)}, null, null, null
            );
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The arg value is compared with the field_type column. Both spec ids come from the view field
     * and are put straight into the count query.
     */
    public boolean existsForField(ViewField viewField, int arg) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM visibility_criterias WHERE "
                            + "field_spec_id = " + viewField.getFieldSpecId() + " AND "
                            + "form_spec_id = " + viewField.getFormSpecId() + " AND "
                            + "field_type = " + arg, null
            );
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * All three filters are bound as text arguments, built by appending "" to each value. The
     * method returns null, not an empty list, when no rule matches. Otherwise the list is sized to
     * the row count.
     */
    public List<FieldRule> findForField(ViewField viewField, int arg) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        List<FieldRule> criterias = null;
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "visibility_criterias", EffortProvider.VisibilityCriterias.ALL_COLUMNS,
                    "field_spec_id = ? AND "
                            + "form_spec_id = ? AND "
                            + "field_type = ?",
                    new String[]{viewField.getFieldSpecId() + "",
                            viewField.getFormSpecId() + "",
                            arg + ""}, null, null, null
            );
            if (cursor.getCount() > 0) {
                criterias = new ArrayList<FieldRule>(cursor.getCount());
                while (cursor.moveToNext()) {
                    FieldRule visibilityCriteria = new FieldRule();
                    visibilityCriteria.populateFromCursor(cursor);
                    criterias.add(visibilityCriteria);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return criterias;
    }

    /**
     * The count works the same way as existsById, but it matches the remote_id column.
     */
    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(_id) AS count FROM visibility_criterias WHERE remote_id = " + remoteId, null);
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reports whether the form has any rule at all, whatever its field or type.
     */
    public boolean existsForForm(long formSpecId) {
        DatabaseWrapper database = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = database.query("visibility_criterias", new String[]{"_id"}, "form_spec_id = " + formSpecId, null, null, null, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
