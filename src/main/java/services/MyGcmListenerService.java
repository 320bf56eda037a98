package services;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.quatelin.call.IncomingCallActivitym;

import data.Data;

import utils.Logger;

/**
 * Receives the call server's pushes: an incoming call, whose data are the extras the incoming-call
 * screen reads.
 */
public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Logger.logInfo("MyGcmListenerService", "onMessageReceived() from: " + from);
        // Keeps IncomingCallActivitym from handing over to MainActivity in onResume.
        Data.isPaused = true;
        Intent intent = new Intent(this, IncomingCallActivitym.class);
        intent.putExtras(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
