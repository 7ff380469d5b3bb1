/*
 * Checks the multi-entity form field (type 17) in both directions: machines picked in the picker
 * appear in the form, and reopening the picker shows them checked again. machineAudit builds the
 * data that both tests share. It inserts entity spec 81 with two machine rows. It then syncs form
 * spec 204, whose one field points at spec 81 through fieldTypeExtra, and opens a new form of that
 * spec. pick and list must run in that order: pick moves from the form to the picker screen, and
 * list lays the picker's ListView out so its rows can be tapped.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.widget.ListView;

import in.dorsanex.effortplus.host.DeviceHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A form's multi-entity field (type 17): the picker opens on the field's machines, and those picked come back into the field. */
@RunWith(RobolectricTestRunner.class)
public class EntityMultiPickTest {
    /**
     * One host drives every activity in a test, so its current() is whichever screen the last
     * click or launch brought to the front.
     */
    private final DeviceHost host = new DeviceHost();
    /**
     * Set by machineAudit. insert reads it, so machineAudit must run before any insert.
     */
    private Context context;

    /** A new "Machine Audit" form, whose field picks among machines SN-1001 and SN-1002. */
    private Activity machineAudit() throws Exception {
        // Provisioning comes first, because the inserts below need the cache this context opens.
        context = Provisioned.device();
        // Spec 81 is the id that the field's fieldTypeExtra "81" names, which ties the field to
        // these machines.
        insert("entity_specs", "_id", 81, "title", "Machines", "withdrawn", "false");
        // Both machines carry entity_spec_id 81. The first test's clicks assume SN-1001 sits at
        // row 0 and SN-1002 at row 1.
        insert("entities", "_id", 8101, "remote_id", 8101, "entity_spec_id", 81, "list_identifier", "SN-1001", "deleted", "false");
        insert("entities", "_id", 8102, "remote_id", 8102, "entity_spec_id", 81, "list_identifier", "SN-1002", "deleted", "false");
        // fieldType 17 marks the field as multi-entity. The string "81" selects entity spec 81
        // inserted above.
        JSONObject machines = new JSONObject().put("fieldSpecId", 2041).put("formSpecId", 204).put("fieldLabel", "Machines")
                .put("fieldSelector", "F1").put("fieldType", 17).put("fieldTypeExtra", "81").put("displayOrder", 1).put("pageId", 1)
                .put("required", false).put("computedField", false).put("barcodeField", false).put("visible", 1).put("editable", 1);
        // The sync brings in the form, its single page 1 and the machines field. Without this
        // sync, form 204 does not exist for the intent below.
        Provisioned.sync(context, new JSONObject()
                .put("formSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 204).put("uniqueId", 204)
                        .put("title", "Machine Audit").put("name", "Machine Audit").put("visible", true).put("withdrawn", false)))
                .put("pageSpecs", new JSONArray().put(new JSONObject().put("formSpecId", 204).put("pageId", 1)))
                .put("fieldSpecs", new JSONArray().put(machines)));

        // Opens a blank form of spec 204 and returns it as the host's current activity.
        return host.launch(AdvancedFormActivity.class, AdvancedFormActivity.newFormIntent(context, 204));
    }

    @Test
    public void machinesPickedInThePickerFillTheFormField() throws Exception {
        Activity form = machineAudit();
        Activity picker = pick(form);
        ListView list = list(picker);
        // Taps the second row, which should be SN-1002. The expected text after Done confirms that
        // row order.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Menu item id 1 is the picker's Done action. Clicking it should finish the picker and
        // return the choice.
        shadowOf(picker).clickMenuItem(1);
        // A finishing picker shows that Done closed it rather than being ignored.
        assertTrue(picker.isFinishing());
        // Lets the form receive the picker's result and redraw before its texts are read.
        host.settle();
        assertTrue(DeviceHost.visibleTexts(form).toString(), DeviceHost.visibleTexts(form).contains("SN-1002"));

        // the picker opens again on the machine the field now holds
        list = list(pick(form));
        // Both checked states go into one string, so a failure shows the whole selection at once.
        // Only row 1 is expected checked.
        assertEquals("[false, true]", "[" + list.isItemChecked(0) + ", " + list.isItemChecked(1) + "]");
    }

    @Test
    public void aMachinePickedBeforeThePickerWentToTheBackgroundIsKept() throws Exception {
        Activity form = machineAudit();
        Activity picker = pick(form);
        ListView list = list(picker);
        // Checks the first row, SN-1001, before the picker goes through a full background cycle.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // the user leaves the app and comes back before tapping Done
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause, stop, restart, start and resume run in the order the platform uses when the user
        // leaves and returns. A selection held only in short-lived view state would be lost here.
        device.callActivityOnPause(picker);
        device.callActivityOnStop(picker);
        device.callActivityOnRestart(picker);
        device.callActivityOnStart(picker);
        device.callActivityOnResume(picker);
        shadowOf(picker).clickMenuItem(1);
        host.settle();
        // SN-1001 reaching the form shows the row checked before the cycle survived it.
        assertTrue(DeviceHost.visibleTexts(form).toString(), DeviceHost.visibleTexts(form).contains("SN-1001"));
    }

    private Activity pick(Activity form) {
        // Taps the field's button in the form, then lets the picker start.
        WorksTest.find(form, "Pick Machines").performClick();
        host.settle();
        // Fails here, naming the wrong screen, before list() would cast a missing view.
        assertEquals(EntitiesForMultiListActivity.class, host.current().getClass());
        return host.current();
    }

    private static ListView list(Activity picker) {
        // The list id comes from the app's own resource class, whose package differs from the test
        // package.
        ListView list = (ListView) picker.findViewById(in.dorsanex.effortaeoncredit.R.id.list);
        // A ListView creates its child rows only during layout, so without these two calls
        // getChildAt returns null. A 1000 by 2000 area leaves room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private void insert(String table, Object... columns) {
        ContentValues values = new ContentValues();
        // Arguments come in pairs of column name and value, and every value is stored as its
        // String.valueOf text. An odd count throws ArrayIndexOutOfBoundsException on the last
        // name.
        for (int i = 0; i < columns.length; i += 2) values.put((String) columns[i], String.valueOf(columns[i + 1]));
        // SQLite insert returns -1 on failure, so a row id above 0 proves the row went in. The
        // table name becomes the failure message.
        assertTrue(table, CacheManager.getInstance(context).getCacheAlternate().insert(table, null, values) > 0);
    }
}
