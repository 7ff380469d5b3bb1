package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.json.JSONTokener;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagRepository;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TagDao;

/**
 * Fetches one customer that is pending sync (extra "remoteCustomerId") from
 * GET service/customer/get/{employeeId}/{remoteCustomerId}, imports the answer as
 * FetchNearbyCustomersService does (but whole, so no longer pending), and always ends with the local "FETCH_CUSTOMER_DONE"
 * (extra "error" on failure).
 */
public class FetchCustomerService extends JobIntentService {

    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FetchCustomerService.class, 1008, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        String error = null;
        try {
            SettingsCache settings = SettingsCache.getInstance(context);
            long remoteCustomerId = intent.getLongExtra("remoteCustomerId", 0L);
            Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
            uriBuilder.appendEncodedPath("service/customer/get/" + settings.getString("employeeId") + "/" + remoteCustomerId);
            AppUtils.addAuthParams(context, uriBuilder, true);
            String url = AppUtils.resolveUrl(uriBuilder.build().toString(), "");
            okhttp3.Request request = new okhttp3.Request.Builder().get().url(url).build();
            String json = AppUtils.getHttpClient(context).newCall(request).execute().body().string();
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                JSONObject response = (JSONObject) value;
                CustomerTagRepository tagRepository = CustomerTagRepository.getInstance(context);
                AnniversaryStore anniversaryStore = AnniversaryStore.getInstance(context);
                AppUtils.importCustomers(AppUtils.getJsonArray(response, "customers"), CustomerRepository.getInstance(context),
                        context, false, false, tagRepository, true, null, anniversaryStore);
                AppUtils.importCustomerTags(AppUtils.getJsonArray(response, "customerTags"), context, tagRepository);
                AppUtils.importTags(AppUtils.getJsonArray(response, "tags"), context, TagDao.getInstance(context));
                AppUtils.importAnniversaryEvents(AppUtils.getJsonArray(response, "anniversaryEvents"), context, anniversaryStore);
            } else {
                error = "Received unexpected response from the cloud.";
            }
        } catch (Exception e) {
            error = "Network fetch failed.";
            EffortApplication.log("FetchCustomerService", e.toString());
        } finally {
            Intent done = new Intent("in.dorsanex.effortplus.FETCH_CUSTOMER_DONE");
            if (error != null) {
                done.putExtra("error", error);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(done);
        }
    }
}
