package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormFollowUpSpec extends TableRecord {
    private Long customerFieldUniqueId;
    private Long dateFieldUniqueId;
    private Long descriptionFieldUniqueId;
    private Integer jobType;
    private Long titleFieldUniqueId;
}
