/*
 * On each alarm, disconnects the shared connection when the screen is off and no call is active,
 * unless the last message arrived within the past five minutes. Data.lastCaller is read as a time
 * in seconds, and an unparsable value is treated as if there were no recent message.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import data.Data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import utils.Logger;

public class DisconnectAlarmReceiver extends BroadcastReceiver {
	private final String tag = "DisconnectAlarmReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
            Logger.logInfo(tag, "DisconnectAlarmReceiver");
            boolean needToCacelDisconnectAlarm = false;
            if (Data.lastCaller != null
                    && !Data.lastCaller.equals("")) {
                try {
                    DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    Calendar cal = Calendar.getInstance();
                    Calendar lastMessage = Calendar.getInstance();
                    // Seconds are scaled to milliseconds and five minutes are added, so
                    // "1700000000" becomes 1700000300000 ms. A current time of 1700000200000 ms is
                    // not after that, so the flag becomes true and nothing is disconnected.
                    lastMessage.setTimeInMillis(Long
                            .parseLong(Data.lastCaller) * 1000);
                    lastMessage.add(Calendar.MINUTE, 5);
                    Logger.logInfo(tag, "now: " + sdf.format(cal.getTime()));
                    Logger.logInfo(
                            tag,
                            "last message (+5): "
                                    + sdf.format(lastMessage.getTime()));
                    Logger.logInfo(tag,
                            "need to disconnect? " + cal.after(lastMessage));
                    if (cal.after(lastMessage)) {
                        needToCacelDisconnectAlarm = false;
                    } else {
                        needToCacelDisconnectAlarm = true;
                    }
                } catch (Exception e) {
                    Logger.logWarning(tag, "Exception: DateFormat");
                    e.printStackTrace();
                }
            }
            // The flag stays false when lastCaller is null, empty or unparsable, so those cases
            // fall through to the screen check.
            if (!needToCacelDisconnectAlarm) {
				try {
					PowerManager powerManager;
					// isInteractive is used from API level 20 and isScreenOn below it. Both give
					// the screen-on flag that is passed on.
					if (Build.VERSION.SDK_INT >= 20) {
						powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						disconnectIfNeeded(powerManager.isInteractive());
					} else {
						powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						disconnectIfNeeded(powerManager.isScreenOn());
					}
				} catch (Exception e){
                    Logger.logWarning(tag, "Exception (PowerManager): " + e);
                    // If the power state cannot be read, the screen is treated as off, which lets
                    // the disconnect go ahead.
                    disconnectIfNeeded(false);
                }
			}
	}

	private void disconnectIfNeeded(boolean screenOn){
		try{
		// Nothing happens while Data.activeCall is set. The disconnect runs off the caller's
		// thread, and only when a connected connection exists.
		if (!screenOn && !Data.activeCall) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
							if(Data.connectionConfig.connection != null && Data.connectionConfig.connection.isConnected()){
								Logger.logInfo(tag, "disconnect xmpp");
								// Runs on the new thread. Errors here are logged and never reach
								// the alarm callback.
								Data.connectionConfig.disconnect();
							}
					} catch (Exception e) {
                        Logger.logWarning(tag, "Exception (disconnect xmpp): " + e);
					}
				}
			}).start();
		}
		} catch(Exception e){
            Logger.logWarning(tag, "Exception (disconnectIfNeeded()): " + e);
		}
	}

}
