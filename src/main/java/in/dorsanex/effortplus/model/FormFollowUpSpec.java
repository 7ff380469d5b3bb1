/*
 * Same follow-up settings as FollowUpJob, but without a table, field spec or local id.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormFollowUpSpec extends TableRecord {
    private String customerFieldUniqueId;
    private String dateFieldUniqueId;
    private String descriptionFieldUniqueId;
    private Integer jobType;
    private String titleFieldUniqueId;
}
