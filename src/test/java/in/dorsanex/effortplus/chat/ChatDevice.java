package in.dorsanex.effortplus.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CacheManager;
import in.dorsanex.effortplus.ConnectionService;
import in.dorsanex.effortplus.FreshDatabase;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.dao.ChatGroupDao;
import in.dorsanex.effortplus.dao.EmployeeRepository;
import in.dorsanex.effortplus.dao.MqttMessagesDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.ChatGroup;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.messaging.mqtt.MqttManager;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** One employee's device for the chat tests: what provisioning, sync and the host would have done. */
public final class ChatDevice {
    private ChatDevice() {
    }

    /** Hands MqttAndroidClient a binder of its own MqttService; the device binds the manifest's service by itself (host/BoundServices), so a bind from here is never used. */
    public static void bindMqttService(Application app) {
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        Intent intent = new Intent(app, MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(intent));
    }

    /** The employee, the colleague it may chat with and its chat group, as sync leaves them. */
    public static void signIn(Context context, long employeeId, long colleagueId, long groupId) throws Exception {
        SettingsCache settings = SettingsCache.getInstance(context);
        settings.setString("employeeId", "" + employeeId);
        settings.setString("employeeCanChatWith", "" + colleagueId);
        settings.setString("mappedChatGroupIds", "" + groupId);
        JSONObject group = new JSONObject().put("empChatGroupId", groupId).put("empChatGroupName", "Field team").put("status", 1);
        ChatGroupDao.getInstance(context).save(ChatGroup.fromJson(group, context));
    }

    /** A run of the connection watchdog (ConnectionService) connects the client; waits until it is connected. */
    public static void connect(DeviceHost host, Context context) throws InterruptedException {
        ConnectionService.enqueueWork(context);
        host.settle();
        final MqttManager mqtt = MqttManager.getInstance(context);
        await("the MQTT client to connect", 30000, () -> mqtt.isConnectedWithLog("test", false));
    }

    /** Idles the main looper (where paho's callbacks and the broadcasts land) until cond holds, at most ms. */
    public static void await(String what, long ms, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The chat rows matching where, each as JSON of its columns. */
    public static JSONObject[] messages(Context context, String where, String... args) throws Exception {
        Cursor c = context.getContentResolver().query(EffortProvider.MqttMessages.CONTENT_URI,
                EffortProvider.MqttMessages.ALL_COLUMNS, where, args, "_id");
        try {
            JSONObject[] rows = new JSONObject[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                rows[i] = new JSONObject();
                for (int col = 0; col < c.getColumnCount(); col++) {
                    rows[i].put(c.getColumnName(col), c.isNull(col) ? JSONObject.NULL : c.getString(col));
                }
            }
            return rows;
        } finally {
            c.close();
        }
    }

    /** A new app process: no database, singletons or sync flag left by tests run before in this JVM. */
    public static void freshProcess() throws Exception {
        FreshDatabase.reset();
        forgetSingletons();
        Field syncServiceActive = SyncService.class.getDeclaredField("lifecycleActive");
        syncServiceActive.setAccessible(true);
        syncServiceActive.set(null, false);
        AppUtils.isSyncing = false;
    }

    /** Disconnects and forgets the app's singletons, so the next test's application starts clean. */
    public static void leave(Context context) throws Exception {
        MqttManager.getInstance(context).disconnect();
        forgetSingletons();
    }

    private static void forgetSingletons() throws Exception {
        for (Class<?> cls : new Class<?>[]{MqttManager.class, MqttMessagesDao.class, ChatGroupDao.class,
                EmployeeRepository.class, SettingsCache.class, CacheManager.class}) {
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
