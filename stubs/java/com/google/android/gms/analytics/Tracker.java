package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (Google Play services), written for this project:
 * send() logs the hit with android.util.Log and sends nothing.
 */
public class Tracker {

    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "tracker " + configResId + " hit " + hit);
    }
}
