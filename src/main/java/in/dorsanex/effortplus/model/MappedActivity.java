package in.dorsanex.effortplus.model;

import lombok.Getter;
import lombok.Setter;

/** One row of mapped_activities (MappedActivityDao): an activity and the form spec it is mapped to. */
@Getter @Setter
public class MappedActivity extends TableRecord {
    @Override
    protected String table() {
        return "mapped_activities";
    }

    private Long localId;
    private Long activityId;
    private String formSpecUniqueId;
    private Boolean isMapped;
}
