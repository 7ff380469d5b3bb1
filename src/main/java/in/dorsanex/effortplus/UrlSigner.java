package in.dorsanex.effortplus;

import android.util.Base64;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs URLs with HMAC-SHA1 using a URL-safe Base64 key.
 */
public class UrlSigner {

    /**
     * Static and shared by all instances. The key from the most recent constructor call is the one
     * computeSignature uses.
     */
    private static byte[] secretKey;

    public UrlSigner() {
    }

    /**
     * URL-safe '-' and '_' are mapped back to '+' and '/' before Base64 decoding.
     */
    public UrlSigner(String key) throws IOException {
        key = key.replace('-', '+');
        key = key.replace('_', '/');
        secretKey = Base64.decode(key, Base64.DEFAULT);
    }


    public static String signUrl(String urlString, String nonce, String secretKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        URL parsedUrl = new URL(urlString);
        String signature = new UrlSigner(secretKey).computeSignature(parsedUrl.getPath(), parsedUrl.getQuery(), nonce, secretKey);

        System.out.println("Signed URL :" + signature);
        return signature;
    }

    public String computeSignature(String canonicalizedUrl, String query, String nonce, String secretKey) throws InvalidKeyException,
            NoSuchAlgorithmException {
        // Path, query, nonce and key string are joined with no separators. A null query becomes
        // the text "null", and an empty nonce adds nothing.
        String stringToSign = canonicalizedUrl + query + nonce + secretKey;

        // Create a key specification from the secret key and HMAC algorithm.
        SecretKeySpec signingKey = new SecretKeySpec(UrlSigner.secretKey, "HmacSHA1");

        // sign the string with the key
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        // getBytes() uses the platform default charset.
        byte[] rawHmac = mac.doFinal(stringToSign.getBytes());

        String b64Sig = Base64.encodeToString(rawHmac, Base64.NO_WRAP);

        // Only '+' and '/' are mapped to URL-safe characters; any other character, such as
        // padding, is left unchanged.
        b64Sig = b64Sig.replace('+', '-');
        b64Sig = b64Sig.replace('/', '_');
        return b64Sig;
    }
}
