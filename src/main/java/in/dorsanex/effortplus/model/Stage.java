/*
 * Holds one workflow stage and converts it between three forms: a JSON object, ContentValues for a
 * database row, and a Cursor row. fromJson and readCursor fill the fields, and toContentValues
 * writes them back under the table's column names.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class Stage implements Serializable {

    private Long stageId;
    private Long workflowId;
    private Boolean deleted;
    private String stageName;

    public static Stage fromJson(JSONObject json, Context context) throws JSONException {
        Stage stage = new Stage();
        stage.stageId = AppUtils.getLong(json, "stageId");
        stage.stageName = AppUtils.getString(json, "stageName");
        stage.workflowId = AppUtils.getLong(json, "workflowId");
        stage.deleted = AppUtils.getBoolean(json, "deleted");
        return stage;
    }

    /**
     * Fills the passed ContentValues, or a new one when null, and returns it, so a caller can add
     * these columns to an existing instance.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putValue(values, "_id", stageId);
        AppUtils.putValue(values, "work_flow_id", workflowId);
        AppUtils.putValue(values, "stage_name", stageName);
        AppUtils.putValue(values, "deleted", deleted);
        return values;
    }

    public Long getStageId() {
        return stageId;
    }

    // Column order: 0 = _id, 1 = work_flow_id, 2 = stage_name, 5 = deleted
    public void readCursor(Cursor cursor) {
        // Checked with isNull so a NULL column stays null rather than taking getLong's value.
        stageId = cursor.isNull(0) ? null : cursor.getLong(0);
        stageName = cursor.getString(2);
        workflowId = cursor.isNull(1) ? null : cursor.getLong(1);
        // Read as text and parsed with parseBoolean, so only "true" in any letter case gives true;
        // text like "1" gives false.
        deleted = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
    }

    public String getStageName() {
        return stageName;
    }
}
