/*
 * Holds a field value's id with its localValue and value texts.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormFieldValue extends TableRecord {
    private Long id;
    private String localValue;
    private String value;
}
