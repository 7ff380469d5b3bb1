/*
 * Holds one rule that links a source list field to a target field inside a form spec, with an
 * expression code and a flag saying whether the list field sits in a section. fromJson reads it
 * from the server, toContentValues prepares it for a database write, and readFromCursor restores
 * it from a row whose columns are read by fixed positions. The getters expose only the fields used
 * to apply the rule.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class OfflineListUpdateConfigDto implements Serializable {
    private Long id;
    private String formSpecUniqueId;
    private Long companyId;
    private String listFieldSpecUniqueId;
    private Long sourceListFieldSpecId;
    private String targetFieldUniqueId;
    private Integer expression;
    private Integer listFieldInSection;

    public static OfflineListUpdateConfigDto fromJson(JSONObject offLineListUpdateConfigObject, Context context) throws JSONException {
        // A null source object yields null instead of an empty instance, so callers must check the
        // result.
        if (offLineListUpdateConfigObject == null) {
            return null;
        }
        OfflineListUpdateConfigDto offlineListUpdateConfigDto = new OfflineListUpdateConfigDto();

        offlineListUpdateConfigDto.id = AppUtils.getLong(offLineListUpdateConfigObject, "id");
        offlineListUpdateConfigDto.formSpecUniqueId = AppUtils.getString(offLineListUpdateConfigObject, "formSpecUniqueId");
        offlineListUpdateConfigDto.sourceListFieldSpecId = AppUtils.getLong(offLineListUpdateConfigObject, "sourceListFieldSpecId");
        // The JSON key "isListFieldInSection" feeds the listFieldInSection field, which holds an
        // integer, not a boolean.
        offlineListUpdateConfigDto.listFieldInSection = AppUtils.getInteger(offLineListUpdateConfigObject, "isListFieldInSection");
        offlineListUpdateConfigDto.expression = AppUtils.getInteger(offLineListUpdateConfigObject, "expression");
        offlineListUpdateConfigDto.listFieldSpecUniqueId = AppUtils.getString(offLineListUpdateConfigObject, "listFieldSpecUniqueId");
        offlineListUpdateConfigDto.targetFieldUniqueId = AppUtils.getString(offLineListUpdateConfigObject, "targetFieldUniqueId");
        offlineListUpdateConfigDto.companyId = AppUtils.getLong(offLineListUpdateConfigObject, "companyId");
        return offlineListUpdateConfigDto;
    }

    /**
     * Writes into the given ContentValues or a new one when null, and puts "_id" only when id is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (id != null) {
            values.put("_id", id);
        }
        AppUtils.putValue(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putValue(values, "source_list_field_spec_id", sourceListFieldSpecId);
        AppUtils.putValue(values, "list_field_in_section", listFieldInSection);
        AppUtils.putValue(values, "expression", expression);
        AppUtils.putValue(values, "target_field_unique_id", targetFieldUniqueId);
        AppUtils.putValue(values, "list_field_spec_unique_id", listFieldSpecUniqueId);
        AppUtils.putValue(values, "company_id", companyId);

        return values;
    }

    public Long getId() {
        return id;
    }

    /**
     * Positions are fixed: 0 id, 1 form spec unique id, 2 list field spec unique id, 3 source list
     * field spec id, 4 target field unique id, 5 expression, 6 list field in section. This order
     * differs from the order toContentValues uses, so the query's projection must follow these
     * indexes. companyId is not read here, so an instance filled only from a cursor keeps
     * companyId null.
     */
    public void readFromCursor(Cursor cursor) {
        this.id = cursor.isNull(0) ? null : cursor.getLong(0);
        this.formSpecUniqueId = cursor.isNull(1) ? null : cursor.getString(1);
        this.expression = cursor.isNull(5) ? null : cursor.getInt(5);
        this.listFieldSpecUniqueId = cursor.isNull(2) ? null : cursor.getString(2);
        this.sourceListFieldSpecId = cursor.isNull(3) ? null : cursor.getLong(3);
        this.targetFieldUniqueId = cursor.isNull(4) ? null : cursor.getString(4);
        this.listFieldInSection = cursor.isNull(6) ? null : cursor.getInt(6);
    }

    public String getListFieldSpecUniqueId() {
        return listFieldSpecUniqueId;
    }

    public Long getSourceListFieldSpecId() {
        return sourceListFieldSpecId;
    }

    public String getTargetFieldUniqueId() {
        return targetFieldUniqueId;
    }

    public Integer getExpression() {
        return expression;
    }

    /**
     * True only when the stored value is exactly 1; null, 0 or any other number such as 2 gives
     * false.
     */
    public boolean isListFieldInSection() {
        return listFieldInSection != null && listFieldInSection == 1;
    }

    @Override
    public String toString() {
        return "OfflineListUpdateConfigDto{" +
                "id=" + id +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", companyId=" + companyId +
                ", listFieldSpecUniqueId='" + listFieldSpecUniqueId + '\'' +
                ", sourceListFieldSpecId=" + sourceListFieldSpecId +
                ", targetFieldUniqueId='" + targetFieldUniqueId + '\'' +
                ", expression='" + expression + '\'' +
                ", listFieldInSection=" + listFieldInSection +
                '}';
    }
}
