/*
 * Checks the customer repository against a database reset before each test. A customer saved
 * through the repository reads back by its local id, and its address and parent values land in the
 * customers table's own columns. Its remote id, local id and dirty flag also map onto one another.
 * setUp resets the database before getting the repository, so the dirty count starts at zero; the
 * customer helper builds the record each test saves.
 */
package in.dorsanex.effortplus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.FreshDatabase;
import in.dorsanex.effortplus.model.Customer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomerRepositoryTest {
    private Context context;
    private CustomerRepository repository;

    @Before
    public void setUp() throws Exception {
        // The reset runs before getInstance, so the counts below see only the rows these tests
        // save.
        FreshDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        repository = CustomerRepository.getInstance(context);
    }

    /**
     * Builds an unsaved customer with fixed address fields, parent 77 and the dirty flag set; only
     * the name and remote id vary, so two calls with the same remote id differ only by name.
     */
    private Customer customer(String name, Long remoteId) {
        Customer c = new Customer();
        c.setName(name);
        c.setRemoteId(remoteId);
        c.setStreet("12 Mill Road");
        c.setCity("Pune");
        c.setParentId(77L);
        c.setBankName("kept only in memory");
        c.setDirty(true);
        return c;
    }

    @Test
    public void savedCustomerReadsBackWithItsAddressColumns() {
        Customer c = customer("Acme Traders", 501L);
        repository.saveCustomer(c, null);
        assertNotNull(c.getLocalId());

        Customer back = repository.getCustomer(c.getLocalId());
        assertEquals("Acme Traders", back.getName());
        assertEquals(Long.valueOf(501L), back.getRemoteId());
        // Reads the raw row instead of the model, so the assertions check the street, city and
        // parent_customer_id columns themselves.
        Cursor cursor = CacheManager.getInstance(context).getCache().rawQuery(
                "SELECT street, city, parent_customer_id FROM customers WHERE _id = ?", new String[]{"" + c.getLocalId()});
        cursor.moveToFirst();
        assertEquals("12 Mill Road", cursor.getString(0));
        assertEquals("Pune", cursor.getString(1));
        assertEquals(77L, cursor.getLong(2));
        cursor.close();
    }

    @Test
    public void mapsRemoteAndLocalIdsAndTracksTheDirtyFlag() {
        Customer first = customer("First", 601L);
        Customer second = customer("Second", 602L);
        repository.saveCustomer(first, null);
        repository.saveCustomer(second, null);

        assertEquals(first.getLocalId(), repository.getLocalIdByRemoteId(601L));
        assertEquals(Long.valueOf(602L), repository.getRemoteId(second.getLocalId()));
        // Both saves keep the dirty flag the helper set, so the count is 2; clearing it by remote
        // id 601 leaves 1.
        assertEquals(2, repository.countDirtyCustomers());

        repository.setDirty(false, 601L);
        assertEquals(1, repository.countDirtyCustomers());

        // saving again under the same remote id updates the row instead of adding one
        Customer again = customer("First renamed", 601L);
        repository.saveCustomer(again, null);
        assertEquals(first.getLocalId(), repository.getLocalIdByRemoteId(601L));
        assertEquals("First renamed", repository.getCustomer(first.getLocalId()).getName());
    }
}
