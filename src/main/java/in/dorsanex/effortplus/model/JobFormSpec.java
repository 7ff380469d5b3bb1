package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class JobFormSpec extends TableRecord {
    private Long id;
    private Boolean autoFillEnabled;

    public boolean isAutoFillEnabled() { return isTrue(autoFillEnabled); }
}
