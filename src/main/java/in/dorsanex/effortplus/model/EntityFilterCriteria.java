/*
 * Carries a field unique id, a selected id and its resolved value, and declares no table of its
 * own.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EntityFilterCriteria extends TableRecord {
    private Long fieldUniqueId;
    private Long selectedId;
    private String resolvedValue;
}
