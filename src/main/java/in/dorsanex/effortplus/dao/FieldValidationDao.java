/*
 * Reads and writes field_validation_criterias rows, the validation criteria tied to a field spec
 * within a form spec. The two list methods return criteria as models, filtered either by raw spec
 * ids or by a ViewField plus a section flag; both return a list that is empty when nothing
 * matches. save inserts first and updates by local id only when that row already exists, and
 * deleteByFormSpecId clears every criterion of one form spec. Reads use getCache and writes use
 * getCacheAlternate.
 */
package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.model.FieldValidationCriteria;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class FieldValidationDao {
    /**
     * Shared instance; only the Context of the first getInstance call is kept.
     */
    private static FieldValidationDao instance;
    private Context context;

    private FieldValidationDao(Context context) {
        this.context = context;
    }

    public static synchronized FieldValidationDao getInstance(Context context) {
        if(instance == null) {
            instance = new FieldValidationDao(context);
        }
        return instance;
    }

    /**
     * Returns every criterion for the form and field spec pair, whatever the is_section_field
     * column holds; the ids are bound as string arguments.
     */
    public List<FieldValidationCriteria> listCriteriasForSpecs(long formSpecId, long viewFieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FieldValidationCriteria> retVal = new ArrayList<FieldValidationCriteria>();
        Cursor c = null;
        try {
            c = db.query("field_validation_criterias", EffortProvider.FieldValidationColumns.ALL_COLUMNS, "form_spec_id = ? AND field_spec_id = ?", new String[] {String.valueOf(formSpecId), String.valueOf(viewFieldSpecId)}, null, null, null);
            while(c.moveToNext()) {
                FieldValidationCriteria criteria = new FieldValidationCriteria();
                criteria.loadFromCursor(c);
                retVal.add(criteria);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Narrows the same lookup by is_section_field, which is bound as the text "true" or "false"
     * taken from the boolean. The field and form spec ids come from the ViewField.
     */
    public List<FieldValidationCriteria> listCriteriasForField(ViewField viewField, boolean isFieldValidation) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FieldValidationCriteria> retVal = new ArrayList<FieldValidationCriteria>();
        Cursor c = null;
        try {
            c = db.query("field_validation_criterias", EffortProvider.FieldValidationColumns.ALL_COLUMNS, "field_spec_id = ? AND form_spec_id = ? AND is_section_field = ?", new String[] {"" + viewField.getFieldSpecId(), "" + viewField.getFormSpecId(), "" + isFieldValidation}, null, null, null);
            while(c.moveToNext()) {
                FieldValidationCriteria criteria = new FieldValidationCriteria();
                criteria.loadFromCursor(c);
                retVal.add(criteria);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * An insert that created a row is accepted when the criterion had no local id or received
     * exactly that id.
     */
    public synchronized void save(FieldValidationCriteria criteria) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues values = criteria.toContentValues(null);
        long insertedRowId = db.insertWithConflict("field_validation_criterias", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(insertedRowId != -1 && (criteria.getLocalId() == null || AppUtils.areEqual(criteria.getLocalId(), insertedRowId))) {
            return;
        }
        // The fallback update runs only for a criterion whose local id is set and whose row
        // already exists. A rejected insert with no local id writes nothing.
        if(criteria.getLocalId() != null && exists(criteria.getLocalId())) {
            db.update("field_validation_criterias", criteria.toContentValues(null), "_id = " + criteria.getLocalId(), null);
        }
    }

    /**
     * COUNT returns one row even when nothing matches, so column 0 is read without checking
     * moveToNext; the result is true only when the _id is stored.
     */
    public boolean exists(long localId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        String sql = "SELECT COUNT(_id) AS count FROM field_validation_criterias WHERE _id = " + localId;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            c.moveToNext();
            long count = c.getLong(0);
            return (count > 0);
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * Removes every criterion of the form spec in one statement; criteria of other form specs
     * stay.
     */
    public synchronized void deleteByFormSpecId(long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        db.execSql("DELETE FROM field_validation_criterias WHERE form_spec_id = " + formSpecId);
    }
}
