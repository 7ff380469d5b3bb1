package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.HomeActivity;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.HomeScreenIconStore;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.HomeScreenIconDto;
import in.dorsanex.effortplus.ScreenTestSupport;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest extends ScreenTestSupport {
    private long acme;
    private long birla;

    @Before
    public void seed() {
        acme = save("Acme Traders", "Pune");
        birla = save("Birla Stores", "Nashik");
    }

    private long save(String name, String city) {
        Customer c = new Customer();
        c.setName(name);
        c.setCity(city);
        c.setDirty(false);
        CustomerRepository.getInstance(context).saveCustomer(c, null);
        return c.getLocalId();
    }

    private static void tapRow(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.customersRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.customer_card).performClick();
    }

    private String[] row(long id) {
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT name, city, dirty FROM customers WHERE _id = ?", new String[]{"" + id});
        try {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void homeTileOpensTheListWhichSearchesAndOpensACustomer() throws Exception {
        HomeScreenIconStore.getInstance(context).save(HomeScreenIconDto.fromJson(new JSONObject(
                "{id:1,itemId:'2',displayOrder:1,itemType:3,itemLabel:'Customers',visibility:true,appId:1}"), context));
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        home.findViewById(R.drawable.customers_home).performClick();
        host.settle();
        Activity list = host.current();
        assertTrue(String.valueOf(list), list instanceof CustomersActivity);
        List<String> texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Acme Traders") && texts.contains("Birla Stores"));

        ((EditText) list.findViewById(R.id.customerSearchText)).setText("birla");
        host.settle();
        texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Birla Stores") && !texts.contains("Acme Traders"));

        tapRow(list, 0);
        host.settle();
        Activity options = host.current();
        assertTrue(String.valueOf(options), options instanceof CustomerOptionsActivity);
        assertEquals(birla, options.getIntent().getLongExtra("localCustomerIdForJob", 0));
        assertTrue(DeviceHost.visibleTexts(options).contains("Birla Stores"));
    }

    @Test
    public void editingACustomerSavesItDirtyForSync() {
        CustomerActivity screen = host.launch(CustomerActivity.class,
                new Intent(context, CustomerActivity.class).putExtra("_id", acme));
        assertTrue(DeviceHost.visibleTexts(screen).toString(), DeviceHost.visibleTexts(screen).contains("Acme Traders"));
        shadowOf(screen).clickMenuItem(R.id.editCustomer);
        host.settle();
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Acme Traders Ltd");
        ((EditText) screen.findViewById(R.id.cityEditText)).setText("Mumbai");
        shadowOf(screen).clickMenuItem(R.id.saveCustomer);
        host.settle();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("Acme Traders Ltd", "Mumbai", "true"), Arrays.asList(row(acme)));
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
        shadowOf(screen).clickMenuItem(R.id.saveCustomer);
        host.settle();
        Cursor c = CacheManager.getInstance(context).getCache().rawQuery("SELECT _id FROM customers WHERE name = ?", new String[]{"Chitale Dairy"});
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        assertEquals(Arrays.asList("Chitale Dairy", "Sangli", "true"), Arrays.asList(row(id)));
        list = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class));
        ((EditText) list.findViewById(R.id.customerSearchText)).setText("Chitale");
        host.settle();
        List<String> texts = DeviceHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Chitale Dairy"));
    }

    @Test
    public void pickModesReturnTheChosenCustomersToTheFormField() {
        CustomersActivity pick = host.launch(CustomersActivity.class,
                new Intent(context, CustomersActivity.class).setAction("pick"));
        tapRow(pick, 1);
        ShadowActivity shadow = shadowOf(pick);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(birla, shadow.getResultIntent().getLongExtra("localCustomerId", 0));

        CustomersActivity multi = host.launch(CustomersActivity.class, new Intent(context, CustomersActivity.class)
                .setAction("pick_multi_customers").putExtra("ids", new String[]{"" + acme}));
        tapRow(multi, 0); // unpicks Acme, picked before
        tapRow(multi, 1);
        assertFalse(multi.isFinishing());
        multi.findViewById(R.id.pickDoneButton).performClick();
        ArrayList<String> ids = shadowOf(multi).getResultIntent().getStringArrayListExtra("localCustomerIds");
        assertEquals(Arrays.asList("" + birla), ids);
    }
}
