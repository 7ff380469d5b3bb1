package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.model.Form;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest extends ServerTestSupport {

    @Test
    public void dirtyFormIsUploadedAndMarkedSynced() throws Exception {
        provision(KNOWN_DEVICE);
        assertEquals("102", settings().getString("employeeId"));
        assertNotNull("settings of the first sync", settings().getString("remoteSyncTime"));
        assertEquals("300000", settings().getString("trackFrequency"));
        int before = server.records("forms/data/added").length();

        Form form = new Form();
        form.setFormSpecId(201L);
        form.setTemporary(false);
        form.setDraft(false);
        form.setDirty(true);
        FormDao.getInstance(context).saveForm(form, false, null);
        Long localId = form.getLocalId();

        AppUtils.startSync(context);
        runSync();

        JSONArray stored = server.records("forms/data/added");
        assertEquals(before + 1, stored.length());
        assertEquals(201L, stored.getJSONObject(stored.length() - 1).getLong("formSpecId"));
        Form synced = FormDao.getInstance(context).getFormForLocalId(localId);
        assertEquals(stored.getJSONObject(stored.length() - 1).getLong("formId"), (long) synced.getRemoteId());
        assertFalse(Boolean.TRUE.equals(synced.getDirty()));
        assertEquals(null, lastCode("in.dorsanex.effortplus.SYNC_DONE"));
    }

    @Test
    public void aWorkReminderFiresAfterTheSync() throws Exception {
        provision(KNOWN_DEVICE);
        // work 4011's form has a reminder date (Visit date) with its Remarks as the remarks
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        android.app.PendingIntent reminder = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms())
            if ("reminderStart".equals(org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) reminder = alarm.operation;
        org.junit.Assert.assertNotNull("reminder alarm", reminder);
        reminder.send();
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
        String jobId = in.dorsanex.effortplus.Provisioned.text(context, "SELECT _id FROM jobs WHERE remote_id = 601");
        // the job as the jobs list opens it; its "Check in" button
        android.app.Activity job = host.launch(in.dorsanex.effortplus.JobActivity.class, new android.content.Intent(context,
                in.dorsanex.effortplus.JobActivity.class).putExtra("_id", Long.parseLong(jobId)));
        in.dorsanex.effortplus.host.DeviceHost.tap(job, "Check in");

        AppUtils.startSync(context);
        runSync();

        org.json.JSONObject stored = server.records("jobs").getJSONObject(0);
        assertEquals("601 true true", stored.get("id") + " " + stored.get("checkedIn") + " " + stored.get("completed"));
        assertEquals("true null", in.dorsanex.effortplus.Provisioned.text(context,
                "SELECT completed || ' ' || IFNULL(dirty, 'null') FROM jobs WHERE remote_id = 601"));
    }
}
