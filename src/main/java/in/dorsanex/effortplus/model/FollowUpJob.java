/*
 * Follow-up spec row from form_follow_up_specs: which form fields, by unique id, supply a
 * follow-up job's customer, date, description and title, and its job type.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FollowUpJob extends TableRecord {
    @Override
    protected String table() {
        return "form_follow_up_specs";
    }

    private Long fieldSpecId;
    private Long localId;
    private String customerFieldUniqueId;
    private String dateFieldUniqueId;
    private String descriptionFieldUniqueId;
    private Integer jobType;
    private String titleFieldUniqueId;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
