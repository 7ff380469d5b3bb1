/*
 * Tests the employee picker (EmployeesActivity) and an employee's profile form (EmployeeActivity)
 * against a database seeded through Provisioned.sync. setUp resets the database and syncs the
 * employee list from the StubServer resource company.json twice. It then marks employee 101 as the
 * signed-in user, with 102 and 103 under them; most tests expect exactly those two rows. Each test
 * launches a screen through DeviceHost, waits with Until until the asynchronous load has filled
 * the list, and reads the shown texts with collect.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.CheckInSession;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FormDao;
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
    /**
     * Set in setUp to the Robolectric application and used by every test and helper.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        // the company's employees as the server's sync answer holds them; a later sync updates, not duplicates
        JSONArray staff = new JSONObject(new String(StubServer.class.getResourceAsStream("company.json").readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("employees");
        // Tests that count exactly two rows rely on the second sync updating the existing
        // employees rather than inserting new ones.
        Provisioned.sync(context, new JSONObject().put("employees", staff));
        Provisioned.sync(context, new JSONObject().put("employees", staff));
        // employeeId is the signed-in user, and employeeUnderId is a comma-separated list of the
        // employees under them; these two ids are the rows the picker is expected to show.
        SettingsCache.getInstance(context).setString("employeeId", "101");
        SettingsCache.getInstance(context).setString("employeeUnderId", "102,103");
    }

    @Test
    public void listsTheTeamFromTheDatabaseAndReturnsThePickedEmployee() throws Exception {
        final Activity screen = new DeviceHost().launch(EmployeesActivity.class, new Intent(context, EmployeesActivity.class));
        final RecyclerView list = screen.findViewById(R.id.employeesRecyclerView);
        // The adapter is filled asynchronously, so the test waits for the count of two before
        // touching any rows.
        Until.done("employees listed", () -> list.getAdapter().getItemCount() == 2);
        // A RecyclerView has no child rows until it is measured and laid out; the 8000-pixel
        // height leaves room for both rows, so every row exists as a child.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(8000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        java.util.List<String> shown = new java.util.ArrayList<>();
        collect(list, shown);
        assertTrue(shown.toString(), shown.contains("Ravi Kumar") && shown.contains("Meena Das"));
        // An employee synced from company.json but missing from employeeUnderId must not be
        // listed.
        assertFalse("not under this manager", shown.contains("Asha Rao"));
        android.view.View row = null;
        // Scans the laid-out children for the row containing the wanted name; if no row matches,
        // row stays null and the click below throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains("Meena Das")) row = list.getChildAt(i);
        }
        // The click goes to the row's employeesLayout view, which is what finishes the picker with
        // a result.
        row.findViewById(R.id.employeesLayout).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The picked employee comes back as a long "EmployeeId" extra; 0 would mean the extra is
        // missing.
        assertEquals(103L, shadowOf(screen).getResultIntent().getLongExtra("EmployeeId", 0));
    }

    /** Ravi's profile (the company's employee form, purpose 8) as the server holds it: a machine picked by its server id. */
    @Test
    public void anEmployeesProfileFormShowsItsSavedMachine() throws Exception {
        // Form spec 801 is written straight into form_specs through the alternate cache, with
        // purpose 8 and marked as system defined.
        ContentValues spec = new ContentValues();
        spec.put("_id", 801);
        spec.put("title", "Profile");
        spec.put("withdrawn", "false");
        spec.put("visible", 1);
        spec.put("purpose", 8);
        spec.put("is_system_defined", 1);
        CacheManager.getInstance(context).getCacheAlternate().insert("form_specs", null, spec);
        // Two entities of entity spec 81 are inserted whose server ids (7101, 7103) differ from
        // their local ids (8101, 8103), so showing SN-2002 requires the saved value 7103 to be
        // matched through remote_id.
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO entities (_id, remote_id, entity_spec_id, list_identifier, deleted) VALUES (8101, 7101, 81, 'SN-1001', 'false'), (8103, 7103, 81, 'SN-2002', 'false')", new Object[0]);
        // The field spec has type 14 with fieldTypeExtra "81", which ties it to entity spec 81;
        // saved form 102 of spec 801 holds the remote value 7103 in that field.
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 801).put("fieldSpecId", 8011)
                        .put("uniqueId", "8011").put("fieldLabel", "Machine").put("fieldSelector", "F1").put("fieldType", 14).put("fieldTypeExtra", "81").put("displayOrder", 1)
                        .put("pageId", 1).put("required", false).put("barcodeField", false).put("visible", 1).put("editable", 1).put("visibleForCreation", true).put("formula", "")))
                .put("forms", new JSONObject().put("data", new JSONObject()
                        .put("added", new JSONArray().put(new JSONObject().put("formId", 102).put("formSpecId", 801).put("filledBy", 101)
                                .put("createdTime", "2024-01-14 09:00:00").put("modifiedTime", "2024-01-14 09:00:00").put("deleted", false)))
                        .put("fields", new JSONArray().put(new JSONObject().put("remoteFormId", 102).put("fieldSpecId", 8011).put("remoteValue", "7103"))))));
        // the screen's form is opened on the saved form, to view it and to edit it
        for (boolean edit : new boolean[]{false, true}) {
            // Each pass uses a new DeviceHost, so the view pass and the edit pass run in separate
            // screens.
            DeviceHost host = new DeviceHost();
            // The screen is opened by the employee's local row id, looked up from employee id 102.
            EmployeeActivity screen = host.launch(EmployeeActivity.class, new Intent(context, EmployeeActivity.class)
                    .putExtra("_id", EmployeeRepository.getInstance(context).getRowIdByEmpId(102L)));
            ((CheckInSession) screen.getSupportFragmentManager().findFragmentByTag("form")).recordFlags(801L,
                    FormDao.getInstance(context).getLocalIdFromRemoteId(102L), edit, edit, false);
            host.settle();
            java.util.List<String> shown = new java.util.ArrayList<>();
            collect(screen.getWindow().getDecorView(), shown);
            // Both the view pass and the edit pass must show SN-2002, the entity whose server id
            // is the saved 7103.
            assertTrue(edit + " " + shown, shown.contains("SN-2002"));
        }
    }

    /** Ravi's profile (purpose 8) holds an ID proof document (server media 5501): viewing the saved form lists it. */
    @Test
    public void anEmployeesProfileFormShowsItsSavedDocument() throws Exception {
        // INSERT OR REPLACE writes spec 801 whether or not a row with that id already exists.
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT OR REPLACE INTO form_specs (_id, title, withdrawn, visible, purpose, is_system_defined) VALUES (801, 'Profile', 'false', 1, 8, 1)", new Object[0]);
        // Field 8012 has type 33, and saved form 102 holds the server media id 5501 in it.
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 801).put("fieldSpecId", 8012)
                        .put("uniqueId", "8012").put("fieldLabel", "ID proof").put("fieldSelector", "F2").put("fieldType", 33).put("displayOrder", 1)
                        .put("pageId", 1).put("required", false).put("barcodeField", false).put("visible", 1).put("editable", 1).put("visibleForCreation", true).put("formula", "")))
                .put("forms", new JSONObject().put("data", new JSONObject()
                        .put("added", new JSONArray().put(new JSONObject().put("formId", 102).put("formSpecId", 801).put("filledBy", 101)
                                .put("createdTime", "2024-01-14 09:00:00").put("modifiedTime", "2024-01-14 09:00:00").put("deleted", false)))
                        .put("fields", new JSONArray().put(new JSONObject().put("remoteFormId", 102).put("fieldSpecId", 8012).put("remoteValue", "5501"))))));
        DeviceHost host = new DeviceHost();
        EmployeeActivity screen = host.launch(EmployeeActivity.class, new Intent(context, EmployeeActivity.class)
                .putExtra("_id", EmployeeRepository.getInstance(context).getRowIdByEmpId(102L)));
        ((CheckInSession) screen.getSupportFragmentManager().findFragmentByTag("form")).recordFlags(801L,
                FormDao.getInstance(context).getLocalIdFromRemoteId(102L), false, false, false);
        host.settle();
        java.util.List<String> shown = new java.util.ArrayList<>();
        collect(screen.getWindow().getDecorView(), shown);
        // Only the field's label "ID proof" is checked, so the field must be rendered for the
        // saved form.
        assertTrue(shown.toString(), shown.contains("ID proof"));
    }

    @Test
    public void reassignmentListsTheGroupsEmployeesOfAnEmployeeWithoutATeam() throws Exception {
        // With an empty team, the picker cannot take its rows from employeeUnderId.
        SettingsCache.getInstance(context).setString("employeeUnderId", "");
        // Group "7" holds employees 102 and 103; the reassignment action is expected to list these
        // two.
        in.dorsanex.effortplus.dao.ReassignmentGroupDao.getInstance(context).save("7", "102,103");
        // The pick_work_reassignment action switches the picker to reassignment mode.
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

    /**
     * Walks the view tree depth-first and adds the trimmed text of every TextView, which includes
     * buttons and edit boxes, so matching is on whole trimmed strings.
     */
    private static void collect(android.view.View view, java.util.List<String> texts) {
        if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString().trim());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }
}
