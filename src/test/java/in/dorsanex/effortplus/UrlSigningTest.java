/*
 * Builds a signed server URL the way the app does and checks it against a running server.
 * signedTimeUrl appends the getServerCurrentTime path to the configured base URL.
 * AppUtils.addAuthParams then adds the device code, token, app version and signature, and the URL
 * is resolved. get sends it with the app's own HTTP client. The untouched URL must answer 200 with
 * serverCurrentTime, and one with the code parameter swapped must answer 403 with error code 4001.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import in.dorsanex.effortaeoncredit.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;
import okhttp3.Response;

/** The common parameters and the signature the app puts on its calls, checked by the server. */
@RunWith(RobolectricTestRunner.class)
public class UrlSigningTest extends ProvisionedDevice {

    private String signedTimeUrl() {
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/getServerCurrentTime");
        AppUtils.addAuthParams(context, builder, true);
        return AppUtils.resolveUrl(builder.build().toString(), "");
    }

    private Response get(String url) throws Exception {
        return AppUtils.getHttpClient(context).newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    public void signedCallCarriesTheDeviceAndIsAcceptedAndATamperedOneIsNot() throws Exception {
        provisioned();
        String url = signedTimeUrl();
        Uri uri = Uri.parse(url);
        assertEquals(KNOWN_DEVICE, uri.getQueryParameter("code"));
        // The token on the URL must equal the one stored in settings at provisioning.
        assertEquals(settings().getString("effortToken"), uri.getQueryParameter("effortToken"));
        assertTrue(uri.getQueryParameter("appVersion") != null && uri.getQueryParameter("signature") != null);

        Response ok = get(url);
        assertEquals(200, ok.code());
        assertTrue(new JSONObject(ok.body().string()).has("serverCurrentTime"));

        // another device's code under this signature
        Response forged = get(url.replace("code=" + KNOWN_DEVICE, "code=358240051111111"));
        assertEquals(403, forged.code());
        assertEquals("4001", new JSONObject(forged.body().string()).getString("code"));
    }
}
