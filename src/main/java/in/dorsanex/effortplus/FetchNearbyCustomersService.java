/*
 * Fetches customers near a given latitude and longitude, and imports them with their customer
 * tags, tags and anniversary events into local stores. Work arrives through enqueue, either
 * directly or from ManualFixReceiver, which first deletes purpose-17 locations and then forwards
 * the extras it received. The handler POSTs an empty body to a URL whose query carries position,
 * limit, radius, the IDs of synced customers and isTagAware. It records the URL and response in
 * ApiResponseStore and passes each JSON array to an AppUtils import helper. A local
 * FETCH_NEARBY_DONE broadcast always ends the work, carrying an "error" extra when a step failed.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.AnniversaryStore;
import in.dorsanex.effortplus.dao.ApiResponseStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagRepository;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.TagDao;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FetchNearbyCustomersService extends JobIntentService {
  /**
   * Content type for the empty POST body; all request data travels in the query string.
   */
  public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
  SettingsCache sessionPrefs;
  private double latitude;
  private double longitude;
  private CustomerTagRepository customerTagStore;
  private TagDao tagStore;
  private CustomerRepository customerStore;
  private AnniversaryStore anniversaryStore;

  static void enqueue(Context context, Intent intent) {
    // JobIntentService requires the same job ID, here 1005, for every enqueue of this service.
    enqueueWork(context, FetchNearbyCustomersService.class, 1005, intent);
  }

  /**
   * The fix LocationUpdateServiceForForm got for a pending manual nearby request (purpose 17 locations),
   * local "FETCH_NEARBY_MANNUAL_DONE" with latitude and longitude: the request is answered, and the
   * customers near that fix are fetched.
   */
  public static class ManualFixReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      in.dorsanex.effortplus.dao.LocationsDao.getInstance(context).deletePurpose17Locations();
      // The copied extras carry the latitude and longitude that onHandleWork reads.
      enqueue(context, new Intent(context, FetchNearbyCustomersService.class).putExtras(intent));
    }
  }

  @Override
  protected void onHandleWork(Intent intent) {

    this.sessionPrefs = SettingsCache.getInstance(getApplicationContext());
    this.customerTagStore = CustomerTagRepository.getInstance(getApplicationContext());
    this.tagStore = TagDao.getInstance(getApplicationContext());
    this.customerStore = CustomerRepository.getInstance(this
        .getApplicationContext());
    CustomerRepository repository = CustomerRepository.getInstance(this
        .getApplicationContext());
    this.anniversaryStore = AnniversaryStore.getInstance(getApplicationContext());

    String error = null;
    try {

      String url = getString(R.string.server_base_url);
      Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
      uriBuilder.appendEncodedPath("service/customer/search/nearest/" + sessionPrefs.getString("employeeId"));
      AppUtils.addAuthParams(getApplicationContext(), uriBuilder, true);

      this.latitude = intent.getDoubleExtra("latitude", 0.0);
      this.longitude = intent.getDoubleExtra("longitude", 0.0);
      // An exact 0 in either coordinate, including a missing extra, ends the work here. The
      // finally block still broadcasts, with no error.
      if (latitude == 0 || longitude == 0) {
        return;
      }

      okhttp3.OkHttpClient okHttpClient = AppUtils.getHttpClient(getApplicationContext());

      // The URL is switched to OkHttp's builder so that query values are encoded when added.
      okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(uriBuilder.build().toString()).newBuilder();
      urlBuilder.addQueryParameter("lat", String.valueOf(this.latitude));
      urlBuilder.addQueryParameter("lng", String.valueOf(this.longitude));

      // An empty or missing setting falls back to "10"; the radius below follows the same rule.
      String limit = sessionPrefs.getString("defaultNbcLimit");

      if (!TextUtils.isEmpty(limit)) {
        urlBuilder.addQueryParameter("limit", limit);
      } else {
        urlBuilder.addQueryParameter("limit", "10");
      }

      String radius = sessionPrefs.getString("defaultNbcRadius");

      if (!TextUtils.isEmpty(radius)) {
        urlBuilder.addQueryParameter("radius", radius);
      } else {
        urlBuilder.addQueryParameter("radius", "10");
      }

      // The IDs are joined with commas, so [3, 8] is sent as "3,8". A null list sends an empty
      // customerIds value.
      List<Long> customerIdList = repository.getSyncedCustomerIds(false);

      if (customerIdList != null) {
        urlBuilder.addQueryParameter("customerIds", TextUtils.join(",", customerIdList));
      } else {
        urlBuilder.addQueryParameter("customerIds", "");
      }

      urlBuilder.addQueryParameter("isTagAware", "true");

      ApiResponseStore responseStore = ApiResponseStore.getInstance(getApplicationContext());
      // This saved URL has no query parameters. The "request_json" entry below holds the full
      // query URL, because the body is empty.
      responseStore.saveResponse("fetch_nearby_customers_url", uriBuilder.build().toString());

      String postJson = urlBuilder.toString();
      responseStore.saveResponse("fetch_nearby_customers_request_json", postJson);

      postJson = AppUtils.resolveUrl(urlBuilder.build().toString(), "");
      okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(JSON_MEDIA_TYPE, "");
      okhttp3.Request request = new okhttp3.Request.Builder().post(requestBody).url(postJson).build();
      String json = okHttpClient.newCall(request).execute().body().string();
      responseStore.saveResponse("fetch_nearby_customers_response_json", json);
      Object jsonTokener = new JSONTokener(json).nextValue();
      if (jsonTokener instanceof JSONObject) {
        JSONObject responseJsonObject = (JSONObject) jsonTokener;
        Object customersJson = responseJsonObject.opt("customers");
        // Customers are imported only when "customers" is an array. The other three keys are
        // always passed to their import helpers.
        if (customersJson instanceof JSONArray) {
          JSONArray responseJson = AppUtils.getJsonArray(responseJsonObject, "customers");
          AppUtils.importCustomers(responseJson, repository, getApplicationContext(), false, true, customerTagStore, true, null, anniversaryStore);
        }
        JSONArray responseJson = AppUtils.getJsonArray(responseJsonObject, "customerTags");
        AppUtils.importCustomerTags(responseJson, getApplicationContext(), customerTagStore);

        responseJson = AppUtils.getJsonArray(responseJsonObject, "tags");
        AppUtils.importTags(responseJson, getApplicationContext(), tagStore);


        responseJson = AppUtils.getJsonArray(responseJsonObject, "anniversaryEvents");
        AppUtils.importAnniversaryEvents(responseJson, getApplicationContext(), anniversaryStore);

      } else {
        error = "Received unexpected response from the cloud.";
      }

    } catch (MalformedURLException e) {
      error = "Bad URL";

    } catch (IOException e) {
      error = "Network fetch failed.";

    } catch (JSONException e) {
      error = "Received unexpected response from the cloud.";

    } catch (ParseException e) {
      error = "Received unexpected response from the cloud.";

    } catch (Throwable throwable) {
      // Any other failure is logged and reported to listeners as a network failure.
      EffortApplication.log("FtchNCustomersService",
          "Caught throwable: " + throwable.toString());
      error = "Network fetch failed.";
    } finally {

      // every path reports completion once, with the error if there was one
      Intent actionListBroadcast = new Intent("in.dorsanex.effortplus.FETCH_NEARBY_DONE");
      // The "error" extra is absent on success and on the early return.
      if (!TextUtils.isEmpty(error)) {
        actionListBroadcast.putExtra("error", error);
      }
      // LocalBroadcastManager delivers the result only to receivers registered inside this app.
      android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionListBroadcast);

    }
  }
}
