/*
 * Parses one working-hour slot of a special day, turning its clock times into full date-times on
 * that day, and writes the slot as a ContentValues row. The parent day id is not in the JSON; it
 * comes from setSpecialWorkingDayId, and toContentValues writes whatever that call left, or null.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.effortplus.AppUtils;

public class SpecialWorkingHour implements Serializable {

	private Long id;
	/**
	 * Not read from JSON; it stays null until setSpecialWorkingDayId is called and is written as
	 * special_working_day_id.
	 */
	private Long specialWorkingDayId;
	private String title;
	private Date startTime; // datetime
	private Date endTime; // datetime

	/**
	 * A date ending in Z has the Z removed, and then 'T' and the clock time are appended; e.g.
	 * date "DZ" with startTime "S" is parsed as "DTS". date must be non-null because endsWith is
	 * called on it. A missing startTime or endTime leaves that field null.
	 */
	public static SpecialWorkingHour fromJson(JSONObject jsonObject, String date, Context context) throws ParseException,
			JSONException {
		SpecialWorkingHour specialWorkingHour = new SpecialWorkingHour();
		if (date.endsWith("Z")) {
			date = date.substring(0, date.length() - 1);
		}
		specialWorkingHour.id = AppUtils.getLong(jsonObject, "id");
		specialWorkingHour.title = AppUtils.getString(jsonObject, "title");
		if (!jsonObject.isNull("startTime")) {
			specialWorkingHour.startTime = DateFormatter.parseDate(date + 'T' + jsonObject.getString("startTime"));
		}
		if (!jsonObject.isNull("endTime")) {
			specialWorkingHour.endTime = DateFormatter.parseDate(date + 'T' + jsonObject.getString("endTime"));
		}
		return specialWorkingHour;
	}

	/**
	 * _id is put only for a non-null id; start and end times go through AppUtils.putValue as
	 * Dates.
	 */
	public ContentValues toContentValues(ContentValues target) {
		ContentValues values = target != null ? target : new ContentValues();
		if (id != null) {
			values.put("_id", id);
		}
		AppUtils.putValue(values, "special_working_day_id", specialWorkingDayId);
		AppUtils.putValue(values, "title", title);
		AppUtils.putValue(values, "start_time", startTime);
		AppUtils.putValue(values, "end_time", endTime);
		return values;
	}

	public void setSpecialWorkingDayId(Long specialWorkingDayId) {
		this.specialWorkingDayId = specialWorkingDayId;
	}

	@Override
	public String toString() {
		return "SpecialWorkingHour [id=" + id + ", specialWorkingDayId=" + specialWorkingDayId + ", title=" + title
				+ ", startTime=" + startTime + ", endTime=" + endTime + "]";
	}

}
