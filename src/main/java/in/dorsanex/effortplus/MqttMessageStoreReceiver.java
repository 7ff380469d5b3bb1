/*
 * Handles broadcasts about MQTT traffic: onReceive checks the service setting and routes by the
 * intent's "type" extra to storeReceivedMessage for incoming payloads or to handleDeliveryReceipt
 * for delivery receipts. Both handlers first record the receive time and set the clean-session
 * preference to "false". They then parse the payload as JSON and compare its sender with the
 * stored "employeeId" to tell the user's own messages from others'. New messages are de-duplicated
 * by ack key and sender, saved through MqttMessagesDao, rebroadcast to the UI and, while the app
 * is in the background, shown as notifications. Each handler catches and logs every Throwable.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.model.MqttMessage2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.messaging.mqtt.MqttManager;

import org.json.JSONObject;

import java.util.Arrays;

public class MqttMessageStoreReceiver extends BroadcastReceiver {
    boolean enabled = true;

    /**
     * Turns one received payload into a stored MqttMessage2, or into a status update when the
     * payload is one of the user's own messages. Payloads without an "ack_key" match neither
     * branch below and are only logged.
     */
    private void storeReceivedMessage(Context context, Intent intent) {
        try {
            String message = "";
            String topic = "";

            if (intent.hasExtra("message")) {
                message = intent.getStringExtra("message");
            }
            if (intent.hasExtra("topic")) {
                topic = intent.getStringExtra("topic");
            }
            SettingsCache prefs = SettingsCache.getInstance(context);
            // These preferences are written before the empty-message check, so even an intent
            // without a payload counts as recent MQTT activity.
            prefs.setString("mqttLastReceivedTime", String.valueOf(System.currentTimeMillis()));
            prefs.setString("mqtt_clean_session", "false");
            if(TextUtils.isEmpty(message))
                return;

            EffortApplication.log("MqttMessageStoreReceiver",
                        "messageArrived: " + message + " topic: " + topic);

            // Get message from payload
            String mId = prefs.getString("employeeId");
            // Malformed JSON throws here, and the catch at the end logs the error and drops the
            // message.
            JSONObject root = new JSONObject(message);
            // The fields are boxed so absent keys can stay null: a null timeStamp becomes the
            // arrival time below, and a null ack_key means nothing is stored.
            Integer type = AppUtils.getInteger(root, "type");
            String sender = AppUtils.getString(root, "sender");
            String sourceName = AppUtils.getString(root, "sourceName");
            String messageId = AppUtils.getString(root, "message");
            Long messageKey = AppUtils.getLong(root, "key");
            Long ackKey = AppUtils.getLong(root, "ack_key");
            Boolean isGroupMsg = AppUtils.getBoolean(root, "isGroupMsg");

            Long timestamp = AppUtils.getLong(root,"timeStamp");
            if (timestamp == null) {
                timestamp = System.currentTimeMillis();
            }

            String timestampString = timestamp.toString();

            MqttMessagesDao msgsDao = MqttMessagesDao.getInstance(context);
            // Group messages are checked against existing group rows first, so a group message
            // redelivered with the same ack key and sender is dropped before either branch runs.
            if(isGroupMsg != null && isGroupMsg && ackKey != null && msgsDao.existsGroupMessageByAckKey(ackKey, sender)){
                // don't store msgs already stored w.r.t to ackKeys
                return;
            }

            // The sender match ignores case, so sender "EMP1" matches employeeId "emp1"; the
            // user's own message, found by its ack key, is moved to status 3 and not stored again.
            if (ackKey != null && mId.equalsIgnoreCase(sender)) {
                // My own message: update its status in the mqttMessages db
                // and broadcast it
                msgsDao.updateStatusByAckKey(ackKey, mId, 3, false, false);

                MqttManager.broadcastMessageStatus(message, type, timestampString, context);
                return;
            } else if (ackKey != null && !msgsDao.existsByAckKey(ackKey, sender)) {
                // Store the payload message in the database
                final MqttMessage2 mqttMessage2 = new MqttMessage2();
                mqttMessage2.setPayload(messageId);
                mqttMessage2.setType(type);
                mqttMessage2.setSource(sender); // set sender as source
                mqttMessage2.setSourceName(sourceName);
                mqttMessage2.setGroupMsg(isGroupMsg);
                mqttMessage2.setDestination(topic);
                mqttMessage2.setRetained(1);
                mqttMessage2.setQos(0);
                mqttMessage2.setTimeStamp(Long.parseLong(timestampString));
                mqttMessage2.setDirty(false);
                mqttMessage2.setSenderKey(messageKey);
                // Incoming messages are stored with status 2, while the own-message branch above
                // sets 3 and delivery receipts set 1.
                mqttMessage2.setStatus(2);
                mqttMessage2.setCreatedTime(System.currentTimeMillis());
                // Only one-to-one messages are marked as needing an acknowledgement; group
                // messages are stored with it false and are not published back below.
                mqttMessage2.setAcknowledgeNeeded(!Boolean.TRUE.equals(isGroupMsg));
                mqttMessage2.setAckKey(ackKey);
                mqttMessage2.setRead(false);
                msgsDao.insert(mqttMessage2);

                // The publish runs on a new thread, off the thread that calls onReceive, and sends
                // the stored message with its source as the target; mqttMessage2 is final so the
                // Runnable can capture it.
                if (!Boolean.TRUE.equals(isGroupMsg)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MqttManager.getInstance(context).publishMessage(mqttMessage2, mqttMessage2.getSource(), context);
                        }
                    }).start();
                }

                // Broadcast messaging to activity
                MqttManager.broadcastMessageStatus(message, type, timestampString, context);

                // Notifications appear only while the app is in the background; in the foreground
                // the broadcast above is the only signal.
                if(!EffortApplication.isInForeground()) {
                    if(Boolean.TRUE.equals(isGroupMsg)){
                        // A group message's topic holds the chat group's remote id; a non-numeric
                        // topic throws here and the outer catch logs it, after the message has
                        // already been stored and broadcast.
                        Long chatGroupId = Long.parseLong(mqttMessage2.getDestination());
                        String mappedIds = prefs.getString("mappedChatGroupIds");
                        if(TextUtils.isEmpty(mappedIds) || chatGroupId == null){
                            return;
                        }
                        else if(!Arrays.asList(mappedIds.split("\\D+")).contains(chatGroupId.toString())){
                            return;
                        }
                        String groupName = ChatGroupDao.getInstance(context).getNameByRemoteId(chatGroupId);
                        AppUtils.showChatNotification(context, mqttMessage2, "",groupName,true);
                    }else {
                        AppUtils.showChatNotification(context, mqttMessage2, "",mqttMessage2.getSourceName(),false);
                    }
                }
            }
            EffortApplication.log("MqttMessageStoreReceiver",
                    "messageArrived end: " + message + " topic: " + topic);
        } catch (Throwable e) {
            EffortApplication.log("MqttMessageStoreReceiver", "messageArrived failed: " + e);
        }
    }

    /**
     * Applies a delivery receipt. Ping messages of type 9 only update the last ping time, while
     * other receipts clear the dirty acknowledgement flag of the matching stored message and, for
     * the user's own messages, set its status to 1.
     */
    private void handleDeliveryReceipt(Context context, Intent intent) {
        try {
            SettingsCache prefs = SettingsCache.getInstance(context);
            prefs.setString("mqttLastReceivedTime", String.valueOf(System.currentTimeMillis()));
            prefs.setString("mqtt_clean_session", "false");
            String message = "";
            if (intent.hasExtra("message")) {
                message = intent.getStringExtra("message");
            }

            EffortApplication.log("MqttMessageStoreReceiver", ".deliveryComplete(): " + message);
            if (!TextUtils.isEmpty(message)) {
                MqttMessagesDao mqttMessagesDao = MqttMessagesDao.getInstance(EffortApplication.getInstance().getApplicationContext());
                String mId = prefs.getString("employeeId");
                JSONObject jsonObject = new JSONObject(message);

                Integer type = AppUtils.getInteger(jsonObject, "type");
                // If "type" is absent, unboxing the null Integer throws and the catch logs the
                // receipt without applying it.
                if (type == 9) {
                    EffortApplication.logInfo("PING MSG RECEIVED", DateUtils2.now() + ": " + message);
                    prefs.setString("mqttLastPingReceivedTime", "" + System.currentTimeMillis());
                    return;
                }

                // optLong and optString return 0 and "" for absent keys, so a receipt without them
                // passes ack key 0 and an empty sender to the DAO calls.
                Long ackKey = jsonObject.optLong("ack_key");
                String sender = jsonObject.optString("sender");

                mqttMessagesDao.updateDirtyAck(false, ackKey, sender, false);
                if (mId.equalsIgnoreCase(sender)) {
                    mqttMessagesDao.updateDirtyStatus(false, ackKey, sender, 1);
                } else { // others' message
                    mqttMessagesDao.updateDirtyAck(false, ackKey, sender, false);
                }

                // The local broadcast uses the action "test" and carries the raw receipt and the
                // current time in milliseconds as a string; only receivers registered with
                // LocalBroadcastManager in this process for that action get it.
                Intent intentLogger = new Intent("test");
                intentLogger.putExtra("message", message);
                intentLogger.putExtra("time", Long.toString(System.currentTimeMillis()));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentLogger);
            }
        } catch (Throwable t) {
            EffortApplication.log("MqttMessageStoreReceiver", ".deliveryComplete() failed: " + t);
        }
    }

    /**
     * Nothing is done while the service setting is off; the type match ignores case, and a missing
     * "type" extra matches neither handler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean trackingEnabled = AppUtils.isSettingEnabled(EffortProvider.SERVICE_SETTING, context);

        if (!trackingEnabled) {
            return;
        }

        String messageType = "";

        if (intent.hasExtra("type")) {
            messageType = intent.getStringExtra("type");
        }

        if ("messageReceived".equalsIgnoreCase(messageType)) {
            storeReceivedMessage(context, intent);
        } else if ("messageDeliveryReceipt".equalsIgnoreCase(messageType)) {
            handleDeliveryReceipt(context, intent);
        }
    }
}
