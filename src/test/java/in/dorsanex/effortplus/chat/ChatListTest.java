package in.dorsanex.effortplus.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.dorsanex.effortaeoncredit.R;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EmployeeChatListFragment;
import in.dorsanex.effortplus.EmployeesChatActivity;
import in.dorsanex.effortplus.ProvisionedDevice;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.model.MqttMessage2;
import in.dorsanex.messaging.mqtt.MqttManager;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends ProvisionedDevice {

    /** After the first sync (colleagues, who one may chat with) a colleague writes; the chat list shows her and her message. */
    @Test
    public void colleagueWhoWroteIsListedWithHerLastMessage() throws Exception {
        provisioned();
        AppUtils.startSync(context);
        runSync();
        // our earlier message to her holds the key her device gives its message: a key is unique per sender
        MqttMessage2 ours = new MqttMessage2();
        ours.setSource("102");
        ours.setDestination("101");
        ours.setPayload("On my way");
        ours.setType(0);
        ours.setTimeStamp(System.currentTimeMillis() - 60000);
        ours.setAckKey(7L);
        ours.setStatus(3);
        ours.setDirty(false);
        ours.setGroupMsg(false);
        ours.setRead(true);
        MqttMessagesDao.getInstance(context).insert(ours);
        JSONObject payload = new JSONObject().put("type", 0).put("sender", "101").put("message", "Call me when you reach")
                .put("key", 7).put("ack", true).put("ack_key", 7).put("sourceName", "Asha Rao")
                .put("timeStamp", System.currentTimeMillis()).put("isGroupMsg", false);
        MqttManager.getInstance(context).messageArrived("102", new MqttMessage(payload.toString().getBytes()));
        host.settle();

        EmployeesChatActivity chats = host.launch(EmployeesChatActivity.class, new Intent(context, EmployeesChatActivity.class));
        final RecyclerView list = chats.findViewById(R.id.recycler_view);
        Until.done("the chat list loaded", () -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> row = DeviceHost.visibleTexts(chats);
        assertTrue(row.toString(), row.contains("Asha Rao") && row.contains("Call me when you reach"));
    }

    /** The receipt of our acknowledgement of her message leaves our unsent message with the same key waiting to go. */
    @Test
    public void aReceiptForHerMessageLeavesOursWithTheSameKeyUnsent() throws Exception {
        provisioned();
        MqttMessage2 ours = new MqttMessage2();
        ours.setSource("102");
        ours.setDestination("101");
        ours.setPayload("Stuck in traffic");
        ours.setType(0);
        ours.setAckKey(7L);
        ours.setStatus(0);
        ours.setDirty(true);
        MqttMessagesDao.getInstance(context).insert(ours);
        JSONObject payload = new JSONObject().put("type", 0).put("sender", "101").put("message", "Take your time")
                .put("key", 7).put("ack", true).put("ack_key", 7).put("isGroupMsg", false);
        MqttManager.getInstance(context).messageArrived("102", new MqttMessage(payload.toString().getBytes()));
        host.settle();
        // the acknowledgement sent back is her message (sender 101, key 7); its delivery receipt, as MqttManager.deliveryComplete sends it
        context.sendBroadcast(new Intent(context, in.dorsanex.effortplus.MqttMessageStoreReceiver.class)
                .putExtra("type", "messageDeliveryReceipt").putExtra("message", payload.toString()));
        host.settle();
        assertEquals(Boolean.TRUE, MqttMessagesDao.getInstance(context).getById(ours.getLocalId()).getDirty());
    }

    /** Back from a colleague's chat, then the chats tab and the groups tab: the contacts page beside it, rebuilt, lists the contacts again. */
    @Test
    public void theRebuiltContactsPageListsTheLatestContacts() throws Exception {
        provisioned();
        AppUtils.startSync(context);
        runSync();
        EmployeesChatActivity chats = host.launch(EmployeesChatActivity.class, new Intent(context, EmployeesChatActivity.class));
        TabLayout tabs = chats.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        host.settle();
        DeviceHost.tap(chats, "Asha Rao");
        host.settle();
        host.current().onBackPressed();
        host.settle();
        tabs.getTabAt(0).select();
        host.settle();
        tabs.getTabAt(1).select();
        host.settle();
        for (android.support.v4.app.Fragment page : chats.getSupportFragmentManager().getFragments()) {
            if (page instanceof EmployeeChatListFragment && !((EmployeeChatListFragment) page).isEmployeeChat()) {
                RecyclerView contacts = page.getView().findViewById(R.id.recycler_view);
                assertEquals(2, contacts.getAdapter().getItemCount());
                return;
            }
        }
        throw new AssertionError("no contacts page");
    }

    /** A message to group 11 is not counted as unread in group 1. */
    @Test
    public void groupUnreadCountTakesOnlyThatGroupsMessages() throws Exception {
        provisioned();
        for (String group : new String[]{"1", "11"}) {
            JSONObject payload = new JSONObject().put("type", 0).put("sender", "101").put("message", "To group " + group)
                    .put("key", 8).put("ack_key", Long.parseLong(group)).put("isGroupMsg", true);
            MqttManager.getInstance(context).messageArrived(group, new MqttMessage(payload.toString().getBytes()));
        }
        host.settle();
        assertEquals(1, MqttMessagesDao.getInstance(context).getUnseenCount(1L, true));
    }
}
