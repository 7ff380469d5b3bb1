package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Works of a work spec: the list, a work opened, an action recorded for sync, a new work added. */
@RunWith(RobolectricTestRunner.class)
public class WorksTest {
    private final DeviceHost host = new DeviceHost();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Provisioned.device();
        seedWork(context);
    }

    /** The company's work spec and its first work, with the work's form (Remarks: Install display rack). */
    static void seedWork(Context context) throws Exception {
        Provisioned.formSpec(context, 201, "Site Visit Report");
        JSONObject data = Provisioned.company();
        JSONArray fields = new JSONArray().put(new JSONObject().put("fieldId", 3021).put("remoteFormId", 302)
                .put("fieldSpecId", 2014).put("value", "Install display rack").put("remoteValue", "Install display rack"));
        JSONObject form = new JSONObject().put("formId", 302).put("formSpecId", 201).put("filledBy", 101)
                .put("createdTime", "2024-01-14 09:00:00").put("modifiedTime", "2024-01-14 09:00:00").put("deleted", false);
        Provisioned.sync(context, new JSONObject()
                .put("workSpecs", data.getJSONArray("workSpecs"))
                .put("forms", new JSONObject().put("data", new JSONObject().put("added", new JSONArray().put(form)).put("fields", fields)))
                .put("works", new JSONArray().put(data.getJSONArray("works").getJSONObject(0).put("formId", 302))));
    }

    @Test
    public void worksListShowsTheSpecsWorksAndAWorkOpens() {
        // as the home screen's work tile opens it (HomeActivity.viewWork)
        Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
        assertEquals("Installation", ((android.support.v7.app.AppCompatActivity) list).getSupportActionBar().getTitle());
        // groups start collapsed: the date group's header opens it
        list.findViewById(in.dorsanex.effortaeoncredit.R.id.headerActionSpecViewLayout).performClick();
        host.settle();
        clickUp(find(list, "Remarks: Install display rack"));
        host.settle();
        Activity work = host.current();
        assertEquals(WorkActivity.class, work.getClass());
        assertTrue(DeviceHost.visibleTexts(work).toString(), DeviceHost.visibleTexts(work).contains("Remarks: Install display rack"));
    }

    @Test
    public void theWorksOfOneDateGroupStandUnderOneHeader() throws Exception {
        // the invitations closed: three works, 4011 and 4013 made in one second, 4012 in the one before
        JSONObject data = Provisioned.company();
        for (int i = 1; i < 3; i++) data.getJSONArray("works").getJSONObject(i).put("invitationState", 2);
        Provisioned.sync(context, new JSONObject().put("forms", data.getJSONObject("forms")).put("works", data.getJSONArray("works")));
        CacheManager.getInstance(context).getCache().execSql("UPDATE works SET created_time = CASE remote_id WHEN 4012"
                + " THEN '2024-01-14 09:00:00' ELSE '2024-01-14 09:00:01' END");
        Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
        assertEquals(2, groupHeads(list).size());
    }

    @Test
    public void theWorksOfOneActionStandUnderOneHeader() throws Exception {
        // grouped by the last action: by date (and by _id) the three works alternate 4101, none, 4101
        JSONObject data = Provisioned.company();
        for (int i = 1; i < 3; i++) data.getJSONArray("works").getJSONObject(i).put("invitationState", 2);
        Provisioned.sync(context, new JSONObject().put("settings", new JSONObject().put("keyShowWorksListInGroupByAction", "true"))
                .put("forms", data.getJSONObject("forms")).put("works", data.getJSONArray("works")));
        CacheManager.getInstance(context).getCache().execSql("UPDATE works SET previous_action_spec_id = CASE remote_id WHEN 4012"
                + " THEN NULL ELSE 4101 END, created_time = CASE remote_id WHEN 4011 THEN '2024-01-14 09:00:02' WHEN 4012"
                + " THEN '2024-01-14 09:00:01' ELSE '2024-01-14 09:00:00' END");
        Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
        assertEquals(2, groupHeads(list).size());
    }

    @Test
    public void searchFromTheMenuAsksTheServerAndShowsItsWork() throws Exception {
        in.dorsanex.server.StubServer server = new in.dorsanex.server.StubServer(in.dorsanex.server.StubServer.configuredPort()).start();
        server.employee("102").put("effortToken", "token-102");
        // the invitation of work 4012 (Remarks: Install cold shelf) is closed: it is a work now
        server.change("works", "workId", "4012").put("invitationState", 2);
        try {
            Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
            org.robolectric.Shadows.shadowOf(list).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.action_search_works);
            host.settle();
            Activity search = host.current();
            assertEquals(AdvancedWorkSearchActivity.class, search.getClass());
            // the screen's first box is the criteria form's own, no stray one above it
            assertTrue(EntitiesTest.firstInput(search.getWindow().getDecorView())
                    == EntitiesTest.firstInput(search.findViewById(in.dorsanex.effortaeoncredit.R.id.formLinearLayout)));
            // the criteria form's one searchable field: Remarks
            EntitiesTest.firstInput(search.findViewById(in.dorsanex.effortaeoncredit.R.id.formLinearLayout)).setText("cold shelf");
            org.robolectric.Shadows.shadowOf(search).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.action_search);
            host.settle();
            // the automatic search (GET work/search) stores the server's work: the list holds it before "Fetch more from cloud"
            in.dorsanex.effortplus.host.Until.done("the searched work listed", () -> ((android.support.v7.widget.RecyclerView)
                    list.findViewById(in.dorsanex.effortaeoncredit.R.id.worksRecyclerView)).getAdapter().getItemCount() == 2);
            assertEquals("true", Provisioned.text(context, "SELECT cached FROM works WHERE remote_id = 4012"));
            DeviceHost.tap(list, "Fetch more from cloud");
            host.settle();
            list.findViewById(in.dorsanex.effortaeoncredit.R.id.headerActionSpecViewLayout).performClick();
            host.settle();
            assertTrue(DeviceHost.visibleTexts(list).toString(), DeviceHost.visibleTexts(list).contains("Remarks: Install cold shelf"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWorksFormOpenedForViewingWithAFileToFetchStartsItsTransfer() throws Exception {
        // the work waits for the sync, and its form has a picture to download
        String form = Provisioned.text(context, "SELECT _id FROM forms WHERE remote_id = 302");
        CacheManager.getInstance(context).getCache().execSql("UPDATE works SET dirty = 'true'");
        CacheManager.getInstance(context).getCache().execSql("INSERT INTO form_files (local_form_id, field_spec_id, media_id, download_requested)"
                + " VALUES (?, 2014, 9001, 'true')", new Object[]{form});
        Activity view = host.launch(AdvancedWorkSearchActivity.class, new Intent(context, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", 401L).putExtra("_id", Long.parseLong(form)));
        host.settle();
        // the form shows, and the download is tried (no server here: its failures are counted)
        assertEquals(view, host.current());
        assertTrue(Integer.parseInt(Provisioned.text(context, "SELECT media_download_failure_count FROM form_files")) > 0);
    }

    /** The works list opens the search with form spec 0 when the spec's form is withdrawn: Edit there stays on the screen. */
    @Test
    public void editOnTheSearchOfAWorkSpecWithoutItsFormStaysOpen() {
        Activity search = host.launch(AdvancedWorkSearchActivity.class, new Intent(context, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", 401L).putExtra("form_spec_id", 0L));
        org.robolectric.Shadows.shadowOf(search).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.editForm);
        host.settle();
        assertEquals(search, host.current());
    }

    /** The search form's record loads off the screen's thread: a task run before the load (held until the screen answers) holds no screen. */
    @Test
    public void theSearchFormLoadsItsRecordWithoutHoldingTheScreen() throws Exception {
        java.util.concurrent.CountDownLatch open = new java.util.concurrent.CountDownLatch(1), ahead = new java.util.concurrent.CountDownLatch(1),
                screenFree = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean held = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> awaitQuietly(open, 60));
        org.robolectric.Robolectric.buildActivity(AdvancedWorkSearchActivity.class, new Intent(context, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", 401L).putExtra("form_spec_id", 201L)).setup(); // its details step waits behind the first task
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> { ahead.countDown(); held.set(!awaitQuietly(screenFree, 5)); });
        open.countDown();
        ahead.await(); // the details step is done, its end posted to the screen
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        screenFree.countDown();
        host.settle();
        assertTrue("the screen waited for the record load", !held.get());
    }

    private static boolean awaitQuietly(java.util.concurrent.CountDownLatch latch, int seconds) {
        try {
            return latch.await(seconds, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** A large picture of the work's form waits for its upload request: leaving the form ends the thread that refreshes it. */
    @Test
    public void leavingAWorksFormWithAnUploadWaitingEndsItsRefreshThread() throws Exception {
        String form = Provisioned.text(context, "SELECT _id FROM forms WHERE remote_id = 302");
        CacheManager.getInstance(context).getCache().execSql("UPDATE works SET dirty = 'true'");
        CacheManager.getInstance(context).getCache().execSql("INSERT INTO form_files (local_form_id, field_spec_id, local_media_path, file_edit_finalized, file_size)"
                + " VALUES (?, 2014, 'rack.jpg', 'true', 700000)", new Object[]{form});
        Activity view = host.launch(AdvancedWorkSearchActivity.class, new Intent(context, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", 401L).putExtra("_id", Long.parseLong(form)));
        Thread refresh = org.robolectric.util.ReflectionHelpers.getField(view, "backgroundTask");
        assertTrue(refresh.isAlive());
        view.finish();
        host.settle();
        refresh.join(5000);
        assertTrue("the refresh thread outlived its screen", !refresh.isAlive());
    }

    /** The works search screen turned with the device: it stays the Installation search, with its menu. */
    @Test
    public void theSearchScreenTurnedKeepsItsWorkSpec() {
        org.robolectric.android.controller.ActivityController<AdvancedWorkSearchActivity> search = org.robolectric.Robolectric.buildActivity(AdvancedWorkSearchActivity.class,
                new Intent(context, AdvancedWorkSearchActivity.class).putExtra("work_spec_id", 401L).putExtra("form_spec_id", 201L)).setup();
        host.settle();
        search.recreate();
        host.settle();
        assertEquals("Installation", search.get().getSupportActionBar().getTitle());
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(search.get());
        search.get().onCreateOptionsMenu(menu); // as the toolbar builds its menu
        assertTrue(menu.findItem(in.dorsanex.effortaeoncredit.R.id.regularSearch).isChecked());
    }

    /** Quantity searchable, nothing depends on it; a visibility rule depends on Remarks: leaving Remarks after Quantity refreshes the form. */
    @Test
    public void leavingAFieldOthersDependOnAfterOneWithoutRefreshesTheSearchForm() throws Exception {
        CacheManager.getInstance(context).getCache().execSql("UPDATE field_specs SET searchable_field = 'true' WHERE _id = 2011");
        CacheManager.getInstance(context).getCache().execSql("INSERT INTO visibility_criterias "
                + "(field_spec_id, field_type, form_spec_id, target_field_expression) VALUES (9999, 2, 201, 'F4')");
        Activity search = host.launch(AdvancedWorkSearchActivity.class, new Intent(context, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", 401L).putExtra("form_spec_id", 201L));
        java.util.List<View> fields = search.findViewById(in.dorsanex.effortaeoncredit.R.id.formLinearLayout).getFocusables(View.FOCUS_FORWARD);
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size(); // the screen's own loading
        for (int i : new int[]{0, 1, 0}) { // Quantity, Remarks, Quantity
            fields.get(i).requestFocus();
            host.settle();
        }
        int refreshes = 0;
        java.util.List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (android.app.Dialog dialog : dialogs.subList(shown, dialogs.size())) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && search.getString(in.dorsanex.effortaeoncredit.R.string.loading).contentEquals(message.getText())) refreshes++;
        }
        assertEquals(1, refreshes);
    }

    @Test
    public void theStartOfAWorkWithNoStatusYetLeavesTheListOpen() {
        in.dorsanex.effortplus.dao.SettingsCache.getInstance(context).setString("enableWorkCardEnhancement", "true");
        Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
        list.findViewById(in.dorsanex.effortaeoncredit.R.id.headerActionSpecViewLayout).performClick();
        host.settle();
        clickUp(list.findViewById(in.dorsanex.effortaeoncredit.R.id.startActionTextView));
        host.settle();
        assertEquals(list, host.current());
    }

    @Test
    public void workCheckInSwitchTogglesFromTheRow() {
        in.dorsanex.effortplus.dao.SettingsCache settings = in.dorsanex.effortplus.dao.SettingsCache.getInstance(context);
        settings.setString("enableWorkCardEnhancement", "true");
        settings.setString("enableWorkCheckIn", "true");
        // the device has a GPS fix
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(fix);
        Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
        list.findViewById(in.dorsanex.effortaeoncredit.R.id.headerActionSpecViewLayout).performClick();
        host.settle();
        clickUp(find(list, "Check in"));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        String workId = settings.getString("checkInWork");
        assertTrue(workId, workId != null && !workId.isEmpty());
        android.support.v7.widget.SwitchCompat checkIn = list.findViewById(in.dorsanex.effortaeoncredit.R.id.workCheckInCheckOutButton);
        assertTrue(checkIn.isChecked());
        // the check-in record goes up with the fix
        assertEquals("12.9716 77.5946", Provisioned.text(context, "SELECT work_check_in_lat || ' ' || work_check_in_long FROM work_check_in_check_out_locations"));
        // the fix moves, and the check-out from the row goes up with it
        android.location.Location moved = new android.location.Location(fix);
        moved.setLatitude(12.98);
        moved.setLongitude(77.6);
        moved.setTime(fix.getTime() + 60000);
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(moved);
        clickUp(find(list, "Check in"));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("12.98 77.6", Provisioned.text(context, "SELECT work_check_out_lat || ' ' || work_check_out_long FROM work_check_in_check_out_locations"));
    }

    @Test
    public void theWorkSpecsHomeTileOpensItsWorks() throws Exception {
        // the spec is visible from the sync; the tile counts its open works over the works view
        Provisioned.sync(context, new JSONObject().put("homeScreenIcons", new JSONArray().put(new JSONObject().put("id", 7).put("itemId", "401")
                .put("itemLabel", "Installation").put("itemType", 4).put("displayOrder", 1).put("visibility", true).put("appId", 5)
                .put("subMenuEnabled", false).put("defaultAction", "2"))));
        Activity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        clickUp(find(home, "Installation"));
        host.settle();
        assertEquals(WorksActivity.class, host.current().getClass());
    }

    @Test
    public void workInvitationsListTheirWorksAndOneIsAcceptedAndOneRejected() throws Exception {
        JSONObject data = Provisioned.company();
        Provisioned.sync(context, new JSONObject().put("forms", data.getJSONObject("forms")).put("works", data.getJSONArray("works")));
        Activity invitations = host.launch(WorkAndActionInvitationsActivity.class, new Intent(context, WorkAndActionInvitationsActivity.class));
        java.util.List<String> texts = DeviceHost.visibleTexts(invitations);
        // both invitations on one screen
        assertTrue(texts.toString(), texts.contains("Install cold shelf") && texts.contains("Install signage") && texts.contains("Installation"));
        DeviceHost.tap(invitations, "Accept");
        host.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(in.dorsanex.effortaeoncredit.R.id.okButton).performClick();
        host.settle();
        DeviceHost.tap(invitations, "Reject");
        host.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(in.dorsanex.effortaeoncredit.R.id.okButton).performClick();
        host.settle();
        assertEquals("4012 1 true, 4013 -1 true", Provisioned.text(context,
                "SELECT group_concat(remote_id || ' ' || accepted || ' ' || dirty, ', ') FROM (SELECT * FROM works WHERE remote_id IN (4012, 4013) ORDER BY remote_id)"));
        // the answers go up with the sync: the server closes both invitations, and the accepted one comes back as a work
        in.dorsanex.server.StubServer server = new in.dorsanex.server.StubServer(in.dorsanex.server.StubServer.configuredPort()).start();
        server.employee("102").put("effortToken", "token-102");
        try {
            WorksTest.syncAndWait(host, context);
            host.settle();
            StringBuilder answers = new StringBuilder();
            for (int i = 0; i < server.records("works").length(); i++) {
                JSONObject w = server.records("works").getJSONObject(i);
                if (w.optInt("workId") == 4012 || w.optInt("workId") == 4013)
                    answers.append(w.optInt("workId")).append(' ').append(w.optInt("invitationState")).append(' ').append(w.optInt("invitationAccept")).append(';');
            }
            assertEquals("4012 2 1;4013 2 -1;", answers.toString());
        } finally {
            server.stop();
        }
        // no invitation is pending any more (home's line and the Invitations tile count)
        assertEquals(0, in.dorsanex.effortplus.dao.WorksDao.getInstance(context).countPendingInvitations());
        // the works list holds the accepted work, not the rejected invitation
        Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
        for (View head : groupHeads(list)) head.performClick();
        host.settle();
        String works = DeviceHost.visibleTexts(list).toString();
        assertTrue(works, works.contains("cold shelf") && !works.contains("signage"));
    }

    @Test
    public void aWorkReminderIsSetOnlyWhileItsDateIsAhead() throws Exception {
        in.dorsanex.server.StubServer server = new in.dorsanex.server.StubServer(in.dorsanex.server.StubServer.configuredPort()).start();
        server.employee("102").put("effortToken", "token-102");
        try {
            // the sync brings work 4011's Visit date, a reminder date: 15 Jan 2024 has passed, no reminder is set
            syncAndWait(host, context);
            assertEquals("[]", reminders().toString());
            // the date moved ahead on the server: its reminder is set at that date
            String set = "[Install display rack " + AppUtils.parseDate("2030-01-15").getTime() + "]";
            assertEquals(set, visitDateSynced(server, "2030-01-15"));
            // the date moved back into the past: the reminder set for it is cancelled
            assertEquals("[]", visitDateSynced(server, "2024-02-01"));
            // set again, then the date is today's: the alarm set for another day is cancelled (one set for today would stay)
            visitDateSynced(server, "2030-01-15");
            assertEquals("[]", visitDateSynced(server, AppUtils.formatDate(new java.util.Date())));
            // the date cleared: the reminder set for it is cancelled
            assertEquals("[]", visitDateSynced(server, ""));
        } finally {
            server.stop();
        }
    }

    /** A work the company deleted leaves the device with the locations of its two action histories. */
    @Test
    public void aDeletedWorkTakesItsHistoriesLocationsAlong() throws Exception {
        Provisioned.sync(context, new JSONObject().put("workStatusHistories", new JSONArray()
                .put(new JSONObject().put("workStatusHistoryId", 51).put("workId", 4011))
                .put(new JSONObject().put("workStatusHistoryId", 52).put("workId", 4011))));
        // each history's location as captured with its action (purpose 13)
        CacheManager.getInstance(context).getCache().execSql("INSERT INTO locations (purpose, for_id) SELECT 13, _id FROM work_status_histories");
        // the company deleted the work, as a sync stores it; the sync then clears deleted works
        CacheManager.getInstance(context).getCache().execSql("UPDATE works SET deleted = 'true'");
        in.dorsanex.effortplus.dao.WorksDao.getInstance(context).deleteDeletedWorks("Deleting works which are deleted from web");
        assertEquals("0 0", Provisioned.text(context, "SELECT (SELECT COUNT(*) FROM works) || ' ' || (SELECT COUNT(*) FROM locations)"));
    }

    /** A history from the server names the work check-in by its server id: the device keeps it by the check-in's own id. */
    @Test
    public void aHistoryKeepsTheWorkCheckInItNamesByServerId() throws Exception {
        CacheManager.getInstance(context).getCache().execSql("INSERT INTO work_check_in_check_out_locations (remote_id, work_id) VALUES (9001, 1)");
        Provisioned.sync(context, new JSONObject().put("workStatusHistories", new JSONArray()
                .put(new JSONObject().put("workStatusHistoryId", 51).put("workId", 4011).put("workCheckInId", 9001))));
        assertEquals("1 1", Provisioned.text(context, "SELECT (SELECT _id FROM work_check_in_check_out_locations WHERE remote_id = 9001)"
                + " || ' ' || work_checkin_id FROM work_status_histories WHERE remote_id = 51"));
    }

    /** The company sets work 4011's Visit date; the device syncs: its work reminders then. */
    private String visitDateSynced(in.dorsanex.server.StubServer server, String date) throws Exception {
        server.change("forms/data/fields", "fieldId", "3022").put("value", date).put("remoteValue", date);
        server.change("forms/data/added", "formId", "302");
        syncAndWait(host, context);
        return reminders().toString();
    }

    /** The work reminders (reminderStart) the app has set: remarks and time. */
    private java.util.List<String> reminders() {
        java.util.List<String> set = new java.util.ArrayList<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : org.robolectric.Shadows.shadowOf(context.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            Intent saved = org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent();
            if ("reminderStart".equals(saved.getAction())) set.add(saved.getStringExtra("remarks") + " " + alarm.triggerAtTime);
        }
        return set;
    }

    /** The headers (each a group's first row) the works list shows. */
    private static java.util.List<View> groupHeads(Activity list) {
        android.view.ViewGroup rows = list.findViewById(in.dorsanex.effortaeoncredit.R.id.worksRecyclerView);
        java.util.List<View> heads = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(in.dorsanex.effortaeoncredit.R.id.headerTextView).getVisibility() == View.VISIBLE)
                heads.add(rows.getChildAt(i).findViewById(in.dorsanex.effortaeoncredit.R.id.headerActionSpecViewLayout));
        return heads;
    }

    static TextView find(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        assertTrue(text + " not in " + DeviceHost.visibleTexts(activity), found != null);
        return found;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = find(group.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the row holding the view: the nearest clickable view above it. */
    static void clickUp(View view) {
        View v = view;
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertTrue("nothing to tap", v != null);
        v.performClick();
    }

    /** Starts the app's sync and waits for its thread. */
    static void syncAndWait(DeviceHost host, Context context) throws Exception {
        SyncService.syncEnabled = true;
        AppUtils.startSync(context);
        host.settle();
        in.dorsanex.effortplus.sync.ServerTestSupport.joinThreads("SyncServiceThread");
    }
}
