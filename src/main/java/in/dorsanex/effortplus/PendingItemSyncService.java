/*
 * Background service that logs each intent it handles and starts a sync through AppUtils.startSync
 * on its worker thread.
 */
package in.dorsanex.effortplus;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class PendingItemSyncService extends IntentService {

    public PendingItemSyncService() {
        super("PendingItemSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("PendingItemSyncService","Calling Sync Service");
        AppUtils.startSync(getApplicationContext());
    }
}
