/*
 * Named place row from named_locations, with local and server ids and creation and modification
 * times; populateFromCursor reads it through TableRecord.read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class NamedLocation extends TableRecord {
    @Override
    protected String table() {
        return "named_locations";
    }

    private Long localId;
    private Long remoteId;
    private Date creationTime;
    private Date modificationTime;

    public void populateFromCursor(Cursor cursor) { read(cursor); }
}
