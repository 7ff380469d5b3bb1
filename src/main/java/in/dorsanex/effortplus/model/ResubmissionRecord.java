/*
 * Plain holder for a resubmission's assignees, stage and status; with no table(), toContentValues
 * writes all of these fields unfiltered.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ResubmissionRecord extends TableRecord {
    private String assigneeGroupIds;
    private String assigneeIds;
    private Integer assigneeType;
    private Long managerId;
    private Long rankId;
    private Long remoteId;
    private String stage;
    private Integer status;
}
