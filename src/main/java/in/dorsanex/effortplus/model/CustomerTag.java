/*
 * Links a tag to a customer on the device. fromJson reads the server customer id and resolves the
 * matching local customer id through the CustomerRepository singleton. toContentValues then stores
 * only the tag id and that local id; the remote id stays in memory for callers to read.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import static in.dorsanex.effortplus.AppUtils.getLong;
import static in.dorsanex.effortplus.AppUtils.putValue;

import in.dorsanex.effortplus.dao.CustomerRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerTag implements Serializable {
    private Long tagId;
    private Long localCustomerId;
    private Long remoteCustomerId;

    public static CustomerTag fromJson(JSONObject jsonObject, Context context) throws JSONException {
        CustomerTag customerTag = new CustomerTag();
        customerTag.tagId = getLong(jsonObject, "tagId");
        customerTag.remoteCustomerId = getLong(jsonObject, "customerId");
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        // The lookup runs only when the JSON carries a customer id; otherwise localCustomerId
        // stays null until setLocalCustomerId fills it.
        if (customerTag.remoteCustomerId != null) {
            customerTag.localCustomerId = customerRepository.getLocalIdByRemoteId(customerTag.remoteCustomerId);
        }
        return customerTag;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        // tagId is put directly rather than through putValue.
        contentValues.put("tag_id", tagId);
        putValue(contentValues, "local_customer_id", localCustomerId);
        return contentValues;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setLocalCustomerId(Long localCustomerId) {
        this.localCustomerId = localCustomerId;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public Long getRemoteCustomerId() {
        return remoteCustomerId;
    }

    @Override
    public String toString() {
        return "CustomerTag [tagId=" + tagId + ", localCustomerId=" + localCustomerId + ", remoteCustomerId="
                + remoteCustomerId + "]";
    }

}
