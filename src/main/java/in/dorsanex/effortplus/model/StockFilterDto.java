/*
 * Carries one stock-filter rule between server JSON and a local database row. The rule ties a
 * stock field of a form spec to a target field under a numeric condition. fromJson builds it from
 * JSON, toContentValues writes it to a row and readCursor reads it back by fixed column positions,
 * while the getters expose the stock field, source field spec, target field and condition.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class StockFilterDto implements Serializable {

	private Long id;
	private Integer stockFormEnabled;
	private String formSpecUniqueId;
	private Long formSpecId;
	private String stockFieldUniqueId;
	private Long sourceStockListFieldSpecId;
	private String targetFieldUniqueId;
	private Integer condition;
	private Integer stockFieldInSection;

	/**
	 * Returns null for a null object instead of throwing. Several JSON keys
	 * (stockFieldSpecUniqueId, sourceStockFieldSpecId, isStockFieldInSection) differ from the
	 * field names and must be kept as they are.
	 */
	public static StockFilterDto fromJson(JSONObject json, Context context) throws JSONException {
		if(json == null) {
			return null;
		}
		StockFilterDto stockFilterDto = new StockFilterDto();
		stockFilterDto.id = AppUtils.getLong(json, "id");
		stockFilterDto.formSpecUniqueId = AppUtils.getString(json, "formSpecUniqueId");
		stockFilterDto.formSpecId = AppUtils.getLong(json, "formSpecId");
		stockFilterDto.stockFormEnabled = AppUtils.getInteger(json, "stockFormEnabled");
		stockFilterDto.stockFieldInSection = AppUtils.getInteger(json, "isStockFieldInSection");
		stockFilterDto.condition = AppUtils.getInteger(json, "condition");
		stockFilterDto.stockFieldUniqueId = AppUtils.getString(json, "stockFieldSpecUniqueId");
		stockFilterDto.sourceStockListFieldSpecId = AppUtils.getLong(json, "sourceStockFieldSpecId");
		stockFilterDto.targetFieldUniqueId = AppUtils.getString(json, "targetFieldUniqueId");

		return stockFilterDto;
	}

	public ContentValues toContentValues(ContentValues values) {
		if(values == null) values = new ContentValues();
		// _ID is set only when an id exists, so a value set without one leaves the key to the
		// database.
		if(id != null) {
			values.put(BaseColumns._ID, id);
		}
		AppUtils.putValue(values, "form_spec_unique_id", formSpecUniqueId);
		AppUtils.putValue(values, "form_spec_id", formSpecId);
		AppUtils.putValue(values, "stock_field_unique_id", stockFieldUniqueId);
		AppUtils.putValue(values, "condition", condition);
		AppUtils.putValue(values, "source_stock_list_field_spec_id", sourceStockListFieldSpecId);
		AppUtils.putValue(values, "target_field_unique_id", targetFieldUniqueId);
		AppUtils.putValue(values, "stock_field_in_section", stockFieldInSection);
		AppUtils.putValue(values, "stock_form_enabled", stockFormEnabled);

		return values;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Column positions are fixed and must match the query's projection: target field is at 5,
	 * condition at 6 and stockFormEnabled last at 8.
	 */
	public void readCursor(Cursor cursor) {
		this.id = (cursor.isNull(0)? null :(cursor.getLong(0)));
		this.formSpecUniqueId = (cursor.isNull(1)? null : cursor.getString(1));
		this.formSpecId = (cursor.isNull(2)? null : (cursor.getLong(2)));
		this.condition = (cursor.isNull(6)? null : cursor.getInt(6));
		this.stockFieldUniqueId = (cursor.isNull(3)? null : cursor.getString(3));
		this.sourceStockListFieldSpecId = (cursor.isNull(4)? null : cursor.getLong(4));
		this.targetFieldUniqueId = (cursor.isNull(5)? null : cursor.getString(5));
		this.stockFieldInSection = (cursor.isNull(7)? null : cursor.getInt(7));
		this.stockFormEnabled = (cursor.isNull(8)? null : cursor.getInt(8));
	}

	public String getStockFieldUniqueId() {
		return stockFieldUniqueId;
	}

	public Long getSourceStockListFieldSpecId() {
		return sourceStockListFieldSpecId;
	}

	public String getTargetFieldUniqueId() {
		return targetFieldUniqueId;
	}

	public Integer getCondition() {
		return condition;
	}

	/**
	 * Only the value 1 counts as true; null, 0 or any other number yields false.
	 */
	public boolean isStockFieldInSection() {
		return stockFieldInSection != null && stockFieldInSection == 1;
	}

	@Override
	public String toString() {
		return "StockFilterDto{" +
				"id=" + id +
				", stockFormEnabled=" + stockFormEnabled +
				", formSpecUniqueId='" + formSpecUniqueId + '\'' +
				", formSpecId=" + formSpecId +
				", stockFieldUniqueId='" + stockFieldUniqueId + '\'' +
				", sourceStockListFieldSpecId=" + sourceStockListFieldSpecId +
				", targetFieldUniqueId='" + targetFieldUniqueId + '\'' +
				", condition='" + condition + '\'' +
				", stockFieldInSection=" + stockFieldInSection +
				'}';
	}
}
