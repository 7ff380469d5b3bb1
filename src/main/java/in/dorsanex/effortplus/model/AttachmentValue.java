package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AttachmentValue extends TableRecord {
    @Override
    protected String table() {
        return "entity_fields";
    }

    private String displayValue;
    private Long fieldId;
    private Long fieldSpecId;
    private Long id;
    private Long localEntityId;
    private String localValue;
    private String remoteValue;
    private String secondaryValue;
    private String value;
    private Long entityId;

    /** A stored row's value is its local one (for customer, employee and entity fields a local row id), the secondary its server one. */
    public void readFrom(Cursor cursor, Context context) {
        read(cursor);
        value = localValue;
        secondaryValue = remoteValue;
    }
}
