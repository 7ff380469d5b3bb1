/*
 * Represents one employee's day plan for a date, listing customers and custom entities as
 * comma-separated local id strings, plus per-item completion statuses. fromJson merges a server
 * plan into local state: it finds the matching stored plan and maps remote ids to local ids. It
 * marks the result not dirty and parses both status arrays against the plan's local id.
 * toContentValues and readCursor are the write and read halves for the plan table. toJson goes the
 * other way, mapping local ids back to remote ids and reading the current statuses from their DAOs
 * rather than from the in-memory lists.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlanCustomEntityStatusDao;
import in.dorsanex.effortplus.dao.DayPlanCustomerStatusDao;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.SettingsCache;

public class DayPlanner implements Serializable {

    private Long localId;
    private Long remoteId;
    private String date;
    private Date localCreatedTime;
    private Date remoteCreatedTime;
    private Date localModifiedTime;
    private Date remoteModifiedTime;
    /**
     * Comma-separated local customer ids; fromJson builds it from remote ids, and toJson turns it
     * back into remote ids for upload.
     */
    private String localCustomerIds;
    private String localCustomEntityIds;
    private Boolean deleted;
    private Long empId;
    /**
     * fromJson always sets this to false because the values have just come from the server.
     */
    private Boolean dirty;
    /**
     * Filled only by fromJson; toJson does not read this list and loads statuses from
     * DayPlanCustomerStatusDao instead.
     */
    private ArrayList<DayPlanCustomerStatus> customerStatuses;
    private ArrayList<DayPlanCustomEntityStatus> customEntityStatuses;
    private Long androidEventId;

    /**
     * Looks for an existing plan in three ways, stopping at the first hit. It tries a DAO match on
     * the whole JSON when merging is enabled, then the remote id, then the client side id. If none
     * match, it starts a new plan. Server values then overwrite the chosen instance, while local
     * fields such as localId, localCreatedTime, localModifiedTime and androidEventId keep their
     * stored values.
     */
    public static DayPlanner fromJson(JSONObject jsonObject, Context context) throws JSONException {
        long remoteId = AppUtils.getLong(jsonObject, "id");

        // Look up an existing plan: merge match first, then remote id, then client side id
        DayPlanner dayPlanner = null;
        DayPlannerDao dayPlannerDao = DayPlannerDao.getInstance(context);
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        // The merge lookup runs only when this setting allows it, and it defaults to true when the
        // setting is unset.
        Boolean canMerge = settingsCache.getBoolean("canMergeDayPlan", true);
        if (canMerge) {
            dayPlanner = dayPlannerDao.findFromJson(jsonObject);
        }

        if (dayPlanner == null) {
            dayPlanner = dayPlannerDao.getByRemoteId(remoteId);
        }

        // toJson sends the local id under "clientSideId" for a plan with no remote id, so a server
        // copy that echoes this key is matched back to the same local row.
        if (dayPlanner == null && !jsonObject.isNull("clientSideId")) {
            long clientSideId = jsonObject.getLong("clientSideId");
            dayPlanner = dayPlannerDao.getById(clientSideId);
        }

        if (dayPlanner == null) {
            dayPlanner = new DayPlanner();
        }

        // The remote id from the JSON always replaces the stored remote id, even on a plan that
        // was found by another route.
        dayPlanner.remoteId = remoteId;
        dayPlanner.date = AppUtils.getString(jsonObject, "date");

        if (!jsonObject.isNull("createdTime")) {
            dayPlanner.remoteCreatedTime = DateFormatter.parseDate(jsonObject.getString("createdTime"));
        }

        if (!jsonObject.isNull("modifiedTime")) {
            dayPlanner.remoteModifiedTime = DateFormatter.parseDate(jsonObject.getString("modifiedTime"));
        }

        // Example: remote ids [7, 9] are joined to "7,9" for the repository; if those map to local
        // ids 3 and 5, the stored string is "3,5". A missing array stores "".
        List<Long> remoteCustomerIds = AppUtils.getLongList(jsonObject, "customerIds");
        String localCustomerIds = remoteCustomerIds != null ?
                TextUtils.join(",", CustomerRepository.getInstance(context)
                        .getLocalIdsByRemoteIds(TextUtils.join(",", remoteCustomerIds))) : "";
        dayPlanner.localCustomerIds = localCustomerIds;

        List<Long> remoteCustomEntityIds = AppUtils.getLongList(jsonObject, "customEntityIds");
        String localCustomEntityIds = remoteCustomEntityIds != null ?
                TextUtils.join(",", CustomEntityDao.getInstance(context)
                        .getIdsByRemoteIds(TextUtils.join(",", remoteCustomEntityIds))) : "";
        dayPlanner.localCustomEntityIds = localCustomEntityIds;

        dayPlanner.deleted = AppUtils.getBoolean(jsonObject, "deleted");
        dayPlanner.empId = AppUtils.getLong(jsonObject, "empId");

        // The plan now matches the server, so it is not marked as needing upload.
        dayPlanner.dirty = false;
        // getLocalId is null for a plan that was not found locally, so each status then skips its
        // stored-row lookup and carries a null plan id.
        dayPlanner.customerStatuses = parseCustomerStatuses(AppUtils.getJsonArray(jsonObject, "dayPlanCustomerStatus"), context, dayPlanner.getLocalId());
        dayPlanner.customEntityStatuses = parseCustomEntityStatuses(AppUtils.getJsonArray(jsonObject, "dayPlanCustomEntityStatus"), context, dayPlanner.getLocalId());

        return dayPlanner;
    }

    private static ArrayList<DayPlanCustomerStatus> parseCustomerStatuses(
            JSONArray customerStatusesJson, Context context, Long localDayPlanId) throws JSONException {

        // A missing array yields null, while a present but empty array yields an empty list.
        if (customerStatusesJson == null) return null;

        int length = customerStatusesJson.length();
        ArrayList<DayPlanCustomerStatus> dayPlanCustomerStatuses = new ArrayList<>();

        if (length > 0) {
            for (int i = 0; i < length; i++) {
                JSONObject dayPlanCustomerStatusJson = customerStatusesJson.getJSONObject(i);

                // Non-null objects are turned into statuses in array order; each is either a
                // reused stored status or a new one.
                if (dayPlanCustomerStatusJson != null) {
                    dayPlanCustomerStatuses.add(DayPlanCustomerStatus.fromJson(dayPlanCustomerStatusJson, context, localDayPlanId));
                }
            }
        }

        return dayPlanCustomerStatuses;
    }

    /**
     * A null list gives an empty JSONArray, so "customerIds" and "customEntityIds" are still sent
     * as empty arrays.
     */
    private JSONArray idsToJsonArray(List<Long> ids){
        JSONArray jsonArray = new JSONArray();
        if (ids != null){
            for (Long id : ids) {
                jsonArray.put(id);
            }
        }
        return jsonArray;
    }

    /**
     * Each element is the status's own toJson result, which is null when that status failed to
     * serialise.
     */
    private JSONArray customerStatusesToJson(List<DayPlanCustomerStatus> customerStatuses, Context context){
        JSONArray jsonArray = new JSONArray();
        if (customerStatuses != null){
            for (DayPlanCustomerStatus status : customerStatuses) {
                jsonArray.put(status.toJson(context));
            }
        }
        return jsonArray;
    }

    private static ArrayList<DayPlanCustomEntityStatus> parseCustomEntityStatuses(
            JSONArray customEntityStatusesJson, Context context, Long localDayPlanId) throws JSONException {

        // Same contract as parseCustomerStatuses: a missing array gives null and an empty array
        // gives an empty list.
        if (customEntityStatusesJson == null) return null;

        int length = customEntityStatusesJson.length();
        ArrayList<DayPlanCustomEntityStatus> dayPlanCustomEntityStatuses = new ArrayList<>();

        if (length > 0) {
            for (int i = 0; i < length; i++) {
                JSONObject dayPlanCustomEntityStatusJson = customEntityStatusesJson.getJSONObject(i);

                if (dayPlanCustomEntityStatusJson != null) {
                    dayPlanCustomEntityStatuses.add(DayPlanCustomEntityStatus.fromJson(dayPlanCustomEntityStatusJson, context, localDayPlanId));
                }
            }
        }

        return dayPlanCustomEntityStatuses;
    }

    private JSONArray customEntityStatusesToJson(List<DayPlanCustomEntityStatus> customEntityStatuses, Context context){
        JSONArray jsonArray = new JSONArray();
        if (customEntityStatuses != null){
            for (DayPlanCustomEntityStatus status : customEntityStatuses) {
                jsonArray.put(status.toJson(context));
            }
        }
        return jsonArray;
    }

    /**
     * _id is added only when localId is set, so a plan with no local id produces values without
     * that key.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();

        if (localId != null) {
            contentValues.put("_id", localId);
        }

        AppUtils.putValue(contentValues, "remote_id", remoteId);
        AppUtils.putValue(contentValues, "date", date);
        AppUtils.putValue(contentValues, "remote_created_time", remoteCreatedTime);
        AppUtils.putValue(contentValues, "remote_modified_time", remoteModifiedTime);
        AppUtils.putValue(contentValues, "local_created_time", localCreatedTime);
        AppUtils.putValue(contentValues, "local_modified_time", localModifiedTime);
        AppUtils.putValue(contentValues, "deleted", deleted);
        AppUtils.putValue(contentValues, "local_customer_ids", localCustomerIds);
        AppUtils.putValue(contentValues, "local_custom_entity_ids", localCustomEntityIds);
        AppUtils.putValue(contentValues, "empId", empId);
        AppUtils.putValue(contentValues, "dirty", dirty);
        AppUtils.putValue(contentValues, "android_event_id", androidEventId);

        return contentValues;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Builds the upload form of the plan and returns null if a JSONException occurs. Status arrays
     * are loaded from the DAOs by localId at call time, so they reflect what is stored rather than
     * the customerStatuses and customEntityStatuses fields.
     */
    public JSONObject toJson(Context context) {
        JSONObject data = new JSONObject();
        try {
            // Plans not yet synced are identified by their local id
            data.put(remoteId == null ? "clientSideId" : "id", remoteId == null ? localId : remoteId);
            AppUtils.putValue(data, "date", date);
            // The stored local id strings are converted back to remote ids, which reverses the
            // mapping done in fromJson.
            data.put("customerIds", idsToJsonArray(CustomerRepository.getInstance(context).getRemoteIdsByLocalIds(localCustomerIds)));
            data.put("customEntityIds", idsToJsonArray(CustomEntityDao.getInstance(context).getRemoteIdsByIds(localCustomEntityIds)));
            AppUtils.putValue(data, "deleted", deleted);
            AppUtils.putValue(data, "modifiedTime", localModifiedTime);
            // The server's creation time takes precedence; the local one is sent only when no
            // remote creation time is known.
            AppUtils.putValue(data, "createdTime", remoteCreatedTime != null ? remoteCreatedTime : localCreatedTime);
            AppUtils.putValue(data, "modifiedTime", localModifiedTime);
            data.put("dayPlanCustomerStatus", customerStatusesToJson(DayPlanCustomerStatusDao.getInstance(context).getStatusesForDayPlan(localId), context));
            data.put("dayPlanCustomEntityStatus", customEntityStatusesToJson(DayPlanCustomEntityStatusDao.getInstance(context).getStatusesForDayPlan(localId), context));
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Column layout by index: 0 local id, 1 remote id, 2 date, 3 and 4 local created and modified,
     * 5 and 6 remote created and modified, 7 customer ids, 8 deleted, 9 empId, 10 dirty, 11
     * android event id, 12 custom entity ids. Boolean columns are text and become true only for
     * "true" in any case.
     */
    public void readCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        remoteCreatedTime = cursor.isNull(5) ? null : DateUtils2.parseDate(cursor.getString(5));
        remoteModifiedTime = cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6));
        deleted = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
        localCreatedTime = cursor.isNull(3) ? null : DateUtils2.parseDate(cursor.getString(3));
        localModifiedTime = cursor.isNull(4) ? null : DateUtils2.parseDate(cursor.getString(4));
        localCustomerIds = cursor.getString(7);
        localCustomEntityIds = cursor.getString(12);
        date = cursor.getString(2);
        empId = cursor.isNull(9) ? null : cursor.getLong(9);
        dirty = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
        androidEventId = cursor.isNull(11) ? null : cursor.getLong(11);
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLocalCreatedTime(Date localCreatedTime) {
        this.localCreatedTime = localCreatedTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setAndroidEventId(Long androidEventId) {
        this.androidEventId = androidEventId;
    }

    public void setLocalCustomerIds(String localCustomerIds) {
        this.localCustomerIds = localCustomerIds;
    }

    public void setRemoteCreatedTime(Date remoteCreatedTime) {
        this.remoteCreatedTime = remoteCreatedTime;
    }

    public String getDate() {
        return date;
    }

    public void setLocalCustomEntityIds(String localCustomEntityIds) {
        this.localCustomEntityIds = localCustomEntityIds;
    }

    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }

    public Date getLocalCreatedTime() {
        return localCreatedTime;
    }

    public void setRemoteModifiedTime(Date remoteModifiedTime) {
        this.remoteModifiedTime = remoteModifiedTime;
    }

    public Date getRemoteCreatedTime() {
        return remoteCreatedTime;
    }

    public Date getLocalModifiedTime() {
        return localModifiedTime;
    }

    public Date getRemoteModifiedTime() {
        return remoteModifiedTime;
    }

    public String getLocalCustomerIds() {
        return localCustomerIds;
    }

    public ArrayList<DayPlanCustomerStatus> getCustomerStatuses() {
        return customerStatuses;
    }

    public ArrayList<DayPlanCustomEntityStatus> getCustomEntityStatuses() {
        return customEntityStatuses;
    }

    public String getLocalCustomEntityIds() {
        return localCustomEntityIds;
    }

    public Long getAndroidEventId() {
        return androidEventId;
    }

    @Override
    public String toString() {
        return "DayPlanner{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", date='" + date + '\'' +
                ", localCreatedTime=" + localCreatedTime +
                ", remoteCreatedTime=" + remoteCreatedTime +
                ", localModifiedTime=" + localModifiedTime +
                ", remoteModifiedTime=" + remoteModifiedTime +
                ", localCustomerIds='" + localCustomerIds + '\'' +
                ", localCustomEntityIds='" + localCustomEntityIds + '\'' +
                ", deleted=" + deleted +
                ", empId=" + empId +
                ", dirty=" + dirty +
                ", dayPlanCustomerStatuses=" + customerStatuses +
                ", dayPlanCustomEntityStatuses=" + customEntityStatuses +
                ", androidEventId=" + androidEventId +
                '}';
    }
}
