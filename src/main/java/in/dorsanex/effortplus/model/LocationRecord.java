package in.dorsanex.effortplus.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class LocationRecord extends TableRecord {
    private Long id;
    private Date locationTime;
    private Boolean finalized;
}
