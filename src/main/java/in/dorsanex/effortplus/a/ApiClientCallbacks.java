/*
 * Bundles Google API client connection, connection-failure and result callbacks into one type,
 * adding clear2.
 */
package in.dorsanex.effortplus.a;

import com.google.android.gms.common.api.ResultCallback;

public interface ApiClientCallbacks extends
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, ResultCallback {
    void clear2();
}
