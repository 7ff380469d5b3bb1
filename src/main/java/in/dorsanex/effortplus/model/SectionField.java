/*
 * Row model of entity_section_fields, filled from a cursor by column name.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SectionField extends TableRecord {
    @Override
    protected String table() {
        return "entity_section_fields";
    }

    private Long fieldSpecId;
    private Long id;
    private Long localEntityId;
    private Long remoteEntityId;
    private String remoteValue;
    private Integer sectionInstanceId;
    private String uniqueId;
    private String value;

    /**
     * The Context and database are not used; read takes each field whose column the cursor has and
     * leaves the rest as they were.
     */
    public void loadFromCursor(Cursor cursor, Context context, SQLiteDatabase db) { read(cursor); }
}
