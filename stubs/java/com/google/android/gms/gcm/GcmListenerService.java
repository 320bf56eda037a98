package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GcmListenerService, written for this project: the push
 * stand-in (GoogleCloudMessaging) starts the app's subclass, found by its intent filter
 * com.google.android.c2dm.intent.RECEIVE, with a push's data as the intent's extras, and each start
 * hands them to onMessageReceived(from, data) on the main thread.
 */
public class GcmListenerService extends Service {

    /** The extra that carries the sender of a push; it is not part of the data. */
    static final String EXTRA_FROM = "com.google.android.gms.gcm.from";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GoogleCloudMessaging.ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
