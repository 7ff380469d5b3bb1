/*
 * Describes one home-screen icon as it moves between the server's JSON, a database row and
 * ContentValues. fromJson maps the server keys itemType, itemLabel and visibility onto fields,
 * toContentValues writes them under the table's column names, and fillFromCursor reads them back
 * by column position. favourite and localMediaPath take part in none of these paths; they are
 * filled only through their setters and live only in memory. getVisible treats an unset visibility
 * as shown.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class HomeScreenIconDto implements Serializable {

    private Long id;
    private String itemId;
    private Integer displayOrder;
    private Integer type;
    private String label;
    private Boolean visible;
    private Integer appId;
    private String localMediaPath;
    private Boolean favourite;
    private Boolean subMenuEnabled;
    private String defaultAction;

    /**
     * favourite and localMediaPath are not read here and stay null.
     */
    public static HomeScreenIconDto fromJson(JSONObject json, Context context) throws JSONException {
        HomeScreenIconDto item = new HomeScreenIconDto();
        item.id = AppUtils.getLong(json, "id");
        item.itemId = AppUtils.getString(json, "itemId");
        item.displayOrder = AppUtils.getInteger(json, "displayOrder");
        item.type = AppUtils.getInteger(json, "itemType");
        item.label = AppUtils.getString(json, "itemLabel");
        item.visible = AppUtils.getBoolean(json, "visibility");
        item.appId = AppUtils.getInteger(json, "appId");
        item.subMenuEnabled = AppUtils.getBoolean(json, "subMenuEnabled");
        item.defaultAction = AppUtils.getString(json, "defaultAction");
        return item;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // _id is written only when an id is known, so an icon without one carries no row key.
        if (id != null) {
            AppUtils.putValue(values, "_id", id);
        }
        AppUtils.putValue(values, "item_id", itemId);
        AppUtils.putValue(values, "display_order", displayOrder);
        AppUtils.putValue(values, "type", type);
        AppUtils.putValue(values, "item_label", label);
        AppUtils.putValue(values, "visible", visible);
        AppUtils.putValue(values, "app_id", appId);
        AppUtils.putValue(values, "sub_menu_enabled", subMenuEnabled);
        AppUtils.putValue(values, "default_action", defaultAction);
        return values;
    }

    public Long getId() {
        return id;
    }

    /**
     * Column positions are 0 id, 1 item id, 2 display order, 3 type, 4 label, 5 visible, 6 app id,
     * 7 sub-menu flag, 8 default action; the query's projection must list its columns in that
     * order.
     */
    public void fillFromCursor(Cursor cursor) {
        this.id = cursor.isNull(0) ? null : cursor.getLong(0);
        this.itemId = cursor.isNull(1) ? null : cursor.getString(1);
        this.displayOrder = cursor.isNull(2) ? null : cursor.getInt(2);
        this.type = cursor.isNull(3) ? null : cursor.getInt(3);
        this.label = cursor.isNull(4) ? null : cursor.getString(4);
        this.appId = cursor.isNull(6) ? null : cursor.getInt(6);
        // Booleans come back from text through parseBoolean, so only "true" in any letter case
        // gives true and a stored "1" reads as false; a null column stays null.
        this.visible = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        this.defaultAction = cursor.isNull(8) ? null : cursor.getString(8);
        this.subMenuEnabled = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
    }

    /**
     * favourite is neither written to ContentValues nor read from a cursor, so a value set here is
     * lost when the icon is rebuilt from the database.
     */
    public void setFavourite(Boolean favourite) {
        this.favourite = favourite;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getItemId() {
        return itemId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public Integer getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    // Icons without a visibility setting are shown
    public Boolean getVisible() {
        // For example, a row whose visible column was null gives true here, while a stored false
        // is returned as false.
        return this.visible == null ? true : this.visible;
    }

    public Boolean getFavourite() {
        return favourite;
    }

    public Boolean getSubMenuEnabled() {
        return subMenuEnabled;
    }

    public String getDefaultAction() {
        return defaultAction;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    @Override
    public String toString() {
        return "HomeScreenIconDto [id=" + id + ", itemId=" + itemId + ", display_order=" + displayOrder + ", type="
                + type + ", label=" + label + ", visible=" + visible + ", appId=" + appId + ", localMediaPath=" + localMediaPath + ", isFavourite=" + favourite + ", subMenuEnabled=" + subMenuEnabled + ", defaultAction=" + defaultAction + "]";
    }

}
