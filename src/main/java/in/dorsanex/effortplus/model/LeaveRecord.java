package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class LeaveRecord extends TableRecord {
    private Long employeeId;
    private Date fromDate;
    private String fromHalfDay;
    private Long id;
    private Long leaveTypeId;
    private Long localId;
    private Long remoteId;
    private Integer status;
    private Date toDate;
    private String toHalfDay;
    private Boolean cancelled;
    private Boolean deleted;
    private Boolean dirty;
    private Date localCreationTime;
    private Date localModificationTime;

    public boolean isCancelled() { return isTrue(cancelled); }
    public void fromCursor(Cursor cursor) { read(cursor); }
    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
