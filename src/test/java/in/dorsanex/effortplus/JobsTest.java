/*
 * Exercises the employee's jobs from the company's sync data across several screens: the jobs list
 * and a job opened from it, a temporary job form on a route, creation times kept on resync, agenda
 * and calendar, the home tile badge and dashboard counts, stored and new filters, and follow-up
 * jobs. Each test provisions its own device with Provisioned.device() and syncs only the parts of
 * Provisioned.company() it needs. Provisioned.text then reads single values straight from the
 * database to check what was stored.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The employee's jobs from the company's sync: the list, and a job opened from it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A single host per test, so current() follows whatever screen the last click or launch
     * opened.
     */
    private final DeviceHost host = new DeviceHost();

    @Test
    public void jobsListShowsTheAssignedJobsAndAJobOpens() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        // Customers are synced with the jobs, so the job screen below can show the customer name.
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers")).put("jobs", data.getJSONArray("jobs")));
        // job 601's type as the sync database brings it (syncDatabase.job_types)
        CacheManager.getInstance(context).getCache().execSql("INSERT INTO job_types (_id, name, checked) VALUES (?, ?, ?)", new Object[]{1, "Stock check", "true"});

        // as the home screen's jobs tile opens it (HomeActivity.viewJobs)
        Activity list = host.launch(JobsActivity.class, new Intent(context, JobsActivity.class));
        // Looks up the second job in the list, then opens "Monthly stock check" with a click-up on
        // its view.
        WorksTest.find(list, "Collect payment");
        WorksTest.clickUp(WorksTest.find(list, "Monthly stock check"));
        host.settle();
        Activity job = host.current();
        assertEquals(JobActivity.class, job.getClass());
        String texts = DeviceHost.visibleTexts(job).toString();
        // Title, customer and job type are checked together, with the full text list as the
        // failure message.
        assertTrue(texts, texts.contains("Monthly stock check") && texts.contains("Green Leaf Stores") && texts.contains("Type: Stock check"));
    }

    @Test
    public void aTemporaryJobsFormOnARouteOpensEmpty() throws Exception {
        Context context = Provisioned.device();
        Provisioned.formSpec(context, 201, "Site Visit Report");
        JSONObject data = Provisioned.company();
        // Only the forms part is synced. It holds the stored form with server id 301 that the
        // route refers to.
        Provisioned.sync(context, new JSONObject().put("forms", data.getJSONObject("forms")));
        // a stored form (server id 301) whose local id is the route's
        long route = Long.parseLong(Provisioned.text(context, "SELECT _id FROM forms WHERE remote_id = 301"));
        // The last argument passes that local id as the route. The launch must still produce a new
        // form in EDIT mode for stage filling, not reopen the stored one.
        Activity form = host.launch(AdvancedFormActivity.class, AdvancedFormActivity.createTemporaryJobFormIntent(context, 201,
                FormHost.FormMode.EDIT, FormHost.FormSource.FILL_JOB_STAGE, 0, null, true, null, false, route));
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        host.settle();
        // a new form, not the stored one: no server id under its title
        android.support.v7.app.ActionBar bar = ((android.support.v7.app.AppCompatActivity) form).getSupportActionBar();
        // Concatenating a null subtitle yields the text "null". The expected "Site Visit Report
        // null" therefore means the title is the form name and there is no subtitle.
        assertEquals("Site Visit Report null", bar.getTitle() + " " + bar.getSubtitle());
    }

    @Test
    public void aJobSyncedAgainKeepsItsCreationTime() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        Provisioned.sync(context, new JSONObject().put("jobs", data.getJSONArray("jobs")));
        // Overwrites every job's local creation time with a fixed value, so the second sync can be
        // seen keeping or replacing it.
        CacheManager.getInstance(context).getCache().execSql("UPDATE jobs SET local_creation_time = '2024-01-10 00:00:00'");
        Provisioned.sync(context, new JSONObject().put("jobs", data.getJSONArray("jobs")));
        // Job 601 must still carry the overwritten time after syncing the same jobs again.
        assertEquals("2024-01-10 00:00:00", Provisioned.text(context, "SELECT local_creation_time FROM jobs WHERE remote_id = 601"));
    }

    @Test
    public void aServerJobOfTodayIsOnTheAgendaAndTheCalendar() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        // job 601 as the server sends it, for the coming hour
        long now = System.currentTimeMillis();
        // Job 601 gets a window from now to 3600000 ms (one hour) later, formatted as the server
        // sends dates.
        JSONObject job = data.getJSONArray("jobs").getJSONObject(0)
                .put("startTime", in.dorsanex.common.DateUtils2.formatDate(new java.util.Date(now)))
                .put("endTime", in.dorsanex.common.DateUtils2.formatDate(new java.util.Date(now + 3600000L)));
        // Only this one job is synced, alongside the customers.
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers")).put("jobs", new org.json.JSONArray().put(job)));
        Activity agenda = host.launch(AgendaActivity.class, new Intent(context, AgendaActivity.class));
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        host.settle();
        assertTrue(DeviceHost.visibleTexts(agenda).toString(), DeviceHost.visibleTexts(agenda).contains("Monthly stock check"));
        // The same synced job must appear on the calendar screen as well as the agenda.
        Activity calendar = host.launch(CalendarActivity.class, new Intent(context, CalendarActivity.class));
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        host.settle();
        assertTrue(DeviceHost.visibleTexts(calendar).toString(), DeviceHost.visibleTexts(calendar).contains("Monthly stock check"));
    }

    @Test
    public void theHomeJobsTileAndTheDashboardsCountsTakeTheServersJobs() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        // as the server sends them, without completed or rejected: 601 running now, 602 overdue since 2024
        long now = System.currentTimeMillis();
        // Job 601 runs from 600000 ms (ten minutes) ago to one hour ahead, so it is in progress
        // now. Job 602 keeps its past dates and counts as overdue.
        data.getJSONArray("jobs").getJSONObject(0)
                .put("startTime", in.dorsanex.common.DateUtils2.formatDate(new java.util.Date(now - 600000L)))
                .put("endTime", in.dorsanex.common.DateUtils2.formatDate(new java.util.Date(now + 3600000L)));
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers")).put("jobs", data.getJSONArray("jobs"))
                .put("homeScreenIcons", data.getJSONArray("homeScreenIcons")));
        Activity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        android.view.View tile = WorksTest.find(home, "Jobs");
        while (tile.findViewById(in.dorsanex.effortaeoncredit.R.id.badgeCount) == null) tile = (android.view.View) tile.getParent();
        assertEquals(android.view.View.VISIBLE, tile.findViewById(in.dorsanex.effortaeoncredit.R.id.badgeLayout).getVisibility());
        // Badge "2" counts both open jobs, the running one and the overdue one.
        assertEquals("2", ((android.widget.TextView) tile.findViewById(in.dorsanex.effortaeoncredit.R.id.badgeCount)).getText().toString());

        // the dashboard's Jobs card counts 602 pending (overdue) and 601 in progress
        Activity dashboard = host.launch(MyEffortActivity.class, new Intent(context, MyEffortActivity.class));
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        java.util.List<String> texts = DeviceHost.visibleTexts(dashboard);
        // The last "Rejected" label anchors the Jobs card. The four texts after it are its counts,
        // expected as 1, 0, 1, 0.
        int rejected = texts.lastIndexOf("Rejected");
        assertEquals(texts.toString(), java.util.Arrays.asList("1", "0", "1", "0"), texts.subList(rejected + 1, rejected + 5));
    }

    @Test
    public void aFilterStoredEarlierNarrowsTheListWhenItOpens() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers")).put("jobs", data.getJSONArray("jobs")));
        // "High" unchecked on the filter screen on an earlier visit
        in.dorsanex.effortplus.dao.SettingsCache.getInstance(context).setString("showHighPriorityJobs", "false");
        String texts = DeviceHost.visibleTexts(host.launch(JobsActivity.class, new Intent(context, JobsActivity.class))).toString();
        // With high priority hidden, only "Collect payment" is expected to drop out of the list.
        assertTrue(texts, texts.contains("Monthly stock check") && !texts.contains("Collect payment"));
    }

    @Test
    public void aFilterNarrowsTheListAndAFollowUpJobIsSaved() throws Exception {
        Context context = Provisioned.device();
        JSONObject data = Provisioned.company();
        Provisioned.sync(context, new JSONObject().put("customers", data.getJSONArray("customers")).put("jobs", data.getJSONArray("jobs")));
        JobsActivity list = host.launch(JobsActivity.class, new Intent(context, JobsActivity.class));
        // the filter screen stores "High" unchecked as its priority dialog does, then is done
        org.robolectric.Shadows.shadowOf(list).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.action_filter_jobs);
        host.settle();
        Activity filter = host.current();
        in.dorsanex.effortplus.dao.SettingsCache.getInstance(context).setString("showHighPriorityJobs", "false");
        // This menu item ends the filter screen, sending the list back to reload.
        org.robolectric.Shadows.shadowOf(filter).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.selectedTagKeys);
        // Settle, wait for background tasks, then settle again. The reload's results are posted
        // back to the main thread only after its task finishes.
        host.settle();
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        host.settle();
        String texts = DeviceHost.visibleTexts(list).toString();
        // filtered, the list offers older jobs from the server (service/visit/search)
        assertTrue(texts, texts.contains("Monthly stock check") && !texts.contains("Collect payment") && texts.contains("Fetch more jobs from cloud"));

        // Add (JobsActivity starts the job screen with _id 0), then "Cancel followup job": nothing is left of it
        host.launch(JobActivity.class, new Intent(context, JobActivity.class).putExtra("_id", 0L));
        Activity followUp = host.current();
        ((android.widget.EditText) followUp.findViewById(in.dorsanex.effortaeoncredit.R.id.descriptionEditText)).setText("Cancelled one");
        followUp.findViewById(in.dorsanex.effortaeoncredit.R.id.cancelFollowupJobButton).performClick();
        host.settle();
        // Jobs without a remote_id exist only locally. A count of 0 shows that cancelling stored
        // nothing.
        assertEquals("0", Provisioned.text(context, "SELECT COUNT(*) FROM jobs WHERE remote_id IS NULL"));
        // Add again: the follow-up job screen's job comes back to it and is stored
        host.launch(JobActivity.class, new Intent(context, JobActivity.class).putExtra("_id", 0L));
        followUp = host.current();
        ((android.widget.EditText) followUp.findViewById(in.dorsanex.effortaeoncredit.R.id.descriptionEditText)).setText("Recheck the cold room");
        followUp.findViewById(in.dorsanex.effortaeoncredit.R.id.createFollowupJobButton).performClick();
        host.settle();
        // The expected text shows a single local job with the typed description, temporary false
        // and dirty true, all joined by SQLite's || operator.
        assertEquals("Recheck the cold room false true", Provisioned.text(context,
                "SELECT description || ' ' || temporary || ' ' || dirty FROM jobs WHERE remote_id IS NULL"));
    }
}
