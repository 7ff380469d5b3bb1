package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.maps.model.Marker;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.EmployeesMapActivity;
import in.dorsanex.effortplus.FetchNearbyCustomersService;
import in.dorsanex.effortplus.GpsReceiver;
import in.dorsanex.effortplus.ProvisionedDevice;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Date;
import java.util.List;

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

    /** A pending manual nearby request (purpose 17) is answered by the next fix: the server's customers near it arrive. */
    @Test
    public void theFixForAManualNearbyRequestFetchesTheCustomersNearIt() throws Exception {
        // the app starts again, so that its local receivers are on the broadcast manager the test support made anew
        RuntimeEnvironment.getApplication().onCreate();
        provisioned();
        CheckInLocation request = new CheckInLocation();
        request.setPurpose(17);
        request.setLocationFinalized(false);
        request.setLocalCreationTime(new Date(System.currentTimeMillis() - 60000));
        LocationsDao.getInstance(context).saveLocation(request);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9760);
        fix.setLongitude(77.6049);
        fix.setTime(System.currentTimeMillis());
        new GpsReceiver().onReceive(context, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        host.settle();
        CustomerRepository customers = CustomerRepository.getInstance(context);
        assertTrue("Green Leaf fetched", customers.getLocalIdByRemoteId(501L) != null);
        assertEquals(null, customers.getLocalIdByRemoteId(503L)); // Mysuru, far away
        assertFalse(LocationsDao.getInstance(context).hasPurpose17Locations());

        // the nearby map, its distances refreshed at the device's position, marks the customers near it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);
        settings().setString("employeeUnderId", "102"); // as the sync sets it
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final EmployeesMapActivity map = host.launch(EmployeesMapActivity.class, new Intent(context, EmployeesMapActivity.class).setAction("showNearBy"));
        shadowOf(locationManager).simulateLocation(fix);
        map.findViewById(R.id.refreshDistances).performClick();
        Until.done("customer marked", () -> {
            for (Marker m : ReflectionHelpers.<List<Marker>>getField(map, "markers")) if ("Green Leaf Stores".equals(m.getTitle())) return true;
            return false;
        });
    }

    /**
     * The nearby map marks the customers near the device when it opens, with no failure toast; its refresh asks
     * the server for the customers near the device's fix (a manual nearby request, purpose 17) and marks them,
     * and its "Please wait..." closes.
     */
    @Test
    public void theNearbyMapsRefreshFetchesTheServersCustomersNearTheDevice() throws Exception {
        RuntimeEnvironment.getApplication().onCreate();
        provisioned();
        settings().setString("remoteSyncTime", "2024-01-01 00:00:00"); // as after the first sync
        settings().setString("employeeUnderId", "102");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location("fused");
        fix.setLatitude(12.9760);
        fix.setLongitude(77.6049);
        fix.setTime(System.currentTimeMillis());
        AppUtils.updateLastKnownLocation(fix, context); // the device's last fix, as its tracking keeps it
        CustomerRepository customers = CustomerRepository.getInstance(context);

        final EmployeesMapActivity map = host.launch(EmployeesMapActivity.class, new Intent(context, EmployeesMapActivity.class).setAction("showNearBy"));
        map.findViewById(R.id.refreshDistances).performClick();
        host.settle(); // the capture starts; it runs on its own thread, which the settle does not wait for
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("TrackServiceThread".equals(t.getName())) t.join(30000);
        for (int k = 0; k < 20 && !marked(map, "Green Leaf Stores"); k++) host.settle(); // the capture's answer, the fetch
        assertTrue(marked(map, "Green Leaf Stores"));
        assertEquals(null, customers.getLocalIdByRemoteId(503L)); // Mysuru, far away
        assertFalse(LocationsDao.getInstance(context).hasPurpose17Locations());
        assertFalse(map.progressDialog.isShowing());

        map.finish();
        final EmployeesMapActivity again = host.launch(EmployeesMapActivity.class, new Intent(context, EmployeesMapActivity.class).setAction("showNearBy"));
        host.settle();
        assertTrue(marked(again, "Green Leaf Stores"));
        assertFalse(ShadowToast.showedToast("Failed to get map object."));
    }

    private static boolean marked(EmployeesMapActivity map, String title) {
        for (Marker m : ReflectionHelpers.<List<Marker>>getField(map, "markers")) if (title.equals(m.getTitle())) return true;
        return false;
    }
}
