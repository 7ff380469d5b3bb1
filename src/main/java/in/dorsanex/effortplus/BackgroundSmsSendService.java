package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import in.dorsanex.effortplus.dao.SimCardChangeStore;
import in.dorsanex.effortplus.model.SimChangeMessage;

public class BackgroundSmsSendService extends JobIntentService {

    private SimCardChangeStore simCardChangeStore;

    static void enqueueSend(Context ctx, Intent intent) {
        // JobIntentService needs the same job id on every enqueue for this service class, so 1009
        // must not change.
        enqueueWork(ctx, BackgroundSmsSendService.class, 1009, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        simCardChangeStore = SimCardChangeStore.getInstance(getApplicationContext());
        // Every pending message is sent on each run; an empty queue sends nothing.
        for (SimChangeMessage message : simCardChangeStore.getPendingMessages()) {
            AppUtils.sendSms(message, getApplicationContext());
        }
    }
}
