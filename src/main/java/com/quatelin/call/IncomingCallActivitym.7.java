package com.quatelin.call;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.animation.Animation;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;
import java.util.Observable;
import java.util.Observer;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;

import services.CallOverlayViewService;
import services.CallService;

import utils.Logger;
import utils.Utils2;

import voip.VoipClient;

public class IncomingCallActivitym extends Activity implements Observer, Animation.AnimationListener
{

    public static String callerNumber;
    public static String callerNumber2 = "";
    public static String isGroupChat;
    public static Activity activity;

    private Handler handler = new Handler();

    private IVoIPObserver voipObserver = null;
    private Handler delayHandler;
    private Runnable delayedTask;

    public static int sizeSmall = 125;

    public static boolean isVisible = true;

    public static int sizeLarge = 175;

    @Override
    public void onDestroy()
    {
        Logger.logInfo( "IncomingCallActivity", "onDestroy()" );
        activity = null;
        super.onDestroy();
        // A null token removes every pending callback and message.
        handler.removeCallbacksAndMessages( null );

        stopRingtone();

        Data.isDirty = false;

        // CallService is started on every destroy, whatever the call state.
        Intent intent = new Intent( this, CallService.class );
        startService( intent );

        if (MainActivity.activity == null)
        {
            Data.connectionConfig.setLastSeen( getResources().getString( R.string.default_status ), "bg" );
        }

        if ((!Data.notificationHelper.isOverlayPermission( this )))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays( Data.appContext ))
            {
                Logger.logInfo( "IncomingCallActivity", "close activities" );
                if ((MainActivity.activity == null) )
                {
                    // Disconnect runs only when no MainActivity is left and overlays cannot be
                    // drawn, and it runs off the UI thread.
                    Thread disconnectionThread = new Thread( new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                if (Data.connectionConfig.connection != null && Data.connectionConfig.connection.isConnected())
                                {
                                    Data.connectionConfig.disconnect();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } );
                    disconnectionThread.start();
                }
            }
        }

    }

    @Override
    protected void onPause()
    {
        VoipClient.getInstance().removeObserver( voipObserver );
        delayHandler.removeCallbacks( delayedTask );
        super.onPause();


        MainActivity.appVisible = false;

        // Undoes the "true" subscription made in onStart for the same caller.
        if (isGroupChat.equals( "false" ))
        {
            Data.connectionConfig.subscribe2( Utils2.getPhonePart( callerNumber2 ), "false" );
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Observer and delayed task are added here and removed in onPause, so each resume adds
        // them only once.
        VoipClient.getInstance().addObserver( getVoipObserver() );
        // The task runs 1500 ms after resume unless onPause cancels it first.
        delayHandler.postDelayed( delayedTask, 1500 );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MainActivity.appVisible = true;

        Data.connectionConfig.reconnect();


        Data.getAnalyticsTracker().addObserver( this );
        Logger.logInfo( "IncomingCallActivity", "Data.activeCall " + Data.isConnecting );

        try
        {
            if (Data.isConnecting)
            {
                // If addView fails, for instance because the view is already attached, the
                // exception is only printed below.
                CallOverlayViewService.windowManager.addView( CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams );

            }
            else
            {
                // With no call connecting and not paused, this screen hands over to MainActivity
                // and closes.
                if (!Data.isPaused)
                {
                    Data.isUploading = false;
                    stopRingtone();
                    Intent intent = new Intent( this, MainActivity.class );
                    startActivity( intent );
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (MainActivity.activity == null && NonOverlayCallActivity.activeActivity != null && Data.isConnecting)
        {
            Intent intent = new Intent( this, NonOverlayCallActivity.class );
            // Brings the existing NonOverlayCallActivity forward rather than opening a second one.
            intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            startActivity( intent );
        }

    }

    @Override
    public void update(Observable arg0, Object arg1)
    {

    }

    @Override
    public void onStart()
    {
        super.onStart();
        Thread subscribeThread = new Thread( new Runnable()
        {
            public void run()
            {
                // wait up to 60 * 500 ms for the connection before subscribing
                int counter = 0;
                // The loop ends after 60 tries, about 30 s, even if still offline, and the
                // subscribe below then runs anyway.
                while (( Data.connectionConfig.connection == null || !Data.connectionConfig.connection.isConnected() ) && counter < 60)
                {
                    try
                    {
                        Thread.sleep( 500 );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    counter++;
                }

                // isGroupChat must be set before onStart; only the string "false" counts as a
                // one-to-one call.
                if (isGroupChat.equals( "false" ))
                {
                    Data.connectionConfig.subscribe2( Utils2.getPhonePart( callerNumber2 ), "true" );
                }
            }
        } );
        subscribeThread.start();
    }
}
