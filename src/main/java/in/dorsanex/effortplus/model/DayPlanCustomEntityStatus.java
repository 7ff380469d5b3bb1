/*
 * Holds the completion state of one custom entity inside one day plan and converts it between
 * server JSON, a SQLite row and upload JSON. fromJson turns the server's remote custom entity id
 * into a local id. When a stored row already exists for the same plan and entity, fromJson reuses
 * it and overwrites it with the server values. toContentValues supplies the columns for DAO
 * writes, and readCursor rebuilds an instance from a query row by fixed column positions. toJson
 * maps the local entity id back to its remote id for upload.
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
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.DayPlanCustomEntityStatusDao;

public class DayPlanCustomEntityStatus implements Serializable {

    /**
     * Local id of the owning day plan; DayPlanner.fromJson passes its own local id here, which is
     * null for a plan not yet stored.
     */
    private Long localDayPlanId;
    private Long localCustomEntityId;
    private Boolean completed;
    private Date completedTime;
    private Date modifiedTime;

    /**
     * Declares JSONException because getString is used for the two date keys once isNull has
     * confirmed they are present.
     */
    public static DayPlanCustomEntityStatus fromJson(
            JSONObject dayPlanCustomEntityStatusJson, Context context, Long dayPlanId) throws JSONException {

        // optLong gives 0 when "customEntityId" is absent or not a number, so in that case 0 is
        // the value resolved to a local id.
        Long customEntityLocalId = CustomEntityDao.getInstance(context).getIdByRemoteId
                (dayPlanCustomEntityStatusJson.optLong("customEntityId"));

        DayPlanCustomEntityStatusDao dayPlanCustomEntityStatusDao = DayPlanCustomEntityStatusDao.getInstance(context);

        // Reuse the stored status when both local ids are known
        DayPlanCustomEntityStatus dayPlanCustomEntityStatus =
                dayPlanId != null && customEntityLocalId != null ?
                        dayPlanCustomEntityStatusDao.getStatus(dayPlanId, customEntityLocalId)
                        : null;



        // If either id was null or no row is stored, start from a fresh instance, so completedTime
        // below stays null unless the JSON supplies it.
        if (dayPlanCustomEntityStatus == null) {
            dayPlanCustomEntityStatus = new DayPlanCustomEntityStatus();
        }

        dayPlanCustomEntityStatus.localDayPlanId = dayPlanId;
        dayPlanCustomEntityStatus.localCustomEntityId = customEntityLocalId;
        // optBoolean returns false when the key is missing or not a boolean, so a missing flag
        // reads as not completed.
        dayPlanCustomEntityStatus.completed = dayPlanCustomEntityStatusJson.optBoolean("completed");

        // isNull is true both for an absent key and for an explicit JSON null, and either case is
        // stamped with the current device time.
        dayPlanCustomEntityStatus.modifiedTime = dayPlanCustomEntityStatusJson.isNull("modifiedTime") ? new Date() :
                DateFormatter.parseDate(dayPlanCustomEntityStatusJson.getString("modifiedTime"));

        // Set only when present, so a reused stored status keeps its earlier completedTime when
        // the server omits it.
        if (!dayPlanCustomEntityStatusJson.isNull("completedTime")) {
            dayPlanCustomEntityStatus.completedTime = DateFormatter.parseDate(dayPlanCustomEntityStatusJson.getString("completedTime"));
        }

        return dayPlanCustomEntityStatus;
    }

    public DayPlanCustomEntityStatus() {

    }

    /**
     * Fills the caller's ContentValues when one is given, so other keys already in it are kept;
     * otherwise a new one is created.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();

        AppUtils.putValue(contentValues, "local_dayplan_id", localDayPlanId);
        AppUtils.putValue(contentValues, "local_custom_entity_id", localCustomEntityId);
        AppUtils.putValue(contentValues, "completed", completed);
        AppUtils.putValue(contentValues, "completed_time", completedTime);
        AppUtils.putValue(contentValues, "completed_status_modifiedtime", modifiedTime);

        return contentValues;
    }

    public Long getLocalDayPlanId() {
        return localDayPlanId;
    }

    /**
     * Any failure, including the remote id lookup, makes this return null instead of a partial
     * object. A null completed or completedTime leaves that key out, while customEntityId and
     * modifiedTime are always handed to putValue.
     */
    public JSONObject toJson(Context context) {
        JSONObject data = new JSONObject();
        try {
            CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
            Long customEntityRemoteId = customEntityDao.getRemoteId(localCustomEntityId);

            if (completed != null) {
                AppUtils.putValue(data, "completed", completed);
            }

            if (completedTime != null) {
                AppUtils.putValue(data, "completedTime", completedTime);
            }


            AppUtils.putValue(data, "customEntityId", customEntityRemoteId);
            AppUtils.putValue(data, "modifiedTime", modifiedTime);


            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads plan id, entity id, completed, completed time and modified time from indexes 1 to 5;
     * index 0 is not read. completed is stored as text, and Boolean.parseBoolean gives true only
     * for "true" in any letter case, so other text reads as false.
     */
    public void readCursor(Cursor cursor) {
        localDayPlanId = cursor.isNull(1) ? null : cursor.getLong(1);
        localCustomEntityId = cursor.isNull(2) ? null : cursor.getLong(2);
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

    public Boolean getCompleted() {
        return completed;
    }

    public void setLocalCustomEntityId(Long localCustomEntityId) {
        this.localCustomEntityId = localCustomEntityId;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getLocalCustomEntityId() {
        return localCustomEntityId;
    }

    @Override
    public String toString() {
        return "DayPlanCustomEntityStatus{" +
                "localDayPlanId=" + localDayPlanId +
                ", localCustomEntityId=" + localCustomEntityId +
                ", completed=" + completed +
                ", completedTime=" + completedTime +
                ", customEntityStatusModifiedTime=" + modifiedTime +
                '}';
    }
}
