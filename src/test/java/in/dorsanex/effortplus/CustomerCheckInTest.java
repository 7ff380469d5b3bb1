/*
 * Runs a customer visit through the UI. A provisioned device, synced with the company's customers
 * and with both location providers and their permissions on, checks in and out from the customer
 * screen's switch or from a card in the customer list. confirmAt acts for the user: it posts a GPS
 * fix, confirms the open dialog, then confirms the capture screen, which it finds as the latest
 * activity recorded by Created. Visits are read back through visit, and the tests follow one
 * visit's sync and a check-out reminder and its action.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CheckInLocationStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A visit: the check-in switch on a customer's screen checks in where the device is, and again checks out. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCheckInTest {
    private final DeviceHost host = new DeviceHost();
    /**
     * Every activity created since greenLeaf registered the callbacks, in creation order;
     * confirmAt takes the last one.
     */
    private final List<Activity> created = new ArrayList<>();
    private Context context;
    private LocationManager locationManager;

    /** A provisioned device with the server's customers, location on; gives Green Leaf Stores' local id. */
    private long greenLeaf() throws Exception {
        context = Provisioned.device();
        JSONObject company = Provisioned.company();
        Provisioned.sync(context, new JSONObject().put("customerTypes", company.getJSONArray("customerTypes")).put("customers", company.getJSONArray("customers")));
        SettingsCache.getInstance(context).setString("locationProvider", "3");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Registered before any screen starts, so the capture activity is recorded when it is
        // created.
        app.registerActivityLifecycleCallbacks(new Created());
        // Returns the local id of the customer whose server id is 501 in the synced company data.
        return CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L);
    }

    @Test
    public void theSwitchChecksInAndOutAtTheCapturedLocation() throws Exception {
        long greenLeaf = greenLeaf();
        SettingsCache settings = SettingsCache.getInstance(context);
        CustomerActivity screen = host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class).putExtra("_id", greenLeaf));
        ((SwitchCompat) screen.findViewById(R.id.checkinCheckoutSwitch)).performClick();
        // The switch opens a dialog; confirmAt accepts it, and the posted fix becomes the check-in
        // point.
        confirmAt(screen, 12.9757, 77.6051);
        // While checked in, checkInCustomer holds the local customer id; after check-out it is
        // null.
        assertEquals(Long.valueOf(greenLeaf), settings.getLongOrNull("checkInCustomer"));
        Cursor visit = visit(greenLeaf);
        // Column 0 is the check-in latitude, a null column 2 means no check-out yet, and column 4,
        // dirty, reads "true" until a sync.
        assertEquals(12.9757, visit.getDouble(0), 1e-6);
        assertTrue(visit.isNull(2));
        assertEquals("true", visit.getString(4));
        visit.close();

        ((SwitchCompat) screen.findViewById(R.id.checkinCheckoutSwitch)).performClick();
        confirmAt(screen, 12.9760, 77.6049);
        assertEquals(null, settings.getLongOrNull("checkInCustomer"));
        visit = visit(greenLeaf);
        // Check-out fills column 2, and column 3 with the check-out latitude, on the same row, and
        // the visit stays dirty.
        assertTrue("checked out", !visit.isNull(2));
        assertEquals(12.9760, visit.getDouble(3), 1e-6);
        assertEquals("true", visit.getString(4));
        // No second row exists, so the check-out updated the visit rather than adding one.
        assertTrue("one visit", !visit.moveToNext());
        visit.close();

        // a visit at a customer without a server id stays back; once the customer has one it goes up with it
        CacheManager.getInstance(context).getCache().execSql("UPDATE customers SET remote_id = NULL WHERE _id = ?", new Object[]{greenLeaf});
        CheckInLocationStore visits = CheckInLocationStore.getInstance(context);
        assertTrue(visits.getUnsynced(in.dorsanex.common.DateUtils2.now()).isEmpty());
        CacheManager.getInstance(context).getCache().execSql("UPDATE customers SET remote_id = 501 WHERE _id = ?", new Object[]{greenLeaf});
        JSONObject sent = visits.getUnsynced(in.dorsanex.common.DateUtils2.now()).get(0).toJson(context);
        // The uploaded JSON names the customer by server id 501, not by its local id.
        assertEquals(501L, sent.getLong("customerId"));

        // the server's answer names the visit that went up: its check-in and check-out fixes are clean, a track fix starts no sync
        Thread.sleep(1000);
        // The server's answer is the sent visit with server id 9001 added.
        Provisioned.sync(context, new JSONObject().put("checkInCheckOutLocations", new JSONArray().put(sent.put("id", 9001))));
        // Expects the count of clean fixes with purpose 140 or 150 to be 2, then a space, then the
        // visit row's dirty flag "false"; the subquery reads a single value because one visit
        // exists.
        assertEquals("2 false", Provisioned.text(context, "SELECT COUNT(*) || ' ' || (SELECT dirty FROM check_in_check_out_locations)"
                + " FROM locations WHERE purpose IN (140, 150) AND dirty = 'false'"));
        assertFalse(LocationsDao.getInstance(context).hasDirtyLocationsForIds());
    }

    /**
     * A card of the list checks in and out too; checked in while working, the check-out reminder is set for the
     * end of today's working hours, and its CheckOut action checks out from home.
     */
    @Test
    public void aCardChecksInAndTheReminderChecksOut() throws Exception {
        long greenLeaf = greenLeaf();
        // working, in today's working hours (an hour ago to an hour on, within today)
        Provisioned.sync(context, new JSONObject().put("workingHours", new JSONArray().put(StartStopWorkTest.hoursAroundNow())));
        SettingsCache.getInstance(context).setString("working", "true");
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class)
                .putExtra("ShowCustomerIds", "" + greenLeaf));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.customersRecyclerView);
        // Measure and layout give the RecyclerView a size so that it creates view holders; without
        // them findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkInLayout).performClick();
        confirmAt(list, 12.9757, 77.6051);
        assertEquals(Long.valueOf(greenLeaf), SettingsCache.getInstance(context).getLongOrNull("checkInCustomer"));
        // visit asserts that the row exists, and the cursor is closed at once.
        visit(greenLeaf).close();
        boolean reminder = false;
        // Scans every scheduled alarm for one whose saved intent targets CheckOutAlarmReceiver,
        // since other alarms may be set too.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            reminder |= saved.getComponent() != null && CheckOutAlarmReceiver.class.getName().equals(saved.getComponent().getClassName());
        }
        assertTrue("check-out reminder set", reminder);

        // Calls the receiver directly with action checkout and the local customer id; the home
        // screen it brings up holds the dialog that confirmAt accepts.
        new CheckoutNotificationReceiver().onReceive(context, new Intent().putExtra("action", "checkout").putExtra("localCustomerId", greenLeaf));
        host.settle();
        Activity home = host.current();
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        confirmAt(home, 12.9760, 77.6049);
        assertEquals(null, SettingsCache.getInstance(context).getLongOrNull("checkInCustomer"));
        Cursor visit = visit(greenLeaf);
        assertTrue("checked out", !visit.isNull(2));
        visit.close();
    }

    /** The device is at (lat, lng) when the user confirms the open dialog; the capture screen returns that fix. */
    private void confirmAt(Activity screen, double lat, double lng) {
        // The GPS fix, with 6 m accuracy and the current time, is posted before the dialog is
        // confirmed.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(6f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Confirming the dialog starts the capture screen, which is the last activity created.
        Activity capture = created.get(created.size() - 1);
        // the map screen has the fix; the user confirms it
        capture.findViewById(R.id.signInButton).performClick();
        host.settle();
        // The capture screen must end finishing, with RESULT_OK as its result.
        assertTrue(String.valueOf(capture), capture instanceof LocationCaptureActivity && capture.isFinishing());
        ShadowActivity shadowCapture = shadowOf(capture);
        assertEquals(Activity.RESULT_OK, shadowCapture.getResultCode());
    }

    /**
     * Returns the customer's visit row already moved to its first row: 0 check-in latitude, 1
     * check-in time, 2 check-out time, 3 check-out latitude, 4 dirty. Callers close it.
     */
    private Cursor visit(long localCustomerId) {
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT customer_check_in_lat, check_in_time, check_out_time,"
                + " customer_check_out_lat, dirty FROM check_in_check_out_locations WHERE local_customer_id = ?", new String[]{"" + localCustomerId});
        assertTrue("visit stored", c.moveToFirst());
        return c;
    }

    /**
     * Only onActivityCreated records anything; the other callbacks do nothing.
     */
    private class Created implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
