/*
 * Ignores the intent contents. When it fires, it asks the shared DialerMediaManager, which must
 * already exist, to request transient voice-call audio focus.
 */
package net.obvovan.clear2voip.utils.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaCloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        DialerMediaManager.getInstance().requestAudioFocus();
	}
}
