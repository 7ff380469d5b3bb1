/*
 * Filter criterion of a list field, from list_filtering_criterias. It adds ids, a type and a
 * reference expression to FilterCriterion's field, operator, selector and value.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ListFilterCriteria extends FilterCriterion {
    @Override
    protected String table() {
        return "list_filtering_criterias";
    }

    private Long id;
    private Long listFieldSpecId;
    private Integer type;
    private String referenceFieldExpressionId;
    private transient String defaultValue;

    public void fromCursor(Cursor cursor) { read(cursor); }
}
