/*
 * Selectable filter choice with a name, label and type; isSelected reads the nullable flag through
 * isTrue.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FilterOption extends TableRecord {
    private String displayName;
    private String name;
    private Boolean selected;
    private String type;

    public boolean isSelected() { return isTrue(selected); }
}
