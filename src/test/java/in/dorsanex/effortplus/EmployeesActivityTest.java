package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.server.StubServer;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmployeesActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        // the company's employees as the server's sync answer holds them; a later sync updates, not duplicates
        JSONArray staff = new JSONObject(new String(StubServer.class.getResourceAsStream("company.json").readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("employees");
        Provisioned.sync(context, new JSONObject().put("employees", staff));
        Provisioned.sync(context, new JSONObject().put("employees", staff));
        SettingsCache.getInstance(context).setString("employeeId", "101");
        SettingsCache.getInstance(context).setString("employeeUnderId", "102,103");
    }

    @Test
    public void listsTheTeamFromTheDatabaseAndReturnsThePickedEmployee() throws Exception {
        final Activity screen = new DeviceHost().launch(EmployeesActivity.class, new Intent(context, EmployeesActivity.class));
        final RecyclerView list = screen.findViewById(R.id.employeesRecyclerView);
        Until.done("employees listed", () -> list.getAdapter().getItemCount() == 2);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(8000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        java.util.List<String> shown = new java.util.ArrayList<>();
        collect(list, shown);
        assertTrue(shown.toString(), shown.contains("Ravi Kumar") && shown.contains("Meena Das"));
        assertFalse("not under this manager", shown.contains("Asha Rao"));
        android.view.View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains("Meena Das")) row = list.getChildAt(i);
        }
        row.findViewById(R.id.employeesLayout).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(103L, shadowOf(screen).getResultIntent().getLongExtra("EmployeeId", 0));
    }

    @Test
    public void reassignmentListsTheGroupsEmployeesOfAnEmployeeWithoutATeam() throws Exception {
        SettingsCache.getInstance(context).setString("employeeUnderId", "");
        in.dorsanex.effortplus.dao.ReassignmentGroupDao.getInstance(context).save("7", "102,103");
        final Activity screen = new DeviceHost().launch(EmployeesActivity.class,
                new Intent(context, EmployeesActivity.class).setAction("pick_work_reassignment"));
        final RecyclerView list = screen.findViewById(R.id.employeesRecyclerView);
        Until.done("the group's employees listed", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aFilterOnEmployeesOutsideATerritoryListsTheTeamWhenNoneIsInIt() throws Exception {
        // a picker narrowed to employees not mapped to territory 71, which has no employees mapped
        final Activity screen = new DeviceHost().launch(EmployeesActivity.class,
                new Intent(context, EmployeesActivity.class).putExtra("typeFilter", "71").putExtra("condition", 1));
        final RecyclerView list = screen.findViewById(R.id.employeesRecyclerView);
        Until.done("the team listed", () -> list.getAdapter().getItemCount() == 2);
    }

    private static void collect(android.view.View view, java.util.List<String> texts) {
        if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString().trim());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }
}
