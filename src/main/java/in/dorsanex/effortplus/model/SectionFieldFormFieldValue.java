package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SectionFieldFormFieldValue extends TableRecord {

}
