/*
 * Shows a map of the device's position and runs one of two flows chosen by the launch intent's
 * action: with "Current Location" it offers sharing, directions and label filters, otherwise it is
 * a sign-in/sign-out screen that flips the stored "working" flag. Fused location updates from a
 * static GoogleApiClient are re-sent as a local "currentLocation" broadcast, and LocationReceiver
 * passes only the first one after each reset to onLocationUpdated, which moves the map and enables
 * the sign-in button. A sign-in tap saves a new StartWorkStopWorkLocation record and stores its
 * local id as "startWorkForId". It then continues through a form started with request code 1, a
 * front-camera photo handled by pictureCallback, or AppUtils.requestStartWork, whose outcome
 * returns through onString. Each successful path ends in finishSignInOut, which toggles "working"
 * and finishes the activity; sign-out reloads the record by "startWorkForId" and stamps its stop
 * time.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.a.StringCallback;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.StartWorkRepository;
import in.dorsanex.effortplus.dao.WorkingHoursDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.WorkingHour;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for view clicks, permission results, Play services connection events,
 * fused location updates and map readiness. It also receives the StringCallback results that
 * AppUtils.requestStartWork reports as "performStartWorkUpdate" or "cancel".
 */
public class CurrentLocationPickerActivity extends ThemedActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback, StringCallback {
    /**
     * Shared by every instance and reused on each connect: high-accuracy fixes are requested every
     * 5000 ms, and are accepted as often as every 16 ms when other clients already produce them.
     */
    private static final LocationRequest locationRequest = LocationRequest.create().setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Static so it outlives one activity instance. connectLocationClient builds it once with the
     * application context, and later instances only re-register their callbacks; onDestroy removes
     * updates, disconnects it if connected and unregisters this instance's callbacks.
     */
    public static GoogleApiClient apiClient;
    private static int searchRadius = 1000;
    Context context;
    FrameLayout cameraContainer;
    ImageView userImage;
    LatLng currentLatLng;
    StartWorkRepository workRecordStore;
    LocationsDao locationsDao;
    StartWorkStopWorkLocation currentWork;
    FormSpecDao formSpecDao;
    /**
     * Zero until onMapReady sets it to 12; moveCamera returns while map is null, so in practice
     * camera moves use the value set there.
     */
    int mapZoom = 0;
    /**
     * Set by detectFrontCamera when a front-facing camera opens and cleared when opening fails;
     * together with camera it decides whether sign-in takes a photo.
     */
    boolean hasFrontCamera = false;
    /**
     * Index passed to Camera.open; detectFrontCamera leaves it at the last front-facing camera it
     * finds, or 0 if none is found.
     */
    int cameraId = 0;

    List<Marker> markers = new ArrayList<>();
    HashMap<String, String> queryParams = new HashMap<>();

    /**
     * Cleared, with cachedQuery reset to null, whenever a place filter, the search radius or a
     * label filter changes, so later searches start from empty results.
     */
    List<HashMap<String, String>> placeResults = null;
    private SettingsCache prefs;
    private JobsDao jobsDao;
    private CustomerRepository customerRepository;
    private WorksDao worksDao;
    private Toolbar toolbar;
    private GoogleMap map;
    private Location lastLocation;
    private Button signInButton;
    private LinearLayout captureLayout;
    private Button directionsFromButton;
    private Button directionsToButton;
    private Button fetchMoreButton;
    private CardView cardView;
    private Button cancelButton;
    /**
     * False while waiting for a fix: the menu shows the progress spinner and hides refresh.
     * LocationReceiver applies the next broadcast only in this state and sets the flag back to
     * true; resetLocation and onCreate return it to false.
     */
    private boolean locationLoaded = true;
    private TextView providerDisabledText;
    private LocationReceiver locationReceiver;
    private LocationManager locationManager;
    private String action;
    private String selectedPlaces;
    private Camera camera;
    private CameraPreview cameraPreview;
    private String picturePath;
    private Bitmap capturedBitmap;
    /**
     * Stays 0 unless no front camera is found (set to -2) or location permission is refused (set
     * to -1). Any nonzero value is stored as the record's start-work media id, and the value is
     * also passed to AppUtils.requestStartWork.
     */
    private long pendingWorkId;
    private ProgressBar progressSpinner;
    /**
     * Becomes true in onLocationUpdated once the enabled providers satisfy the location setting;
     * sign-in is enabled only while it is true.
     */
    private boolean locationFound;
    private String cachedQuery;
    private String lastPlaceName;
    private boolean forceRefresh;
    /**
     * Place type keys read from resources. The filter code indexes entries 0 to 4, one per type
     * icon, and stores the chosen keys in the "selectedPlacesForSearch" preference.
     */
    private String[] placeTypes;
    /**
     * Only its length is read: place filtering is active only when it holds more than one entry.
     */
    private String[] placeTypeNames;
    /**
     * These three flags start from label-visibility preferences. onCreate narrows each to false
     * when neither the view nor the modify permission read for it is set, and onCreateOptionsMenu
     * uses them to show the label filter items.
     */
    private boolean jobVisible;
    private boolean workVisible;

    private boolean customerVisible;
    private boolean frontCameraSignature;
    /**
     * Read once in onCreate. When true, the front camera preview opens on create, on resume and on
     * a permission grant, and a sign-in tap takes a photo if a front camera is held.
     */
    private boolean captureImageAtStartWork;
    /**
     * Set to this activity in onCreate and passed to AppUtils.requestStartWork, so its results
     * arrive in onString.
     */
    private StringCallback updateListener;
    /**
     * Maps each place type key to whether it is selected. onCreate fills it from the stored
     * selection, and onClick flips an entry after togglePlaceFilter has read the old value.
     */
    private HashMap<String, Boolean> placeSelection;
    private ImageView atmImage;
    private ImageView companyImage;
    private ImageView hospitalImage;
    private ImageView theaterImage;
    private ImageView restaurantImage;
    private ImageView radiusImage;
    private boolean showShareOption;
    /**
     * Receives the photo taken on sign-in. It decodes and rotates the image, writes it as PNG to
     * picturePath, stamps the current timestamp on it and overwrites the file, and copies it into
     * the gallery. It then attaches the path to currentWork and makes the same three-way sign-in
     * decision as the tap handler.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // A held bitmap is reused instead of decoding data again; capturedBitmap is set to
            // null after a completed pass and on a "cancel" result. If decoding throws, the bitmap
            // stays null and the compress call below throws, which the outer catch turns into the
            // retry toast.
            if (capturedBitmap == null) {
                try {
                    capturedBitmap = AppUtils.decodeBitmap(data, context);
                    Matrix matrix = new Matrix();
                    // Adds 360 in landscape, which rotates by the camera rotation itself, and 180
                    // in portrait. For a rotation of 90, landscape turns the image 450 degrees,
                    // the same as 90, and portrait turns it 270 degrees.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        matrix.postRotate(360 + AppUtils.getCameraRotation((Activity) context, Camera.CameraInfo.CAMERA_FACING_FRONT, camera));
                    } else {
                        matrix.postRotate(180 + AppUtils.getCameraRotation((Activity) context, Camera.CameraInfo.CAMERA_FACING_FRONT, camera));
                    }
                    // Builds the rotated copy with filtering; after a quarter turn its width and
                    // height are swapped.
                    capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight(), matrix, true);
                } catch (Exception ex) {
                }
            }
            // Returns before anything is saved when storage is not mounted; signInButton, disabled
            // by the tap, is not re-enabled on this path.
            if (!AppUtils.isStorageMounted(CurrentLocationPickerActivity.this, true)) {
                return;
            }
            AppUtils.prepareMediaDirectory(getApplicationContext());

            // The tap handler built picturePath from the external storage root, the app name
            // folder and a signin-<timestamp>.png file name. Its parent is therefore that app
            // folder, which is created here if missing.
            final File file = new File(picturePath);
            final File outputDir = new File(file.getParent());
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            try {
                File f = file;
                FileOutputStream out = new FileOutputStream(f);
                // This write uses the file at picturePath.
                try {
                    // First write, of the unstamped image; PNG is lossless, so the quality
                    // argument has no effect on the output.
                    capturedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);

                    out.flush();
                } finally {
                    out.close();
                }

                // Draws the timestamp in red at text size 15 onto the bitmap itself. The text
                // starts 20 px from the left, and its baseline sits 15 px below the measured width
                // of "yY", since measureText returns an advance width.
                Canvas canvas = new Canvas(capturedBitmap);
                Paint paint = new Paint();
                paint.setTextSize(15);
                paint.setColor(Color.RED);
                canvas.drawBitmap(capturedBitmap, 0, 0, null);

                float height = paint.measureText("yY");

                canvas.drawText("" + AppUtils.getTimestamp(), 20f, height + 15f, paint);

                // Writes the stamped bitmap over the same file, so the file ends up holding the
                // stamped version. Only a missing-file error is ignored here; other errors reach
                // the outer catch.
                try {
                    FileOutputStream stampedOut = new FileOutputStream(new File(
                            picturePath));
                    try {
                        capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stampedOut);
                    } finally {
                        stampedOut.close();
                    }
                } catch (FileNotFoundException e) {

                }

                // Also stores a copy of the stamped image in the device gallery under the title
                // "title".
                MediaStore.Images.Media.insertImage(getContentResolver(), capturedBitmap, "title", null);

                // currentWork is the record saved when sign-in was tapped. It is saved again with
                // the local photo path before any form or start-work request runs.
                currentWork.setLocalMediaPath(picturePath);
                workRecordStore.save(currentWork, null);
                // Reads the same settings as the tap handler, so the same decision is made here
                // after the photo exists. formSpecId is null when no active form matches the
                // stored unique id.
                int formOnSignIn = prefs.getInt("formOnSignInSignOut", 0);
                boolean signInFormVisibility = prefs.getBoolean("signInActivitiyVisibility", false);
                boolean startWorkReasonRequired = prefs.getInt("startWorkReasonRequired", 0) == 1;
                String formId = prefs.getString("signInFormSpecUniqueId", "");
                Long formSpecId = formSpecDao.findActiveIdByUniqueId(formId);

                // There are three outcomes. A sign-in form opens with request code 1 and
                // onActivityResult completes it; a required reason without a usable form goes to
                // requestStartWork, whose result arrives in onString; otherwise the photo upload
                // starts and sign-in finishes at once. The early return below skips clearing
                // capturedBitmap, which onString clears on "cancel".
                if (startWorkReasonRequired || (signInFormVisibility && formOnSignIn == 1)) {
                    if ((signInFormVisibility && formOnSignIn == 1) && formSpecId != null) {
                        Intent intent = prefs.usesNewFormEngine()
                                ? AdvancedFormActivity.formActionIntent(context, formSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM)
                                : AdvancedFormActivity.formActionIntent(context, formSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                        startActivityForResult(intent, 1);
                    } else {
                        AppUtils.requestStartWork(context, updateListener, "performStartWorkUpdate", lastLocation, currentWork.getLocalId(), pendingWorkId, picturePath);
                        return;
                    }
                } else {
                    // The upload starts only when network use is allowed and a network is
                    // available; its boolean result is ignored, so sign-in completes either way.
                    startFileTransferService();
                    finishSignInOut();
                }
                // Cleared so the next capture decodes fresh data.
                capturedBitmap = null;
            } catch (Exception ex) {
                // Any failure while saving or continuing re-enables the button so the user can tap
                // again.
                Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                signInButton.setEnabled(true);
            }

        }
    };

    /**
     * Does nothing until the map is ready or when given null; otherwise it jumps, without
     * animation, to the given point at mapZoom.
     */
    private void moveCamera(LatLng latLng) {
        if (map == null) {
            return;
        }
        if (latLng != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mapZoom);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Returns null when the camera cannot be opened and marks the front camera as missing; the
     * return in finally yields camera even when open threw.
     */
    private Camera openCamera(int id) {
        Camera camera = null;

        try {
            camera = Camera.open(id);
        } catch (Exception ex) {
            hasFrontCamera = false;
        } finally {
            return camera;
        }
    }

    /**
     * Handles one accepted fix. locationFound turns true when GPS is required and on, when the
     * cell provider setting is chosen and either provider is on, or when both providers are on.
     * For example, with neither setting chosen and only the network provider on, no clause holds,
     * so the provider warning stays and this call does not enable sign-in.
     */
    private void onLocationUpdated(Location location) {
        lastLocation = location;
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if ((AppUtils.isGpsRequired(prefs) && isGpsEnabled) || (AppUtils.isCellProviderSelected(prefs) && (isNetworkEnabled || isGpsEnabled)) || (isNetworkEnabled && isGpsEnabled)) {
            locationFound = true;
            providerDisabledText.setVisibility(View.GONE);
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // In Current Location mode the point is kept for sharing and directions, and
        // showShareOption lets the rebuilt menu enable them. Otherwise the fix is shown as a
        // single titled marker.
        if ((!TextUtils.isEmpty(action)) && ("Current Location".equalsIgnoreCase(action))) {
            showShareOption = true;
            currentLatLng = latLng;
            supportInvalidateOptionsMenu();

        } else {
            updateMarker(latLng);
        }
        // The menu rebuild runs after LocationReceiver has set locationLoaded, so it hides the
        // spinner.
        moveCamera(latLng);
        supportInvalidateOptionsMenu();
        if (location != null) {
            // Sign-in is enabled only when the provider check has passed and AppUtils.canSignIn
            // allows it; onCreate and resetLocation disable it.
            if (locationFound && AppUtils.canSignIn(prefs)) {
                signInButton.setEnabled(true);
            }
        }
    }

    /**
     * map.clear removes earlier markers, so only the newest fix is marked; the marker title shows
     * latitude and longitude on two lines.
     */
    private void updateMarker(LatLng latLng) {
        if (map == null) {
            return;
        }
        if (latLng != null) {
            map.clear();
            MarkerOptions options = new MarkerOptions();
            options.title(latLng.latitude + " ,\n " + latLng.longitude).position(latLng);
            map.addMarker(options);
        }
    }

    /**
     * Each place type icon maps to one placeTypes index from 0 to 4. togglePlaceFilter runs before
     * the selection is flipped because it reads the current value to choose between adding and
     * removing the type, and resetLocation then waits for a new fix. The radius icon only opens
     * the dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.atmImageView:
                togglePlaceFilter(placeTypes[0]);
                if (placeSelection != null && placeSelection.get(placeTypes[0])) {
                    placeSelection.put(placeTypes[0], false);
                    atmImage.setImageResource(R.drawable.ic_atm_unselected);
                } else {
                    placeSelection.put(placeTypes[0], true);
                    atmImage.setImageResource(R.drawable.ic_atm_selected);
                }
                resetLocation();
                break;
            case R.id.companyImageView:
                togglePlaceFilter(placeTypes[1]);
                if (placeSelection != null && placeSelection.get(placeTypes[1])) {
                    placeSelection.put(placeTypes[1], false);
                    companyImage.setImageResource(R.drawable.ic_moving_unselected);
                } else {
                    placeSelection.put(placeTypes[1], true);
                    companyImage.setImageResource(R.drawable.ic_moving_selected);
                }
                resetLocation();
                break;
            case R.id.hospitalImageView:
                togglePlaceFilter(placeTypes[2]);
                if (placeSelection != null && placeSelection.get(placeTypes[2])) {
                    placeSelection.put(placeTypes[2], false);
                    hospitalImage.setImageResource(R.drawable.ic_hospital_unselected);
                } else {
                    placeSelection.put(placeTypes[2], true);
                    hospitalImage.setImageResource(R.drawable.ic_hospital_selected);
                }
                resetLocation();
                break;
            case R.id.theaterImageView:
                togglePlaceFilter(placeTypes[3]);
                if (placeSelection != null && placeSelection.get(placeTypes[3])) {
                    placeSelection.put(placeTypes[3], false);
                    theaterImage.setImageResource(R.drawable.ic_film_unselected);
                } else {
                    placeSelection.put(placeTypes[3], true);
                    theaterImage.setImageResource(R.drawable.ic_film_selected);
                }
                resetLocation();
                break;
            case R.id.restaurantImageView:
                togglePlaceFilter(placeTypes[4]);
                if (placeSelection != null && placeSelection.get(placeTypes[4])) {
                    placeSelection.put(placeTypes[4], false);
                    restaurantImage.setImageResource(R.drawable.ic_restaurant_unselected);
                } else {
                    placeSelection.put(placeTypes[4], true);
                    restaurantImage.setImageResource(R.drawable.ic_restaurant_selected);
                }
                resetLocation();
                break;
            case R.id.radiusImageView:
                showRadiusDialog();
                break;
        }
    }

    /**
     * Keeps the "selectedPlacesForSearch" preference as a '|'-separated list of type keys. A
     * selected type, or any type when placeSelection is null, is removed, first as "|key" and then
     * as a bare key; an unselected type is appended. For example, "A|B" with B selected becomes
     * "A", and "A" with C unselected becomes "A|C"; an empty list becomes just "C".
     */
    private void togglePlaceFilter(String selectedType) {
        String updatedPlaces = null;
        // Nothing is stored when type names are missing or there is only one.
        if (placeTypeNames == null || placeTypeNames.length <= 1) {
            return;
        }
        updatedPlaces = prefs.getString("selectedPlacesForSearch");
        if (!TextUtils.isEmpty(selectedType)) {
            if (placeSelection == null || placeSelection.get(selectedType)) {
                if (!TextUtils.isEmpty(updatedPlaces)) {
                    String tempPlace = updatedPlaces.replace("|" + selectedType, "");
                    updatedPlaces = tempPlace.replace(selectedType, "").replaceAll("|" + null, "");
                }
            } else {
                if (!TextUtils.isEmpty(updatedPlaces)) {
                    updatedPlaces = updatedPlaces + "|" + selectedType;
                } else {
                    updatedPlaces = selectedType;
                }
            }
            if (placeResults != null) {
                placeResults.clear();
            }
            cachedQuery = null;
        }
        // Also runs for an empty selectedType, which writes the stored list back unchanged;
        // selectedPlaces mirrors the preference afterwards.
        prefs.setString("selectedPlacesForSearch", updatedPlaces);
        selectedPlaces = updatedPlaces;
    }

    /**
     * Ends a sign-in or sign-out by inverting "working". The flag is written as the string "true"
     * or "false" and read back as a boolean. For example, a stored false becomes "true", so the
     * working-hours branch below runs.
     */
    private void finishSignInOut() {

        boolean working = prefs.getBoolean("working", false);
        prefs.setString("working", working ? "false" : "true");

        // Runs only after a sign-in. It looks up today's working hours by Calendar.DAY_OF_WEEK,
        // where Sunday is 1 and Saturday is 7, and schedules a notice at the stored end time in
        // epoch milliseconds when one exists.
        if (prefs.getBoolean("working", false)) {
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK));

            WorkingHoursDao workingHoursStore = WorkingHoursDao.getInstance(getApplicationContext());
            WorkingHour workingHour = workingHoursStore.getWorkingHoursSummary(dayOfWeek);
            if (workingHour != null) {
                if (workingHour.getEndTime() != null) {
                    long endTime = (workingHour.getEndTime()).getTime();
                    AppUtils.notifyWorkingHoursEnd(context, endTime);
                }
            }
        }
        // finish only schedules teardown, so callers can still run code after this returns, as
        // onActivityResult does.
        finish();
    }

    /**
     * Starts waiting for a new fix. It disables sign-in, drops the old location and sets
     * locationLoaded to false, so LocationReceiver accepts the next broadcast and the menu rebuild
     * shows the spinner.
     */
    private void resetLocation() {
        signInButton.setEnabled(false);
        lastLocation = null;
        locationLoaded = false;
        supportInvalidateOptionsMenu();
    }

    /**
     * Builds the shared client once with the application context, or re-registers this instance's
     * callbacks on the existing client. It then connects only when the client is neither connected
     * nor connecting, and onConnected starts the updates.
     */
    private void connectLocationClient() {

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        } else {
            apiClient.registerConnectionCallbacks(this);
            apiClient.registerConnectionFailedListener(this);
        }

        if (apiClient != null) {
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
    }

    /**
     * Shares a text link made of the R.string.location_share_url prefix followed by "lat,lng", for
     * example the prefix plus "12.5,77.25", through the system chooser. It needs a fix in Current
     * Location mode, which is what sets currentLatLng.
     */
    private void shareLocation() {

        if (currentLatLng != null) {
            String urlString = getResources().getString(R.string.location_share_url);
            urlString = urlString + currentLatLng.latitude + "," + currentLatLng.longitude;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "Location");
            share.putExtra(Intent.EXTRA_TEXT, urlString);
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
        } else {
            Toast.makeText(getApplicationContext(), "No location is selected", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Lets the user choose a radius from 5 to 50 in steps of 5 and stores the choice as a string
     * in "setRadiusForNearbyPlaces". The stored value is preselected by its position in the list,
     * and Set also drops cached place results. Touches outside the dialog do not close it.
     */
    private void showRadiusDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(context).inflate(R.layout.custom_dialog_for_set_radius, null);
        ((TextView) scrollView.findViewById(R.id.dialogTitle)).setText("Set Radius");
        final LinearLayout radiusLayout = (LinearLayout) scrollView.findViewById(R.id.radiusLayout);
        final Button setButton = (Button) scrollView.findViewById(R.id.setRadiusButton);
        final Button cancelButton = (Button) scrollView.findViewById(R.id.cancelButton);
        applyTextColor(cancelButton);
        final Spinner radiusSpinner = (Spinner) scrollView.findViewById(R.id.radiusSpinner);
        AppUtils.setupField(radiusLayout, radiusSpinner, context);
        List<String> radiusDistance = new ArrayList<>();
        radiusDistance.add("5");
        radiusDistance.add("10");
        radiusDistance.add("15");
        radiusDistance.add("20");
        radiusDistance.add("25");
        radiusDistance.add("30");
        radiusDistance.add("35");
        radiusDistance.add("40");
        radiusDistance.add("45");
        radiusDistance.add("50");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, radiusDistance);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        radiusSpinner.setAdapter(adapter);
        if (!TextUtils.isEmpty(prefs.getString("setRadiusForNearbyPlaces", null))) {
            radiusSpinner.setSelection(radiusDistance.indexOf(prefs.getString("setRadiusForNearbyPlaces", null)));
        }
        setButton.setText("Set");
        cancelButton.setText("Cancel");
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String radius = radiusSpinner.getSelectedItem().toString();
                prefs.setString("setRadiusForNearbyPlaces", radius);
                if (placeResults != null) {
                    placeResults.clear();
                }
                cachedQuery = null;
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setView(scrollView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Checks every camera, briefly opening and releasing each front-facing one to confirm it can
     * be opened, and keeps the last such index in cameraId. Any exception, including a failed
     * open, leaves hasFrontCamera false even if an earlier camera passed. The version check guards
     * camera APIs that start at Gingerbread.
     */
    private void detectFrontCamera() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                System.out.println("num of cameras " + Camera.getNumberOfCameras());
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);

                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        System.out.println("has front cam");
                        Camera tempCamera = Camera.open(i);
                        hasFrontCamera = true;
                        cameraId = i;
                        tempCamera.release();
                    }
                }
            }
        } catch (Exception ex) {
            hasFrontCamera = false;
        }
    }

    /**
     * Releases only when a front camera was detected, and nulls the field so
     * openFrontCameraPreview opens the camera again; it is called on pause and before a retry
     * after "cancel".
     */
    private void releaseCamera() {
        if (hasFrontCamera) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Checks out the checked-in customer on sign-out when the setting allows. With proximity
     * checking on and the last fix outside the customer's radius, it proceeds only if forced
     * check-out is enabled, and then passes canForceCheckOut as true. Inside the radius, or with
     * proximity off, it checks out without forcing.
     */
    private void autoCheckOutCustomer() {
        boolean autoCheckout = prefs.getBoolean("autoCheckOutCustomerOnStopWork", false);
        Long checkInCustomer = prefs.getLongOrNull("checkInCustomer");
        if (autoCheckout && checkInCustomer != null) {
            boolean canForceCheckOut = false;
            if (prefs.getBoolean("enableProximityForCustomerCheckOut", false)) {
                if (!AppUtils.isWithinCustomerRadius(context, lastLocation, checkInCustomer)) {
                    boolean enableForceCheckOutForCustomer = prefs.getBoolean("forceCustomerCheckOut", false);
                    if (!enableForceCheckOutForCustomer) {
                        return;
                    }
                    canForceCheckOut = true;
                }
            }
            AppUtils.checkOutCustomer(getApplicationContext(), null, false, canForceCheckOut);
        }
    }

    /**
     * Opens the preview at most once per held camera: detection and opening happen only while
     * camera is null, so repeated calls from onCreate, onResume and the permission result do not
     * open it twice. Without a front camera it sets pendingWorkId to -2 and hides the preview and
     * user image.
     */
    void openFrontCameraPreview() {
        if (camera == null) {
            detectFrontCamera();
        }
        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
        if (hasFrontCamera) {
            if (camera == null) {

                camera = openCamera(cameraId);

                cameraPreview = new CameraPreview(this, camera);
                cameraContainer.removeAllViews();
                cameraContainer.addView(cameraPreview);
            }
        } else {
            pendingWorkId = -2;
            cameraContainer.setVisibility(View.GONE);
            userImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Does not touch the map directly. It resends each fix as a local "currentLocation" broadcast
     * with the Location under "location", and LocationReceiver decides whether to apply it.
     */
    @Override
    public void onLocationChanged(Location location) {
        System.out.println("onlocation changed");
        Intent intent = new Intent("currentLocation");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Starts fused updates with the shared request once connected; onDestroy removes them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * map is assigned before the null check, so a null map leaves moveCamera and updateMarker as
     * no-ops. The my-location layer is enabled only with location permission or when none is
     * needed, and zoom 12 is set for later camera moves.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (googleMap == null) {
            Toast.makeText(this, "Failed to get map object.", Toast.LENGTH_LONG).show();
            return;
        }
        if (AppUtils.hasPermissions(EffortProvider.LOCATION_PERMISSIONS, context) || AppUtils.permissionsNotRequired()) {
            map.setMyLocationEnabled(true);
        }
        mapZoom = 12;
        progressSpinner.setVisibility(View.GONE);
    }

    /**
     * Receives the outcome of AppUtils.requestStartWork. "performStartWorkUpdate" completes the
     * sign-in; "cancel" re-enables the button and, with photo capture on, discards the bitmap and
     * restarts the preview. Other strings are ignored.
     */
    @Override
    public void onString(String s) {
        switch (s) {
            case "performStartWorkUpdate":
                finishSignInOut();
                break;
            case "cancel":
                signInButton.setEnabled(true);
                if (captureImageAtStartWork) {
                    capturedBitmap = null;
                    // The camera is released before openFrontCameraPreview so that openFrontCameraPreview, which opens only when
                    // no camera is held, reopens a fresh preview for the retry.
                    this.releaseCamera();
                    this.openFrontCameraPreview();
                    break;
                }
        }
    }

    /**
     * Refreshes sync state, then starts the background upload only when cellular data is allowed
     * and a network is available. It returns true when the service is already running or was
     * enqueued, and false when transfer is not possible.
     */
    public boolean startFileTransferService() {
        AppUtils.refreshSyncState(getApplicationContext());
        boolean canTransfer = (AppUtils.isCellularDataAllowed(getApplicationContext()) && AppUtils.isNetworkAvailable(getApplicationContext(), false));
        if (canTransfer) {
            if (AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                return true;
            }
            Intent fileTransferServiceIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
            BackgroundFileTransferService.enqueue(getApplicationContext(), fileTransferServiceIntent);
            return true;
        }
        return false;

    }

    /**
     * Request code 1 is the sign-in form and 2 is the sign-out form. Any result other than
     * RESULT_OK re-enables the button and leaves "working" unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // After the sign-in form, the record created on the button tap is reused. A
                    // fresh one is created only when none is held; it is saved once before its
                    // local id is read and stored as startWorkForId.
                    if (currentWork == null) {
                        currentWork = new StartWorkStopWorkLocation();
                        workRecordStore.save(currentWork, null);
                        prefs.setString("startWorkForId", "" + currentWork.getLocalId());
                    }
                    // The location sample is tied to the record's local id. The record is then
                    // stamped with the start time, with the media id when pendingWorkId is
                    // nonzero, and with the photo path, and it is saved before the sign-in
                    // completes.
                    AppUtils.recordLocationSample(context.getApplicationContext(), lastLocation, false, 50, null, currentWork.getLocalId());

                    currentWork.setDirty(Boolean.valueOf(true));
                    currentWork.setStartWorkTime(new Date());

                    if (pendingWorkId != 0) {
                        currentWork.setStartWorkMediaId(pendingWorkId);
                    }
                    currentWork.setLocalMediaPath(picturePath);
                    workRecordStore.save(currentWork, null);

                    finishSignInOut();
                    AppUtils.markScreenVisited(getApplicationContext(), "MapActivity", true);
                    break;
                case 2:
                    // The sign-out record was already stamped with its stop time when the button
                    // was tapped, so only the flag flip and finish remain.
                    finishSignInOut();
                    break;
            }

        } else {
            signInButton.setEnabled(true);
        }
    }

    /**
     * Sets up state in this order: settings and stores, visibility flags, place filter icons,
     * camera or permission request, mode-specific layout, map, provider warning, button handlers
     * and finally the location client. The receiver is registered before connectLocationClient, so
     * it is listening before the first fix can be broadcast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        updateListener = this;
        setContentView(R.layout.activity_current_location_picker);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        EffortApplication.setCurrentScreen(null);
        action = null;
        // False so the first fix is accepted and the spinner shows until it arrives.
        locationLoaded = false;
        Intent intent = getIntent();
        action = intent.getAction();

        prefs = SettingsCache.getInstance(getApplicationContext());
        jobsDao = JobsDao.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        worksDao = WorksDao.getInstance(getApplicationContext());
        formSpecDao = FormSpecDao.getInstance(getApplicationContext());

        lastPlaceName = null;
        cachedQuery = null;
        forceRefresh = false;

        // Defaults to visible when the setting is absent; the permission reads below can narrow
        // these flags.
        jobVisible = prefs.getBoolean("label_job_visibility", true);
        customerVisible = prefs.getBoolean("label_customer_visibility", true);
        workVisible = prefs.getBoolean("label_job_visibility", true);
        captureImageAtStartWork = prefs.getBoolean("captureImageAtStartWork", false);
        locationReceiver = new LocationReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(locationReceiver, new IntentFilter("currentLocation"));
        boolean viewCustomerPermission = prefs.getBoolean("viewCustomer", true);
        boolean modifyCustomerPermission = prefs.getBoolean("modifyCustomer", true);
        boolean viewJobPermission = prefs.getBoolean("viewJob", true);
        boolean modifyJobPermission = prefs.getBoolean("modifyJob", true);
        boolean viewWorkPermission = prefs.getBoolean("viewJob", true);
        boolean modifyWorkPermission = prefs.getBoolean("modifyJob", true);
        frontCameraSignature = prefs.getBoolean("frontCameraCaptureSignature", true);


        // A visible label stays visible only when its view or modify permission is set; an already
        // hidden label stays hidden.
        if (jobVisible) {
            jobVisible = viewJobPermission || modifyJobPermission;
        }
        if (workVisible) {
            workVisible = viewWorkPermission || modifyWorkPermission;
        }

        if (customerVisible) {
            customerVisible = viewCustomerPermission || modifyCustomerPermission;
        }


        placeTypes = getResources().getStringArray(R.array.place_type);
        placeTypeNames = getResources().getStringArray(R.array.place_type_name);
        signInButton = (Button) findViewById(R.id.signInButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        userImage = (ImageView) findViewById(R.id.userImage);
        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
        cardView = (CardView) findViewById(R.id.card_view);
        captureLayout = (LinearLayout) findViewById(R.id.signInCaptureLayout);
        applyTextColor(cancelButton);

        providerDisabledText = (TextView) findViewById(R.id.providerDisabledTextView);
        directionsFromButton = (Button) findViewById(R.id.directionsFromButton);
        directionsToButton = (Button) findViewById(R.id.directionsToButton);
        fetchMoreButton = (Button) findViewById(R.id.fetchMoreButton);
        atmImage = (ImageView) findViewById(R.id.atmImageView);
        companyImage = (ImageView) findViewById(R.id.companyImageView);
        hospitalImage = (ImageView) findViewById(R.id.hospitalImageView);
        theaterImage = (ImageView) findViewById(R.id.theaterImageView);
        restaurantImage = (ImageView) findViewById(R.id.restaurantImageView);
        radiusImage = (ImageView) findViewById(R.id.radiusImageView);
        LinearLayout typesLayout = (LinearLayout) findViewById(R.id.typesLayout);
        // The type filter row is hidden in both modes.
        typesLayout.setVisibility(View.GONE);
        atmImage.setOnClickListener(this);
        companyImage.setOnClickListener(this);
        hospitalImage.setOnClickListener(this);
        theaterImage.setOnClickListener(this);
        restaurantImage.setOnClickListener(this);
        radiusImage.setOnClickListener(this);
        placeSelection = new HashMap<String, Boolean>();
        // Filter icons are initialized only when more than one type name exists. A type counts as
        // selected when the stored list contains its key as a substring, for example key "B" in
        // "A|B".
        if (placeTypeNames != null && placeTypeNames.length > 1) {
            selectedPlaces = prefs.getString("selectedPlacesForSearch");
            for (int j = 0; j < placeTypes.length; j++) {
                if (!TextUtils.isEmpty(selectedPlaces)) {
                    if (selectedPlaces.contains(placeTypes[j])) {
                        (placeSelection).put(placeTypes[j], true);
                    } else {
                        (placeSelection).put(placeTypes[j], false);
                    }
                } else {
                    (placeSelection).put(placeTypes[j], false);
                }
            }
            // Requires placeTypes to hold at least five keys, since each of the five icons reads
            // its own entry here to pick the selected or unselected image.
            if ((placeSelection).get(placeTypes[0])) {
                atmImage.setImageResource(R.drawable.ic_atm_selected);
            } else {
                atmImage.setImageResource(R.drawable.ic_atm_unselected);
            }
            if ((placeSelection).get(placeTypes[1])) {
                companyImage.setImageResource(R.drawable.ic_moving_selected);
            } else {
                companyImage.setImageResource(R.drawable.ic_moving_unselected);
            }
            if ((placeSelection).get(placeTypes[2])) {
                hospitalImage.setImageResource(R.drawable.ic_hospital_selected);
            } else {
                hospitalImage.setImageResource(R.drawable.ic_hospital_unselected);
            }
            if ((placeSelection).get(placeTypes[3])) {
                theaterImage.setImageResource(R.drawable.ic_film_selected);
            } else {
                theaterImage.setImageResource(R.drawable.ic_film_unselected);
            }
            if ((placeSelection).get(placeTypes[4])) {
                restaurantImage.setImageResource(R.drawable.ic_restaurant_selected);
            } else {
                restaurantImage.setImageResource(R.drawable.ic_restaurant_unselected);
            }
            radiusImage.setImageResource(R.drawable.ic_radius_selected);
        }


        // With location permission, or when none is needed, the camera preview opens now.
        // Otherwise permissions are requested with request code 1, and onRequestPermissionsResult
        // does the camera setup after a grant.
        if (AppUtils.hasPermissions(EffortProvider.LOCATION_PERMISSIONS, context) || AppUtils.permissionsNotRequired()) {

            if (captureImageAtStartWork) {
                openFrontCameraPreview();
            } else {
                cameraContainer.setVisibility(View.GONE);
                userImage.setVisibility(View.GONE);
            }

        } else {
            ActivityCompat.requestPermissions(this, EffortProvider.LOCATION_PERMISSIONS, 1);
        }
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
        ActionBar ab = getSupportActionBar();
        AppUtils.styleActionBar(ab);
        ab.setDisplayHomeAsUpEnabled(true);
        workRecordStore = StartWorkRepository.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
        showShareOption = false;
        // Current Location mode hides the sign-in controls and camera and shows the card; pick
        // mode hides the directions and fetch-more buttons.
        if ((!TextUtils.isEmpty(action)) && ("Current Location".equalsIgnoreCase(action))) {
            ab.setTitle("Current location");
            userImage.setVisibility(View.GONE);
            cameraContainer.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            cardView.setVisibility(View.VISIBLE);
            fetchMoreButton.setVisibility(View.VISIBLE);

        } else {
            ab.setTitle("Pick location");
            directionsFromButton.setVisibility(View.GONE);
            directionsToButton.setVisibility(View.GONE);
            fetchMoreButton.setVisibility(View.GONE);
        }
        // The map arrives later in onMapReady; a fix accepted before then updates state but not
        // the map.
        mapFragment.getMapAsync(this);

        if (!AppUtils.canSignIn(prefs)) {
            signInButton.setEnabled(false);
        }
        // When already working, the button reads Sign Out and the camera views are hidden, since a
        // photo is taken only on sign-in.
        boolean working = prefs.getBoolean("working", false);
        if (working) {
            userImage.setVisibility(View.GONE);
            cameraContainer.setVisibility(View.GONE);
            signInButton.setText("Sign Out");
        } else {
            signInButton.setText("Sign In");
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // When GPS is required and off, the message matches the current action; with both
        // providers off a general message is shown; otherwise the warning is hidden.
        // onLocationUpdated hides it later once its provider check passes.
        if (!isGpsEnabled && AppUtils.isGpsRequired(prefs)) {
            if (working) {
                providerDisabledText.setText("Please turn on gps to signout");
            } else if (!TextUtils.isEmpty(action) && "Current Location".equalsIgnoreCase(action)) {
                providerDisabledText.setText("Please turn on gps");
            } else {
                providerDisabledText.setText("Please turn on gps to signin");
            }

        } else if (!isGpsEnabled && !isNetworkEnabled) {
            providerDisabledText.setText("Please turn on location services");
        } else {
            providerDisabledText.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final boolean working = prefs.getBoolean("working", false);
                // The button is disabled first so repeated taps cannot start a second sign-in;
                // every early exit below re-enables it.
                signInButton.setEnabled(false);
                boolean nearWorkLocationMandatory = prefs.getBoolean("nearWorkLocationMandatoryCheck", false);
                boolean nearWorkLocation = true;
                EmployeeRepository employeeRepository = EmployeeRepository.getInstance(context);
                signInButton.setEnabled(false);
                // When the near-work check is mandatory, an employee without work coordinates is
                // refused. With a fix, the distance check uses the
                // "defaultNearWorkLocationMandatoryCheckRadius" setting, default 0; with no fix
                // yet the check is skipped and nearWorkLocation stays true.
                if (nearWorkLocationMandatory) {
                    Employee employee = employeeRepository.getEmployeeByEmpId(prefs.getLong("employeeId", 0L));
                    if (employee == null || employee.getWorkLatitude() == null || employee.getWorkLongitude() == null) {
                        Toast.makeText(context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                        signInButton.setEnabled(true);
                        return;
                    }
                    int setRadius = prefs.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
                    if (lastLocation != null) {
                        LatLng currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        nearWorkLocation = (AppUtils.isWithinWorkRadius(context, setRadius, currentLocation));
                        if (!nearWorkLocation) {
                            Toast.makeText(getApplicationContext(), "You are not near your work location, cannot " + ((working ? "sign out" : "sign in")), Toast.LENGTH_SHORT).show();
                            signInButton.setEnabled(true);
                            return;
                        }
                    }
                }
                // Always true here, because the only way it becomes false returns above.
                if (nearWorkLocation) {
                    AppUtils.trackEvent("actionClick", "signIn", "From current location picker", getClass().getSimpleName());

                    // Sign-out reloads the record whose id sign-in stored in "startWorkForId", or
                    // starts a new one, and saves it with the stop time before recording the
                    // location sample, so the sample gets a saved local id. It then auto checks
                    // out a customer if configured, and either opens the sign-out form with
                    // request code 2 or finishes.
                    if (prefs.getBoolean("working", false)) {
                        Long startWorkId = prefs.getLong("startWorkForId", 0L);
                        StartWorkStopWorkLocation startWorkStopWorkLocation = workRecordStore.findById(startWorkId);

                        if (startWorkStopWorkLocation == null) { // If null then create a new work record
                            startWorkStopWorkLocation = new StartWorkStopWorkLocation();
                        }

                        startWorkStopWorkLocation.setDirty(Boolean.valueOf(true));
                        startWorkStopWorkLocation.setStopWorkTime(new Date());
                        workRecordStore.save(startWorkStopWorkLocation, null);
                        AppUtils.recordLocationSample(context.getApplicationContext(), lastLocation, false, 60, null, startWorkStopWorkLocation.getLocalId());


                        Long checkInCustomer = prefs.getLongOrNull("checkInCustomer");
                        if (prefs.getBoolean("autoCheckOutCustomerOnStopWork", false) && checkInCustomer != null) {
                            autoCheckOutCustomer();
                        }
                        int signOutActivityVisibility = prefs.getInt("formOnSignInSignOut", 0);
                        boolean formSignOutVisibility = prefs.getBoolean("signOutActivitiyVisibility", false);
                        String formId = prefs.getString("signOutFormSpecUniqueId", "");
                        Long formSpecId = formSpecDao.findActiveIdByUniqueId(formId);
                        if ((formSignOutVisibility && signOutActivityVisibility == 1) && formSpecId != null) {
                            Intent intent = prefs.usesNewFormEngine()
                                    ? AdvancedFormActivity.formActionIntent(context, formSpecId, FormHost.FormSource.FILL_SIGN_OUT_FORM)
                                    : AdvancedFormActivity.formActionIntent(context, formSpecId, FormHost.FormSource.FILL_SIGN_OUT_FORM);
                            startActivityForResult(intent, 2);
                        } else {
                            finishSignInOut();
                        }
                    } else {
                        // Sign-in saves the new record first so its local id exists for
                        // "startWorkForId", for the form flow in onActivityResult and for
                        // requestStartWork.
                        boolean formSignInVisibility = prefs.getBoolean("signInActivitiyVisibility", false);
                        int signInActivityVisibility = prefs.getInt("formOnSignInSignOut", 0);
                        boolean startWorkReasonRequired = prefs.getInt("startWorkReasonRequired", 0) == 1;

                        // Create New Work Record
                        currentWork = new StartWorkStopWorkLocation();
                        workRecordStore.save(currentWork, null);
                        prefs.setString("startWorkForId", "" + currentWork.getLocalId());

                        // When a reason or sign-in form is required, the start time is not set
                        // here. With photo capture on and an open front camera the photo is taken
                        // first and pictureCallback continues. Otherwise a usable form opens with
                        // request code 1, or requestStartWork asks for the reason and reports back
                        // through onString.
                        if (startWorkReasonRequired || (formSignInVisibility && signInActivityVisibility == 1)) {

                            String formId = prefs.getString("signInFormSpecUniqueId", "");
                            Long formSpecId = formSpecDao.findActiveIdByUniqueId(formId);
                            Intent intent = null;
                            if (captureImageAtStartWork) {
                                if (hasFrontCamera && camera != null) {
                                    // The file goes into the app name folder under external
                                    // storage with a timestamped signin- name. The preview must be
                                    // running before takePicture, and the picture arrives in
                                    // pictureCallback.
                                    picturePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/signin-" + AppUtils.getTimestamp() + ".png";
                                    try {
                                        camera.startPreview();
                                        camera.takePicture(null, null, pictureCallback);
                                    } catch (RuntimeException ex) {
                                        Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                                        signInButton.setEnabled(true);
                                    }
                                } else {
                                    if ((formSignInVisibility && signInActivityVisibility == 1) && formSpecId != null) {
                                        intent = prefs.usesNewFormEngine()
                                                ? AdvancedFormActivity.formActionIntent(context, formSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM)
                                                : AdvancedFormActivity.formActionIntent(context, formSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                                        startActivityForResult(intent, 1);
                                    } else {
                                        AppUtils.requestStartWork(context, updateListener, "performStartWorkUpdate", lastLocation, currentWork.getLocalId(), pendingWorkId, picturePath);
                                    }
                                }
                            } else {
                                if ((formSignInVisibility && signInActivityVisibility == 1) && formSpecId != null) {
                                    intent = prefs.usesNewFormEngine()
                                            ? AdvancedFormActivity.formActionIntent(context, formSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM)
                                            : AdvancedFormActivity.formActionIntent(context, formSpecId, FormHost.FormSource.FILL_SIGN_IN_FORM);
                                    startActivityForResult(intent, 1);
                                } else {
                                    AppUtils.requestStartWork(context, updateListener, "performStartWorkUpdate", lastLocation, currentWork.getLocalId(), pendingWorkId, picturePath);
                                }
                            }
                        } else {
                            // With no form or reason needed, the record gets its location sample,
                            // start time and any nonzero media id and is saved at once. If a photo
                            // is to be taken, pictureCallback later saves the path, starts the
                            // upload and finishes; otherwise sign-in finishes now. The screen is
                            // marked visited in both cases.
                            AppUtils.recordLocationSample(context.getApplicationContext(), lastLocation, false, 50, null, currentWork.getLocalId());
                            currentWork.setDirty(Boolean.valueOf(true));
                            currentWork.setStartWorkTime(new Date());
                            if (pendingWorkId != 0) {
                                currentWork.setStartWorkMediaId(pendingWorkId);
                            }

                            workRecordStore.save(currentWork, null);
                            if (captureImageAtStartWork && hasFrontCamera && camera != null) {
                                picturePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/signin-" + AppUtils.getTimestamp() + ".png";
                                try {
                                    camera.startPreview();
                                    camera.takePicture(null, null, pictureCallback);
                                } catch (RuntimeException ex) {
                                    Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                                    signInButton.setEnabled(true);
                                }
                            } else {
                                finishSignInOut();
                            }

                            AppUtils.markScreenVisited(getApplicationContext(), "MapActivity", true);
                        }
                    }
                }

            }
        });

        // Asks for a new fix with forceRefresh set; the refresh menu item does the same with
        // forceRefresh cleared.
        fetchMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                forceRefresh = true;
                resetLocation();
            }
        });
        fetchMoreButton.setVisibility(View.GONE);
        EffortApplication.activityResumed();
        // When Play services are missing or outdated, the library's error dialog is shown if one
        // exists; the location client is connected either way.
        int play = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (play != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(play, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
        connectLocationClient();

    }


    /**
     * Rebuilt on every supportInvalidateOptionsMenu call. Share and the direction buttons are
     * enabled only after a fix in Current Location mode. While locationLoaded is false the spinner
     * shows and refresh is hidden; after loading, refresh appears only in that mode. Label filter
     * items show only in that mode and only when at least one label is visible, and the jobs
     * filter group is always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.current_location_picker, menu);

        if (showShareOption) {
            menu.findItem(R.id.shareLocation).setVisible(true);
            directionsFromButton.setEnabled(true);
            directionsToButton.setEnabled(true);
        } else {
            directionsFromButton.setEnabled(false);
            directionsToButton.setEnabled(false);
            menu.findItem(R.id.shareLocation).setVisible(false);
        }

        if (!locationLoaded) {
            menu.findItem(R.id.refreshLocation).setVisible(false);
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.GONE);
            if ((!TextUtils.isEmpty(action)) && ("Current Location".equalsIgnoreCase(action))) {
                menu.findItem(R.id.refreshLocation).setVisible(true);
            } else {
                menu.findItem(R.id.refreshLocation).setVisible(false);
            }
        }
        final MenuItem labelFilter = menu.findItem(R.id.jobWorkCustomerFilters);
        final MenuItem jobsMenuItem = menu.findItem(R.id.jobsItem);
        final MenuItem customersMenuItem = menu.findItem(R.id.customersItem);
        final MenuItem worksMenuItem = menu.findItem(R.id.worksItem);

        // Check states mirror the stored settings, which default to shown.
        boolean showJobPlacesInMap = prefs.getBoolean("showJobPlacesInMap", true);
        boolean showCustomerPlacesInMap = prefs.getBoolean("showCustomerPlacesInMap", true);
        boolean showWorkPlacesInMap = prefs.getBoolean("showWorkPlacesInMap", true);

        jobsMenuItem.setChecked(showJobPlacesInMap);
        customersMenuItem.setChecked(showCustomerPlacesInMap);
        worksMenuItem.setChecked(showWorkPlacesInMap);


        if (!customerVisible && !jobVisible && !workVisible) {
            labelFilter.setVisible(false);
        } else {
            if (!TextUtils.isEmpty(action) && "Current Location".equalsIgnoreCase(action)) {
                if (customerVisible) {
                    customersMenuItem.setVisible(true);
                } else {
                    customersMenuItem.setVisible(false);
                }
                if (jobVisible) {
                    jobsMenuItem.setVisible(true);
                } else {
                    jobsMenuItem.setVisible(false);
                }
                if (workVisible) {
                    worksMenuItem.setVisible(true);
                } else {
                    worksMenuItem.setVisible(false);
                }
            } else {
                labelFilter.setVisible(false);
            }
        }
        menu.setGroupVisible(R.id.jobsFilterGroup, false);
        return true;
    }

    /**
     * Stops updates and disconnects the shared client only when it is connected, then unregisters
     * this instance's callbacks so the static client no longer refers to it. The local receiver is
     * removed as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

                apiClient.disconnect();
            }
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
        }
        if (locationReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(locationReceiver);
        }


    }

    /**
     * Opens a maps link with the current point as the start address, for example saddr=12.5,77.25;
     * does nothing before a fix sets currentLatLng.
     */
    public void onDirectionsFromButtonClick(View view) {

        String directionsUrl = "https://maps.google.com/maps?saddr=";
        if (currentLatLng == null) {
            return;
        }
        directionsUrl = directionsUrl + currentLatLng.latitude + "," + currentLatLng.longitude;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(directionsUrl)));
        return;
    }

    /**
     * Works like onDirectionsFromButtonClick but passes the point as the destination address.
     */
    public void onDirectionsToButtonClick(View view) {
        if (currentLatLng == null) {
            return;
        }
        String directionsUrl = "https://maps.google.com/maps?daddr=";
        directionsUrl = directionsUrl + currentLatLng.latitude + "," + currentLatLng.longitude;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(directionsUrl)));
    }

    /**
     * Each label item flips a stored setting: for example, a stored true is written as "false" and
     * the item is unchecked. Each flip drops cached place results. The method returns the
     * superclass result for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.refreshLocation:
                forceRefresh = false;
                resetLocation();
                break;

            case R.id.shareLocation:
                shareLocation();
                break;

            case 100001:

                showRadiusDialog();
                break;
            case R.id.jobsItem:
                boolean jobPlacesVisible = prefs.getBoolean("showJobPlacesInMap", true);
                prefs.setString("showJobPlacesInMap", "" + (!jobPlacesVisible));
                item.setChecked(!jobPlacesVisible);
                if (placeResults != null) {
                    placeResults.clear();
                    cachedQuery = null;
                } else {
                    cachedQuery = null;
                }
                break;
            case R.id.customersItem:
                boolean customerPlacesVisible = prefs.getBoolean("showCustomerPlacesInMap", true);
                prefs.setString("showCustomerPlacesInMap", "" + (!customerPlacesVisible));
                item.setChecked(!customerPlacesVisible);
                if (placeResults != null) {
                    placeResults.clear();
                    cachedQuery = null;
                } else {
                    cachedQuery = null;
                }
                break;
            case R.id.worksItem:
                boolean workPlacesVisible = prefs.getBoolean("showWorkPlacesInMap", true);
                prefs.setString("showWorkPlacesInMap", "" + (!workPlacesVisible));
                item.setChecked(!workPlacesVisible);
                if (placeResults != null) {
                    placeResults.clear();
                    cachedQuery = null;
                } else {
                    cachedQuery = null;
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases the camera while paused; onResume reopens the preview.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        this.releaseCamera();
    }

    /**
     * Handles the location permission request made in onCreate with code 1. On a grant it enables
     * the my-location layer if the map is ready and sets up the camera as onCreate would have; on
     * refusal pendingWorkId becomes -1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionsResult(context, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (AppUtils.allPermissionsGranted(grantResults, permissions, true, getApplicationContext())) {
                    if (map != null) {
                        map.setMyLocationEnabled(true);
                    }

                    if (captureImageAtStartWork) {
                        openFrontCameraPreview();
                    } else {
                        cameraContainer.setVisibility(View.GONE);
                        userImage.setVisibility(View.GONE);
                    }
                } else {
                    pendingWorkId = -1;
                }
                break;
            }
        }
    }

    /**
     * Reopens the preview after a pause; the call opens nothing while a camera is still held.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        if (captureImageAtStartWork) {
            openFrontCameraPreview();
        }
    }

    /**
     * Accepts one fix per wait: it applies a broadcast only while locationLoaded is false and sets
     * the flag before anything else. Later fixes are ignored until resetLocation clears the flag,
     * and the menu rebuild in onLocationUpdated sees the loaded state.
     */
    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!locationLoaded) {
                locationLoaded = true;
                Location location = intent.getParcelableExtra("location");
                onLocationUpdated(location);

            }
        }
    }

}
