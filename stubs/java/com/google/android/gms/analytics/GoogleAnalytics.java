package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (Google Play services), written for this project: it hands out
 * trackers that only log their hits with android.util.Log; nothing is sent anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker for the given tracker configuration (an xml resource id). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
