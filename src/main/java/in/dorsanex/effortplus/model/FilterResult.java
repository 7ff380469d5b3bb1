/*
 * Holds a built filter's parts: entity ids, query and selection strings, identifiers and a cache
 * key; it names no table.
 */
package in.dorsanex.effortplus.model;


import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FilterResult extends TableRecord {
    private List<String> entityIds;
    private String filters;
    private String identifiers;
    private String query;
    private String values;
    private String cacheKey;
    private String key;
    private List<String> listIdentifiers;
    private String selection;
    private String selector;
}
