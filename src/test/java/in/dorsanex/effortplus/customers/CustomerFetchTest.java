package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import in.dorsanex.effortplus.FetchCustomerService;
import in.dorsanex.effortplus.Provisioned;
import in.dorsanex.effortplus.ProvisionedDevice;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.model.Customer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** FetchCustomerService: one customer fetched again from the server, always ending with FETCH_CUSTOMER_DONE. */
@RunWith(RobolectricTestRunner.class)
public class CustomerFetchTest extends ProvisionedDevice {
    private final List<Intent> done = new ArrayList<>();

    private void fetch(long remoteId) {
        JobIntentService.enqueueWork(context, FetchCustomerService.class, 1008,
                new Intent(context, FetchCustomerService.class).putExtra("remoteCustomerId", remoteId));
        host.settle();
    }

    @Test
    public void fetchStoresTheServersCopyAndAnswersWithTheBroadcast() throws Exception {
        provisioned();
        Provisioned.sync(context, new JSONObject().put("customers", Provisioned.company().getJSONArray("customers")));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter("in.dorsanex.effortplus.FETCH_CUSTOMER_DONE"));
        CustomerRepository customers = CustomerRepository.getInstance(context);
        long local = customers.getLocalIdByRemoteId(502L);
        Customer stale = customers.getCustomer(local);
        stale.setName("Lakeside (old)");
        customers.saveCustomer(stale, null);

        fetch(502L);
        assertEquals(1, done.size());
        assertNull(done.get(0).getStringExtra("error"));
        assertEquals("Lakeside Traders", customers.getCustomer(local).getName());

        server.stop();
        fetch(502L);
        assertEquals(2, done.size());
        assertEquals("Network fetch failed.", done.get(1).getStringExtra("error"));
    }
}
