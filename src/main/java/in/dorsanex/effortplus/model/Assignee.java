/*
 * Holds one row of work_action_assignments, an employee's assignment to a work action with its
 * rejection details, filled from a cursor through TableRecord's read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class Assignee extends TableRecord {
    @Override
    protected String table() {
        return "work_action_assignments";
    }

    private Long actionSpecId;
    private Long employeeId;
    private Long localId;
    private Boolean rejected;
    private Long remoteId;
    private Long workActionSpecId;
    private Date createdTime;
    private Boolean deleted;
    private Boolean dirty;
    private Long localWorkId;
    private Date modifiedTime;
    private String rejectedBy;
    private Date rejectedTime;
    private String rejectionReason;
    private Boolean required;
    private Boolean synced;
    private Long workId;
    private Long workSpecId;

    public void populateFromCursor(Cursor cursor) { read(cursor); }
    /**
     * Returns the same localId value as the getLocalId that Lombok generates, under a second name.
     */
    public Long getLocalIdAlias() { return localId; }
}
