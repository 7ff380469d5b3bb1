package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormJobFieldMapping extends TableRecord {
    private String editable;
    private String mappedSelector;
}
