/*
 * Row model of work_flow_histories, filled from a cursor by column name, with its dates parsed
 * through DateUtils2.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkFlowEntry extends TableRecord {
    @Override
    protected String table() {
        return "work_flow_histories";
    }

    private String approvedBy;
    private Date approvedOn;
    /**
     * Maps to _id and is skipped on write while null, so an unsaved entry carries no id.
     */
    private Long id;
    private Long localFormId;
    private String remarks;
    private Long remoteFormId;
    private Integer status;
    private String submittedBy;
    private String submittedByCode;
    private Date submittedOn;
    private String systemRemarks;

    public void fillFromCursor(Cursor cursor) { read(cursor); }
}
