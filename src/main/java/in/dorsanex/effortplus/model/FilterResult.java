package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FilterResult extends TableRecord {
    private String entityIds;
    private String filters;
    private String identifiers;
    private String query;
    private String values;
    private String cacheKey;
    private String key;
    private String listIdentifiers;
    private String selection;
    private String selector;
}
