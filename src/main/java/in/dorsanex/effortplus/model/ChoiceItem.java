/*
 * Holds one field value of a form section as a row of section_fields, placed by form, section
 * instance and field spec, with its local and server values. populate reads the row, then derives
 * lookupType. It asks FieldSpecStore2 for the field spec's type and checks it against
 * FieldValue.LOOKUP_TYPES.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.dao.FieldSpecStore2;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ChoiceItem extends TableRecord {
    @Override
    protected String table() {
        return "section_fields";
    }

    /** section_fields keeps the field's unique id as field_spec_unique_id. */
    @Override
    protected String column(String field) {
        return "fieldUniqueId".equals(field) ? "field_spec_unique_id" : super.column(field);
    }

    private Long fieldId;
    private Long fieldSpecId;
    private String fieldUniqueId;
    private Long formId;
    private Long id;
    private String label;
    private Long localFormId;
    private String localValue;
    private Long recordId;
    private Long remoteFormId;
    private String remoteValue;
    private Integer sectionInstanceId;
    private String value;
    private Boolean lookupType;
    private Long dataId;
    private Integer instance;
    private Long sectionSpecId;
    private transient Long formSpecId;
    private transient String displayValue;
    /**
     * color and displayValue are transient display state; color starts as black.
     */
    private transient int color = android.graphics.Color.BLACK;

    public boolean isLookupType() { return isTrue(lookupType); }
    public void populate(Cursor cursor, Context context, SQLiteDatabase db) {
        read(cursor);
        // This must follow read, since fieldSpecId comes from the row. It replaces any lookupType
        // the cursor supplied.
        lookupType = FieldValue.LOOKUP_TYPES.contains(FieldSpecStore2.getInstance(context).getFieldType(fieldSpecId));
    }
}
