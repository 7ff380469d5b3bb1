/*
 * Carries the filter settings of one day plan as a SQLite row: a filter switch, a customer filter
 * switch and a custom entity spec string kept exactly as given. toContentValues writes the four
 * values under their column keys. readCursor reads them back from indexes 0 to 3, in the same
 * order the keys are written.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import in.dorsanex.effortplus.AppUtils;

public class DayPlanFilter implements Serializable {

    private Long dayPlanId;
    private Boolean filterEnabled;
    private Boolean filterCustomers;
    private String customEntitySpecs;

    public DayPlanFilter() {

    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();

        // Uses ContentValues.put directly instead of AppUtils.putValue, so a null dayPlanId is
        // stored as an explicit null under this key.
        contentValues.put("day_plan_id", dayPlanId);
        AppUtils.putValue(contentValues, "filter_enabled", filterEnabled);
        AppUtils.putValue(contentValues, "filter_customers", filterCustomers);
        AppUtils.putValue(contentValues, "custom_entity_specs", customEntitySpecs);

        return contentValues;
    }

    public Long getDayPlanId() {
        return dayPlanId;
    }

    /**
     * The two flags come back as text: a null column stays null, "true" in any case becomes true,
     * and any other text becomes false.
     */
    public void readCursor(Cursor cursor) {
        dayPlanId = cursor.isNull(0) ? null : cursor.getLong(0);
        filterEnabled = cursor.isNull(1) ? null : Boolean.parseBoolean(cursor.getString(1));
        filterCustomers = cursor.isNull(2) ? null : Boolean.parseBoolean(cursor.getString(2));
        // Read without a null check, unlike the other three columns.
        customEntitySpecs = cursor.getString(3);

    }

    public void setFilterCustomers(Boolean filterCustomers) {
        this.filterCustomers = filterCustomers;
    }

    public void setDayPlanId(Long dayPlanId) {
        this.dayPlanId = dayPlanId;
    }

    public void setCustomEntitySpecs(String customEntitySpecs) {
        this.customEntitySpecs = customEntitySpecs;
    }

    public Boolean getFilterCustomers() {
        return filterCustomers;
    }

    public void setFilterEnabled(Boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    public Boolean getFilterEnabled() {
        return filterEnabled;
    }

    public String getCustomEntitySpecs() {
        return customEntitySpecs;
    }

    @Override
    public String
    toString() {
        return "DayPlanFilterDto{" +
                "dayPlanId=" + dayPlanId +
                ", isFilterEnabled=" + filterEnabled +
                ", isCustomerFilter=" + filterCustomers +
                ", customEntitySpecIds='" + customEntitySpecs + "'" +
                '}';
    }
}
