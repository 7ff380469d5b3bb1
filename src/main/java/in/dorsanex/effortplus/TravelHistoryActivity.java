/*
 * Shows a day's stored location track on a Google map for today, yesterday or the day before,
 * chosen with three buttons. It also keeps a fused-location client connected for live updates.
 * Drawing needs both the map from onMapReady and a connected client. onConnected loads locations
 * on connect, and onMapReady loads them if the client is already connected, so whichever arrives
 * second produces the visible track. loadLocations reads selectedDay, fetches that day's points
 * and passes them to drawTrack, which places markers and a polyline and zooms to fit. Location
 * updates are rebroadcast locally to LocationReceiver, which only marks a refresh as pending.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TravelHistoryDao;
import in.dorsanex.effortplus.model.LocationPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TravelHistoryActivity extends ThemedActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {
    /**
     * Shared by every instance: updates every 5000 ms, no closer than 16 ms apart, at high
     * accuracy. It is used when the client connects.
     */
    private static final LocationRequest locationRequest = LocationRequest.create().setInterval(5 * 1000L).setFastestInterval(16L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    LocationsDao locationsDao;

    /**
     * The same context is given to LocalBroadcastManager for register, send and unregister, so all
     * three go through one manager.
     */
    Context activityContext;

    /**
     * Zoom for the single-point camera move; it stays 0, the whole world, until onMapReady sets it
     * to 12.
     */
    int mapZoom = 0;

    private GoogleMap map;
    /**
     * Markers added by the current drawing pass; zoomToMarkers builds its bounds from them, and
     * each redraw empties the list together with the map.
     */
    private List<Marker> markers;
    private TravelHistoryDao travelHistoryDao;
    private ProgressBar progressSpinner;
    private Button todayButton, yesterdayButton, dayBeforeYesterdayButton;
    private Toolbar toolbar;
    private Location currentLocation;
    /**
     * LocationReceiver sets this true. reloadDay and onCreate set it false.
     */
    private boolean refreshPending = true;
    private String action;
    private LocationReceiver locationReceiver;
    private SettingsCache preferences;

    /**
     * Built once by connectClient and disconnected in onDestroy; this activity receives its
     * connection callbacks and location updates.
     */
    public GoogleApiClient apiClient;

    public TravelHistoryActivity() {
        // Created at construction, before onCreate, so drawTrack and zoomToMarkers always find a
        // list.
        markers = new ArrayList<Marker>();
    }

    /**
     * Redraws the selected day: it clears the cached current location and the pending flag,
     * refreshes menu visibility, then loads that day's points.
     */
    private void reloadDay() {

        currentLocation = null;
        refreshPending = false;
        supportInvalidateOptionsMenu();
        loadLocations();
    }

    /**
     * Centres on the point at mapZoom without animation; it does nothing before the map exists or
     * for a null point.
     */
    private void moveCamera(LatLng location) {
        if (map == null) {
            return;
        }

        if (location != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, mapZoom);
            map.moveCamera(update);
        }
    }

    /**
     * Picks red for last, otherwise green for first, otherwise orange. Last is tested first, so a
     * point flagged both ways would be red. Each added marker is recorded in markers for later
     * zooming.
     */
    private void addMarker(LatLng location, String label, boolean first, boolean last, LatLng previous) {
        if (map == null) {
            return;
        }
        if (location != null) {
            MarkerOptions markerOptions;
            if (last) {
                markerOptions = new MarkerOptions().title(label).position(location);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_red));
            } else if (first) {
                markerOptions = new MarkerOptions().title(label).position(location);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_green));
            } else {
                markerOptions = new MarkerOptions().title(label).position(location);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map_orange));
            }
            Marker marker = map.addMarker(markerOptions);
            markers.add(marker);
        }
    }

    /**
     * Callers pass a non-empty list; loadLocations calls this only when at least one point was
     * found.
     */
    private void drawTrack(ArrayList<LocationPoint> locations) {
        // Without a map nothing can be drawn, but the list is still emptied so no stale markers
        // feed zoomToMarkers.
        if (map == null) {
            if (markers != null) {
                markers.clear();
            }
            return;
        }


        // Removes every earlier marker and line from the map, and the list is emptied to match.
        map.clear();
        if (markers != null) {
            markers.clear();
        }

        // A single point gets a green marker and a camera move at mapZoom, with no polyline; if
        // its coordinates are null nothing is drawn.
        if (locations.size() == 1) {
            Double latitude = locations.get(0).getLatitude();
            Double longitude = locations.get(0).getLongitude();
            if (latitude != null && longitude != null) {
                LatLng location = new LatLng(latitude, longitude);
                // Marker title in US locale: month abbreviation, two-digit day and 24-hour time.
                String label = new SimpleDateFormat("MMM dd HH:mm", Locale.US).format((locations.get(0).getTime()));
                addMarker(location, label, true, false, null);
                moveCamera(location);
            }
        } else {
            PolylineOptions polyLineOptions = new PolylineOptions();
            polyLineOptions.color(Color.parseColor("#FF9735"));
            polyLineOptions.width(5.0F);
            polyLineOptions.geodesic(true);
            polyLineOptions.zIndex(30.0F);
            for (int i = 0; i < locations.size(); i++) {
                boolean first = false;
                boolean last = false;
                boolean validPoints = true;
                LatLng location = null;
                LatLng previous = null;
                Double latitude = locations.get(i).getLatitude();
                Double longitude = locations.get(i).getLongitude();
                if (latitude != null && longitude != null) {
                    location = new LatLng(latitude, longitude);
                } else {
                    validPoints = false;
                }
                // First and last are picked by list index, not by validity. Points with null
                // coordinates are skipped. Example: A, B(null), C, D draws A green, C orange and
                // D red; B is dropped.
                if (i == 0) {
                    first = true;
                } else if (i == locations.size() - 1) {
                    last = true;
                } else if (validPoints) {
                    Double prevLatitude = locations.get(i - 1).getLatitude();
                    Double prevLongitude = locations.get(i - 1).getLongitude();
                    if (prevLatitude != null && prevLongitude != null) {
                        previous = new LatLng(prevLatitude, prevLongitude);
                    }
                }
                // Only valid points join the polyline, so the neighbours of a skipped point are
                // joined to each other directly.
                if (validPoints) {
                    String label = new SimpleDateFormat("MMM dd HH:mm", Locale.US).format((locations.get(i).getTime()));
                    addMarker(location, label, first, last, previous);
                    polyLineOptions.add(location);
                }
            }
            map.addPolyline(polyLineOptions);
            // The traffic layer is turned on only for multi-point tracks.
            map.setTrafficEnabled(true);
            zoomToMarkers();
        }

    }

    /**
     * Animates the camera to the bounds of every recorded marker. Padding 0 lets markers sit on
     * the map edge, and an empty list leaves the camera as it is.
     */
    private void zoomToMarkers() {
        if (map == null) {
            return;
        }
        if (markers != null && markers.size() > 0) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            for (Marker marker : markers) {
                boundsBuilder.include(marker.getPosition());
            }

            int padding = 0; // offset from edges of the map in pixels

            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
            map.animateCamera(update);
        }
    }


    /**
     * Builds the client once with this activity as its listener. It connects only when the client
     * is neither connected nor connecting, so repeated calls don't restart a pending connection.
     */
    private void connectClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(LocationServices.API).addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this).addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).build();
        }

        if (apiClient != null) {
            if (!apiClient.isConnected() && !apiClient.isConnecting())
                apiClient.connect();
        }
    }

    /**
     * Maps selectedDay 0, 1 or 2 to the day offset given to formatDayStart and formatDayEnd,
     * highlights that day's button and greys the other two, then draws or shows a toast. Any other
     * selectedDay value loads nothing.
     */
    private void loadLocations() {
        ArrayList<LocationPoint> locations=null;
        if(selectedDay == 0){
            String dayStart = DateUtils2.formatDayStart(0);
             String dayEnd = DateUtils2.formatDayEnd(0);
            locations = travelHistoryDao.getLocationsBetween(dayStart, dayEnd);
            todayButton.setTextColor(getResources().getColor(R.color.dorsanex_primary_color));
            yesterdayButton.setTextColor(Color.DKGRAY);
            dayBeforeYesterdayButton.setTextColor(Color.DKGRAY);

            // A null or empty result shows a toast and leaves the map without a new track.
            if (locations != null && locations.size() > 0) {
                drawTrack(locations);
            } else {
                Toast.makeText(getApplicationContext(), "No locations to display", Toast.LENGTH_SHORT).show();
            }

        } else if(selectedDay == 1){
            String dayStart = DateUtils2.formatDayStart(1);
            String dayEnd = DateUtils2.formatDayEnd(1);
            locations = travelHistoryDao.getLocationsBetween(dayStart, dayEnd);
            yesterdayButton.setTextColor(getResources().getColor(R.color.dorsanex_primary_color));
            todayButton.setTextColor(Color.DKGRAY);
            dayBeforeYesterdayButton.setTextColor(Color.DKGRAY);

            if (locations != null && locations.size() > 0) {
                drawTrack(locations);
            }else {
                Toast.makeText(getApplicationContext(), "No locations to display", Toast.LENGTH_SHORT).show();
            }

        } else if(selectedDay == 2){
            String dayStart = DateUtils2.formatDayStart(2);
            String dayEnd = DateUtils2.formatDayEnd(2);
            locations = travelHistoryDao.getLocationsBetween(dayStart, dayEnd);
            dayBeforeYesterdayButton.setTextColor(getResources().getColor(R.color.dorsanex_primary_color));
            todayButton.setTextColor(Color.DKGRAY);
            yesterdayButton.setTextColor(Color.DKGRAY);

            if (locations != null && locations.size() > 0) {
               drawTrack(locations);
            }else {
                Toast.makeText(getApplicationContext(), "No locations to display", Toast.LENGTH_SHORT).show();
            }


        }
        // Rebuilds the menu, and onCreateOptionsMenu shows the refresh item only for today.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.activity_travel_history);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // Hidden from the start; onCreateOptionsMenu and onMapReady hide it again.
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // An optional non-empty "title" extra replaces the toolbar title.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        EffortApplication.setCurrentScreen(null);
        action = null;
        refreshPending = false;
        action = getIntent().getAction();
        preferences = SettingsCache.getInstance(getApplicationContext());
        travelHistoryDao = TravelHistoryDao.getInstance(getApplicationContext());

        locationReceiver = new LocationReceiver();
        // Registered here and unregistered in onDestroy; it receives the broadcasts sent from
        // onLocationChanged.
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(locationReceiver, new IntentFilter("currentLocation"));

        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        locationsDao = LocationsDao.getInstance(getApplicationContext());

        // The map arrives later in onMapReady; until then the day buttons refuse to act.
        fragment.getMapAsync(this);
        todayButton = (Button) findViewById(R.id.today);
        yesterdayButton = (Button) findViewById(R.id.yesterday);
        dayBeforeYesterdayButton = (Button) findViewById(R.id.dayBefYesterday);

        // Yesterday's and the day before's start dates are parsed and reformatted as a month
        // abbreviation and day for the two button labels. The today button keeps its layout text.
        String yesterday = DateUtils2.formatDayStart(1);
        Date strYesterday = DateUtils2.parseDate(yesterday);
        SimpleDateFormat yesterdayFormat = new SimpleDateFormat("MMM dd", Locale.US);
        String yesterdayDate = yesterdayFormat.format(strYesterday);
        if (!TextUtils.isEmpty(yesterdayDate)) {
            yesterdayButton.setText(yesterdayDate);
        }
        String dateBefYesterday = DateUtils2.formatDayStart(2);
        Date strdateBefYesterday = DateUtils2.parseDate(dateBefYesterday);
        SimpleDateFormat dayBeforeYesterdayFormat = new SimpleDateFormat("MMM dd", Locale.US);
        String dateBefYesterdayDate = dayBeforeYesterdayFormat.format(strdateBefYesterday);
        if (!TextUtils.isEmpty(dateBefYesterdayDate)) {
            dayBeforeYesterdayButton.setText(dateBefYesterdayDate);
        }

        todayButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (map == null) {
                    Toast.makeText(TravelHistoryActivity.this, "Map is still loading. Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Clearing here matters when the chosen day has no points: drawTrack is then not
                // called, and without this the previous day's track would stay on screen.
                map.clear();
                // selectedDay must be set before reloadDay, because loadLocations reads it.
                selectedDay = 0;
                reloadDay();
            }
        });
        yesterdayButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (map == null) {
                    Toast.makeText(TravelHistoryActivity.this, "Map is still loading. Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }
                map.clear();
                selectedDay = 1;
                supportInvalidateOptionsMenu();
                reloadDay();
            }
        });
        dayBeforeYesterdayButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (map == null) {
                    Toast.makeText(TravelHistoryActivity.this, "Map is still loading. Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }
                map.clear();
                selectedDay = 2;
                supportInvalidateOptionsMenu();
                reloadDay();
            }
        });

        EffortApplication.activityResumed();
        // When Play services is unavailable, the platform's error dialog is shown if one exists.
        // Setup continues anyway and still tries to connect below.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {

            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }

        // The connection starts after the map request, and whichever of the two completes second
        // draws the track.
        connectClient();

        // selectedDay starts at 0, so today is highlighted before anything is loaded.
        todayButton.setTextColor(getResources().getColor(R.color.dorsanex_primary_color));
    }

    /**
     * Day offset, where 0 is today, 1 is yesterday and 2 is the day before. The buttons set it
     * before reloadDay, and loadLocations and onCreateOptionsMenu read it.
     */
    private int selectedDay = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.travel_history, menu);
        // Each menu rebuild hides the spinner.
        progressSpinner.setVisibility(View.GONE);
        // The refresh item is visible only for today; for the other two days it is hidden.
        if(selectedDay == 0){
            menu.findItem(R.id.refreshLocation).setVisible(true);
            return true;
        }
        menu.findItem(R.id.refreshLocation).setVisible(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (apiClient != null) {
            // removeLocationUpdates needs a connected client, so it is skipped otherwise, while
            // disconnect runs either way.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
        if (locationReceiver != null) {
            // Pairs with the registration in onCreate.
            LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(locationReceiver);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == android.R.id.home) {

            onBackPressed();
        }

        // Refresh reloads whichever day is currently selected.
        if (id == R.id.refreshLocation) {
            reloadDay();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle connectionHint) {
        // Locations are first loaded on connect. If the map is not ready yet, drawTrack only
        // empties the marker list. onMapReady reloads once the map arrives.
        if (apiClient != null && apiClient.isConnected()) {
            loadLocations();
            // From now on updates arrive in onLocationChanged at the interval set in
            // locationRequest.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location loc) {
        System.out.println("onlocation changed");
        // Forwards the update as a local broadcast with action "currentLocation" and the Location
        // under the "location" extra; the receiver registered in onCreate gets it.
        Intent intent = new Intent("currentLocation");
        intent.putExtra("location", loc);
        LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
    }

    /**
     * Only marks refreshPending and does not read the extra. The map changes only through
     * reloadDay or the loads in onConnected and onMapReady.
     */
    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!refreshPending) {
                refreshPending = true;
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (map == null) {
            Toast.makeText(this, "Failed to get map object.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Turns on the map's own my-location layer.
        map.setMyLocationEnabled(true);
        // Used by later single-point camera moves.
        mapZoom = 12;
        progressSpinner.setVisibility(View.GONE);
        // If the client is not yet connected, onConnected does the first load instead.
        if (apiClient != null && apiClient.isConnected()) {
            loadLocations();
        }
    }


}
