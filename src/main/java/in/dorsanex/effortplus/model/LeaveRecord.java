/*
 * Leave request row from leaves, with dates, half-day markers, type, employee and two status
 * codes. column() maps four fields to the table's names, and fromCursor and loadFromCursor both
 * read through TableRecord.read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class LeaveRecord extends TableRecord {
    @Override
    protected String table() {
        return "leaves";
    }

    private Long employeeId;
    private Date fromDate;
    private Integer fromHalfDay;
    private Long id;
    private Long leaveTypeId;
    private Long localId;
    private Long remoteId;
    private Integer status;
    private Date toDate;
    private Integer toHalfDay;
    private Integer externalStatus;
    private Boolean deleted;
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;

    /**
     * External status 2 is a leave cancelled on the server; a deleted one is cancelled by its
     * employee (quota counts leave both out).
     */
    public boolean isCancelled() { return (externalStatus != null && externalStatus == 2) || isTrue(deleted); }

    @Override
    protected String column(String field) {
        // Example: fromDate reads start_time and leaveTypeId reads leave_type; localId, status and
        // the rest fall through to the default names.
        switch (field) {
            case "employeeId": return "emp_id";
            case "fromDate": return "start_time";
            case "toDate": return "end_time";
            case "leaveTypeId": return "leave_type";
            default: return super.column(field);
        }
    }
    /**
     * Two names for one read; either fills the same fields.
     */
    public void fromCursor(Cursor cursor) { read(cursor); }
    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
