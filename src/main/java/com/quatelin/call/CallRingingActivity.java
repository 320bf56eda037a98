/*
 * Screen shown while a call rings. Between onResume and onPause it plays a looping ringing tone
 * and registers an observer that is created once. When the engine reports early media,
 * confirmation or active media, it opens CallActivity with the call id and number and finishes. A
 * disconnect only finishes. onCreate reads call_id and call_number from the intent, goes straight
 * to CallActivity if the engine already reports MEDIAACTIVE, and finishes when there is no call id
 * or no active call. Back hangs up callId.
 */
package com.quatelin.call;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;

import com.quatelin.R;

import data.Data;

import voip.VoipClient;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;

import utils.Logger;

public class CallRingingActivity
        extends Activity
{
    public static Activity  instance     = null;
    /**
     * Static, so the id from the most recently created instance is the one hung up on back.
     */
    private static String   callId;
    private String          callNumber   = "";
    protected SoundPool     soundPool;
    protected int           streamId;
    private IVoIPObserver   ringingObserver;
    
    private void startRingingTone() {
        // The pool allows one stream at a time. A new pool is built on each resume.
        soundPool = new SoundPool(1, 1, 0);
        // Reset so that stopRingingTone skips stop() when loading has not finished yet.
        streamId = 0;
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                if (status == 0) {
                    // A loop count of -1 repeats until stopped. Playback starts only when status
                    // is 0, meaning the load succeeded.
                    streamId = pool.play(sampleId, 1.0F, 1.0F, 1, -1, 1.0F);
                    Logger.logInfo("CallRingingActivity", "startRingingTone, streamID: " + streamId);
                }
            }
        });
        // Playback starts in the load-complete callback, not here, so the returned sample id is
        // not needed.
        int id = soundPool.load(getApplicationContext(), R.raw.ringing, 1);
    }
    
    private void stopRingingTone() {
        Logger.logInfo("CallRingingActivity", "stopRingingTone");
        // The pool is released on every pause but the reference is kept. startRingingTone makes a
        // fresh pool on the next resume.
        if (soundPool != null) {
            if (streamId != 0) {
                soundPool.stop(streamId);
            }
            soundPool.release();
        }
    }

    /**
     * Created once and reused, so onPause removes the same object that onResume added.
     */
    IVoIPObserver getCallObserver() {
        if (ringingObserver == null) {
            ringingObserver = new IVoIPObserver() {
                @Override
                public void onAudioRouteChange(AudioRoute action) {}
                
                @Override
                public void onBluetoothBtnState(BluetoothButtonsState action, String callKey, String number, Integer buttonNumber, Integer buttonState) {}
                
                @Override
                public void onBluetoothState(BluetoothState action) {}
                
                @Override
                public void onCallState(String callKey, IVoIPObserver.CallState action, String number) {
                    Logger.logInfo("CallRingingActivity", "onCallState " + action.toString());
                    // The call_id extra comes from the intent that started this screen, while the
                    // number comes from the event.
                    Intent i = getIntent();
                    switch (action) {
                        case CALL_STATE_EARLY:
                            Logger.logInfo("CallRingingActivity", "onEarlyMedia");

                            Intent intent = new Intent(CallRingingActivity.this, CallActivity.class);
                            intent.putExtra("call_id", i.getStringExtra("call_id"));
                            intent.putExtra("call_number", number);
                            startActivity(intent);
                            finish();
                            break;
                        // CONFIRMED and MEDIAACTIVE are handled alike. EARLY performs the same
                        // launch under a different log line.
                        case CALL_STATE_CONFIRMED:
                        case CALL_STATE_MEDIAACTIVE:
                            Logger.logInfo("CallRingingActivity", "onCallConnected");
                            Intent tabsIntent = new Intent(CallRingingActivity.this, CallActivity.class);
                            tabsIntent.putExtra("call_id", i.getStringExtra("call_id"));
                            tabsIntent.putExtra("call_number", number);
                            startActivity(tabsIntent);
                            finish();
                            break;
                        case CALL_STATE_DISCONNECTED:
                            finish();
                            break;
                    }
                }
                
                @Override
                public void onLog(int paramAnonymousInt, String paramAnonymousString)
                {
                  Logger.logInfo("CallRingingActivity", paramAnonymousString);
                }
                
                @Override
                public void onRegisterState(IVoIPObserver.RegisterState action, int responseCode) {}
                
                @Override
                public void onSipStartFailed() {}

                @Override
                public void onSipStarted() {}

                @Override
                public void onSipStopped() {}
            };
        }
        return this.ringingObserver;
    }
    
    @Override
    public void onBackPressed() {
        Logger.logDebug("CallRingingActivity", "Back key pressed. Hanging up callId: " + callId);
        VoipClient.getInstance().hangUp(callId);
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        Intent intent = getIntent();
        callId = intent.getStringExtra("call_id");
        callNumber = intent.getStringExtra("call_number");
        VoipClient voipMgr = VoipClient.getInstance();
        // If the call is already active when this screen is created, control goes straight to
        // CallActivity.
        IVoIPObserver.CallState state = voipMgr.getCallState2();
        if ((state != null) && (state.equals(IVoIPObserver.CallState.CALL_STATE_MEDIAACTIVE))) {
            Logger.logInfo("CallRingingActivity", "onCallConnected");
            Intent i = getIntent();
            Intent tabsIntent = new Intent(CallRingingActivity.this, CallActivity.class);
            tabsIntent.putExtra("call_id", i.getStringExtra("call_id"));
            tabsIntent.putExtra("call_number", i.getStringExtra("call_number"));
            startActivity(tabsIntent);
            finish();
        }
        // finish() does not return, so both checks can run and super.onCreate is reached in every
        // case.
        if(callId == null || (!Data.activeCall)){
            finish();
        }
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        // The instance removed here is the one getCallObserver created in onResume.
        VoipClient.getInstance().removeObserver(ringingObserver);
        stopRingingTone();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        VoipClient.getInstance().addObserver(getCallObserver());
        startRingingTone();
        super.onResume();
    }
}
