/*
 * Drives the leave screens under Robolectric on a provisioned device whose company leave statuses
 * and types are synced before each test. The tests apply for and cancel a leave through
 * LeaveActivity and LeavesActivity, approve a synced team leave as another employee, read the used
 * and remaining quota per type on LeaveTypesActivity, and measure partial spans with
 * LeaveDao.getDateDiff. Leaves are checked in two ways: through the DAO's unsynced and dirty
 * queries, which hold what the next sync sends, and on screen through the visible texts.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.LeaveDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.LeaveRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Leaves: applied for (a missing date refused), listed with their status, and approved by a manager. */
@RunWith(RobolectricTestRunner.class)
public class LeavesTest {
    /**
     * A timestamp later than any row these tests create, given as the time argument of the DAO's
     * unsynced and dirty leave queries.
     */
    private static final String LATER = "9999-12-31 23:59:59";
    /**
     * Launches and settles activities; JUnit builds a new test instance for each test, so each
     * test gets its own host.
     */
    private final DeviceHost host = new DeviceHost();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Only statuses and types are synced here, so the status labels and the type spinner have
        // company data to show; tests that need leaves or quota mappings sync them themselves.
        context = Provisioned.device();
        Provisioned.sync(context, new JSONObject().put("leaveStatus", Provisioned.company().getJSONArray("leaveStatus"))
                .put("leaveTypes", Provisioned.company().getJSONArray("leaveTypes")));
    }

    @Test
    public void aLeaveIsAppliedForOnlyWithItsDatesAndListedAsPending() {
        // as the home screen's add-leave action opens it (HomeActivity.openAddLeave)
        Activity form = host.launch(LeaveActivity.class, new Intent(context, LeaveActivity.class).putExtra("_id", 0L));
        // Pressing apply before any date is chosen must show the from-date toast and leave the
        // form open.
        form.findViewById(R.id.applyLeaveButton).performClick();
        assertEquals(context.getString(R.string.leave_from_date_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // The picker counts months from zero, so month 2 is the third month; the to-date is the
        // day after the from-date.
        pick(form, R.id.fromDateButton, 2025, 2, 10);
        pick(form, R.id.toDateButton, 2025, 2, 11);
        ((Spinner) form.findViewById(R.id.leaveTypeSpinner)).setSelection(1); // the company's second type, "Sick leave"
        form.findViewById(R.id.applyLeaveButton).performClick();
        // A finishing form means the leave was accepted and saved locally.
        assertTrue(form.isFinishing());
        // what the next sync uploads
        LeaveRecord leave = LeaveDao.getInstance(context).getUnsyncedLeaves(LATER).get(0);
        // The saved leave belongs to the provisioned employee 102 and carries status 0, which the
        // list then shows as Pending, and type id 2 for spinner position 1.
        assertEquals(Long.valueOf(102), leave.getEmployeeId());
        assertEquals(Integer.valueOf(0), leave.getStatus());
        assertEquals(Long.valueOf(2), leave.getLeaveTypeId());

        // as the home screen's leaves tile opens it (HomeActivity.openLeavesList): on the own leaves
        Activity list = host.launch(LeavesActivity.class, new Intent(context, LeavesActivity.class)
                .putExtra("fromDashboard", true).putExtra("TAB", 1));
        // TAB 1 with fromDashboard opens the list on the employee's own leaves, where the new
        // leave appears with its status and type names resolved from the synced data.
        WorksTest.find(list, "Pending");
        WorksTest.find(list, "Type: Sick leave");

        // cancelled from its own screen, it is listed as cancelled
        Activity view = host.launch(LeaveActivity.class, new Intent(context, LeaveActivity.class).putExtra("_id", leave.getLocalId()));
        // A fresh list is launched after cancelling so its texts reflect the cancelled row.
        view.findViewById(R.id.cancelLeaveButton).performClick();
        list = host.launch(LeavesActivity.class, new Intent(context, LeavesActivity.class)
                .putExtra("fromDashboard", true).putExtra("TAB", 1));
        WorksTest.find(list, "Leave cancelled");
        assertFalse(DeviceHost.visibleTexts(list).contains("Pending"));
    }

    @Test
    public void aManagerApprovesAPendingLeaveOfTheTeam() throws Exception {
        // The signed-in employee becomes 101, so the leave of employee 102 synced next belongs to
        // someone else and is seen from the approver's side.
        SettingsCache.getInstance(context).setString("employeeId", "101");
        Provisioned.sync(context, new JSONObject().put("leaves", new JSONArray().put(new JSONObject().put("id", 77)
                .put("employeeId", 102).put("fromDate", "2025-03-10 00:00:00").put("toDate", "2025-03-11 23:59:59").put("status", 0))));
        // The synced leave is looked up by its server id 77 so it can be opened by its local id.
        LeaveRecord pending = LeaveDao.getInstance(context).getLeaveByRemoteId(77);

        Activity view = host.launch(LeaveActivity.class, new Intent(context, LeaveActivity.class).putExtra("_id", pending.getLocalId()));
        WorksTest.find(view, "Status: Pending");
        // Approving changes the existing synced row: the dirty row keeps remote id 77 and its
        // status goes from 0 to 1.
        view.findViewById(R.id.approveLeaveButton).performClick();
        LeaveRecord approved = LeaveDao.getInstance(context).getDirtyLeaves(LATER).get(0);
        assertEquals(Long.valueOf(77), approved.getRemoteId());
        assertEquals(Integer.valueOf(1), approved.getStatus());
    }

    @Test
    public void theQuotaScreenShowsWhatIsLeftOfEachType() throws Exception {
        // The leave dates are built on the current year, so they stay within the year the clock
        // shows whenever the test runs.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        // Leave 71 is a two-day leave of type 1 and leave 72 a one-day leave of type 2, both
        // approved for employee 102 and synced together with the company's quota mappings.
        Provisioned.sync(context, new JSONObject().put("leaveQuotaMappings", Provisioned.company().getJSONArray("leaveQuotaMappings"))
                .put("leaves", new JSONArray().put(leave(71, 1, year + "-02-10", year + "-02-11")).put(leave(72, 2, year + "-03-05", year + "-03-05"))));
        // Viewing employee 102's leaves makes the quota screen count those two leaves as used.
        SettingsCache.getInstance(context).setString("employeeUnderId", "102");

        Activity list = host.launch(LeavesActivity.class, new Intent(context, LeavesActivity.class)
                .putExtra("fromDashboard", true).putExtra("TAB", 1));
        // The menu item opens the quota screen, which host.current returns once the host has
        // settled.
        shadowOf(list).clickMenuItem(R.id.viewLeaveQuota);
        host.settle();
        Activity quota = host.current();
        assertEquals(LeaveTypesActivity.class, quota.getClass());
        // Each row reads type, quota, used, left: Casual has 12 with two days used, leaving 10;
        // Sick has 8 with one day used, leaving 7.
        assertEquals("[Casual leave, 12.0, 2.0, 10.0]", row(quota, 0));
        assertEquals("[Sick leave, 8.0, 1.0, 7.0]", row(quota, 1));

        // the Leave quota button under the list opens the same quota
        quota.finish();
        // The first quota screen is finished first, so host.current afterwards returns the one the
        // button opens.
        DeviceHost.tap(list, "Leave quota");
        host.settle();
        quota = host.current();
        assertEquals(LeaveTypesActivity.class, quota.getClass());
        assertEquals("[Casual leave, 12.0, 2.0, 10.0]", row(quota, 0));

        // Asha's own quota, with none used: a row for each type from the server too
        quota.finish();
        // With the signed-in employee switched to 101, the two leaves of 102 are not counted, so
        // each type shows its full quota as left: 12 minus 0 and 8 minus 0.
        SettingsCache.getInstance(context).setString("employeeId", "101");
        DeviceHost.tap(list, "Leave quota");
        host.settle();
        quota = host.current();
        assertEquals("[Casual leave, 12.0, 0.0, 12.0]", row(quota, 0));
        assertEquals("[Sick leave, 8.0, 0.0, 8.0]", row(quota, 1));
    }

    @Test
    public void aHalfDayAtOneEndMeasuresTheLeaveToTheGivenDateAtThatEnd() throws Exception {
        // Leave 78 spans five whole days, from midnight of the first day to the last second of the
        // fifth.
        Provisioned.sync(context, new JSONObject().put("leaves", new JSONArray().put(leave(78, 1, "2025-03-10", "2025-03-14"))));
        LeaveDao leaves = LeaveDao.getInstance(context);
        Long id = leaves.getLeaveByRemoteId(78).getLocalId();
        // The given span is the leave's second day, from its first second to its last.
        String from = "2025-03-11 00:00:00", to = "2025-03-11 23:59:59";
        // With both flags false the given date plays no part and the whole leave counts, five
        // days.
        assertEquals(Long.valueOf(5), leaves.getDateDiff(id, null, null, from, to, false, false));
        // 10 to 11 March, and 11 to 14 March
        assertEquals(Long.valueOf(2), leaves.getDateDiff(id, null, null, from, to, false, true));
        // With the first flag true the count runs from the given date to the leave's end, the
        // second to the fifth day, which is 4 counted inclusively.
        assertEquals(Long.valueOf(4), leaves.getDateDiff(id, null, null, from, to, true, false));
    }

    private static JSONObject leave(long id, long type, String from, String to) throws Exception {
        // Builds a synced leave of employee 102 with status 1 and not deleted, covering whole days
        // from the from-day's midnight to the to-day's last second.
        return new JSONObject().put("id", id).put("employeeId", 102).put("leaveTypeId", type).put("status", 1).put("deleted", false)
                .put("fromDate", from + " 00:00:00").put("toDate", to + " 23:59:59");
    }

    /** The texts of a row of the quota list as shown, all rows on one screen: type, quota, used, left. */
    private String row(Activity quota, int position) {
        // Settling after finding the list lets the adapter lay out its rows; a position with no
        // laid-out row would give no view holder.
        android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) quota.findViewById(R.id.leaveTypesRecyclerView);
        host.settle();
        android.view.View row = rows.findViewHolderForAdapterPosition(position).itemView;
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int id : new int[]{R.id.leaveTypeTV, R.id.leaveQuotaTV, R.id.leaveQuotaUsedTV, R.id.availableQuotaTV}) {
            texts.add(((android.widget.TextView) row.findViewById(id)).getText().toString());
        }
        // List.toString joins the four texts as [type, quota, used, left], the shape the tests
        // compare against.
        return texts.toString();
    }

    /** Taps a date button and sets the date in the picker it opens. */
    private void pick(Activity form, int button, int year, int month, int day) {
        form.findViewById(button).performClick();
        // The tap opens a DatePickerDialog, which is taken here as the latest dialog shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the chosen date reach the form before the next step.
        host.settle();
    }
}
