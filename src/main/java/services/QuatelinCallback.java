/*
 * Keeps the user's presence in step with the app's lifecycle. On creation it waits for the XMPP
 * connection and sets last-seen as foreground. When the task is removed it sets last-seen as
 * background, clears notifications and resets file statuses in the chat database, then stops.
 */
package services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quatelin.R;

import app.xmpp.XmppClient;

import data.ChatDatabase;
import data.Data;

import utils.Logger;

public class QuatelinCallback extends Service {

    @Override
    public final IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Wait for connection
                int wait = 0;
                // Polls every 500 ms for at most 60 rounds, about 30 seconds. After that the
                // last-seen update below runs even if the connection is still down.
                while ((XmppClient.connection == null || !XmppClient.connection.isConnected()) && wait < 60) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    wait++;
                }

                Data.connectionConfig.setLastSeen(getResources().getString(R.string.default_status), "fg");
            }
        }) .start();
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags,
                                    final int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Logger.logInfo("QuatelinCallback", "onTaskRemoved()");

        Data.connectionConfig.setLastSeen(getResources().getString(R.string.default_status), "bg");

        // Cleanup is skipped while Data reports the first enter, but the bg update above runs
        // either way.
        if(!Data.isFirstEnter()) {
            try {
                NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancelAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // The application context is used here because the task is being removed.
                ChatDatabase.getInstance(getApplicationContext()).openDatabase();
                ChatDatabase.getInstance(getApplicationContext()).resetFileStatus();
                ChatDatabase.getInstance(getApplicationContext()).closeDatabase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
