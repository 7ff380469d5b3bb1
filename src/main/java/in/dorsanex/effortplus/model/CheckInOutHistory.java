/*
 * Holds one row of job_histories. It links a job and its parent job to the customer and form it
 * ran against, each by local and server id; bindCursor fills it through TableRecord's read.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CheckInOutHistory extends TableRecord {
    @Override
    protected String table() {
        return "job_histories";
    }

    private Long id;
    private Date localCreationTime;
    private Long localCustomerId;
    private Long localFormId;
    private Long localJobId;
    private Long localParentJobId;
    private Long remoteCustomerId;
    private Long remoteFormId;
    private Long remoteId;
    private Long remoteJobId;
    private Date localModificationTime;

    public void bindCursor(Cursor cursor, Context context) { read(cursor); }
}
