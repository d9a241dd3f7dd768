/*
 * Stand-in for Google Play services' availability check. The served play-services-base passes
 * only on a device with Google's signed Play services app, so this one answers from whether the
 * Play services package is installed and enabled on the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled
                    ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // The real method also accepts SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_INVALID.
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A plain dialog that says what is wrong; the store that would fix it is not rebuilt. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // requestCode is ignored here; the real dialog starts its fix with it.
        return new AlertDialog.Builder(activity)
                .setMessage(errorCode == ConnectionResult.SERVICE_DISABLED
                        ? "Google Play services is disabled." : "Google Play services is missing.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
