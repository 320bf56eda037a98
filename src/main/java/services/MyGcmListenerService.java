package services;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.quatelin.R;
import com.quatelin.call.IncomingCallActivitym;

import data.ChatDatabase;
import data.Data;
import data.NumberRecord;

import utils.Logger;
import utils.Utils2;

/**
 * Receives the servers' pushes: an incoming call, whose data are the extras the incoming-call
 * screen reads, or a message (msgTxt) for a device that is not in the chat, which goes to its
 * notification, or to the unlock notification when the number it came for (identity) is locked.
 */
public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Logger.logInfo("MyGcmListenerService", "onMessageReceived() from: " + from);
        if (data.containsKey("msgTxt")) {
            ChatDatabase.getInstance(this).openDatabase();
            NumberRecord number = ChatDatabase.getInstance(this).getIdentityByNumber(data.getString("identity"));
            ChatDatabase.getInstance(this).closeDatabase();
            if (number != null && number.lockState == 1) {
                Utils2.sendUnlockNotification(this, data, getString(R.string.notification_unlock_text), getString(R.string.app_name));
            } else {
                Utils2.sendCallNotification(this, data, data.getString("callerName") + ": " + data.getString("msgTxt"), getString(R.string.app_name), 0);
            }
            return;
        }
        // Keeps IncomingCallActivitym from handing over to MainActivity in onResume.
        Data.isPaused = true;
        Intent intent = new Intent(this, IncomingCallActivitym.class);
        intent.putExtras(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
