/*
 * Links a job to a form, and optionally to a parent job, under both local database ids and server
 * ids, and moves that link between server JSON, the local table and outgoing JSON. Only local ids
 * are stored in the row. fromCursor rebuilds the server job, form and parent job ids by asking
 * JobsDao and FormDao to translate the local ids. toJson sends the server id where one is known
 * and falls back to the local client id otherwise. fromJson clears the dirty flag, while setDirty
 * and fromCursor are its other writers.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.JobsDao;

public class JobFormMapping implements Serializable {
	private Long localId;
	/**
	 * toJson treats a null remoteId as meaning there is no server id yet, and sends localId
	 * instead.
	 */
	private Long remoteId;

	private Long localJobId;

	/**
	 * Like remoteFormId and remoteParentJobId, this is never written by toContentValues. A
	 * database load refills it through a DAO lookup on the matching local id.
	 */
	private Long remoteJobId;

	private Long localFormId;
	private Long remoteFormId;
	private Long localParentJobId;
	private Long remoteParentJobId;
	private Boolean dirty;
	private Date localCreationTime;
    /**
     * Client-prefixed keys feed the local ids and the plain keys feed the server ids.
     * localCreationTime is not read and stays null, and context is unused.
     */
    public static JobFormMapping fromJson(JSONObject jobFormMappingDtoJson, Context context) throws JSONException {
		JobFormMapping jobFormMappingDto = new JobFormMapping();
		jobFormMappingDto.localId = AppUtils
				.getLong(jobFormMappingDtoJson, "clientJobFormMappingId");
		jobFormMappingDto.remoteId = AppUtils.getLong(jobFormMappingDtoJson,
				"jobFormMappingId");
		jobFormMappingDto.localJobId = AppUtils.getLong(jobFormMappingDtoJson,
				"clientJobId");
		jobFormMappingDto.remoteJobId = AppUtils.getLong(jobFormMappingDtoJson,
				"jobId");
		jobFormMappingDto.localFormId = AppUtils.getLong(jobFormMappingDtoJson,
				"clientFormId");
		jobFormMappingDto.remoteFormId = AppUtils.getLong(jobFormMappingDtoJson,
				"formId");
		jobFormMappingDto.localParentJobId = AppUtils.getLong(jobFormMappingDtoJson,
				"clientJobParentId");
		jobFormMappingDto.remoteParentJobId = AppUtils.getLong(jobFormMappingDtoJson,
				"parentJobId");
		jobFormMappingDto.dirty = false;
		return jobFormMappingDto;
	}

	public ContentValues toContentValues(ContentValues destValues) {
		ContentValues contentValues = destValues;
		if (contentValues == null) {
			contentValues = new ContentValues();
		}
		// localId goes in through ContentValues.put rather than AppUtils.putValue, and only when
		// set, so a mapping without a localId carries no _id.
		if (localId != null) {
			contentValues.put("_id", localId);
		}
		// Only the mapping's own server id is stored. The server ids for the job, form and parent
		// job are left out, and fromCursor derives them again from the local ids.
		AppUtils.putValue(contentValues, "remote_id", remoteId);
		AppUtils.putValue(contentValues, "local_job_id", localJobId);
		AppUtils.putValue(contentValues, "local_form_id", localFormId);
		AppUtils.putValue(contentValues, "local_parent_job_id", localParentJobId);
		AppUtils.putValue(contentValues, "dirty", dirty);
		AppUtils.putValue(contentValues, "local_creation_time", localCreationTime);
		return contentValues;
	}

	public Long getLocalId() {
		return localId;
	}

	/**
	 * Each id pair sends at most one key: the server id when known, otherwise the client id. For
	 * example, remoteJobId 42 sends jobId 42, while a null remoteJobId with localJobId 7 sends
	 * clientJobId 7. Any JSONException makes the whole method return null, so callers must handle
	 * a null result.
	 */
	public JSONObject toJson(Context context) {
		JSONObject jobFormMappingDtoJson = new JSONObject();
		try {
			if (this.remoteId == null) {
				jobFormMappingDtoJson.put("clientJobFormMappingId", this.localId);
			} else {
				jobFormMappingDtoJson.put("jobFormMappingId", this.remoteId);
			}
			if (this.remoteJobId != null) {
				jobFormMappingDtoJson.put("jobId", this.remoteJobId);
			} else {
				AppUtils.putValue(jobFormMappingDtoJson, "clientJobId", this.localJobId);
			}
			if (this.remoteFormId != null) {
				jobFormMappingDtoJson.put("formId", this.remoteFormId);
			} else {
				AppUtils.putValue(jobFormMappingDtoJson, "clientFormId", this.localFormId);
			}
			if (this.remoteParentJobId != null) {
				jobFormMappingDtoJson.put("parentJobId", this.remoteParentJobId);
			} else {
				AppUtils.putValue(jobFormMappingDtoJson, "clientJobParentId", this.localParentJobId);
			}
			return jobFormMappingDtoJson;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Expects columns 0 to 4 to hold the local id, remote id, local job id, local form id and
	 * local parent job id. Column 13 must hold the local creation time as text, and column 18 must
	 * hold dirty as text. Each non-null local reference costs one DAO lookup to restore its server
	 * id. When a local reference is null, the matching server id is left as it was, not cleared.
	 */
	public void fromCursor(Cursor c, Context context) {
		this.localId = c.isNull(0) ? null : c.getLong(0);
		this.remoteId = c.isNull(1) ? null : c.getLong(1);
		this.localJobId = c.isNull(2) ? null : c.getLong(2);
		JobsDao jobsDao = JobsDao.getInstance(context);
		if (this.localJobId != null) {
			this.remoteJobId = jobsDao.getRemoteIdByLocalId(this.localJobId);
		}
		this.localFormId = c.isNull(3) ? null : c.getLong(3);
		FormDao formDao = FormDao.getInstance(context);
		if (this.localFormId != null) {
			this.remoteFormId = formDao.getRemoteIdForLocal(this.localFormId);
        }
		// dirty is parsed from text, so only "true" in any letter case yields true.
		this.dirty = c.isNull(18) ? null : Boolean.parseBoolean(c.getString(18));
		this.localParentJobId = c.isNull(4) ? null : c.getLong(4);
		if (this.localParentJobId != null) {
			this.remoteParentJobId = jobsDao.getRemoteIdByLocalId(this.localParentJobId);
		}
		this.localCreationTime = c.isNull(13) ? null : DateUtils2.parseDate(c.getString(13));

	}

	/**
	 * Takes the job id from localJobId and copies the parent job and form ids from
	 * checkInOutHistory. Server ids and the dirty flag are left unchanged.
	 */
	public void setLocalReferences(CheckInOutHistory checkInOutHistory, long localJobId, long localParentId) {
        this.localJobId = localJobId;
        this.localParentJobId = checkInOutHistory.getLocalParentJobId();
        this.localFormId = checkInOutHistory.getLocalFormId();
    }
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }
    public void setLocalId(Long localId) {
        this.localId = localId;
    }
    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }
    public Long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public Long getLocalJobId() {
        return localJobId;
    }

    public void setLocalJobId(Long localJobId) {
        this.localJobId = localJobId;
    }

    public Long getRemoteJobId() {
        return remoteJobId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }
    public void setLocalParentJobId(Long localParentJobId) {
        this.localParentJobId = localParentJobId;
    }
    public Long getRemoteFormId() {
        return remoteFormId;
    }

    @Override
    public String toString() {
        return "JobFormMapping [localId="
                + localId
                + ", remoteId="
                + remoteId
                + ", localJobId="
                + localJobId
                + ", remoteJobId="
                + remoteJobId
                + ", localFormId="
                + localFormId
                + ", remoteFormId="
                + remoteFormId
                + ", localParentJobId="
                + localParentJobId
                + ", remoteParentJobId="
                + remoteParentJobId
                + ", dirty="
                + dirty
                + ", localCreationTime="
                + localCreationTime
                + "]";
    }
}
