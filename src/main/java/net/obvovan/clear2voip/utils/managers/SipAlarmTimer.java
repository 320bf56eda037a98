/*
 * Schedules wake-up alarms through AlarmManager that broadcast back to this same receiver. On each
 * alarm it either starts VoIP through VoipStarterActivity or sends REFRESH to the running
 * VoipService. All state is static, so the instance Android creates for each broadcast and the
 * getInstance singleton share one AlarmManager and one PendingIntent. setContext must be called
 * with the service before either fire method; until then, both methods do nothing.
 */
package net.obvovan.clear2voip.utils.managers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

import net.obvovan.clear2voip.service.VoipService;
import net.obvovan.clear2voip.utils.SDKLogger;
import net.obvovan.clear2voip.utils.Utils;

/**
 * Timer class used for managing timer events.
 *
 *
 */
public class SipAlarmTimer extends WakefulBroadcastReceiver
{
    final static String TAG = "SipAlarmTimer";
    private static SipAlarmTimer mInstance = null;
    private static AlarmManager mAlarmMgr = null;
    /**
     * The repeating alarm and the one-shot alarm reuse this one PendingIntent. Because both target
     * the same intent, scheduling one replaces the other in AlarmManager.
     */
    private static PendingIntent mAlarmIntent = null;
    /**
     * This field is set only through setContext. While it is null, fireAlarmEverySeconds and
     * fireAlarmOnce return without scheduling anything.
     */
    private static VoipService mContext = null;


    /**
     * Returns an instance of SipAlarmTimer class.
     * <p>
     * It internally creates an instance if it does not exist.
     * </p>
     * @return - Instance of SipAlarmTimer class.
     */
    public static SipAlarmTimer getInstance()
    {
        if(null == mInstance)
        {
            mInstance = new SipAlarmTimer();
        }

        return mInstance;
    }


    /** Method to stop the pending alarms. */
    public void cancelAlarmEverySeconds()
    {
        // There is nothing to cancel until a fire method has built the PendingIntent, and
        // mAlarmMgr is assigned on that same path.
        if(mAlarmIntent != null)
        {
            mAlarmMgr.cancel(mAlarmIntent);
        }

    }

    /**
     * Method to fire repetitive alarms.
     * @param seconds - Time interval after which alarm should fire.
     */
    public void fireAlarmEverySeconds(int seconds)
    {
        SDKLogger.v(TAG, "fireAlarmEverySeconds:"+seconds);

        if(null != mContext)
        {

            if(null == mAlarmMgr)
            {

                mAlarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            }

            // Clears any earlier alarm on this intent so that the new interval starts from now.
            cancelAlarmEverySeconds();

            if (null == mAlarmIntent)
            {
                Intent intent = new Intent(mContext, SipAlarmTimer.class);
                mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // For example, seconds = 30 gives a first trigger 30 s from now and then one every
            // 30000 ms.
            calendar.add(Calendar.SECOND, seconds);

            mAlarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    seconds*1000, mAlarmIntent);
        }
    }

    /**
     * Method to fire a single alarm.
     * @param milliSeconds - Time interval after which alarm should fire.
     */
    @SuppressLint("NewApi")
    public void fireAlarmOnce(int milliSeconds)
    {
        if(null != mContext)
        {

            if(null == mAlarmMgr)
            {

                mAlarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            }

            if (null == mAlarmIntent)
            {

                Intent intent = new Intent(mContext, SipAlarmTimer.class);
                mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MILLISECOND, milliSeconds);

            // From API 19, set() may be delivered inexactly, so setExact keeps the one-shot time
            // precise. Older versions deliver set() exactly.
            if (Build.VERSION.SDK_INT >= 19)
            {
                mAlarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmIntent);
            }
            else
            {
                mAlarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmIntent);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SDKLogger.v(TAG, "OnReceive");

        // If VoIP is not running, launch the starter activity. NEW_TASK is required to start an
        // activity from a receiver context.
        if (Utils.isVoipRunning(context) == false)
        {
            SDKLogger.v(TAG, "3. Voip Not running");
            Intent i = new Intent(context, VoipStarterActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            SDKLogger.i(TAG, "3. Starting service from timer!!!");
            context.startActivity(i);
        }
        else
        {
            SDKLogger.v(TAG, "Voip running - refresh");
            // If VoIP is running, deliver the REFRESH action to the existing service through
            // startService.
            Intent i = new Intent(context.getApplicationContext(), VoipService.class);
            i.setAction("net.obvovan.clear2voip.REFRESH");
            context.getApplicationContext().startService(i);
        }
    }

    /**
     * Stored statically, so every instance sees the service, including the one Android creates to
     * receive alarms.
     */
    public void setContext(VoipService context) {
        SipAlarmTimer.mContext = context;
    }
}
