/*
 * Holds one titled working-hour slot with a day number and start and end times, and moves it
 * between server JSON, Java fields and a database row. fromJson parses the times with
 * DateFormatter, while readFromCursor parses stored text with DateUtils2, so the two paths use
 * different parsers for the same fields.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class WorkingHour implements Serializable {
    private Long localId;
    private Integer dayOfWeek;
    private String title;
    private Date startTime;
    private Date endTime;

    public static WorkingHour fromJson(JSONObject json, Context context) throws ParseException,
            JSONException {
        WorkingHour workingHour = new WorkingHour();
        // The JSON id is stored directly as localId, so toContentValues writes it as _id and the
        // row takes the server's id.
        workingHour.localId = AppUtils.getLong(json, "id");
        workingHour.title = AppUtils.getString(json, "title");
        // The JSON key is "day", while the table column is day_of_week.
        workingHour.dayOfWeek = AppUtils.getInteger(json, "day");

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves the time null; any other value goes to DateFormatter.parseDate.
        if (!json.isNull("startTime")) {
            workingHour.startTime = DateFormatter.parseDate(json.getString("startTime"));
        }
        if (!json.isNull("endTime")) {
            workingHour.endTime = DateFormatter.parseDate(json.getString("endTime"));
        }
        return workingHour;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "day_of_week", dayOfWeek);
        AppUtils.putValue(values, "title", title);
        AppUtils.putValue(values, "start_time", startTime);
        AppUtils.putValue(values, "end_time", endTime);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    // Columns are read by position, in the order of the table's projection.
    public void readFromCursor(Cursor cursor) {
        // Columns are id, day, title, start and end in that order. dayOfWeek is checked with
        // isNull because getInt on a NULL column gives 0, which would read as a real day number.
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        dayOfWeek = cursor.isNull(1) ? null : cursor.getInt(1);
        title = cursor.getString(2);
        startTime = cursor.isNull(3) ? null : DateUtils2.parseDate(cursor.getString(3));
        endTime = cursor.isNull(4) ? null : DateUtils2.parseDate(cursor.getString(4));
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "WorkingHour [id=" + localId + ", dayOfWeek=" + dayOfWeek + ", title=" + title
                + ", startTime=" + startTime + ", endTime=" + endTime + "]";
    }
}
