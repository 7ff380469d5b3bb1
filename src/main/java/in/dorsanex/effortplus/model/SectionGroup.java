package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SectionGroup extends TableRecord {
    private Integer count;
    private String entityIds;
    private String indexMap;
    private String key;
    private String orderIndexes;
    private Integer position;
    private String title;
}
