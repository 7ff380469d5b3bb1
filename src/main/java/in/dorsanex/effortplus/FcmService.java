package in.dorsanex.effortplus;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * The token refresh callback below has an empty body.
 */
public class FcmService extends FirebaseInstanceIdService {
	// Token refreshes are not handled here.
	@Override
	public void onTokenRefresh() {

	}
}
