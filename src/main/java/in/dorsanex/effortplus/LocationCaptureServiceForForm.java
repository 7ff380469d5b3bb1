/*
 * An Android started service that decides, on each start, whether to capture a location for a
 * form. When capture is allowed it fills a CheckInLocation with cell, operator, mock-location,
 * provider and airplane-mode state and the last cached fix, and it starts or stops GPS, network or
 * fused update receivers. It then sends the record as a local broadcast with action
 * in.dorsanex.effortplus.LOCATION_SAVE. Control runs onStartCommand, then TrackThread.run, then
 * initHelpers, then performTrack, then stopSelf. The static start and stop helpers share the
 * receiver flags in AppUtils, the shared Google API client in EffortApplication, and pending
 * intents built with matching receiver classes and request codes.
 */
package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.CheckInLocation;

import java.util.Date;

public class LocationCaptureServiceForForm extends Service {

    /**
     * Extra key set to true on every receiver PendingIntent built here, so the receivers can tell
     * these updates were requested for a form.
     */
    public static String purposeFormKey="purposeForm";
    private SettingsCache preferences;
    private LocationsDao locationsDao;
    private LocationManager locationManager;
    /**
     * Provider setting parsed from preferences in the cell-provider branch of performTrack and
     * passed to the DAO to count missing fixes.
     */
    private int locationProvider;
    /**
     * Reassigned on every start command, so it only refers to the most recently started worker;
     * earlier threads may still be running.
     */
    private TrackThread trackThread;
    /**
     * Count of recent locations without a fix for the chosen provider; three or more triggers the
     * failure notification.
     */
    private int captureFailures = 0;

    /**
     * Must run on the worker thread before performTrack, because performTrack dereferences both
     * fields without null checks.
     */
    private void initHelpers() {
        preferences = SettingsCache.getInstance(getApplicationContext());
        locationsDao = LocationsDao.getInstance(getApplicationContext());
    }

    /**
     * Removes the GPS updates registered by startGpsReceiver. Removal only finds the registration
     * when the PendingIntent names the same receiver class and the same request code 1, so both
     * must stay in step with the start method.
     */
    private static synchronized void stopGpsReceiver(Context context) {
        EffortApplication.log("LocationCaptureService", "Stopped receiving gps location updates.");
        Intent locationReceiverIntent = new Intent(context, GpsReceiver.class);
        locationReceiverIntent.putExtra(LocationCaptureServiceForForm.purposeFormKey,true);
        PendingIntent gpsReceiverPendingIntent = PendingIntent.getBroadcast(context, 1, locationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(gpsReceiverPendingIntent);
        // Cleared so the next startGpsReceiver call requests updates again instead of logging that
        // the receiver is already on.
        AppUtils.gpsReceiverOn = false;
    }

    /**
     * With turnOffAlways false the receiver keeps running while the DAO still holds unfinalized
     * locations, so a pending fix can still arrive; true stops it regardless.
     */
    static void stopGpsReceiverIfNeeded(Context context, boolean turnOffAlways) {
        if(turnOffAlways || !LocationsDao.getInstance(context).hasUnfinalizedLocations()) {
            stopGpsReceiver(context);
        }
    }

    /**
     * Mirror of stopGpsReceiver for the network provider; request code 2 and NetworkReceiver must
     * match startNetworkReceiver.
     */
    private static synchronized void stopNetworkReceiver(Context context) {
        EffortApplication.log("LocationCaptureService", "Stopped receiving network location updates.");
        Intent locationReceiverIntent = new Intent(context, NetworkReceiver.class);
        locationReceiverIntent.putExtra(LocationCaptureServiceForForm.purposeFormKey,true);
        PendingIntent networkReceiverPendingIntent = PendingIntent.getBroadcast(context, 2, locationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(networkReceiverPendingIntent);
        AppUtils.networkReceiverOn= false;
    }

    /**
     * Same rule as the GPS variant, but checks only unfinalized network locations.
     */
    static void stopNetworkReceiverIfNeeded(Context context, boolean turnOffAlways) {
        if(turnOffAlways || !LocationsDao.getInstance(context).hasUnfinalizedNetworkLocations()) {
            stopNetworkReceiver(context);
        }
    }

    /**
     * Removes fused updates for the PendingIntent with request code 5 and disconnects the shared
     * client. The client reference is kept, not set to null, so startFusedReceiver reuses it and
     * reconnects. If no client exists, only the log line runs.
     */
    private static synchronized void stopFusedReceiver(Context context) {
        EffortApplication.log("LocationCaptureService", "Stopped receiving fused location updates.");
        if(EffortApplication.googleApiClient != null) {
            Intent locationReceiverIntent = new Intent(context, FusedReceiver.class);
            locationReceiverIntent.putExtra(LocationCaptureServiceForForm.purposeFormKey,true);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5, locationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(EffortApplication.googleApiClient , pendingIntent);
                EffortApplication.googleApiClient.disconnect();
            } catch(Exception e) {
                // Failures while removing the updates are ignored.
            }
        }
    }

    /**
     * Same rule as the other stop helpers, using the DAO's unfinalized fused locations.
     */
    static void stopFusedReceiverIfNeeded(Context context, boolean turnOffAlways) {
        if(turnOffAlways || !LocationsDao.getInstance(context).hasUnfinalizedFusedLocations()) {
            stopFusedReceiver(context);
        }
    }

    /**
     * Restarts a GPS receiver that has been on too long, then requests updates if the flag says it
     * is off. Example: a stored start time of 1,000,000 ms and a current time of 1,200,000 ms give
     * 200,000 ms, which is over 180,000 ms (three minutes). The receiver is then stopped, the flag
     * goes false, and the block below requests updates again. A stored value of 0 skips the check.
     */
    private static synchronized void startGpsReceiver(Context context) {
        SettingsCache preferences = SettingsCache.getInstance(context);
        long gpsReceiverOnSinceMillis = preferences.getLong("gpsReceiverOnSinceMillis", 0L);
        if(gpsReceiverOnSinceMillis > 0) {
            long timeSinceON = System.currentTimeMillis() - gpsReceiverOnSinceMillis;
            if(timeSinceON > 180000L) {
                EffortApplication.log("LocationCaptureService", "Forecefully stopping GPS receiver as it has been running for more than three minutes.");
                stopGpsReceiverIfNeeded(context, true);
            }
        }
        if(AppUtils.gpsReceiverOn == false) {
            EffortApplication.log("LocationCaptureService", "Requesting gps location updates.");
            Intent locationReceiverIntent = new Intent(context, GpsReceiver.class);
            locationReceiverIntent.putExtra(LocationCaptureServiceForForm.purposeFormKey,true);
            PendingIntent gpsReceiverPendingIntent = PendingIntent.getBroadcast(context, 1, locationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // Updates every 5000 ms with no minimum distance. If permission is missing, the
                // SecurityException is swallowed and the flag stays false, so the next call tries
                // again.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsReceiverPendingIntent);
                AppUtils.gpsReceiverOn = true;
            } catch(SecurityException ex) {}
        } else {
            EffortApplication.log("LocationCaptureService", "GPS receiver is already on.");
        }
    }

    /**
     * Same three-minute restart and request logic as startGpsReceiver, applied to the network
     * provider with request code 2.
     */
    private synchronized static void startNetworkReceiver(Context context) {
        SettingsCache preferences = SettingsCache.getInstance(context);
        long networkReceiverOnSinceMillis = preferences.getLong("networkReceiverOnSinceMillis", 0L);
        if(networkReceiverOnSinceMillis > 0) {
            long timeSinceON = System.currentTimeMillis() - networkReceiverOnSinceMillis;
            if(timeSinceON > 180000L) {
                EffortApplication.log("LocationCaptureService", "Forecefully stopping network receiver as it has been running for more than three minutes.");
                stopNetworkReceiverIfNeeded(context, true);
            }
        }
       if(AppUtils.networkReceiverOn== false) {
            EffortApplication.log("LocationCaptureService", "Requesting network location updates.");
            Intent locationReceiverIntent = new Intent(context, NetworkReceiver.class);
            locationReceiverIntent.putExtra(LocationCaptureServiceForForm.purposeFormKey,true);
           PendingIntent networkReceiverPendingIntent = PendingIntent.getBroadcast(context, 2, locationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, networkReceiverPendingIntent);
                AppUtils.networkReceiverOn= true;
            } catch(SecurityException ex) {}
        } else {
            EffortApplication.log("LocationCaptureService", "Network receiver is already on.");
        }
    }

    /**
     * Applies the same three-minute forced stop, then only makes sure the shared Google API client
     * exists and is connecting. It requests no updates itself; the client's connection callbacks
     * are the EffortApplication instance.
     */
    private synchronized static void startFusedReceiver(Context context) {
        SettingsCache preferences = SettingsCache.getInstance(context);
        long fusedReceiverOnSinceMillis = preferences.getLong("fusedReceiverOnSinceMillis", 0L);
        if(fusedReceiverOnSinceMillis > 0) {
            long timeSinceON = System.currentTimeMillis() - fusedReceiverOnSinceMillis;
            if(timeSinceON > 180000L) {
                EffortApplication.log("LocationCaptureService", "Forecefully stopping fused receiver as it has been running for more than three minutes.");
                stopFusedReceiverIfNeeded(context, true);
            }
        }
        EffortApplication.log("LocationCaptureService", "Requesting fused location updates.");
        if(EffortApplication.googleApiClient == null) {
            // The casts require the application object to implement both callback interfaces;
            // otherwise building the client throws ClassCastException.
            EffortApplication.googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API).addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) EffortApplication.getInstance())
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) EffortApplication.getInstance()).build();
        }
        // Connecting only when neither connected nor connecting avoids a second connect on a
        // client already in progress.
        if(EffortApplication.googleApiClient != null && !EffortApplication.googleApiClient.isConnected() && !EffortApplication.googleApiClient.isConnecting()) {
            EffortApplication.googleApiClient.connect();
        }
    }

    /**
     * Each start command gets its own worker thread, so two starts can run performTrack at the
     * same time. START_REDELIVER_INTENT makes the system restart the service and deliver the same
     * intent again if the process dies before stopSelf.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O on, a started background service must go to the foreground. Here that is
        // skipped while a screen of the app is showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // True means the app's task is running, in which case no foreground notification is
            // posted.
            boolean isAuthenticationEnabled = AppUtils.isEffortTaskRunning(this);
            if (!isAuthenticationEnabled) {
                // Notification id 21 identifies this service's foreground notification.
                startForeground(21, AppUtils.buildForegroundNotification(getApplicationContext(), "Getting current location"));
            }
        }
        trackThread = new TrackThread(intent);
        trackThread.startId = startId;
        trackThread.start();
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies a chain of early returns, then builds and broadcasts the form location. A missing
     * purpose extra counts as 1. For purpose 1 with the cell provider selected, only the
     * capture-failure notification is updated and no record is broadcast. All other purposes go
     * through the tracking-type checks before the record is filled.
     */
    protected void performTrack(Intent intent) {
        boolean gpsProviderEnabled;
        boolean networkProviderEnabled;
        EffortApplication.log("LocationCaptureService", "In performTrack.");
        CheckInLocation formLocation = new CheckInLocation();

        boolean isEmployeeInactive = preferences.getBoolean("isEmployeeInactive", false);
        int purpose = intent.getIntExtra("purpose", 1);
        // Inactive employees are skipped only for purpose 1; every other purpose continues.
        if (isEmployeeInactive && purpose == 1) {
            return;
        }

        // The 5 is passed straight through to AppUtils.isLocationCheckRequired; any false result
        // ends the capture here.
        if (!AppUtils.isLocationCheckRequired(getApplicationContext(), 5)) {
            return;
        }

        Long employeeId = preferences.getLongOrNull("employeeId");
        String remoteSyncTimeString = preferences.getString("remoteSyncTime");

        // check if location capturing is disabled
        boolean stopTrackCapturing = preferences.getBoolean("stopTracksCapturing", false);

        // Without an employee id or a remote sync time, nothing is captured.
        if (employeeId == null || TextUtils.isEmpty(remoteSyncTimeString)) {
            return;
        }

        // When capturing is disabled, purposes 1 and 9 stop here; all other purposes still
        // continue.
        if (stopTrackCapturing) {
            if (purpose == 1) {
                return;
            }

            if (purpose == 9) {
                return;
            }
        }

        if (AppUtils.shouldSkipTracking(getApplicationContext())) {
            return;
        }

        if (purpose == 1 && AppUtils.isCellProviderSelected(preferences)) {
            // The setting is stored as a string, with "3" as the default; a non-numeric value
            // throws NumberFormatException here.
            locationProvider = Integer.parseInt(preferences.getString("locationProvider", "3"));

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The failure notification is only shown or cleared when at least one provider is on,
            // so a device with location off keeps whatever notification state it had.
            if(gpsProviderEnabled || networkProviderEnabled) {
                captureFailures = locationsDao.countRecentLocationsMissingFix(locationProvider);
                if (captureFailures >= 3) {
                    String msg = getApplicationContext().getResources().getString(R.string.app_name) +
                            " App couldn't capture the device location. Please follow the basic steps.\n" +
                            "1. Check if the location is getting captured in another app, like Google Maps. \n" +
                            "2. Turn off location services and turn it on\n" +
                            "3. Turn off location services and turn it on from outdoors\n" +
                            "4. Restart the device";
                    AppUtils.showLocationCaptureFailedNotification(getApplicationContext(), msg);
                } else {
                    AppUtils.cancelLocationCaptureFailedNotification(getApplicationContext());
                }
            }

            long trackFrequency = preferences.getLong("trackFrequency", 600000L);
            Date lastTrackTime = preferences.getDate("lastTrackTime", null);
            long currentTime = System.currentTimeMillis();
            // With no recorded last track time this branch returns; in either case it ends without
            // building or broadcasting a record.
            if(lastTrackTime == null) {
                return;
            }
            long timeSinceLastTrack = currentTime - lastTrackTime.getTime();
        } else {
            boolean working = preferences.getBoolean("working", false);
            // A stored customer id of 0 means not checked in at a customer.
            Long checkInCustomer = preferences.getLong("checkInCustomer", 0l);
            boolean isAtCustomer = false;
            if (checkInCustomer != null
                    && checkInCustomer != 0l) {
                isAtCustomer = true;
            }
            // This first block only decides whether to warn that location services are off; the
            // block after it decides whether to continue at all. The default tracking type is 2.
            int empTrackTypeId = preferences.getInt("empTrackTypeId", 2);
            // Type 3 warns for any purpose except 9, but only while working or at a customer.
            if (empTrackTypeId == 3) {
                if (purpose != 9) {
                    if (working || isAtCustomer) {
                        if (!AppUtils.isLocationEnabled(getApplicationContext(), false)) {
                            AppUtils.showLocationServicesDisabledNotification(getApplicationContext(), getApplicationContext().getString(R.string.location_services_are_not_enabled_msg));
                        }
                    }
                }
            } else if (empTrackTypeId == 1) {
                // Type 1 warns for the listed purposes or while working or at a customer, never
                // for purpose 9.
                if ((working
                        || isAtCustomer
                        || purpose == 2
                        || purpose == 3
                        || purpose == 4
                        || purpose == 7
                        || purpose == 8
                        || purpose == 17
                        || purpose == 10
                        || purpose == 11
                        || purpose == 12
                        || purpose == 50
                        || purpose == 60
                        || purpose == 13
                        || purpose == 140
                        || purpose == 150
                        || purpose == 16)
                        && purpose != 9
                ) {
                    if (!AppUtils.isLocationEnabled(getApplicationContext(), false)) {
                        AppUtils.showLocationServicesDisabledNotification(getApplicationContext(), getApplicationContext().getString(R.string.location_services_are_not_enabled_msg));
                    }
                }
            } else {
                // Any other type warns for every purpose except 9, but only when
                // AppUtils.shouldNotifyLocationServicesOff allows it.
                if (purpose != 9) {
                    if (!AppUtils.isLocationEnabled(getApplicationContext(), false)) {
                        if (AppUtils.shouldNotifyLocationServicesOff(getApplicationContext())) {
                            AppUtils.showLocationServicesDisabledNotification(getApplicationContext(), getApplicationContext().getString(R.string.location_services_are_not_enabled_msg));
                        }
                    }
                }
            }

            // Type 3 continues only for purposes 16, 17, 50, 60, 140 and 150, or while working or
            // at a customer. For example, purpose 9 while not working and not at a customer
            // returns, and the same purpose 9 while working continues.
            if (empTrackTypeId == 3) {
                if (purpose != 16
                        && purpose != 50
                        && purpose != 60
                        && purpose != 140
                        && purpose != 150
                        && !working
                        && !isAtCustomer
                        && purpose != 17
                ) {
                    return;
                }
            } else if (empTrackTypeId == 1) {
                // Type 1 continues for the listed purposes, which include 9, or while working or
                // at a customer. For example, purpose 5 with neither flag set returns here, while
                // purpose 9 continues even though no warning was raised for it. Other tracking
                // types never return at this point.
                if (purpose != 2
                        && purpose != 3
                        && purpose != 4
                        && purpose != 7
                        && purpose != 8
                        && purpose != 9
                        && purpose != 17
                        && purpose != 10
                        && purpose != 11
                        && purpose != 12
                        && purpose != 50
                        && purpose != 60
                        && purpose != 13
                        && purpose != 140
                        && purpose != 150
                        && !working
                        && !isAtCustomer
                        && purpose != 16
                ) {
                    return;
                }
            }
            formLocation.setPurpose(purpose);

            // A reason extra of 0 is treated as absent and not stored.
            if (intent.hasExtra("reason_for_start_work")) {
                Long reasonId = intent.getLongExtra("reason_for_start_work", 0l);
                if (reasonId != 0l) {
                    formLocation.setReasonForStartWork(reasonId);
                }
            }
            // The record starts as requested and not finalized; the finalized flag decides further
            // down whether receivers start.
            formLocation.setRequested(true);
            formLocation.setFinalized(false);

            if (purpose == 1) {
                int trackIntervalId = AppUtils.getCurrentTrackIntervalId(getApplicationContext());
                // A result of -1 means the current time is outside every tracking interval.
                // Receivers are then stopped only if no unfinalized locations remain, and the
                // method returns without a broadcast.
                if (trackIntervalId == -1) {
                    EffortApplication.log("LocationCaptureService", "Location capture requested at a non-trackable time.");
                    if (AppUtils.isFusedProviderSelected(preferences)) {
                        stopFusedReceiverIfNeeded(getApplicationContext(), false);
                        EffortApplication.log("LocationCaptureService", "Stopped fused receivers (non-forecefully) because it is non-trackable time.");
                    } else {
                        stopGpsReceiverIfNeeded(getApplicationContext(), false);
                        stopNetworkReceiverIfNeeded(getApplicationContext(), false);
                        EffortApplication.log("LocationCaptureService", "Stopped both the receivers (non-forecefully) because it is non-trackable time.");
                    }
                    return;
                }
                formLocation.setTrackIntervalId(trackIntervalId);
            }

            long forId = intent.getLongExtra("for_id", 0);
            // A for_id of 0, or a missing extra, means the record is not linked to anything.
            if (forId != 0) {
                formLocation.setForId(forId);
            }

            // network info
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = telephonyManager.getCellLocation();
            // Only GSM cell locations are read, and values of -1, which mean unknown, are left
            // unset.
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                if (gsmCellLocation.getCid() != -1) {
                    formLocation.setCellId(gsmCellLocation.getCid());
                }
                if (gsmCellLocation.getLac() != -1) {
                    formLocation.setLac(gsmCellLocation.getLac());
                }
                // getPsc exists only from Gingerbread on, so older releases skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && gsmCellLocation.getPsc() != -1) {
                    formLocation.setPsc(gsmCellLocation.getPsc());
                }
            }

            // Network signal strength
            int signalStrength = ((EffortApplication) getApplication()).getSignalStrength();
            if (signalStrength != -1) {
                formLocation.setSignalStrength(AppUtils.convertSignalStrength(signalStrength));
            }

            // Network connection type
            int networkType = AppUtils.getNetworkType(getApplicationContext());
            if (networkType != -1) {
                formLocation.setNetworkType(networkType);
            }

            // Network operator
            String networkOperator = telephonyManager.getNetworkOperator();
            // The operator string is split into a three-digit country code and the rest. For
            // example, "310260" gives mcc 310 and mnc 260. Requiring more than three digits means
            // mnc is never parsed from an empty string.
            if (networkOperator != null && networkOperator.length() > 3 && TextUtils.isDigitsOnly(networkOperator)) {
                formLocation.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
                formLocation.setMnc(Integer.parseInt(networkOperator.substring(3)));
            }

            // mock locations
            formLocation.setMockLocationEnabled(AppUtils.isMockLocationEnabled(getApplicationContext()));
            formLocation.setMockLocationAppsPresent(AppUtils.hasMockLocationApps(getApplicationContext()));

            // location providers
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // The fused provider is treated as available whenever GPS or network is on.
            boolean fusedProviderEnabled = false;
            if (gpsProviderEnabled || networkProviderEnabled)
                fusedProviderEnabled = true;

            formLocation.setGpsProviderEnabled(gpsProviderEnabled);
            formLocation.setGpsProviderDisabled(!gpsProviderEnabled);
            formLocation.setNetworkProviderEnabled(networkProviderEnabled);
            formLocation.setNetworkProviderDisabled(!networkProviderEnabled);
            formLocation.setFusedProviderEnabled(fusedProviderEnabled);
            formLocation.setFusedProviderDisabled(!fusedProviderEnabled);

            // Computed before the overrides below, so it reflects the device's real provider state
            // and not the configured provider.
            formLocation.setAllProvidersDisabled((formLocation.getGpsProviderDisabled() && formLocation.getNetworkProviderDisabled()));

            // gps configured
            if (AppUtils.isGpsProviderSelected(preferences)) {
                formLocation.setNetworkProviderDisabled(true);
            }
            // cell configured
            if (AppUtils.isCellProviderSelected(preferences)) {
                formLocation.setGpsProviderDisabled(true);
            }

            int airplaneMode;
            // Up to Jelly Bean the setting is read from Settings.System; later releases read the
            // Settings.Global key.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                airplaneMode = android.provider.Settings.System.getInt(getApplicationContext().getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
            } else {
                airplaneMode = android.provider.Settings.System.getInt(getApplicationContext().getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0);
            }
            // Any value other than 1 is stored as 0.
            formLocation.setAirplaneMode(airplaneMode == 1 ? airplaneMode : 0);
            // This reads the provider setting as an int with default 3, while the cell-provider
            // branch above reads it as a string.
            formLocation.setLocationProvider(preferences.getInt("locationProvider", Integer.parseInt("3")));

            // The last cached fix is applied only when its provider is currently enabled. Without
            // the fused setting, the GPS fix is offered first and the network fix second.
            if (AppUtils.isFusedProviderSelected(preferences) || AppUtils.isFusedHighAccuracyProviderSelected(preferences)) {
                Location fusedLocation = AppUtils.getLastFusedLocation(preferences);
                if (fusedLocation != null && fusedProviderEnabled) {
                    AppUtils.applyLocation(formLocation, "fused", fusedLocation, true, false, getApplicationContext());
                }
            } else {
                Location gpsLocation = AppUtils.getLastGpsLocation(preferences);
                if (gpsLocation != null && gpsProviderEnabled) {
                    AppUtils.applyLocation(formLocation, "gps", gpsLocation, true, false, getApplicationContext());
                }

                Location networkLocation = AppUtils.getLastNetworkLocation(preferences);
                if (networkLocation != null && networkProviderEnabled) {
                    AppUtils.applyLocation(formLocation, "network", networkLocation, true, false, getApplicationContext());
                }
            }

            // Receivers for the provider family not in use are always stopped forcibly. Receivers
            // for the family in use are stopped only when the device has that provider off.
            if (AppUtils.isFusedProviderSelected(preferences) || AppUtils.isFusedHighAccuracyProviderSelected(preferences)) {
                stopGpsReceiverIfNeeded(getApplicationContext(), true);
                EffortApplication.log("LocationCaptureService", "Forcefully stopped gps receiver as fused provider is being used.");
                stopNetworkReceiverIfNeeded(getApplicationContext(), true);
                EffortApplication.log("LocationCaptureService", "Forcefully stopped network receiver as fused provider is being used.");
                if (!fusedProviderEnabled) {
                    stopFusedReceiverIfNeeded(getApplicationContext(), true);
                    EffortApplication.log("LocationCaptureService", "Forcefully stopped fused receiver as provider is off.");
                }
            } else {
                stopFusedReceiverIfNeeded(getApplicationContext(), true);
                EffortApplication.log("LocationCaptureService", "Forcefully stopped fused receiver as gps & cell provider is being used.");
                if (!gpsProviderEnabled) {
                    stopGpsReceiverIfNeeded(getApplicationContext(), true);
                    EffortApplication.log("LocationCaptureService", "Forcefully stopped gps receiver as provider is off.");
                }
                if (!networkProviderEnabled) {
                    stopNetworkReceiverIfNeeded(getApplicationContext(), true);
                    EffortApplication.log("LocationCaptureService", "Forcefully stopped network receiver as provider is off.");
                }
            }

            // Receivers start unless the record is final: a cached location applied above stays open,
            // and the fix given next replaces it. The broadcast below still goes out, so without any
            // fix the record is then sent without one.
            if (!Boolean.TRUE.equals(formLocation.isFinalized())) {
                if (AppUtils.isFusedProviderSelected(preferences) || AppUtils.isFusedHighAccuracyProviderSelected(preferences)) {
                    startFusedReceiver(getApplicationContext());
                    EffortApplication.log("LocationCaptureService", "Started fused receiver.");
                } else {
                    // GPS starts only if the device has it on and the setting is GPS or
                    // GPS-and-network; the network check below follows the same rule for cell or
                    // GPS-and-network.
                    if (gpsProviderEnabled && (AppUtils.isGpsAndNetworkProviderSelected(preferences) || AppUtils.isGpsProviderSelected(preferences))) {
                        startGpsReceiver(getApplicationContext());
                        EffortApplication.log("LocationCaptureService", "Started gps receiver.");
                    }
                    if (networkProviderEnabled && (AppUtils.isGpsAndNetworkProviderSelected(preferences) || AppUtils.isCellProviderSelected(preferences))) {
                        startNetworkReceiver(getApplicationContext());
                        EffortApplication.log("LocationCaptureService", "Started network receiver.");
                    }
                }
            }

            // Sent through LocalBroadcastManager, so only receivers inside this app's process get
            // the record. putExtra requires CheckInLocation to be Parcelable or Serializable.
            Intent purposeFormIntent = new Intent("in.dorsanex.effortplus.LOCATION_SAVE");
            purposeFormIntent.putExtra("formLocation",formLocation);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(purposeFormIntent);
        }
    }

    /**
     * Runs one capture off the main thread, because onStartCommand is called on the main thread
     * and performTrack does DAO and system-service work.
     */
    class TrackThread extends Thread {

        final Intent intent;
        /**
         * Set by onStartCommand before start() and passed to stopSelf so the service stops only
         * after its latest start request.
         */
        int startId;

        public TrackThread(Intent intent) {
            super("TrackServiceThread");
            this.intent = intent;
        }

        @Override
        public void run() {
            EffortApplication.log("LocationCaptureService", "In onHandleIntent.");
            try {
                // initHelpers must run before performTrack, which reads preferences and
                // locationsDao.
                initHelpers();
                performTrack(intent);
            } finally {
                // Because this is in finally, the stop request is made even when performTrack
                // returns early or throws. It only takes effect for the most recent start.
                EffortApplication.log("LocationCaptureService", "Calling stopSelf.");
                stopSelf(startId);
            }
        }
    }
}
