// Stand-in for com.service.util.starter.ServiceStarter (not served): starts a service, in the
// foreground on Android O and later, where a background app may not start it otherwise.
package com.service.util.starter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ServiceStarter {
    private ServiceStarter() {}

    public static void start(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
