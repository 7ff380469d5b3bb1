/*
 * Background service that runs a server-side work search and stores the results locally. It builds
 * an authenticated search URL from the query, employee id and form spec id, then fetches the JSON.
 * From the reply it saves forms, customers, territories, anniversary events, works and work
 * statuses through their stores. It ends by broadcasting WORK_SEARCH_DONE locally, adding an
 * "error" extra when something failed, so that listeners learn the search has finished.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagRepository;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Work;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WorksSearchService extends WakefulIntentService {

    private SettingsCache prefs;
    private CustomerRepository customerStore;
    private CustomerTagRepository customerTagRepository;
    private WorksDao workStore;
    private TerritoryDao territoryStore;
    private WorkStatusDao workStatusStore;
    private AnniversaryStore anniversaryStore;
    Context context;
    /**
     * Media type constant that this class exposes but does not use itself.
     */
    public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public WorksSearchService() {
        super("WorksSearchService");
    }

    /**
     * The store singletons are fetched on every call, and prefs must be set before buildSearchUrl
     * reads employeeId from it.
     */
    @Override
    protected void doWakefulWork(Intent intent) {
        Intent broadcastIntent;
        context = this;
        prefs = SettingsCache.getInstance(getApplicationContext());
        customerStore = CustomerRepository.getInstance(getApplicationContext());
        customerTagRepository = CustomerTagRepository.getInstance(getApplicationContext());
        workStore = WorksDao.getInstance(getApplicationContext());
        territoryStore = TerritoryDao.getInstance(getApplicationContext());
        anniversaryStore = AnniversaryStore.getInstance(getApplicationContext());
        workStatusStore = WorkStatusDao.getInstance(getApplicationContext());
        List<Work> worksList = new ArrayList<>();
        if (intent != null) {
            String mError = null;
            try {
                // A missing formSpecId defaults to 0, which then appears as the last path segment
                // of the URL.
                long formSpecId = intent.getLongExtra("formSpecId", 0l);
                String type = intent.getStringExtra("type");
                String query = "";
                // For the "query" type an empty query ends the work early; the finally block still
                // sends the done broadcast, without an error.
                if ("query".equalsIgnoreCase(type)) {
                    query = intent.getStringExtra("query");
                    if (TextUtils.isEmpty(query)) {
                        return;
                    }
                }

                String url = buildSearchUrl(query, formSpecId);

                ApiResponseStore apiResponseStore = ApiResponseStore.getInstance(getApplicationContext());
                // The URL is stored before the request is sent, so it is available even if the
                // fetch fails.
                apiResponseStore.saveResponse("work_search_url", url);
                OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
                Response response = null;

                // The request is sent only for the "query" type, after resolveUrl is applied with
                // an empty second argument.
                if ("query".equalsIgnoreCase(type)) {
                    url = AppUtils.resolveUrl(url, "");
                    response = httpClient.newCall(new Request.Builder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                }
                String responseBody = response.body().string();
                Log.w("WorksSearchService", "response " + responseBody);
                // The raw body is saved before parsing, so it is kept even when the JSON turns out
                // to be unusable.
                apiResponseStore.saveResponse("fetch_searched_works_response_json", responseBody);
                JSONTokener tokener = new JSONTokener(responseBody);
                Object wrapper = tokener.nextValue();
                // A reply that is not a JSON object, such as an array, ends the work with no
                // error, and listeners still get the done broadcast.
                if (!(wrapper instanceof JSONObject)) {
                    return;
                }
                JSONObject wrapperObject = (JSONObject) wrapper;
                FormListParser parser = new FormListParser(getApplicationContext());
                // A missing "forms" key skips form parsing; the rest is still saved.
                if (wrapperObject.opt("forms") instanceof JSONObject) {
                    parser.parse(responseBody, true);
                }

                AppUtils.importCustomers(AppUtils.getJsonArray(wrapperObject, "customers"), customerStore, getApplicationContext(), false, false, customerTagRepository, false, null, anniversaryStore);
                AppUtils.saveTerritories(AppUtils.getJsonArray(wrapperObject, "territories"), getApplicationContext(), territoryStore);
                AppUtils.importAnniversaryEvents(AppUtils.getJsonArray(wrapperObject, "anniversaryEvents"), getApplicationContext(), anniversaryStore);
                // parseWorks fills worksList, which is then saved entry by entry.
                AppUtils.parseWorks(AppUtils.getJsonArray(wrapperObject, "works"), worksList, getApplicationContext());
                for (Work work : worksList) {
                    // A work whose cached flag is unset is marked as cached, while an explicit
                    // true or false from the server is kept.
                    if (work.getCached() == null) {
                        work.setCached(true);
                    }
                    workStore.save(work, null, false);
                }

                AppUtils.saveWorkStatuses(AppUtils.getJsonArray(wrapperObject, "workStatus"), getApplicationContext(), workStatusStore, null);


            } catch (MalformedURLException e) {
                mError = "Bad URL";
            } catch (IOException e) {
                mError = "Network fetch failed.";
            } catch (Throwable t) {
                EffortApplication.log("WorksSearchService", "Caught throwable: " + t.toString());
                Log.e("WorksSearchService", "Caught throwable: " + t.toString(), t);
                mError = "Work search failed.";
            } finally {
                // The finally block runs on every path through the try, including the early
                // returns, so each search with an intent produces exactly one done broadcast.
                broadcastIntent = new Intent("in.dorsanex.effortplus.WORK_SEARCH_DONE");
                if (!TextUtils.isEmpty(mError)) {
                    broadcastIntent.putExtra("error", mError);
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
            }
        } else {
            // A null intent still produces the done broadcast; the empty check on null is always
            // true, so no error extra is added.
            broadcastIntent = new Intent("in.dorsanex.effortplus.WORK_SEARCH_DONE");
            if (!TextUtils.isEmpty(null)) {
                broadcastIntent.putExtra("error", (String) null);
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
            return;
        }

    }

    /**
     * Produces the base URL plus "service/work/search/<employeeId>/<formSpecId>?query=<query>"
     * with auth parameters. For example, with query "pump" and formSpecId 7 the path ends in
     * ".../7?query=pump&...". appendEncodedPath leaves the path text as it is, while
     * appendQueryParameter encodes the query value.
     */
    private String buildSearchUrl(String query, Long formSpecId) {
        String baseURL = getString(R.string.server_base_url);
        Uri.Builder uriBuilder = Uri.parse(baseURL).buildUpon();
        uriBuilder.appendEncodedPath("service/work/search/" + prefs.getString("employeeId") + "/" + formSpecId);
        uriBuilder.appendQueryParameter("query", query);
        AppUtils.addAuthParams(getApplicationContext(), uriBuilder, true);
        return uriBuilder.build().toString();
    }
}
