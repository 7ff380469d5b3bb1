// Stand-in for CommonsWare's cwac-wakeful WakefulIntentService (not served): an IntentService that
// holds a partial wake lock while doWakefulWork runs.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        PowerManager.WakeLock lock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        lock.acquire(10 * 60 * 1000L);
        try {
            doWakefulWork(intent);
        } finally {
            if (lock.isHeld()) lock.release();
        }
    }
}
