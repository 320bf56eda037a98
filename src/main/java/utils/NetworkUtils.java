/*
 * Answers connectivity questions from the system services: whether any network is connected,
 * whether it is Wi-Fi, which mobile generation the telephony service reports, and an OS-version
 * query fragment. isFastConnection combines the Wi-Fi check, which always uses Data.appContext,
 * with the generation lookup on the context it is given.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import data.Data;
import data.DeviceInfo;

/**
 * Network state for the screens; the forms without a Context use Data.appContext.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable() {
        // Requires Data.appContext to be set before it is called.
        return isNetworkAvailable(Data.appContext);
    }

    public static boolean isWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Data.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only for a connected Wi-Fi network; a connected mobile network gives false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Wi-Fi, or a mobile network faster than 2G.
     */
    public static boolean isFastConnection(Context context) {
        // Short-circuits on Wi-Fi; otherwise anything not classed "2G" counts as fast, so a type
        // that falls to "Unknown" also returns true.
        return isWifi() || !getNetworkType(context).equals("2G");
    }

    /**
     * The OS version as a query parameter, for requests that already carry "&os=android".
     */
    public static String getOsInfo(Context context) {
        return "&osVersion=" + DeviceInfo.getSdkVersion();
    }

    /**
     * The generation of the mobile network: "2G", "3G", "4G", "5G", or "Unknown".
     */
    public static String getNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each listed radio type maps to a generation label; any other value, including the
        // unknown type, falls to the default.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            // LTE alone is classed as 4G.
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Unknown";
        }
    }
}
