package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.FetchNearbyCustomersService;
import in.dorsanex.effortplus.ProvisionedDevice;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagRepository;
import in.dorsanex.effortplus.model.CustomerTag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Customers found by the nearby search stay pending until their screen fetches them whole. */
@RunWith(RobolectricTestRunner.class)
public class NearbyCustomersTest extends ProvisionedDevice {

    @Test
    public void aNearbyCustomerIsFetchedWholeWhenOpenedAndItsTagsAndEventsAreReplaced() throws Exception {
        provisioned();
        JobIntentService.enqueueWork(context, FetchNearbyCustomersService.class, 1005, new Intent(context, FetchNearbyCustomersService.class)
                .putExtra("latitude", 12.9756).putExtra("longitude", 77.605));
        host.settle();
        CustomerRepository customers = CustomerRepository.getInstance(context);
        long local = customers.getLocalIdByRemoteId(501L);
        assertTrue(customers.getCustomer(local).isPendingSync());
        // a tag the server has since taken off the customer, and an event day it has since changed (the
        // event's type is set here, as the screen needs one: the stand-in's events carry none)
        CustomerTagRepository tags = CustomerTagRepository.getInstance(context);
        tags.saveCustomerTag(CustomerTag.fromJson(new JSONObject().put("customerId", 501).put("tagId", 12), context));
        CacheManager.getInstance(context).getCache().execSql("UPDATE anniversary_matters SET anniversary_day = 2, entity_id = 0");

        host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class).putExtra("_id", local));
        host.settle();
        assertFalse(customers.getCustomer(local).isPendingSync());
        assertEquals(Collections.singletonList(11L), tags.getTagIdsForCustomer(local));
        Cursor days = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT anniversary_day FROM anniversary_matters WHERE customer_remote_id = ?", new String[]{"501"});
        try {
            assertTrue(days.moveToFirst());
            assertEquals(1, days.getInt(0));
            assertEquals(1, days.getCount());
        } finally {
            days.close();
        }
    }
}
