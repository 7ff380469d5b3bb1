/*
 * Parses a special working day and its list of working-hour slots from server JSON, and writes the
 * day itself as a ContentValues row. Each slot is built by SpecialWorkingHour.fromJson from the
 * day's raw date string plus the slot's clock times. toContentValues covers only id, title,
 * description and date; the slots are written through their own toContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.effortplus.AppUtils;

public class SpecialWorkingDay implements Serializable{
	
	private Long id;
	private String title;
	private String description;
	private Date date;
	private List<SpecialWorkingHour> workingHours;
	
	/**
	 * Optional keys: a missing date or workingHours leaves the field null. workingHours is then
	 * null, not an empty list; without a date the hours, clock times on that date, are not read either.
	 */
	public static SpecialWorkingDay fromJson(JSONObject jsonObject, Context context) throws ParseException, JSONException {
		SpecialWorkingDay specialWorkingDay = new SpecialWorkingDay();
		specialWorkingDay.id = AppUtils.getLong(jsonObject, "id");
		specialWorkingDay.title = AppUtils.getString(jsonObject, "title");
		specialWorkingDay.description = AppUtils.getString(jsonObject, "description");
		if (!jsonObject.isNull("date")) {
			specialWorkingDay.date = DateFormatter.parseDate(jsonObject.getString("date"));
		}
		if (!jsonObject.isNull("workingHours") && !jsonObject.isNull("date")) {
			JSONArray workingHoursJsonArray = jsonObject.getJSONArray("workingHours");
			int len = workingHoursJsonArray.length();
			// Sized to the array length; slots are appended in array order.
			specialWorkingDay.workingHours = new ArrayList<SpecialWorkingHour>(len);
		
			for (int i = 0; i < len; i++) {
				// Passes the raw date string rather than the parsed Date, so the slot can join it
				// with its clock times. An element that is not a JSON object makes the cast throw
				// ClassCastException.
				SpecialWorkingHour specialWorkingHour = SpecialWorkingHour.fromJson((JSONObject)workingHoursJsonArray.get(i), jsonObject.getString("date"), context);
				specialWorkingDay.workingHours.add(specialWorkingHour);
			}
		}
		return specialWorkingDay;
	}

	/**
	 * Fills target when one is given; _id is put only when id is set, and workingHours is not
	 * written here.
	 */
	public ContentValues toContentValues(ContentValues target) {
		ContentValues values = target != null ? target : new ContentValues();
		if (id != null) {
			values.put("_id", id);
		}
		AppUtils.putValue(values, "title", title);
		AppUtils.putValue(values, "description", description);
		AppUtils.putValue(values, "date", date);
		return values;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Null when the JSON had no workingHours or no date, so callers must check for null before
	 * iterating.
	 */
	public List<SpecialWorkingHour> getWorkingHours() {
		return workingHours;
	}

	@Override
	public String toString() {
		return "SpecialWorkingDay [id=" + id + ", title=" + title
				+ ", description=" + description + ", date=" + date
				+ ", workingHours=" + workingHours + "]";
	}

}
