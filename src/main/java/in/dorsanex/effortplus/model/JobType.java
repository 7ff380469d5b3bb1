/*
 * Job type choice with an id, name, selection flag and follow-up type id; isSelected goes through
 * isTrue.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class JobType extends TableRecord {
    private Integer id;
    private String name;
    private Boolean selected;
    private Integer followUpTypeId;

    public boolean isSelected() { return isTrue(selected); }
}
