/*
 * Forwards lifecycle events to a SyncService.Observer, calling its onCreate, onStart, onStop or
 * onDestroy for the matching event. ON_RESUME, ON_PAUSE and ON_ANY reach none of the branches, and
 * an onAny dispatch returns at once. With a MethodCallsLogger each call runs only if approveCall
 * agrees for that method name; without one it runs directly.
 */
package in.dorsanex.effortplus;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class SyncService_Observer_LifecycleAdapter implements GeneratedAdapter {
    final SyncService.Observer receiver;

    SyncService_Observer_LifecycleAdapter(SyncService.Observer receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The onAny pass does nothing; the observer is called only in the pass for the specific
        // event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            // A null logger skips the approval check, so the observer method is called
            // unconditionally.
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                receiver.onCreate();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                receiver.onStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                receiver.onStop();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                receiver.onDestroy();
            }
            return;
        }
    }
}
