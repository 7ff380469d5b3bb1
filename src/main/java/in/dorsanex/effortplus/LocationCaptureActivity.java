/*
 * Captures the device's location for a check-in, sign-in or sign-out, optionally with a
 * front-camera selfie, and returns it to the caller as a CheckInLocation with neighbouring cells,
 * media path, force flag and customer id. getRequiredPermissions loads settings and the provider
 * choice, and onPermissionsGranted then picks a compact dialog layout or a full-screen map layout
 * from the extras before calling initLocation. Capture starts either directly or after a Play
 * Services settings check (createLocationRequest, onConnected, onResult or onActivityResult), and
 * startCapture fills the record and requests fixes. Fixes arrive through onLocationChanged,
 * FusedLocationCallback or the map's onMyLocationChange, all writing the shared currentLocation.
 * completeCapture compares that fix with the target points and ends through finishWithResult.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.a.ApiClientCallbacks;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.NeighboringCellInfo2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocationCaptureActivity extends PermissionActivity implements LocationListener, OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener, ApiClientCallbacks {

    /**
     * Passed to startResolutionForResult and matched in onActivityResult to recognise the answer
     * from the system location-settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 456;
    EmployeeRepository employeeRepository;
    Bundle extras;
    /**
     * Loaded from the "locationRequired" setting, default 0. Values 0 and 1 let capture finish
     * without a fix; any other value is treated as mandatory by startCapture and the countdown.
     * The value 2 also blocks the sign-in button and a RESULT_OK without a fix.
     */
    int locationRequirement;
    Context appContext;
    private ProgressBar spinner;
    private Button signInButton;
    private Button cancelButton;
    private TextView providerDisabledText;
    private LocationManager locationManager;
    /**
     * Filled from the "signInOrSignOut" extra on the full-screen path only; while true,
     * isSelfieCapture reports false so no selfie is taken.
     */
    boolean isSignInOut;
    private SettingsCache settings;
    FrameLayout cameraContainer;
    ImageView userImage;
    /**
     * Set by detectFrontCamera and cleared again when opening the camera throws; frontCameraId
     * holds the index of the last front-facing camera found.
     */
    boolean hasFrontCamera = false;
    int frontCameraId = 0;
    private Bitmap capturedBitmap;
    private String mediaPath;
    /**
     * Set to -2 when no front camera is found and to -1 when the permission request is refused.
     */
    private long captureStatus = 0;
    private GoogleMap map;
    /**
     * Loaded from the "locationProvider" setting, default 1. It selects the sources: 1 is single
     * GPS plus network fixes, 2 and 3 are fused updates, 4 is GPS and network plus fused, and 5 is
     * network only.
     */
    private int locationProvider;
    /**
     * Latest fix from any source, written by every location callback and read by the proximity
     * check and the sign-in button. fusedLocation and networkLocation below are filled only under
     * provider 4, as fallbacks for the countdown.
     */
    private Location currentLocation = null;
    private Location fusedLocation = null;
    private Location networkLocation = null;
    private FusedLocationProviderClient fusedLocationClient;
    private FusedLocationCallback fusedLocationCallback;
    private int trackType;
    /**
     * Rebuilt by each collectCellInfo call and returned under "neighboring_cell_info_list"; it
     * stays null when cell info was never collected.
     */
    private ArrayList<NeighboringCellInfo2> neighboringCells;
    /**
     * Record being built for the caller; startCapture creates a new one on each call, and
     * finishWithResult returns it under "location".
     */
    private CheckInLocation location;
    /**
     * Countdown started only in dialog mode; cancelled before finishing or before showing the
     * confirmation so that its onFinish cannot act afterwards.
     */
    private CountDownTimer timer;
    private TextView timeRemainingText;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private Camera camera;
    private CameraPreview cameraPreview;
    private Button dialogCancelButton;
    private Long localCustomerId;
    /**
     * Both flags are reset to true in onPermissionsGranted and then overridden only by extras that
     * are actually present.
     */
    private boolean showMismatchDialog = true;
    private boolean canCheckProximity = true;
    int zoomLevel = 0;
    /**
     * Static client rebuilt in every onCreate; createLocationRequest connects it and onConnected
     * runs the settings check on it.
     */
    public static GoogleApiClient googleApiClient;
    /**
     * Built by createLocationRequest before the client connects, because onConnected reads it to
     * build the settings check.
     */
    private LocationRequest locationRequest;
    /**
     * Extra key for the customer id; getLocalCustomerId, getLocalCustomerIdExtra and
     * finishWithResult spell out the same string.
     */
    public static String localCustomerIdKey = "in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId";

    /**
     * Radius in metres, since isWithinRadius measures with Location.distanceBetween. When extras
     * exist but lack the key, getInt returns 0, and isWithinRadius treats a radius of 0 as never
     * matching.
     */
    private int getProximityRadius() {
        if (extras != null) {
            return extras.getInt("proximityRadius");
        } else
            return 50;
    }


    /**
     * Cancels the countdown first so its onFinish cannot finish the activity while the user is
     * deciding. "Yes" returns RESULT_OK with forceCheckIn true, "No" returns RESULT_CANCELED. The
     * dialog is made non-cancelable so that back or an outside tap cannot dismiss it without an
     * answer.
     */
    private void showConfirmationDialog() {

        if (timer != null) {
            timer.cancel();
        }

        AlertDialog confirmationDialog = new AlertDialog
                .Builder(this)
                .setTitle("Confirmation")
                .setMessage(getDialogMessage())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_OK, true);
                        dialog.dismiss();
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithCode(RESULT_CANCELED);
                        dialog.dismiss();
                    }

                }).create();

        // A finishing activity cannot show a window, so the dialog is only shown while this one is
        // still live.
        if (!isFinishing()) {
            confirmationDialog.show();
        }
        confirmationDialog.setCanceledOnTouchOutside(false);
        confirmationDialog.setCancelable(false);

    }

    /**
     * Bundle.getLong returns 0 when the key is absent, so a missing id and an explicit 0 read the
     * same.
     */
    private Long getLocalCustomerId() {

        if (extras != null) {
            return extras.getLong("in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId");
        } else
            return 0L;
    }

    /**
     * Returns a bare intent; the caller adds the extras that the private getters read, such as
     * "showDialog", "captureSelfie", "LAT_LNG" and "proximityRadius".
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LocationCaptureActivity.class);
    }

    /**
     * Stops the countdown, the LocationManager single updates and the fused updates before
     * finishing, so that a late callback cannot run completeCapture again. The record is marked
     * done, and the extras written here are read back by the static get...Extra helpers.
     * forceCheckIn is null when called through finishWithCode.
     */
    private void finishWithResult(int resultCode, Boolean forceCheckIn) {

        if (timer != null) {
            timer.cancel();
        }

        if (location != null) {
            location.setCaptureDone(true);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(fusedLocationCallback);
        }
        Intent result = new Intent();
        result.putExtra("location", location);
        result.putExtra("neighboring_cell_info_list", neighboringCells);
        result.putExtra("mediaPath", mediaPath);
        result.putExtra("forceCheckIn", forceCheckIn);
        result.putExtra("in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId", localCustomerId);
        // Re-reads the id from extras under the same key, replacing the value put just above;
        // Bundle.getLong yields 0 when the key is absent.
        Long localCustomerId = extras.getLong(localCustomerIdKey);
        if (localCustomerId != null) {
            result.putExtra(localCustomerIdKey, localCustomerId);
        }
        setResult(resultCode, result);
        finish();
    }

    /**
     * Does nothing until onMapReady has stored the map; the zoom is fixed at 12, the same value
     * stored in zoomLevel.
     */
    private void moveMapTo(LatLng latLng) {
        if (map == null) {
            return;
        }
        if (latLng != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 12);
            map.moveCamera(update);
        }
    }

    /**
     * Polls every 10 s with a 5 s fastest interval at the given priority. Connecting the client is
     * what triggers onConnected, where the settings check actually runs, so locationRequest must
     * be assigned before connect.
     */
    protected void createLocationRequest(int priority) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(priority);
        googleApiClient.connect();
    }

    /**
     * Returns false for a null point, for a destination latitude or longitude exactly 0.0, or for
     * a radius of 0. Otherwise the distance is rounded to whole metres and compared inclusively.
     * For example, with a radius of 50, a distance of 50.4 m rounds to 50 and matches, while 50.5
     * m rounds to 51 and does not.
     */
    public static boolean isWithinRadius(int radius, LatLng startLatLng, LatLng endLatLng) {

        if (startLatLng == null) {
            return false;
        }
        if (endLatLng == null) {
            return false;

        }
        Double destLatitude = endLatLng.latitude;
        Double destLongitude = endLatLng.longitude;
        if (destLatitude == 0.0 || destLongitude == 0.0 || radius == 0) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(startLatLng.latitude, startLatLng.longitude, destLatitude, destLongitude, distance);

        int distanceInt = Math.round(distance[0]);

        if (distanceInt <= radius) {
            return true;
        }
        return false;

    }

    /**
     * Lets a caller test a returned intent for a captured record before calling getLocationExtra.
     */
    public static boolean hasLocationExtra(Intent intent) {
        return intent != null && intent.hasExtra("location");
    }

    /**
     * True only when a fix is optional (requirement 0) and GPS is switched off.
     */
    private boolean shouldSkipCapture(boolean isGpsEnabled) {
        return locationRequirement == 0 && !isGpsEnabled;
    }

    /**
     * Returns null for a null intent or one without a record, for example after a cancel from
     * onBackPressed.
     */
    public static CheckInLocation getLocationExtra(Intent intent) {
        if (intent != null && intent.hasExtra("location")) {
            return (CheckInLocation) intent.getSerializableExtra("location");
        }
        return null;
    }

    /**
     * Refreshes the marker and camera, then invalidates the options menu so it can reflect the new
     * fix.
     */
    private void updateLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        updateMarker(latLng);
        moveMapTo(latLng);
        supportInvalidateOptionsMenu();
    }

    /**
     * map.clear removes the previous marker, so at most one marker shows; its title puts latitude
     * and longitude on separate lines.
     */
    private void updateMarker(LatLng latLng) {
        if (map == null) {
            return;
        }
        if (latLng != null) {
            map.clear();
            map.addMarker(new MarkerOptions().title(latLng.latitude + " ,\n " + latLng.longitude).position(latLng));
        }
    }

    /**
     * Returns null when Camera.open throws and clears hasFrontCamera at the same time.
     */
    private Camera openCamera(int frontCameraId) {
        Camera cam = null;
        try {
            cam = Camera.open(frontCameraId);
        } catch (Exception e) {
            hasFrontCamera = false;
        }
        return cam;
    }

    /**
     * The cast is unchecked; it relies on finishWithResult having stored an ArrayList of
     * NeighboringCellInfo2.
     */
    public static ArrayList<NeighboringCellInfo2> getNeighboringCellsExtra(Intent intent) {
        if (intent != null && intent.hasExtra("neighboring_cell_info_list")) {
            return (ArrayList<NeighboringCellInfo2>) intent.getSerializableExtra("neighboring_cell_info_list");
        }
        return null;
    }

    /**
     * Returns 0 for a null intent or one without the key, and the same 0 default if the stored
     * value cannot be read as a long.
     */
    public static Long getLocalCustomerIdExtra(Intent intent) {
        if (intent != null && intent.hasExtra("in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId")) {
            return intent.getLongExtra("in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId", 0);
        }
        return 0L;
    }

    /**
     * locationManager is fetched only when coarse location is granted; otherwise it stays null,
     * checkLocationSettings returns true, and startCapture sees both providers as off. For
     * requirement 1 or 2, capture starts here only when the settings already pass; a false result
     * has launched the settings check, whose callback starts capture later. Requirement 0 starts
     * at once, and other values start nothing here.
     */
    private void initLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        locationRequirement = settings.getInt("locationRequired", 0);
        boolean canSkipCapture = (locationRequirement == 1 || locationRequirement == 2) && checkLocationSettings();
        if (canSkipCapture || locationRequirement == 0) {
            startCapture();
        }
    }

    /**
     * Finishes without a force flag; the result still carries the record and cell list built so
     * far.
     */
    private void finishWithCode(int status) {
        finishWithResult(status, null);
    }

    /**
     * Opens and immediately releases each front-facing camera to confirm it can be opened; with
     * several, the last index wins. Any exception, or running before Gingerbread, leaves
     * hasFrontCamera false.
     */
    private void detectFrontCamera() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                System.out.println("num of cameras " + Camera.getNumberOfCameras());
                // find the number of cameras and get the front camera if any
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        System.out.println("has front cam");
                        Camera cam = Camera.open(i);
                        hasFrontCamera = true;
                        frontCameraId = i;

                        cam.release();
                    }
                }
            }
        } catch (Exception e) {
            hasFrontCamera = false;
        }
    }

    /**
     * Setting camera back to null is what makes initCameraPreview open it again when the activity
     * resumes.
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
     * Returns true when there is no LocationManager or when AppUtils says this action needs no
     * check. Otherwise the configured provider's sources must be enabled, and the system mode is
     * compared with the required accuracy: "2" demands high-accuracy mode and "0" rejects
     * sensors-only mode. Each failing case starts the Play Services settings check via
     * createLocationRequest and returns false. An unknown provider returns false without starting
     * a request.
     */
    private boolean checkLocationSettings() {
        if (locationManager == null) {
            return true;
        }

        if (!AppUtils.isLocationCheckRequired(appContext, getCurrentAction())) {
            return true;
        }
        switch (locationProvider) {
            case 1: {
                // Example: provider 1 with GPS on but network off takes the else branch and
                // requests high accuracy. Provider 4 checks GPS only, and provider 5 checks
                // network only.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (getRequiredAccuracy().equals("2") && getLocationMode() != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        return false;
                    } else if (getRequiredAccuracy().equals("0") && getLocationMode() == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        return false;
                    }
                } else {
                    createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    return false;
                }
                break;
            }
            case 2:
            case 3: {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (getRequiredAccuracy().equals("2") && getLocationMode() != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        return false;
                    } else if (getRequiredAccuracy().equals("0") && getLocationMode() == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        return false;
                    }
                } else {
                    createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    return false;
                }
                break;
            }
            case 4: {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (getRequiredAccuracy().equals("2") && getLocationMode() != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        return false;
                    } else if (getRequiredAccuracy().equals("0") && getLocationMode() == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        return false;
                    }
                } else {
                    createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    return false;
                }
                break;
            }
            case 5: {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (getRequiredAccuracy().equals("2") && getLocationMode() != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        return false;
                    } else if (getRequiredAccuracy().equals("0") && getLocationMode() == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        return false;
                    }
                } else {
                    createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Builds a fresh record and fills it with provider state, source flags, signal, network and
     * airplane-mode info before deciding how to collect fixes. It can run again from onResult or
     * onActivityResult, which replaces the earlier record. Location requests and the countdown
     * start only in non-selfie dialog mode; in full-screen mode, fixes come from the map and the
     * capture ends from the sign-in button.
     */
    private void startCapture() {
        boolean isGpsEnabled = false;
        boolean isNetworkLocationEnabled = false;
        if (locationManager != null) {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        location = new CheckInLocation();
        location.setCaptureAttempted(true);
        location.setGpsEnabled(isGpsEnabled);
        location.setNetworkEnabled(isNetworkLocationEnabled);
        location.setLocationServicesEnabled((isGpsEnabled || isNetworkLocationEnabled) ? true : false);
        updateSourceFlags();
        updateSignalInfo();
        updateNetworkFlags();
        updateAirplaneMode();
        // Takes the collecting path when the action needs a location check and either GPS is on,
        // the requirement is not 0, or a selfie is being taken.
        if (AppUtils.isLocationCheckRequired(appContext, getCurrentAction())
                && (!shouldSkipCapture(isGpsEnabled) || isSelfieCapture())) {
            // Cell info needs coarse-location permission, and location updates are requested only
            // inside this block, once the cell info has been gathered.
            if (!location.isCellLookupSkipped() && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                collectCellInfo();
                if (!isSelfieCapture() && shouldShowDialog()) {
                    requestLocationUpdates();
                }
            }
            if (!isSelfieCapture() && shouldShowDialog()) {
                startCountdown();
            }
            return;
        } else {
            // A requirement other than 0 or 1 finishes here with RESULT_OK and no fix, because no
            // location check applies in this branch.
            if (!(locationRequirement == 0 || locationRequirement == 1)) {
                finishWithCode(RESULT_OK);
                return;
            }
            if (!location.isCellLookupSkipped() && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                collectCellInfo();
                if (!isSelfieCapture() && shouldShowDialog()) {
                    requestLocationUpdates();
                }
            }
            if (!isSelfieCapture() && shouldShowDialog()) {
                startCountdown();
            }
            return;
        }


    }

    /**
     * The timeout comes from "locationTimeoutForActivity" in seconds, default 15, giving a 15000
     * ms countdown with one tick per second.
     */
    private void startCountdown() {

        progressBar.setVisibility(View.VISIBLE);

        int locationTypeActivityTimeout = settings.getInt("locationTimeoutForActivity", 15);
        timer = new CountDownTimer(locationTypeActivityTimeout * 1000, 1000) {

            @Override
            public void onFinish() {

                // Provider 1 completes with whatever fix arrived. Provider 4 prefers the network
                // fix, then the fused one, over currentLocation. Any other case shows "Giving up!"
                // and cancels when a fix is mandatory; otherwise it still completes, possibly with
                // a null currentLocation.
                if (locationProvider == 1 && (location.hasGpsFix() || location.hasNetworkFix())) {
                    // a fix has already been recorded
                } else if (locationProvider == 4 && (currentLocation != null || (networkLocation != null || fusedLocation != null))) {
                    if (networkLocation != null) {
                        currentLocation = networkLocation;
                    } else if (fusedLocation != null) {
                        currentLocation = fusedLocation;
                    }

                } else {
                    timeRemainingText.setText("Giving up!");
                    boolean locationCaptureMandatory = !(locationRequirement == 0 || locationRequirement == 1);
                    if (locationCaptureMandatory) {
                        finishWithCode(RESULT_CANCELED);
                        return;
                    }
                }
                completeCapture();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 14600 ms left shows as 14 seconds.
                timeRemainingText.setText("Please wait for up to " + millisUntilFinished / 1000 + " seconds...");
            }
        };
        timer.start();
    }

    /**
     * With no extras the dialog mode is assumed; with extras, a missing "showDialog" key reads as
     * false and selects the full-screen map.
     */
    private boolean shouldShowDialog() {
        return extras == null || extras.getBoolean("showDialog");
    }

    /**
     * A selfie is taken only when requested and this is not a sign-in or sign-out.
     */
    private boolean isSelfieCapture() {
        return extras != null && extras.getBoolean("captureSelfie") && !isSignInOut;
    }

    private String getDialogMessage() {
        if (extras != null) {
            return extras.getString("dialogMessage");
        }
        return "";
    }

    private String getProximityFailureMessage() {
        if (extras != null) {
            return extras.getString("proximityCheckFailureMessage");
        }
        return "";
    }

    /**
     * Defaults to "1", which matches neither accuracy branch in checkLocationSettings, so only
     * provider enablement is checked.
     */
    private String getRequiredAccuracy() {
        if (extras != null && extras.getString("key_reqLocAccuracy") != null)
            return extras.getString("key_reqLocAccuracy");
        else {
            return "1";
        }
    }

    /**
     * Passed to AppUtils.isLocationCheckRequired; it defaults to 0 when there are no extras or no
     * key.
     */
    private int getCurrentAction() {
        if (extras != null) {
            return extras.getInt("currentAction", 0);
        }
        return 0;
    }

    /**
     * Returns a value on the Settings.Secure.LOCATION_MODE scale. On KitKat and later it is read
     * directly and falls back to 1 (sensors only) when missing. Earlier versions derive it from
     * the allowed-providers list: both GPS and network give 3 (high accuracy), GPS alone 1,
     * network alone 2, and neither leaves 1.
     */
    private int getLocationMode() {
        int mode = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                mode = 1;
            }
        } else {
            String locationProviders = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER))
                mode = 3;
            else if (locationProviders.contains(LocationManager.GPS_PROVIDER))
                mode = 1;
            else if (locationProviders.contains(LocationManager.NETWORK_PROVIDER))
                mode = 2;

        }
        return mode;
    }

    /**
     * Settings.System.AIRPLANE_MODE_ON holds 1 when airplane mode is on; anything else, including
     * the 0 default, is stored as 0.
     */
    private void updateAirplaneMode() {

        int mode = 0;
        int sdkint = Build.VERSION.SDK_INT;
        mode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        location.setAirplaneMode(mode == 1 ? 1 : 0);

    }

    /**
     * Uses the application context for the connectivity checks and stores both flags on the
     * record.
     */
    private void updateNetworkFlags() {
        location.setWifiEnabled(AppUtils.isWifiConnected(getApplicationContext()));
        location.setMobileDataEnabled(AppUtils.isMobileDataEnabled(getApplicationContext()));
    }

    private void updateSignalInfo() {

        // -1 means AppUtils got no signal reading, and in that case the record's value is left
        // untouched.
        int signalInfo = AppUtils.getSignalInfo(getApplicationContext());
        if (signalInfo != -1) {
            location.setSignalInfo(signalInfo);
        }
    }

    /**
     * Reads the serving cell only when it is GSM, skipping each of cid, lac and psc that is -1.
     * The signal strength comes from EffortApplication, and MCC and MNC come from the operator
     * code. Neighbouring cells are then copied into a new list, skipping null entries and unset
     * fields.
     */
    @SuppressLint("MissingPermission")
    private void collectCellInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int signalStrength;
        String networkOperator;
        CellLocation cellLocation = telephonyManager.getCellLocation();
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            if (gsmCellLocation.getCid() != -1) {
                location.setCellId(gsmCellLocation.getCid());
            }
            if (gsmCellLocation.getLac() != -1) {
                location.setLac(gsmCellLocation.getLac());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && gsmCellLocation.getPsc() != -1) {
                location.setPsc(gsmCellLocation.getPsc());
            }
        }

        signalStrength = ((EffortApplication) getApplication()).getSignalStrength();
        if (signalStrength != -1) {
            location.setSignalStrength(AppUtils.convertSignalStrength(signalStrength));
        }

        networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null) {
            // first three digits are the MCC, the rest the MNC
            if (networkOperator.length() > 3 && TextUtils.isDigitsOnly(networkOperator)) {
                location.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
                location.setMnc(Integer.parseInt(networkOperator.substring(3)));
            }
        }
        List<NeighboringCellInfo> neighboringCellInfoList = telephonyManager.getNeighboringCellInfo();


        // A fresh list replaces any earlier one, so a repeat call does not duplicate entries; it
        // stays empty when the telephony list is null.
        neighboringCells = new ArrayList<>();
        if (neighboringCellInfoList != null) {
            for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfoList) {

                if (neighboringCellInfo == null) {
                    continue;
                }

                NeighboringCellInfo2 neighboringCellInfo2 = new NeighboringCellInfo2();
                if (neighboringCellInfo.getCid() != -1) {
                    neighboringCellInfo2.setCellId(neighboringCellInfo.getCid());
                }
                if (neighboringCellInfo.getLac() != -1) {
                    neighboringCellInfo2.setLac(neighboringCellInfo.getLac());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && neighboringCellInfo.getPsc() != -1) {
                    neighboringCellInfo2.setPsc(neighboringCellInfo.getPsc());
                }

                // An RSSI of 99 is the GSM "unknown" value, so no strength is set for that
                // neighbour.
                if (neighboringCellInfo.getRssi() != 99) {
                    int neighbourSignalStrength = AppUtils.convertSignalStrength(neighboringCellInfo.getRssi());
                    neighboringCellInfo2.setSignalStrength(neighbourSignalStrength);
                }

                neighboringCells.add(neighboringCellInfo2);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {

        // Provider 1 asks for one GPS and one network reading, and 5 for one network reading. Provider 4 asks for one GPS and one network
        // reading plus continuous fused updates, and 2 and 3 use fused updates only. Other
        // providers request nothing, so only the countdown can end the capture.
        switch (locationProvider) {
            case 1: {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                break;
            }
            case 4: {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                // Client and callback are kept in fields so finishWithResult can remove the
                // request; setNumUpdates(1) asks for a single fused fix, delivered to
                // FusedLocationCallback.
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                fusedLocationCallback = new FusedLocationCallback();
                fusedLocationClient.requestLocationUpdates(LocationRequest.create().setNumUpdates(1), fusedLocationCallback, null);
                break;
            }
            case 5: {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                break;
            }
            case 2:
            case 3: {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                fusedLocationCallback = new FusedLocationCallback();
                fusedLocationClient.requestLocationUpdates(LocationRequest.create().setNumUpdates(1), fusedLocationCallback, null);
                break;
            }
        }
    }

    // marks the sources the configured provider cannot use
    private void updateSourceFlags() {
        // Sets captureDone up front when none of the provider's usable sources is on, so the
        // record already shows there is nothing to wait for. Provider 4 flags only GPS from the
        // device setting and marks network and fused unavailable; providers 2 and 3 use the
        // overall location-services flag. Other provider values leave all flags unchanged.
        switch (locationProvider) {
            case 1: {
                location.setGpsUnavailable(!location.isGpsEnabled());
                location.setNetworkUnavailable(!location.isNetworkEnabled());
                location.setFusedUnavailable(true);
                location.setCaptureDone((!location.isGpsEnabled() && !location.isNetworkEnabled()));
                break;
            }
            case 2: {
                location.setGpsUnavailable(true);
                location.setNetworkUnavailable(true);
                location.setFusedUnavailable(!location.isLocationServicesEnabled());
                location.setCaptureDone((!location.isLocationServicesEnabled()));
                break;
            }
            case 3: {
                location.setGpsUnavailable(true);
                location.setNetworkUnavailable(true);
                location.setFusedUnavailable(!location.isLocationServicesEnabled());
                location.setCaptureDone((!location.isLocationServicesEnabled()));
                break;
            }
            case 4: {
                location.setGpsUnavailable(!location.isGpsEnabled());
                location.setNetworkUnavailable(true);
                location.setFusedUnavailable(true);
                location.setCaptureDone((!location.isGpsEnabled()));
                break;
            }
            case 5: {
                location.setGpsUnavailable(true);
                location.setNetworkUnavailable(!location.isNetworkEnabled());
                location.setFusedUnavailable(true);
                location.setCaptureDone((!location.isNetworkEnabled()));
                break;
            }
        }
    }

    /**
     * Skips the proximity check entirely when canCheckProximity is false. For a mandatory check it
     * needs a non-empty "LAT_LNG" list and a current fix. With two or more points, and unless
     * checkOutInCheckInLocation is set, being near either of the first two points passes;
     * otherwise only the first point counts. Example: radius 50, with the fix 30 m from the second
     * point, nearSecondPoint is true and the result is RESULT_OK with forceCheckIn false.
     */
    private void completeCapture() {

        if (!canCheckProximity) {
            finishWithCode(RESULT_OK);
            return;
        }
        if (isLocationMandatory()) {

            List<LatLng> latLngSet = (List<LatLng>) extras.getSerializable("LAT_LNG");
            if (latLngSet != null && latLngSet.size() > 0 && currentLocation != null) {
                LatLng currentLoc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                boolean nearFirstPoint = false, nearSecondPoint = false;
                if (!isCheckOutInLocation() && latLngSet != null && latLngSet.size() > 1) {
                    nearFirstPoint = isWithinRadius(getProximityRadius(), latLngSet.get(0), currentLoc);
                    nearSecondPoint = isWithinRadius(getProximityRadius(), latLngSet.get(1), currentLoc);
                    if (nearFirstPoint || nearSecondPoint) {
                        finishWithResult(RESULT_OK, false);
                    } else if (isForceCheckIn() && showMismatchDialog) {
                        showConfirmationDialog();
                    } else {
                        finishWithCode(RESULT_CANCELED);
                        Toast.makeText(appContext, getProximityFailureMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    nearFirstPoint = isWithinRadius(getProximityRadius(), latLngSet.get(0), currentLoc);
                    if (nearFirstPoint) {
                        finishWithResult(RESULT_OK, false);
                    } else {
                        // With the mismatch dialog disabled, a position outside the radius still
                        // returns RESULT_OK with forceCheckIn false.
                        if (showMismatchDialog) {
                            if (isForceCheckIn()) {
                                // A second completeCapture call can arrive after finishing has
                                // begun; returning here keeps it from showing a dialog on a
                                // finishing activity.
                                if (isFinishing())
                                    return;
                                showConfirmationDialog();
                            } else {
                                finishWithCode(RESULT_CANCELED);
                                Toast.makeText(appContext, getProximityFailureMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            finishWithResult(RESULT_OK, false);
                        }
                    }
                }
            } else {
                // Without points or a fix, the user is still asked when a force check-in has a
                // fix, or when the requirement is 0 at all; other cases cancel.
                if ((isForceCheckIn() && currentLocation != null && showMismatchDialog) || locationRequirement == 0) {
                    showConfirmationDialog();
                } else {
                    Toast.makeText(appContext, "Location is not available", Toast.LENGTH_SHORT).show();
                    finishWithCode(RESULT_CANCELED);
                }
            }
        } else {
            // Without a mandatory proximity check, only requirement 2 needs a fix; every other
            // case returns RESULT_OK.
            if (locationRequirement == 2 && currentLocation == null) {
                Toast.makeText(appContext, "Location is not available", Toast.LENGTH_SHORT).show();
                finishWithCode(RESULT_CANCELED);
            } else {
                finishWithCode(RESULT_OK);
            }
        }

    }

    /**
     * Calls started from an activity follow the "performForceActivities" setting, default false.
     * Other calls use the "forceCheckIn" extra, which is false when absent.
     */
    private boolean isForceCheckIn() {

        if (extras != null && extras.getBoolean("isFromActivity")) {
            return settings.getBoolean("performForceActivities", false);
        } else if (extras != null && extras.getBoolean("forceCheckIn")) {
            return true;
        }
        return false;
    }

    /**
     * A missing extra reads as false, which sends completeCapture to the non-proximity branch.
     */
    private boolean isLocationMandatory() {
        if (extras != null) {
            return extras.getBoolean("isLocationCheckMandatory");
        }

        return false;
    }

    /**
     * When true, only the first point in "LAT_LNG" is compared, even if the list has more.
     */
    private boolean isCheckOutInLocation() {
        if (extras != null) {
            return extras.getBoolean("checkOutInCheckInLocation");
        }
        return false;
    }

    @Override
    public void clear2() {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Fed by the map's my-location layer on the full-screen path. It stores the fix, applies it to
     * the record when one exists, moves the marker, and hides the spinner. It does not complete
     * the capture; the sign-in button does, and it now accepts a click under requirement 2.
     */
    @Override
    @SuppressLint("ResourceAsColor")
    public void onMyLocationChange(Location location) {
        double lat = location.getLatitude(), lng = location.getLongitude();
        LatLng latLng = new LatLng(lat, lng);
        currentLocation = location;
        if (this.location != null) {
            AppUtils.applyLocation(this.location, location.getProvider(), location, false, true, this);
        }
        updateLocation(location);
        spinner.setVisibility(View.GONE);
        signInButton.setTextColor(getResources().getColor(R.color.dorsanex_primary_color));
    }

    /**
     * Builds a settings check from locationRequest; setAlwaysShow asks Play Services to show its
     * dialog even when the user declined before. The answer reaches onResult because this activity
     * is the result callback.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        // Check whether current location settings are satisfied:
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        // Show dialog if the result is unsatisfied
        result.setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * SUCCESS starts capture. RESOLUTION_REQUIRED shows the system dialog only when AppUtils
     * reports location off, with the answer handled in onActivityResult; otherwise capture starts
     * anyway. Any other status code starts nothing here.
     */
    @Override
    public void onResult(Result locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();

        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                startCapture();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {

                    if (!AppUtils.isLocationEnabled(this, false)) {
                        status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                    } else {
                        startCapture();
                    }
                } catch (IntentSender.SendIntentException e) {

                }
                break;
        }
    }

    /**
     * Turning on the my-location layer is what produces onMyLocationChange calls. The spinner
     * stays visible until the first fix, and under requirement 2 the sign-in button is greyed
     * until then.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null) {

            Toast.makeText(this, "Failed to get map object.", Toast.LENGTH_LONG).show();
            return;
        }
        spinner.setVisibility(View.VISIBLE);
        if (locationRequirement == 2) {
            signInButton.setTextColor(getResources().getColor(R.color.disabled_text));
        }
        map.setBuildingsEnabled(true);
        map.setMyLocationEnabled(true);
        zoomLevel = 12;


        map.setOnMyLocationChangeListener(this);

    }

    /**
     * Ends with a bare RESULT_CANCELED, so getLocationExtra returns null for this result.
     */
    @Override
    protected void onPermissionsDenied() {
        Toast.makeText(this, "App needs location permissions to continue.", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Chooses the layout first: selfie capture or no dialog gives the full-screen map, otherwise
     * the dialog theme and layout. setTheme must come before setContentView for the theme to
     * apply. Dialog mode wires its widgets, calls initLocation and returns; the full-screen path
     * then sets up the toolbar, buttons, camera preview and map.
     */
    @Override
    protected void onPermissionsGranted(Bundle state) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);

        }

        appContext = getApplicationContext();
        extras = getIntent().getExtras();

        if (isSelfieCapture() || !shouldShowDialog()) {
            setTheme(R.style.AppTheme);
            setContentView(R.layout.activity_location_capture);
            spinner = (ProgressBar) findViewById(R.id.progress_spinner);
            spinner.setVisibility(ProgressBar.GONE);
        } else {
            setTheme(R.style.Theme_AppCompat_Light_Dialog);
            setContentView(R.layout.activity_location_capture_dialog);
        }

        showMismatchDialog = true;
        canCheckProximity = true;

        // Checked with hasExtra so an absent key keeps the true default instead of taking
        // getBooleanExtra's false fallback.
        if (getIntent().hasExtra("showMismatchLocDialog")) {
            showMismatchDialog = getIntent().getBooleanExtra("showMismatchLocDialog", false);
        }
        if (getIntent().hasExtra("canCheckProximity")) {
            canCheckProximity = getIntent().getBooleanExtra("canCheckProximity", false);
        }

        if (extras != null) {
            localCustomerId = getLocalCustomerId();
            // Dialog-mode widgets exist only in the dialog layout; the progress bar stays hidden
            // until startCountdown shows it.
            if (!isSelfieCapture() && shouldShowDialog()) {
                timeRemainingText = (TextView) findViewById(R.id.time_remaining_text_view);
                dialogCancelButton = (Button) findViewById(R.id.cancel_button);
                dialogCancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                progressBar = (ProgressBar) findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.GONE);
                initLocation();
                return;
            }
        }
        // Full-screen path: initLocation runs before isSignInOut is read from the extras.
        if (isSelfieCapture() || !shouldShowDialog()) {


            initLocation();
            isSignInOut = extras.getBoolean("signInOrSignOut");
            toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            signInButton = (Button) findViewById(R.id.signInButton);
            cancelButton = (Button) findViewById(R.id.cancelButton);
            userImage = (ImageView) findViewById(R.id.userImage);
            cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
            providerDisabledText = (TextView) findViewById(R.id.providerDisabledTextView);

            if (isSignInOut) {
                signInButton.setText("Sign Out");
            } else {
                signInButton.setText("Sign In");
            }

            // Request code 1 is answered in onRequestPermissionsResult, which then sets up or
            // hides the camera views in the same way as the branches below.
            if (!AppUtils.hasPermissions(EffortProvider.REQUIRED_PERMISSIONS, getApplicationContext()) &&
                    !AppUtils.permissionsNotRequired()) {
                ActivityCompat.requestPermissions(this, EffortProvider.REQUIRED_PERMISSIONS, 1);
            } else if (isSelfieCapture()) {
                initCameraPreview();
            } else {
                cameraContainer.setVisibility(View.GONE);
                userImage.setVisibility(View.GONE);
            }

            SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment));
            ActionBar actionBar = getSupportActionBar();
            AppUtils.styleActionBar(actionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Pick location");

            // Loads the map asynchronously; onMapReady receives it.
            fragment.getMapAsync(this);


            providerDisabledText.setVisibility(View.GONE);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishWithCode(RESULT_CANCELED);
                }
            });

            // Ignores taps while a mandatory fix is missing and disables the button so repeated
            // taps cannot start a second capture; failures re-enable it. With a usable front
            // camera, the picture callback completes the capture; otherwise it completes here.
            signInButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (locationRequirement == 2 && currentLocation == null)
                        return;
                    signInButton.setEnabled(false);

                    if (isSelfieCapture() && hasFrontCamera && camera != null) {

                        // Example shape: external storage, then the app name folder, then
                        // "signin-" plus AppUtils.getTimestamp() and ".png"; the picture callback
                        // writes to this path.
                        mediaPath = Environment.getExternalStorageDirectory() + "/"
                                + getString(R.string.app_name) + "/" + "signin-"
                                + AppUtils.getTimestamp() + ".png";
                        try {

                            // The preview is restarted before takePicture, and a RuntimeException
                            // from either call is reported to the user with the button re-enabled.
                            camera.startPreview();
                            camera.takePicture(null, null, pictureCallback);
                        } catch (RuntimeException err) {

                            Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                            signInButton.setEnabled(true);
                        }
                    } else {
                        completeCapture();
                    }
                }
            });
        }


    }

    /**
     * Detects cameras only while none is open. When a front camera exists it opens it once and
     * replaces the container's views with a new preview, so repeated calls from onResume do not
     * stack previews. Without one, the camera views are hidden and captureStatus is set to -2.
     */
    void initCameraPreview() {
        if (camera == null) {
            detectFrontCamera();
        }
        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
        if (hasFrontCamera) {
            if (camera == null) {

                camera = openCamera(frontCameraId);
                cameraPreview = new CameraPreview(this, camera);
                cameraContainer.removeAllViews();
                cameraContainer.addView(cameraPreview);
                cameraContainer.setVisibility(View.VISIBLE);
                userImage.setVisibility(View.VISIBLE);

            }

        } else {
            captureStatus = -2;
            cameraContainer.setVisibility(View.GONE);
            userImage.setVisibility(View.GONE);
        }

    }

    /**
     * Loads the settings cache, the employee repository, the provider (default 1) and the track
     * type (default 2). settings is assigned only here, and initLocation, startCountdown and
     * isForceCheckIn all read it. Track type 3 requires no permissions; every other type asks for
     * coarse and fine location.
     */
    @Override
    protected String[] getRequiredPermissions() {
        settings = SettingsCache.getInstance(getApplicationContext());
        employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
        this.locationProvider = settings.getInt("locationProvider", 1);
        this.trackType = settings.getInt("empTrackTypeId", 2);
        if (trackType == 3) {
            return new String[0];
        } else {
            return new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};

        }

    }

    /**
     * Receives the answer from the system location-settings dialog: capture starts if the user
     * accepted or location is now on, otherwise the activity cancels with no result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == RESULT_OK || AppUtils.isLocationEnabled(this, false)) {
                    startCapture();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }

    /**
     * Returns RESULT_CANCELED without extras; the dialog's cancel button and the home action both
     * come here.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();

    }

    /**
     * The client is built before super.onCreate and registers this activity for both connection
     * callbacks and failures, so it is ready for createLocationRequest.
     */
    @Override
    protected void onCreate(Bundle state) {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // Before any content: the permissions may be granted later, from their dialog.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(state);

    }

    /**
     * Unregisters and disconnects the shared static client only while this activity is still
     * registered on it.
     */
    @Override
    protected void onDestroy() {
        if (googleApiClient != null && googleApiClient.isConnectionCallbacksRegistered(this)) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Receives the LocationManager single updates. Each fix is applied to the record and stored as
     * currentLocation. Under provider 4 a network fix is only kept for the countdown. Otherwise
     * the capture completes in dialog mode once the provider's fixes are in: both GPS and network
     * for 1, GPS for 4, network for 5. Example: provider 1 receives GPS first and returns; the
     * network fix then completes it.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The record exists here because location updates are requested only from startCapture,
        // after it has been created.
        AppUtils.applyLocation((this.location), location.getProvider(), location, false, true, this);
        currentLocation = location;
        if (locationProvider == 4 && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            {
                networkLocation = location;
            }
        } else {

            switch (locationProvider) {
                case 1: {
                    if (this.location.hasGpsFix() && this.location.hasNetworkFix() && shouldShowDialog()) {

                    } else {

                        return;
                    }
                    break;
                }
                case 4: {
                    if (this.location.hasGpsFix() && shouldShowDialog()) {

                    } else {

                        return;
                    }
                    break;
                }
                case 5: {
                    if (this.location.hasNetworkFix() && shouldShowDialog()) {

                    } else {

                        return;
                    }
                    break;
                }

                default:
                    return;
            }
            completeCapture();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases the camera so other apps can use it while paused; onResume reopens it for selfie
     * capture.
     */
    @Override
    protected void onPause() {
        super.onPause();

        EffortApplication.activityPaused(this);
        releaseCamera();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Answers the request-code-1 permission request made in the full-screen setup. Once every
     * permission is granted, the camera is set up or its views hidden; any refusal sets
     * captureStatus to -1 and cancels.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AppUtils.handlePermissionsResult(appContext, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                if (AppUtils.allPermissionsGranted(grantResults, permissions, true, getApplicationContext())) {
                    if (isSelfieCapture()) {
                        initCameraPreview();
                    } else {
                        cameraContainer.setVisibility(View.GONE);
                        userImage.setVisibility(View.GONE);
                    }
                    break;
                }
                captureStatus = -1;

                Toast.makeText(this, "App needs location permissions to continue.", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();

                break;
            }
        }


    }

    /**
     * Reopens the front camera released in onPause, but only while a selfie is being captured.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        if (isSelfieCapture()) {
            initCameraPreview();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Under provider 4 it only stores the fused fix for the countdown to use. For other providers
     * it applies the fix to the record as "fused" and completes the capture in non-selfie dialog
     * mode.
     */
    class FusedLocationCallback extends LocationCallback {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null)
                return;
            Location location = locationResult.getLastLocation();
            currentLocation = location;

            if (locationProvider == 4) {
                fusedLocation = location;

            } else {
                if (location != null) {
                    AppUtils.applyLocation((LocationCaptureActivity.this.location), "fused", location, false, true, LocationCaptureActivity.this);
                }
                if (!isSelfieCapture() && shouldShowDialog()) {
                    completeCapture();
                }
            }
        }
    }

    /**
     * Decodes and rotates the JPEG data once, then, given storage permission, writes it as a PNG
     * at mediaPath. It stamps the timestamp, rewrites the file, inserts a copy into MediaStore and
     * completes the capture. Without storage permission it only re-enables the sign-in button.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            if (capturedBitmap == null) {
                try {

                    capturedBitmap = AppUtils.decodeBitmap(data, getApplicationContext());

                    Matrix matrix = new Matrix();

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        // Adding 360 leaves the angle unchanged modulo a full turn, while portrait
                        // adds a half turn. For example, a camera rotation of 90 rotates by 450
                        // (same as 90) in landscape and by 270 in portrait.
                        matrix.postRotate(AppUtils.getCameraRotation(LocationCaptureActivity.this, 1, camera) + 360);

                    } else {

                        matrix.postRotate(AppUtils.getCameraRotation(LocationCaptureActivity.this, 1, camera) + 180);
                    }

                    // The matrix is applied with filtering while copying, so the saved image is
                    // already upright.
                    capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight(), matrix, true);
                } catch (Exception e) {

                }

            }
            if (AppUtils.checkStoragePermission(LocationCaptureActivity.this, true)) {
                AppUtils.prepareMediaDirectory(getApplicationContext());
                File savedImageFile = new File(mediaPath);
                File savedImageFileParent = new File(savedImageFile.getParent());

                if (!savedImageFileParent.exists()) {
                    savedImageFileParent.mkdirs();
                }
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(LocationCaptureActivity.this, "in.dorsanex.effortaeoncredit.fileprovider", savedImageFile);
                } else {
                    fileUri = Uri.fromFile(savedImageFile);
                }
                try {
                    File imagefile = savedImageFile;
                    FileOutputStream fos = new FileOutputStream(imagefile);
                    capturedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);

                    fos.flush();
                    fos.close();

                    // stamp the capture time onto the image
                    Canvas canvas = new Canvas(capturedBitmap);
                    Paint paint = new Paint();
                    paint.setTextSize(15);
                    paint.setColor(Color.RED);

                    canvas.drawBitmap(capturedBitmap, 0, 0, null);
                    // The width of "yY" is used as the vertical offset: if it measures 17 px, the
                    // timestamp baseline sits at 32 px, 20 px from the left edge.
                    float height = paint.measureText("yY");
                    canvas.drawText("" + AppUtils.getTimestamp(), 20f, height + 15f, paint);

                    try {
                        FileOutputStream out = new FileOutputStream(new File(mediaPath));
                        capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();

                    } catch (FileNotFoundException e) {

                    }
                    // Adds the stamped image to the device gallery under the title "title".
                    MediaStore.Images.Media.insertImage(getContentResolver(), capturedBitmap, "title", null);
                    // Cleared so the next picture decodes its own data instead of reusing this
                    // bitmap through the null check above.
                    capturedBitmap = null;

                } catch (Exception error) {
                    Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                    signInButton.setEnabled(true);
                    return;
                }

                completeCapture();
            } else {
                signInButton.setEnabled(true);
            }
        }
    };
}
