/*
 * Logs each broadcast it receives and, once the device has finished booting, starts VoIP by
 * launching VoipStarterActivity if Utils.isVoipRunning reports that the service is not up. It
 * ignores every other action apart from logging it.
 */
package net.obvovan.clear2voip.utils.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.obvovan.clear2voip.utils.SDKLogger;
import net.obvovan.clear2voip.utils.Utils;

/**
 * BroadcastReceiver class for receiving broadcasts at client side.
 *
 *
 */
public class SDKWrapperBroadcastsReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SDKLogger.i("WakeBroadcastReceiver", "onReceive accepted at SipSdkWrapper:" + intent.getAction()+" "+intent.getStringExtra("EVENT_TITLE"));

        {
            // If phone goes in boot mode and if service is not running - launch it.
            if ( "android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
            {
                if(Utils.isVoipRunning(context) == false)
                {
                    SDKLogger.i("Boot","Starting service in boot!!!");
                    Intent i = new Intent(context , VoipStarterActivity.class);
                    // NEW_TASK is required to start an activity from a receiver context, and
                    // CLEAR_TASK gives the starter a fresh task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(i);
                    // This return ends the only path that does any work. A boot while VoIP is
                    // already running gets no further handling.
                    return;
                }
            }

        }

    }
}
