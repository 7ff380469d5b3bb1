package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import in.dorsanex.effortplus.dao.SettingsCache;

/**
 * The capture pass of background tracking, started by TrackAlarmReceiver on each track alarm: it
 * asks the selected providers for one fix. GpsTrackReceiver, NetworkTrackReceiver and
 * FusedTrackReceiver record the fixes as track locations.
 */
public class LocationCaptureService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(23, AppUtils.buildForegroundNotification(getApplicationContext(), "Capturing location"));
        }
        new Thread("LocationCaptureThread") {
            @Override
            public void run() {
                try {
                    capture(getApplicationContext());
                } catch (Throwable t) {
                    EffortApplication.logError("LocationCaptureService", "Capture failed: " + t);
                } finally {
                    stopSelf(startId);
                }
            }
        }.start();
        return START_NOT_STICKY;
    }

    private static void capture(Context context) {
        SettingsCache settings = SettingsCache.getInstance(context);
        settings.setString("trackStartedAtMillis", "" + System.currentTimeMillis());
        try {
            if (AppUtils.isFusedProviderSelected(settings) || AppUtils.isFusedHighAccuracyProviderSelected(settings)) {
                FusedTrackClientHandler.requestFix(context);
                return;
            }
            boolean both = AppUtils.isGpsAndNetworkProviderSelected(settings);
            if (both || AppUtils.isGpsProviderSelected(settings)) {
                requestFix(context, LocationManager.GPS_PROVIDER, gpsIntent(context));
            }
            if (both || AppUtils.isCellProviderSelected(settings)) {
                requestFix(context, LocationManager.NETWORK_PROVIDER, networkIntent(context));
            }
        } finally {
            settings.setString("trackStartedAtMillis", "");
        }
    }

    /** A fix younger than the track interval is recorded at once; otherwise one new fix is asked for. */
    private static void requestFix(Context context, String provider, PendingIntent receiver) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(provider)) {
            return;
        }
        try {
            Location last = lm.getLastKnownLocation(provider);
            long interval = SettingsCache.getInstance(context).getLong("trackFrequency", 10 * 60000L);
            if (last != null && System.currentTimeMillis() - last.getTime() < interval) {
                receiver.send(context, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, last));
            } else {
                lm.requestSingleUpdate(provider, receiver);
            }
        } catch (SecurityException | PendingIntent.CanceledException e) {
            EffortApplication.logError("LocationCaptureService", provider + " fix not requested: " + e);
        }
    }

    private static PendingIntent gpsIntent(Context context) {
        return PendingIntent.getBroadcast(context, 1, new Intent(context, GpsTrackReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent networkIntent(Context context) {
        return PendingIntent.getBroadcast(context, 2, new Intent(context, NetworkTrackReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Ends every pending track fix request. */
    public static void stopReceivers(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(gpsIntent(context));
        lm.removeUpdates(networkIntent(context));
        FusedTrackClientHandler.stop(context);
    }
}
