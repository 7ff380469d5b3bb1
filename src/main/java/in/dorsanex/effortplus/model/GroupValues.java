package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class GroupValues extends TableRecord {
    private String groupId;
    private String groupIds;
    private String groupName;
    private String groupNames;
}
