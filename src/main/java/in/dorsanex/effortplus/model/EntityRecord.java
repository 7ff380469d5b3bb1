/*
 * Holds one row of entities: a record of an entity spec with its name, local and server ids, and
 * creation and modification times.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EntityRecord extends TableRecord {
    @Override
    protected String table() {
        return "entities";
    }

    private Date createdTime;
    private Long entityId;
    private Long entitySpecId;
    private Long id;
    private Date lastModifiedTime;
    private Long localId;
    private String name;
    private Long remoteId;
    private Long specId;
    private Boolean selected;
    private Date localCreationTime;

    /**
     * Passes the boxed selected flag through isTrue and returns a primitive.
     */
    public boolean isSelected() { return isTrue(selected); }
    public void fillFromCursor(Cursor cursor, Context context) { read(cursor); }
}
