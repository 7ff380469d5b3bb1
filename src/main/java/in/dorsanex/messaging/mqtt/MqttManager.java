/*
 * Owns the single Paho MqttAndroidClient of the process and acts as its callback. getInstance
 * builds it once from the first context given, and initClient creates the client from the stored
 * client id and broker URL. connect, publish and subscribe then go through that client, and each
 * skips its client call when the client is null. Incoming messages and delivery receipts are
 * relayed as broadcasts to MqttMessageStoreReceiver, and a lost connection triggers connect again
 * when the network is available. disconnect drops the client and stops MqttService, after which
 * this same instance has no client until initClient runs again.
 */
package in.dorsanex.messaging.mqtt;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.MqttMessageStoreReceiver;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.MqttMessage2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class MqttManager implements MqttCallback {

    /**
     * Created lazily in getInstance and not replaced there, so its context is whichever one was
     * passed first.
     */
    public static MqttManager instance;
    private static final String TAG = "in.dorsanex.b.a.c";
    private Context context;
    private MqttAndroidClient client;
    /**
     * When set, this lets publish and subscribe go ahead while disconnected; it starts as false.
     */
    private boolean reconnectPending = false;

    private MqttManager(Context context) {
        this.context = context;
        initClient();
    }

    public static MqttManager getInstance(Context context) {
        if (instance == null) {
            instance = new MqttManager(context);
        }
        return instance;
    }
    /**
     * Type 1 sends a local "test" broadcast as a refresh signal and calls AppUtils.refreshAll.
     * Type 0 sends the message and its time on the same action. Other values do nothing, and a
     * null type fails on unboxing inside the try and is swallowed.
     */
    public static void broadcastMessageStatus(String message, Integer type, String time, Context context) {
        try {

            if(type==1)
            {
                final Intent temp = new Intent("test");
                temp.putExtra("type", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(temp);
                AppUtils.refreshAll(context);
            }
            else if(type==0)
            {
                final Intent temp = new Intent("test");
                temp.putExtra("message",message);
                temp.putExtra("time",time);
                temp.putExtra("type", 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(temp);
            }

        } catch (Throwable e) {

        }
    }
    private void handleDisconnected() {
    }

    /**
     * Creates the MQTT client object and adds the callbacks events to it
     */
    public void initClient() {
        final String methodName = "initMqttConnection";
        EffortApplication.log(TAG, "." + methodName + "() entered");

        try {
            String clientId = AppUtils.getMqttClientId(context);

            String connectionUri = context.getString(R.string.mqtt_broker_url);
            EffortApplication.log(TAG, ".connectionUri : " + connectionUri);

            // MemoryPersistence keeps in-flight QoS state only in memory, and AUTO_ACK has the
            // service acknowledge arrivals itself. If construction throws, client keeps its
            // earlier value, which is null on first construction, and the other methods then skip
            // their client calls.
            this.client = new MqttAndroidClient(context, connectionUri,
                    clientId, new MemoryPersistence(), MqttAndroidClient.Ack.AUTO_ACK);
            this.client.setCallback(this);

            EffortApplication.log(TAG, ".end of " + methodName + "() : ");
        } catch (Throwable e) {
            EffortApplication.log(TAG, "Exception in " + methodName + "() " + e.toString());
        }
    }
    public void publishMessage(MqttMessage2 message, String topic, Context context) {
        final String methodName = "publishMessage";

        try {
            EffortApplication.log(TAG, "." + methodName + "() entered");
            JSONObject jsonObject = message.toJson(context);

                // Broadcasts the current time in epoch milliseconds on the local "time" action
                // before publishing, so listeners get it even if publish then skips the send.
                String temptimenow = Long.toString(System.currentTimeMillis());
                final Intent temp = new Intent("time");
                temp.putExtra("time",temptimenow);
                LocalBroadcastManager.getInstance(context).sendBroadcast(temp);

            // Messages go out not retained, at QoS 1 (delivered at least once).
            publish(topic, jsonObject.toString(), false, 1);
            EffortApplication.log(TAG, "." + methodName + "() end");
        } catch (Throwable e) {
            EffortApplication.log(TAG, "." + methodName + "() Throwable: " + e.toString());
        }
    }
    public void publish(String topic, String payload, boolean retain, int qos)  {
        final String TAG = MqttManager.TAG;
        final String methodName = "publish";

        EffortApplication.log(TAG, "." + methodName + "() entered");
        try {

            // Returns without publishing when disconnected, unless reconnectPending is set.
            if (!isConnectedWithLog("In publish",false) && !reconnectPending) {
                handleDisconnected();
                return;
            }

            // Recorded before the send, so the time is saved even when client is null or the
            // publish call throws.
            SettingsCache.getInstance(context).setString("mqttLastPublishedTime", String.valueOf(System.currentTimeMillis()));

            MqttMessage message = new MqttMessage(payload.getBytes());
            message.setRetained(retain);
            message.setQos(qos);
            MqttActionCallback actionListener = new MqttActionCallback(context, EffortProvider.MqttStatus.MqttAction.PUBLISH);

            EffortApplication.log(TAG, "." + methodName + "() - Publishing " + payload + " to: " + topic + ", with QoS: " + qos + " with retained flag set to " + retain);

            if (client != null)
                client.publish(topic, message, context, actionListener);
            EffortApplication.log(TAG, "published");
        } catch (MqttPersistenceException mpe) {
            EffortApplication.log(TAG, "." + methodName + "() MqttPersistenceException: " + mpe.toString());
        } catch (MqttException exc) {
            EffortApplication.log(TAG, "." + methodName + "() MqttException: " + exc.toString());
        } catch (Throwable e) {
            EffortApplication.log(TAG, "." + methodName + "() Throwable: " + e.toString());
        }
    }

    public void subscribe(String[] topic, int[] qos) {
        final String TAG = MqttManager.TAG;
        final String methodName = "subscribe([],[])";
        EffortApplication.log(TAG, "." + methodName + " entered");
        try {
            // Same gate as in publish; the check logs nothing because its log flag is false.
            if (!isConnectedWithLog("In "+methodName,false) && !reconnectPending) {
                handleDisconnected();
                return;
            }
            EffortApplication.log(TAG, ".subscribe() - Subscribing to: " + AppUtils.joinStrings(topic) + ", with QoS: " + AppUtils.joinInts(qos));
            if(client != null)
                client.subscribe(topic, qos);
            EffortApplication.log(TAG, "." + methodName + " Done");
        } catch (MqttException exc) {
            EffortApplication.log(TAG, "." + methodName + " MqttException: " + exc.toString());
        } catch (Throwable e) {
            EffortApplication.log(TAG, "." + methodName + " Throwable: " + e.toString());
        }
    }

    /**
     * Besides reporting state, a true result stores "false" under mqtt_clean_session, which
     * connect reads as its clean-session flag. For example, the first connect uses the default
     * true, and once any check has seen the client connected, later connects ask to resume the
     * session.
     */
    public boolean isConnected(String methodName) {
        boolean connected = false;
        try {

            connected = client != null && client.isConnected();
        } catch (Throwable e) {
        }
        EffortApplication.logInfo(methodName, DateUtils2.now() + ": isMqttConnected(): " + connected);
        if (connected) {
            SettingsCache.getInstance(context).setString("mqtt_clean_session", "false");
        }
        return connected;
    }
    /**
     * Same check as isConnected but without the clean-session side effect; it logs only when log
     * is true.
     */
    public boolean isConnectedWithLog(String methodName,boolean log) {
        boolean connected = false;
        try {

            connected = client != null && client.isConnected();
        } catch (Throwable e) {
        }
        if (log) {
            EffortApplication.logInfo(methodName, DateUtils2.now() + ": isMqttConnected(): " + connected);
        }
        return connected;
    }
    public void connect() {
        final String methodName = "connect";
        EffortApplication.log(TAG, "." + methodName + "() entered");
        try {
            // Skipped when already connected; on success, the CONNECTING listener subscribes and
            // starts the sync.
            if (!isConnected("In connect")) {
                MqttActionCallback actionListener = new MqttActionCallback(context, EffortProvider.MqttStatus.MqttAction.CONNECTING);
                MqttConnectOptions options = new MqttConnectOptions();
                SettingsCache settings = SettingsCache.getInstance(context);
                options.setCleanSession(settings.getBoolean("mqtt_clean_session", true));
                // The last will goes to the employeeId topic with an empty payload at QoS 1, not
                // retained, and is sent by the broker if this client drops without disconnecting.
                // The keep-alive interval is 300 seconds.
                options.setWill(settings.getString("employeeId"), "".getBytes(), 1, false);
                options.setKeepAliveInterval(300);
                if(client != null)
                    client.connect(options, context, actionListener);
                EffortApplication.log(TAG, methodName + "() client.connect() called: .connected");
            }
        } catch (MqttException exc) {
            EffortApplication.log(TAG, methodName + "()  MqttException caught while attempting to connect to server: " + exc.toString());
        } catch (Throwable e) {
            EffortApplication.log(TAG, methodName + "()  Throwable caught while attempting to connect to server: " + e.toString());
        }
    }


    /**
     * Releases the MQTT client and stops the MQTT service.
     */
    public void disconnect() {
        try {
            if (this.client != null) {
                EffortApplication.logInfo("UNREGISTERING", DateUtils2.now() + ": isMqttConnected(): " );
                // Resources are unregistered before close, and then the reference is cleared so
                // that later calls skip the client. Any failure on the way still clears it.
                this.client.unregisterResources();
                this.client.close();
                this.client = null;
                Intent mqttServiceIntent = new Intent(context, MqttService.class);
                boolean serviceStopped = context.stopService(mqttServiceIntent);
                EffortApplication.logInfo("UNREGISTERING", DateUtils2.now() + ": Stopped the service: " + serviceStopped);
            }
        } catch (Throwable e) {
            client = null;
        }
    }


    @Override
    public void connectionLost(Throwable cause) {
        // Reconnects only when there is a network; otherwise the session stays down until
        // something calls connect.
        if (AppUtils.isNetworkAvailable(context)) {
            connect();
        }
    }


    /**
     * Publishes a keep-alive message for this client.
     */
    public synchronized IMqttDeliveryToken sendKeepAlive() {
        try {
            SettingsCache settings = SettingsCache.getInstance(context);

            if (AppUtils.isNetworkAvailable(context)) {
                // For example, client id abc gives the topic /users/abc/keepalive, sent with the
                // payload {"type":9} at QoS 1.
                String topic = String.format(Locale.US, "/users/%s/keepalive", AppUtils.getMqttClientId(context));

                JSONObject obj = new JSONObject();
                AppUtils.putValue(obj, "type", 9);

                // send to server
                MqttMessage pingPayload = new MqttMessage(obj.toString().getBytes());
                pingPayload.setQos(1);
                // If client is null, for example after disconnect, the exception is caught and
                // null is returned, just as with no network. The ping time is stored only after
                // the publish call returns.
                IMqttDeliveryToken token = client.publish(topic, pingPayload);
                EffortApplication.logInfo("PING MSG SEND", DateUtils2.now() + ": " + obj.toString());
                settings.setString("mqttLastPingPublishedTime", "" + System.currentTimeMillis());
                return token;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }


    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

        try {
            // Receipts with no message or an empty payload are dropped. Others go to
            // MqttMessageStoreReceiver with type messageDeliveryReceipt.
            MqttMessage message = token.getMessage();
            if (message == null) {
                return;
            }
            String payload = new String(message.getPayload());
            EffortApplication.log(TAG, "." + "deliveryComplete" + "(): " + payload);
            if(TextUtils.isEmpty(payload))
                return;
            Intent msgReceivedIntent = new Intent(context, MqttMessageStoreReceiver.class);
            msgReceivedIntent.putExtra("type", "messageDeliveryReceipt");
            msgReceivedIntent.putExtra("message", payload);
            context.sendBroadcast(msgReceivedIntent);

        } catch (Throwable e) {
        }
    }

    @Override
    public void messageArrived(String topic, final MqttMessage msg) {
        try {
            // Empty payloads are dropped. Others are forwarded with their topic and type
            // messageReceived, and any error is caught here so none reaches the client that called
            // back.
            String payload = new String(msg.getPayload());
            if(TextUtils.isEmpty(payload))
                return;
                Intent msgReceivedIntent = new Intent(context, MqttMessageStoreReceiver.class);
                msgReceivedIntent.putExtra("type", "messageReceived");
                msgReceivedIntent.putExtra("topic", topic);
                msgReceivedIntent.putExtra("message", payload);
                context.sendBroadcast(msgReceivedIntent);


        } catch (Throwable e) {
        }
    }
}
