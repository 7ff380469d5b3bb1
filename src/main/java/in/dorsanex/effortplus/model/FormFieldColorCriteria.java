package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FormFieldColorCriteria extends TableRecord {
    @Override
    protected String table() {
        return "form_fields_Color_dependency_criterias";
    }

    private Long localId;
    private Long remoteId;

    public void fillFromCursor(Cursor cursor) { read(cursor); }
}
