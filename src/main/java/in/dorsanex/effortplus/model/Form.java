/*
 * Holds one filled form record and converts it between three shapes: server JSON, a local database
 * row, and the JSON sent upstream. fromJson merges a server payload into the matching local
 * record, found by the remote id or by the client id the server echoes back, removing a duplicate
 * row when the two disagree. toContentValues and fillFromCursor write and read the row, and
 * fillFromCursor reads by column position. toJson builds the upload payload, translating local
 * check-in ids into remote ones and deriving the media flag from file counts. Flags are boxed
 * Booleans so null stays distinct from false, and the is- accessors treat null as false.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.DatabaseWrapper;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.CleanUpEventStore;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFileDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SectionFileDao;
import in.dorsanex.effortplus.dao.SettingsCache;

/**
 * Every field is boxed, so a column or JSON key that was never set stays null instead of
 * defaulting to 0 or false.
 */
public class Form implements Serializable {
    /**
     * localId is the row's _id in the local table and remoteId is the server's formId; a form
     * created on the device has no remoteId until the server confirms it.
     */
    private Long localId;
    private Long remoteId;
    private Long formSpecId;
    private Long filledById;
    private String filledByName;
    private Long modifiedById;
    private String modifiedByName;
    private Long assignedToId;
    private String assignedToName;
    private Boolean deleted;
    private Integer status;
    private Boolean cached;
    private Boolean temporary;
    private Boolean dirty;
    private Boolean treeDirty;
    private Date creationTime;
    private Date modificationTime;
    private Date serverModificationTime;
    private Date localCreationTime;
    private Date localModificationTime;
    private Long remoteLocationId;
    private String formSpecUniqueId;
    private Boolean draft;
    private Boolean validated;
    private String identifier;
    private Boolean favorite;
    private Long cachedForCustomerId;
    private Boolean cancelled;
    private Boolean committed;
    private Boolean inUse;
    private Boolean mediasCommitted;
    /**
     * checkinId and customEntityCheckInId hold local row ids, not server ids; fromJson maps server
     * ids to local ones and toJson maps them back.
     */
    private Long checkinId;
    private Integer stockStatus;
    private Boolean forcePerformActivity;
    private Boolean formProcessed;
    private Long customEntityCheckInId;


    public Form(){

    }

    /**
     * Reconciles a server form with local storage and returns it without saving it; formId is
     * mandatory, since getLong throws JSONException when it is absent.
     */
    public static Form fromJson(JSONObject json,Context context) throws JSONException {
        long remoteFormId = json.getLong("formId");
        FormDao formDao = FormDao.getInstance(context);

        // The lookups and the possible duplicate delete run inside one transaction on the cache
        // database, so the delete and the re-lookup by client id see the same state.
        DatabaseWrapper db = CacheManager.getInstance(context).getCache();
        db.beginTransaction();
        Form form = formDao.getFormByRemoteId(db,remoteFormId);
        // A row already has this remote id but the server names a different client id, so that row
        // is a duplicate: if row 12 has remoteId 900 and the payload says formId 900 and
        // clientFormId 15, row 12 is logged and deleted and row 15 becomes the target.
        if (form != null && !json.isNull("clientFormId") && json.getLong("clientFormId") != form.getLocalId() ) {
            CleanUpEventStore cleanUpEventStore = CleanUpEventStore.getInstance(context);
            CleanUpEvent cleanUpEvent = new CleanUpEvent();
            cleanUpEvent.setEventName("Duplicate Form deletion");
            cleanUpEvent.setEventLocalId(form.getLocalId());
            cleanUpEvent.setEventRemoteId(form.getRemoteId());
            cleanUpEvent.setComment(form.toString());
            // The cleanup event records the deleted form's ids and its toString text, and it is
            // saved in the same transaction before the delete runs.
            cleanUpEventStore.saveEvent(db,cleanUpEvent);

            formDao.deleteFormById(db,form.getLocalId());
            form = formDao.getFormByLocalId(db,json.getLong("clientFormId"));
        }
        // No row carries the remote id yet, which is the case for a form created here and now
        // confirmed by the server, so it is matched by the client id instead.
        if (form == null && !json.isNull("clientFormId")) {
            form = formDao.getFormByLocalId(db,json.getLong("clientFormId"));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Still no match: a new form is built, keeping the client id as localId when one was sent
        // and leaving localId null otherwise.
        if(form == null) {
            form = new Form();
            if(!json.isNull("clientFormId"))
                form.setLocalId(json.getLong("clientFormId"));
        }
        // The server copy wins: remoteId is set and temporary and dirty are cleared, so the form
        // is no longer treated as waiting for upload.
        form.remoteId = remoteFormId;
        form.temporary = false;
        form.dirty = false;

        form.formSpecId = AppUtils.getLong(json, "formSpecId");
        form.filledById = AppUtils.getLong(json, "filledBy");
        form.filledByName = AppUtils.getString(json, "filledByName");
        form.modifiedById = AppUtils.getLong(json, "modifiedBy");
        form.modifiedByName = AppUtils.getString(json, "modifiedByName");
        form.assignedToId = AppUtils.getLong(json, "assignTo");
        form.assignedToName = AppUtils.getString(json, "assignToName");
        form.deleted = AppUtils.getBoolean(json, "deleted");
        form.status = AppUtils.getInteger(json, "formStatus");
        form.remoteLocationId = AppUtils.getLong(json, "locationId");

        // isNull is true for a missing key as well as a JSON null, so each timestamp is replaced
        // only when the payload carries it and otherwise keeps the value loaded from the row.
        if (!json.isNull("createdTime"))
            form.creationTime = DateFormatter.parseDate(json.getString("createdTime"));
        if (!json.isNull("modifiedTime"))
            form.modificationTime = DateFormatter.parseDate(json.getString("modifiedTime"));
        if (!json.isNull("serverModifiedTime"))
            form.serverModificationTime = DateFormatter.parseDate(json.getString("serverModifiedTime"));
        // Forms arriving from the server are always marked validated and not draft, whatever the
        // payload says.
        form.validated = true;
        form.draft = false;
        form.identifier = AppUtils.getString(json, "identifier");
        // The key is spelled "commited", the same key toJson sends.
        form.committed = AppUtils.getBoolean(json, "commited");
        form.mediasCommitted = AppUtils.getBoolean(json, "mediasCommitted");
        CheckInLocationStore checkInLocationStore = CheckInLocationStore.getInstance(context);
        CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(context);
        // The server's check-in id is turned into the local one; when the key is absent the field
        // keeps its loaded value.
        Long checkInId = AppUtils.getLong(json,"checkInId");
        if(checkInId != null){
            form.checkinId =  checkInLocationStore.getLocalIdByRemoteId(checkInId);
        }
        Long customEntityCheckInId = AppUtils.getLong(json,"customEntityCheckInId");
        // Same mapping for the custom-entity check-in, through CheckInOutLocationDao instead of
        // CheckInLocationStore.
        if(customEntityCheckInId != null){
            form.customEntityCheckInId =  checkInOutLocationDao.getIdByRemoteId(customEntityCheckInId);
        }

        form.forcePerformActivity = AppUtils.getBoolean(json,"forcePerformActivity");

        form.stockStatus = AppUtils.getInteger(json, "stockStatus");
        form.formProcessed = AppUtils.getBoolean(json, "formProcessed");
        return form;
    }

    /**
     * Serializes each location with toJson(context, 4, null); a null list gives an empty array.
     */
    private JSONArray toJsonArray(List<CheckInLocation> checkInLocationList, Context context){
        JSONArray jsonArray = new JSONArray();
        if(checkInLocationList != null) {
            for (CheckInLocation checkInLocation : checkInLocationList) {
                jsonArray.put(checkInLocation.toJson(context, 4, null));
            }
        }return jsonArray;
    }


    /**
     * Fills the given ContentValues, or a new one when null is passed; _id is put only when
     * localId is set, so a new form gets its id from the insert.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "remote_id", remoteId);
        AppUtils.putValue(values, "form_spec_id", formSpecId);
        AppUtils.putValue(values, "filled_by_id", filledById);
        AppUtils.putValue(values, "filled_by_name", filledByName);
        AppUtils.putValue(values, "modified_by_id", modifiedById);
        AppUtils.putValue(values, "modified_by_name", modifiedByName);
        AppUtils.putValue(values, "assigned_to_id", assignedToId);
        AppUtils.putValue(values, "assigned_to_name", assignedToName);
        AppUtils.putValue(values, "deleted", deleted);
        AppUtils.putValue(values, "status", status);
        AppUtils.putValue(values, "cached", cached);
        AppUtils.putValue(values, "temporary", temporary);
        AppUtils.putValue(values, "dirty", dirty);
        AppUtils.putValue(values, "tree_dirty", treeDirty);
        AppUtils.putValue(values, "remote_creation_time", creationTime);
        AppUtils.putValue(values, "remote_modification_time", modificationTime);
        AppUtils.putValue(values, "local_creation_time", localCreationTime);
        AppUtils.putValue(values, "local_modification_time", localModificationTime);
        AppUtils.putValue(values, "server_modification_time", serverModificationTime);
        // The column names "media_commited" and "commited" keep that spelling and must match the
        // table.
        AppUtils.putValue(values, "media_commited", mediasCommitted);
        AppUtils.putValue(values, "remote_location_id", remoteLocationId);
        AppUtils.putValue(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putValue(values, "draft", draft);
        AppUtils.putValue(values, "validated", validated);
        AppUtils.putValue(values, "form_identifier", identifier);
        AppUtils.putValue(values, "favorite", favorite);
        AppUtils.putValue(values, "cached_for_customer_id", cachedForCustomerId);
        AppUtils.putValue(values, "cancelled", cancelled);
        AppUtils.putValue(values, "commited", committed);
        AppUtils.putValue(values, "in_use", inUse);
        AppUtils.putValue(values, "checkin_id", checkinId);
        AppUtils.putValue(values, "stock_status", stockStatus);
        AppUtils.putValue(values, "force_perform_activity", forcePerformActivity);
        AppUtils.putValue(values, "form_processed", formProcessed);
        // This column's name sits at index 35 in fillFromCursor, which reads by position, so the
        // query's column order must agree with it.
        AppUtils.putValue(values,"customEntity_checkIn_Id",customEntityCheckInId);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Builds the upload payload; any JSONException makes the whole method return null instead of a
     * partial object.
     */
    public JSONObject toJson(Context context) {
        String idName;
        Long idValue;

        JSONObject json = new JSONObject();
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        try {
            // Once uploaded the form is named by formId; before that localId goes out as
            // clientFormId, which fromJson later uses to match the server's reply to this row.
            if (remoteId == null) {
                idName = "clientFormId";
                idValue = localId;
            } else {
                idName = "formId";
                idValue = remoteId;
            }
            json.put(idName, idValue);
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
            // committed is sent only for forms whose spec is online, and a null value is sent as
            // false.
            if(formSpecId != null && formSpecDao.isOnline(formSpecId)) {
                AppUtils.putValue(json, "commited", committed != null && committed);
            }

            //fetching the location list of this form
            List<CheckInLocation> checkInLocationList = locationsDao.getFinalizedPurpose4Locations(localId);
            // Only the locations returned by getFinalizedPurpose4Locations for this localId are
            // attached, under "locations".
            if(checkInLocationList != null)
                json.put("locations",toJsonArray(checkInLocationList,context));
            AppUtils.putValue(json, "formSpecId", formSpecId);
            // Server times are preferred; the local times stand in for a form that has never been
            // synced.
            AppUtils.putValue(json, "createdTime", creationTime != null ? creationTime : localCreationTime);
            AppUtils.putValue(json, "modifiedTime", modificationTime != null ? modificationTime : localModificationTime);
            // locationId is left out when the captureLocationInFormUpdate setting is true; the
            // setting defaults to false.
            Boolean isCaptureLocationInFormUpdate = settingsCache.getBoolean("captureLocationInFormUpdate", false);
            if (!isCaptureLocationInFormUpdate)
                AppUtils.putValue(json, "locationId", remoteLocationId);

            FormFileDao formFileDao = FormFileDao.getInstance(context);
            SectionFileDao sectionFileDao = SectionFileDao.getInstance(context);
            // The flag is recomputed from the file tables instead of the stored field, summing
            // form files and section files for each flag argument: sums of 3 with false and 3 with
            // true give true, 3 and 2 give false.
            long totalAvailableFilesInFormAndSectionFiles = formFileDao.countFormFiles(localId,false) + sectionFileDao.countFiles(localId,false);
            long numberOfMediasCommittedInAFormAndSection = formFileDao.countFormFiles(localId,true)+ sectionFileDao.countFiles(localId,true);
            if(totalAvailableFilesInFormAndSectionFiles > 0) {
                AppUtils.putValue(json, "mediasCommitted",totalAvailableFilesInFormAndSectionFiles==numberOfMediasCommittedInAFormAndSection);
            }else{
                AppUtils.putValue(json, "mediasCommitted",false);
            }
            CheckInLocationStore checkInLocationStore = CheckInLocationStore.getInstance(context);
            // The local check-in id is turned back into the server's; the key is left out when
            // there is no remote id.
            Long forClient = checkInLocationStore.getRemoteId(checkinId);
            if(forClient!=null){
                AppUtils.putValue(json, "checkInId",forClient);
            }
            // A null forcePerformActivity is sent as false.
            AppUtils.putValue(json, "forcePerformActivity", forcePerformActivity != null ? forcePerformActivity : false);
            AppUtils.putValue(json, "stockStatus", stockStatus);
            AppUtils.putValue(json, "assignTo", assignedToId);
            AppUtils.putValue(json, "formProcessed", formProcessed);
            CheckInOutLocationDao checkInOutLocationDao = CheckInOutLocationDao.getInstance(context);
            // idValue is reused here for the remote custom-entity check-in id, and the key is left
            // out when the lookup gives null.
            idValue = checkInOutLocationDao.getRemoteIdById(customEntityCheckInId);
            if(idValue != null){
                AppUtils.putValue(json, "customEntityCheckInId", idValue);
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * Reads by fixed column position, so the query must return columns in this order;
     * serverModificationTime comes from column 29 and mediasCommitted from 30, after inUse at 28,
     * not in field declaration order.
     */
    public void fillFromCursor(Cursor cursor,Context context) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        remoteId = cursor.isNull(1) ? null : cursor.getLong(1);

        formSpecId = cursor.isNull((2)) ? null : cursor.getLong(2);

        filledById = cursor.isNull(3) ? null : cursor.getLong(3);
        // Text columns are read directly, since Cursor.getString gives null for SQL NULL.
        filledByName = cursor.getString(4);
        modifiedById = cursor.isNull(5) ? null : cursor.getLong(5);
        modifiedByName = cursor.getString(6);
        assignedToId = cursor.isNull(7) ? null : cursor.getLong(7);
        assignedToName = cursor.getString(8);
        // Boolean.parseBoolean is true only for the text "true" in any letter case, so any other
        // stored text becomes false while SQL NULL stays null.
        deleted = cursor.isNull(9)? null: Boolean.parseBoolean(cursor.getString(9));
        status = cursor.isNull(10)? null: cursor.getInt(10);
        cached = cursor.isNull(11)? null: Boolean.parseBoolean(cursor.getString(11));
        temporary = cursor.isNull(12)? null: Boolean.parseBoolean(cursor.getString(12));
        dirty = cursor.isNull(13)? null: Boolean.parseBoolean(cursor.getString(13));
        treeDirty = cursor.isNull(14)? null: Boolean.parseBoolean(cursor.getString(14));
        creationTime = cursor.isNull(15)? null: DateUtils2.parseDate(cursor.getString(15));
        modificationTime= cursor.isNull(16)? null: DateUtils2.parseDate(cursor.getString(16));
        localCreationTime= cursor.isNull(17)? null: DateUtils2.parseDate(cursor.getString(17));
        localModificationTime= cursor.isNull(18)? null: DateUtils2.parseDate(cursor.getString(18));
        serverModificationTime= cursor.isNull(29)? null: DateUtils2.parseDate(cursor.getString(29));
        remoteLocationId = cursor.isNull(19) ? null : cursor.getLong(19);
        formSpecUniqueId = cursor.getString(20);
        draft = cursor.isNull(21)? null: Boolean.parseBoolean(cursor.getString(21));
        validated = cursor.isNull(22)? null: Boolean.parseBoolean(cursor.getString(22));
        identifier = cursor.isNull(23)? null : cursor.getString(23);
        favorite = cursor.isNull(24) ? null : Boolean.parseBoolean(cursor.getString(24));
        cachedForCustomerId= cursor.isNull(25) ? null : cursor.getLong(25) ;
        cancelled= cursor.isNull(26) ? null : Boolean.parseBoolean(cursor.getString(26)) ;
        committed= cursor.isNull(27) ? null : Boolean.parseBoolean(cursor.getString(27)) ;
        inUse= cursor.isNull(28) ? null : Boolean.parseBoolean(cursor.getString(28)) ;
        mediasCommitted = cursor.isNull(30) ? null : Boolean.parseBoolean(cursor.getString(30));
        checkinId = cursor.isNull(31) ? null : cursor.getLong(31);
        stockStatus = cursor.isNull(32) ? null : cursor.getInt(32);

        forcePerformActivity = cursor.isNull(33)? null : Boolean.parseBoolean(cursor.getString(33));

        formProcessed = cursor.isNull(34) ? null : Boolean.parseBoolean(cursor.getString(34));
        customEntityCheckInId = cursor.isNull(35) ? null : cursor.getLong(35);
    }

    public void setCommitted(Boolean committed) {
        this.committed = committed;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setStockStatus(Integer stockStatus) {
        this.stockStatus = stockStatus;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setFilledByName(String filledByName) {
        this.filledByName = filledByName;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    public void setModificationTime(Date modificationTime) {
        this.modificationTime = modificationTime;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public void setModifiedByName(String modifiedByName) {
        this.modifiedByName = modifiedByName;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public void setFormSpecUniqueId(String formSpecUniqueId) {
        this.formSpecUniqueId = formSpecUniqueId;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Long getFilledById() {
        return filledById;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public void setFilledById(Long filledById) {
        this.filledById = filledById;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getFilledByName() {
        return filledByName;
    }

    public void setTreeDirty(Boolean treeDirty) {
        this.treeDirty = treeDirty;
    }

    public void setModifiedById(Long modifiedById) {
        this.modifiedById = modifiedById;
    }

    public String getModifiedByName() {
        return modifiedByName;
    }

    public void setDraft(Boolean draft) {
        this.draft = draft;
    }

    public void setAssignedToId(Long assignedToId) {
        this.assignedToId = assignedToId;
    }

    public Long getAssignedToId() {
        return assignedToId;
    }

    public void setValidated(Boolean validated) {
        this.validated = validated;
    }

    public void setCachedForCustomerId(Long cachedForCustomerId) {
        this.cachedForCustomerId = cachedForCustomerId;
    }

    public Boolean getCached() {
        return cached;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setCheckinId(Long checkinId) {
        this.checkinId = checkinId;
    }

    /**
     * A null cached flag counts as not cached.
     */
    public boolean isCached() {
        return cached != null && cached;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCustomEntityCheckInId(Long customEntityCheckInId) {
        this.customEntityCheckInId = customEntityCheckInId;
    }

    public Boolean getTemporary() {
        return temporary;
    }

    public void setForcePerformActivity(Boolean forcePerformActivity) {
        this.forcePerformActivity = forcePerformActivity;
    }

    /**
     * Ids are compared through AppUtils.areEqual rather than ==, since both sides are boxed Long.
     */
    public boolean isFilledBy(Long employeeId) {
        return AppUtils.areEqual(filledById, employeeId);
    }

    public boolean isTemporary() {
        return temporary != null && temporary;
    }

    public void setFormProcessed(Boolean formProcessed) {
        this.formProcessed = formProcessed;
    }

    /**
     * Compares the same way as isFilledBy.
     */
    public boolean isAssignedTo(Long employeeId) {
        return AppUtils.areEqual(assignedToId, employeeId);
    }

    public Boolean getDirty(){return dirty;}

    public Boolean getTreeDirty(){return treeDirty;}

    public Date getCreationTime() {
        return creationTime;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public Date getLocalModificationTime() {
        return localModificationTime;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Boolean getDraft() {
        return draft;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Boolean getFavorite() {
        return favorite;
    }
    public boolean isFavorite() {
        return (favorite != null && favorite);
    }


    /**
     * Returns a boxed Boolean, but never null: a missing draft flag reads as false.
     */
    public Boolean isDraft() {
        if(draft==null) return false;
        return draft;
    }

    public Date getServerModificationTime() {
        return serverModificationTime;
    }

    public Long getCheckinId() {
        return checkinId;
    }

    public boolean isFormProcessed() {
        return formProcessed != null && formProcessed;
    }

    /** in_use: the form is held open for editing (FormDao.setInUse). */
    public boolean isEditPending() {
        return inUse != null && inUse;
    }

    @Override
    public String toString() {
        // fromJson stores this text as the comment of a duplicate-deletion cleanup event;
        // mediasCommitted appears under the label mediaSuccessfullyCommitted.
        return "Form{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", formSpecId=" + formSpecId +
                ", filledById=" + filledById +
                ", filledByName='" + filledByName + '\'' +
                ", modifiedById=" + modifiedById +
                ", modifiedByName='" + modifiedByName + '\'' +
                ", assignedToId=" + assignedToId +
                ", assignedToName='" + assignedToName + '\'' +
                ", deleted=" + deleted +
                ", status=" + status +
                ", cached=" + cached +
                ", temporary=" + temporary +
                ", dirty=" + dirty +
                ", treeDirty=" + treeDirty +
                ", creationTime=" + creationTime +
                ", modificationTime=" + modificationTime +
                ", serverModificationTime=" + serverModificationTime +
                ", localCreationTime=" + localCreationTime +
                ", localModificationTime=" + localModificationTime +
                ", remoteLocationId=" + remoteLocationId +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", draft=" + draft +
                ", validated=" + validated +
                ", identifier='" + identifier + '\'' +
                ", favorite=" + favorite +
                ", cachedForCustomerId=" + cachedForCustomerId +
                ", cancelled=" + cancelled +
                ", committed=" + committed +
                ", inUse=" + inUse +
                ", mediaSuccessfullyCommitted=" + mediasCommitted +
                ", checkinId=" + checkinId +
                ", stockStatus=" + stockStatus +
                ", forcePerformActivity=" + forcePerformActivity +
                ", formProcessed=" + formProcessed +
                ", customEntityCheckInId=" + customEntityCheckInId +
                '}';
    }
}
