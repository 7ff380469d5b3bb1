/*
 * Leave type row from leave_types, built either from a cursor or from a server JSON object.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;

import org.json.JSONObject;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class LeaveType extends TableRecord {
    @Override
    protected String table() {
        return "leave_types";
    }

    private Long id;
    private String name;
    private String listIdentifier;

    /**
     * Reads only leaveTypeId and leaveTypeName, so listIdentifier stays null on types made here.
     */
    public static LeaveType fromJson(JSONObject json, Context context) {
        LeaveType type = new LeaveType();
        type.id = AppUtils.getLong(json, "leaveTypeId");
        type.name = AppUtils.getString(json, "leaveTypeName");
        return type;
    }

    public void loadFromCursor(Cursor cursor, Context context) { read(cursor); }
}
