/*
 * Exercises work actions and new works on a provisioned device whose location is already known.
 * setUp records each created activity through lifecycle callbacks and grants location with GPS and
 * network enabled and a simulated fix. It seeds the first work with WorksTest.seedWork, syncs the
 * one-page Installation Report form spec 202 with two fields, and inserts action 4101 of work spec
 * 401, which opens that form. Tests fill fields with fill, save through save (which also closes
 * the location capture screen), and read the database through text and single. After each test the
 * sync thread a save started is joined.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On a work of the company's work spec: an action done through its form, and a new work added through the spec's form. */
@RunWith(RobolectricTestRunner.class)
public class WorkActionsTest {
    /**
     * host launches screens and settles pending work; created holds activities in creation order
     * so that last can find screens the test never launched itself.
     */
    private final DeviceHost host = new DeviceHost();
    private Context context;
    private final java.util.List<Activity> created = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = Provisioned.device();
        // The callback records creation only; the other lifecycle events are ignored.
        org.robolectric.RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, android.os.Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // location was allowed when the day was started; the device has a fix
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        in.dorsanex.effortplus.dao.SettingsCache.getInstance(context).setString("locationProvider", "3");
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9756);
        fix.setLongitude(77.605);
        fix.setAccuracy(6f);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is what the location capture screen takes when a form is saved.
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(fix);
        WorksTest.seedWork(context);
        JSONObject data = Provisioned.company();
        // the action's own form: a number and a text (the identifier), on one page
        JSONObject units = new JSONObject().put("fieldSpecId", 2021).put("formSpecId", 202).put("fieldLabel", "Installed units")
                .put("fieldSelector", "F1").put("fieldType", 2).put("displayOrder", 1).put("pageId", 1).put("required", true)
                .put("computedField", false).put("barcodeField", false).put("visible", 1).put("editable", 1);
        // note starts as a copy of units' JSON, so it shares form 202, page 1 and the visibility
        // flags. It then overrides id, label, selector, type, order and required, and becomes the
        // identifier field.
        JSONObject note = new JSONObject(units.toString()).put("fieldSpecId", 2022).put("fieldLabel", "Installation note")
                .put("fieldSelector", "F2").put("fieldType", 1).put("displayOrder", 2).put("required", false).put("identifier", true);
        // The page list carries page 1 of form 202 together with the company data's first page
        // spec.
        Provisioned.sync(context, new JSONObject()
                .put("formSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 202).put("uniqueId", 202)
                        .put("title", "Installation Report").put("name", "Installation Report").put("visible", true).put("withdrawn", false)))
                .put("pageSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 202).put("pageId", 1))
                        .put(data.getJSONArray("pageSpecs").getJSONObject(0)))
                .put("fieldSpecs", new JSONArray().put(units).put(note)));
        // the work spec's action, as the downloaded sync database's row is copied (JobAlarmDao.copyTable)
        ContentValues action = new ContentValues();
        action.put("_id", 4101);
        action.put("work_spec_id", 401);
        action.put("name", "Complete installation");
        action.put("form_spec_unique_id", "202");
        action.put("deleted", "false");
        // work_spec_id 401 ties the action to the seeded work spec, form_spec_unique_id 202 ties
        // it to the form synced above, and deleted is stored as the string "false".
        CacheManager.getInstance(context).getCacheAlternate().insert("work_action_specs", null, action);
    }

    @After
    public void syncEnds() throws InterruptedException {
        // the sync a saved form started ends on this device: left running, it reopens this test's database for the next test
        in.dorsanex.effortplus.sync.ServerTestSupport.joinThreads("SyncServiceThread");
    }

    @Test
    public void anActionOnAWorkIsRecordedForSync() {
        // seedWork leaves one work, so the query yields a single _id to parse.
        long workId = single("SELECT _id FROM works");
        Activity work = host.launch(WorkActivity.class, new Intent(context, WorkActivity.class).putExtra("_id", workId));
        DeviceHost.tap(work, "Complete installation");
        host.settle();
        Activity form = host.current();
        assertEquals(AdvancedFormActivity.class, form.getClass());
        fill(form, "Installed units", "3");
        fill(form, "Installation note", "Rack fixed");
        save(form);
        returnResult(form);
        assertEquals(work, host.current());
        // the action form left turning sync back on to the work screen
        assertTrue(SyncService.syncEnabled);
        // The status row links action 4101 to the work, marked dirty for sync and completed;
        // concatenation with || turns the row into one string to compare.
        assertEquals("4101 true true", text("SELECT action_spec_id || ' ' || dirty || ' ' || completed FROM work_statuses WHERE local_work_id = " + workId));
        // The status row's form is of spec 202 and no longer temporary after the save.
        assertEquals("202 false", text("SELECT f.form_spec_id || ' ' || f.temporary FROM forms f JOIN work_statuses s ON s.local_form_id = f._id"));
        // back on the works list the work shows its action done
        Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
        // The works list opens with its group collapsed, so the header is clicked before texts are
        // read.
        list.findViewById(in.dorsanex.effortaeoncredit.R.id.headerActionSpecViewLayout).performClick();
        host.settle();
        assertTrue(DeviceHost.visibleTexts(list).toString(), DeviceHost.visibleTexts(list).containsAll(
                java.util.Arrays.asList("Remarks: Install display rack", "Completed")));
    }

    @Test
    public void aNewWorkIsAddedThroughItsForm() {
        Activity list = host.launch(WorksActivity.class, new Intent(context, WorksActivity.class).putExtra("_id", 401L));
        org.robolectric.Shadows.shadowOf(list).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.action_add_work);
        host.settle();
        Activity form = host.current();
        assertEquals(AdvancedFormActivity.class, form.getClass());
        fill(form, "Quantity", "2");
        fill(form, "Unit price", "150");
        fill(form, "Remarks", "Install billing counter");
        save(form);
        returnResult(form);
        // The new work has no remote_id because it has not reached the server; its local form id
        // links it to the form checked next.
        long formId = single("SELECT local_form_id FROM works WHERE remote_id IS NULL AND work_spec_id = 401");
        // The form is of spec 201, the work spec's own form from seedWork, and the work waits as
        // dirty.
        assertEquals("true 201 false", text("SELECT w.dirty || ' ' || f.form_spec_id || ' ' || f.temporary FROM works w JOIN forms f ON f._id = w.local_form_id WHERE f._id = " + formId));
        assertEquals(WorkActivity.class, host.current().getClass());
        assertTrue(SyncService.syncEnabled);
    }

    @Test
    public void aChangedActionVisibilityConfigurationReplacesItsRowOnTheNextSync() throws Exception {
        JSONObject config = new JSONObject().put("id", 9).put("workSpecId", 401).put("workActionSpecId", 4101)
                .put("actionName", "Complete installation").put("mobile", true);
        Provisioned.sync(context, new JSONObject().put("workActionVisibilityConfigurations", new JSONArray().put(config)));
        // config.put changes the same object and returns it, so the second sync sends id 9 with
        // only the name changed; one row with the new name shows the row was replaced rather than
        // added.
        Provisioned.sync(context, new JSONObject().put("workActionVisibilityConfigurations",
                new JSONArray().put(config.put("actionName", "Finish installation"))));
        assertEquals("1 Finish installation", text("SELECT COUNT(*) || ' ' || MAX(action_name) FROM work_action_visibility_configuration WHERE remote_id = 9"));
    }

    /** Types into the input of the form field with the given label. */
    static void fill(Activity form, String label, String value) {
        // WorksTest.find returns the visible TextView holding the label; the walk up stops at the
        // ancestor tagged field_layout, which holds that field's input.
        android.view.View row = WorksTest.find(form, label);
        while (!"field_layout".equals(row.getTag())) row = (android.view.View) row.getParent();
        android.widget.EditText input = firstEditText(row);
        assertTrue("no input for " + label, input != null);
        input.setText(value);
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * subtree has none.
     */
    private static android.widget.EditText firstEditText(android.view.View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Taps the form's save action. */
    void save(Activity form) {
        // Saving takes two steps: the saveForm menu item opens a dialog, and its formSaveButton
        // confirms. Each step is followed by settle() so that the next view exists.
        org.robolectric.Shadows.shadowOf(form).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.saveForm);
        host.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(in.dorsanex.effortaeoncredit.R.id.formSaveButton).performClick();
        host.settle();
        // the form is saved where the device is: the capture screen takes the fix and closes
        returnResult(last(LocationCaptureActivity.class));
    }

    private Activity last(Class<?> cls) {
        // Scans from the newest created activity backwards, so the latest capture screen is found;
        // throws AssertionError when no instance was created.
        for (int i = created.size() - 1; i >= 0; i--) if (cls.isInstance(created.get(i))) return created.get(i);
        throw new AssertionError(cls + " not started");
    }

    /** Hands the finished screen's result to the screen that started it, as the system does. */
    void returnResult(Activity finished) {
        // The screen must already be finishing; settle() then lets the starting screen receive the
        // result.
        assertTrue(finished + " still open", finished.isFinishing());
        host.settle();
    }

    private String text(String sql) {
        return Provisioned.text(context, sql);
    }

    private long single(String sql) {
        // Long.parseLong throws when the query gives no numeric value, so an empty result fails
        // the test here.
        return Long.parseLong(text(sql));
    }
}
