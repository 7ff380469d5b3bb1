/*
 * Row of invitations with a title, description, coordinates, local and remote customer and form
 * ids, and status flags.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AgendaItem extends TableRecord {
    @Override
    protected String table() {
        return "invitations";
    }

    private String description;
    private Long id;
    private Double latitude;
    private Date localCreationTime;
    private Long localCustomerId;
    private Long localFormId;
    private Double longitude;
    private Long remoteCustomerId;
    private Long remoteFormId;
    private String title;
    private Boolean completed;
    private Boolean overdue;
    private Boolean accepted;
    private Boolean dirty;
    private Date localModificationTime;

    /**
     * These primitive getters replace Lombok's and turn the nullable flags into plain booleans
     * through isTrue.
     */
    public boolean isCompleted() { return isTrue(completed); }
    public boolean isOverdue() { return isTrue(overdue); }
    /**
     * The context argument is unused; the fields are filled by read alone.
     */
    public void fromCursor(Cursor cursor, Context context) { read(cursor); }
}
