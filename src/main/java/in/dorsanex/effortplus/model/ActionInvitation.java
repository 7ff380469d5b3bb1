/*
 * Row of work_action_invitations linking a work action spec to an employee, with accepted,
 * rejected, actionable and dirty flags and times. Lombok generates the accessors, and
 * loadFromCursor fills the fields through read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ActionInvitation extends TableRecord {
    @Override
    protected String table() {
        return "work_action_invitations";
    }

    private Date createdTime;
    private Long id;
    private Long workActionSpecId;
    private Boolean accepted;
    private Boolean actionable;
    private Boolean dirty;
    private Date eventTime;
    private Date modifiedTime;
    private Boolean rejected;
    private Long employeeId;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
