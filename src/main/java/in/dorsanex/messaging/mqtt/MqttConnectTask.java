/*
 * Runs connection and data sync off the main thread, but only when the device has a network and
 * the user is logged in. The connectMqtt flag chooses whether the MQTT client is connected before
 * syncing. Any error in either step is logged, and the task still returns 0.
 */
package in.dorsanex.messaging.mqtt;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;

public class  MqttConnectTask  extends AsyncTask {
    public static String TAG = "MqttConnectAsyncTask";
    boolean connectMqtt;
    Context context;

    public MqttConnectTask(Context context,boolean connectMqtt) {
        this.context=context;
        this.connectMqtt=connectMqtt;
    }

    protected Long runConnect(String... postBodies) {
        if (AppUtils.isNetworkAvailable(context)) {
            if (AppUtils.isLoggedIn(context) ) {
                try {
                    // Records isSyncing as it stood before this task might start a sync.
                    AppUtils.lastSyncing = AppUtils.isSyncing ;
                    if(connectMqtt)
                    MqttManager.getInstance(context).connect();
                    if (!AppUtils.isSyncing)
                        AppUtils.syncData(context);

                } catch (Throwable e) {
                    Log.e(TAG, "MQTT connect or data sync failed", e);
                }
         }
        }
        return 0L;
    }

    protected void handleResult(Long result) {
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runConnect();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Long) result);
    }
}
