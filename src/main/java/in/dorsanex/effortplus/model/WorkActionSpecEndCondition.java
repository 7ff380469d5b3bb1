/*
 * Row model of work_action_spec_end_conditions holding only its id; loadFromCursor ignores its
 * Context and fills id from _id.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkActionSpecEndCondition extends TableRecord {
    @Override
    protected String table() {
        return "work_action_spec_end_conditions";
    }

    private Long id;

    public void loadFromCursor(Cursor cursor, Context context) { read(cursor); }
}
