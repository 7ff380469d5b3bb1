package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SectionFieldValueSpec extends TableRecord {
    private Long id;
}
