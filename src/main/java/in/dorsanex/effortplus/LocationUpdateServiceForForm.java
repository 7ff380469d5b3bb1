/*
 * Writes location fixes, which arrive as enqueued work intents, onto stored check-in locations
 * that are still waiting for coordinates. onHandleWork first refreshes a location-failure
 * notification. Then, if both the activity and custom-entity column checks pass, it reads the
 * "location" extra, filters out fixes that arrive too close to the first pending record, and
 * routes the fix to the fused, gps or network updater by its provider name. Each updater loads
 * that provider's pending rows, applies the fix and sets each row's finalized flag from the
 * location stamp check. When the query returns null, it asks LocationCaptureServiceForForm to stop
 * that provider's receiver unless the keepListeningForGpsUpdates setting holds it open. After
 * updating, the service posts saves to the main thread, sends local broadcasts and starts
 * SendTracksService, while the static lastLocationTime carries a held fix time from one work item
 * to the next.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * As a JobIntentService, onHandleWork runs on a background thread once per enqueued intent, and
 * the DAO and settings fields are reassigned at the start of every call.
 */
public class LocationUpdateServiceForForm extends JobIntentService {

    private static final String TAG = "LocationUpdateService";

    private LocationsDao locationRepository;
    private SettingsCache preferences;
    private FormDao formDao;
    /**
     * Time in milliseconds of a fix held back by the ten-second filter, or 0 when none is held;
     * being static, it persists across work items and service instances in the same process.
     */
    public static long lastLocationTime;
    private int locationProviderType;
    private LocationManager locationManager;
    /**
     * Refreshed from the DAO on each run in which a provider is enabled, and used only for the
     * notification threshold.
     */
    private int locationFailureCount = 0;

    /**
     * JobIntentService requires every enqueueWork call for this class to use this same job id.
     */
    static final int JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueLocationWork(Context context, Intent work) {
        enqueueWork(context, LocationUpdateServiceForForm.class, JOB_ID, work);
    }

    /**
     * Loads the fused rows still unfinalized for the fix's formatted time, copies the fix into
     * each one and saves it. A null result means nothing is pending, so the fused receiver may be
     * stopped and null is returned. An empty list is returned as is without stopping anything, and
     * the caller then skips its broadcasts. The finalized argument is the stamp check result, so a
     * failed check still writes coordinates but leaves the rows unfinalized.
     */
    private List<CheckInLocation> updateFusedLocations(Location location, boolean finalized) {

        List<CheckInLocation> toBeUpdatedLocations = locationRepository
                .getUnfinalizedFusedLocations(DateUtils2.formatDate(location.getTime()));

        if (toBeUpdatedLocations == null) {
            EffortApplication.log(TAG, "No unfinalized fused locations.");
            stopFusedReceiverIfDone();
            return toBeUpdatedLocations;
        }

        for (int i = 0; i < toBeUpdatedLocations.size(); i++) {

            CheckInLocation toBeUpdatedLocation = toBeUpdatedLocations
                    .get(i);

            EffortApplication.log(TAG,
                    "Updating location " + toBeUpdatedLocation.getId()
                            + " with received fused location.");

            // All three updaters pass false and true here; only the provider label differs between
            // them.
            AppUtils.applyLocation(toBeUpdatedLocation,
                    "fused", location, false, true, getApplicationContext());

            toBeUpdatedLocation.setFinalized(finalized);

            // Only this updater saves inside its loop; onHandleWork also posts a second save of
            // each returned row to the main thread.
            locationRepository.saveLocation(toBeUpdatedLocation);

            EffortApplication.log(TAG, "Saved fused location: "
                    + toBeUpdatedLocation.toString());
        }

        return toBeUpdatedLocations;
    }

    /**
     * All three stop helpers read the same keepListeningForGpsUpdates setting, so turning it on
     * keeps every receiver running; the false default lets this receiver stop.
     */
    private void stopFusedReceiverIfDone() {

        if (!preferences.getBoolean("keepListeningForGpsUpdates",
                false)) {

            EffortApplication.log(TAG, "Forcefully stopped fused receiver "
                    + "(no more locations to be updated).");

            LocationCaptureServiceForForm.stopFusedReceiverIfNeeded(getApplicationContext(), true);

        } else {
            EffortApplication.log(TAG,
                    "Not stopping fused receiver " + "because of keepListeningForGpsUpdates flag");
        }
    }

    /**
     * Follows the same flow as the fused updater but uses getUnfinalizedLocations and the "gps"
     * label. Rows are changed in memory here and written later by the main-thread saves that
     * onHandleWork posts for the returned list.
     */
    private List<CheckInLocation> updateGpsLocations(Location location, boolean finalized) {

        List<CheckInLocation> toBeUpdatedLocations = locationRepository
                .getUnfinalizedLocations(DateUtils2.formatDate(location.getTime()));

        if (toBeUpdatedLocations == null) {
            EffortApplication.log(TAG, "No unfinalized gps locations.");
            stopGpsReceiverIfDone();
            return toBeUpdatedLocations;
        }

        for (int i = 0; i < toBeUpdatedLocations.size(); i++) {

            CheckInLocation toBeUpdatedLocation = toBeUpdatedLocations
                    .get(i);

            EffortApplication.log(TAG,
                    "Updating location " + toBeUpdatedLocation.getId()
                            + " with received gps location.");

            AppUtils.applyLocation(toBeUpdatedLocation,
                    "gps", location, false, true, getApplicationContext());

            toBeUpdatedLocation.setFinalized(finalized);

            EffortApplication.log(TAG, "Saved gps location: "
                    + toBeUpdatedLocation.toString());
        }

        return toBeUpdatedLocations;
    }

    /**
     * Mirrors stopFusedReceiverIfDone for the gps receiver.
     */
    private void stopGpsReceiverIfDone() {

        if (!preferences.getBoolean("keepListeningForGpsUpdates",
                false)) {

            EffortApplication.log(TAG, "Forcefully stopped gps receiver "
                    + "(no more locations to be updated).");

            LocationCaptureServiceForForm.stopGpsReceiverIfNeeded(getApplicationContext(), true);

        } else {
            EffortApplication.log(TAG,
                    "Not stopping gps receiver " + "because of keepListeningForGpsUpdates flag");
        }
    }

    /**
     * Network counterpart of updateGpsLocations using getUnfinalizedNetworkLocations; its rows are
     * likewise persisted only by the saves posted from onHandleWork.
     */
    private List<CheckInLocation> updateNetworkLocations(Location location, boolean finalized) {

        List<CheckInLocation> toBeUpdatedLocations = locationRepository
                .getUnfinalizedNetworkLocations(DateUtils2.formatDate(location.getTime()));

        if (toBeUpdatedLocations == null) {
            EffortApplication.log(TAG, "No unfinalized network locations.");
            stopNetworkReceiverIfDone();
            return toBeUpdatedLocations;
        }

        for (int i = 0; i < toBeUpdatedLocations.size(); i++) {

            CheckInLocation toBeUpdatedLocation = toBeUpdatedLocations
                    .get(i);

            EffortApplication.log(TAG,
                    "Updating location " + toBeUpdatedLocation.getId()
                            + " with received network location.");

            AppUtils.applyLocation(toBeUpdatedLocation,
                    "network", location, false, true, getApplicationContext());

            toBeUpdatedLocation.setFinalized(finalized);

            EffortApplication.log(TAG, "Saved network location: "
                    + toBeUpdatedLocation.toString());
        }

        return toBeUpdatedLocations;
    }

    private void stopNetworkReceiverIfDone() {

        if (!preferences.getBoolean("keepListeningForGpsUpdates",
                false)) {

            EffortApplication.log(TAG, "Forcefully stopped network receiver "
                    + "(no more locations to be updated).");

            LocationCaptureServiceForForm.stopNetworkReceiverIfNeeded(getApplicationContext(), true);

        } else {
            EffortApplication.log(TAG,
                    "Not stopping network receiver " + "because of keepListeningForGpsUpdates flag");
        }
    }

    /**
     * The DAO and settings fields must be assigned before any helper runs, because the updaters
     * and stop helpers read them.
     */
    @Override
    protected void onHandleWork(Intent intent) {


        // Both column checks run first and gate all of the location handling below; the
        // notification refresh still runs when either check fails.
        boolean getOutfromHereActivityColumns = AppUtils.checkColumns(EffortProvider.CompletedActivityColumns, getApplicationContext());

        boolean getOutfromHereCustomEntityColumns = AppUtils.checkColumns(EffortProvider.CustomEntityColumns, getApplicationContext());


        locationRepository = LocationsDao.getInstance(getApplicationContext());
        preferences = SettingsCache.getInstance(getApplicationContext());
        formDao = FormDao.getInstance(getApplicationContext());

        // The stored provider setting must parse as an integer, with "3" passed as the fallback to
        // getString; the result is handed to the failure-count query.
        locationProviderType = Integer.parseInt(preferences.getString("locationProvider", "3"));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGpsLocationProviderAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkLocationProviderAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both the gps and network providers disabled, the notification is neither shown nor
        // cancelled, so it keeps whatever state it had before.
        if (isGpsLocationProviderAvailable || isNetworkLocationProviderAvailable) {
            locationFailureCount = locationRepository.countRecentLocationsMissingFix(locationProviderType);

            // From 3 recorded failures on, the user gets the troubleshooting notice; fewer clear
            // it.
            if (locationFailureCount >= 3) {
                String message = getApplicationContext().getResources().getString(R.string.app_name) +
                        " App couldn't capture the " +
                        "device location. Please follow the basic steps.\n" +
                        "1. Check if the location is getting captured in another app, like Google Maps. \n" +
                        "2. Turn off location services and turn it on\n"
                        + "3. Turn off location services and turn it on from outdoors\n"
                        + "4. Restart the device";
                AppUtils.showLocationCaptureFailedNotification(getApplicationContext(), message);
            } else {
                AppUtils.cancelLocationCaptureFailedNotification(getApplicationContext());
            }
        }

        if (getOutfromHereActivityColumns && getOutfromHereCustomEntityColumns) {

            if (intent != null && intent.hasExtra("location")) {

                Location location = (Location) intent
                        .getParcelableExtra("location");

                if (location == null) {
                    EffortApplication.log(TAG, "Location is null.");
                    return;
                }

                // Only the first pending row is fetched: its creation time drives the ten-second
                // filter, and its absence means there is nothing to update.
                CheckInLocation lastLocation = locationRepository.getFirstUnfinalizedLocation();

                // store last received gps location time
                if ("gps".equals(location.getProvider())) {

                    try {
                        // Recorded before the pending-row check, so gps fix times are stored even
                        // when no row is waiting; a JSONException from the helper is ignored and
                        // processing continues.
                        AppUtils.setLatestGpsLocationTimestamp(preferences, new Date(
                                location.getTime()), getApplicationContext());
                    } catch (JSONException e) {
                    }

                }

                /* Location time incorrect check */

                // location stamp check
                boolean bLocStampStatus = AppUtils.checkLocationStamp(preferences,
                        location.getProvider());

                // With no pending row, only the receiver for the fix's own provider is considered
                // for stopping; a fix with any other provider name simply returns.
                if (lastLocation == null) {

                    if ("fused".equals(location.getProvider())) {
                        stopFusedReceiverIfDone();
                    } else if ("gps".equals(location.getProvider())) {
                        stopGpsReceiverIfDone();
                    } else if ("network".equals(location.getProvider())) {
                        stopNetworkReceiverIfDone();
                    }

                    return;
                }

                Date lastLocationLocationTime = lastLocation.getLocalCreationTime();
                // Ignore locations that arrive within 10 seconds of the last stored location.
                if (lastLocationLocationTime.getTime() <= System.currentTimeMillis() && location.getTime() - lastLocationLocationTime.getTime() < 10000) {
                    // The filter applies only when the row's creation time is not in the future.
                    // For example, with the row created at 1,000,000 ms and lastLocationTime 0, a
                    // fix at 1,005,000 is held by storing its time and returning. A later fix at
                    // 1,008,000 then returns because it is within 10,000 of the held time. A fix
                    // timed before the row also falls inside the window, because the difference is
                    // negative.
                    EffortApplication.log(TAG, "Returning from this, Not updating");
                    if (lastLocationTime > 0 && location.getTime() - lastLocationTime < 10000) {
                        return;
                    }
                    if (lastLocationTime == 0) {
                        lastLocationTime = location.getTime();
                        return;
                    }
                }
                // Reaching here clears any held fix time, so the next fix inside a window starts a
                // new hold.
                lastLocationTime = 0;

                AppUtils.updateLastKnownLocation(location,
                        getApplicationContext());

                String nearByCustLat = preferences.getString("nearbyLatitude");
                String nearByCustLong = preferences.getString("nearbyLongitude");
                // When the nearByCustomer setting is on, the fix is compared with the stored
                // nearby coordinates, which are passed through as read.
                boolean isCheckInIn5Mtr = preferences.getBoolean("nearByCustomer", false);
                if (isCheckInIn5Mtr) {
                    AppUtils.checkNearbyCustomer(getApplicationContext(),
                            nearByCustLat, nearByCustLong, location.getLatitude(), location.getLongitude());
                }

                // Stays null for any provider name other than fused, gps or network, which skips
                // the saves, the LOCATION_FINALIZED broadcast and the SendTracksService start
                // below.
                List<CheckInLocation> toBeUpdatedLocations = null;

                if ("fused".equals(location.getProvider())) {
                    toBeUpdatedLocations = updateFusedLocations(location,
                            bLocStampStatus

                    );
                } else if ("gps".equals(location.getProvider())) {
                    toBeUpdatedLocations = updateGpsLocations(location,
                            bLocStampStatus

                    );
                } else if ("network".equals(location.getProvider())) {
                    toBeUpdatedLocations = updateNetworkLocations(
                            location,
                            bLocStampStatus

                    );
                }

                if (toBeUpdatedLocations != null) {
                    for (final CheckInLocation checkInLocation : toBeUpdatedLocations) {


                        // Each save is posted separately to the main looper, so the saves run in
                        // list order and may run after onHandleWork has returned; for fused rows
                        // this is a second save of a row already saved.
                        new Handler(getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                locationRepository
                                        .saveLocation(checkInLocation);


                            }
                        });

                    }
                }

                // This broadcast carries the fix coordinates and is sent whether or not any row
                // was updated.
                if (locationRepository.hasPurpose17Locations()) {
                    Intent broadcastIntent = new Intent(
                            "in.dorsanex.effortplus.FETCH_NEARBY_MANNUAL_DONE");
                    broadcastIntent.putExtra("latitude",
                            location.getLatitude());
                    broadcastIntent.putExtra("longitude",
                            location.getLongitude());
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(broadcastIntent);
                }

                // Only a non-empty update list leads to the LOCATION_FINALIZED broadcast and the
                // SendTracksService start; the broadcast goes out even when the stamp check left
                // the rows unfinalized.
                if (toBeUpdatedLocations != null
                        && toBeUpdatedLocations.size() > 0) {

                    // if there is a session in which locations were used,
                    // broadcast LOCATION_FINALIZED

                    if (formDao.hasOpenSession()) {

                        Intent broadcastIntent = new Intent(
                                "in.dorsanex.effortplus.LOCATION_FINALIZED");

                        LocalBroadcastManager.getInstance(
                                getApplicationContext())
                                .sendBroadcast(broadcastIntent);

                    } else if (preferences.getBoolean(
                            "locationWaitProgressOpenInForm", false) == true) {

                        // The same broadcast is sent when no session is open but the
                        // locationWaitProgressOpenInForm setting is on.
                        Intent broadcastIntent = new Intent(
                                "in.dorsanex.effortplus.LOCATION_FINALIZED");

                        LocalBroadcastManager.getInstance(
                                getApplicationContext())
                                .sendBroadcast(broadcastIntent);
                    }
                    Intent stopIntent = new Intent(LocationUpdateServiceForForm.this,
                            SendTracksService.class);
                    // Started whenever rows were updated, whichever broadcast branch ran,
                    // including neither.
                    SendTracksService.start(getApplicationContext(), stopIntent);
                }

                // This branch only writes a log entry.
                if (locationRepository.hasDirtyLocationsForIds()) {

                    EffortApplication.log("sync_log: ",
                            "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
                }

            } else {
                // Reached when the intent is null or has no "location" extra; nothing is updated.
                EffortApplication.log(TAG, "Location missing.");
            }
        }
    }
}
