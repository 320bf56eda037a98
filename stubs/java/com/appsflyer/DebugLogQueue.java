package com.appsflyer;

import android.util.Log;

/**
 * Stand-in for the AppsFlyer SDK's debug log queue, written for this project: pushed messages are
 * logged with android.util.Log.
 */
public class DebugLogQueue {

    private static final DebugLogQueue instance = new DebugLogQueue();

    public static DebugLogQueue getInstance() {
        return instance;
    }

    public void push(String message) {
        Log.d("AppsFlyer", message);
    }
}
