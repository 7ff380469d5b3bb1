package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldDefinition extends TableRecord {
    private Integer type;
}
