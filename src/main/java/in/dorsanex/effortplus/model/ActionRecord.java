/*
 * Lombok data holder for ordered, titled content belonging to a page id.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ActionRecord extends TableRecord {
    private String content;
    private Integer displayOrder;
    private Long pageId;
    private String title;
}
