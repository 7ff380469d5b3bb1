/*
 * Tests the manual sync path end to end. Most tests provision the device against the stub server,
 * change local data or the server's records, start a sync with AppUtils.startSync and wait for it
 * with runSync. They then compare the server's stored records with the local database, read
 * through Provisioned.text SQL. Counts taken before a change are compared after it, so records
 * sent during provisioning do not affect the checks. One test takes the stub server's HTTP side
 * down and brings it back by reflection, and another talks to the server as employee 101's phone
 * over a plain HttpURLConnection.
 */
package in.dorsanex.effortplus.sync;

import in.dorsanex.effortplus.dao.AssignedRouteStore;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.MonthPlanDao;
import in.dorsanex.effortplus.dao.MonthPlanDayDao;
import in.dorsanex.effortplus.model.AssignedRoute;
import in.dorsanex.effortplus.model.LeaveRecord;
import in.dorsanex.effortplus.model.MonthPlan;
import in.dorsanex.effortplus.model.MonthPlanDayDetails;
import java.util.Date;
import org.json.JSONObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.Provisioned;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.LocationsActivity;
import in.dorsanex.effortplus.MessagesActivity;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.json.JSONArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import in.dorsanex.server.StubServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest extends ServerTestSupport {

    @Test
    public void dirtyFormIsUploadedAndMarkedSynced() throws Exception {
        provision(KNOWN_DEVICE);
        // Provisioning must leave employee 102, a remoteSyncTime from the first sync and a
        // trackFrequency of "300000".
        assertEquals("102", settings().getString("employeeId"));
        assertNotNull("settings of the first sync", settings().getString("remoteSyncTime"));
        assertEquals("300000", settings().getString("trackFrequency"));
        int before = server.records("forms/data/added").length();

        Long localId = saveDirtyForm().getLocalId();

        AppUtils.startSync(context);
        runSync();

        JSONArray stored = server.records("forms/data/added");
        assertEquals(before + 1, stored.length());
        assertEquals(201L, stored.getJSONObject(stored.length() - 1).getLong("formSpecId"));
        Form synced = FormDao.getInstance(context).getFormForLocalId(localId);
        // The local form takes the formId the server gave the last added record. getDirty may be
        // null, so the test checks only that it is not TRUE.
        assertEquals(stored.getJSONObject(stored.length() - 1).getLong("formId"), (long) synced.getRemoteId());
        assertFalse(Boolean.TRUE.equals(synced.getDirty()));
        // the server keeps the form: it stays among the submitted ones
        assertEquals("false", Provisioned.text(context, "SELECT deleted FROM forms WHERE _id = " + localId));
        // No code may have been recorded for a SYNC_DONE broadcast.
        assertEquals(null, lastCode("in.dorsanex.effortplus.SYNC_DONE"));
    }

    /** The sync screen of an exit, left while its sync ends, closes on return and hands the exit back. */
    @Test
    public void theExitSyncScreenLeftWhileItsSyncEndsClosesOnReturnWithTheExit() throws Exception {
        provision(KNOWN_DEVICE);
        // The sync screen opens with fromAppExit true and is paused so the sync ends while it is
        // in the background. On resume it must finish with RESULT_OK and return fromAppExit in its
        // result.
        org.robolectric.android.controller.ActivityController<in.dorsanex.effortplus.SyncProgressActivity> screen =
                org.robolectric.Robolectric.buildActivity(in.dorsanex.effortplus.SyncProgressActivity.class, new Intent(context,
                        in.dorsanex.effortplus.SyncProgressActivity.class).putExtra("isReportDebugInfo", 0).putExtra("fromAppExit", true)).setup();
        screen.pause();
        runSync();
        screen.resume();
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertTrue(shadowOf(screen.get()).getResultIntent().getBooleanExtra("fromAppExit", false));
    }

    /** Two starts while a sync runs (a save and a screen's resume) send a new form once. */
    @Test
    public void aFormSavedWhileTwoSyncsStartGoesUpOnce() throws Exception {
        provision(KNOWN_DEVICE);
        int before = server.records("forms/data/added").length();
        saveDirtyForm();
        // Two starts back to back. The form count must rise by exactly one, not two.
        AppUtils.startSync(context);
        AppUtils.startSync(context);
        runSync();
        assertEquals(before + 1, server.records("forms/data/added").length());
    }

    /**
     * The server out of reach for a sync (the app keeps a network status), then back for several:
     * the status goes up once, every answer is stored, and a form saved after them goes up once
     * and takes its server id.
     */
    @Test
    public void afterAnOutageTheStatusGoesUpOnceAndEverySyncIsStored() throws Exception {
        provision(KNOWN_DEVICE);
        // StubServer's private http field is read and stopped, so the next sync cannot reach the
        // server. That sync must leave one row in network_status.
        Field http = StubServer.class.getDeclaredField("http");
        http.setAccessible(true);
        ((HttpServer) http.get(server)).stop(0);
        AppUtils.startSync(context);
        runSync();
        assertEquals("1", Provisioned.text(context, "SELECT COUNT(*) FROM network_status"));
        // back in reach: the same server on a new HTTP side
        Method handle = StubServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        HttpServer back = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServer.configuredPort()), 0);
        back.createContext("/", ex -> {
            try {
                handle.invoke(server, ex);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        });
        http.set(server, back);
        back.start();
        int forms = server.records("forms/data/added").length();
        Form form = null;
        // Five syncs, with the form saved before the fourth (sync == 3). The one-second pause
        // gives each sync's remoteSyncTime room to differ from the previous one, which the
        // assertion requires.
        for (int sync = 0; sync < 5; sync++) {
            if (sync == 3) form = saveDirtyForm();
            String before = settings().getString("remoteSyncTime");
            Thread.sleep(1000);
            AppUtils.startSync(context);
            runSync();
            assertNotEquals("sync " + sync + " stored", before, settings().getString("remoteSyncTime"));
        }
        // Across all five syncs the network status must go up once, its local row must be gone,
        // and the form must add one record and receive its server id.
        assertEquals(1, server.received("networkStatus").size());
        assertEquals("0", Provisioned.text(context, "SELECT COUNT(*) FROM network_status"));
        assertEquals(forms + 1, server.records("forms/data/added").length());
        assertNotNull(FormDao.getInstance(context).getFormForLocalId(form.getLocalId()).getRemoteId());
    }

    /** A work action (its form, then its status) and a new work saved as the sync starts each go up once; the sync ends with nothing pending. */
    @Test
    public void aWorkActionAndANewWorkSavedAsTheSyncStartsEachGoUpOnce() throws Exception {
        provision(KNOWN_DEVICE);
        // Work 4011 comes from provisioning. recordAction attaches a new form with action spec
        // 4101 to it.
        long work = Long.parseLong(Provisioned.text(context, "SELECT _id FROM works WHERE remote_id = 4011"));
        in.dorsanex.effortplus.WorkActivity.recordAction(context, new Intent().putExtra("localFormId", saveDirtyForm().getLocalId())
                .putExtra("localWorkId", work).putExtra("action_spec_id", 4101L));
        int works = server.records("works").length();
        AppUtils.startSync(context);
        // settle followed by 800 ms lets the sync get under way, so the new work and its form are
        // saved after the sync has started.
        host.settle();
        Thread.sleep(800);
        in.dorsanex.effortplus.model.Work added = new in.dorsanex.effortplus.model.Work();
        added.setWorkSpecId(401L);
        added.setLocalFormId(saveDirtyForm().getLocalId());
        added.setTemporary(false);
        added.setDirty(true);
        in.dorsanex.effortplus.dao.WorksDao.getInstance(context).save(added, null, false);
        runSync();

        assertTrue(server.records("workStatus").toString(), server.records("workStatus").toString().contains("\"workActionSpecId\":4101"));
        assertEquals(works + 1, server.records("works").length());
        // One query yields the number of works for the new form and the number of dirty work
        // statuses. "1 0" means the work exists once and no status is left dirty.
        assertEquals("1 0", Provisioned.text(context, "SELECT COUNT(*) || ' ' || (SELECT COUNT(*) FROM work_statuses WHERE dirty = 'true')"
                + " FROM works WHERE local_form_id = " + added.getLocalFormId()));
        assertFalse(AppUtils.hasPendingItems(context, true));
    }

    /** A visit checked out after its check-in went up: the check-out goes up and the visit is clean. */
    @Test
    public void aCheckOutAfterASyncedCheckInGoesUpAndLeavesTheVisitClean() throws Exception {
        provision(KNOWN_DEVICE);
        in.dorsanex.effortplus.model.CheckInCheckOutLocation visit = new in.dorsanex.effortplus.model.CheckInCheckOutLocation();
        // The visit belongs to customer 501. Its check-in goes up in the first sync, and the
        // check-out is saved on the same row afterwards.
        visit.setLocalCustomerId(CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L));
        visit.setCheckInTime(new Date());
        visit.setDirty(true);
        in.dorsanex.effortplus.dao.CheckInLocationStore.getInstance(context).save(visit, null);
        AppUtils.startSync(context);
        runSync();
        visit = in.dorsanex.effortplus.dao.CheckInLocationStore.getInstance(context).getById(visit.getLocalId());
        visit.setCheckOutTime(new Date());
        visit.setDirty(true);
        in.dorsanex.effortplus.dao.CheckInLocationStore.getInstance(context).save(visit, null);
        Thread.sleep(1000);
        AppUtils.startSync(context);
        runSync();

        // A single server record with a check-out time shows the check-out updated the visit
        // rather than adding a second one.
        assertEquals(1, server.records("checkInCheckOutLocations").length());
        assertFalse(server.records("checkInCheckOutLocations").getJSONObject(0).isNull("checkOutLocationTime"));
        assertEquals("false", Provisioned.text(context, "SELECT dirty FROM check_in_check_out_locations"));
    }

    /** The manager approves a form on the server: the next sync posts the workflow notification. */
    @Test
    public void anApprovalOnTheServerIsNotifiedAfterTheSync() throws Exception {
        provision(KNOWN_DEVICE);
        // Server workFlowStatus record 901 gets status 1. After the sync, a notification with id
        // 30 must be posted.
        server.change("workFlowStatus", "id", "901").put("status", 1);
        AppUtils.startSync(context);
        runSync();
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification workflow = shadowOf(notifications).getNotification(30);
        assertNotNull("workflow notification", workflow);
    }

    /** A customer added and one edited go up with their contact; their ids come back and the held tracks follow. */
    @Test
    public void newAndEditedCustomersAreUploadedAndTracksNoLongerWait() throws Exception {
        provision(KNOWN_DEVICE);
        // _id 0 opens the customer screen with no existing customer, and the save menu item stores
        // the new one.
        CustomerActivity added = host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class).putExtra("_id", 0L));
        ((EditText) added.findViewById(R.id.nameEditText)).setText("Sunrise Bakery");
        ((EditText) added.findViewById(R.id.pcFirstNameEditText)).setText("Anil");
        shadowOf(added).clickMenuItem(R.id.saveCustomer);
        // Customer 501 is opened, switched to editing through its menu item and settled, then its
        // city is changed and saved.
        long greenLeaf = CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L);
        CustomerActivity edited = host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class).putExtra("_id", greenLeaf));
        shadowOf(edited).clickMenuItem(R.id.editCustomer);
        host.settle();
        ((EditText) edited.findViewById(R.id.cityEditText)).setText("Hosur");
        shadowOf(edited).clickMenuItem(R.id.saveCustomer);
        host.settle();
        // A finalized, dirty track is saved after the permissions are granted. The final assertion
        // requires it on the server once the customers are up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);
        CheckInLocation track = new CheckInLocation();
        track.setPurpose(1);
        track.setFusedLatitude(12.9757);
        track.setFusedLongitude(77.6051);
        track.setLocationFinalized(true);
        track.setDirty(true);
        LocationsDao.getInstance(context).saveLocation(track);

        AppUtils.startSync(context);
        runSync();

        String customers = server.records("customers").toString();
        assertTrue(customers, customers.contains("\"name\":\"Sunrise Bakery\"") && customers.contains("\"pcFirstName\":\"Anil\"")
                && customers.contains("\"city\":\"Hosur\""));
        // Neither customer may be left without a remote id or still dirty.
        assertEquals("0", Provisioned.text(context, "SELECT COUNT(*) FROM customers WHERE remote_id IS NULL OR dirty = 'true'"));
        assertFalse("tracks held back", server.received("tracks").isEmpty());
    }

    /** The server's messages and named locations are stored by the sync and listed on their screens. */
    @Test
    public void messagesAndNamedLocationsOfTheServerAreListed() throws Exception {
        // Provisioning's sync stores the server's messages and named locations. Each screen is
        // checked by the texts it shows.
        provision(KNOWN_DEVICE);
        Activity messages = host.launch(MessagesActivity.class, new Intent(context, MessagesActivity.class));
        assertTrue(DeviceHost.visibleTexts(messages).toString(), DeviceHost.visibleTexts(messages).contains("Team meeting at 5 pm"));
        Activity locations = host.launch(LocationsActivity.class, new Intent(context, LocationsActivity.class));
        assertTrue(DeviceHost.visibleTexts(locations).toString(), DeviceHost.visibleTexts(locations).contains("Synced"));
    }

    /** A special working day without a date and an auto-fill mapping without allowNull are stored with the sync. */
    @Test
    public void aSpecialDayWithoutADateAndAMappingWithoutAllowNullAreStored() throws Exception {
        // Records are added before provisioning so that its first sync receives them: a special
        // day without a date, and a mapping without allowNull, which must be stored as "false".
        server.records("specialWorkingDays").put(new JSONObject().put("id", 1).put("title", "Stock taking")
                .put("workingHours", new JSONArray().put(new JSONObject().put("id", 1).put("startTime", "09:00:00"))));
        server.records("formToWorkAutoFillFieldMappingSpecs").put(new JSONObject().put("formToWorkAutoFillFieldId", 1));
        provision(KNOWN_DEVICE);
        assertEquals("Stock taking", Provisioned.text(context, "SELECT title FROM special_working_days"));
        assertEquals("false", Provisioned.text(context, "SELECT allow_null FROM form_to_work_auto_fill_field_mapping_specs"));
    }

    @Test
    public void aWorkReminderFiresAfterTheSync() throws Exception {
        // work 4011's form has a reminder date (Visit date) ahead, with its Remarks as the remarks
        server.change("forms/data/fields", "fieldId", "3022").put("value", "2030-01-15").put("remoteValue", "2030-01-15");
        provision(KNOWN_DEVICE);
        // The reminder alarm is found by the action "reminderStart" on its saved intent. If
        // several match, the last one wins.
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        Intent reminder = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms())
            if ("reminderStart".equals(org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) reminder = org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent();
        org.junit.Assert.assertNotNull("reminder alarm", reminder);
        // the alarm comes once its date has passed, which the test's wall clock does not reach: its date is moved back
        context.sendBroadcast(new Intent(reminder).putExtra("remiderDate", System.currentTimeMillis() - 1000));
        // settle runs the receiver. Each notification is turned into "title: text" for matching.
        host.settle();
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (android.app.Notification n : org.robolectric.Shadows.shadowOf(notifications).getAllNotifications())
            texts.add(n.extras.getString(android.app.Notification.EXTRA_TITLE) + ": " + n.extras.getString(android.app.Notification.EXTRA_TEXT));
        org.junit.Assert.assertTrue(texts.toString(), texts.contains("Installation: Install display rack"));
    }

    @Test
    public void aJobCheckInReachesTheServerAndLeavesNothingDirty() throws Exception {
        provision(KNOWN_DEVICE);
        // Job 601's local id is read by SQL, and the job screen is opened on it. The tap on the
        // "Check in" label records the check-in.
        String jobId = in.dorsanex.effortplus.Provisioned.text(context, "SELECT _id FROM jobs WHERE remote_id = 601");
        // the job as the jobs list opens it; its "Check in" button
        android.app.Activity job = host.launch(in.dorsanex.effortplus.JobActivity.class, new android.content.Intent(context,
                in.dorsanex.effortplus.JobActivity.class).putExtra("_id", Long.parseLong(jobId)));
        in.dorsanex.effortplus.host.DeviceHost.tap(job, "Check in");

        AppUtils.startSync(context);
        runSync();

        org.json.JSONObject stored = server.records("jobs").getJSONObject(0);
        // The server's first jobs record must be 601, checked in and completed. Locally the job
        // must be completed, with dirty NULL, which IFNULL renders as "null".
        assertEquals("601 true true", stored.get("id") + " " + stored.get("checkedIn") + " " + stored.get("completed"));
        assertEquals("true null", in.dorsanex.effortplus.Provisioned.text(context,
                "SELECT completed || ' ' || IFNULL(dirty, 'null') FROM jobs WHERE remote_id = 601"));
    }

    @Test
    public void aMonthPlanAndARouteAssignedToOneselfGoUpAndTheApprovalComesBack() throws Exception {
        provision(KNOWN_DEVICE);
        // A plan for 01-2031 with status 1 and one day, 2031-01-06, on route plan 91, plus an
        // assigned route 91 with duration 1. The plan and the route are marked dirty.
        MonthPlan plan = new MonthPlan();
        plan.setMonthAndYear("01-2031");
        plan.setStatus(1);
        plan.setDirty(true);
        plan.setModifiedTime(new Date());
        MonthPlanDao.getInstance(context).saveMonthPlan(plan);
        MonthPlanDayDetails day = new MonthPlanDayDetails();
        // The day links to the plan through plan.getId(), which is read after the plan has been
        // saved.
        day.setMonthPlanLocalId(plan.getId());
        day.setDate("2031-01-06");
        day.setType(1);
        day.setRoutePlanId(91);
        MonthPlanDayDao.getInstance(context).save(day);
        AssignedRoute route = new AssignedRoute();
        route.setRoutePlanId(91L);
        route.setRouteName("Central loop");
        route.setDuration(1L);
        route.setDirty(true);
        route.setStartDate(new Date());
        route.setEndDate(new Date());
        AssignedRouteStore.getInstance(context).saveRoute(route, null);

        AppUtils.startSync(context);
        runSync();

        JSONObject storedPlan = server.records("monthPlans").getJSONObject(0);
        assertEquals("01-2031", storedPlan.getString("monthAndYear"));
        JSONObject storedDay = server.records("monthPlanDayWiseDetails").getJSONObject(0);
        assertEquals(91, storedDay.getInt("routePlanId"));
        // The day's monthPlanId on the server must equal the plan's server id.
        assertEquals(storedPlan.getLong("monthPlanId"), storedDay.getLong("monthPlanId"));
        JSONArray routes = server.records("assignedRoutes");
        JSONObject storedRoute = routes.getJSONObject(routes.length() - 1);
        assertEquals(91, storedRoute.getInt("routeId"));
        // Locally the plan is clean and carries that server id, the day has a remote id, and the
        // route carries its server id. dirty and duration concatenate to "false1".
        assertEquals(storedPlan.getString("monthPlanId"), Provisioned.text(context, "SELECT remote_id FROM month_plans WHERE dirty = 'false'"));
        assertEquals("1", Provisioned.text(context, "SELECT COUNT(*) FROM month_plan_day_wise_details WHERE remote_id IS NOT NULL"));
        assertEquals(storedRoute.getString("assignedRouteId"), Provisioned.text(context, "SELECT remote_id FROM assigned_routes WHERE _id = " + route.getId()));
        assertEquals("false1", Provisioned.text(context, "SELECT dirty || duration FROM assigned_routes WHERE _id = " + route.getId()));

        // the manager approves the plan on the server
        server.change("monthPlans", "monthAndYear", "01-2031").put("status", 2);
        // After the server's status is changed to 2, the next sync must bring the status down, and
        // the plan must still have exactly one day.
        AppUtils.startSync(context);
        runSync();
        assertEquals(2, MonthPlanDao.getInstance(context).getStatusByMonthAndYear("01-2031"));
        assertEquals("1", Provisioned.text(context, "SELECT COUNT(*) FROM month_plan_day_wise_details"));
    }

    @Test
    public void aManagerApprovesHerTeamsLeaveAndTheEmployeeSeesItAfterASync() throws Exception {
        provision(KNOWN_DEVICE);
        // A pending leave (status 0) for employee 102 goes up with the first sync.
        LeaveRecord leave = new LeaveRecord();
        leave.setEmployeeId(102L);
        leave.setLeaveTypeId(1L);
        leave.setStatus(0);
        leave.setFromDate(new Date());
        leave.setToDate(new Date());
        leave.setDeleted(false);
        leave.setDirty(true);
        LeaveDao.getInstance(context).saveLeave(leave, null);
        AppUtils.startSync(context);
        runSync();

        // Asha's phone syncs: her team's pending leave comes to her, and her approval goes up
        server.employee("101").put("deviceCode", "358240051111137");
        // The server's employee 101 now carries the code that ashaSyncs sends, so its sync is
        // answered. The pending leave comes down in "leaves".
        JSONObject toAsha = ashaSyncs(new JSONObject());
        JSONObject pending = toAsha.getJSONArray("leaves").getJSONObject(0);
        assertEquals(0, pending.getInt("status"));
        // Employee 101 sends the same leave back with status 1.
        ashaSyncs(new JSONObject().put("leaves", new JSONArray().put(pending.put("status", 1))));

        AppUtils.startSync(context);
        runSync();
        // After this device's next sync, the local leave must carry status 1.
        assertEquals(Integer.valueOf(1), LeaveDao.getInstance(context).getLeave(leave.getId()).getStatus());
    }

    /** A sync request from Asha's phone (employee 101), as the app sends it; the server's answer. */
    private JSONObject ashaSyncs(JSONObject request) throws Exception {
        // POSTs the request JSON to the sync path for employee 101 with its code, and parses the
        // reply as UTF-8 JSON. A non-success HTTP status makes getInputStream throw, which fails
        // the test.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl()
                + "service/sync/compress/101?code=358240051111137").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(request.toString().getBytes("UTF-8"));
        return new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8"));
    }
}
