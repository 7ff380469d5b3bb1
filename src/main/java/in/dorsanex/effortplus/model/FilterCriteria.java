/*
 * Filtering criterion of a form, read from form_filtering_criterias. It names the filtered field
 * by id and unique id, gives an operator code, says where the compared value comes from
 * (sourceType, sourceField) and holds the value itself. readFromCursor hands the cursor to
 * TableRecord.read, and resolvedValue is a separate slot from value.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FilterCriteria extends TableRecord {
    @Override
    protected String table() {
        return "form_filtering_criterias";
    }

    private Long baseSpecId;
    private String defaultValue;
    private Long entityFieldSpecId;
    private String fieldLabel;
    private Long fieldSpecId;
    private String fieldUniqueId;
    private String format;
    private Long id;
    private Integer operator;
    private String selector;
    private String sourceField;
    private Long sourceFieldUniqueId;
    private Integer sourceType;
    private Long specId;
    private String specUniqueId;
    private Long targetFieldUniqueId;
    private String value;
    private String resolvedValue;

    public void readFromCursor(Cursor cursor, Context context) { read(cursor); }
}
