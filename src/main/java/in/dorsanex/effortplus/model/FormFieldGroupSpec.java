/*
 * Group of fields on a form page, from form_field_group_specs, with its title, content, page and
 * display order.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormFieldGroupSpec extends TableRecord {
    @Override
    protected String table() {
        return "form_field_group_specs";
    }

    private Long localId;
    private String title;
    private String content;
    private Integer pageId;
    private Integer displayOrder;

    @Override
    protected String column(String field) {
        // Only title is renamed; the table calls it group_title.
        return "title".equals(field) ? "group_title" : super.column(field);
    }

    public void fillFromCursor(Cursor cursor) { read(cursor); }
}
