/*
 * Turns a server holiday entry into a whole-day time range for storage. fromJson reads id, title
 * and "desc". When a date is present, it widens that date to the start and end of its calendar day
 * in the device's default time zone. toContentValues writes these fields, using the server id as
 * the row's _id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.effortplus.AppUtils;

public class Holiday implements Serializable {

    private Long id;
    private String title;
    private String description;
    private Date startTime;
    private Date endTime;

    public static Holiday fromJson(JSONObject json, Context context) throws JSONException {
        Holiday holiday = new Holiday();
        holiday.id = AppUtils.getLong(json, "id");
        holiday.title = AppUtils.getString(json, "title");
        holiday.description = AppUtils.getString(json, "desc");
        // With a missing or null "date", startTime and endTime stay null.
        if (!json.isNull("date")) {
            // The holiday spans the whole day, from 00:00:00 to 23:59:59
            Date holidayDate = DateFormatter.parseDate(json.getString("date"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(holidayDate.getTime());
            Calendar calendarDayStartTime = Calendar.getInstance();
            calendarDayStartTime.clear();
            // clear() first zeroes every field, milliseconds included; a parsed date at 14:30 on
            // some day gives a start of 00:00:00.000 and an end of 23:59:59.000 on that same day,
            // both in the default time zone.
            calendarDayStartTime.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            Calendar calendarDayEndTime = Calendar.getInstance();
            calendarDayEndTime.clear();
            calendarDayEndTime.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
            holiday.startTime = calendarDayStartTime.getTime();
            holiday.endTime = calendarDayEndTime.getTime();
        }
        return holiday;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // The server id doubles as the local key; a holiday without an id carries no _id.
        if (id != null) {
            values.put("_id", id);
        }
        AppUtils.putValue(values, "title", title);
        AppUtils.putValue(values, "description", description);
        AppUtils.putValue(values, "start_time", startTime);
        AppUtils.putValue(values, "end_time", endTime);
        return values;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Holiday [id=" + id + ", title=" + title + ", description=" + description + ", startTime=" + startTime
                + ", endTime=" + endTime + "]";
    }

}
