/*
 * Holds whether one customer in one day plan has been completed, and converts that state between
 * server JSON, a SQLite row and upload JSON. fromJson resolves the server's remote customer id
 * through the repository and reuses the stored status for the same plan and customer when both
 * local ids are known. It then overwrites that status with the server values. toContentValues and
 * readCursor are the write and read halves for the database, and toJson maps the local customer id
 * back to its remote id for upload.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlanCustomerStatusDao;

public class DayPlanCustomerStatus implements Serializable {

    private Long localDayPlanId;
    private Long localCustomerId;
    private Boolean completed;
    private Date completedTime;
    private Date modifiedTime;

    public static DayPlanCustomerStatus fromJson(
            JSONObject dayPlanCustomerStatusJson, Context context, Long dayPlanId) throws JSONException {

        // optLong yields 0 when "customerId" is missing or not numeric, and 0 is then what the
        // repository is asked to resolve.
        Long customerLocalId = CustomerRepository.getInstance(context).getLocalIdByRemoteId(dayPlanCustomerStatusJson.optLong("customerId"));

        DayPlanCustomerStatusDao dayPlanCustomerStatusDao = DayPlanCustomerStatusDao.getInstance(context);

        // Reuse the stored status when both local ids are known
        DayPlanCustomerStatus dayPlanCustomerStatus = dayPlanId != null && customerLocalId != null ?
                dayPlanCustomerStatusDao.getStatus(dayPlanId, customerLocalId) : null;

        // A fresh instance is used when no row matched or an id was null, so its completedTime
        // stays null unless the JSON carries one.
        if (dayPlanCustomerStatus == null) {
            dayPlanCustomerStatus = new DayPlanCustomerStatus();
        }

        dayPlanCustomerStatus.localDayPlanId = dayPlanId;
        dayPlanCustomerStatus.localCustomerId = customerLocalId;
        // A missing or non-boolean "completed" becomes false through optBoolean.
        dayPlanCustomerStatus.completed = dayPlanCustomerStatusJson.optBoolean("completed");
        // An absent key or an explicit JSON null both count as null here, and both get the current
        // device time.
        dayPlanCustomerStatus.modifiedTime = dayPlanCustomerStatusJson.isNull("modifiedTime") ? new Date() :
                DateFormatter.parseDate(dayPlanCustomerStatusJson.getString("modifiedTime"));
        // Left untouched when absent, so a reused stored status keeps its previous completedTime.
        if (!dayPlanCustomerStatusJson.isNull("completedTime")) {
            dayPlanCustomerStatus.completedTime = DateFormatter.parseDate(dayPlanCustomerStatusJson.getString("completedTime"));
        }

        return dayPlanCustomerStatus;
    }

    public DayPlanCustomerStatus() {

    }

    /**
     * Writes into the given ContentValues when it is not null, keeping keys the caller already put
     * there.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();

        AppUtils.putValue(contentValues, "local_dayplan_id", localDayPlanId);
        AppUtils.putValue(contentValues, "local_customer_id", localCustomerId);
        AppUtils.putValue(contentValues, "completed", completed);
        AppUtils.putValue(contentValues, "completed_time", completedTime);
        AppUtils.putValue(contentValues, "completed_status_modifiedtime", modifiedTime);

        return contentValues;
    }

    public Long getLocalDayPlanId() {
        return localDayPlanId;
    }

    /**
     * Returns null on any exception, including a failed remote id lookup. Null completed and
     * completedTime are omitted rather than sent, while customerId and modifiedTime are always
     * passed to putValue.
     */
    public JSONObject toJson(Context context) {
        JSONObject data = new JSONObject();
        try {
            CustomerRepository customerRepository = CustomerRepository.getInstance(context);
            Long customerRemoteId = customerRepository.getRemoteId(localCustomerId);

            if (completed != null) {
                AppUtils.putValue(data, "completed", completed);
            }

            if (completedTime != null) {
                AppUtils.putValue(data, "completedTime", completedTime);
            }

            AppUtils.putValue(data, "customerId", customerRemoteId);
            AppUtils.putValue(data, "modifiedTime", modifiedTime);

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects plan id, customer id, completed, completed time and modified time at indexes 1 to 5,
     * with index 0 skipped. The completed text is true only when it equals "true" ignoring case.
     */
    public void readCursor(Cursor cursor) {
        localDayPlanId = cursor.isNull(1) ? null : cursor.getLong(1);
        localCustomerId = cursor.isNull(2) ? null : cursor.getLong(2);
        completed = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        completedTime = cursor.isNull(4) ? null : DateUtils2.parseDate(cursor.getString(4));
        modifiedTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setLocalDayPlanId(Long localDayPlanId) {
        this.localDayPlanId = localDayPlanId;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Boolean getCompleted() {
        return completed;
    }

    @Override
    public String toString() {
        return "DayplanCustomerStatus [localDayPlanId=" + localDayPlanId
                + ", localCustomerId=" + localCustomerId + ", completed=" + completed
                + ", completedTime=" + completedTime + ", customerStatusModifiedTime=" + modifiedTime + "]";
    }
}
