/*
 * Holds one row of mobile_report_configurations; its one declared field is the field unique id,
 * filled by loadFromCursor.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CompanyInfo extends TableRecord {
    @Override
    protected String table() {
        return "mobile_report_configurations";
    }

    private String fieldUniqueId;

    public void loadFromCursor(Cursor cursor) { read(cursor); }
}
