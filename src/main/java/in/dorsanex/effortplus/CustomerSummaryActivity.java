package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTypeDao;
import in.dorsanex.effortplus.model.Customer;

/**
 * A short read-only summary of one customer (extra "_id", the local id) in
 * ViewCustomerSummaryFragment, opened from the summary button of the customer cards.
 */
public class CustomerSummaryActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_summary);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CustomerRepository repository = CustomerRepository.getInstance(getApplicationContext());
        Customer customer = repository.getCustomer(getIntent().getLongExtra("_id", 0L));
        if (customer == null) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(customer.getName());
        List<String> lines = new ArrayList<>();
        add(lines, "Code", customer.getCustomerNo());
        Integer typeId = customer.getCustomerTypeId();
        add(lines, "Type", typeId == null || typeId == 0 ? getString(R.string.uncategorized)
                : CustomerTypeDao.getInstance(getApplicationContext()).getNameById(typeId));
        add(lines, "Contact", TextUtils.join(" ", new String[]{nz(customer.getPcTitle()), nz(customer.getPcFirstName()), nz(customer.getPcLastName())}).trim());
        add(lines, "Phone", customer.getPcPhone());
        add(lines, "Email", customer.getPcEmail());
        add(lines, "Address", repository.buildAddressString(customer));
        if (customer.getDistance() != null) {
            add(lines, "Distance", String.format("%.1f km", customer.getDistance() / 1000));
        }
        TextView text = (TextView) getSupportFragmentManager().findFragmentById(R.id.customerSummaryFragment)
                .getView().findViewById(R.id.customerSummaryText);
        text.setText(TextUtils.join("\n", lines));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static void add(List<String> lines, String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            lines.add(label + ": " + value);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
