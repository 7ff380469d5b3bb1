/*
 * Geocodes an address string on the service's worker thread. It then either stores the
 * straight-line distance from the device's last position to that address, or sends the address's
 * coordinates back over a local broadcast. The factory methods set the "workAddress",
 * "localWorkId" and "flag" extras that onHandleIntent reads. The intent's action picks the branch:
 * "updateWorkDistance" writes to WorksDao, "updateCustomerDistance" writes to CustomerRepository,
 * and any other action, or none, broadcasts the first match. The device position comes from the
 * static lastLocation or, if that is null, from last-known coordinates cached in settings. With no
 * connected network the service does nothing and broadcasts nothing.
 */
package in.dorsanex.effortplus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.dao.WorksDao;

import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>

 */
public class FetchAddressIntentService extends IntentService {

	/**
	 * Null until a successful geocode with no distance action sets it; broadcastResult sends
	 * whatever value it holds.
	 */
	private LatLng resultLatLng = null;
	/**
	 * Copied from each intent in onHandleIntent so that broadcastResult can echo them back to
	 * receivers.
	 */
	Long workId;
	int flag;
	/**
	 * Static, so a location set through createIntentWithLocation outlives that intent and is used
	 * for every later distance request until it is replaced.
	 */
	public static Location lastLocation;
	public FetchAddressIntentService() {
		super("FetchAddressIntentService");
	}

	/**
	 * Creates an intent for this service carrying the given work address.
	 *
	 * @see IntentService
	 */
	public static Intent createIntent(Context context, String workAddress) {
		Intent intent = new Intent(context, FetchAddressIntentService.class);
		intent.putExtra("workAddress", workAddress);
		return intent;
	}

	public static Intent createIntentWithFlag(Context context, String workAddress, Long workId, int flag) {
		Intent intent = new Intent(context, FetchAddressIntentService.class);
		intent.putExtra("workAddress", workAddress);
		intent.putExtra("localWorkId", workId);
		intent.putExtra("flag", flag);
		return intent;
	}

	/**
	 * The location travels through the static field rather than as an intent extra, and this
	 * factory sets no flag extra.
	 */
	public static Intent createIntentWithLocation(Context context, String workAddress, Long workId, Location location) {
		lastLocation = location;
		Intent intent = new Intent(context, FetchAddressIntentService.class);
		intent.putExtra("workAddress", workAddress);
		intent.putExtra("localWorkId", workId);
		return intent;
	}

	/**
	 * Result 0 means a match was found and 1 means none was. Receivers find the bundle under the
	 * "workAddress" extra of this action, and the ".RESULT_DATA_KEY" text is the same for either
	 * result.
	 */
	private void broadcastResult(int result) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(".LOCATION_DATA_EXTRA", resultLatLng);
		bundle.putString(".RESULT_DATA_KEY", "service not available");
		bundle.putInt("Result status", result);
		bundle.putLong("localWorkId", workId);
		bundle.putInt("flag", flag);

		Intent broadcastIntent = new Intent("com.example.android.threadsample.BROADCAST")
				.putExtra("workAddress", bundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * True only when there is an active network and it also reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isAvailable = false;
		if(connectivityManager.getActiveNetworkInfo() != null)
			isAvailable = true;
		return isAvailable && connectivityManager.getActiveNetworkInfo()
				.isConnected();
	}

	/**
	 * Geocodes the work address, then either stores the distance to it or
	 * broadcasts its location.
	 * */

	@Override
	protected void onHandleIntent(Intent intent) {

		if(!isNetworkAvailable()){
			return;
		}

		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		String locationValue = intent.getStringExtra("workAddress");
		// Defaults to 0 when no id extra was sent, as with createIntent.
		workId = intent.getLongExtra("localWorkId", 0);
		flag = intent.getIntExtra("flag", 0);
		String action = intent.getAction();
		
		List<Address> addresses = null;
		try {
			// Asks for up to two matches but uses only the first. Any exception leaves addresses
			// null, which leads to the failure broadcast.
			addresses = geocoder.getFromLocationName(locationValue, 2);
		} catch (Exception ioException) {

		}
		Address address;
		// The failure broadcast goes out whatever the action, including distance requests.
		if (addresses == null || addresses.size() == 0) {
			broadcastResult(1);
		} else {
			address = addresses.get(0);
			double latitude = address.getLatitude();
			double longitude = address.getLongitude();
			if(action != null){
				if (action.equals("updateWorkDistance")) {
					double calculatedLat = 0;
					double calculatedLon = 0;
					SettingsCache settingsCache = SettingsCache.getInstance(getApplicationContext());
					WorksDao localWorksDao = WorksDao.getInstance(getApplicationContext());
					// Falls back to cached strings; if either string is empty, both coordinates
					// stay 0.
					if (lastLocation == null) {
						String lastKnownLat = settingsCache.getString("lastknownLatitude");
						String lastKnownLon = settingsCache.getString("lastknownLongitude");
						if (!TextUtils.isEmpty(lastKnownLat) && !TextUtils.isEmpty(lastKnownLon)) {
							calculatedLat = Double.parseDouble(lastKnownLat);
							calculatedLon = Double.parseDouble(lastKnownLon);
						}
					} else {
						calculatedLat = lastLocation.getLatitude();
						calculatedLon = lastLocation.getLongitude();
					}
					// Zero is treated as "no position". For example, a cached latitude with an
					// empty longitude leaves both at 0 and skips the update, and so does a real
					// coordinate of exactly 0.
					if (calculatedLat != 0 && calculatedLon != 0) {
						float[] result = new float[1];
						Location.distanceBetween(calculatedLat, calculatedLon, address.getLatitude(), address.getLongitude(), result);
						// result[0] is the distance in metres from the device position to the
						// geocoded address.
						localWorksDao.setDistance(result[0], workId);
					}
				} else if (action.equals("updateCustomerDistance")) {
					double calculatedLat = 0;
					double calculatedLon = 0;
					SettingsCache settingsCache = SettingsCache.getInstance(getApplicationContext());
					CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
					if (lastLocation == null) {
						String lastKnownLat = settingsCache.getString("lastknownLatitude");
						String lastKnownLon = settingsCache.getString("lastknownLongitude");
						if (!TextUtils.isEmpty(lastKnownLat) && !TextUtils.isEmpty(lastKnownLon)) {
							calculatedLat = Double.parseDouble(lastKnownLat);
							calculatedLon = Double.parseDouble(lastKnownLon);
						}
					} else {
						calculatedLat = lastLocation.getLatitude();
						calculatedLon = lastLocation.getLongitude();
					}
					if (calculatedLat != 0 && calculatedLon != 0) {
						float[] result = new float[1];
						Location.distanceBetween(calculatedLat, calculatedLon, address.getLatitude(), address.getLongitude(), result);
						// The id from the "localWorkId" extra is used here as the customer key.
						customerRepository.updateDistance(result[0], workId);
					}
				}else {
					// Any action other than the two distance actions falls through to the
					// broadcast path.
					resultLatLng = new LatLng(address.getLatitude(),
							address.getLongitude());
					broadcastResult(0);
				}
			}else {
				resultLatLng = new LatLng(address.getLatitude(),
						address.getLongitude());
				broadcastResult(0);
			}
		}
	}

}
