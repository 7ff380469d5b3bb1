/*
 * Filter condition on one field of a form spec; operator is a primitive int, so it reads 0 when
 * never set.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FilterCriterion extends TableRecord {
    private Long fieldSpecId;
    private Long formSpecId;
    private Long localEntityId;
    private int operator;
    private String selector;
    private String value;
}
