package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SectionFieldValue extends TableRecord {
    private String color;
    private Long fieldSpecId;
    private String localValue;
    private String remoteValue;
}
