/*
 * Resolves a single position from the launching intent and marks it on a Google map. onCreate only
 * sets the title and requests the map asynchronously. onMapReady then takes coordinates from the
 * extras, or geocodes the address to its first match, and places one marker with the camera at
 * zoom 15. When neither source yields a position, a short toast is shown and the map stays empty.
 */
package in.dorsanex.effortplus;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import in.dorsanex.effortaeoncredit.R;

/**
 * Shows one place on the map: extras "latitude"/"longitude", or else "address" looked up with the
 * Geocoder; "name" is the marker's title.
 */
public class MapActivity extends ThemedActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String name = getIntent().getStringExtra("name");
        getSupportActionBar().setTitle(TextUtils.isEmpty(name) ? "Map" : name);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng position = null;
        // Both coordinates must be present to be used; a lone latitude or longitude falls through
        // to the address lookup.
        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")) {
            position = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        } else {
            String address = getIntent().getStringExtra("address");
            try {
                // An empty address skips the Geocoder entirely; otherwise only the single best
                // match is requested.
                List<Address> found = TextUtils.isEmpty(address) ? null
                        : new Geocoder(this, Locale.getDefault()).getFromLocationName(address, 1);
                if (found != null && !found.isEmpty()) {
                    position = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                }
            } catch (Exception e) {
                // Any exception from the lookup is logged and leaves position null, which the
                // toast below reports.
                EffortApplication.log("MapActivity", e.toString());
            }
        }
        if (position == null) {
            Toast.makeText(this, "Location not found", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = getIntent().getStringExtra("name");
        // A missing name gives an empty marker title rather than null.
        map.addMarker(new MarkerOptions().position(position).title(TextUtils.isEmpty(name) ? "" : name));
        // Centres and zooms in one step to zoom level 15 on the marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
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
