package com.Renrivo.android.helpers;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

public class StaticMethods {

    /** True when more than timeoutMs have passed since startMs (both System.currentTimeMillis based). */
    public static boolean isTimeout(long startMs, long timeoutMs) {
        return System.currentTimeMillis() - startMs > timeoutMs;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The app's version code, or 0 when it can't be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** A JWT without its signature (header and payload), so it can be logged; null stays null. */
    public static String CutTokenSignature(String token) {
        if (token == null) {
            return null;
        }
        int end = token.lastIndexOf('.');
        return end < 0 ? token : token.substring(0, end);
    }

    /** True while the device has a network connection. */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** True for a non-empty text that decodes as Base64. */
    public static boolean isBase64(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            return Base64.decode(value, Base64.DEFAULT).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** True when the device's location (GPS or network provider) is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
