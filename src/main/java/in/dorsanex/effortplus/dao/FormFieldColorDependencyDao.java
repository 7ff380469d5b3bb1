/*
 * Reads and stores colour-dependency criteria for form fields: rows of
 * form_fields_Color_dependency_criterias that tie a field spec, a condition and a dependency type
 * to a background colour and a target field expression. Lookups filter by field spec, form spec or
 * dependency type, and each one opens and closes its own cursor. save inserts a criterion; when
 * the insert is ignored or gives another id, it updates by local id and then by remote id, checked
 * with existsById and existsByRemoteId. Reads go through getCache and writes through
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
import in.dorsanex.effortplus.model.FieldOption;
import in.dorsanex.effortplus.model.FormFieldColorCriteria;
import in.dorsanex.effortplus.model.ViewField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.List;

public class FormFieldColorDependencyDao {
    private static FormFieldColorDependencyDao instance;
    private Context context;

    private FormFieldColorDependencyDao(Context context) {
        this.context = context;
    }

    /**
     * The instance is created on the first call; the Context passed on later calls is ignored.
     */
    public static synchronized FormFieldColorDependencyDao getInstance(Context context) {
        if (instance == null) {
            instance = new FormFieldColorDependencyDao(context);
        }
        return instance;
    }

    /**
     * Dependency type of the first row for the view field's spec id, or 0 when the field has no
     * colour criteria. When several rows exist, only the first one the query yields counts.
     */
    public int getDependencyType(ViewField viewField) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT dependency_type FROM " +
                    "form_fields_Color_dependency_criterias WHERE field_spec_id" +
                    " = " + viewField.getFieldSpecId(), null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Reads background_color from the first row whose condition and field_spec_id match.
     * targetFieldVal is the value compared with field_spec_id.
     */
    public String getBackgroundColor(int condition, Long targetFieldVal) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT background_color" +
                    " FROM form_fields_Color_dependency_criterias" +
                    " WHERE condition = " + condition +
                    " AND field_spec_id = " + targetFieldVal
                    , null);
            cursor.moveToNext();
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * All criteria for one field of one form with the given field type, bound as string arguments.
     * Returns an empty list when none match.
     */
    public List<FormFieldColorCriteria> getCriteriaByFormAndField(long formSpecId, long fieldSpecId, int fieldType) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FormFieldColorCriteria> criteriaList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selection = "form_spec_id = ? AND " +
                    "field_spec_id = ? AND " +
                    "field_type = ?";
            String[] selectionArgs = {
                    String.valueOf(formSpecId),
                    String.valueOf(fieldSpecId),
                    String.valueOf(fieldType)
            };
            cursor = db.query(
                    "form_fields_Color_dependency_criterias",
                    EffortProvider.FormFieldColorCriteriaColumns.ALL_COLUMNS,
                    selection,
                    selectionArgs,
                    null, null, null
            );

            while (cursor.moveToNext()) {
                FormFieldColorCriteria criteria = new FormFieldColorCriteria();
                criteria.fillFromCursor(cursor);
                criteriaList.add(criteria);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return criteriaList;
    }

    /** The field's colour rules (getCriteriaByFormAndField) as FieldOption rules. */
    public List<FieldOption> getColorCriterias(long formSpecId, long fieldSpecId, int fieldType) {
        // This compiles because FormFieldColorCriteria is a FieldOption. Each call returns a new
        // list.
        return new ArrayList<FieldOption>(getCriteriaByFormAndField(formSpecId, fieldSpecId, fieldType));
    }

    /**
     * Matches on the view field's spec id, form spec id and the view field's own dependency type.
     * Returns null rather than an empty list when no row matches.
     */
    public List<FormFieldColorCriteria> getCriteriaByField(ViewField viewField, int dependencyType) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        List<FormFieldColorCriteria> criteriaList = null;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "form_fields_Color_dependency_criterias",
                    EffortProvider.FormFieldColorCriteriaColumns.ALL_COLUMNS,
                    "field_spec_id = ? AND " +
                            "form_spec_id = ? AND " +
                            "dependency_type = ?",
                    new String[]{
                            viewField.getFieldSpecId() + "",
                            viewField.getFormSpecId() + "",
                            viewField.getDependencyType() + ""
                    },
                    null, null, null
            );

            if (cursor.getCount() > 0) {
                criteriaList = new ArrayList<FormFieldColorCriteria>(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                FormFieldColorCriteria criteria = new FormFieldColorCriteria();
                criteria.fillFromCursor(cursor);
                criteriaList.add(criteria);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return criteriaList;
    }

    /**
     * Inserts the criterion and ignores a constraint conflict. Stops if a row was inserted and the
     * criterion has no local id, or that id equals the new row id. Otherwise it updates the row
     * with the criterion's local id if that row exists, and stops. Failing that, it updates the
     * row with the same remote_id if one exists. Example: local id null, remote id 40 and an
     * ignored insert lead, if existsByRemoteId(40) is true, to the update of remote_id = 40.
     */
    public synchronized void save(FormFieldColorCriteria formFieldColorCriteria) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCacheAlternate();
        ContentValues formFieldContentValues = formFieldColorCriteria.toContentValues(null);
        long formFieldLocalId = db.insertWithConflict("form_fields_Color_dependency_criterias", null, formFieldContentValues, SQLiteDatabase.CONFLICT_IGNORE);

        if (formFieldLocalId != -1 && (formFieldColorCriteria.getLocalId() == null || AppUtils.areEqual(formFieldColorCriteria.getLocalId(), formFieldLocalId))) {
            return;
        }

        // The insert is ignored on conflict; update by local id, else by remote id
        if (formFieldColorCriteria.getLocalId() != null && existsById(formFieldColorCriteria.getLocalId())) {
            db.update("form_fields_Color_dependency_criterias", formFieldColorCriteria.toContentValues(null),
                    "_id = " + formFieldColorCriteria.getLocalId(),
                    null);
            return;
        }

        if (formFieldColorCriteria.getRemoteId() == null || !existsByRemoteId(formFieldColorCriteria.getRemoteId())) {
            return;
        }

        db.update("form_fields_Color_dependency_criterias", formFieldColorCriteria.toContentValues(null),
                "remote_id = " + formFieldColorCriteria.getRemoteId(),
                null);
    }

    public boolean existsById(long id) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM " +
                            "form_fields_Color_dependency_criterias WHERE _id = " + id,
                    null);
            // COUNT yields one row even when nothing matches, so column 0 can always be read here.
            cursor.moveToNext();
            long count = cursor.getLong(0);
            return count > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean existsByRemoteId(long remoteId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(_id) AS count FROM " +
                            "form_fields_Color_dependency_criterias WHERE remote_id = " + remoteId,
                    null);
            // As in existsById, the single COUNT row is read, here keyed on remote_id.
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
     * True when any criterion belongs to the form spec. Only _id is fetched, and the row count
     * decides the result.
     */
    public boolean hasCriteriaForForm(long formSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "form_fields_Color_dependency_criterias",
                    new String[]{"_id"},
                    "form_spec_id = " + formSpecId,
                    null, null, null, null
            );
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the field spec has at least one criterion with dependency_type 1.
     */
    public boolean hasDependencyType1(long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "form_fields_Color_dependency_criterias",
                    new String[]{"_id"},
                    "dependency_type = 1 AND " +
                            "field_spec_id = " + fieldSpecId,
                    null, null, null, null
            );
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the field spec has at least one criterion with dependency_type 2.
     */
    public boolean hasDependencyType2(long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "form_fields_Color_dependency_criterias",
                    new String[]{"_id"},
                    "dependency_type = 2 AND " +
                            "field_spec_id = " + fieldSpecId,
                    null, null, null, null
            );
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Target field expression of the first criterion for the field spec, or null when the field
     * spec has none.
     */
    public String getTargetFieldExpression(long fieldSpecId) {
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT target_field_expression" +
                            " FROM form_fields_Color_dependency_criterias" +
                            " WHERE field_spec_id = " + fieldSpecId,
                    null);

            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
