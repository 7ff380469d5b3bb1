/*
 * Holds one row of messages with its text and its server and local creation and modification
 * times; loadFromCursor fills it through TableRecord's read.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ChatMessage extends TableRecord {
    @Override
    protected String table() {
        return "messages";
    }

    private Long id;
    private String text;
    private Date remoteCreationTime;
    private Date localCreationTime;
    private Date localModificationTime;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
