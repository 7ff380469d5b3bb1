package in.dorsanex.effortplus.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Binds the app's own (manifest) services as a device does: on the main thread, the running
 * instance of the service (created if there is none, the one DeviceHost delivers starts to) hands
 * the binder of its onBind to the connection.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class BoundServices extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        if (service.getComponent() == null || RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) == null) {
            return super.bindService(service, connection, flags);
        }
        ComponentName name = service.getComponent();
        new Handler(Looper.getMainLooper()).post(() -> {
            IBinder binder = DeviceHost.running(service).get().onBind(service);
            connection.onServiceConnected(name, binder);
        });
        return true;
    }
}
