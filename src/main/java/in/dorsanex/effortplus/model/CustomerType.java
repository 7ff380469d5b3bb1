/*
 * Represents a customer type with an id, a name and a checked selection flag. It is read from JSON
 * or a cursor and written to ContentValues. Its natural ordering, through compareTo, sorts types
 * by name.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import static in.dorsanex.effortplus.AppUtils.putValue;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerType implements Comparable {
    private int customerTypeId;
    private String customerTypeName;
    private Boolean checked;

    public static CustomerType fromJson(JSONObject jsonObject, Context context) throws JSONException {
        CustomerType customerType = new CustomerType();
        // jsonObject.getInt and getString throw JSONException when the key is missing, so both id
        // and name are required here. The checked flag starts false for every parsed type.
        customerType.customerTypeId = jsonObject.getInt("customerTypeId");
        customerType.customerTypeName = jsonObject.getString("customerTypeName");
        customerType.checked = false;
        return customerType;
    }

    public int getCustomerTypeId() {
        return customerTypeId;
    }

    /**
     * Uses case-sensitive String ordering, so "Zeta" sorts before "alpha". A null name on this
     * object throws NullPointerException.
     */
    public int compareByName(CustomerType o) {
        return customerTypeName.compareTo(o.customerTypeName);
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        putValue(contentValues, "_id", customerTypeId);
        putValue(contentValues, "name", customerTypeName);
        putValue(contentValues, "checked", checked);
        return contentValues;
    }

    /**
     * Columns 0 to 2 are id, name and checked, the order toContentValues writes them.
     */
    public void fillFromCursor(Cursor cursor) {
        customerTypeId = cursor.getInt(0);
        customerTypeName = cursor.getString(1);
        // Boolean.parseBoolean returns false for a null string, so a NULL checked column reads as
        // false.
        checked = Boolean.parseBoolean(cursor.getString(2));
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public String getCustomerTypeName() {
        return customerTypeName;
    }

    public Boolean isChecked() {
        return checked;
    }

    /**
     * Comparable is used raw here: an argument that is not a CustomerType throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object customerType) {
        return compareByName((CustomerType) customerType);
    }

    @Override
    public String toString() {
        return "CustomerType [id=" + customerTypeId + ", name=" + customerTypeName + ", checked=" + checked + "]";
    }
}
