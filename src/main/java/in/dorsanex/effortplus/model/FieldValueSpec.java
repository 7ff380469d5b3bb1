package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldValueSpec extends TableRecord {
    private Long id;
}
