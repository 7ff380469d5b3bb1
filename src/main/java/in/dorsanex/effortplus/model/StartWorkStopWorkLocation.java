/*
 * Models one start-work/stop-work session and moves it between server JSON, a local database row
 * and upload JSON. fromJson merges a server record into the matching local one, found by remote id
 * or client-side id, and sets dirty when local data is not yet reflected by the server.
 * toContentValues and readCursor write and read the row with fixed column names and positions.
 * toJson builds the upload payload: it nests the latest purpose-50 and purpose-60 check-in
 * locations that LocationsDao holds under the local id, and it maps form ids through FormDao. For
 * that reason localId must be set before toJson or the dirty checks give meaningful results.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;

public class StartWorkStopWorkLocation implements Serializable {

	/**
	 * Row key in the local table; also the key passed to LocationsDao to find this record's
	 * check-in locations.
	 */
	private Long localId;
	/**
	 * Server id; while it is null, toJson sends localId under clientSideId instead of id.
	 */
	private Long remoteId;
	protected Date startWorkTime;
	private Long startWorkLocationId;
	protected Date stopWorkTime;
	private Long stopWorkLocationId;
	protected Date locationCreatedTime;
	protected Date locationModifiedTime;
	/**
	 * Server timestamps are read from JSON and from the row, but toJson does not send them.
	 */
	protected Date serverCreationTime;
	protected Date serverModifiedTime;
	/**
	 * Set by fromJson when the local record holds something the server data lacks.
	 */
	private Boolean dirty;
	private Long startWorkReasonId;
	private String startWorkReason;
	/**
	 * When this is 1, toJson passes startWorkTime into the nested start location's JSON.
	 */
	private Integer autoStartWork;
	private Integer autoStopWork;
	private Long startWorkMediaId;
	/**
	 * Local path for the start-work media; it is stored in the row but not included in toJson.
	 */
	private String localMediaPath;
	/**
	 * Form ids as held on this object; toJson swaps them for server ids through FormDao when a
	 * mapping exists.
	 */
	private Long signInFormId;
	private Long signOutFormId;

	/**
	 * Looks the record up first by server id, then by clientSideId treated as a local id, and
	 * creates a new one only when both miss. Server data is therefore merged into the existing
	 * local row rather than producing a second object.
	 */
	public static StartWorkStopWorkLocation fromJson(JSONObject json, Context context) throws JSONException {
		long id = json.getLong("id");
		StartWorkRepository startWorkRepository = StartWorkRepository.getInstance(context);
		LocationsDao locationsDao = LocationsDao.getInstance(context);
		StartWorkStopWorkLocation startWorkStopWorkLocation = startWorkRepository.findByRemoteId(id);
		if(startWorkStopWorkLocation == null && !json.isNull("clientSideId")) {
			long clientSideId = json.getLong("clientSideId");
			startWorkStopWorkLocation = startWorkRepository.loadById(clientSideId);
		}
		if(startWorkStopWorkLocation == null) {
			startWorkStopWorkLocation = new StartWorkStopWorkLocation();
		}
		// Start-side fields and the timestamps are overwritten from the JSON on every call.
		startWorkStopWorkLocation.remoteId = id;
		startWorkStopWorkLocation.startWorkTime = AppUtils.getDate(json, "startWorkLocationTime");
		startWorkStopWorkLocation.startWorkLocationId = AppUtils.getLong(json, "startWorkLocationId");
		startWorkStopWorkLocation.startWorkReasonId = AppUtils.getLong(json, "startWorkReasonId");
		startWorkStopWorkLocation.startWorkReason = AppUtils.getString(json, "startWorkReason");
		startWorkStopWorkLocation.locationCreatedTime = AppUtils.getDate(json, "clientCreatedTime");
		startWorkStopWorkLocation.locationModifiedTime = AppUtils.getDate(json, "clientModifiedTime");
		startWorkStopWorkLocation.serverCreationTime = AppUtils.getDate(json, "serverCreationTime");
		startWorkStopWorkLocation.serverModifiedTime = AppUtils.getDate(json, "serverModifiedTime");
		startWorkStopWorkLocation.autoStartWork = AppUtils.getInteger(json, "autoStartWork");
		// Stop-side fields are replaced only when the server sends a stop time, so a stop recorded
		// locally but absent from the JSON is kept.
		Date stopWorkTime = AppUtils.getDate(json, "stopWorkLocationTime");
		if(stopWorkTime != null) {
			startWorkStopWorkLocation.stopWorkTime = stopWorkTime;
			startWorkStopWorkLocation.stopWorkLocationId = AppUtils.getLong(json, "stopWorkLocationId");
			startWorkStopWorkLocation.autoStopWork = AppUtils.getInteger(json, "autoStopWork");
		}
		startWorkStopWorkLocation.startWorkMediaId = AppUtils.getLong(json, "startWorkMediaId");
		boolean dirty = false;
		boolean unspecifiedStartWork = false;
		boolean unspecifiedStopWork = false;
		// Dirty is true in three cases. First, the JSON has no start location id but purpose-50
		// locations are stored for this local id. Second, it has a start location id but no stop
		// location id, and purpose-60 locations are stored. Third, a local stop time exists while
		// the JSON has none.
		Long startWorkLocationId = AppUtils.getLong(json, "startWorkLocationId");
		if(startWorkLocationId == null) {
			unspecifiedStartWork = locationsDao.hasLocationsForPurpose(50, startWorkStopWorkLocation.getLocalId());
		} else {
			Long stopWorkLocationId = AppUtils.getLong(json, "stopWorkLocationId");
			if (stopWorkLocationId == null) {
				unspecifiedStopWork = locationsDao.hasLocationsForPurpose(60, startWorkStopWorkLocation.getLocalId());
			}
		}
		// Example: a local record already holding a stop time, merged with JSON that lacks
		// stopWorkLocationTime, keeps its stopWorkTime while the local variable stopWorkTime is
		// null, so dirty becomes true.
		if(unspecifiedStartWork || unspecifiedStopWork || (startWorkStopWorkLocation.stopWorkTime != null && stopWorkTime == null)) {
			dirty = true;
		}
		startWorkStopWorkLocation.dirty = dirty;
		startWorkStopWorkLocation.signInFormId = AppUtils.getLong(json, "signInFormId");
		startWorkStopWorkLocation.signOutFormId = AppUtils.getLong(json, "signOutFormId");
		return startWorkStopWorkLocation;
	}

	/**
	 * Fills the given ContentValues, or a new one when null. _ID is added only when localId
	 * exists, so an insert can take a database-assigned key.
	 */
	public ContentValues toContentValues(ContentValues values) {
		if(values == null) values = new ContentValues();
		if(localId != null) {
			values.put(BaseColumns._ID, localId);
		}
		AppUtils.putValue(values, "remote_id", remoteId);
		AppUtils.putValue(values, "start_work_time", startWorkTime);
		AppUtils.putValue(values, "start_work_loction_id", startWorkLocationId);
		AppUtils.putValue(values, "start_work_reason_id", startWorkReasonId);
		AppUtils.putValue(values, "start_work_reason", startWorkReason);
		AppUtils.putValue(values, "stop_work_time", stopWorkTime);
		AppUtils.putValue(values, "stop_work_location_id", stopWorkLocationId);
		AppUtils.putValue(values, "location_created_time", locationCreatedTime);
		AppUtils.putValue(values, "location_modified_time", locationModifiedTime);
		AppUtils.putValue(values, "server_creation_time", serverCreationTime);
		AppUtils.putValue(values, "server_modified_time", serverModifiedTime);
		AppUtils.putValue(values, "dirty", dirty);
		AppUtils.putValue(values, "auto_start_work", autoStartWork);
		AppUtils.putValue(values, "auto_stop_work", autoStopWork);
		AppUtils.putValue(values, "start_work_media_id", startWorkMediaId);
		AppUtils.putValue(values, "local_media_path", localMediaPath);
		// The form ids are skipped when null, so an update using these values leaves those columns
		// as they were.
		if (signInFormId != null)
			AppUtils.putValue(values, "sign_in_form_id", signInFormId );
		if (signOutFormId != null)
			AppUtils.putValue(values, "sign_out_form_id", signOutFormId );
		return values;
	}

	public Long getLocalId() {
		return localId;
	}

    /**
     * Builds the upload JSON. Any JSONException discards the whole object and returns null, so
     * callers get either the full payload or null.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        SettingsCache.getInstance(context);
        try {
            // Example: localId 7 with remoteId null gives clientSideId 7; once remoteId is 120 it
            // gives id 120.
            json.put((remoteId == null) ? "clientSideId" : "id", (remoteId == null) ? localId : remoteId);
            LocationsDao locationsDao = LocationsDao.getInstance(context);
            // The latest purpose-50 and purpose-60 locations for this local id are nested when
            // present. Each receives the matching work time only when its auto flag is 1,
            // otherwise null.
            CheckInLocation startWorkLocation = locationsDao.getLatestPurpose50Location(localId);
            CheckInLocation stopWorkLocation = locationsDao.getLatestPurpose60Location(localId);
            if (startWorkLocation != null) {
                JSONObject startLocationJson = null;
                if(autoStartWork != null && autoStartWork == 1) {
                    startLocationJson = startWorkLocation.toJson(context, 50, startWorkTime);
                } else {
                    startLocationJson = startWorkLocation.toJson(context, 50, null);
                }
                json.put("startWorkLocation", startLocationJson);
            }
            AppUtils.putValue(json, "startWorkLocationId", startWorkLocationId);
            AppUtils.putValue(json, "startWorkReasonId", startWorkReasonId);
            AppUtils.putValue(json, "startWorkReason", startWorkReason);
            AppUtils.putValue(json, "startWorkLocationTime", startWorkTime);
            if (stopWorkLocation != null) {
                JSONObject stopLocationJson = null;
                if(autoStopWork != null && autoStopWork == 1) {
					stopLocationJson = stopWorkLocation.toJson(context, 60, stopWorkTime);
                } else {
					stopLocationJson = stopWorkLocation.toJson(context, 60, null);
                }
                json.put("stopWorkLocaton", stopLocationJson);
            }
            AppUtils.putValue(json, "stopWorkLocationId", stopWorkLocationId);
            AppUtils.putValue(json, "stopWorkLocationTime", stopWorkTime);
            AppUtils.putValue(json, "clientCreatedTime", locationCreatedTime);
            AppUtils.putValue(json, "clientModifiedTime", locationModifiedTime);
			// A missing auto flag is sent as 0 once the matching time exists, and omitted when
			// neither is set. For example, autoStopWork null with a stop time sends autoStopWork
			// 0.
			if(autoStartWork != null) {
				AppUtils.putValue(json, "autoStartWork", autoStartWork);
			} else if(startWorkTime != null) {
				AppUtils.putValue(json, "autoStartWork", 0);
			}
			if(autoStopWork != null) {
				AppUtils.putValue(json, "autoStopWork", autoStopWork);
			} else if(stopWorkTime != null) {
				AppUtils.putValue(json, "autoStopWork", 0);
			}
			AppUtils.putValue(json, "startWorkMediaId", startWorkMediaId);
			// Each form id is sent as FormDao's remote id when getRemoteIdForLocal returns one,
			// otherwise as stored.
			FormDao formDao = FormDao.getInstance(context);
			Long signInFormId = formDao.getRemoteIdForLocal(this.signInFormId)!= null ? formDao.getRemoteIdForLocal(this.signInFormId) : this.signInFormId;
			AppUtils.putValue(json, "signInFormId", signInFormId);
			if (formDao.getRemoteIdForLocal(signOutFormId)!= null)
				AppUtils.putValue(json, "signOutFormId", formDao.getRemoteIdForLocal(signOutFormId));
			else
                AppUtils.putValue(json, "signOutFormId", signOutFormId);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

	/**
	 * Reads by fixed column index, so the query must return columns in exactly this order: dirty
	 * sits at 11 and serverModifiedTime at 12. Dates are parsed from text by DateUtils2. Dirty is
	 * stored as text, and only true (any case) parses as true.
	 */
	public void readCursor(Cursor cursor) {
		localId = (cursor.isNull(0) ? null : cursor.getLong(0));
		remoteId = (cursor.isNull(1) ? null : cursor.getLong(1));
		startWorkTime = (cursor.isNull(2) ? null : DateUtils2.parseDate(cursor.getString(2)));
		startWorkLocationId = (cursor.isNull(3) ? null : cursor.getLong(3));
		startWorkReasonId = (cursor.isNull(4) ? null : cursor.getLong(4));
		startWorkReason = (cursor.isNull(5) ? null : cursor.getString(5));
		stopWorkTime = (cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6)));
		stopWorkLocationId = (cursor.isNull(7) ? null : cursor.getLong(7));
 		locationCreatedTime = (cursor.isNull(8) ? null : DateUtils2.parseDate(cursor.getString(8)));
		locationModifiedTime = (cursor.isNull(9) ? null : DateUtils2.parseDate(cursor.getString(9)));
		serverCreationTime = (cursor.isNull(10) ? null : DateUtils2.parseDate(cursor.getString(10)));
		serverModifiedTime = (cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12)));
		dirty = (cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11)));
		autoStartWork = (cursor.isNull(13) ? null : cursor.getInt(13));
		autoStopWork = (cursor.isNull(14) ? null : cursor.getInt(14));
		startWorkMediaId = (cursor.isNull(15) ? null : cursor.getLong(15));
		localMediaPath = (cursor.isNull(16) ? null : cursor.getString(16));
		signInFormId = (cursor.isNull(17) ? null : cursor.getLong(17));
		signOutFormId = (cursor.isNull(18) ? null : cursor.getLong(18));
	}

	/**
	 * Boxed, so this is null for an object that was neither parsed nor loaded, or whose dirty
	 * column was null.
	 */
	public Boolean getDirty() {
		return dirty;
	}

	public void setDirty(Boolean dirty) {
		this.dirty = dirty;
	}

	public void setAutoStartWork(Integer autoStartWork) {
		this.autoStartWork = autoStartWork;
	}

	public void setLocalId(Long localId) {
		this.localId = localId;
	}

	public void setStartWorkReason(String startWorkReason) {
		this.startWorkReason = startWorkReason;
	}

    public void setStartWorkTime(Date startWorkTime) {
		this.startWorkTime = startWorkTime;
	}

	public Long getRemoteId() {
		return remoteId;
	}

	public void setAutoStopWork(Integer autoStopWork) {
		this.autoStopWork = autoStopWork;
	}

	public void setStartWorkReasonId(Long startWorkReasonId) {
		this.startWorkReasonId = startWorkReasonId;
	}

	public void setLocalMediaPath(String localMediaPath) {
		this.localMediaPath = localMediaPath;
	}

	public void setStopWorkTime(Date stopWorkTime) {
		this.stopWorkTime = stopWorkTime;
	}

	public Date getStartWorkTime() {
		return startWorkTime;
	}

	public void setLocationCreatedTime(Date locationCreatedTime) {
		this.locationCreatedTime = locationCreatedTime;
	}

	public void setSignInFormId(Long signInFormId) {
		this.signInFormId = signInFormId;
	}

	public Long getStartWorkLocationId() {
		return startWorkLocationId;
	}

	public void setLocationModifiedTime(Date locationModifiedTime) {
		this.locationModifiedTime = locationModifiedTime;
	}

	public void setSignOutFormId(Long signOutFormId) {
		this.signOutFormId = signOutFormId;
	}

	public Date getStopWorkTime() {
		return stopWorkTime;
	}

	public void setServerModifiedTime(Date serverModifiedTime) {
		this.serverModifiedTime = serverModifiedTime;
	}

	public void setStartWorkMediaId(Long startWorkMediaId) {
		this.startWorkMediaId = startWorkMediaId;
	}

	public Long getStopWorkLocationId() {
		return stopWorkLocationId;
	}

	public String getLocalMediaPath() {
		return localMediaPath;
	}

	@Override
	public String toString() {
		return "StartWorkStopWorkLocation{" +
				"localId=" + localId +
				", remoteId=" + remoteId +
				", startWorkTime=" + startWorkTime +
				", startWorkLocationId=" + startWorkLocationId +
				", startWorkReasonId=" + startWorkReasonId +
				", startWorkReason='" + startWorkReason + '\'' +
				", stopWorkTime=" + stopWorkTime +
				", stopWorkLocationId=" + stopWorkLocationId +
				", locationCreatedTime=" + locationCreatedTime +
				", locationModifiedTime=" + locationModifiedTime +
				", serverCreationTime=" + serverCreationTime +
				", serverModifiedTime=" + serverModifiedTime +
				", dirty=" + dirty +
				", autoStartWork=" + autoStartWork +
				", autoStopWork=" + autoStopWork +
				", startWorkMediaId=" + startWorkMediaId +
				", localMediaPath='" + localMediaPath + '\'' +
				", signInFormId='" + signInFormId + '\'' +
				", signOutFormId='" + signOutFormId + '\'' +
				'}';
	}
}
