package in.dorsanex.effortplus.model;

import lombok.Getter;
import lombok.Setter;

/** One row of mapped_activities (MappedActivityDao): an activity and the form spec it is mapped to. */
@Getter @Setter
public class MappedActivity extends TableRecord {
    private Long localId;
    private Long activityId;
    private String formSpecUniqueId;
    private Boolean isMapped;
}
