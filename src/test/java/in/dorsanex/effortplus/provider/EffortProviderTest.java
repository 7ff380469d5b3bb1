/*
 * Exercises EffortProvider through a ContentResolver. The test app is the plain Application, so
 * the test's own start-up class is not used. A customer saved through CustomerRepository with
 * remote id 42 must be found by a selection on the Customers URI. An update on the row URI built
 * from its local id must then change exactly one row, and the change must be visible through a
 * query on that same row URI.
 */
package in.dorsanex.effortplus.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import in.dorsanex.effortplus.FreshDatabase;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.model.Customer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EffortProviderTest {

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        // Registers the provider under its authority so resolver calls on its URIs reach it. This
        // runs after the database reset, so the provider starts on an empty store.
        Robolectric.setupContentProvider(EffortProvider.class, EffortProvider.AUTHORITY);
    }

    @Test
    public void customersUriQueriesTheCustomersTable() {
        Customer c = new Customer();
        c.setName("Provider Stores");
        c.setRemoteId(42L);
        CustomerRepository.getInstance(RuntimeEnvironment.getApplication()).saveCustomer(c, null);

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The selection binds "42" as a string argument against remote_id, and exactly one row
        // must match.
        Cursor cursor = resolver.query(EffortProvider.Customers.CONTENT_URI, EffortProvider.Customers.PROJECTION,
                "remote_id = ?", new String[]{"42"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Provider Stores", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("name", "Renamed Stores");
        // The row URI appends the customer's local id, so the update and the following query need
        // no selection. The update must report 1 row changed.
        Uri row = Uri.withAppendedPath(EffortProvider.Customers.CONTENT_URI, "" + c.getLocalId());
        assertEquals(1, resolver.update(row, values, null, null));
        cursor = resolver.query(row, new String[]{"name"}, null, null, null);
        cursor.moveToFirst();
        assertEquals("Renamed Stores", cursor.getString(0));
        cursor.close();
    }
}
