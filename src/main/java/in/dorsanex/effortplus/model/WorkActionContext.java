package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkActionContext extends TableRecord {
    private String actionSpec;
    private String work;
    private Integer workStatus;
}
