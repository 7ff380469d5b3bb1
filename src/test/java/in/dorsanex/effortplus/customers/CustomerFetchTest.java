package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerHistoriesActivity;
import in.dorsanex.effortplus.FetchCustomerService;
import in.dorsanex.effortplus.Provisioned;
import in.dorsanex.effortplus.ProvisionedDevice;
import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.AnniversaryDto;
import in.dorsanex.effortplus.model.Customer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A customer's data from the server: FetchCustomerService (always ending with FETCH_CUSTOMER_DONE) and its history. */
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

    /** A customer synced up comes back with its tags and anniversary events; what the server takes off it leaves the device. */
    @Test
    public void aSyncedCustomerKeepsItsTagsAndEventsAndTakesTheServersChanges() throws Exception {
        provision(KNOWN_DEVICE);
        CustomerRepository customers = CustomerRepository.getInstance(context);
        Customer greenLeaf = customers.getCustomer(customers.getLocalIdByRemoteId(501L));
        greenLeaf.setDirty(true);
        customers.saveCustomer(greenLeaf, null);
        AppUtils.startSync(context);
        runSync();
        String tagAndEvent = "SELECT (SELECT group_concat(tag_id) FROM customer_tags WHERE local_customer_id = " + greenLeaf.getLocalId()
                + ") || ' ' || (SELECT group_concat(remote_id) FROM anniversary_matters WHERE customer_remote_id = 501)";
        assertEquals("false 11 61", customers.getCustomer(greenLeaf.getLocalId()).isDirty() + " " + Provisioned.text(context, tagAndEvent));

        server.records("customerTags").remove(0);
        server.change("customers", "id", "501");
        AppUtils.startSync(context);
        runSync();
        assertNull(Provisioned.text(context, tagAndEvent));
        assertEquals("61", Provisioned.text(context, "SELECT remote_id FROM anniversary_matters WHERE customer_remote_id = 501"));
    }

    /** An anniversary set in the view pane (5 March 1990, stored dirty by the dialog's Ok) for the customer as the device holds it. */
    private AnniversaryDto setAnniversary(Customer customer, long entityId) {
        AnniversaryDto event = new AnniversaryDto();
        event.setEntityId(entityId);
        event.setDay(5);
        event.setMonth(3);
        event.setYear(1990);
        event.setClientCustomerId("" + customer.getLocalId());
        event.setCustomerId(customer.getRemoteId());
        event.setDirty(true);
        AnniversaryStore.getInstance(context).save(event, null);
        return event;
    }

    /** A date set while a sync is under way stays when that sync's answer brings its customer back, and goes with the next sync. */
    @Test
    public void anAnniversarySetWhileASyncIsUnderWayGoesWithTheNextSync() throws Exception {
        provision(KNOWN_DEVICE);
        CustomerRepository customers = CustomerRepository.getInstance(context);
        setAnniversary(customers.getCustomer(customers.getLocalIdByRemoteId(501L)), 9502L);
        // the answer to the request under way, which went without the date: Green Leaf with its events
        Provisioned.sync(context, new JSONObject().put("customers", Provisioned.company().getJSONArray("customers"))
                .put("anniversaryEvents", Provisioned.company().getJSONArray("anniversaryEvents")));
        AppUtils.startSync(context);
        runSync();
        JSONObject sent = server.records("anniversaryEvents").getJSONObject(server.records("anniversaryEvents").length() - 1);
        assertEquals("501 9502 5", sent.optString("customerId") + " " + sent.optString("entityId") + " " + sent.optString("day"));
    }

    /** A new customer's anniversary, named by the customer's local id, comes back tied to the customer's new server id. */
    @Test
    public void aNewCustomersAnniversaryTakesTheCustomersServerId() throws Exception {
        newCustomersAnniversary(false);
    }

    /** So does one that missed the customer's own sync and goes alone in the next. */
    @Test
    public void aNewCustomersAnniversarySentAfterTheCustomerTakesItsServerId() throws Exception {
        newCustomersAnniversary(true);
    }

    private void newCustomersAnniversary(boolean customerSyncedFirst) throws Exception {
        provision(KNOWN_DEVICE);
        Customer orchid = new Customer();
        orchid.setName("Orchid Florists");
        orchid.setDirty(true);
        CustomerRepository.getInstance(context).saveCustomer(orchid, null);
        if (customerSyncedFirst) {
            AppUtils.startSync(context);
            runSync();
        }
        AnniversaryDto birthday = setAnniversary(orchid, 9501L);
        AppUtils.startSync(context);
        runSync();
        String remoteId = Provisioned.text(context, "SELECT remote_id FROM customers WHERE _id = " + orchid.getLocalId());
        JSONArray events = server.records("anniversaryEvents");
        assertEquals(remoteId, events.getJSONObject(events.length() - 1).optString("customerId"));
        assertEquals(remoteId, Provisioned.text(context, "SELECT customer_remote_id FROM anniversary_matters WHERE _id = " + birthday.getClientSideId()));
    }

    /** A tag or anniversary event the company changes alone brings its customer with all of them, which a plain sync renews. */
    @Test
    public void aTagOrEventTheServerChangesAloneReachesTheDevice() throws Exception {
        provision(KNOWN_DEVICE);
        server.records("customerTags").remove(0);
        server.records("customerTags").put(new JSONObject().put("customerId", 501).put("tagId", 12));
        server.change("customerTags", "customerId", "501");
        server.change("anniversaryEvents", "id", "61").put("day", 2);
        AppUtils.startSync(context);
        runSync();
        long greenLeaf = CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L);
        assertEquals("12 2", Provisioned.text(context, "SELECT (SELECT group_concat(tag_id) FROM customer_tags WHERE local_customer_id = " + greenLeaf
                + ") || ' ' || (SELECT group_concat(anniversary_day) FROM anniversary_matters WHERE customer_remote_id = 501)"));
    }

    /** An anniversary event the server sends without its notified flag is stored, as not notified. */
    @Test
    public void anEventWithoutItsNotifiedFlagIsStored() throws Exception {
        provisioned();
        JSONArray events = Provisioned.company().getJSONArray("anniversaryEvents");
        events.getJSONObject(0).remove("notified");
        Provisioned.sync(context, new JSONObject().put("anniversaryEvents", events));
        assertEquals("61 false", Provisioned.text(context, "SELECT remote_id || ' ' || is_notified FROM anniversary_matters"));
    }

    /** A tag or event the company adds to another employee's customer does not bring it, nor the event, with a plain sync. */
    @Test
    public void aTagOnAnotherEmployeesCustomerDoesNotBringIt() throws Exception {
        provision(KNOWN_DEVICE);
        server.records("customers").put(new JSONObject().put("id", 504).put("name", "Cubbon Kiosk").put("employeeId", 101));
        server.records("customerTags").put(new JSONObject().put("customerId", 504).put("tagId", 11));
        server.change("customerTags", "customerId", "504");
        server.records("anniversaryEvents").put(new JSONObject().put("id", 64).put("customerId", 504).put("entityId", 91).put("day", 2).put("month", 1).put("year", 2001).put("notified", false).put("createdTime", "2001-01-02 00:00:00"));
        server.change("anniversaryEvents", "customerId", "504");
        AppUtils.startSync(context);
        runSync();
        assertNull(Provisioned.text(context, "SELECT name FROM customers WHERE remote_id = 504"));
        assertNull(Provisioned.text(context, "SELECT _id FROM anniversary_matters WHERE customer_remote_id = 504"));
    }

    /** The history the sync brought stays for the customer's history screen; "Load more" adds the server's older entries. */
    @Test
    public void theCustomersHistoryListsTheSyncedEntriesAndLoadsOlderOnes() throws Exception {
        provision(KNOWN_DEVICE);
        long greenLeaf = CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L);
        CustomerActivity customer = host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class).putExtra("_id", greenLeaf));
        customer.findViewById(R.id.viewTask).performClick();
        host.settle();
        final Activity history = host.current();
        assertTrue(String.valueOf(history), history instanceof CustomerHistoriesActivity);
        Until.done("the synced entry listed", () -> listed(history, 0).contains("301"));

        server.records("customerHistories").put(new JSONObject().put("historyId", 700).put("customerId", 501).put("historyType", 2)
                .put("identifier", "300").put("createdTime", "2023-12-01 10:00:00"));
        history.findViewById(R.id.loadMoreButton).performClick();
        Until.done("the older entry loaded", () -> listed(history, 0).contains("300"));
        assertTrue(listed(history, 1).contains("301"));
    }

    /** The screen's texts with the list scrolled to the row (a row fills the list). */
    private static List<String> listed(Activity screen, int row) throws Exception {
        Until.asyncTasksDone();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.customerHistoriesRecyclerView);
        rows.scrollToPosition(row);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return DeviceHost.visibleTexts(screen);
    }
}
