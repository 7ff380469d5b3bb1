package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ColumnConfiguration1 extends TableRecord {
    private Long attributeUniqueId;
    private String sourceField;
    private Long sourceFieldUniqueId;
    private String value;
}
