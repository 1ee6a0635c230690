// Stand-in for Play services' ConnectionResult: the status code for "available".
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
