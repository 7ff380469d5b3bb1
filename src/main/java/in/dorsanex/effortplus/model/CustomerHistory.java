/*
 * Carries one entry of a customer's history from the server's JSON into a ContentValues row. There
 * is no cursor loader, so the class only ever writes rows. The server's historyId becomes the
 * row's "_id", which makes the local key match the server id. The title is taken from the JSON key
 * "identifier", and the type is held as a Long.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class CustomerHistory implements Serializable {

    private Long historyId;
    private Long historyType;
    private Date createdTime;
    private Date modifiedTime;
    private Date startTime;
    private Date endTime;
    private String title;
    /** The server's id of the customer the entry is about. */
    private Long customerId;

    public static CustomerHistory fromJson(JSONObject customerHistoryJson, Context context) throws JSONException {
        CustomerHistory customerHistoryDto = new CustomerHistory();
        customerHistoryDto.historyId = AppUtils.getLong(customerHistoryJson, "historyId");
        // The displayed title comes from the JSON key "identifier"; there is no key named "title".
        customerHistoryDto.title = AppUtils.getString(customerHistoryJson, "identifier");
        customerHistoryDto.historyType = AppUtils.getLong(customerHistoryJson, "historyType");
        customerHistoryDto.customerId = AppUtils.getLong(customerHistoryJson, "customerId");
        customerHistoryDto.createdTime = AppUtils.getDate(customerHistoryJson, "createdTime");
        customerHistoryDto.modifiedTime = AppUtils.getDate(customerHistoryJson, "modifiedTime");
        customerHistoryDto.startTime = AppUtils.getDate(customerHistoryJson, "startTime");
        customerHistoryDto.endTime = AppUtils.getDate(customerHistoryJson, "endTime");
        return customerHistoryDto;
    }

    public ContentValues toContentValues(ContentValues map) {
        if (map == null) {
            map = new ContentValues();
        }
        // historyId is written as "_id" unconditionally, so saving the same history entry twice
        // targets the same key.
        AppUtils.putValue(map, "_id", this.historyId);
        AppUtils.putValue(map, "type", this.historyType);
        AppUtils.putValue(map, "title", this.title);
        AppUtils.putValue(map, "created_time", this.createdTime);
        AppUtils.putValue(map, "modified_time", this.modifiedTime);
        AppUtils.putValue(map, "start_time", this.startTime);
        AppUtils.putValue(map, "end_time", this.endTime);
        AppUtils.putValue(map, "customer_id", this.customerId);
        return map;
    }

    public Long getHistoryId() {
        return historyId;
    }

    public Long getHistoryType() {
        return historyType;
    }

    /**
     * The output names the class "CustomerHistoryDto" and leaves out customerId.
     */
    @Override
    public String toString() {
        return "CustomerHistoryDto [historyId=" + historyId
                + ", historyType=" + historyType + ", createdTime=" + createdTime
                + ", modifiedTime=" + modifiedTime + ", startTime="
                + startTime + ", endTime=" + endTime + ", title=" + title + "]";
    }

}
