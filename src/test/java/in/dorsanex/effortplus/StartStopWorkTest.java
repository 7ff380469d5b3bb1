package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.host.Until;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartStopWorkTest extends ProvisionedDevice {
    private final List<Activity> created = new ArrayList<>();

    private class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    @Test
    public void switchOnHomeStartsAndStopsWorkAtTheCapturedLocations() throws Exception {
        provisioned();
        homeTile(1, 32, "Start day and End day", true);
        LocationManager locationManager = locating();
        // checked in at a customer, in today's working hours
        settings().setString("checkInCustomer", "7");
        Provisioned.sync(context, new JSONObject().put("workingHours", new JSONArray().put(hoursAroundNow())));
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        settle();
        assertEquals("Start work Reminder", reminder());
        // opened again before starting: the start-work reminder is set again
        home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        settle();
        assertTrue(in.dorsanex.effortplus.host.DeviceHost.visibleTexts(home).toString(), in.dorsanex.effortplus.host.DeviceHost.visibleTexts(home).contains("Start day"));
        toggleAt(home, locationManager, 18.5204, 73.8567);
        assertTrue(settings().getBoolean("working", false));
        // started: the start-work reminder is gone, stopping is reminded of at the end of the working hours
        assertEquals(null, shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0));
        assertEquals(1, reminderAlarms().size());
        // and work stops by itself at that end, as when started on the agenda
        assertEquals(1, alarmsOf(EndOfDayAlarmForStopworkReceiver.class).size());
        assertEquals("Stop work Reminder", reminder());
        // the app opened again while working sets that reminder again
        home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        StartWorkStopWorkLocation day = StartWorkRepository.getInstance(context).findLatestStartedToday();
        assertNotNull(day.getStartWorkTime());
        assertEquals(null, day.getStopWorkTime());
        assertLocation(50, 18.5204, 73.8567);
        assertTrue("check-out reminder set at start", checkOutReminderSet());

        toggleAt(home, locationManager, 18.5310, 73.8446);
        day = StartWorkRepository.getInstance(context).findLatestStartedToday();
        assertNotNull(day.getStopWorkTime());
        assertLocation(60, 18.5310, 73.8446);
        assertEquals("false", settings().getString("working"));
        // the posted stop-work reminder went with the stop
        assertEquals(null, shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0));
        // stopped mid-day and the app opened again: neither reminder is set, none on a day worked
        host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        settle();
        assertEquals(0, reminderAlarms().size());

        // sent once: the server named both locations, nothing is left to send
        AppUtils.startSync(context);
        runSync();
        JSONArray sent = server.records("startWorkStopWorkLocations");
        assertEquals(1, sent.length());
        assertTrue(!sent.getJSONObject(0).isNull("startWorkLocationId") && !sent.getJSONObject(0).isNull("stopWorkLocationId"));
        assertEquals(null, StartWorkRepository.getInstance(context).listDirtyRecords("9999-12-31 23:59:59"));
        assertEquals("0", Provisioned.text(context, "SELECT COUNT(*) FROM locations WHERE purpose IN (50, 60) AND dirty = 'true'"));
    }

    @Test
    public void workStartedOnTheAgendaAfterHoursSetsNoPastAlarmAndStoppingClearsThePostedReminder() throws Exception {
        provisioned();
        LocationManager locationManager = locating();
        // today's working hours ended five minutes ago
        Provisioned.sync(context, new JSONObject().put("workingHours", new JSONArray().put(hours(-600000, -300000))));
        AgendaActivity agenda = host.launch(AgendaActivity.class, new Intent(context, AgendaActivity.class));
        settle();
        toggleAt(agenda, R.id.startWorkStopWork, locationManager, 18.5204, 73.8567);
        assertTrue(settings().getBoolean("working", false));
        // neither the stop-work reminder nor the end-of-day stop is set at the past end, to fire at once
        assertEquals(0, alarmsOf(StopWorkAlarmReceiver.class).size() + alarmsOf(EndOfDayAlarmForStopworkReceiver.class).size());

        // a stop-work reminder shown, then work stopped on the agenda: the reminder goes
        context.sendBroadcast(new Intent(context, StopWorkAlarmReceiver.class));
        host.settle();
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0));
        toggleAt(agenda, R.id.startWorkStopWork, locationManager, 18.5310, 73.8446);
        assertEquals("false", settings().getString("working"));
        assertEquals(null, shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0));
    }

    @Test
    public void theEndOfWorkingHoursStopsWorkAndGoesUpAsAnAutomaticStop() throws Exception {
        provisioned();
        LocationManager locationManager = locating();
        Provisioned.sync(context, new JSONObject().put("workingHours", new JSONArray().put(hoursAroundNow())));
        AgendaActivity agenda = host.launch(AgendaActivity.class, new Intent(context, AgendaActivity.class));
        settle();
        toggleAt(agenda, R.id.startWorkStopWork, locationManager, 18.5204, 73.8567);
        // the working hours end, the stop-work reminder delivered first: work stops by itself, and the server hears of an automatic stop
        context.sendBroadcast(new Intent(context, StopWorkAlarmReceiver.class));
        for (ShadowAlarmManager.ScheduledAlarm end : alarmsOf(EndOfDayAlarmForStopworkReceiver.class)) shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(end);
        settle();
        assertEquals("false", settings().getString("working"));
        // as a stop by hand, with the agenda in front: no stop-work reminder (nor its alarm) and no "Work started" notice is left
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(null, shadowOf(notifications).getNotification(0));
        assertEquals(null, shadowOf(notifications).getNotification(35));
        assertEquals(0, reminderAlarms().size());
        assertTrue(!((SwitchCompat) agenda.findViewById(R.id.startWorkStopWork)).isChecked());
        AppUtils.startSync(context);
        runSync();
        assertEquals(1, server.records("startWorkStopWorkLocations").getJSONObject(0).getInt("autoStopWork"));
    }

    /** Signing in on the agenda with a selfie and a sign-in form: the one start record gets the selfie. */
    @Test
    public void aSelfieSignInOnTheAgendaThroughTheSignInFormCompletesOneStartRecord() throws Exception {
        provision(KNOWN_DEVICE);
        settings().setString("captureImageAtStartWork", "true");
        settings().setString("signInActivitiyVisibility", "true");
        settings().setString("formOnSignInSignOut", "1");
        settings().setString("signInFormSpecUniqueId", "201");
        LocationManager locationManager = locating();
        AgendaActivity agenda = host.launch(AgendaActivity.class, new Intent(context, AgendaActivity.class));
        Until.asyncTasksDone();
        // the switch opens the location capture (123); it returns a fix and the selfie, then the sign-in form is saved (1)
        agenda.onWorkButtonClick(agenda.findViewById(R.id.startWorkStopWork));
        Until.asyncTasksDone();
        agenda.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra("location", new in.dorsanex.effortplus.model.CheckInLocation())
                .putExtra("mediaPath", "/sdcard/selfie.jpg").putExtra("mediaId", 77L));
        agenda.onActivityResult(1, Activity.RESULT_OK, new Intent());
        Until.asyncTasksDone();
        assertEquals("1", Provisioned.text(context, "SELECT COUNT(*) FROM start_work_stop_work_locations"));
        assertEquals("77", Provisioned.text(context, "SELECT start_work_media_id FROM start_work_stop_work_locations WHERE _id = " + settings().getString("startWorkForId")));
    }

    /** Signing in on the agenda with a selfie and a reason: the start location keeps the cells captured with it. */
    @Test
    public void aSelfieSignInOnTheAgendaWithAReasonKeepsTheCellsOfTheStartLocation() throws Exception {
        provision(KNOWN_DEVICE);
        settings().setString("captureImageAtStartWork", "true");
        settings().setString("startWorkReasonRequired", "1");
        locating();
        AgendaActivity agenda = host.launch(AgendaActivity.class, new Intent(context, AgendaActivity.class));
        Until.asyncTasksDone();
        agenda.onWorkButtonClick(agenda.findViewById(R.id.startWorkStopWork));
        Until.asyncTasksDone();
        ArrayList<in.dorsanex.effortplus.model.NeighboringCellInfo2> cells = new ArrayList<>();
        cells.add(new in.dorsanex.effortplus.model.NeighboringCellInfo2());
        agenda.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra("location", new in.dorsanex.effortplus.model.CheckInLocation())
                .putExtra("neighboring_cell_info_list", cells).putExtra("mediaPath", "/sdcard/selfie.jpg").putExtra("mediaId", 77L));
        // the reason asked for is given
        host.settle();
        android.app.AlertDialog reason = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(reason).getView()).setText("Late bus");
        reason.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Until.asyncTasksDone();
        assertEquals("1", Provisioned.text(context, "SELECT COUNT(*) FROM neighboring_cell_infos WHERE location_id IN "
                + "(SELECT _id FROM locations WHERE purpose = 50 AND for_id = " + settings().getString("startWorkForId") + ")"));
    }

    /** Today's working hours from an hour ago to an hour on, as the server sends them (times of day, UTC). */
    static JSONObject hoursAroundNow() throws Exception {
        return hours(-3600000, 3600000);
    }

    /**
     * Today's working hours from and to those offsets from now (ms), as the server sends them; kept within today
     * (00:00:00 to 23:59:59), as times of day past midnight would be early or late today.
     */
    private static JSONObject hours(long from, long to) throws Exception {
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("1970-01-01 HH:mm:ss", java.util.Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.util.Calendar day = java.util.Calendar.getInstance();
        long now = day.getTimeInMillis();
        day.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DATE), 0, 0, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        long first = day.getTimeInMillis();
        day.add(java.util.Calendar.DATE, 1);
        long last = day.getTimeInMillis() - 1000;
        return new JSONObject().put("id", 99).put("title", "Today").put("day", java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK))
                .put("startTime", utc.format(new java.util.Date(Math.min(Math.max(now + from, first), last))))
                .put("endTime", utc.format(new java.util.Date(Math.min(Math.max(now + to, first), last))));
    }

    /** Fires the reminder alarms the app set; the title of the reminder shown. */
    private String reminder() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : reminderAlarms()) shadowOf(alarms).fireAlarm(alarm);
        host.settle();
        Notification shown = shadowOf(notifications).getNotification(0);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The reminder alarms (StopWorkAlarmReceiver) the app has set. */
    private List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        return alarmsOf(StopWorkAlarmReceiver.class);
    }

    /** The alarms the app has set for that receiver. */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent saved = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (saved != null && saved.getComponent() != null && receiver.getName().equals(saved.getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** The device may locate (fused, as the company's settings say; GPS and network on), its screens are counted as they open: its location manager. */
    private LocationManager locating() {
        settings().setString("locationProvider", "3");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        org.robolectric.RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter());
        return locationManager;
    }

    /** The device is at (lat, lng) when the user flips the switch; the capture screen returns that fix to home. */
    private void toggleAt(HomeActivity home, LocationManager locationManager, double lat, double lng) throws Exception {
        toggleAt(home, R.id.startStopWorkSwitch, locationManager, lat, lng);
    }

    /** The same with that screen's switch. */
    private void toggleAt(Activity home, int switchId, LocationManager locationManager, double lat, double lng) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(6f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        ((SwitchCompat) home.findViewById(switchId)).performClick();
        settle();
        Activity capture = created.get(created.size() - 1);
        assertTrue(String.valueOf(capture), capture instanceof LocationCaptureActivity && capture.isFinishing());
        ShadowActivity shadowCapture = shadowOf(capture);
        assertEquals(Activity.RESULT_OK, shadowCapture.getResultCode());
    }

    /** Runs what the app started: screens, AsyncTasks and the sync the switch triggers. */
    private void settle() throws Exception {
        host.settle();
        Until.asyncTasksDone();
        runSync();
        Until.asyncTasksDone();
    }

    private boolean checkOutReminderSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && CheckOutAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) return true;
        }
        return false;
    }

    private void assertLocation(int purpose, double lat, double lng) {
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT fused_latitude, fused_longitude FROM locations WHERE purpose = ?", new String[]{"" + purpose});
        assertTrue("location of purpose " + purpose, c.moveToFirst());
        assertEquals(lat, c.getDouble(0), 1e-6);
        assertEquals(lng, c.getDouble(1), 1e-6);
        c.close();
    }
}
