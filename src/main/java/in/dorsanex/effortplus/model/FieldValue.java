/*
 * One stored form field value, a row of fields. fillFromCursor reads the row, then asks
 * FieldSpecStore for the type of fieldSpecId and derives lookupType from LOOKUP_TYPES. Both values
 * therefore depend on the spec store rather than on the row.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.dao.FieldSpecStore;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldValue extends TableRecord {
    @Override
    protected String table() {
        return "fields";
    }

    /**
     * Display colour, black by default; transient, so Java serialization leaves it out.
     */
    private transient int color = Color.BLACK;
    private String displayValue;
    private Long fieldId;
    private Long fieldSpecId;
    private String fieldSpecUniqueId;
    private Integer fieldType;
    private Long formId;
    private Long id;
    private Long localFormId;
    private String localValue;
    private Long remoteFormId;
    private String remoteValue;
    private String searchValue;
    private Long specId;
    private String specUniqueId;
    private Integer type;
    private String value;
    private Boolean lookupType;
    private Long dataId;
    private Long formSpecId;
    private Long recordId;

    /**
     * True for any non-null text, including an empty string.
     */
    public boolean hasDisplayValue() { return displayValue != null; }
    public boolean isLookupType() { return isTrue(lookupType); }
    /** Types whose stored value is the key of a picked option: its text is looked up, not stored. */
    static final List<Integer> LOOKUP_TYPES = Arrays.asList(4, 5, 6, 20, 24, 31);

    public void fillFromCursor(Cursor cursor, Context context, SQLiteDatabase db) {
        read(cursor);
        // Overwrites any type read from the row with the spec's type.
        type = FieldSpecStore.getInstance(context).getType(fieldSpecId);
        // Example: a spec of type 5 sets lookupType true and type 7 sets it false; a null type is
        // not in the list, so it also gives false.
        lookupType = LOOKUP_TYPES.contains(type);
    }
}
