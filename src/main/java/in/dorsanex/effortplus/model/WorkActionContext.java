/*
 * Bundles an action spec, its work and its status; none of these is a column type, so TableRecord
 * stores none of them.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkActionContext extends TableRecord {
    private WorkActionSpec actionSpec;
    private Work work;
    private WorkStatusDto workStatus;
}
