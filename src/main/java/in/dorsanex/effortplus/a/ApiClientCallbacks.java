package in.dorsanex.effortplus.a;

import com.google.android.gms.common.api.k;

/**
 * Joins the three extended interfaces with a single clear2 method.
 */
public interface ApiClientCallbacks extends
        com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c_2, k {
    void clear2();
}
