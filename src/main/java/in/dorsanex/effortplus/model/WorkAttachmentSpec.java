package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkAttachmentSpec extends TableRecord {
    private Long localId;
}
