/*
 * Carries one territory (name, centre, radius, type, coordinates) together with a checked state,
 * between server JSON and a local database row. fromJson reads the server fields and takes the
 * checked flag from TerritoryDao. toContentValues writes every field, including checked, and
 * readCursor restores them from fixed column positions. Only readCursor sets the created and
 * modified times.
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
import in.dorsanex.effortplus.dao.TerritoryDao;

public class TerritoriesDto implements Serializable {


    private Long territoriesId;
    private String territoryName;
    private Long radius;
    private Double latitude;
    private Double longitude ;
    private Long createdBy;
    private Boolean deleted;
    private Integer type;
    private String coordinates;
    private Boolean checked;

    protected Date createdTime;
    protected Date modifiedTime;

    /**
     * Values are read through AppUtils getters, and the coordinates key is spelled coOrdinates in
     * the JSON. Checked is looked up by territoryId, so the locally stored checked state is
     * carried onto the fresh object.
     */
    public static TerritoriesDto fromJson(JSONObject json, Context context) throws JSONException {
        TerritoriesDto territoriesDto = new TerritoriesDto();
        TerritoryDao territoriesDao = TerritoryDao.getInstance(context);
        territoriesDto.territoriesId = AppUtils.getLong(json, "territoryId");
        territoriesDto.territoryName = AppUtils.getString(json, "territoryName");
        territoriesDto.radius = AppUtils.getLong(json, "radius");
        territoriesDto.latitude = AppUtils.getDouble(json, "latitude");
        territoriesDto.longitude = AppUtils.getDouble(json, "longitude");
        territoriesDto.createdBy = AppUtils.getLong(json, "createdBy");
        territoriesDto.deleted = AppUtils.getBoolean(json, "deleted");
        territoriesDto.type = AppUtils.getInteger(json, "type");
        territoriesDto.coordinates = AppUtils.getString(json, "coOrdinates");
        territoriesDto.checked = territoriesDao.isChecked(territoriesDto.territoriesId);
        return territoriesDto;
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) values = new ContentValues();
        // _ID goes through AppUtils.putValue without a null check, so how a null id is written
        // depends on that helper.
        AppUtils.putValue(values, BaseColumns._ID, territoriesId);
        AppUtils.putValue(values, "name", territoryName);
        AppUtils.putValue(values, "radius", radius);
        AppUtils.putValue(values, "latitude", latitude);
        AppUtils.putValue(values, "longitude", longitude);
        AppUtils.putValue(values, "created_by", createdBy);
        // These two stay null for objects built by fromJson, since only readCursor assigns them.
        AppUtils.putValue(values, "created_time", createdTime);
        AppUtils.putValue(values, "modified_time", modifiedTime);
        AppUtils.putValue(values, "deleted", deleted);
        AppUtils.putValue(values, "type", type);
        AppUtils.putValue(values, "coordinates", coordinates);
        AppUtils.putValue(values, "checked", checked);

        return values;
    }

    public Long getTerritoriesId() {
        return territoriesId;
    }

    /**
     * Indexes 0 to 11 must match the query's column order. Dates are parsed from text by
     * DateUtils2 and booleans with Boolean.parseBoolean, so only the text true (any case) reads as
     * true.
     */
    public void readCursor(Cursor cursor) {
        this.territoriesId = (cursor.isNull(0) ? null : (cursor.getLong(0)));
        this.territoryName = (cursor.isNull(1) ? null : cursor.getString(1));
        this.radius = (cursor.isNull(2) ? null : cursor.getLong(2));
        this.latitude = (cursor.isNull(3) ? null : cursor.getDouble(3));
        this.longitude = (cursor.isNull(4) ? null : cursor.getDouble(4));
        this.createdBy = (cursor.isNull(5) ? null : cursor.getLong(5));
        this.createdTime = (cursor.isNull(6) ? null : DateUtils2.parseDate(cursor.getString(6)));
        this.modifiedTime = (cursor.isNull(7) ? null : DateUtils2.parseDate(cursor.getString(7)));
        this.deleted = (cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8)));
        this.type = (cursor.isNull(9) ? null : cursor.getInt(9));
        this.coordinates = (cursor.isNull(10) ? null : cursor.getString(10));
        this.checked = (cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11)));

    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public String getTerritoryName() {
        return territoryName;
    }

    /**
     * Returns the boxed value, which is null when the checked column was null, so unboxing it
     * directly would throw.
     */
    public Boolean isChecked(){
        return checked;
    }

    @Override
    public String toString() {
        return "TerritoriesDto{" +
                "territoriesId=" + territoriesId +
                ", territoryName='" + territoryName + '\'' +
                ", radius=" + radius +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", createdBy=" + createdBy +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", deleted=" + deleted +
                ", type=" + type +
                ", coordinates='" + coordinates + '\'' +
                ", checked=" + checked +
                '}';
    }
}
