/*
 * Receives completion callbacks for MQTT connect, subscribe and publish requests, with each
 * instance bound to the one MqttAction given at construction. A successful connect subscribes to
 * the mapped chat group topics through the MqttManager singleton. When no sync is running, it also
 * starts a MqttConnectTask that only syncs data. A disconnected action reconnects when the network
 * is up, and failures are only logged.
 */
package in.dorsanex.messaging.mqtt;

import android.content.Context;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public class MqttActionCallback implements IMqttActionListener {
    private static final String TAG = "in.dorsanex.b.a.a";
    private EffortProvider.MqttStatus.MqttAction action;
    private IMqttToken token;
    private Context context ;
    private MqttManager mqttManager;

    /**
     * MqttManager.getInstance creates the manager on first use, so building a callback can also
     * initialize the client.
     */
    public MqttActionCallback(Context context, EffortProvider.MqttStatus.MqttAction action) {
        this.context = context;
        this.action = action ;
        mqttManager = MqttManager.getInstance(context);
    }

    /**
     * Subscribes to the employee's topics, then runs the background sync task unless a sync is
     * already in progress.
     */
    private void handleConnectSuccess ()  {
        final String methodName = "handleConnectSuccess" ;
        EffortApplication.log(TAG, "." + methodName + "() entered");
        // the employee's own topic and the topics of the chat groups mapped to the employee
        ChatGroupDao groups = ChatGroupDao.getInstance(context);
        // The topic and flag arrays from ChatGroupDao are passed as parallel lists, with each flag
        // used as the QoS for the topic at the same index.
        mqttManager.subscribe(groups.getMappedChatGroupIdArray(), groups.getDefaultFlagArray());
        // The task is built with connectMqtt false, so it skips connecting again and only runs
        // AppUtils.syncData; it also checks isSyncing again itself in the background.
        if (!AppUtils.isSyncing)
            new MqttConnectTask(EffortApplication.getInstance().getApplicationContext(), false).execute(new String[0]);
    }

    /**
     * Logs the cause of a failed connect.
     *
     * @param e - Exception
     */
    private void handleConnectFailure (Throwable e) {
        final String methodName = "handleConnectFailure" ;
        if (e != null) {
            EffortApplication.log(TAG, "." + methodName + "() entered: Exception toString: " + e.toString());
            EffortApplication.log(TAG, "." + methodName + "() entered: Exception getCause: " + e.getCause());
        }
    }

    private void handleSubscribeSuccess() {
        try {
            token.getTopics();
        } catch (Throwable e) {
        }
    }

    /**
     * Logs the cause of a failed subscribe.
     *
     * @param e - Exception
     */
    private void handleSubscribeFailure (Throwable e) {
        final String methodName = "handleSubscribeFailure";
        if (e != null) {
            Log.e(TAG, "." + methodName + "() entered");
            Log.e(TAG, "." + methodName + "() - Failed with exception", e.getCause());
        }
    }

    private void handlePublishSuccess() {
        try {
            token.getMessageId();
        } catch (Throwable e) {
        }
    }

    /**
     * Logs the cause of a failed publish.
     *
     * @param e - Exception
     */
    private void handlePublishFailure (Throwable e) {
        final String methodName = "handlePublishFailure" ;
        if (e != null) {
            EffortApplication.log(TAG, "." + methodName + "() entered: Exception toString: " + e.toString());
            EffortApplication.log(TAG, "." + methodName + "() entered: Exception getCause: " + e.getCause());
        }
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // Stored before dispatch because the success handlers read this field rather than a
        // parameter.
        this.token = asyncActionToken;

        // CONNECTING and CONNECTED share the connect path; any action not listed here does
        // nothing.
        switch (action) {
            case CONNECTING:
            case CONNECTED:
                handleConnectSuccess();
                break;

            case SUBSCRIBE:
                handleSubscribeSuccess();
                break;

            case PUBLISH:
                handlePublishSuccess();
                break;

            case DISCONNECTED:
                // Reconnects only when there is a network, and connect itself returns early when
                // the client already reports connected.
                if (AppUtils.isNetworkAvailable(context)) {
                    if (mqttManager != null) {
                        mqttManager.connect();
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // dispatches on the action's position in its enum
        switch (action.ordinal()) {
            // Ordinals other than 0, 3 and 5 are ignored, and each handler skips logging when the
            // exception is null.
            case 0:
                handleConnectFailure(exception);
                break;

            case 3:
                handleSubscribeFailure(exception);
                break;

            case 5:
                handlePublishFailure(exception);
                break;
        }
    }
}
