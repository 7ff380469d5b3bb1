/*
 * Uploads pending tracked locations to the server, by SMS, or both, depending on the "trackBy"
 * setting, and runs as queued background work. onHandleWork checks permissions, queues the SMS
 * sender, throttles automatic runs by the time since the last cloud upload, and then repeats
 * trySync while SMS-marked locations remain dirty. trySync picks the channel, and uploadTracks
 * posts one JSON batch. On a valid reply, onTracksUploaded clears dirty flags, copies finalized
 * locations into travel history and deletes them. The "lastUpdateToCloud" and
 * "lastUpdateAtSmsSent" timestamps in SettingsCache are shared by the throttle and the SMS
 * fallback.
 */
package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TravelHistoryDao;
import in.dorsanex.effortplus.model.CheckInLocation;
import in.dorsanex.effortplus.model.LocationPoint;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SendTracksService extends JobIntentService {
    /**
     * Process-wide switch that onHandleWork reads after queuing the SMS sender but before any
     * sync; false skips all track work.
     */
    public static boolean enabled = true;
    private LocationsDao trackStore;
    private TravelHistoryDao travelHistoryDao;
    private SettingsCache prefs;
    /**
     * Set from the "manualSync" extra at the start of each work item and read later by
     * onTracksUploaded to decide whether to send the "SyncTracks" broadcast.
     */
    private boolean manualSync;

    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");

    /**
     * JobIntentService expects one job id per service class, so every enqueue uses 1001.
     */
    static void start(Context context, Intent intent) {
        enqueueWork(context, SendTracksService.class, 1001, intent);
    }

    /**
     * Builds the SMS text from the location and employee id, and attaches a sent-PendingIntent
     * aimed at SmsSentReceiver.
     */
    private void sendTrackSms(CheckInLocation l) {
        String messageBody = l.toSmsMessage(prefs.getString("employeeId"));

        // receiver tracks delivery of the sms
        final Intent intent = new Intent(getApplicationContext(), SmsSentReceiver.class);
        // Intents that differ only in extras match as the same PendingIntent, so this per-location
        // data URI keeps each location's pending intent distinct even though request code 0 is
        // reused.
        intent.setData(Uri.parse("content://in.dorsanex.effort.sms_sent/" + l.getId()));
        intent.putExtra("locationDto", l);
        final PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        String smsc = prefs.getString("smsc");
        // With no SMS center number configured nothing is sent, yet the send timestamp below is
        // still recorded.
        if (!TextUtils.isEmpty(smsc)) {
            AppUtils.sendSms(smsc, messageBody, sentPI);
        }

        prefs.setString("lastUpdateAtSmsSent", DateUtils2.now());
    }

    /**
     * Returns true only when the chosen channel succeeded, and onHandleWork stops its loop on
     * false. An employee id is required, and a null pending list counts as failure, while an empty
     * list still goes to the chosen channel.
     */
    private boolean trySync() {
        if (TextUtils.isEmpty(prefs.getString("employeeId"))) return false;

        List<CheckInLocation> locations = trackStore.getPendingUploadLocations();
        if (locations == null) return false;

        // Mode 1, the default, uploads to the cloud. Mode 2 sends every pending location by SMS
        // and always reports success. Mode 3 tries the cloud and falls back to one SMS. Any other
        // value fails.
        switch (prefs.getInt("trackBy", 1)) {
            case 1: {
                return uploadTracks(locations);
            }
            case 2:
                sendTrackSmsBatch(locations);
                return true;
            case 3: {
                boolean cloudSucceeded = uploadTracks(locations);
                boolean canUseSms = AppUtils.isSmsAvailable(getApplicationContext());
                if (!cloudSucceeded && canUseSms) {
                    // Combines the last SMS time and the last cloud time into one millisecond
                    // value; a result of 0 disables the fallback.
                    long lastSmsSentElapsedSinceLastCloudSync = DateUtils2.latestMillis(prefs.getString("lastUpdateAtSmsSent"), prefs.getString("lastUpdateToCloud"));
                    long elapsedSinceLastCloudSync = System.currentTimeMillis() - lastSmsSentElapsedSinceLastCloudSync;
                    // The default interval is 12*60*1000 = 720000 ms, which is twelve minutes.
                    // Example: a value 15 minutes old gives 900000 >= 720000, so the latest
                    // location goes by SMS; one 5 minutes old gives 300000, and nothing is sent.
                    long sendSmsAfter = prefs.getLong("smsTrackFreq", 12 * 60 * 1000);
                    if (lastSmsSentElapsedSinceLastCloudSync != 0 && elapsedSinceLastCloudSync >= sendSmsAfter) {
                        sendLatestTrackSms();
                    }
                    // A cloud failure is still reported even when an SMS went out, so the
                    // locations stay pending.
                    return false;
                }
                return cloudSucceeded;
            }
            default:
                return false;
        }
    }

    /**
     * Posts all given locations as one JSON object holding "tracks", "code" and "effortToken". It
     * returns true only for HTTP 200 with a JSON object reply that contains "updateAfter". Any
     * failure, including a caught Throwable, returns false and leaves the locations dirty.
     */
    private boolean uploadTracks(List<CheckInLocation> locations) {
        try {
            String uri = buildTrackUrl();
            ApiResponseStore resStore = ApiResponseStore.getInstance(getApplicationContext());
            okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());

            JSONArray trackArray = new JSONArray();
            for (CheckInLocation location : locations) {
                JSONObject jsonLocation = location.toJson(getApplicationContext(), 1, null);
                trackArray.put(jsonLocation);
            }

            JSONObject requestObject = new JSONObject();
            String code = prefs.getString("code");
            // A JSONException here is swallowed, so the request still goes out with whichever keys
            // were added.
            try {
                requestObject.put("tracks", trackArray);
                requestObject.put("code", code);
                requestObject.put("effortToken", prefs.getString("effortToken"));
            } catch (JSONException e) {

            }
            String requestJson = requestObject.toString();

            // The request text and the resolved URL are stored in ApiResponseStore, and resolveUrl
            // also receives the body.
            resStore.saveResponse("tracks_request_json", requestJson);
            uri = AppUtils.resolveUrl(uri, requestJson);
            resStore.saveResponse("tracks_url", uri);
            okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, requestJson);
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .post(requestBody).url(uri)
                    .header("Accept-Encoding", "identity")
                    .build();
            okhttp3.Response response = httpClient.newCall(request).execute();
            // The body is read before the status is checked; non-200 replies fall through to the
            // false return.
            String responseJson = response.body().string();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                resStore.saveResponse("tracks_response_json", responseJson);
                Object responseObj = new JSONTokener(responseJson).nextValue();
                if (!(responseObj instanceof JSONObject)) {
                    return false;
                }
                JSONObject responseObject = (JSONObject) responseObj;
                // Without "updateAfter" the reply counts as a failure: nothing is marked uploaded
                // and the cloud timestamp stays unchanged.
                if (!responseObject.has("updateAfter")) {
                    return false;
                }
                String oldUpdateAfter = prefs.getString("trackFrequency");
                String updateAfter = responseObject.getString("updateAfter");
                // A new upload frequency from the server is stored, and the tracking alarm is
                // restarted so it takes effect.
                if (!TextUtils.equals(updateAfter, oldUpdateAfter)) {
                    prefs.setString("trackFrequency", updateAfter);
                    EffortApplication.restartTrackAlarm();
                }

                onTracksUploaded(locations);
                // This timestamp feeds the throttle in onHandleWork and the SMS fallback in
                // trySync.
                prefs.setString("lastUpdateToCloud", DateUtils2.now());
                return true;
            }

        } catch (MalformedURLException e) {

        } catch (IOException e) {

        } catch (JSONException e) {

        } catch (Throwable t) {
            EffortApplication.log("SendTracksService", "Caught throwable: " + t.toString());
        }
        return false;
    }

    private void sendLatestTrackSms() {
        // The location is flagged as sent via SMS before sending, so that flag travels in the
        // intent extra to SmsSentReceiver.
        CheckInLocation location = trackStore.getLatestDirtyPurpose1Location();
        location.setSentViaSms(true);
        sendTrackSms(location);
    }

    private void sendTrackSmsBatch(List<CheckInLocation> locations) {
        for (CheckInLocation location : locations) {
            // Each location is marked as SMS-processed before its message is sent.
            trackStore.setSmsProcessState(location.getId(), true);
            sendTrackSms(location);
        }
    }


    /**
     * Builds base URL + "service/track/<employeeId>" and adds auth parameters. "syncTime" is
     * appended in server format only when "remoteSyncTime" is set.
     */
    private String buildTrackUrl() {
        String syncTime = prefs.getString("remoteSyncTime");
        String syncTimeUTC = null;
        if (!TextUtils.isEmpty(syncTime)) {
            syncTimeUTC = DateFormatter.toServerFormat(syncTime);
        }

        Uri.Builder builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        builder.appendEncodedPath("service/track/" + prefs.getString("employeeId"));
        AppUtils.addAuthParams(getApplicationContext(), builder, false);
        if (syncTimeUTC != null) {
            builder.appendQueryParameter("syncTime", syncTimeUTC);
        }
        return builder.build().toString();
    }


    /**
     * Order matters here. Synced locations are copied into the travel history before
     * deleteFinalizedNonDirtyLocations removes them; reversing the two would lose them.
     */
    private void onTracksUploaded(List<CheckInLocation> locations) {
        Long locationId;
        for (CheckInLocation location : locations) {
            locationId = location.getId();
            // Clears the dirty flag on exactly the uploaded locations, which lets the finalized
            // ones among them be picked up below.
            trackStore.setDirtyById(locationId, false);
        }

        List<CheckInLocation> otherLocationList = (ArrayList) trackStore.getFinalizedNonDirtyLocations();
        if (otherLocationList != null && otherLocationList.size() > 0) {
            for (CheckInLocation loc : otherLocationList) {
                LocationPoint point = new LocationPoint();
                point.copyFrom(loc);
                travelHistoryDao.saveLocation(point);
            }
        }

        trackStore.deleteFinalizedNonDirtyLocations();

        // Only user-started syncs notify listeners, through a local "SyncTracks" broadcast.
        if (manualSync) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("SyncTracks"));
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Without the required permissions nothing runs, not even the SMS queue.
        if (!AppUtils.hasPermissions(EffortProvider.REQUIRED_PERMISSIONS, getApplicationContext())) return;

        manualSync = intent.getBooleanExtra("manualSync", false);

        // The background SMS sender is queued on every permitted run, even when tracking is
        // disabled.
        Intent sendSmsIntent = new Intent(getApplicationContext(), BackgroundSmsSendService.class);
        BackgroundSmsSendService.enqueueSend(getApplicationContext(), sendSmsIntent);
        if (!SendTracksService.enabled) {
            return;
        }

        prefs = SettingsCache.getInstance(getApplicationContext());
        trackStore = LocationsDao.getInstance(getApplicationContext());
        travelHistoryDao = TravelHistoryDao.getInstance(getApplicationContext());

        if (!manualSync) {
            // throttle uploads to the configured frequency unless some locations must go out now
            Date lastUpdate = prefs.getDate("lastUpdateToCloud", null);
            Date now = new Date();
            // A stored time in the future, for instance after a clock change, is discarded.
            // Elapsed time then counts from epoch, so the throttle does not block.
            if (lastUpdate != null && now.before(lastUpdate)) {
                lastUpdate = null;
            }
            // Milliseconds since the last cloud upload, or since epoch when none is stored.
            long elapsedRealtimeSeconds = System.currentTimeMillis() - (lastUpdate == null ? 0 : lastUpdate.getTime());
            boolean lowBatteryMode = prefs.getBoolean("lowBatteryMode", false);
            // The limits are 3600000 ms (one hour) in low battery mode and 600000 ms (ten minutes)
            // otherwise. Example: an upload 4 minutes ago in normal mode gives 240000 < 600000, so
            // the run ends unless dirty purpose-16 locations exist.
            if (lowBatteryMode ? elapsedRealtimeSeconds < prefs.getLong("trackLowBatteryUploadFrequency", 60 * 60 * 1000) :
                    elapsedRealtimeSeconds < prefs.getLong("trackUploadFrequency", 10 * 60 * 1000)) {

                if (!trackStore.hasDirtyPurpose16Locations()) {
                    return;
                }
            }
        }

        Long employeeId = prefs.getLongOrNull("employeeId");
        String syncTime = prefs.getString("remoteSyncTime");
        boolean stopTracksCapturing = prefs.getBoolean("stopTracksCapturing", false);
        // Syncing needs both an employee id and a remote sync time, and "stopTracksCapturing"
        // suppresses it entirely.
        if (employeeId != null && !TextUtils.isEmpty(syncTime)) {
            if (stopTracksCapturing) {
                return;
            }

            boolean successful;
            // Repeats while SMS-marked locations are still dirty. A failed trySync ends the work;
            // a thrown error is logged and the condition is checked again.
            do {
                try {
                    // Timed-out locations are finalized before each attempt so that
                    // onTracksUploaded can move them to travel history.
                    trackStore.finalizeTimedOutLocationsNow();
                    successful = trySync();
                    if (!successful) {
                        return;
                    }
                } catch (Throwable exp) {
                    EffortApplication.log("SendTracksService", "Caught throwable in doWork: " + exp.toString());
                }
            } while (trackStore.hasDirtySmsLocations());
        }
    }
}
