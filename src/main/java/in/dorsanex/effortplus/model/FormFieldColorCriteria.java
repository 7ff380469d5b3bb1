/*
 * Colour rule of a form field, stored in form_fields_Color_dependency_criterias. It reuses
 * FieldOption's fields and renames five of them to the table's columns in column().
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormFieldColorCriteria extends FieldOption {
    @Override
    protected String table() {
        return "form_fields_Color_dependency_criterias";
    }

    /** The table's names: the rule's colour, operator code (condition), kind (dependency_type) and target field. */
    @Override
    protected String column(String field) {
        if ("color".equals(field)) return "background_color";
        if ("operator".equals(field)) return "condition";
        if ("criteriaType".equals(field)) return "dependency_type";
        // Both names go to the same column, so both hold the target expression.
        if ("selector".equals(field) || "targetFieldExpression1".equals(field)) return "target_field_expression";
        // targetFieldExpression2, value1, value2 and the two ids keep the default names.
        return super.column(field);
    }

    private Long localId;
    private Long remoteId;

    public void fillFromCursor(Cursor cursor) { read(cursor); }
}
