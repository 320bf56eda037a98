package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK, written for this project: tracking calls are only logged with
 * android.util.Log; nothing is sent to AppsFlyer, so no conversion data ever arrives for the
 * listener.
 */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";

    public static void setAppsFlyerKey(String key) {
        Log.i(TAG, "setAppsFlyerKey");
    }

    public static void sendTracking(Context context) {
        Log.i(TAG, "sendTracking " + context.getPackageName());
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        Log.i(TAG, "registerConversionListener");
    }

    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + eventValues);
    }

    public static void onActivityResume(Activity activity) {
        Log.i(TAG, "onActivityResume " + activity.getClass().getSimpleName());
    }

    public static void onActivityPause(Activity activity) {
        Log.i(TAG, "onActivityPause " + activity.getClass().getSimpleName());
    }
}
