/*
 * Plain holder of a condition, selector and type filter; no table.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FilteringCriteria extends TableRecord {
    private String condition;
    private String selector;
    private String typeFilter;
}
