/*
 * Read-only snapshot of a stored form row linked to a job, filled only by fromCursor. The time
 * fields keep the raw strings from the row without any parsing. Getters expose only the form id,
 * remote modification time, dirty flag and identifier, while toString shows every field.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

public class JobOldForm implements Serializable {

    private Long formId;
    private Long formSpecId;
    private String remoteCreationTime;
    private String remoteModificationTime;
    private String localModificationTime;
    private String localCreationTime;
    private Boolean dirty;
    private String formSpecUniqueId;
    private Long localJobId;
    private Long localParentJobId;
    private Long localFormId;
    private String identifier;

    public Long getFormId() {
        return formId;
    }

    /**
     * Reads by position from a row whose columns 0 to 11 hold, in order: form id, form spec id,
     * remote creation time, remote modification time, local creation time, local modification
     * time, dirty, form spec unique id, local job id, local parent job id, local form id and
     * identifier. Each null column yields a null field.
     */
    public void fromCursor(Cursor cursor) {
        this.formId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.formSpecId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.remoteCreationTime = cursor.isNull(2) ? null : cursor.getString(2);
        this.remoteModificationTime = cursor.isNull(3) ? null : cursor.getString(3);
        this.localCreationTime = cursor.isNull(4) ? null : cursor.getString(4);
        this.localModificationTime = cursor.isNull(5) ? null : cursor.getString(5);
        // dirty is stored as text. Boolean.parseBoolean turns "true" in any letter case into true,
        // and every other string, including "1", into false.
        this.dirty = cursor.isNull(6) ? null : Boolean.parseBoolean(cursor.getString(6));
        this.formSpecUniqueId = cursor.isNull(7) ? null : cursor.getString(7);
        this.localJobId = cursor.isNull(8) ? null : cursor.getLong(8);
        this.localParentJobId = cursor.isNull(9) ? null : cursor.getLong(9);
        this.localFormId = cursor.isNull(10) ? null : cursor.getLong(10);
        this.identifier = cursor.isNull(11) ? null : cursor.getString(11);
    }

    public String getRemoteModificationTime() {
        return remoteModificationTime;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "JobOldForm{" +
                "formID=" + formId +
                ", formSpecID=" + formSpecId +
                ", remoteCreationTime='" + remoteCreationTime + '\'' +
                ", remoteModificationTime='" + remoteModificationTime + '\'' +
                ", localModificationTime='" + localModificationTime + '\'' +
                ", localCreationTime='" + localCreationTime + '\'' +
                ", dirty=" + dirty +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", localJobId=" + localJobId +
                ", localParentJobId=" + localParentJobId +
                ", localFormId=" + localFormId +
                ", identifier='" + identifier + '\'' +
                '}';
    }
}
