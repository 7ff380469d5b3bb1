package in.dorsanex.effortplus;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.model.Customer;

/**
 * The customers of a day or route plan ("customerids": local ids joined by commas) on a map, one
 * marker each, joined in plan order by a line. Customers without a location are left off.
 */
public class CustomersRouteMapActivity extends ThemedActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers_route_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_customers_route_map);
        }
        SupportMapFragment mapFragment = new SupportMapFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.customersMapContainer, mapFragment).commitNow();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        String ids = getIntent().getStringExtra("customerids");
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        CustomerRepository customers = CustomerRepository.getInstance(getApplicationContext());
        PolylineOptions line = new PolylineOptions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int count = 0;
        for (String id : ids.split(",")) {
            Customer customer = customers.getCustomer(Long.valueOf(id.trim()));
            if (customer == null || customer.getLatitude() == null || customer.getLongitude() == null) {
                continue;
            }
            LatLng position = new LatLng(customer.getLatitude(), customer.getLongitude());
            map.addMarker(new MarkerOptions().position(position).title(customer.getName()));
            line.add(position);
            bounds.include(position);
            count++;
        }
        if (count > 1) {
            map.addPolyline(line);
            final GoogleMap loadedMap = map;
            final LatLngBounds area = bounds.build();
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    loadedMap.moveCamera(CameraUpdateFactory.newLatLngBounds(area, 50));
                }
            });
        } else if (count == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(line.getPoints().get(0), 15));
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
