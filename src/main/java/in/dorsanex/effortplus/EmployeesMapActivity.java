/*
 * Shows a Google map in one of three modes, chosen by the launching intent's action and extras.
 * "workLocation" with a work row id shows that work and the latest location of each of its
 * assignees. "showNearBy" shows nearby works and customers as markers tagged by snippet. Any other
 * launch shows the stored employee track locations. onCreate reads settings and the work, asks for
 * the map and starts a background fetch of last known locations; both onMapReady and that fetch's
 * onPostExecute draw through refreshMap. Rows without coordinates are geocoded by
 * FetchAddressIntentService, whose local broadcast later adds their markers, and markerToId links
 * every marker to the row its info window reads.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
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
import com.google.maps.android.ui.IconGenerator;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorkActionAssignmentDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Assignee;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatusDto;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as the map-ready callback, the Play services connection callback and the fused location
 * listener. Fields below are shared between UI-thread code and the two AsyncTasks:
 * FetchLastKnownLocationsTask writes addressSummary on its background thread, and its
 * onPostExecute later reads it on the UI thread.
 */
public class EmployeesMapActivity extends ThemedActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {
    /**
     * Row id of the work from the "extra_localWorkId" extra. It stays 0 when the extra is absent,
     * and is used in workLocation mode to load the title, address columns, coordinates and
     * assignees.
     */
    private long localWorkId;
    private Work work;
    /**
     * Created in onCreate and shown only by the refresh button. Both refreshMap and
     * ClearLastKnownLocationTask.onPostExecute cancel it, so whichever finishes first dismisses
     * it.
     */
    public ProgressDialog progressDialog;
    /**
     * Null until refreshMap, in nearby mode, copies the map's my-location fix into it.
     * ClearLastKnownLocationTask passes it to the distance refresh and then sets it back to null,
     * so the next refreshMap reads a fresh fix and rewrites the place label.
     */
    Location lastKnownLocation = null;
    private Assignee assignment;
    private WorkActionAssignmentDao assignmentStore;
    /**
     * In workLocation mode it is rebuilt on each refreshMap with one latest location per entry of
     * assigneeIds. Otherwise it is replaced by the DAO's track locations. If that result is null,
     * refreshMap draws no location markers and does not move the camera.
     */
    private List<CheckInLocation> locations = new ArrayList<>();

    /**
     * Maps each marker's id to a local row id. Markers whose snippet is "0" map to a work
     * id, other tagged markers to a customer id, and employee markers to a location row id. Saved
     * in onSaveInstanceState and restored in onCreate.
     */
    private HashMap<String, Long> markerToId = new HashMap<String, Long>();
    private WorksDao worksDao;

    private GoogleMap map;
    /**
     * Intent action, read once in onCreate. The value "showNearBy" switches the whole screen to
     * nearby mode: the refresh row, the menu items shown, the marker loading and whether
     * refreshMap clears the map. A null action is handled as "not nearby" by those checks.
     */
    private String action;
    private LocationsDao locationsDao;
    private Double latitudeSum = 0D;
    private Double longitudeSum = 0D;
    /**
     * Every marker this class adds, kept so refreshMap can fit the camera around all of them. It
     * is cleared in the same places as map.clear(), so it never lists markers that were removed
     * from the map.
     */
    List<Marker> markers = new ArrayList<>();
    private ActionBar actionBar;
    private ProgressBar progressSpinner;
    private Toolbar toolbar;
    private EmployeeRepository employeeDao;
    private CustomerRepository customerDao;
    /**
     * The work's own assignee first, followed by each distinct employee from the work's active
     * assignments. It is built once in onCreate, and refreshMap fetches one latest location per
     * entry.
     */
    private ArrayList<Long> assigneeIds = new ArrayList<Long>();
    SimpleDateFormat dateFormat;
    public static GoogleApiClient googleApiClient;
    /**
     * Shared by every instance. It asks for high-accuracy fixes every 10,000 ms and accepts them
     * as often as 16 ms apart. onConnected registers it with this activity as listener.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(10 * 1000L).setFastestInterval(16L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    public Location currentLocation;

    /**
     * Parsed from the work's "lat,long" string in onCreate. Both stay 0 when the work has no
     * string, and refreshMap draws the stored position only when both values are nonzero.
     */
    private double latitude, longitude;
    /**
     * coordinates holds the raw string from worksDao.getLocation. Null means the work has none,
     * which makes onPostExecute ask the address service to geocode addressSummary. title is the
     * work's form field name and labels the work marker.
     */
    private String coordinates, title;
    private Button useValuesButton;
    /**
     * Comma-joined address columns of the work, built by the background fetch in workLocation
     * mode. It becomes the work marker's snippet and the input for geocoding when the work has no
     * coordinates.
     */
    private String addressSummary = "";
    /**
     * True only when the screen was opened with a work id extra and the action "workLocation". It
     * selects the assignee-location branch of refreshMap and the work title.
     */
    boolean workLocationMode = false;
    /**
     * Last position delivered by the address service broadcast. In workLocation mode, refreshMap
     * places the work marker here when the work has no stored coordinate string.
     */
    private LatLng location;
    private RelativeLayout refreshLayout;
    private ImageButton refreshButton;
    private TextView distanceLabel;
    SettingsCache preferences;
    /**
     * Both start true and are flipped by the menu. loadMarkers reads them to decide whether to
     * query works and customers.
     */
    private boolean showWorks = true;
    private boolean showCustomers = true;
    /**
     * True while FetchLastKnownLocationsTask runs, and kept true after it when a geocode request
     * is still pending. The receiver clears it on any broadcast, and onCreateOptionsMenu disables
     * the sync item while it is set.
     */
    boolean syncing;
    private Context activityContext;
    /**
     * Both read once in onCreate from settings. When startWorkMandatory is true, clicking a work
     * or customer info window opens its screen only if working is also true; otherwise a toast is
     * shown. When it is false, the screen opens regardless of working.
     */
    boolean startWorkMandatory;
    boolean working;
    /** The server's nearby customers are stored (FetchNearbyCustomersService): distances and markers again. */
    private BroadcastReceiver nearbyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };
    /**
     * Receives FetchAddressIntentService results. A status of 0 with a location either adds a work
     * or customer marker tagged by the flag, or, with no row id, only stores the location for the
     * work-location marker. Any other status only clears syncing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before onMapReady are dropped here, so their markers are
            // never drawn by this instance.
            if (map == null) {
                return;
            }

            Bundle resultData = intent.getBundleExtra("workAddress");
            int result = resultData.getInt("Result status");
            // Cleared on every broadcast that reaches here, successful or not, so the sync menu
            // item re-enables once the next menu rebuild runs.
            syncing = false;
            if (result == 0) {
                LatLng location = resultData.getParcelable(".LOCATION_DATA_EXTRA");
                // getLong returns a primitive, so the boxed value is never null; 0 means the
                // broadcast carried no row id. In that case only this.location is updated, and
                // refreshMap draws the work marker at it.
                Long localWorkId = resultData.getLong("localWorkId", 0L);
                if (location != null) {
                    EmployeesMapActivity.this.location = location;
                    if (localWorkId != 0L && localWorkId != null){
                        // flag 0 marks a work, any other value a customer
                        int flag = resultData.getInt("flag", 0);
                        if(flag == 0){
                            // Uses the same icon style as the other work markers. The label is the
                            // work's form field name, taken from the row id in the broadcast.
                            IconGenerator iconGenerator = new IconGenerator(getApplicationContext());
                            iconGenerator.setStyle(5);
                            String iconName = worksDao.getFormFieldName(localWorkId);
                            // The flag is written as text into the snippet, so a work marker gets
                            // "0". That text is what the shared click and info-window handlers
                            // compare against.
                            MarkerOptions markerOptions = new MarkerOptions().position(EmployeesMapActivity.this.location).title(iconName).snippet(flag+"")
                                    .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(iconName)));

                            Marker marker = EmployeesMapActivity.this.map.addMarker(markerOptions);
                            EmployeesMapActivity.this.markers.add(marker);
                            EmployeesMapActivity.this.markerToId.put(marker.getId(), localWorkId);

                            // The map holds a single info-window click listener and a single
                            // adapter, so each marker added here replaces both for every marker
                            // already on the map. These versions branch on the snippet, treating
                            // "0" as a work and anything else as a customer, so both kinds keep
                            // working whichever marker was added last.
                            EmployeesMapActivity.this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                @Override
                                public void onInfoWindowClick(Marker marker) {
                                    // The marker's row id comes from markerToId, and the work spec
                                    // id from the DAO. The first and third branches can never both
                                    // run, because one needs startWorkMandatory true and the other
                                    // needs it false. Either one opens WorkActivity in view mode.
                                    String markerTag = marker.getSnippet();
                                    if(markerTag.equals("0")) {
                                        Long localWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                        Long workSpecId = worksDao.getWorkSpecIdOf(localWorkId);
                                        if (startWorkMandatory && working) {
                                            Intent intent = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                                            intent.putExtra("_id", localWorkId);
                                            intent.putExtra("workSpecId", workSpecId);
                                            intent.putExtra("editMode", false);
                                            EmployeesMapActivity.this.startActivity(intent);
                                        }else if(startWorkMandatory && !working){
                                            Toast.makeText(getApplicationContext(),"Please start work before doing any activity",Toast.LENGTH_SHORT).show();
                                        }
                                        if(!startWorkMandatory){
                                                Intent intent = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                                                intent.putExtra("_id", localWorkId);
                                                intent.putExtra("workSpecId", workSpecId);
                                                intent.putExtra("editMode", false);
                                                EmployeesMapActivity.this.startActivity(intent);
                                            }
                                    }else {
                                        Long localWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                        if(startWorkMandatory && working){
                                            Intent intent = new Intent(getApplicationContext(), CustomerActivity.class);
                                            intent.putExtra("_id", localWorkId);
                                            EmployeesMapActivity.this.startActivity(intent);
                                        }else if(startWorkMandatory && !working){
                                            Toast.makeText(getApplicationContext(),"Please start work before doing any activity",Toast.LENGTH_SHORT).show();
                                        }
                                        if(!startWorkMandatory){
                                            Intent intent = new Intent(getApplicationContext(), CustomerActivity.class);
                                            intent.putExtra("_id", localWorkId);
                                            EmployeesMapActivity.this.startActivity(intent);
                                        }

                                    }
                                }
                            });

                            EmployeesMapActivity.this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                @Override
                                public View getInfoWindow(Marker marker) {
                                    return null;
                                }

                                @Override
                                public View getInfoContents(Marker marker) {
                                    // Inflated fresh on every window opening. For works the row is
                                    // reread each time, so the status and distance reflect the
                                    // current database.
                                    View view = getLayoutInflater().inflate(R.layout.info_window_works_customers_nearby,
                                            null);
                                    String markerTag = marker.getSnippet();
                                    if (markerTag.equals("0")){
                                        Long localRowWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                        TextView eName = view.findViewById(R.id.empName);
                                        TextView batteryLevel = view.findViewById(R.id.batteryLevel);
                                        TextView time = view.findViewById(R.id.time);
                                        TextView address = view.findViewById(R.id.address);
                                        TextView distance = view.findViewById(R.id.distance);
                                        // Reads the work's form-field row. Column 11 is shown as
                                        // start time, 13 as end time and due time, 38 as a
                                        // rejected flag stored as "true"/"false" text, 53 as the
                                        // count of actions taken, 21 as distance treated as
                                        // metres, and 0 as the row id used for the status lookup.
                                        Cursor cursor = EmployeesMapActivity.this.worksDao.queryWorkFormFields(localRowWorkId);
                                        if (cursor != null) {
                                            if (cursor.moveToNext()) {
                                                if (!cursor.isNull(11)) {
                                                    time.setText("Start time: " + AppUtils.formatDateTime(DateUtils2.parseDate(cursor.getString(11))));
                                                }
                                                if (!cursor.isNull(13)) {
                                                    address.setText("End time: " + AppUtils.formatDateTime(DateUtils2.parseDate(cursor.getString(13))));
                                                }
                                                boolean rejected = false;
                                                if (cursor.isNull(38)) {
                                                } else {
                                                    rejected = Boolean.parseBoolean(cursor.getString(38));
                                                }
                                                Date now = new Date();
                                                String completionTime = cursor.getString(13);
                                                int actionTakenCount = cursor.getInt(53);
                                                WorkStatusDao workStatusDao = WorkStatusDao.getInstance(getApplicationContext());
                                                WorkStatusDto workStatus = workStatusDao.getByLocalWorkId(cursor.getLong(0));
                                                // A completed status with a completion time gives
                                                // "Completed". Otherwise: rejected gives "Rejected";
                                                // an empty or not-yet-passed end time gives "In
                                                // Progress" if actionTakenCount > 0, else "Yet to
                                                // Start"; a passed end time gives "Overdue".
                                                // Example: not completed, not rejected, end time
                                                // yesterday gives "Overdue"; end time tomorrow with
                                                // 2 actions gives "In Progress".
                                                String workStatusName = workStatus == null || workStatus.getCompleted() == null || !workStatus.getCompleted()
                                                || workStatus.getCompletionTime() == null ? (rejected ? "Rejected" : TextUtils.isEmpty(completionTime) || !now.after(DateUtils2.parseDate(completionTime)) ? (actionTakenCount > 0 ? "In Progress" : "Yet to Start") : "Overdue") : "Completed";
                                                batteryLevel.setText("Status: " + workStatusName);
                                                if (cursor.isNull(21)) {
                                                    distance.setText("Distance: N/A");
                                                }else{
                                                    // The stored value is divided by 1000 and shown with
                                                    // one decimal, so 2480 becomes "Distance: 2.5 km".
                                                    // The view ids follow the shared layout, so the
                                                    // batteryLevel view shows the status and the address
                                                    // view shows the end time.
                                                    distance.setText(String.format("Distance: %.1f km", cursor.getFloat(21) / 1000));
                                                }
                                                Work work = EmployeesMapActivity.this.worksDao.loadWork(localRowWorkId);
                                                if (work != null) {
                                                    Long assigneeId = work.getAssignedTo();
                                                    eName.setText("Assignee: " + employeeDao.getEmployeeNameById(assigneeId));
                                                }
                                            }
                                        }
                                        if(cursor!=null){
                                            cursor.close();
                                        }
                                        return view;
                                    } else {
                                        // For any snippet other than "0", the row id is a customer
                                        // id. Time, address and distance views are hidden, and the
                                        // battery view shows the customer distance. For example,
                                        // 1534 gives "Distance: 1.5 km".
                                        Long localRowCustId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                        Customer customer = customerDao.getCustomer(localRowCustId);
                                        String customerName = customer.getName();
                                        TextView eName = view.findViewById(R.id.empName);
                                        TextView batteryLevel = view.findViewById(R.id.batteryLevel);
                                        TextView time = view.findViewById(R.id.time);
                                        TextView address = view.findViewById(R.id.address);
                                        TextView distance = view.findViewById(R.id.distance);
                                        time.setVisibility(View.GONE);
                                        address.setVisibility(View.GONE);
                                        distance.setVisibility(View.GONE);
                                        eName.setText("Customer Name: " + customerName);
                                        if (customer.getDistance() != null){
                                            batteryLevel.setText("Distance: "+String.format("%.1f km", customer.getDistance().floatValue() / 1000.0F));
                                        } else{
                                            batteryLevel.setText("Distance: "+"N/A");
                                        }
                                        return view;
                                    }
                                }
                            });

                        } else{

                            // Customer branch, for flag values other than 0. It uses a different
                            // icon style from works and a local repository instance for the name
                            // lookup, then maps the marker id to the customer row id.
                            IconGenerator iconGenerator = new IconGenerator(getApplicationContext());
                            iconGenerator.setStyle(7);
                            CustomerRepository customerDao = CustomerRepository.getInstance(getApplicationContext());
                            String iconName = customerDao.getCustomerName(localWorkId);
                            MarkerOptions markerOptions = new MarkerOptions().position(EmployeesMapActivity.this.location).title(iconName).snippet(flag+"")
                                    .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(iconName)));

                            Marker marker = EmployeesMapActivity.this.map.addMarker(markerOptions);
                            EmployeesMapActivity.this.markers.add(marker);
                            EmployeesMapActivity.this.markerToId.put(marker.getId(), localWorkId);

                            // Installs the same handlers as the work branch, so the map ends up in
                            // the same state whichever kind of marker arrived last.
                            EmployeesMapActivity.this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                @Override
                                public void onInfoWindowClick(Marker marker) {
                                    String markerTag = marker.getSnippet();
                                    if(markerTag.equals("0")) {
                                        Long localWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                        Long workSpecId = worksDao.getWorkSpecIdOf(localWorkId);
                                        if (startWorkMandatory && working) {
                                            Intent intent = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                                            intent.putExtra("_id", localWorkId);
                                            intent.putExtra("workSpecId", workSpecId);
                                            intent.putExtra("editMode", false);
                                            EmployeesMapActivity.this.startActivity(intent);
                                        }else if(startWorkMandatory && !working){
                                            Toast.makeText(getApplicationContext(),"Please start work before doing any activity",Toast.LENGTH_SHORT).show();
                                        }
                                        if(!startWorkMandatory){
                                            Intent intent = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                                            intent.putExtra("_id", localWorkId);
                                            intent.putExtra("workSpecId", workSpecId);
                                            intent.putExtra("editMode", false);
                                            EmployeesMapActivity.this.startActivity(intent);
                                        }
                                    }else {
                                        Long localWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                        if(startWorkMandatory && working){
                                            Intent intent = new Intent(getApplicationContext(), CustomerActivity.class);
                                            intent.putExtra("_id", localWorkId);
                                            EmployeesMapActivity.this.startActivity(intent);
                                        }else if(startWorkMandatory && !working){
                                            Toast.makeText(getApplicationContext(),"Please start work before doing any activity",Toast.LENGTH_SHORT).show();
                                        }
                                        if(!startWorkMandatory){
                                            Intent intent = new Intent(getApplicationContext(), CustomerActivity.class);
                                            intent.putExtra("_id", localWorkId);
                                            EmployeesMapActivity.this.startActivity(intent);
                                        }

                                    }
                                }
                            });

                            EmployeesMapActivity.this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                @Override
                                public View getInfoWindow(Marker marker) {
                                    return null;
                                }

                                @Override
                                public View getInfoContents(Marker marker) {
                                    View view = getLayoutInflater().inflate(R.layout.info_window_works_customers_nearby,
                                            null);
                                    String markerTag = marker.getSnippet();
                                    if (markerTag.equals("0")){
                                        Long localRowWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                        TextView eName = view.findViewById(R.id.empName);
                                        TextView batteryLevel = view.findViewById(R.id.batteryLevel);
                                        TextView time = view.findViewById(R.id.time);
                                        TextView address = view.findViewById(R.id.address);
                                        TextView distance = view.findViewById(R.id.distance);
                                        Cursor cursor = EmployeesMapActivity.this.worksDao.queryWorkFormFields(localRowWorkId);
                                        if (cursor != null) {
                                            if (cursor.moveToNext()) {
                                                if (!cursor.isNull(11)) {
                                                    time.setText("Start time: " + AppUtils.formatDateTime(DateUtils2.parseDate(cursor.getString(11))));
                                                }
                                                if (!cursor.isNull(13)) {
                                                    address.setText("End time: " + AppUtils.formatDateTime(DateUtils2.parseDate(cursor.getString(13))));
                                                }
                                                boolean rejected = false;
                                                if (cursor.isNull(38)) {
                                                } else {
                                                    rejected = Boolean.parseBoolean(cursor.getString(38));
                                                }
                                                Date now = new Date();
                                                String completionTime = cursor.getString(13);
                                                int actionTakenCount = cursor.getInt(53);
                                                WorkStatusDao workStatusDao = WorkStatusDao.getInstance(getApplicationContext());
                                                WorkStatusDto workStatus = workStatusDao.getByLocalWorkId(cursor.getLong(0));
                                                String workStatusName = workStatus == null || workStatus.getCompleted() == null || !workStatus.getCompleted()
                                                || workStatus.getCompletionTime() == null ? (rejected ? "Rejected" : TextUtils.isEmpty(completionTime) || !now.after(DateUtils2.parseDate(completionTime)) ? (actionTakenCount > 0 ? "In Progress" : "Yet to Start") : "Overdue") : "Completed";
                                                batteryLevel.setText("Status: " + workStatusName);
                                                if (cursor.isNull(21)) {
                                                    distance.setText("Distance: N/A");
                                                }else{
                                                    distance.setText(String.format("Distance: %.1f km", cursor.getFloat(21) / 1000));
                                                }
                                                Work work = EmployeesMapActivity.this.worksDao.loadWork(localRowWorkId);
                                                if (work != null) {
                                                    Long assigneeId = work.getAssignedTo();
                                                    eName.setText("Assignee: " + employeeDao.getEmployeeNameById(assigneeId));
                                                }
                                            }
                                        }
                                        if(cursor!=null){
                                            cursor.close();
                                        }
                                        return view;
                                    } else {
                                        Long localRowCustId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                        Customer customer = customerDao.getCustomer(localRowCustId);
                                        String customerName = customer.getName();
                                        TextView eName = view.findViewById(R.id.empName);
                                        TextView batteryLevel = view.findViewById(R.id.batteryLevel);
                                        TextView time = view.findViewById(R.id.time);
                                        TextView address = view.findViewById(R.id.address);
                                        TextView distance = view.findViewById(R.id.distance);
                                        time.setVisibility(View.GONE);
                                        address.setVisibility(View.GONE);
                                        distance.setVisibility(View.GONE);
                                        eName.setText("Customer Name: " + customerName);
                                        if (customer.getDistance() != null){
                                            batteryLevel.setText("Distance: "+String.format("%.1f km", customer.getDistance().floatValue() / 1000.0F));
                                        } else{
                                            batteryLevel.setText("Distance: "+"N/A");
                                        }
                                        return view;
                                    }
                                }
                            });

                        }
                    }
                    // Runs after every broadcast that carries a location. In nearby mode
                    // refreshMap keeps the markers and refits the camera to include the new one;
                    // in other modes it clears the map and redraws from stored data.
                    refreshMap();
                }
            }
        }
    };

    /**
     * Builds the launch intent for workLocation mode, using the extra key and the action that
     * onCreate checks. Both must be set for workLocationMode to become true.
     */
    public static Intent getWorkLocationIntent(Context context, Long localWorkId) {
        Intent intent = new Intent(context, EmployeesMapActivity.class);
        intent.putExtra("extra_localWorkId", localWorkId);
        intent.setAction("workLocation");
        return intent;
    }

    /**
     * Redraws the map for the current mode. Outside nearby mode it clears everything first. It
     * then enables the my-location layer, closes the progress dialog, updates the nearby place
     * label, collects locations by mode, adds their markers and fits the camera around all
     * markers. Called after each added marker, after the fetch task and from the menu.
     */
    @SuppressLint("MissingPermission")
    private void refreshMap() {
        if (map == null) {
            return;
        }
        // The nearby markers are drawn by loadMarkers alone (refresh and the menu clear them
        // first), so a redraw keeps them; the other modes redraw their locations below.
        if(action == null || !action.equals("showNearBy")) {
            map.clear();
            markers.clear();
        }
        // Enabling the my-location layer needs the location permission granted at run time. The
        // annotation only silences the lint check.
        map.setMyLocationEnabled(true);
        if(progressDialog != null){
            progressDialog.cancel();
        }
        if(action != null && action.equals("showNearBy")) {
            // The label is rebuilt only when lastKnownLocation is null, which means the first draw
            // or the first draw after ClearLastKnownLocationTask resets it. getMyLocation can
            // return null before the layer has a fix, and then the label is left as it was.
            if (lastKnownLocation == null) {
                lastKnownLocation = map.getMyLocation();
                if (lastKnownLocation != null) {
                    Geocoder geocoder = new Geocoder(EmployeesMapActivity.this, Locale.getDefault());
                    try {
                        // Reverse geocoding asks for at most one result and runs synchronously
                        // here. An IOException is swallowed and leaves the label unchanged.
                        List<Address> addresses = geocoder.getFromLocation(
                                lastKnownLocation.getLatitude(),
                                lastKnownLocation.getLongitude(),
                                1);
                        if (addresses != null && addresses.size() > 0) {
                            String street = addresses.get(0).getSubLocality();
                            String city = addresses.get(0).getLocality();
                            if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(city)) {
                                distanceLabel.setVisibility(View.VISIBLE);
                                // With both parts present, a sublocality A and a locality B give
                                // "With in 5 kms from A, B". With only one part present, only that
                                // part follows "from ", so only B gives "from B".
                                if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city)) {
                                    distanceLabel.setText("With in 5 kms from " + (TextUtils.isEmpty(street) ? "" : street) + (TextUtils.isEmpty(city) ? "" : ", " + city));
                                } else {
                                    distanceLabel.setText("from " + (TextUtils.isEmpty(street) ? "" : street) + (TextUtils.isEmpty(city) ? "" : city));
                                }
                            }
                        }else{
                            distanceLabel.setVisibility(View.VISIBLE);
                            distanceLabel.setText("Unable to fetch the current location");
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        } else{
            refreshLayout.setVisibility(View.GONE);
        }
        if(workLocationMode) {
            // One latest location per assignee id, in the order of assigneeIds. Earlier entries
            // are discarded first, so repeated redraws do not add duplicates.
            locations.clear();
            for(int i = 0; i < assigneeIds.size(); i++) {
                CheckInLocation location = locationsDao.getLatestEmployeeLocation(assigneeIds.get(i));
                locations.add(location);
            }
            // Prefers the stored coordinates. A zero latitude or longitude counts as missing. The
            // geocoded location is used only when the work has no coordinate string at all. If
            // neither applies, the work itself gets no marker.
            if(latitude != 0 && longitude != 0) {
                LatLng workLocation = new LatLng(latitude, longitude);
                IconGenerator iconGenerator = new IconGenerator(EmployeesMapActivity.this);
                iconGenerator.setStyle(5);
                final MarkerOptions markerOptions = new MarkerOptions()
                        .position(workLocation)
                        .title(title)
                        .snippet(addressSummary)
                        .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(title)));
                Marker marker = map.addMarker(markerOptions);
                markers.add(marker);
            }else if(coordinates == null && location != null){
                IconGenerator iconGenerator = new IconGenerator(EmployeesMapActivity.this);
                iconGenerator.setStyle(5);
                final MarkerOptions markerOptions = new MarkerOptions()
                        .position(location)
                        .title(title)
                        .snippet(addressSummary)
                        .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(title)));
                Marker marker = map.addMarker(markerOptions);
                markers.add(marker);
            }
        } else{
            // Outside workLocation mode, the full stored track set is reloaded on every redraw.
            locations = locationsDao.getEmployeeTrackLocations();
        }
        // The sums are reset before the loop, so each redraw accumulates only the locations drawn
        // in that pass.
        if (locations != null) {
            latitudeSum = 0.0;
            longitudeSum = 0.0;
            for (CheckInLocation location : locations) {
                // getLatLng can return null for a location, and such a location is skipped
                // entirely, including its marker.
                LatLng locationLatLng = AppUtils.getLatLng(location);
                if(locationLatLng!=null){
                latitudeSum += locationLatLng.longitude;
                longitudeSum += locationLatLng.latitude;
                Long localEmployeeId = location.getEmployeeId();
                // addLocationMarker adds nothing in nearby mode, so the track loop draws only in
                // the two other modes.
                addLocationMarker(locationLatLng, location.getId(), localEmployeeId);
            }}
            if(markers != null) {
                if(markers.size()>0) {
                    // The bounds include every marker in markers, whether it is a work, customer,
                    // employee or the work-location marker. The overload with width 100, height
                    // 100 and padding 10 px does not need the map to be laid out.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker marker : markers) {
                        builder.include(marker.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 10);

                    map.animateCamera(cameraUpdate);
                }
            }
        }
    }

    /**
     * The client is static, so it is built once per process and reused by later instances of this
     * screen. A connect is requested only when it is neither connected nor connecting.
     */
    private void connectLocationClient() {
        // The client is built with the application context. This instance is registered for
        // callbacks at build time.
        if(googleApiClient == null){
            googleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

        } else {
            // Later instances register their own callbacks, because each instance unregisters
            // itself in onDestroy and would otherwise receive no onConnected.
            if (!googleApiClient.isConnectionCallbacksRegistered(this)) {
                googleApiClient.registerConnectionCallbacks(this);
            }
            if (!googleApiClient.isConnectionFailedListenerRegistered(this)) {
                googleApiClient.registerConnectionFailedListener(this);
            }
        }
        // Connecting is asynchronous. onConnected is where the location updates start.
        if(googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }
    public void showLastUpdatedSubtitle() {
        // The receive time is written by the fetch task. Zero means no fetch has ever succeeded;
        // for example, a stored time from this morning gives a subtitle of "Updated " followed by
        // that time, formatted.
        Long time = SettingsCache.getInstance(getApplicationContext()).getLong("underEmployeesLastKnownLocationsReceivedTime", 0L);
        if (actionBar != null && time != 0L) {
            actionBar.setSubtitle("Updated " + AppUtils.formatDateTime(new Date(time)));
            return;
        }
        actionBar.setSubtitle("");
    }
    /**
     * Adds a marker for one work with snippet "0", so the shared handlers treat it as a work, and
     * maps the marker's id to localWorkId. It then redraws and installs work-only click and
     * info-window handlers.
     */
    void addWorkMarker(final double latitude, final double longitude, final long localWorkId){
        // Returns early when the map is not ready yet; the marker is then simply not drawn.
        if (map == null) {
            return;
        }
        GoogleMap map2 = map;

        // The marker label is the work's form field name.
        String iconName = worksDao.getFormFieldName(localWorkId);
        IconGenerator iconGenerator = new IconGenerator(this);
        iconGenerator.setStyle(5);
        LatLng workLocation = new LatLng(latitude, longitude);
        MarkerOptions markerOptions = new MarkerOptions().position(workLocation).title(iconName).snippet("0")
                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(iconName)));
        Marker marker = map.addMarker(markerOptions);
        markers.add(marker);
        markerToId.put(marker.getId(), localWorkId);
        // In nearby mode refreshMap does not clear, so the new marker stays and the camera refits
        // after every work added. This also cancels any open progress dialog.
        refreshMap();
        // The listener and adapter set here treat every marker as a work. A customer marker added
        // later installs versions that branch on the snippet again.
        map2.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The row id is looked up from the clicked marker's id. The same start-work rules
                // as the other work handlers apply.
                Long localWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                Long workSpecId = worksDao.getWorkSpecIdOf(localWorkId);
                if (startWorkMandatory && working) {
                    Intent intent = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                    intent.putExtra("_id", localWorkId);
                    intent.putExtra("workSpecId", workSpecId);
                    intent.putExtra("editMode", false);
                    EmployeesMapActivity.this.startActivity(intent);
                }else if(startWorkMandatory && !working){
                    Toast.makeText(getApplicationContext(),"Please start work before doing any activity",Toast.LENGTH_SHORT).show();
                }
                if(!startWorkMandatory){
                    Intent intent = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                    intent.putExtra("_id", localWorkId);
                    intent.putExtra("workSpecId", workSpecId);
                    intent.putExtra("editMode", false);
                    EmployeesMapActivity.this.startActivity(intent);
                }
            }
        });
        map2.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = getLayoutInflater().inflate(R.layout.info_window_works_customers_nearby,
                        null);
                // Every window is filled as a work, and the status rules match the other adapters.
                // A customer window shows work data until a customer marker reinstalls the
                // branching adapter.
                Long localRowWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                TextView eName = view.findViewById(R.id.empName);
                TextView batteryLevel = view.findViewById(R.id.batteryLevel);
                TextView time = view.findViewById(R.id.time);
                TextView address = view.findViewById(R.id.address);
                TextView distance = view.findViewById(R.id.distance);
                Cursor cursor = EmployeesMapActivity.this.worksDao.queryWorkFormFields(localRowWorkId);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        if (!cursor.isNull(11)) {
                            time.setText("Start time: " + AppUtils.formatDateTime(DateUtils2.parseDate(cursor.getString(11))));
                        }
                        if (!cursor.isNull(13)) {
                            address.setText("End time: " + AppUtils.formatDateTime(DateUtils2.parseDate(cursor.getString(13))));
                        }
                        boolean rejected = false;
                        if (cursor.isNull(38)) {
                        } else {
                            rejected = Boolean.parseBoolean(cursor.getString(38));
                        }
                        Date now = new Date();
                        String completionTime = cursor.getString(13);
                        int actionTakenCount = cursor.getInt(53);
                        WorkStatusDao workStatusDao = WorkStatusDao.getInstance(getApplicationContext());
                        WorkStatusDto workStatus = workStatusDao.getByLocalWorkId(cursor.getLong(0));
                        String workStatusName = workStatus == null || workStatus.getCompleted() == null || !workStatus.getCompleted()
                        || workStatus.getCompletionTime() == null ? (rejected ? "Rejected" : TextUtils.isEmpty(completionTime) || !now.after(DateUtils2.parseDate(completionTime)) ? (actionTakenCount > 0 ? "In Progress" : "Yet to Start") : "Overdue") : "Completed";
                        batteryLevel.setText("Status: " + workStatusName);
                        if (cursor.isNull(21)) {
                            distance.setText("Distance: N/A");
                        }else{
                            distance.setText(String.format("Distance: %.1f km", cursor.getFloat(21) / 1000));
                        }
                        Work work = EmployeesMapActivity.this.worksDao.loadWork(localRowWorkId);
                        if (work != null) {
                            Long assigneeId = work.getAssignedTo();
                            eName.setText("Assignee: " + employeeDao.getEmployeeNameById(assigneeId));
                        }
                    }
                }
                if(cursor!=null){
                    cursor.close();
                }
                return view;
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only while connected. The listener is this activity, which is the
        // same object onPause removes.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map arrives asynchronously after getMapAsync. Until then map stays null and the
        // drawing methods return early. The nearby markers are loaded and the menu is rebuilt
        // once the map exists.
        this.map = map;
        // The null check shows a long toast and leaves the screen without a map, so every drawing
        // method keeps returning early.
        if(map == null) {
            Toast.makeText(this, "Failed to get map object.", Toast.LENGTH_LONG).show();
            return;
        }
        // In nearby mode loadMarkers draws directly, and each marker it adds calls refreshMap.
        // Other modes draw once from stored locations.
        if(action != null && action.equals("showNearBy")) {
            loadMarkers();
        } else {
            refreshMap();
        }
        // The menu is rebuilt so its visible and checked items match the mode and state now that
        // the map exists.
        invalidateOptionsMenu();
    }

    /**
     * Draws one employee location outside nearby mode. It maps the marker to the location row id
     * and reinstalls a click listener that does nothing, together with an employee info-window
     * adapter. The adapter reloads the location row each time a window opens.
     */
    void addLocationMarker(LatLng latLng, Long localRowId, Long localEmployeeId) {
        if (map == null) {
            return;
        }
        if(action == null || !action.equals("showNearBy")) {
            String iconName = employeeDao.getEmployeeNameById(localEmployeeId);
            IconGenerator iconGenerator = new IconGenerator(this);
            iconGenerator.setStyle(4);
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(iconName).icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(iconName)));
            Marker marker = map.addMarker(markerOptions);
            markers.add(marker);
            markerToId.put(marker.getId(), localRowId);
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                }
            });
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                return null;
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                // This uses the employee layout, not the works-and-customers one.
                                View view = getLayoutInflater().inflate(R.layout.info_window_layout, null);
                                Long localCheckInId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                                // Returning null from getInfoContents makes the map fall back to
                                // its default contents built from the title. This happens when a
                                // marker has no mapped id or its row no longer exists.
                                if (localCheckInId == null) {
                                    Log.e("EmployeesMapActivity", "null object");
                                    return null;
                                }
                                CheckInLocation location = EmployeesMapActivity.this.locationsDao.getLocationById(localCheckInId);
                                if (location == null) {
                                    Log.e("EmployeesMapActivity", "" + location);
                                    return null;
                                }
                                // The time is formatted with the date-time format from onCreate,
                                // and a missing time gives an empty string. The name falls back to
                                // empty when the location has no employee id.
                                Date time = AppUtils.getLocationTime(location);
                                String timeStr = time != null ? EmployeesMapActivity.this.dateFormat.format(time) : "";
                                String eName = location != null && location.getEmployeeId() != null ? employeeDao.getEmployeeNameById(location.getEmployeeId()) : "";
                                TextView nameTextView = view.findViewById(R.id.empName);
                                TextView batteryLevelTextView = view.findViewById(R.id.batteryLevel);
                                TextView timeTextView = view.findViewById(R.id.time);
                                TextView addressTextView = view.findViewById(R.id.address);
                                nameTextView.setText("Name: " + eName);
                                timeTextView.setText("Time: " + timeStr);
                                String address = TextUtils.isEmpty(location.getAddress()) ? "" : location.getAddress();
                                addressTextView.setText("Address: " + address);
                                // The battery value is printed as stored with a "%" suffix, so 42
                                // shows as "Battery: 42%".
                                batteryLevelTextView.setText("Battery: " + location.getBatteryLevel() + "%");
                                return view;
                            }
            });
        }
    }

    /**
     * Loads nearby markers, and only in nearby mode. Works with stored coordinates and customers
     * with a latitude get markers immediately. The rest are sent to the address service with flag
     * 0 for works or 1 for customers, and their markers appear when the receiver handles the
     * reply.
     */
    void loadMarkers(){
        if(action != null && action.equals("showNearBy")) {
            refreshLayout.setVisibility(View.VISIBLE);
            if (showWorks) {
                Cursor cursor = worksDao.queryNearbyWorks();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String address = null;
                        List<String> details = new ArrayList<String>();
                        // Column 36 holds the work's "latitude,longitude"; without it the address is geocoded
                        if (!cursor.isNull(36)) {
                            String workCoordinates = cursor.getString(36);
                            String[] coordinatesArray = workCoordinates.split(",");
                            // The string is split on the comma, so "12.5,77.25" gives 12.5 and
                            // 77.25. A missing second part or a non-number throws out of
                            // loadMarkers.
                            double latValue = Double.parseDouble(coordinatesArray[0]);
                            double longValue = Double.parseDouble(coordinatesArray[1]);
                            addWorkMarker(latValue, longValue, cursor.getLong(0));
                        } else {
                            // The even address columns 22 to 32 are joined in order, skipping
                            // nulls. For example, values A in 22 and C in 30 give "A, C". Unlike
                            // customers, an empty result is still sent to the service.
                            if (!cursor.isNull(22)) {
                                details.add(cursor.getString(22));
                            }
                            if (!cursor.isNull(24)) {
                                details.add(cursor.getString(24));
                            }
                            if (!cursor.isNull(26)) {
                                details.add(cursor.getString(26));
                            }
                            if (!cursor.isNull(28)) {
                                details.add(cursor.getString(28));
                            }
                            if (!cursor.isNull(30)) {
                                details.add(cursor.getString(30));
                            }
                            if (!cursor.isNull(32)) {
                                details.add(cursor.getString(32));
                            }
                            address = TextUtils.join(", ", details);
                            details.clear();
                            // The row id and flag 0 travel with the request, and the receiver
                            // reads them back to build a work marker.
                            Intent intent = FetchAddressIntentService.createIntentWithFlag(EmployeesMapActivity.this, address, Long.valueOf(cursor.getLong(0)), 0);
                            startService(intent);
                            IntentFilter statusIntentFilter = new IntentFilter(
                                    "com.example.android.threadsample.BROADCAST");
                        }
                    }
                    cursor.close();
                }
            }
            if(showCustomers) {
                CustomerRepository customerDao = CustomerRepository.getInstance(getApplicationContext());
                Cursor cursor = customerDao.queryCustomersWithinFiveKm();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Customer customer = new Customer();
                        customer.loadFromCursor(cursor);
                        // Only the latitude is tested. The longitude is taken from the same row.
                        if (customer.getLatitude() != null) {
                            addCustomerMarker(customer.getLatitude(), customer.getLongitude(), customer.getId());
                        } else {
                            String customerAddress = "";
                            // The address lines are read from the stored customer record, not from
                            // the nearby cursor row. A missing record sends no request.
                            Customer storedCustomer = customerDao.getCustomer(customer.getId());
                            List<String> details = new ArrayList<String>();
                            if (storedCustomer != null) {
                                if (storedCustomer.getAddressLine1() != null) {
                                    details.add(storedCustomer.getAddressLine1());
                                }
                                if (storedCustomer.getAddressLine2() != null) {
                                    details.add(storedCustomer.getAddressLine2());
                                }
                                if (storedCustomer.getAddressLine3() != null) {
                                    details.add(storedCustomer.getAddressLine3());
                                }
                                if (storedCustomer.getAddressLine4() != null) {
                                    details.add(storedCustomer.getAddressLine4());
                                }
                                if (storedCustomer.getAddressLine5() != null) {
                                    details.add(storedCustomer.getAddressLine5());
                                }
                                customerAddress = TextUtils.join(", ", details);
                                // A customer whose address lines are all null joins to "" and is
                                // skipped, so it never gets a marker.
                                if(customerAddress.equals("") && customerAddress != null){
                                    continue;
                                }
                                // Flag 1 makes the receiver build a customer marker for this
                                // customer id.
                                Intent intent = FetchAddressIntentService.createIntentWithFlag(EmployeesMapActivity.this, customerAddress, customer.getId(), 1);
                                startService(intent);
                            }
                        }
                    }
                    cursor.close();
                }
            }
        } else{
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a customer marker with snippet "1", maps the marker's id to the customer row id,
     * redraws (which closes the refresh's dialog), and installs handlers that branch on the snippet for works and customers.
     */
    void addCustomerMarker(double latitude, double longitude, long localRowId){
        // Returns early while the map is not ready.
        if (map == null) {
            return;
        }
        CustomerRepository customerDao = CustomerRepository.getInstance(getApplicationContext());
        // The marker title is the customer's name, and the snippet "1" marks it as a customer for
        // the shared handlers.
        String customerName = customerDao.getCustomerName(localRowId);

        IconGenerator iconGenerator = new IconGenerator(this);
        iconGenerator.setStyle(7);
        LatLng customerLocation = new LatLng(latitude, longitude);
        MarkerOptions markerOptions = new MarkerOptions().position(customerLocation).title(customerName).snippet("1")
                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(customerName)));
        Marker marker = map.addMarker(markerOptions);
        markers.add(marker);
        markerToId.put(marker.getId(), localRowId);
        // In nearby mode this keeps the existing markers, refits the camera and cancels the
        // progress dialog.
        refreshMap();
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Handles both marker kinds by snippet. Works open WorkActivity and customers open
                // CustomerActivity, both gated by the same start-work rules.
                String markerTag = marker.getSnippet();
                if(markerTag.equals("0")) {
                    Long localWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                    Long workSpecId = worksDao.getWorkSpecIdOf(localWorkId);
                    if (startWorkMandatory && working) {
                        Intent intent = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                        intent.putExtra("_id", localWorkId);
                        intent.putExtra("workSpecId", workSpecId);
                        intent.putExtra("editMode", false);
                        EmployeesMapActivity.this.startActivity(intent);
                    }else if(startWorkMandatory && !working){
                        Toast.makeText(getApplicationContext(),"Please start work before doing any activity",Toast.LENGTH_SHORT).show();
                    }
                    if(!startWorkMandatory){
                        Intent intent = new Intent(EmployeesMapActivity.this, WorkActivity.class);
                        intent.putExtra("_id", localWorkId);
                        intent.putExtra("workSpecId", workSpecId);
                        intent.putExtra("editMode", false);
                        EmployeesMapActivity.this.startActivity(intent);
                    }
                }else {
                    Long localWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                    if(startWorkMandatory && working){
                        Intent intent = new Intent(getApplicationContext(), CustomerActivity.class);
                        intent.putExtra("_id", localWorkId);
                        EmployeesMapActivity.this.startActivity(intent);
                    }else if(startWorkMandatory && !working){
                        Toast.makeText(getApplicationContext(),"Please start work before doing any activity",Toast.LENGTH_SHORT).show();
                    }
                    if(!startWorkMandatory){
                        Intent intent = new Intent(getApplicationContext(), CustomerActivity.class);
                        intent.putExtra("_id", localWorkId);
                        EmployeesMapActivity.this.startActivity(intent);
                    }

                }
            }
        });

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = getLayoutInflater().inflate(R.layout.info_window_works_customers_nearby,
                        null);
                String markerTag = marker.getSnippet();
                if (markerTag.equals("0")){
                    Long localRowWorkId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                    TextView eName = view.findViewById(R.id.empName);
                    TextView batteryLevel = view.findViewById(R.id.batteryLevel);
                    TextView time = view.findViewById(R.id.time);
                    TextView address = view.findViewById(R.id.address);
                    TextView distance = view.findViewById(R.id.distance);
                    // On a work row the cursor is closed both after a row is read and on the path
                    // where no row is found.
                    Cursor cursor = EmployeesMapActivity.this.worksDao.queryWorkFormFields(localRowWorkId);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            if (!cursor.isNull(11)) {
                                time.setText("Start time: " + AppUtils.formatDateTime(DateUtils2.parseDate(cursor.getString(11))));
                            }
                            if (!cursor.isNull(13)) {
                                address.setText("End time: " + AppUtils.formatDateTime(DateUtils2.parseDate(cursor.getString(13))));
                            }
                            boolean rejected = false;
                            if (cursor.isNull(38)) {
                            } else {
                                rejected = Boolean.parseBoolean(cursor.getString(38));
                            }
                            Date now = new Date();
                            String completionTime = cursor.getString(13);
                            int actionTakenCount = cursor.getInt(53);
                            WorkStatusDao workStatusDao = WorkStatusDao.getInstance(getApplicationContext());
                            WorkStatusDto workStatus = workStatusDao.getByLocalWorkId(cursor.getLong(0));
                            String workStatusName = workStatus == null || workStatus.getCompleted() == null || !workStatus.getCompleted()
                            || workStatus.getCompletionTime() == null ? (rejected ? "Rejected" : TextUtils.isEmpty(completionTime) || !now.after(DateUtils2.parseDate(completionTime)) ? (actionTakenCount > 0 ? "In Progress" : "Yet to Start") : "Overdue") : "Completed";
                            batteryLevel.setText("Status: " + workStatusName);
                            if (cursor.isNull(21)) {
                                distance.setText("Distance: N/A");
                            }else{
                                distance.setText(String.format("Distance: %.1f km", cursor.getFloat(21) / 1000));
                            }
                            Work work = EmployeesMapActivity.this.worksDao.loadWork(localRowWorkId);
                            if (work != null) {
                                Long assigneeId = work.getAssignedTo();
                                eName.setText("Assignee: " + employeeDao.getEmployeeNameById(assigneeId));
                            }
                            cursor.close();
                            return view;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    return view;
                } else {
                    // The customer is reloaded by id each time a window opens, so the shown
                    // distance reflects the latest distance refresh.
                    Long localRowCustId = EmployeesMapActivity.this.markerToId.get(marker.getId());
                    Customer customer = customerDao.getCustomer(localRowCustId);
                    String customerName = customer.getName();
                    TextView eName = view.findViewById(R.id.empName);
                    TextView batteryLevel = view.findViewById(R.id.batteryLevel);
                    TextView time = view.findViewById(R.id.time);
                    TextView address = view.findViewById(R.id.address);
                    TextView distance = view.findViewById(R.id.distance);
                    time.setVisibility(View.GONE);
                    address.setVisibility(View.GONE);
                    distance.setVisibility(View.GONE);
                    eName.setText("Customer Name: " + customerName);
                    if (customer.getDistance() != null){
                        batteryLevel.setText("Distance: "+String.format("%.1f km", customer.getDistance().floatValue() / 1000.0F));
                    } else{
                        batteryLevel.setText("Distance: "+"N/A");
                    }
                    return view;
                }
            }
        });
    }

    /**
     * Removes all markers, then recomputes work and customer distances in the background.
     * ClearLastKnownLocationTask redraws when it finishes. Called by the refresh button and by
     * nearbyReceiver.
     */
    public void refresh(){
        if(map != null) {
            map.clear();
            markers.clear();
        }
        // Markers are reloaded only in the task's onPostExecute, so the map stays empty until the
        // distances are stored.
        new ClearLastKnownLocationTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees_map);
        activityContext = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // The spinner is hidden and then shown; it stays visible until
        // FetchLastKnownLocationsTask.onPostExecute hides it.
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        progressSpinner.setVisibility(View.VISIBLE);
        EffortApplication.setCurrentScreen(null);
        preferences = SettingsCache.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
        employeeDao = EmployeeRepository.getInstance(getApplicationContext());
        customerDao = CustomerRepository.getInstance(getApplicationContext());
        String employeeNamePlural = preferences.getPlainText("label_employee_plural", "Employees");
        // On recreation the marker map is restored from the key written in onSaveInstanceState;
        // otherwise it starts empty.
        markerToId = (savedInstanceState == null ? new HashMap<String, Long>() : (HashMap<String, Long>)savedInstanceState.getSerializable("customerHashMap"));
        dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
        refreshButton = findViewById(R.id.refreshDistances);
        distanceLabel = findViewById(R.id.distanceFromlocationTextView);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the refresh starts. It closes when refreshMap runs or
                // when ClearLastKnownLocationTask finishes.
                progressDialog.show();
                // A manual nearby request (purpose 17): the next fix fetches the server's
                // customers near it, and FETCH_NEARBY_DONE redraws the markers.
                startService(new Intent(EmployeesMapActivity.this, LocationCaptureServiceForForm.class).putExtra("purpose", 17));
                refresh();
            }
        });
        // Both settings are read only here, so changes made while this screen is open have no
        // effect until it is recreated.
        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        working = preferences.getBoolean("working", false);
        action = getIntent().getAction();
        worksDao = WorksDao.getInstance(getApplicationContext());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);

        // The dialog cannot be cancelled by the user, so only code can dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait...");
        progressDialog.setCancelable(false);
        // onMapReady arrives later on the main thread. Until then map is null.
        mapFragment.getMapAsync(this);

        // Always true on a new instance, since the field starts null. The label comes from
        // coordinates saved in settings; a missing value or a zero in either coordinate shows
        // "Unable to fetch the current location".
        if(lastKnownLocation == null){
            String latitude = preferences.getString("lastknownLatitude");
            String longitude = preferences.getString("lastknownLongitude");
            double locationLatitude = 0.0;
            double locationLongitude = 0.0;
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                locationLatitude = Double.parseDouble(latitude);
                locationLongitude = Double.parseDouble(longitude);
            }
            if(locationLatitude != 0 && locationLongitude != 0) {
                Geocoder geocoder = new Geocoder(EmployeesMapActivity.this, Locale.getDefault());
                try {
                    // This is the same synchronous reverse geocoding and label format as in
                    // refreshMap. An IOException leaves the label as it is.
                    List<Address> addresses = geocoder.getFromLocation(
                            locationLatitude,
                            locationLongitude,
                            1);
                    if (addresses != null && addresses.size() > 0) {
                        String street = addresses.get(0).getSubLocality();
                        String city = addresses.get(0).getLocality();
                        if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(city)) {
                            distanceLabel.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city)) {
                                distanceLabel.setText("With in 5 kms from " + (TextUtils.isEmpty(street) ? "" : street) + (TextUtils.isEmpty(city) ? "" : ", " + city));
                            } else {
                                distanceLabel.setText("from " + (TextUtils.isEmpty(street) ? "" : street) + (TextUtils.isEmpty(city) ? "" : city));
                            }
                        }
                    }else{
                        distanceLabel.setVisibility(View.VISIBLE);
                        distanceLabel.setText("Unable to fetch the current location");
                    }
                } catch (IOException ignored) {
                }
            } else{
                distanceLabel.setVisibility(View.VISIBLE);
                distanceLabel.setText("Unable to fetch the current location");
            }
        }
        // The refresh row is used only in nearby mode.
        if(action == null || !action.equals("showNearBy")) {
            refreshLayout.setVisibility(View.GONE);
        }
        assignmentStore = WorkActionAssignmentDao.getInstance(getApplicationContext());
        // Work setup. The work row must exist, because its assignee is read directly. The assignee
        // is listed first and active assignees follow without repeats.
        if (getIntent().hasExtra("extra_localWorkId")) {
            localWorkId = getIntent().getLongExtra("extra_localWorkId", 0L);
            if(action.equals("workLocation")){
                this.workLocationMode = true;
            }
            work = worksDao.loadWork(localWorkId);
            assigneeIds.add(work.getAssignedTo());
            ArrayList <Assignee> activeAssignments = assignmentStore.findActiveByWork(localWorkId);
            if(activeAssignments != null) {
                for (int i = 0; i < activeAssignments.size(); i++) {
                    assignment = activeAssignments.get(i);
                    // Adds an active assignee only if it is not already listed. Example: assignee
                    // 7 with active assignees 7, 9 and 9 gives assigneeIds [7, 9].
                    int repeatedCount = 0;
                    for (int j = 0; j < assigneeIds.size(); j++) {
                        if(assigneeIds.get(j).equals(assignment.getEmployeeId())){
                            repeatedCount++;
                        }
                    }
                    if(repeatedCount == 0) {
                        assigneeIds.add(assignment.getEmployeeId());
                    }
                }
            }

            // The stored "lat,long" is split on the comma, so "18.5,73.8" gives latitude 18.5 and
            // longitude 73.8. With no string, both stay 0.
            coordinates = worksDao.getLocation(localWorkId);
            if(coordinates != null) {
                String[] coordinatesArray = coordinates.split(",");
                latitude = Double.parseDouble(coordinatesArray[0]);
                longitude = Double.parseDouble(coordinatesArray[1]);
            }
        }
        // The button is hidden and styled here. It is looked up and styled again below, but its
        // visibility is not changed there.
        useValuesButton = (Button)findViewById(R.id.useTheseValuesButton);
        applyButtonTextColor(useValuesButton);
        useValuesButton.setVisibility(View.GONE);
        actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is the work name in workLocation mode, "Nearby " in nearby mode, and otherwise
        // "All " plus the lower-cased plural label; for example, "Employees" gives "All
        // employees".
        if(workLocationMode) {
            title = worksDao.getFormFieldName(localWorkId);
            actionBar.setTitle(title);
        } else {
            if(action != null && action.equals("showNearBy")){
                actionBar.setTitle("Nearby ");
            } else {
                actionBar.setTitle("All " + employeeNamePlural.toLowerCase());

            }
        }
        // A zero time formats the epoch here. onResume then calls showLastUpdatedSubtitle, which
        // replaces it with an empty subtitle.
        final Long lastReceived = preferences.getLong("underEmployeesLastKnownLocationsReceivedTime",0L);
        actionBar.setSubtitle(AppUtils.formatDateTime(new Date(lastReceived)));
        useValuesButton = (Button)findViewById(R.id.useTheseValuesButton);
        applyButtonTextColor(useValuesButton);
        if (lastReceived != 0) {
            Toast.makeText(getApplicationContext(), "Locations fetched " + AppUtils.formatDateTime(new Date(lastReceived)), Toast.LENGTH_LONG).show();
        }
        //Refresh Locations automatically
        (new FetchLastKnownLocationsTask()).execute("None");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.employees_map, menu);
        // The sync item is disabled while the fetch or a pending geocode keeps syncing set.
        menu.findItem(R.id.sync).setEnabled(! syncing);
        MenuItem showOnlyTodayLocations = menu.findItem(R.id.showOnlyTodayLocations);
        showOnlyTodayLocations.setCheckable(true);

        MenuItem showWorks = menu.findItem(R.id.showWorks);
        showWorks.setCheckable(true);
        showWorks.setChecked(this.showWorks);

        MenuItem showCustomers = menu.findItem(R.id.showCustomers);
        showCustomers.setCheckable(true);
        showCustomers.setChecked(this.showCustomers);
        // The setting is written as "true"/"false" text by the menu handler and read back here as
        // a boolean.
        showOnlyTodayLocations.setChecked(preferences.getBoolean("showOnlyTodayLocations", false));
        // Nearby mode offers the works and customers toggles. Other modes offer sync and the
        // today-only filter.
        if(action != null && action.equals("showNearBy")){
            menu.findItem(R.id.sync).setVisible(false);
            menu.findItem(R.id.showCustomers).setVisible(true);
            menu.findItem(R.id.showWorks).setVisible(true);
            menu.findItem(R.id.showOnlyTodayLocations).setVisible(false);
        } else{
            menu.findItem(R.id.sync).setVisible(true);
            menu.findItem(R.id.showCustomers).setVisible(false);
            menu.findItem(R.id.showWorks).setVisible(false);
            menu.findItem(R.id.showOnlyTodayLocations).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // execute runs onPreExecute synchronously, so syncing is already true when the menu is
            // rebuilt and the sync item shows as disabled.
            case R.id.sync:
                AppUtils.trackEvent("menuActionClick", "sync", "From employees map", getClass().getSimpleName());
                new FetchLastKnownLocationsTask().execute("none");
                supportInvalidateOptionsMenu();
                progressSpinner.setVisibility(View.VISIBLE);
                showLastUpdatedSubtitle();
                return true;
            case R.id.showOnlyTodayLocations:
                boolean showOnlyTodayLocationsPreviousValue = preferences.getBoolean("showOnlyTodayLocations", false);
                // Flips the stored value; for example, false stores "true". The map is redrawn
                // only outside workLocation mode.
                preferences.setString("showOnlyTodayLocations", "" + !showOnlyTodayLocationsPreviousValue);
                supportInvalidateOptionsMenu();
                if(!workLocationMode) {
                    if (map != null) {
                        map.clear();
                        markers.clear();
                    }
                    refreshMap();
                }
                return true;
            case R.id.showWorks:
                // Clears all markers, flips the flag, then reloads the nearby markers. The
                // following refreshMap keeps them in nearby mode.
                if (map != null) {
                    map.clear();
                    markers.clear();
                }
                showWorks = !showWorks;
                supportInvalidateOptionsMenu();
                loadMarkers();
                if(!workLocationMode) {
                    refreshMap();
                }
                return true;
            case R.id.showCustomers:
                if (map != null) {
                    map.clear();
                    markers.clear();
                }
                // Flipping before loadMarkers means the reload already uses the new setting.
                showCustomers = !showCustomers;
                loadMarkers();
                supportInvalidateOptionsMenu();
                if(!workLocationMode) {
                    refreshMap();
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        // Unregistering means address and nearby results that arrive while paused are not handled
        // by this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nearbyReceiver);
        // Updates are removed with the same listener passed in onConnected, and then the shared
        // client is disconnected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        showLastUpdatedSubtitle();
        AppUtils.refreshOnResume(activityContext);
        // The action string must match the one the address service broadcasts, or no markers
        // arrive.
        IntentFilter statusIntentFilter = new IntentFilter(
                "com.example.android.threadsample.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,statusIntentFilter);
        // FETCH_NEARBY_DONE triggers refresh, which recomputes distances and reloads the markers.
        LocalBroadcastManager.getInstance(this).registerReceiver(nearbyReceiver, new IntentFilter("in.dorsanex.effortplus.FETCH_NEARBY_DONE"));
        connectLocationClient();
    }

    @Override
    protected void onDestroy() {
        // The client is static and outlives this activity, so the callbacks are removed to stop it
        // calling a destroyed instance. The client itself is kept for the next instance.
        if (googleApiClient != null) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putSerializable("customerHashMap", markerToId);

    }

    /**
     * Fetches the employees' last known locations from the server and replaces the stored
     * purpose-20 rows with them. In workLocation mode it first builds addressSummary from the
     * work's address columns. It returns 0 for an empty array and null otherwise; onPostExecute
     * does not read the result.
     */
    private class FetchLastKnownLocationsTask extends AsyncTask<String, Void, Long> {

        private String buildLastKnownLocationsUrl(String args) {
            // Joins the server base URL with "service/employee/lastKnownLocation/" and the
            // employeeId from settings, then appends the auth parameters.
            Uri uri = Uri.parse(getString(R.string.server_base_url));
            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder.appendEncodedPath("service/employee/lastKnownLocation/" + preferences.getString("employeeId"));
            AppUtils.addAuthParams(getApplicationContext(), uriBuilder, true);
            return uriBuilder.build().toString();
        }

        @Override
        protected Long doInBackground(String... args) {
            preferences = SettingsCache.getInstance(getApplicationContext());
            try {
                if(workLocationMode){
                    // Uses the same address columns and joining rule as loadMarkers. For example,
                    // only columns 22 and 26 set gives "first, third".
                    Cursor cursor = worksDao.queryWorkFormFields(localWorkId);
                    List<String> details = new ArrayList<String>();
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            if (!cursor.isNull(22)) {
                                details.add(cursor.getString(22));
                            }
                            if (!cursor.isNull(24)) {
                                details.add(cursor.getString(24));
                            }
                            if (!cursor.isNull(26)) {
                                details.add(cursor.getString(26));
                            }
                            if (!cursor.isNull(28)) {
                                details.add(cursor.getString(28));
                            }
                            if (!cursor.isNull(30)) {
                                details.add(cursor.getString(30));
                            }
                            if (!cursor.isNull(32)) {
                                details.add(cursor.getString(32));
                            }
                            addressSummary = TextUtils.join(", ", details);
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                final String url = AppUtils.resolveUrl(buildLastKnownLocationsUrl(args[0]), "");
                // A null URL ends the task early. onPostExecute still runs and redraws from stored
                // data.
                if (url == null) {
                    return null;
                }
                // The URL and the raw response are both stored in the response store before
                // parsing.
                ApiResponseStore store = ApiResponseStore.getInstance(getApplicationContext());
                store.saveResponse("fetch_last_known_locations_url", url);
                okhttp3.OkHttpClient okClient = AppUtils.getHttpClient(getBaseContext());
                // A synchronous request on the background thread. The whole body is read into a
                // string.
                String jsonString = okClient.newCall(new okhttp3.Request.Builder().url(okhttp3.HttpUrl.parse(url)).build()).execute().body().string();
                store.saveResponse("fetch_last_known_locations_response", jsonString);
                JSONTokener tokener = new JSONTokener(jsonString);
                Object nextObject;
                nextObject = tokener.nextValue();

                // Any top-level value other than an array, such as an object, shows a toast, and
                // the stored locations stay unchanged.
                if (!(nextObject instanceof JSONArray)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                        }
                    });
                    return null;
                }
                JSONArray locationsArray = (JSONArray) nextObject;
                // An empty array keeps the old rows and does not touch the receive time.
                if (locationsArray.length() <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "There are no more last known locations on cloud", Toast.LENGTH_LONG).show();
                        }
                    });
                    return 0L;
                }
                if(locationsArray.length() > 0) {
                    // Old rows are deleted only when the new array has entries, so a failed or
                    // empty fetch never leaves the map without locations.
                    locationsDao.deleteLocationsByPurpose(20);
                    // The receive time is stored as a string of epoch milliseconds. showLastUpdatedSubtitle and
                    // onCreate read it back with getLong.
                    preferences.setString("underEmployeesLastKnownLocationsReceivedTime", System.currentTimeMillis() + "");
                }
                for (int i = 0; i < locationsArray.length(); i++) {
                    JSONObject locationObject = locationsArray.getJSONObject(i);
                    // Each element is parsed and saved with purpose 20, the same purpose deleted
                    // above.
                    CheckInLocation location = CheckInLocation.fromJson(locationObject, getApplicationContext());
                    location.setPurpose(20);
                    locationsDao.saveLocation(location);
                }
            } catch (final MalformedURLException e) {
            } catch (final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground starts.
            syncing = true;
        }

        @Override
        protected void onPostExecute(Long count) {
            super.onPostExecute(count);
            progressSpinner.setVisibility(View.GONE);
            syncing = false;
            // A work without stored coordinates is geocoded from addressSummary, which is complete
            // by now. syncing stays true until the receiver handles the reply.
            if(workLocationMode && coordinates == null){
                Intent intent = FetchAddressIntentService.createIntent(EmployeesMapActivity.this, addressSummary);
                startService(intent);
                syncing = true;
            }
            refreshMap();
            showLastUpdatedSubtitle();
            supportInvalidateOptionsMenu();
        }
    }
    /**
     * Recomputes stored work and customer distances relative to lastKnownLocation in the
     * background. It then resets that location, so the next refreshMap relabels from a fresh fix,
     * reloads the nearby markers and closes the dialog.
     */
    private class ClearLastKnownLocationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            AppUtils.refreshWorkDistances(lastKnownLocation, getApplicationContext());
            customerDao.refreshDistancesAndAddresses(lastKnownLocation);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reset before loadMarkers, so the refreshMap calls made while adding markers read the
            // map's current fix and rebuild the place label.
            lastKnownLocation = null;
            loadMarkers();
            if (progressDialog != null) {
                progressDialog.cancel();
            }

        }
    }
}
