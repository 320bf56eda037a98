/*
 * Runs one VoIP startup sequence at a time. It holds a partial wake lock, sets APP_IS_ON to true
 * in default preferences and starts the service through Clear2VoIPClient. It then polls every 100
 * ms until Utils.isVoipRunning is true, binds, and waits up to 5 s for a SIP_STARTED broadcast.
 * Either that broadcast or the timeout sets APP_IS_ON back to false, releases the wake lock,
 * clears the static running flag and finishes. A launch made while a sequence is active finishes
 * at once, and onDestroy does the same cleanup if the activity is destroyed mid-sequence.
 */
package net.obvovan.clear2voip.utils.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import net.obvovan.clear2voip.appinterface.Clear2VoIPClient;
import net.obvovan.clear2voip.utils.SDKLogger;
import net.obvovan.clear2voip.utils.Utils;

public class VoipStarterActivity extends Activity
{
    /**
     * Static so that it is shared across instances. It is true from testAndSet until one of the
     * cleanup paths resets it.
     */
    private static boolean mRunning = false;
    private PowerManager.WakeLock mWakeLock;

    BroadcastReceiver mSipStartedReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            SDKLogger.i("VoipStarted","SipStarterReceiver:SipStarter Received message");
            // Cancels the pending 5 s timeout so that it cannot repeat this cleanup.
            mServiceWaiter.removeMessages(1);
            // Set to null before unregistering, so the timeout handler and onDestroy see it is
            // gone and do not unregister it a second time.
            mSipStartedReceiver = null;
            unregisterReceiver(this);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoipStarterActivity.this);
            SharedPreferences.Editor editor = prefs.edit();
            SDKLogger.i("VoipStarted","Resetting app is on- VoipStarted!!!");
            editor.putBoolean("APP_IS_ON" , false);
            editor.apply();
            mWakeLock.release();
            mRunning = false;
            finish();

        }
    };

    Handler mServiceWaiter = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            Log.i("VoipStarter","Handling message");
            // what 0 is the 100 ms poll that waits for the service to report that it is running.
            if(msg.what == 0)
            {
                if(Utils.isVoipRunning(VoipStarterActivity.this))
                {
                    Log.i("VoipStarter","Sending start again");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoipStarterActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    SDKLogger.i("VoipStarted","Setting app is on- VoipStarted!!!");
                    editor.putBoolean("APP_IS_ON" , true);
                    editor.apply();
                   Clear2VoIPClient.getInstance().bind(getApplicationContext());
                    // Opens the 5 s window for SIP_STARTED. The poll is not rescheduled on this
                    // branch, so polling stops here.
                    mServiceWaiter.sendEmptyMessageDelayed(1, 5000);

                }
                else
                {
                    mServiceWaiter.sendEmptyMessageDelayed(0, 100);
                }
            }

            if(msg.what == 1) //timed out waiting for SIP start while still registered: clean up and finish
            {
                // Null means the SIP_STARTED receiver has already done its cleanup, so the timeout
                // does nothing.
                if(null != mSipStartedReceiver)
                {
                    unregisterReceiver(mSipStartedReceiver);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoipStarterActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    SDKLogger.i("VoipStarted","Resetting app is on- We got timeout!!!");
                    editor.putBoolean("APP_IS_ON" , false);
                    editor.apply();
                    mWakeLock.release();
                    mRunning = false;
                    finish();
                }


            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the instance that flips mRunning from false does the startup work. Later launches
        // skip it and finish.
        if(testAndSet())
        {
            Log.i("VoipStarter","onCreate:Starting service from starter!!!");


            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Keeps the CPU awake from here until one of the cleanup paths releases the lock.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            mWakeLock.acquire();
            IntentFilter intentFilter = new IntentFilter("net.greenfieldtec.clear2voip.SIP_STARTED");
            intentFilter.addAction("net.greenfieldtec.clear2voip.SIP_STARTED");

            // Registered before the service is started so that a SIP_STARTED broadcast sent during
            // startup is caught.
            registerReceiver(mSipStartedReceiver, intentFilter);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            SDKLogger.i("VoipStarted","onCreate:Setting app is on- VoipStarted!!!");
            editor.putBoolean("APP_IS_ON" , true);
            editor.apply();
            Clear2VoIPClient.getInstance().startService(getApplicationContext());
            mServiceWaiter.sendEmptyMessageDelayed(0, 100);



        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        mServiceWaiter.removeMessages(0);
        mServiceWaiter.removeMessages(1);
        // Only the instance that ran startup holds the wake lock. Instances that finished at once
        // have a null lock, so they leave the shared flag and APP_IS_ON alone. A held lock means
        // neither cleanup path has run yet.
        if(mWakeLock != null && mWakeLock.isHeld())
        {
            if(null != mSipStartedReceiver)
            {
                unregisterReceiver(mSipStartedReceiver);
                mSipStartedReceiver = null;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("APP_IS_ON" , false);
            editor.apply();
            mWakeLock.release();
            mRunning = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back presses are swallowed, so the activity stays until a cleanup path finishes it.
        return;
    }
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes every key-down, just as onKeyLongPress does for long presses.
        return true;
    }

    /**
     * Synchronized on this instance. Returns true only to the caller that finds the flag false,
     * and leaves the flag true in either case.
     */
    synchronized boolean testAndSet() {
        boolean startNew = !mRunning;
        mRunning = true;
        return startNew;
    }

}
