/*
 * Holds one neighbouring mobile cell reading, linked to a stored location through locationId. It
 * copies the reading to a database row, fills it from a cursor, and exports it as JSON. The row
 * form carries every field. toJson sends only cell id, LAC, MCC, MNC and signal strength, leaving
 * out PSC and both ids.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class NeighboringCellInfo2 implements Serializable {

    private Long localId;
    private Integer cellId;
    private Integer lac;
    private Integer psc;
    private Integer mcc;
    private Integer mnc;
    private Integer signalStrength;
    /**
     * Row id of the location record this reading belongs to; it is written to the table but not to
     * JSON.
     */
    private Long locationId;

    /**
     * Fills the map passed in, or a new one when it is null. _id is added only when localId is
     * set, and signalStrength is stored under cell_rssi.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putValue(values, "cell_id", cellId);
        AppUtils.putValue(values, "cell_lac", lac);
        AppUtils.putValue(values, "cell_psc", psc);
        AppUtils.putValue(values, "cell_rssi", signalStrength);
        AppUtils.putValue(values, "cell_mcc", mcc);
        AppUtils.putValue(values, "cell_mnc", mnc);
        AppUtils.putValue(values, "location_id", locationId);
        return values;
    }

    /**
     * Any exception while filling the object makes the method return null instead of a partial
     * JSON object.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            AppUtils.putValue(json, "cellId", cellId);
            AppUtils.putValue(json, "lac", lac);
            AppUtils.putValue(json, "mcc", mcc);
            AppUtils.putValue(json, "mnc", mnc);
            AppUtils.putValue(json, "signalStrength", signalStrength);
            return json;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Column order differs from field order: 0 _id, 1 cell id, 2 LAC, 3 PSC, 4 signal strength, 5
     * MCC, 6 MNC, 7 location id. Each NULL column becomes a null field rather than 0.
     */
    public void populateFromCursor(Cursor cursor) {
        localId = cursor.isNull(0) ? null : cursor.getLong(0);
        cellId = cursor.isNull(1) ? null : cursor.getInt(1);
        lac = cursor.isNull(2) ? null : cursor.getInt(2);
        psc = cursor.isNull(3) ? null : cursor.getInt(3);
        mcc = cursor.isNull(5) ? null : cursor.getInt(5);
        mnc = cursor.isNull(6) ? null : cursor.getInt(6);
        signalStrength = cursor.isNull(4) ? null : cursor.getInt(4);
        locationId = cursor.isNull(7) ? null : cursor.getLong(7);
    }

    public void setCellId(Integer cellId) {
        this.cellId = cellId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setLac(Integer lac) {
        this.lac = lac;
    }


    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public void setPsc(Integer psc) {
        this.psc = psc;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }


    @Override
    public String toString() {
        return "NeighboringCellInfoDto [localId=" + localId
                + ", cellId=" + cellId + ", cellLac="
                + lac + ", cellPsc=" + psc + ", cellMcc=" + mcc
                + ", cellMnc=" + mnc + ", cellRssi=" + signalStrength
                + ", locationId=" + locationId + "]";
    }
}
