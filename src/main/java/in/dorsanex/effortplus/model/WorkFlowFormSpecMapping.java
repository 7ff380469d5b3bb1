/*
 * Maps a workflow to an entity id and type with an enabled flag, converting server JSON into a
 * table row and reading it back from a Cursor. The server id becomes the row's "_id", and the
 * enabled flag is stored in the "checked" column. fromCursor reads by position in the order
 * toContentValues writes the columns.
 */
package in.dorsanex.effortplus.model;

import in.dorsanex.effortplus.AppUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import static in.dorsanex.effortplus.AppUtils.getBoolean;
import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.getString;
import static in.dorsanex.effortplus.AppUtils.putValue;

public class WorkFlowFormSpecMapping implements Serializable {

    private Long recordId;
    private Long workFlowId;
    private String mappingEntityId;
    private Long entityType;
    private Boolean enabled;

    public static WorkFlowFormSpecMapping fromJson(JSONObject jsonObject, Context appContext) throws JSONException {
        WorkFlowFormSpecMapping entityMapping = new WorkFlowFormSpecMapping();
        entityMapping.recordId = getLong(jsonObject, "id");
        entityMapping.workFlowId = getLong(jsonObject, "workflowId");
        entityMapping.mappingEntityId = getString(jsonObject, "entityId");
        entityMapping.entityType = getLong(jsonObject, "entityType");
        entityMapping.enabled = getBoolean(jsonObject, "isEnabled");
        // A missing or null "isEnabled" counts as enabled: {"id":5,"workflowId":2} yields enabled
        // true.
        if (entityMapping.enabled == null) {
            entityMapping.enabled = true;
        }
        return entityMapping;


    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // The server id is the local key, so storing the same id again describes the same mapping.
        if (recordId != null) {
            putValue(contentValues, "_id", recordId);
        }
        putValue(contentValues, "work_flow_id", workFlowId);
        putValue(contentValues, "mapping_entity_id", mappingEntityId);
        putValue(contentValues, "entity_type", entityType);
        putValue(contentValues, "checked", enabled);

        return contentValues;
    }

    public Long getRecordId() {
        return recordId;
    }

    /**
     * Positions 0 to 4 follow toContentValues: _id, work_flow_id, mapping_entity_id, entity_type,
     * checked.
     */
    public void fromCursor(Cursor cursor) {
        recordId = cursor.isNull(0) ? null : cursor.getLong(0);
        workFlowId = cursor.isNull(1) ? null : cursor.getLong(1);
        mappingEntityId = cursor.getString(2);
        // Unlike the nullable columns, entityType is read with no isNull check.
        entityType = cursor.getLong(3);
        enabled = cursor.isNull(4) ? null : Boolean.parseBoolean(cursor.getString(4));
    }

    public String getMappingEntityId() {
        return mappingEntityId;
    }

    public Long getEntityType() {
        return entityType;
    }

    /**
     * May return null when the stored column was NULL; callers that need a plain boolean should
     * use isEnabledFlag.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Treats null as disabled, so a NULL "checked" read from the cursor counts as false here even
     * though fromJson would have defaulted it to true.
     */
    public boolean isEnabledFlag() {
        return enabled!=null && enabled;
    }
    @Override
    public String toString() {
        return "WorkFlowFormSpecMapping [id=" + recordId + ", workflowId=" + workFlowId + ", mappingEntityId="
                + mappingEntityId + ", entityType=" + entityType + ", checked=" + enabled + "]";
    }

}
