package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortaeoncredit.R;

/**
 * Lets the user pick a point: starts at the extras "latitude"/"longitude" (title "of"), takes typed
 * coordinates or the device's last fix, and returns them as the string extras "latitude" and
 * "longitude" with RESULT_OK.
 */
public class LocationPickerFromMapActivity extends ThemedActivity implements OnMapReadyCallback {
    private GoogleMap map;
    private EditText latitudeText;
    private EditText longitudeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String of = getIntent().getStringExtra("of");
        getSupportActionBar().setTitle(TextUtils.isEmpty(of) ? "Pick location" : "Location of " + of);
        findViewById(R.id.pickerLayout).setVisibility(View.VISIBLE);
        latitudeText = (EditText) findViewById(R.id.pickLatitude);
        longitudeText = (EditText) findViewById(R.id.pickLongitude);
        if (getIntent().getSerializableExtra("latitude") != null && getIntent().getSerializableExtra("longitude") != null) {
            latitudeText.setText(String.valueOf(getIntent().getDoubleExtra("latitude", 0)));
            longitudeText.setText(String.valueOf(getIntent().getDoubleExtra("longitude", 0)));
        }
        findViewById(R.id.pickMyLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useLastFix();
            }
        });
        findViewById(R.id.pickUseLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnLocation();
            }
        });
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        showPoint();
    }

    private void showPoint() {
        if (map == null) return;
        try {
            LatLng point = new LatLng(Double.parseDouble(latitudeText.getText().toString()),
                    Double.parseDouble(longitudeText.getText().toString()));
            map.clear();
            map.addMarker(new MarkerOptions().position(point));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        } catch (NumberFormatException e) {
            // no point to show yet
        }
    }

    private void useLastFix() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            }
        } catch (SecurityException e) {
            EffortApplication.log("LocationPicker", e.toString());
        }
        if (best == null) {
            Toast.makeText(this, "Current location not available", Toast.LENGTH_SHORT).show();
            return;
        }
        latitudeText.setText(String.valueOf(best.getLatitude()));
        longitudeText.setText(String.valueOf(best.getLongitude()));
        showPoint();
    }

    private void returnLocation() {
        String latitude = latitudeText.getText().toString().trim();
        String longitude = longitudeText.getText().toString().trim();
        try {
            Double.parseDouble(latitude);
            Double.parseDouble(longitude);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Enter a valid location", Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("latitude", latitude).putExtra("longitude", longitude));
        finish();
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
