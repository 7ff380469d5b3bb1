/*
 * Row model of type_state_mappings with a natural order for sorting.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class TypeStateMapping extends TableRecord implements Comparable<TypeStateMapping> {
    @Override
    protected String table() {
        return "type_state_mappings";
    }

    /**
     * These are primitive fields: read leaves them unchanged when a column is NULL, and
     * toContentValues always writes them because they are never null.
     */
    private int entityType;
    private long stateId;
    private long typeId;

    // Ordered by type, then state, then entity type
    @Override
    public int compareTo(TypeStateMapping other) {
        // Example: typeId 3 against 5 gives a negative result; equal typeIds fall through to
        // stateId, then to entityType.
        int c = Long.compare(typeId, other.typeId);
        if (c == 0) c = Long.compare(stateId, other.stateId);
        return c != 0 ? c : Integer.compare(entityType, other.entityType);
    }

    public void readCursor(Cursor cursor) { read(cursor); }
}
