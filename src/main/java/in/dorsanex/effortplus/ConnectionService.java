/*
 * Runs as a JobIntentService job that checks the MQTT connection and restores it when needed. Work
 * goes ahead only when tracking and auto sync are both enabled and an employeeId is stored. When
 * connected, the stored ping send and receive times decide between a full reconnect and a
 * keep-alive followed by MqttConnectTask; when not connected, it reconnects directly. Any
 * Throwable is logged, so a failed run does not end the job with an exception.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import in.dorsanex.messaging.mqtt.MqttConnectTask;
import in.dorsanex.messaging.mqtt.MqttManager;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsCache;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public class ConnectionService extends JobIntentService {

    /** One run of the chat connection watchdog: reconnect, or ping and publish what is unsent. */
    public static void enqueueWork(Context context) {
        // Job id 1004 identifies this service's work queue; JobIntentService expects one id per
        // service class.
        enqueueWork(context, ConnectionService.class, 1004, new Intent(context, ConnectionService.class));
    }

    /**
     * Enqueues work for LocationUpdateServiceForForm, not this class, under that class's one job id.
     */
    static void enqueueLocationUpdate(Context context, Intent work) {
        LocationUpdateServiceForForm.enqueueLocationWork(context, work);

    }



    @Override
    protected void onHandleWork(Intent intent) {
        try {
            if (AppUtils.isTrackingEnabled(getApplicationContext())) {
                if (!AppUtils.isAutoSyncEnabled(getApplicationContext())) {
                    return;
                }
            } else {
                return;
            }
            SettingsCache preferences = SettingsCache.getInstance(getApplicationContext());
            String employeeId  = preferences.getString("employeeId");
            if (TextUtils.isEmpty(employeeId)) {
                return;
            }
            MqttManager mqttManager =MqttManager.getInstance(getApplicationContext());
            if (mqttManager.isConnected(ConnectionService.class.getName())) {
                // Zero defaults mean no ping time has been recorded yet.
                long lastPingMessageSend = preferences.getLong("mqttLastPingPublishedTime", 0L);
                long lastPingMessageReceived = preferences.getLong("mqttLastPingReceivedTime", 0L);
                EffortApplication.logInfo("LAST PING MSG SEND",
                        DateUtils2.formatDate(lastPingMessageSend) + ": MSG RECEIVE: " + DateUtils2.formatDate(lastPingMessageReceived));
                if (lastPingMessageSend != 0) {
                    // Reconnects when the last ping sent is more than 300000 ms (five minutes)
                    // newer than the last reply, or when no reply has come for over 1800000 ms
                    // (thirty minutes). For example, sent at 1,000,000 and received at 600,000
                    // gives 400,000 > 300,000, so it reconnects.
                    if (((lastPingMessageSend > lastPingMessageReceived) && (lastPingMessageSend
                            - lastPingMessageReceived) > 300000)
                            || (System.currentTimeMillis() - lastPingMessageReceived) > 1800000) {
                        EffortApplication.logInfo("RESTARTING MQTT SERVICE:",
                                DateUtils2.now() + ": The delay is more than 10 minutes");
                        reconnectMqtt(mqttManager);
                    } else {
                        logPendingDelivery(mqttManager);
                        new MqttConnectTask(EffortApplication.getInstance().getApplicationContext(),false).execute();
                    }
                } else {
                    // Before any ping has been sent, only a keep-alive goes out.
                    logPendingDelivery(mqttManager);
                }
            } else {
                try {
                    EffortApplication.logInfo("RESTARTING MQTT SERVICE:", DateUtils2.now() + ": mqtt connected false");
                    reconnectMqtt(mqttManager);
                } catch (Exception e) {
                    EffortApplication.logError(ConnectionService.class.getSimpleName(), "Reconnect failed: " + e.toString());
                }
            }
        } catch (Throwable exption) {
            EffortApplication.logError(ConnectionService.class.getSimpleName(), "Caught throwable: " + exption.toString());
        }
    }

    private void reconnectMqtt(MqttManager mqttManager) {
        try {
            // Pauses one second before tearing the client down; an interrupt just ends the pause
            // early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        EffortApplication.logInfo("ConnectionService: DISCONNECT AND RECONNECT", "Disconnecting the service and reconnect entered");
        // The order is: disconnect, rebuild the client with initClient, then start MqttConnectTask
        // with true.
        mqttManager.disconnect();
        mqttManager.initClient();
        new MqttConnectTask(EffortApplication.getInstance().getApplicationContext(),true).execute();

    }

    private void logPendingDelivery(MqttManager mqttManager) {
        // Sends a keep-alive through MqttManager; the returned token, when non-null, is only read
        // for its message id.
        IMqttDeliveryToken iMqttDeliveryToken = mqttManager.sendKeepAlive();
        if (null != iMqttDeliveryToken) {
            iMqttDeliveryToken.getMessageId();
        }
    }
}
