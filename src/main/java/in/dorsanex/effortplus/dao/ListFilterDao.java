/*
 * Stores and looks up list filtering criteria in the list_filtering_criterias table, where each
 * row ties a form spec and a field spec to a filter type, a reference field expression and a list
 * field spec. Lookups read through getCache(), while saveCriteria and deleteByFormSpecId write
 * through getCacheAlternate(). Callers share the single instance from getInstance.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.ListFilterCriteria;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class ListFilterDao {

    /**
     * Created on the first getInstance call; the context from that call is the one kept.
     */
    private static ListFilterDao instance;

    private Context context;

    private ListFilterDao(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two first calls made at the same time cannot create two instances.
     */
    public static synchronized ListFilterDao getInstance(Context context) {
        if (instance == null) {
            instance = new ListFilterDao(context);
        }
        return instance;
    }

    /**
     * Returns every criterion matching the form spec, field spec and filter type, or null rather
     * than an empty list when none match.
     */
    public List<ListFilterCriteria> getCriterias(long formSpecId, long fieldSpecId, int filterType){
        List<ListFilterCriteria> criterias = null;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("list_filtering_criterias",
                    EffortProvider.ListFilterColumns.projection, "form_spec_id = "
                    + formSpecId + " AND type = "
                    + filterType + " AND field_spec_id"
                    + " = " + fieldSpecId, null, null, null,
                    null);
            // The list is created only when rows exist, so the loop never adds to a null list.
            if (cursor.getCount() > 0) {
                criterias = new ArrayList<ListFilterCriteria>(cursor.getCount());
            }
            while (cursor.moveToNext()) {
                ListFilterCriteria listFilterCriteria = new ListFilterCriteria();
                listFilterCriteria.fromCursor(cursor);
                criterias.add(listFilterCriteria);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return criterias;
    }

    /**
     * Returns list_field_spec_id from the first row for this field spec and form spec, or null
     * when there is no row. The form spec id is written into the SQL as quoted text.
     */
    public Long getListFieldSpecId(Long criteriaFieldSpecId, Long formSpecId) {
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery("SELECT list_field_spec_id"
                            + " FROM list_filtering_criterias WHERE "
                            + "field_spec_id = "
                            + criteriaFieldSpecId + " AND form_spec_id = '"
                            + formSpecId + "'", null);

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * True when the form has any criterion that references the given field expression id; only the
     * row count is used.
     */
    public boolean hasCriteriaForField(long formSpecId, String fieldExpressionId){
        boolean hasCriteria = false;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("list_filtering_criterias", new String[]{
                            "_id"},
                    "form_spec_id = " + formSpecId  + " AND "+
                            "reference_field_expression_id = ?",
                    new String[]{ fieldExpressionId }, null, null, null);
            if (cursor.getCount() > 0) {
                hasCriteria = true;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hasCriteria;
    }

    /**
     * Returns the field spec ids of this form's criteria that reference the field expression, one
     * entry per row, so duplicates can appear. Unlike getCriterias, it returns an empty list,
     * never null, when nothing matches.
     */
    public List<Long> getFieldSpecIds(String formSpecId, String fieldExpressionId) {
        List<Long> criteriaFieldSpecIds = new ArrayList<>();
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.rawQuery("SELECT field_spec_id"
                            + " FROM list_filtering_criterias WHERE "
                            + "form_spec_id = ?"
                            + " AND reference_field_expression_id = ?",
                    new String[]{ formSpecId, fieldExpressionId });
            while (cursor.moveToNext()) {
                criteriaFieldSpecIds.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return criteriaFieldSpecIds;

    }

    /**
     * True when any criterion exists for the form, whatever its field or type.
     */
    public boolean hasCriteriaForForm(long formSpecId){
        boolean hasCriteria = false;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("list_filtering_criterias", new String[]{
                            "_id"},
                    "form_spec_id = " + formSpecId ,
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                hasCriteria = true;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hasCriteria;
    }

    /**
     * Takes the form spec and field spec ids from viewField and reports whether a criterion of the
     * given type exists for that pair.
     */
    public boolean hasCriteriaOfType(ViewField viewField, int type){
        boolean hasCriteria = false;
        Cursor cursor = null;
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        try {
            cursor = db.query("list_filtering_criterias", new String[]{
                            "_id"},
                    "form_spec_id = " + viewField.getFormSpecId() +" AND "+
                            "type = "+ type + " AND field_spec_id = "+
                            viewField.getFieldSpecId(),
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                hasCriteria = true;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hasCriteria;
    }

    /**
     * Inserts the record, letting a conflicting row stay, then updates by the record's own _id
     * when the insert was ignored or returned a different id. The same ContentValues are used for
     * both the insert and the update. Synchronized so concurrent saves do not interleave.
     */
    public synchronized void saveCriteria(ListFilterCriteria record) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues cv = record.toContentValues(null);
        long id = db.insertWithConflict("list_filtering_criterias", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        // Insert was ignored: update the existing row instead
        if (id == -1
                || (record.getId() != null && !AppUtils.areEqual(record.getId(),
                id))) {
            db.update("list_filtering_criterias", cv, "_id = " + record.getId(),
                    null);
        }
    }

    /**
     * Removes every criterion of the form in one statement, whatever its field or type.
     */
    public synchronized void deleteByFormSpecId(Long formSpecId) {
        CacheManager.getInstance(context).getCacheAlternate()
                .execSql(
                        "DELETE FROM list_filtering_criterias" +
                                " WHERE form_spec_id"
                                + " = " + formSpecId);
    }
}
