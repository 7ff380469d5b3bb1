/*
 * Tests entity lists and custom entities from the home tiles to a saved form. The helper machines
 * resets the device and inserts entity spec 81 directly into the database: its fields, one live
 * machine, one deleted machine, and an optional mobile layout. machineService syncs form spec 203,
 * whose Machine field (type 14) points at spec 81. Tests move through screens with DeviceHost and
 * the WorksTest and WorkActionsTest helpers. They then check the rows with SQL through text(), or
 * check the server's received records with a StubServer started only for the test.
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Entity lists from the home tiles: entities of an entity spec (as cards where the spec has a layout), custom entities of a spec, one opened, a form filled for it. */
@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {
    /**
     * One host runs every screen a test opens, so host.current() is the screen at the top after
     * each settle.
     */
    private final DeviceHost host = new DeviceHost();
    /**
     * Assigned by machines() or Provisioned.device() at the start of each test; the insert and
     * text helpers need it to be set first.
     */
    private Context context;

    @Test
    public void anEntityListOpensFromHomeAnEntityOpensAndAFormIsFilledForIt() throws Exception {
        // An empty layout means the list shows each entity without the card layout.
        machines("");
        // the home tile of the entity spec, and a form whose entity field (type 14) picks a machine
        machineService(new JSONObject().put("homeScreenIcons", new JSONArray().put(new JSONObject().put("id", 7).put("itemId", "81").put("itemType", 2)
                .put("itemLabel", "Machines").put("displayOrder", 7).put("visibility", true).put("appId", 5))));

        Activity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        // Home tiles are built by async tasks, so the tile is only searched for once they have
        // finished.
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        WorksTest.clickUp(WorksTest.find(home, "Machines"));
        host.settle();
        Activity list = host.current();
        assertEquals(EntitiesActivity.class, list.getClass());
        String texts = DeviceHost.visibleTexts(list).toString();
        // SN-1002 is stored with deleted "true", so it must not appear in the list.
        assertTrue(texts, texts.contains("SN-1001") && !texts.contains("SN-1002"));
        WorksTest.clickUp(WorksTest.find(list, "SN-1001"));
        host.settle();
        Activity entity = host.current();
        assertEquals(EntityActivity.class, entity.getClass());
        // The entity screen shows each field as "label: value", built from entity_field_specs and
        // entity_fields.
        assertTrue(DeviceHost.visibleTexts(entity).toString(), DeviceHost.visibleTexts(entity).containsAll(
                java.util.Arrays.asList("Serial number: SN-1001", "Model: Chiller X2")));
        // Finishing the entity screen returns to the list, whose row buttons are used next.
        entity.finish();
        host.settle();
        // the row's button fills the form for the machine
        ((android.view.View) WorksTest.find(list, "SN-1001").getParent()).findViewById(in.dorsanex.effortaeoncredit.R.id.viewButton).performClick();
        host.settle();
        Activity filling = host.current();
        assertEquals(AdvancedFormActivity.class, filling.getClass());
        WorkActionsTest.fill(filling, "Service note", "Compressor checked");
        // Saving takes two steps: the saveForm menu item opens a dialog, and its formSaveButton
        // confirms the save.
        org.robolectric.Shadows.shadowOf(filling).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.saveForm);
        host.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(in.dorsanex.effortaeoncredit.R.id.formSaveButton).performClick();
        host.settle();
        // the machine as the form keeps it, and by its server id as the form goes up
        assertEquals("8101 8101 true", text("SELECT f.local_value || ' ' || f.remote_value || ' ' || fo.dirty FROM fields f JOIN forms fo ON fo._id = f.local_form_id"
                + " WHERE fo.form_spec_id = 203 AND fo.temporary = 'false' AND f.field_spec_id = 2031"));
    }

    @Test
    public void aSpecsMobileLayoutShowsEachEntityAsACardOfItsValues() throws Exception {
        // In the layout "Serial <F1>|<F2>", each selector is replaced by that field's value and
        // "|" starts a new line; for SN-1001 this gives "Serial SN-1001" and "Chiller X2".
        machines("Serial <F1>|<F2>");
        // The "view" action with _id 81 opens the list of entity spec 81 directly, without the
        // home screen.
        Activity list = host.launch(EntitiesActivity.class, new Intent(context, EntitiesActivity.class).setAction("view").putExtra("_id", 81L));
        assertTrue(DeviceHost.visibleTexts(list).toString(), DeviceHost.visibleTexts(list).containsAll(java.util.Arrays.asList("Serial SN-1001", "Chiller X2")));
    }

    @Test
    public void theEntitySearchFromTheListsMenuFindsAMachine() throws Exception {
        machines("");
        // A second live machine is added, so the search has to choose between the two.
        insert("entities", "_id", 8103, "remote_id", 8103, "entity_spec_id", 81, "list_identifier", "SN-2002", "deleted", "false");
        insert("entity_fields", "entity_spec_id", 81, "field_spec_id", 811, "local_entity_id", 8103, "remote_value", "SN-2002");
        Activity list = host.launch(EntitiesActivity.class, new Intent(context, EntitiesActivity.class).setAction("view").putExtra("_id", 81L));
        assertEquals("Machines", ((android.support.v7.app.AppCompatActivity) list).getSupportActionBar().getTitle());
        org.robolectric.Shadows.shadowOf(list).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.action_search);
        host.settle();
        Activity search = host.current();
        assertEquals(AdvancedListSearchActivity.class, search.getClass());
        // the screen shows the criteria form's fields and no stray buttons or boxes
        String shown = DeviceHost.visibleTexts(search).toString();
        // Besides checking for stray labels, the first edit box in the whole window must be the
        // first one inside formLinearLayout, so no input sits above the criteria form.
        assertTrue(shown, !shown.contains("Pick") && !shown.contains("Delete") && !shown.contains("Capture")
                && firstInput(search.getWindow().getDecorView()) == firstInput(search.findViewById(in.dorsanex.effortaeoncredit.R.id.formLinearLayout)));
        // the first field of the criteria form: Serial number
        firstInput(search.findViewById(in.dorsanex.effortaeoncredit.R.id.formLinearLayout)).setText("1001");
        org.robolectric.Shadows.shadowOf(search).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.action_search);
        host.settle();
        // Results are read from the list activity, since the search screen hands its criteria back
        // to the list.
        String texts = DeviceHost.visibleTexts(list).toString();
        assertTrue(texts, texts.contains("SN-1001") && !texts.contains("SN-2002"));
    }

    @Test
    public void aNumberCriterionOfOnlyASignStillSearches() throws Exception {
        machines("");
        // Capacity has type 2 and display_order 0, so it sorts before Serial number (order 1) and
        // becomes the criteria form's first input.
        insert("entity_field_specs", "_id", 813, "entity_spec_id", 81, "label", "Capacity", "display_order", 0, "type", 2, "selector", "F3");
        insert("entity_fields", "entity_spec_id", 81, "field_spec_id", 813, "local_entity_id", 8101, "remote_value", "250");
        Activity list = host.launch(EntitiesActivity.class, new Intent(context, EntitiesActivity.class).setAction("view").putExtra("_id", 81L));
        org.robolectric.Shadows.shadowOf(list).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.action_search);
        host.settle();
        Activity search = host.current();
        // The number criterion is only a minus sign, which is not a complete number.
        firstInput(search.findViewById(in.dorsanex.effortaeoncredit.R.id.formLinearLayout)).setText("-");
        org.robolectric.Shadows.shadowOf(search).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.action_search);
        host.settle();
        // The search must return to the list, and not stay on the search screen or fail, when the
        // criterion is only a sign.
        assertEquals(list, host.current());
    }

    /** Form spec 203 "Machine Service", its entity field Machine (type 14, spec 81) and a Service note, synced with what sync holds. */
    private void machineService(JSONObject sync) throws Exception {
        JSONObject machine = new JSONObject().put("fieldSpecId", 2031).put("uniqueId", "2031").put("formSpecId", 203).put("fieldLabel", "Machine")
                .put("fieldSelector", "F1").put("fieldType", 14).put("fieldTypeExtra", "81").put("displayOrder", 1).put("pageId", 1)
                .put("required", false).put("computedField", false).put("barcodeField", false).put("visible", 1).put("editable", 1);
        JSONObject note = new JSONObject(machine.toString()).put("fieldSpecId", 2032).put("uniqueId", "2032").put("fieldLabel", "Service note")
                .put("fieldSelector", "F2").put("fieldType", 1).put("displayOrder", 2).put("identifier", true);
        Provisioned.sync(context, sync
                .put("formSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 203).put("uniqueId", 203)
                        .put("title", "Machine Service").put("name", "Machine Service").put("visible", true).put("withdrawn", false)))
                .put("formSpecVisibilities", new JSONArray().put(new JSONObject().put("id", 2).put("formSpecUniqueId", "203").put("visible", true)))
                .put("pageSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 203).put("pageId", 1)))
                .put("fieldSpecs", new JSONArray().put(machine).put(note)));
    }

    @Test
    public void aMachinePickedInTheFormGoesUpByItsServerId() throws Exception {
        machines("");
        // a second machine, whose server id is not its local one
        insert("entities", "_id", 8103, "remote_id", 7103, "entity_spec_id", 81, "list_identifier", "SN-2002", "deleted", "false");
        machineService(new JSONObject());
        // Opens a new form of spec 203.
        Activity filling = host.launch(AdvancedFormActivity.class, AdvancedFormActivity.newFormIntent(context, 203L));
        // The "Pick Machine" button opens EntitiesActivity as a picker for the entity field.
        DeviceHost.tap(filling, "Pick Machine");
        host.settle();
        Activity picker = host.current();
        assertEquals(EntitiesActivity.class, picker.getClass());
        WorksTest.clickUp(WorksTest.find(picker, "SN-2002"));
        host.settle();
        WorkActionsTest.fill(filling, "Service note", "Door seal replaced");
        org.robolectric.Shadows.shadowOf(filling).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.saveForm);
        host.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(in.dorsanex.effortaeoncredit.R.id.formSaveButton).performClick();
        host.settle();
        // a new form takes its location first: the capture screen goes on without a fix once its time is up
        org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
        host.settle();
        // the field's row keeps the picked machine's local id; the sync names it by the server's
        assertEquals("8103", text("SELECT local_value FROM fields f JOIN forms fo ON fo._id = f.local_form_id"
                + " WHERE fo.form_spec_id = 203 AND fo.temporary = 'false' AND f.field_spec_id = 2031"));
        // A stub server is started only for the upload; employee 102's token lets the device sync
        // as 102.
        in.dorsanex.server.StubServer server = new in.dorsanex.server.StubServer(in.dorsanex.server.StubServer.configuredPort()).start();
        server.employee("102").put("effortToken", "token-102");
        try {
            WorksTest.syncAndWait(host, context);
            JSONArray fields = server.records("forms/data/fields");
            String machine = null;
            // Scans every uploaded field row and keeps the value of the last one with spec 2031;
            // it must be the server id 7103, not the local 8103.
            for (int i = 0; i < fields.length(); i++)
                if (fields.getJSONObject(i).getLong("fieldSpecId") == 2031) machine = fields.getJSONObject(i).optString("remoteValue");
            assertEquals("7103", machine);
            // the server's answer names it by its server id again: the row keeps the local one
            assertEquals("8103", text("SELECT local_value FROM fields f JOIN forms fo ON fo._id = f.local_form_id"
                    + " WHERE fo.form_spec_id = 203 AND fo.temporary = 'false' AND f.field_spec_id = 2031"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerFormNamingAMachineBeforeTheMachinesComeNamesItOnceTheyDo() throws Exception {
        // The device is provisioned without machines, so the form arrives before any entity of
        // spec 81 exists.
        context = Provisioned.device();
        // Asha's form 307 names machine SN-1001 by its server id; the machines come later, with "Fetch data from cloud"
        machineService(new JSONObject().put("forms", new JSONObject().put("data", new JSONObject()
                .put("added", new JSONArray().put(new JSONObject().put("formId", 307).put("formSpecId", 203).put("filledBy", 101)
                        .put("createdTime", "2024-01-14 10:00:00").put("modifiedTime", "2024-01-14 10:00:00").put("deleted", false)))
                .put("fields", new JSONArray().put(new JSONObject().put("fieldId", 3071).put("remoteFormId", 307).put("fieldSpecId", 2031).put("remoteValue", "8101"))))));
        in.dorsanex.server.StubServer server = new in.dorsanex.server.StubServer(in.dorsanex.server.StubServer.configuredPort()).start();
        server.employee("102").put("effortToken", "token-102");
        try {
            Activity settings = host.launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
            ((android.widget.ListView) settings.findViewById(in.dorsanex.effortaeoncredit.R.id.settingsList)).performItemClick(null, 5, 5);
            WorksTest.syncAndWait(host, context);
        } finally {
            server.stop();
        }
        // the field's row takes the machine's local id
        assertEquals("8101", text("SELECT local_value FROM fields f JOIN forms fo ON fo._id = f.local_form_id WHERE fo.remote_id = 307 AND f.field_spec_id = 2031"));
        // The server form 307 is looked up by its server id to get the local id needed to open it.
        long formId = in.dorsanex.effortplus.dao.FormDao.getInstance(context).getFormForRemoteId(307L).getLocalId();
        // In VIEW mode the saved value must be shown as the machine's list identifier.
        host.launch(AdvancedFormActivity.class, AdvancedFormActivity.createFormIntent(context, formId, FormHost.FormMode.VIEW));
        in.dorsanex.effortplus.host.Until.asyncTasksDone();
        assertTrue(DeviceHost.visibleTexts(host.current()).toString(), DeviceHost.visibleTexts(host.current()).contains("SN-1001"));
    }

    /** Entity spec 81 "Machines" with the given mobile layout, its two fields, a machine and a deleted one. */
    private void machines(String layout) throws Exception {
        // Provisioned.device gives a freshly provisioned device and replaces context, so the rows
        // below go into that database.
        context = Provisioned.device();
        // entity specs and entities come only in the downloaded sync database: rows as JobAlarmDao.copyTable stores them
        insert("entity_specs", "_id", 81, "title", "Machines", "withdrawn", "false", "mobile_layout_identifiers", layout);
        insert("entity_field_specs", "_id", 811, "entity_spec_id", 81, "label", "Serial number", "display_order", 1, "type", 1, "selector", "F1");
        insert("entity_field_specs", "_id", 812, "entity_spec_id", 81, "label", "Model", "display_order", 2, "type", 1, "selector", "F2");
        insert("entities", "_id", 8101, "remote_id", 8101, "entity_spec_id", 81, "list_identifier", "SN-1001", "deleted", "false");
        // Machine SN-1002 is marked deleted; the list tests check that it is left out.
        insert("entities", "_id", 8102, "remote_id", 8102, "entity_spec_id", 81, "list_identifier", "SN-1002", "deleted", "true");
        insert("entity_fields", "entity_spec_id", 81, "field_spec_id", 811, "local_entity_id", 8101, "remote_value", "SN-1001");
        insert("entity_fields", "entity_spec_id", 81, "field_spec_id", 812, "local_entity_id", 8101, "remote_value", "Chiller X2");
    }

    @Test
    public void aCustomEntityOpensAndItsFormIsFilled() throws Exception {
        context = Provisioned.device();
        Provisioned.formSpec(context, 201, "Site Visit Report");
        // The company data from Provisioned is used only for its pageSpecs, which the form of spec
        // 201 needs.
        JSONObject data = Provisioned.company();
        // Custom entity spec 71 is tied to form spec 201 through form_spec_unique_id "201".
        insert("custom_entity_spec", "_id", 71, "title", "Shops", "form_spec_unique_id", "201", "deleted", "false");
        JSONObject form = new JSONObject().put("formId", 303).put("formSpecId", 201).put("filledBy", 101)
                .put("createdTime", "2024-01-14 09:00:00").put("modifiedTime", "2024-01-14 09:00:00").put("deleted", false);
        // The field value "Corner Shop" is the text the custom entity's row shows and is tapped
        // by.
        JSONArray fields = new JSONArray().put(new JSONObject().put("fieldId", 3031).put("remoteFormId", 303)
                .put("fieldSpecId", 2014).put("value", "Corner Shop").put("remoteValue", "Corner Shop"));
        // The sync brings saved form 303 and custom entity 7101, which points at that form.
        Provisioned.sync(context, new JSONObject()
                .put("pageSpecs", data.getJSONArray("pageSpecs"))
                .put("forms", new JSONObject().put("data", new JSONObject().put("added", new JSONArray().put(form)).put("fields", fields)))
                .put("customEntities", new JSONArray().put(new JSONObject().put("customEntityId", 7101).put("customEntitySpecId", 71)
                        .put("formId", 303).put("createdTime", "2024-01-14 09:00:00").put("modifiedTime", "2024-01-14 09:00:00"))));

        // as the home screen's custom entity tile opens it (HomeActivity.openCustomEntity)
        Activity list = host.launch(CustomEntitiesActivity.class, new Intent(context, CustomEntitiesActivity.class).putExtra("customEntitySpecId", 71L));
        assertEquals("Shops", ((android.support.v7.app.AppCompatActivity) list).getSupportActionBar().getTitle());
        tapRow(list, "Corner Shop");
        host.settle();
        Activity entity = host.current();
        assertEquals(CustomEntityActivity.class, entity.getClass());
        assertEquals("Shops", ((android.support.v7.app.AppCompatActivity) entity).getSupportActionBar().getTitle());
        ((android.view.ViewGroup) entity.findViewById(in.dorsanex.effortaeoncredit.R.id.entityActionsLayout)).getChildAt(0).performClick();
        host.settle();
        tapRow(host.current(), "Fill form");
        host.settle();
        Activity filling = host.current();
        assertEquals(AdvancedFormActivity.class, filling.getClass());
        WorkActionsTest.fill(filling, "Quantity", "1");
        WorkActionsTest.fill(filling, "Unit price", "40");
        org.robolectric.Shadows.shadowOf(filling).clickMenuItem(in.dorsanex.effortaeoncredit.R.id.saveForm);
        host.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(in.dorsanex.effortaeoncredit.R.id.formSaveButton).performClick();
        host.settle();
        // COUNT and MAX(dirty) together give "1 true": exactly one saved form of spec 201 with no
        // remote id, marked as not yet uploaded.
        assertEquals("1 true", text("SELECT COUNT(*) || ' ' || MAX(dirty) FROM forms WHERE form_spec_id = 201 AND temporary = 'false' AND remote_id IS NULL"));
    }

    /**
     * Returns the first EditText found depth-first, or null when there is none; object identity of
     * the result is what the stray-input check compares.
     */
    static android.widget.EditText firstInput(android.view.View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText found = firstInput(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the list row showing the text. */
    private static void tapRow(Activity activity, String text) {
        android.view.View row = WorksTest.find(activity, text);
        while (!(row.getParent() instanceof android.widget.ListView)) row = (android.view.View) row.getParent();
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick with the row's position and adapter id calls the list's item-click
        // listener as a real tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private void insert(String table, Object... columns) {
        ContentValues values = new ContentValues();
        // columns alternates name and value, so an odd number of arguments throws; insert returns
        // -1 on failure, which the assertion reports with the table name.
        for (int i = 0; i < columns.length; i += 2) values.put((String) columns[i], String.valueOf(columns[i + 1]));
        assertTrue(table, CacheManager.getInstance(context).getCacheAlternate().insert(table, null, values) > 0);
    }

    private String text(String sql) {
        // Runs the query on this test's context through Provisioned.text and returns its text
        // result.
        return Provisioned.text(context, sql);
    }
}
