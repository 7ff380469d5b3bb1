package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.host.DeviceHost;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * For screen tests that need no server: a device host and a fresh database, the app's store
 * singletons dropped as a new process would start without them (as ServerTestSupport does).
 */
public abstract class ScreenTestSupport {
    protected final DeviceHost host = new DeviceHost();
    protected Context context;

    @Before
    public void freshApp() throws Exception {
        FreshDatabase.reset();
        File dao = new File("target/classes/in/dorsanex/effortplus/dao");
        for (String f : dao.exists() ? dao.list() : new String[0]) {
            if (!f.endsWith(".class") || f.contains("$")) continue;
            Class<?> cls = Class.forName("in.dorsanex.effortplus.dao." + f.replace(".class", ""));
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        context = RuntimeEnvironment.getApplication();
        settings().setString("employeeId", "102");
    }

    protected SettingsCache settings() {
        return SettingsCache.getInstance(context);
    }
}
