/*
 * Search filter values with no table; toContentValues would write all five fields unfiltered.
 */
package in.dorsanex.effortplus.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkSearchCriteria extends TableRecord {
    private Long customerId;
    private Date endTime;
    private Integer priority;
    private Date startTime;
    private String workName;
}
