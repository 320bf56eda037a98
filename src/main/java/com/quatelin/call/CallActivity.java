/*
 * Call screen that listens to the VoIP engine as an IVoIPObserver from onResume until onPause.
 * While it is shown, handler runs statsUpdater every 1500 ms, which writes formatted call
 * statistics into the overlay service's text view when debug settings are on. Hang-up goes through
 * the static hangUpActiveCall, which uses the shared Data.currentNumber as the call key and
 * finishes the static activity reference. onDestroy resets the shared Data call fields and stops
 * the overlay service. Hold toggling disables the button until onCallState reports MEDIAACTIVE or
 * LOCALHOLD.
 */
package com.quatelin.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;

import java.util.ArrayList;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.api.models.StatisticsData;

import services.CallOverlayViewService;

import utils.Logger;
import utils.Utils2;
import voip.VoipClient;

public class CallActivity
        extends FragmentActivity
        implements IVoIPObserver
{
    /**
     * Static, so it outlives this instance. onCreate sets it only when fragment_container is
     * missing or there is no saved state.
     */
    public static AudioManager audioManager;
    /**
     * Taken from getParent() in onCreate and onResume, so it stays null unless this activity runs
     * inside a parent. In that case hangUpActiveCall only logs a warning.
     */
    public static Activity activity;
    public static boolean active = true;
    
    /**
     * Changed only by onCallState. onHoldUnhold sends its negation to setLocalHold.
     */
    Boolean                    onHold = false;
    private Button             holdButton;
    
    private static int         STATE_ACTIVE    = 1;
    private static int         STATE_HELD      = 2;
    private static int         STATE_ENDED     = 3;
    int                        currentState    = STATE_ACTIVE;

    private boolean paused;
    private LinearLayout      mediaButtons;

    public CallActivity()
    {
    }

    /**
     * Static flag shared by every instance. statsUpdater reposts itself only while it is true, so
     * clearing it lets an already posted tick run once more and then stop.
     */
    public static boolean updatingStats = false;
    private final int statsIntervalMs = 1500;
    private Runnable statsUpdater = new Runnable() {
        @Override
        public void run() {
            updateStatistics();
            if (updatingStats) {
                // Schedule the next update only if updatingStats is true
                handler.postDelayed(this, statsIntervalMs);
            }
        }
    };
    
    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that creates the
     * activity.
     */
    private Handler handler = new Handler();

    /**
     * Builds six newline-terminated lines from the stats fields. The unit labels are literal text;
     * the values are not converted.
     */
    private String formatStatistics(StatisticsData stats) {
        StringBuilder statsText = new StringBuilder();
        statsText.append("MOS: " + stats.MOS + "\n");
        statsText.append("Bitrate: " + stats.audioBitRate + " KHz\n");
        statsText.append("Jitter: " + stats.averageJitterMs + " msec\n");
        statsText.append("Loss: " + stats.remoteFractionLoss + " Samples: " + stats.jitterSamples + "\n");
        statsText.append("Received: " + stats.packetsReceived + " bytes\n");
        statsText.append("Sent: " + stats.packetsSent + " bytes\n");
        return statsText.toString();
    }

    /**
     * Static, so it can end the call without an instance. The engine hang-up runs only when
     * Data.currentNumber is non-null and non-empty. Finishing activity is tried in either case.
     */
    public static void hangUpActiveCall() {
        Logger.logInfo("CallActivity", "doOnHangupCall() ActiveCallKey: " + Data.currentNumber);
        if (Data.currentNumber != null && !Data.currentNumber.equals("")) {
            // Acquire VoipMgr singleton reference
            VoipClient voipMgr = VoipClient.getInstance();
            voipMgr.hangUp(Data.currentNumber);
            VoipClient.getInstance().removeFromForeground2();
            // Clearing the flag here ends the statistics loop after its pending tick.
            updatingStats = false;
        }
        if (activity != null) {
            activity.finish();
        } else
            Logger.logWarning("CallActivity", "activity is null!!!");
    }

    /**
     * Does nothing when the engine returns null stats or debug settings are off. Any exception
     * while setting the overlay text is swallowed.
     */
    public void updateStatistics() {
        // Shows the call statistics in the overlay when debug settings are enabled
        StatisticsData stats = VoipClient.getInstance().getStatistics2(Data.currentNumber);

        if(stats != null)
        {
            boolean isDebugMenu = Data.settingsPrefs.isShowDebugSettings(Data.currentActivity);
            if (isDebugMenu) {
                try {
                    String statsText = formatStatistics(stats);
                    services.CallOverlayViewService.statText.setText(statsText);
                } catch (Exception ignored) {}
            }
        }
    }
    
    public void hangupCall() {
        Logger.logInfo("CallActivity", "doOnHangup()");
        hangUpActiveCall();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("CallActivity", "onActivityResult()");
        // Only request code 1 answered with result code 1 ends the call. Every result is still
        // passed on to the superclass.
        if (requestCode == 1 && resultCode == 1) {
            hangupCall();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onAudioRouteChange(IVoIPObserver.AudioRoute action) {}
    
    @Override
    public void onBackPressed() {
        Logger.logInfo("CallActivity", "onBackPressed()");
        // Back ends the call before the normal back handling runs.
        hangupCall();
        super.onBackPressed();
    }
    
    @Override
    public void onBluetoothBtnState(IVoIPObserver.BluetoothButtonsState action, String callKey, String number, Integer buttonNumber, Integer buttonState) {}
    
    @Override
    public void onBluetoothState(IVoIPObserver.BluetoothState action) {}

    @Override
    public void onCallState(String callKey, IVoIPObserver.CallState action, String number) {
        // Call states not listed here are ignored. MEDIAACTIVE and LOCALHOLD set onHold and
        // re-enable the button that onHoldUnhold disabled.
        switch (action) {
            case CALL_STATE_MEDIAACTIVE:
                Logger.logInfo("CallActivity", "CALL_STATE_MEDIAACTIVE");
                onHold = false;
                if (holdButton != null) holdButton.setEnabled(true);
                break;
            case CALL_STATE_DISCONNECTED:
                Logger.logInfo("CallActivity", "CALL_STATE_DISCONNECTED");
                // Finishes only for the call key that matches Data.currentNumber, so disconnects
                // of other calls leave this screen open.
                if (callKey.equals(Data.currentNumber) && (!isFinishing())) {
                    finish();
                }
                break;
            case CALL_STATE_LOCALHOLD:
                Logger.logInfo("CallActivity", "CALL_STATE_LOCALHOLD");
                onHold = true;
                if (holdButton != null) holdButton.setEnabled(true);
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = getParent();
        active = true;
        Logger.logInfo("CallActivity", "onCreate() ActiveCallKey: " + Data.currentNumber);
        // finish() does not return, so with a null number the stats loop is still started and the
        // rest of onCreate still runs.
        if (Data.currentNumber == null) {
            finish();
        }
        updatingStats = true;
        // The first statistics tick runs 1500 ms from now.
        handler.postDelayed(statsUpdater, statsIntervalMs);
        super.onCreate(savedInstanceState);
        mediaButtons = (LinearLayout) findViewById(R.id.mediaButtons);
        // The audio manager is fetched unless this is a recreation with fragment_container
        // present.
        if ((findViewById(R.id.fragment_container) == null) || (savedInstanceState == null)) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
    }
    
    @Override
    protected void onDestroy() {
        Logger.logInfo("CallActivity", "onDestroy()");
        active = false;
        // The shared call state is reset only while the overlay service is still running.
        if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
            Logger.logInfo("CallActivity", "finish service from CallActivity");
            // The analytics event is labelled with the connection manager's phone before the
            // shared Data fields are reset.
            Data.getInstance().getTracker()
                        .send(new HitBuilders.EventBuilder().setCategory("Android")
                        .setAction("Call hangup (Voip)").setLabel(Data.connectionManager.getPhone()).build());
                Data.isUploading = false;
                Data.isPaused = false;
                // These lists are replaced with new empty lists rather than cleared, so code that
                // still holds the old lists keeps their contents.
                Data.callParticipants = new ArrayList();
                Data.blockedContacts = new ArrayList();
                MainActivity.stopRingtone();
                Data.activeCall = false;
            // Each step has its own try, so a failure stopping the service still lets the incoming
            // screen be finished.
            try
            {
                Logger.logInfo("CallActivity", "stopService()");
                Data.currentActivity.stopService(new Intent(Data.appContext, CallOverlayViewService.class));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                if (IncomingCallActivitym.activity != null) {
                    IncomingCallActivitym.activity.finish();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
    
    public void onHangup(View v) {
        Logger.logInfo("CallActivity", "onHangup pressed. ActiveCallKey: " + Data.currentNumber);
        hangupCall();
    }
    
    public void onHoldUnhold(View v) {
        Button btn = (Button) v;
        // The request sends !onHold. When the call is not held it asks for hold and relabels the
        // button Unhold. onHold itself changes only when onCallState reports back.
        if (!(onHold.booleanValue())) {
            Logger.logInfo("CallActivity", "onHold pressed");
            VoipClient.getInstance().setLocalHold(Data.currentNumber, !onHold);
            btn.setText("Unhold");
        } else {
            Logger.logInfo("CallActivity", "onUnhold pressed");
            VoipClient.getInstance().setLocalHold(Data.currentNumber, !onHold);
            btn.setText("Hold");
        }
        // The button stays disabled until the engine reports the new state.
        holdButton = btn;
        btn.setEnabled(false);
    }
    
    @Override
    public void onLog(int level, String message) {
        Logger.logInfo("CallActivity", message);
    }
    
    @Override
    protected void onPause() {
        Logger.logInfo("CallActivity", "onPause()");
        // Observer removal while paused means engine events that arrive in the background are not
        // handled by this screen.
        VoipClient.getInstance().removeObserver(this);
        updatingStats = false;
        this.paused = true;
        super.onPause();
    }
    
    @Override
    public void onRegisterState(IVoIPObserver.RegisterState action, int responseCode) {}
    
    @Override
    protected void onResume() {
        Logger.logInfo("CallActivity", "onResume()");
        activity = getParent();
        active = true;
        VoipClient.getInstance().addObserver(this);
        this.paused = false;
        Logger.logInfo("CallActivity", "activeCall: " + Data.activeCall);
        // During an active call, resuming brings NonOverlayCallActivity or
        // IncomingVoipCallActivity to the front if one of them has a live instance, checked in
        // that order. Otherwise it re-adds the floating overlay view. Without an active call, this
        // screen hangs up and finishes.
        if (Data.activeCall)
        {

            if (NonOverlayCallActivity.instance != null)
            {
                Intent intent = new Intent(this, NonOverlayCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
            else if (IncomingVoipCallActivity.instance != null)
            {
                Intent intent = new Intent(this, IncomingVoipCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
            else
            {
                try
                {
                    // Any addView failure is caught and printed, so resume still continues.
                    if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
                        CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            hangUpActiveCall();
            finish();
        }
        super.onResume();
        // Restarts the statistics loop that onPause stopped by clearing the flag.
        updatingStats = true;
        handler.postDelayed(statsUpdater, statsIntervalMs);
    }
    
    @Override
    public void onSipStartFailed() {}
    
    @Override
    public void onSipStarted() {}
    
    @Override
    public void onSipStopped() {
        // When the SIP stack stops, the call leaves the foreground, polling stops and this screen
        // closes.
        VoipClient.getInstance().removeFromForeground2();
        updatingStats = false;
        finish();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // setVisible(true) is called only on API level 23 and above.
        if (Build.VERSION.SDK_INT >= 23){
            this.setVisible(true);
        }
    }
}
