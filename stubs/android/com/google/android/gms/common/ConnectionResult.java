// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-basement),
// which the on-device Google services app supplies; the stand-in client never fails to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    private final int errorCode;

    public ConnectionResult(int errorCode) { this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }
}
