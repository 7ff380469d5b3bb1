/*
 * Shows a non-cancelable progress dialog while it gets one location fix. Depending on settings,
 * the fix comes from the Google Play services fused provider or from the platform
 * LocationManager's GPS and network providers. The first fix from either listener stops updates
 * and finishes the activity with RESULT_OK. The result intent carries the caller's serialized
 * callback under "object", the launch action and the Location. A local LOCATION_TIMED_OUT
 * broadcast, or both platform providers being off on the fused path, finishes it with the callback
 * but no location. onDestroy then removes updates and disconnects, cancels the alarm and
 * unregisters the receiver.
 */
package in.dorsanex.effortplus.provider;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.CurrentLocationCallback;

public class CaptureCurrentLocationDialogActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static String TAG = "CCLctnDlgActvt";

    // Removes location manager updates through both removal paths
    public static int STOP_UPDATES = 1;

    /**
     * Removes platform updates only through the instance-synchronized removal method.
     */
    public static int STOP_UPDATES_SYNCHRONIZED = 2;

    /**
     * Removes platform updates only through the static, unsynchronized removal method.
     */
    public static int STOP_UPDATES_STATIC = 3;

    /**
     * Removes fused updates for fusedLocationCallback, and only when a GoogleApiClient has been
     * built.
     */
    public static int STOP_FUSED_UPDATES = 4;
    /**
     * Static so the static request and removal methods can reach it; each onCreate replaces it, so
     * removal always targets the listener set most recently.
     */
    private static SingleLocationListener locationListener = null;
    public Context context;
    public CurrentLocationCallback callback;
    public String action = null;
    private GoogleApiClient googleApiClient;
    /**
     * Asks for exactly one high-accuracy fix; the fastest interval of 16 ms lets that fix arrive
     * almost at once instead of waiting out the 5000 ms interval.
     */
    private final static LocationRequest LOCATION_REQUEST = LocationRequest.create().setInterval(5000L)
            .setFastestInterval(16L).setNumUpdates(1).
                    setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private LocationTimeoutReceiver timeoutReceiver;
    private SettingsCache settingsCache;
    private LocationManager locationManager;
    private FusedLocationCallback fusedLocationCallback;
    private ProgressDialog dialog;

    /**
     * Builds the client lazily and connects only if it is neither connected nor connecting;
     * onConnected then starts the fused request. The platform provider switches are checked here
     * too: if GPS and network are both off, the activity finishes at once with the callback and no
     * location.
     */
    private void connectAndCheckProviders() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(
                    getApplicationContext()).addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isGpsEnabled && !isNetworkEnabled) {
            Intent in = new Intent();
            in.putExtra("object", callback);
            returnResult(in);
            finish();
        }
    }

    /**
     * Registers the shared listener for GPS fixes every 5000 ms with a 0 m minimum distance; a
     * SecurityException, such as for a missing permission, is swallowed, so the request is
     * silently skipped.
     */
    public static synchronized void requestGpsUpdates(Context context) {
        SettingsCache settingsCache = SettingsCache.getInstance(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long) 5000, 0, locationListener);
        } catch (SecurityException e) {
        }
    }

    public static synchronized void requestNetworkUpdates(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (long) 5000, 0, locationListener);
        } catch (SecurityException e) {
        }
    }

    /**
     * Static, so it is not synchronized and takes no lock, while the static request methods lock
     * the class object.
     */
    private static void removeUpdates(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
        }
    }

    /**
     * Does the same removal as removeUpdates, but locks the activity instance, which is a
     * different lock from the one held by the static synchronized request methods.
     */
    private synchronized void removeUpdatesSynchronized(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
        }
    }

    /**
     * Always reports RESULT_OK, including on timeout and when providers are off, so callers tell
     * failure by the missing "location" extra; it does not finish the activity itself.
     */
    public void returnResult(Intent in) {
        setResult(Activity.RESULT_OK, in);
    }

    /**
     * Fused updates can only be requested once connected; each connection creates a new callback,
     * and later removal uses that latest reference.
     */
    @Override
    public void onConnected(final Bundle connectionHint) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            fusedLocationCallback = new FusedLocationCallback();
            FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
            fusedLocationProviderApi.requestLocationUpdates(googleApiClient, LOCATION_REQUEST, fusedLocationCallback);
        }
    }

    /**
     * Suspension and failure are ignored; on the fused path the capture then ends only through the
     * timeout broadcast.
     */
    @Override
    public void onConnectionSuspended(final int cause) {
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
    }

    /**
     * Unknown option values do nothing, and any exception is swallowed so cleanup callers such as
     * onDestroy never see a failure.
     */
    public void handleStopRequest(int option) {
        try {
            if (option == STOP_UPDATES) {
                removeUpdatesSynchronized(getApplicationContext());
                removeUpdates(getApplicationContext());
            } else if (option == STOP_UPDATES_SYNCHRONIZED) {
                removeUpdatesSynchronized(getApplicationContext());
                return;
            } else if (option == STOP_UPDATES_STATIC) {
                removeUpdates(getApplicationContext());
            } else if (option == STOP_FUSED_UPDATES) {
                if (googleApiClient != null) {
                    FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
                    fusedLocationProviderApi.removeLocationUpdates(googleApiClient, fusedLocationCallback);
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is locked only below Android O, before super.onCreate; the activity uses a
        // transparent theme, and Android O rejects a fixed orientation for translucent activities.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Transparent);
        setContentView(R.layout.activity_capture_current_location_dialog);
        context = this;
        // This serialized callback is copied unchanged into every result intent so the caller can
        // resume the work it belongs to.
        callback = (CurrentLocationCallback) getIntent().getSerializableExtra("object");
        action = getIntent().getAction();
        settingsCache = SettingsCache.getInstance(getApplicationContext());
        // The receiver is registered before the timeout is scheduled, so the timeout broadcast
        // cannot arrive with nobody listening.
        timeoutReceiver = new LocationTimeoutReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.dorsanex.effortplus.LOCATION_TIMED_OUT");
        LocalBroadcastManager.getInstance(context).registerReceiver(
                timeoutReceiver, intentFilter);
        locationListener = new SingleLocationListener();
        // Defaults to 1000 * 60 * 3 = 180000 ms, that is three minutes, when no timeout setting is
        // stored.
        long assignedTimeout = settingsCache.getLong(
                "commentLocationTimeout", 1000 * 60 * 3);
        AppUtils.scheduleLocationTimeout(getApplicationContext(), assignedTimeout);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Capturing location. Please wait...");
        dialog.setCanceledOnTouchOutside(false);
        // The user cannot dismiss the dialog, so the activity ends only through a fix, the timeout
        // or the providers-off check.
        dialog.setCancelable(false);
        dialog.show();
        int googleApiAvailabilityRspCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        // A Play services problem only shows the platform's error dialog with request code 0;
        // capture goes on anyway.
        if (googleApiAvailabilityRspCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googleApiAvailabilityRspCode, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
        // Either fused setting picks the fused path; otherwise both GPS and network feed the same
        // listener and the first fix wins. With neither selected, no request is made and only the
        // timeout ends the activity.
        if (AppUtils.isFusedHighAccuracyProviderSelected(settingsCache) || AppUtils.isFusedProviderSelected(settingsCache)) {
            connectAndCheckProviders();
        } else if (AppUtils.isLocationManagerEnabled(settingsCache)) {
            requestGpsUpdates(getApplicationContext());
            requestNetworkUpdates(getApplicationContext());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_capture_current_location_dialog, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Each cleanup step sits in one try block, so an exception skips the steps after it, such
        // as the alarm cancel and receiver unregistration.
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
                fusedLocationProviderApi.removeLocationUpdates(googleApiClient, fusedLocationCallback);
            }
            // Both fused and platform removal run whichever path was used, since handleStopRequest
            // swallows any failure.
            handleStopRequest(STOP_FUSED_UPDATES);
            handleStopRequest(STOP_UPDATES);
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            // Cancels the alarm registered under the timeout action with request code 0.
            AppUtils.cancelAlarm(
                    "in.dorsanex.effortplus.LOCATION_TIMED_OUT", 0,
                    getApplicationContext());
            if (timeoutReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(
                        timeoutReceiver);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unlike the platform listener it does not check for a null location before returning it.
     */
    private class FusedLocationCallback implements
            com.google.android.gms.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Stops fused updates before finishing so no second fix is delivered to a finishing
            // activity.
            handleStopRequest(STOP_FUSED_UPDATES);
            Intent locationIntent = new Intent();
            locationIntent.putExtra("object", callback);
            locationIntent.putExtra("action", action);
            locationIntent.putExtra("location", location);
            setResult(Activity.RESULT_OK, locationIntent);
            finish();
        }
    }

    /**
     * Ignores null fixes. The first non-null fix from GPS or network stops updates through both
     * removal paths and becomes the result.
     */
    private class SingleLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                handleStopRequest(STOP_UPDATES);
                Intent locationIntent = new Intent();
                locationIntent.putExtra("object", callback);
                locationIntent.putExtra("action", action);
                locationIntent.putExtra("location", location);
                setResult(Activity.RESULT_OK, locationIntent);
                finish();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            System.out.println("loc " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            System.out.println("loc " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("loc " + provider);
        }
    }

    /**
     * As an inner class it reads the activity's callback and calls its finish. It is registered
     * only for the timeout action, so only that broadcast ends the capture with no location.
     */
    public class LocationTimeoutReceiver extends BroadcastReceiver {
        @SuppressWarnings("unused")
        public final String receiverName = "OUUpdateReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // This local variable hides the activity's action field; the timeout result
                // carries only "object", not the action.
                String action = intent.getAction();
                if ("in.dorsanex.effortplus.LOCATION_TIMED_OUT"
                        .equalsIgnoreCase(action)) {
                    if ("in.dorsanex.effortplus.LOCATION_TIMED_OUT"
                            .equalsIgnoreCase(action)) {
                        Toast.makeText(getApplicationContext(), "Could not able to get the location, location capture timed out",
                                Toast.LENGTH_LONG).show();
                    }
                    Intent in = new Intent();
                    in.putExtra("object", callback);
                    returnResult(in);
                    finish();
                }
            } catch (Exception ex) {

            }

        }

    }
}
