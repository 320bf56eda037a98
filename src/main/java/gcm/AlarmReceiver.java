/*
 * On every broadcast it receives, logs and then runs a fresh GcmKeepAlive built on the application
 * context from Data, not on the receiver's context.
 */
package gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import data.Data;

import utils.Logger;

public class AlarmReceiver extends BroadcastReceiver {

    private final String tag = "AlarmReceiver";
    private GcmKeepAlive keepAlive;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(tag, "AlarmReceiver");
        keepAlive = new GcmKeepAlive(Data.getAppContext());
        keepAlive.keepAlive();
    }
}
