/*
 * Row of work_flow_status describing one approval step of a form: its stage, approver, assignees,
 * submitter, comments and sync state. Lombok generates accessors for every field, and fromCursor
 * fills them through read, leaving its context argument unused.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ApprovalRecord extends TableRecord {
    @Override
    protected String table() {
        return "work_flow_status";
    }

    /**
     * approvalFlag is a primitive int, so unlike the Integer fields it starts at 0 and can never
     * be null.
     */
    private int approvalFlag;
    private Integer approved;
    private Long approverId;
    private String approverRank;
    private Integer approverType;
    private String createdBy;
    private String currentStageName;
    private Integer currentStatus;
    private Long id;
    private Date localCreationTime;
    private Long localFormId;
    private Long locationId;
    private String name;
    private Long remoteFormId;
    private Long remoteId;
    private Long stageId;
    private Long status;
    private String submittedByName;
    private Boolean actionPerformed;
    private String comment;
    private Date createdTime;
    private Boolean dirty;
    private Long employeeId;
    private String employeeName;
    private Long instanceId;
    private Date localModificationTime;
    private String message;
    private Date modifiedTime;
    private Boolean processed;
    private Long recordType;
    private String remarks;
    private Long retryCount;
    private Long revision;
    private Long stageInstanceId;
    private Date stageModifiedTime;
    private Date stageStartTime;
    private String statusMessage;
    private Boolean submitted;
    private Long syncState;
    private Long syncStatus;
    private Long workflowSpecId;
    private Long rankId;
    private Integer assigneeType;
    /**
     * Group ids and employee ids of the assignees are each held as one string, not as lists.
     */
    private String assigneeGroupIds;
    private String assigneeIds;
    private Long managerId;
    private Long formSpecId;
    private Long sourceFormId;
    /** 1: waiting for my approval, 0: my own request (the Approvals tab's two sections). */
    private Integer isInGroup;

    /**
     * This hand-written getter replaces Lombok's and gives a primitive boolean through isTrue, so
     * callers need no null check.
     */
    public boolean isActionPerformed() { return isTrue(actionPerformed); }
    public void fromCursor(Cursor cursor, Context context) { read(cursor); }
}
