package in.dorsanex.effortplus.sync;

import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import in.dorsanex.effortplus.FreshDatabase;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server on 127.0.0.1 at the port R.string.server_base_url names, a device host, and
 * the local broadcasts the sync service sends, for tests of provisioning, login and sync.
 */
public abstract class ServerTestSupport {
    protected static final String KNOWN_DEVICE = "358240051111110";
    protected StubServer server;
    protected final DeviceHost host = new DeviceHost();
    protected final List<Intent> broadcasts = new ArrayList<>();
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // On a device the UI thread, which runs the test here, is named "main"; SettingsCache
        // defers writes from other threads.
        Thread.currentThread().setName("main");
        resetSingletons();
        context = RuntimeEnvironment.getApplication();
        server = new StubServer(StubServer.configuredPort()).start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        for (String action : new String[]{"initDone", "loginInitDone", "loginInitSuccess", "in.dorsanex.effortplus.SYNC_DONE"}) {
            manager.registerReceiver(receiver, new IntentFilter(action));
        }
        SyncService.syncEnabled = true;
    }

    @After
    public void stopServer() throws InterruptedException {
        // a sync the test started ends on this device, not in the next test's
        joinThreads("SyncServiceThread");
        server.stop();
    }

    protected SettingsCache settings() {
        return SettingsCache.getInstance(context);
    }

    /** Lets the host run what the app started, waits for the sync threads, then delivers their results. */
    protected void runSync() throws InterruptedException {
        host.settle();
        for (int round = 0; round < 3; round++) {
            joinThreads("SyncServiceThread");
            host.settle();
        }
    }

    /** Waits for the app's threads of that name to end. */
    public static void joinThreads(String name) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName())) {
                t.join(120000);
                assertFalse(name + " still running", t.isAlive());
            }
        }
    }

    /** The code of the last done broadcast of the given action, or null. */
    protected String lastCode(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i).getStringExtra("code");
        }
        return null;
    }

    /** A form of spec 201 saved as the form screen saves a final one, waiting for the sync. */
    protected Form saveDirtyForm() {
        Form form = new Form();
        form.setFormSpecId(201L);
        form.setTemporary(false);
        form.setDraft(false);
        form.setDirty(true);
        FormDao.getInstance(context).saveForm(form, false, null);
        return form;
    }

    /** A device the server knows, provisioned through the app's own first sync. */
    protected void provision(String deviceCode) throws InterruptedException {
        settings().setString("code", deviceCode);
        context.startService(new Intent(context, SyncService.class));
        runSync();
    }

    /**
     * Robolectric gives each test a new application and database; the app's stores are
     * process-wide singletons and flags, so they are dropped here as a new process would start
     * without them.
     */
    private static void resetSingletons() throws Exception {
        FreshDatabase.reset();
        List<String> names = new ArrayList<>();
        names.add("in.dorsanex.effortplus.CacheManager");
        names.add("android.support.v4.content.LocalBroadcastManager");
        File dao = new File("target/classes/in/dorsanex/effortplus/dao");
        for (String f : dao.exists() ? dao.list() : new String[0]) {
            if (f.endsWith(".class") && !f.contains("$")) names.add("in.dorsanex.effortplus.dao." + f.replace(".class", ""));
        }
        for (String flag : new String[]{"EffortApplication.activityVisible", "EffortApplication.syncStarted", "SyncService.lifecycleActive"}) {
            Field field = Class.forName("in.dorsanex.effortplus." + flag.split("\\.")[0]).getDeclaredField(flag.split("\\.")[1]);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // FileProvider keeps the storage roots of the first test that shared a file; each test is a new device
        Field roots = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        for (String name : names) {
            Class<?> cls = Class.forName(name);
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
