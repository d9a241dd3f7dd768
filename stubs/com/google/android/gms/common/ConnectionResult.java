/*
 * Stand-in for Google Play services' ConnectionResult: the result codes of the availability check
 * that the app reads. The real library is not used (see GooglePlayServicesUtil).
 */
package com.google.android.gms.common;

/**
 * Only three codes; the real class defines more.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
