/*
 * Holds the fields of a colour criterion without naming a table; FormFieldColorCriteria extends it
 * with a table and its column names.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldOption extends TableRecord {
    private String color;
    private Integer criteriaType;
    private String operator;
    private String selector;
    private String targetFieldExpression1;
    private String targetFieldExpression2;
    private String value1;
    private String value2;
}
