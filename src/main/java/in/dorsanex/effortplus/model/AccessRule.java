/*
 * Row of work_flow_specs holding access flags for one workflow spec; fromCursor fills the fields
 * by delegating to read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AccessRule extends TableRecord {
    @Override
    protected String table() {
        return "work_flow_specs";
    }

    private Long id;
    private Long workflowSpecId;
    private Boolean allowed;
    private Boolean restricted;
    private Boolean restrictedForEmployees;

    /**
     * Lombok keeps these hand-written getters instead of generating its own, so callers get a
     * primitive boolean through isTrue.
     */
    public boolean isAllowed() { return isTrue(allowed); }
    public boolean isRestricted() { return isTrue(restricted); }
    public boolean isRestrictedForEmployees() { return isTrue(restrictedForEmployees); }
    public void fromCursor(Cursor cursor) { read(cursor); }
}
