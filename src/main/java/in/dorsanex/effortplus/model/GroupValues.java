/*
 * Holds one group id and name, plus lists of group ids and names; no table.
 */
package in.dorsanex.effortplus.model;


import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class GroupValues extends TableRecord {
    private String groupId;
    private List<String> groupIds;
    private String groupName;
    private List<String> groupNames;
}
