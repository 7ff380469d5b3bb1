/*
 * Drives the app's customer screens on one simulated device: the list and its searches, the view
 * and edit panes, the map location picker, pick modes, the options screen, anniversaries, history
 * and importing phone contacts. Before each test, seed() stores two non-dirty customers whose
 * local ids go into acme and birla. Tests launch screens through host, settle after each action,
 * and check the result in visible texts, in started or result intents, or by querying the
 * customers table directly. Tests that need server data feed parts of Provisioned.company()
 * through Provisioned.sync. Helpers that tap list rows first measure and lay out the RecyclerView
 * so its view holders exist.
 */
package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AdvancedCustomerSearchActivity;
import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.ContactsActivity;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerHistoriesActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomerSummaryActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.CustomersAnniversaryActivity;
import in.dorsanex.effortplus.HomeActivity;
import in.dorsanex.effortplus.LocationPickerFromMapActivity;
import in.dorsanex.effortplus.MapActivity;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.Provisioned;
import in.dorsanex.effortplus.ScreenTestSupport;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends ScreenTestSupport, which supplies the context, host and settings() these tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends ScreenTestSupport {
    /**
     * Local ids of the two seeded customers; seed() sets them again before each test.
     */
    private long acme;
    private long birla;

    @Before
    public void seed() {
        // Seeded as not dirty, so a later "true" in the dirty column shows that a screen's save
        // marked the row.
        acme = save("Acme Traders", "Pune");
        birla = save("Birla Stores", "Nashik");
    }

    private long save(String name, String city) {
        Customer c = new Customer();
        c.setName(name);
        c.setCity(city);
        c.setDirty(false);
        CustomerRepository.getInstance(context).saveCustomer(c, null);
        // Reads the local id after saveCustomer, which relies on the save having filled it in on
        // c.
        return c.getLocalId();
    }

    /**
     * A RecyclerView has no view holders until it is measured and laid out; the 1000x2000 layout
     * makes room for the rows, so findViewHolderForAdapterPosition returns a holder for a visible
     * position.
     */
    private static void tapRow(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.customersRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.customer_card).performClick();
    }

    /**
     * Returns name, city and dirty as strings, for example {"Mumbai", ..., "true"}, or null when
     * no row has that _id.
     */
    private String[] row(long id) {
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT name, city, dirty FROM customers WHERE _id = ?", new String[]{"" + id});
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        } finally {
            // Closes the cursor whether or not a row was found.
            c.close();
        }
    }

    @Test
    public void homeTileOpensTheListWhichSearchesAndOpensACustomer() throws Exception {
        // Stores one visible home tile for the customer list so the home screen has a tile to tap.
        HomeScreenIconStore.getInstance(context).save(HomeScreenIconDto.fromJson(new JSONObject(
                "{id:1,itemId:'2',displayOrder:1,itemType:3,itemLabel:'Customers',visibility:true,appId:1}"), context));
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        // The tile is looked up by the drawable id, which the home screen uses as the tile view's
        // id.
        home.findViewById(R.drawable.customers_home).performClick();
        host.settle();
        Activity list = host.current();
        assertTrue(String.valueOf(list), list instanceof CustomersActivity);
        List<String> texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Acme Traders") && texts.contains("Birla Stores"));

        ((EditText) list.findViewById(R.id.customerSearchText)).setText("birla");
        // The lowercase query still matches birla's name, so the search ignores case; settle lets
        // the filtered list redraw.
        host.settle();
        texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Birla Stores") && !texts.contains("Acme Traders"));

        // After filtering, position 0 holds the only remaining row, birla.
        tapRow(list, 0);
        host.settle();
        Activity options = host.current();
        assertTrue(String.valueOf(options), options instanceof CustomerOptionsActivity);
        // The options screen receives the tapped customer's local id under
        // "localCustomerIdForJob".
        assertEquals(birla, options.getIntent().getLongExtra("localCustomerIdForJob", 0));
        assertTrue(DeviceHost.visibleTexts(options).contains("Birla Stores"));

        // The shadow clicks the menu item directly, without opening the options menu.
        shadowOf(options).clickMenuItem(R.id.view_customer);
        host.settle();
        Activity customer = host.current();
        assertTrue(String.valueOf(customer), customer instanceof CustomerActivity);
        assertTrue(DeviceHost.visibleTexts(customer).contains("Birla Stores"));
    }

    @Test
    public void theSummaryButtonOfACardShowsTheCustomersSummary() {
        // The setting is turned on before launch so each card includes the summary part tapped
        // below.
        settings().setString("customerSummaryViewEnabled", "true");
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.customersRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // Position 1 is expected to be birla, as the summary texts below assert.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.summaryLayout).performClick();
        host.settle();
        Activity summary = host.current();
        assertTrue(String.valueOf(summary), summary instanceof CustomerSummaryActivity);
        List<String> texts = DeviceHost.visibleTexts(summary);
        assertTrue(texts.toString(), texts.contains("Birla Stores") && texts.toString().contains("Nashik"));
    }

    /** The list's advanced search: a name typed there narrows the list. */
    @Test
    public void theAdvancedSearchNarrowsTheList() {
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        // The advanced search opens over the list; after its search action the list's own texts
        // are checked, so its result narrows the list.
        shadowOf(list).clickMenuItem(R.id.advancedSearch);
        host.settle();
        Activity search = host.current();
        ((EditText) search.findViewById(R.id.nameEditText)).setText("Birla");
        shadowOf(search).clickMenuItem(R.id.action_search);
        host.settle();
        List<String> texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Birla Stores") && !texts.contains("Acme Traders"));
    }

    /** The customer form's type field (24) offers the customer types and its country field (20) the countries. */
    @Test
    public void theAdvancedSearchsTypeAndCountryFieldsReturnThePickedValues() throws Exception {
        customerForm("{fieldSpecId:4011,fieldLabel:'Kind',fieldSelector:'F1',fieldType:24,displayOrder:1}",
                "{fieldSpecId:4012,fieldLabel:'Nation',fieldSelector:'F2',fieldType:20,displayOrder:2}");
        // Syncing the company's customer types gives the type spinner its values, "Distributor"
        // among them.
        Provisioned.sync(context, new JSONObject().put("customerTypes", Provisioned.company().getJSONArray("customerTypes")));
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        shadowOf(list).clickMenuItem(R.id.advancedSearch);
        host.settle();
        Activity search = host.current();
        android.view.ViewGroup form = (android.view.ViewGroup) search.findViewById(R.id.formLinearLayout);
        String[] picks = {"Distributor", "India"};
        for (int i = 0; i < picks.length; i++) {
            // Each form row is a ViewGroup whose second child is the spinner, and rows follow
            // displayOrder, so index 0 is Kind and index 1 is Nation.
            android.widget.Spinner spinner = (android.widget.Spinner) ((android.view.ViewGroup) form.getChildAt(i)).getChildAt(1);
            // getPosition finds the adapter index of the text to pick.
            spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition(picks[i]));
        }
        host.settle();
        shadowOf(search).clickMenuItem(R.id.action_search);
        // The criteria string joins "label: value; " for each picked field in form order, for
        // example "Kind: Distributor; Nation: India; ".
        assertEquals("Kind: Distributor; Nation: India; ", shadowOf(search).getResultIntent().getStringExtra("searchCriteria"));
    }

    /** Each time focus leaves Region, on which a section field's visibility depends, the search form refreshes. */
    @Test
    public void leavingAFieldOthersDependOnRefreshesTheSearchFormEachTime() throws Exception {
        customerForm("{fieldSpecId:4013,fieldLabel:'Region',fieldSelector:'F3',fieldType:1,displayOrder:1}",
                "{fieldSpecId:4014,fieldLabel:'Zone',fieldSelector:'F4',fieldType:1,displayOrder:2}");
        // Adds a visibility rule for field 4015 on form 401 whose target expression names F3,
        // Region's selector, so Region becomes a field another field depends on.
        CacheManager.getInstance(context).getCache().execSql("INSERT INTO visibility_criterias "
                + "(field_spec_id, field_type, form_spec_id, target_field_expression) VALUES (4015, 2, 401, 'F3')");
        Activity search = host.launch(AdvancedCustomerSearchActivity.class, new Intent(context, AdvancedCustomerSearchActivity.class));
        // Focusables come in form order: index 0 is Region and index 1 is Zone.
        List<android.view.View> fields = search.findViewById(R.id.formLinearLayout).getFocusables(android.view.View.FOCUS_FORWARD);
        EditText region = (EditText) fields.get(0);
        EditText zone = (EditText) fields.get(1);
        // Two rounds, so the count shows a refresh on each focus loss and not only the first.
        for (String text : new String[]{"North", "South"}) {
            region.requestFocus();
            region.setText(text);
            host.settle();
            zone.requestFocus();
            host.settle();
            // Advances the main looper by 300 ms so delayed work posted by the focus change runs
            // before the next round.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
        // Counts shown dialogs whose message is the loading text; one per refresh means 2 after
        // two rounds.
        int refreshes = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.widget.TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && search.getString(R.string.loading).contentEquals(message.getText())) refreshes++;
        }
        assertEquals(2, refreshes);
    }

    /** The active customer form (purpose 4) with the given searchable fields. */
    private void customerForm(String... fields) throws Exception {
        // Writes form spec 401 with purpose 4 straight into the cache, then syncs field specs that
        // carry formSpecId 401 so they attach to it.
        ContentValues values = new ContentValues();
        values.put("_id", 401);
        values.put("unique_id", "401");
        values.put("title", "Customer");
        values.put("withdrawn", "false");
        values.put("visible", 1);
        values.put("purpose", 4);
        CacheManager.getInstance(context).getCacheAlternate().insert("form_specs", null, values);
        org.json.JSONArray specs = new org.json.JSONArray();
        for (String field : fields) {
            // Every field is made searchable, visible, editable and not required.
            specs.put(new JSONObject(field).put("formSpecId", 401).put("searchableField", true).put("required", false).put("visible", 1).put("editable", 1));
        }
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", specs));
    }

    /** The street is a required field: the view mode shows no edit field, the edit mode marks the street's label and input. */
    @Test
    public void editingACustomerSavesItDirtyForSync() throws Exception {
        // Syncs one customer field setting with both checks set to 1; the assertions below expect
        // the street to be required because of it.
        Provisioned.sync(context, new JSONObject().put("customerFieldSpecs", new org.json.JSONArray()
                .put(new JSONObject("{customerFieldId:5,visibilityCheck:1,mandatoryCheck:1}"))));
        CustomerActivity screen = host.launch(CustomerActivity.class,
                new Intent(context, CustomerActivity.class).putExtra("_id", acme));
        assertTrue(DeviceHost.visibleTexts(screen).toString(), DeviceHost.visibleTexts(screen).contains("Acme Traders"));
        // In view mode neither the street input nor its label is shown.
        assertFalse(screen.findViewById(R.id.inputStreetEditText).isShown() || screen.findViewById(R.id.streetTV).isShown());
        assertFalse(DeviceHost.visibleTexts(screen).toString(), DeviceHost.visibleTexts(screen).contains("Parent:") || DeviceHost.visibleTexts(screen).contains("Parent"));
        shadowOf(screen).clickMenuItem(R.id.editCustomer);
        host.settle();
        assertTrue(screen.findViewById(R.id.streetTV).isShown());
        // The label text and the input's hint both carry the "*" mark, joined here with a space.
        assertEquals("Street* Street*", ((android.widget.TextView) screen.findViewById(R.id.streetTV)).getText() + " "
                + ((EditText) screen.findViewById(R.id.streetEditText)).getHint());
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Acme Traders Ltd");
        ((EditText) screen.findViewById(R.id.cityEditText)).setText("Mumbai");
        ((EditText) screen.findViewById(R.id.streetEditText)).setText("1 MG Road");
        // The name, city and street inputs are filled before saving, the street because it is
        // required.
        shadowOf(screen).clickMenuItem(R.id.saveCustomer);
        host.settle();
        // A successful save finishes the screen.
        assertTrue(screen.isFinishing());
        // The row holds the edited name and city, with dirty "true" so the next sync sends it.
        assertEquals(Arrays.asList("Acme Traders Ltd", "Mumbai", "true"), Arrays.asList(row(acme)));
    }

    /** Saving an edit without picking the parent again keeps the customer's parent. */
    @Test
    public void editingACustomerKeepsItsParent() {
        Customer customer = CustomerRepository.getInstance(context).getCustomer(acme);
        // Parent 77 is set only in storage; the edit screen never picks a parent, so the save must
        // carry the stored one through.
        customer.setParentId(77L);
        CustomerRepository.getInstance(context).saveCustomer(customer, null);
        CustomerActivity screen = host.launch(CustomerActivity.class,
                new Intent(context, CustomerActivity.class).putExtra("_id", acme));
        shadowOf(screen).clickMenuItem(R.id.editCustomer);
        host.settle();
        ((EditText) screen.findViewById(R.id.cityEditText)).setText("Mumbai");
        // Only the city is changed before saving.
        shadowOf(screen).clickMenuItem(R.id.saveCustomer);
        host.settle();
        assertTrue(screen.isFinishing());
        assertEquals(Long.valueOf(77L), CustomerRepository.getInstance(context).getCustomer(acme).getParentId());
    }

    @Test
    public void theDetailsAndCheckInShowInViewModeOnlyAndEditingShowsOnlyTheEditPane() {
        CustomerActivity screen = host.launch(CustomerActivity.class,
                new Intent(context, CustomerActivity.class).putExtra("_id", acme));
        // View mode shows the name, the check-in switch and the map button of the lat/lng section;
        // the change-location button stays hidden until editing.
        assertTrue(screen.findViewById(R.id.nameTextView).isShown() && screen.findViewById(R.id.checkinCheckoutSwitch).isShown()
                && screen.findViewById(R.id.viewMapButtonInLatLngSection).isShown());
        assertFalse(screen.findViewById(R.id.modifyCustomerLocationButton).isShown());
        shadowOf(screen).clickMenuItem(R.id.editCustomer);
        host.settle();
        // Launched without "_id", the screen opens for a new customer and is checked alongside the
        // edited one, so both must show only the edit pane.
        CustomerActivity added = host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class));
        for (CustomerActivity editing : new CustomerActivity[]{screen, added}) {
            assertTrue(editing.findViewById(R.id.modifyCustomerLocationButton).isShown());
            assertFalse(editing.findViewById(R.id.nameTextView).isShown() || editing.findViewById(R.id.checkinCheckoutSwitch).isShown()
                    || editing.findViewById(R.id.lastCheckinTime).isShown());
        }
    }

    /** Acme has no coordinates: both map buttons of the view pane show a label and open the map by its address. */
    @Test
    public void theViewPanesMapButtonsOpenTheCustomersMap() {
        CustomerActivity screen = host.launch(CustomerActivity.class,
                new Intent(context, CustomerActivity.class).putExtra("_id", acme));
        // Both buttons must be shown with a label, and because acme has no coordinates each opens
        // MapActivity with an address containing its city.
        for (int id : new int[]{R.id.viewMapButtonInAddressSection, R.id.viewMapButtonInLatLngSection}) {
            android.widget.Button button = (android.widget.Button) screen.findViewById(id);
            assertTrue(button.isShown() && button.getText().length() > 0);
            button.performClick();
            // getNextStartedActivity consumes the started intent, so each iteration sees the
            // intent its own click started.
            Intent map = shadowOf(screen).getNextStartedActivity();
            assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
            assertTrue(map.getStringExtra("address").contains("Pune"));
        }
    }

    @Test
    public void aLocationPickedOnTheMapIsSavedWithTheCustomer() {
        CustomerActivity screen = host.launch(CustomerActivity.class,
                new Intent(context, CustomerActivity.class).putExtra("_id", acme));
        shadowOf(screen).clickMenuItem(R.id.editCustomer);
        host.settle();
        screen.findViewById(R.id.modifyCustomerLocationButton).performClick();
        host.settle();
        Activity picker = host.current();
        assertTrue(String.valueOf(picker), picker instanceof LocationPickerFromMapActivity);
        EditText latitude = (EditText) picker.findViewById(R.id.pickLatitude);
        assertEquals("", latitude.getText().toString()); // Acme has no location yet
        latitude.setText("18.5204");
        ((EditText) picker.findViewById(R.id.pickLongitude)).setText("73.8567");
        // The use-location button finishes the picker; the settle that follows delivers its result
        // to the edit screen before the save.
        picker.findViewById(R.id.pickUseLocation).performClick();
        assertTrue(picker.isFinishing());
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.saveCustomer);
        host.settle();
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT latitude, longitude FROM customers WHERE _id = ?", new String[]{"" + acme});
        assertTrue(c.moveToFirst());
        // A tolerance of 1e-6 allows for the double conversion of the typed text.
        assertEquals(18.5204, c.getDouble(0), 1e-6);
        assertEquals(73.8567, c.getDouble(1), 1e-6);
        c.close();
    }

    @Test
    public void addingACustomerFromTheListStoresANewDirtyRow() {
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        shadowOf(list).clickMenuItem(R.id.addCustomer);
        host.settle();
        Activity screen = host.current();
        assertTrue(String.valueOf(screen), screen instanceof CustomerActivity);
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Chitale Dairy");
        ((EditText) screen.findViewById(R.id.cityEditText)).setText("Sangli");
        // The name and city were typed in the new customer's form before this save.
        shadowOf(screen).clickMenuItem(R.id.saveCustomer);
        host.settle();
        // The new row's id is unknown, so it is looked up by name.
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT _id FROM customers WHERE name = ?", new String[]{"Chitale Dairy"});
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        assertEquals(Arrays.asList("Chitale Dairy", "Sangli", "true"), Arrays.asList(row(id)));
        // Relaunching the list makes it load from storage, so the new customer's presence is read
        // from the saved row.
        list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        ((EditText) list.findViewById(R.id.customerSearchText)).setText("Chitale");
        host.settle();
        List<String> texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Chitale Dairy"));
    }

    /** The company's customer form (purpose 4) has a multi-customer field: a new customer's screen shows it. */
    @Test
    public void aNewCustomersFormShowsItsCustomersField() throws Exception {
        // INSERT OR REPLACE sets up form spec 802 with purpose 4; its single synced field is
        // marked visibleForCreation, which is what the new customer's screen must show.
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT OR REPLACE INTO form_specs (_id, title, withdrawn, visible, purpose, is_system_defined) VALUES (802, 'Customer details', 'false', 1, 4, 1)", new Object[0]);
        Provisioned.sync(context, new JSONObject().put("fieldSpecs", new org.json.JSONArray().put(new JSONObject().put("formSpecId", 802).put("fieldSpecId", 8021)
                .put("uniqueId", "8021").put("fieldLabel", "Outlets").put("fieldSelector", "F1").put("fieldType", 30).put("displayOrder", 1).put("pageId", 1)
                .put("required", false).put("barcodeField", false).put("visible", 1).put("editable", 1).put("visibleForCreation", true).put("formula", ""))));
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        shadowOf(list).clickMenuItem(R.id.addCustomer);
        host.settle();
        List<String> texts = DeviceHost.visibleTexts(host.current());
        assertTrue(texts.toString(), texts.contains("Outlets"));
    }

    @Test
    public void pickModesReturnTheChosenCustomersToTheFormField() {
        // In "pick" mode, one tap finishes the list with RESULT_OK and the tapped customer's local
        // id.
        CustomersActivity pick = host.launch(CustomersActivity.class,
                new Intent(context, CustomersActivity.class).setAction("pick"));
        tapRow(pick, 1);
        ShadowActivity shadow = shadowOf(pick);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(birla, shadow.getResultIntent().getLongExtra("localCustomerId", 0));

        // In multi-pick mode the "ids" extra pre-ticks acme; tapping it unticks it and tapping
        // birla ticks it, the list stays open until done, and the result lists only birla.
        CustomersActivity multi = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class)
                .setAction("pick_multi_customers").putExtra("ids", new String[]{"" + acme}));
        tapRow(multi, 0); // unpicks Acme, picked before
        tapRow(multi, 1);
        assertFalse(multi.isFinishing());
        multi.findViewById(R.id.pickDoneButton).performClick();
        ArrayList<String> ids = shadowOf(multi).getResultIntent().getStringArrayListExtra("localCustomerIds");
        assertEquals(Arrays.asList("" + birla), ids);
    }

    @Test
    public void theOptionsOfACustomerFillANewFormForIt() throws Exception {
        // A single form spec is stored so the options list's first row is that form.
        Provisioned.formSpec(context, 7, "Visit Report");
        Activity options = host.launch(CustomerOptionsActivity.class,
                new Intent(context, CustomerOptionsActivity.class).putExtra("localCustomerIdForJob", acme));
        RecyclerView rows = (RecyclerView) options.findViewById(R.id.customerOptionsRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // Tapping row 0 opens AdvancedFormActivity with form spec 7 and the customer's local id.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.customerOptionLayout).performClick();
        host.settle();
        Activity form = host.current();
        assertTrue(String.valueOf(form), form instanceof AdvancedFormActivity);
        assertEquals(7L, form.getIntent().getLongExtra("formSpecId", 0));
        assertEquals(acme, form.getIntent().getLongExtra("localCustomerId", 0));
    }

    /** A saved form of the employee's own, opened for a customer without leave to edit, offers no Edit. */
    @Test
    public void aFormOpenedForACustomerWithoutEditOffersNoEdit() throws Exception {
        Provisioned.formSpec(context, 7, "Visit Report");
        Provisioned.sync(context, new JSONObject().put("forms", new JSONObject().put("data", new JSONObject().put("added", new org.json.JSONArray()
                .put(new JSONObject("{formId:901,formSpecId:7,filledBy:102,createdTime:'2024-01-14 09:00:00',modifiedTime:'2024-01-14 09:00:00',deleted:false}"))))));
        // The synced form's remote id 901 is mapped to the local id that the form screen takes.
        long formId = in.dorsanex.effortplus.dao.FormDao.getInstance(context).getLocalIdFromRemoteId(901L);
        AdvancedFormActivity form = host.launch(AdvancedFormActivity.class, AdvancedFormActivity.createFormIntentWithCustomer(context,
                formId, in.dorsanex.effortplus.FormHost.FormMode.VIEW, in.dorsanex.effortplus.FormHost.FormSource.OPEN_FORM, acme, false));
        host.settle();
        // RoboMenu lets onCreateOptionsMenu be called directly so the Edit item's visibility can
        // be read.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(form);
        form.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.editForm).isVisible());
    }

    /** The arrow of the options' Activities header folds its forms away, and a second tap shows them again. */
    @Test
    public void theActivitiesArrowOfTheOptionsFoldsAndUnfoldsItsForms() throws Exception {
        Provisioned.formSpec(context, 7, "Visit Report");
        Activity options = host.launch(CustomerOptionsActivity.class,
                new Intent(context, CustomerOptionsActivity.class).putExtra("localCustomerIdForJob", acme));
        RecyclerView rows = (RecyclerView) options.findViewById(R.id.customerOptionsRecyclerView);
        // The first tap folds the forms away, so the form's title is hidden; the second shows it
        // again.
        for (boolean shown : new boolean[]{false, true}) {
            // Laid out before the tap so the arrow's holder exists, and again after it so the
            // visible texts reflect the fold.
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 2000);
            DeviceHost.tap(options, "collapseExpandWorkdetailsImg");
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 2000);
            assertEquals(shown, DeviceHost.visibleTexts(options).contains("Visit Report"));
        }
    }

    @Test
    public void filteringByTypeListsOnlyThatTypesCustomers() throws Exception {
        Provisioned.sync(context, new JSONObject().put("customerTypes", Provisioned.company().getJSONArray("customerTypes")));
        Customer distributor = CustomerRepository.getInstance(context).getCustomer(birla);
        // birla is given customer type 2; the filter dialog's item 1 is "Distributor", and picking
        // it leaves only birla in the list.
        distributor.setCustomerTypeId(2);
        CustomerRepository.getInstance(context).saveCustomer(distributor, null);
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        shadowOf(list).clickMenuItem(R.id.filterByType);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Distributor", dialog.getListView().getAdapter().getItem(1));
        // performItemClick takes a null view, position 1 and id 1.
        dialog.getListView().performItemClick(null, 1, 1);
        host.settle();
        List<String> texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Birla Stores") && !texts.contains("Acme Traders"));
    }

    @Test
    public void theAnniversariesOfTheListShowTheCustomersEventDays() throws Exception {
        JSONObject company = Provisioned.company();
        // Syncs the company's customers and anniversary events, so customer 501 and its event date
        // appear in the anniversaries list.
        Provisioned.sync(context, new JSONObject().put("customers", company.getJSONArray("customers"))
                .put("anniversaryEvents", company.getJSONArray("anniversaryEvents")));
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        shadowOf(list).clickMenuItem(R.id.customersAnniversaries);
        host.settle();
        Activity screen = host.current();
        assertTrue(String.valueOf(screen), screen instanceof CustomersAnniversaryActivity);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.anniversaryRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        List<String> texts = DeviceHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Green Leaf Stores") && texts.contains("1 June 2015"));
        // the row opens its customer
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        Activity customer = host.current();
        assertTrue(String.valueOf(customer), customer instanceof CustomerActivity);
        // The anniversary row opens CustomerActivity with the local id of remote customer 501 in
        // "_id".
        assertEquals(CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L), (Long) customer.getIntent().getLongExtra("_id", 0));
    }

    /** Green Leaf's Birthday cleared with the date dialog's delete (day and month 0) leaves the Anniversaries list, which shows the other dates. */
    @Test
    public void aDateClearedWithTheDialogsDeleteLeavesTheAnniversaries() throws Exception {
        JSONObject company = Provisioned.company();
        // Adds event 62 for customer 502 so the anniversaries list still shows another date after
        // 501's is cleared.
        Provisioned.sync(context, new JSONObject().put("customers", company.getJSONArray("customers")).put("anniversaryEvents", company.getJSONArray("anniversaryEvents")
                .put(new JSONObject().put("id", 62).put("customerId", 502).put("entityId", 91).put("day", 20).put("month", 3).put("year", 2010).put("notified", false).put("createdTime", "2010-03-20 00:00:00"))));
        // An entity spec and entity 91 give the view pane an anniversary row labelled for entity
        // 91, the entity of the synced event.
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO entity_specs (_id, title, withdrawn) VALUES (95, 'Anniversary Types', 'false')");
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO entities (_id, remote_id, entity_spec_id, list_identifier, deleted) VALUES (91, 91, 95, 'Birthday', 'false')");
        CustomerActivity customer = host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class)
                .putExtra("_id", CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L)));
        // The icon is the third child of the first child of the pane's first row.
        android.view.ViewGroup rows = (android.view.ViewGroup) customer.findViewById(R.id.viewAnniversaryLayout);
        ((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_delete).performClick();
        host.settle();
        // Launches the list and opens its anniversaries from the menu.
        shadowOf(host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class))).clickMenuItem(R.id.customersAnniversaries);
        host.settle();
        RecyclerView list = (RecyclerView) host.current().findViewById(R.id.anniversaryRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> texts = DeviceHost.visibleTexts(host.current());
        assertTrue(texts.toString(), texts.contains("20 March 2010") && !texts.contains("Green Leaf Stores"));
    }

    /** Green Leaf's Birthday (stored) and Founding day (none yet): each row's icon opens the date dialog, whose Ok stores and shows the date. */
    @Test
    public void theViewPanesAnniversaryIconsStoreThePickedDate() throws Exception {
        Provisioned.sync(context, new JSONObject().put("customers", Provisioned.company().getJSONArray("customers"))
                .put("anniversaryEvents", Provisioned.company().getJSONArray("anniversaryEvents")));
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO entity_specs (_id, title, withdrawn) VALUES (95, 'Anniversary Types', 'false')");
        // Two entities, 91 and 92, give the view pane two anniversary rows.
        CacheManager.getInstance(context).getCacheAlternate().execSql("INSERT INTO entities (_id, remote_id, entity_spec_id, list_identifier, deleted)"
                + " VALUES (91, 91, 95, 'Birthday', 'false'), (92, 92, 95, 'Founding day', 'false')");
        CustomerActivity screen = host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class)
                .putExtra("_id", CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L)));
        android.view.ViewGroup rows = (android.view.ViewGroup) screen.findViewById(R.id.viewAnniversaryLayout);
        // The rows sit at pane children 0 and 2; in each, the icon is the third child of the row's
        // first child.
        for (int i = 0; i < 2; i++) {
            ((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(2 * i)).getChildAt(0)).getChildAt(2).performClick();
            // DatePicker months are zero-based, so month index 2 is stored as anniversary_month 3,
            // and the days are 5 and 6.
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            ((android.widget.DatePicker) dialog.findViewById(R.id.eventDatePicker)).updateDate(1990, 2, 5 + i);
            dialog.findViewById(R.id.okButton).performClick();
            assertFalse(dialog.isShowing());
        }
        List<String> texts = DeviceHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("5 March 1990") && texts.contains("6 March 1990"));
        // The query concatenates "entity day month year dirty" for each of 501's events in
        // entity_id order, separated by commas; dirty is "true" because the dialog's Ok stores the
        // dates unsynced.
        assertEquals("91 5 3 1990 true,92 6 3 1990 true", Provisioned.text(context, "SELECT group_concat(entity_id || ' ' || anniversary_day || ' '"
                + " || anniversary_month || ' ' || anniversary_year || ' ' || dirty) FROM (SELECT * FROM anniversary_matters WHERE customer_remote_id = 501 ORDER BY entity_id)"));
    }

    @Test
    public void aServerCustomerShowsItsNumberAndHistoryAndNoMissingAddressPart() throws Exception {
        JSONObject company = Provisioned.company();
        // Adds customer 509, whose only address parts are street and city; its list row must not
        // show "null" for the missing parts.
        Provisioned.sync(context, new JSONObject().put("customerTypes", company.getJSONArray("customerTypes")).put("customers", company.getJSONArray("customers")
                .put(new JSONObject("{id:509,customerNo:'C509',name:'Hill View',street:'9 Hill Rd',city:'Mysuru',customerTypeId:1}")))
                .put("customerHistories", company.getJSONArray("customerHistories")));
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        ((EditText) list.findViewById(R.id.customerSearchText)).setText("Hill View");
        host.settle();
        List<String> texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Hill View") && !texts.toString().contains("null"));

        CustomerActivity screen = host.launch(CustomerActivity.class, new Intent(context, CustomerActivity.class)
                .putExtra("_id", CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L)));
        texts = DeviceHost.visibleTexts(screen);
        // The view pane shows the customer number synced for 501.
        assertTrue(texts.toString(), texts.contains("Green Leaf Stores") && texts.contains("C501"));
        screen.findViewById(R.id.viewTask).performClick();
        host.settle();
        Activity history = host.current();
        texts = DeviceHost.visibleTexts(history);
        // The history screen lists entry 301 and not its empty-list text.
        assertTrue(texts.toString(), texts.contains("301") && !texts.contains("No Customer history"));
    }

    /** A route plan entry of a customer's history shows, though its route plan is not on the device. */
    @Test
    public void aRoutePlanEntryOfTheHistoryShowsWithoutItsRoutePlan() throws Exception {
        JSONObject company = Provisioned.company();
        // A history entry of type 3 whose route plan is never synced; the screen must still show
        // its identifier.
        Provisioned.sync(context, new JSONObject().put("customerTypes", company.getJSONArray("customerTypes")).put("customers", company.getJSONArray("customers"))
                .put("customerHistories", new org.json.JSONArray().put(new JSONObject("{historyId:802,customerId:501,historyType:3,type:3,"
                        + "identifier:'Central loop',startTime:'2024-01-11 00:00:00',endTime:'2024-01-11 23:59:59',createdTime:'2024-01-11 09:30:00'}"))));
        Activity history = host.launch(CustomerHistoriesActivity.class, new Intent(context, CustomerHistoriesActivity.class)
                .putExtra("localCustomerId", CustomerRepository.getInstance(context).getLocalIdByRemoteId(501L)));
        host.settle();
        List<String> texts = DeviceHost.visibleTexts(history);
        assertTrue(texts.toString(), texts.contains("Central loop"));
    }

    /** The phone's contacts: one provider row per number, as the contacts app gives them. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Accepts creation without setup; every query returns the same three rows, whatever the
         * projection, selection or sort order.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows 1 and 2 share contact id "7" with different numbers, and row 3 belongs to
            // contact "8".
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});
            rows.addRow(new Object[]{1, "7", "Dinesh Patil", "9822011111"});
            rows.addRow(new Object[]{2, "7", "Dinesh Patil", "9822022222"});
            rows.addRow(new Object[]{3, "8", "Esha Rao", "9890033333"});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void addingFromPhoneContactsMakesOneCustomerPerPickedContact() {
        // Registers the provider under the contacts authority so the contacts screen's queries
        // reach it.
        Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts");
        CustomersActivity list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        shadowOf(list).clickMenuItem(R.id.addFromContacts);
        host.settle();
        Activity contacts = host.current();
        assertTrue(String.valueOf(contacts), contacts instanceof ContactsActivity);
        RecyclerView rows = (RecyclerView) contacts.findViewById(R.id.contactRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        List<String> texts = DeviceHost.visibleTexts(contacts);
        // Only the first number of the contact with two rows is listed; the second is not shown
        // separately.
        assertTrue(texts.toString(), texts.contains("9822011111") && !texts.contains("9822022222"));
        // Ticks adapter positions 0 and 2; the customers saved below show that these are the two
        // contacts.
        for (int position : new int[]{0, 2}) {
            CheckBox tick = (CheckBox) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pickContactsCheck);
            // Marked pressed before the click, as a finger touch would leave it.
            tick.setPressed(true);
            tick.performClick();
        }
        shadowOf(contacts).clickMenuItem(R.id.done);
        host.settle();
        // Done opens one customer screen per picked contact, in order; each save stores a dirty
        // row with the contact's name and first number and moves on, and after the last one the
        // list is current again.
        for (String[] expected : new String[][]{{"Dinesh Patil", "9822011111"}, {"Esha Rao", "9890033333"}}) {
            Activity screen = host.current();
            assertTrue(String.valueOf(screen), screen instanceof CustomerActivity);
            assertEquals(expected[0], ((EditText) screen.findViewById(R.id.nameEditText)).getText().toString());
            shadowOf(screen).clickMenuItem(R.id.saveCustomer);
            host.settle();
            Cursor c = CacheManager.getInstance(context).getCache().rawQuery(
                    "SELECT phone, dirty FROM customers WHERE name = ?", new String[]{expected[0]});
            assertTrue(c.moveToFirst());
            assertEquals(Arrays.asList(expected[1], "true"), Arrays.asList(c.getString(0), c.getString(1)));
            c.close();
        }
        assertTrue(host.current() instanceof CustomersActivity);
    }

    @Test
    public void contactsTickedBeforeTheScreenTurnsStayTickedAndAnUntickAfterItHolds() {
        Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts");
        // setup() runs the activity through resume; recreate() below rebuilds it as a
        // configuration change would.
        org.robolectric.android.controller.ActivityController<ContactsActivity> picker = Robolectric.buildActivity(ContactsActivity.class).setup();
        tickContact(picker.get(), 0);
        tickContact(picker.get(), 2);
        picker.recreate();
        host.settle();
        // After recreate, tapping position 2 again unticks it, so only the first contact stays
        // picked.
        tickContact(picker.get(), 2);
        shadowOf(picker.get()).clickMenuItem(R.id.done);
        // Done starts the next screen with the picked contacts as a serializable list under
        // "selectedContact".
        List<?> picked = (List<?>) shadowOf(picker.get()).getNextStartedActivity().getSerializableExtra("selectedContact");
        assertEquals(1, picked.size());
        // getSecond() of the picked Details holds the contact's display name.
        assertEquals("Dinesh Patil", ((in.dorsanex.effortplus.model.Details) picked.get(0)).getSecond());
    }

    /**
     * Measures and lays out the list before each tap, as tapRow does, because recreate replaces
     * the views and their holders.
     */
    private static void tickContact(Activity contacts, int position) {
        RecyclerView rows = (RecyclerView) contacts.findViewById(R.id.contactRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        CheckBox tick = (CheckBox) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pickContactsCheck);
        tick.setPressed(true);
        tick.performClick();
    }
}
