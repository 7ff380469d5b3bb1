/*
 * Handles system date and time change broadcasts. Work goes ahead only when the provider URI in
 * use is accessible and automatic time is off. It then saves a device event, type 7 for a date
 * change or type 8 for a time change, and starts a background task. That task requests the
 * server's current time, stores the request URL and raw response in ApiResponseStore, and saves
 * the parsed time through SettingsCache and AppUtils.updateServerTime. Network, JSON and date
 * parse exceptions are caught, and the task then ends without updating anything.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.DeviceEventStore;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.DeviceEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DateChangedReceiver extends BroadcastReceiver {

    Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The secondary provider URI is checked when the new provider is enabled and the primary
        // one otherwise; if that provider is not accessible, the broadcast is ignored.
        boolean isActive = AppUtils.isNewProviderEnabled() ?
                AppUtils.isUriAccessible(EffortProvider.SECONDARY_URI, context) :
                AppUtils.isUriAccessible(EffortProvider.PRIMARY_URI, context);
        if (!isActive)
            return;

        int autoTime;
        // AUTO_TIME lives in Settings.Global from API 17 and in Settings.System before that; a
        // missing setting reads as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        else
            autoTime = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0);

        // only react when the user sets date and time manually
        if (autoTime != 0)
            return;

        DeviceEvent e = new DeviceEvent();

        // Any other action saves no event but still reaches the server time request below.
        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
            e.setEventType(7);
            DeviceEventStore.getInstance(context).saveEvent(e);
        } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            e.setEventType(8);
            DeviceEventStore.getInstance(context).saveEvent(e);
        }

        new ServerTimeTask(context).execute();
    }

    private class ServerTimeTask extends AsyncTask<String, Void, Long> {

        /**
         * Stored at construction because doInBackground runs on a worker thread and needs it for
         * every store and the HTTP client.
         */
        Context context;

        public ServerTimeTask(Context context) {
            this.context = context;
        }

        private String buildServerTimeUrl(Context context) {
            Uri.Builder builder = Uri.parse(context.getString(R.string.server_base_url)).buildUpon();
            // appendEncodedPath adds the path segments as written, without encoding them again,
            // after whatever path the base URL already has.
            builder.appendEncodedPath("service/getServerCurrentTime");
            return builder.build().toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            SettingsCache settingsCache = SettingsCache.getInstance(context);
            try {

                String serverTimeUrl = buildServerTimeUrl(context);
                if (serverTimeUrl == null)
                    return null;
                ApiResponseStore apiResponseStore = ApiResponseStore.getInstance(context);
                apiResponseStore.saveResponse("fetch_server_current_time_url", serverTimeUrl);
                // A synchronous OkHttp call, which is allowed here because doInBackground runs off
                // the main thread; the whole body is read into a string.
                String responseJson = AppUtils.getHttpClient(context).newCall(new okhttp3.Request.Builder().url(serverTimeUrl).build()).execute().body().string();
                apiResponseStore.saveResponse("fetch_server_current_time_response_json", responseJson);
                // nextValue lets a response that is not a JSON object, such as an array or a bare
                // string, be detected and ignored rather than fail on the cast.
                Object object = new JSONTokener(responseJson).nextValue();
                if (!(object instanceof JSONObject)) {
                    return null;
                }

                JSONObject response = (JSONObject) object;
                String serverTime = AppUtils.getString(response,
                        "serverCurrentTime");
                // When the field yields empty text, the stored server time is left as it was.
                if (!TextUtils.isEmpty(serverTime)) {
                    Date serverDate = DateFormatter.parseDate(serverTime);
                    // The parsed date is formatted again with DateUtils2 before caching, so the
                    // stored text need not match the server's format.
                    settingsCache.setString("serverCurrentTime",
                            DateUtils2.formatDate(serverDate));
                    AppUtils.updateServerTime(settingsCache,
                            serverDate, context);
                }
            } catch (MalformedURLException e) {

            } catch (IOException e) {
            } catch (JSONException e) {
            }catch (ParseException e) {
            }

            // The task always returns null, and onPostExecute does nothing with the result.
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
        }

    }

}
