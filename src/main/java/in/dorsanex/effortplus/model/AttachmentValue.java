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

    public void readFrom(Cursor cursor, Context context) { read(cursor); }
}
