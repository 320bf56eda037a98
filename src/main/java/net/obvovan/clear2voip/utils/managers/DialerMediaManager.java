/*
 * Plays call tones and the incoming ringtone, sets the device audio mode and output route for VoIP
 * calls, and tracks headset and audio-focus state. One shared instance is built by create, which
 * reads tone resource ids from preferences, or by startWithContext, which sets no tones.
 * createInternal registers ringer-mode and headset receivers and starts Bluetooth handling, and
 * StopDialerMediaManager undoes this. Every tone goes through PlayFile, which shares one static
 * MediaPlayer with StartIncomingAlertSound, so starting any sound stops the one before it. Route
 * changes run on one background thread and are reported to a static listener and to
 * NativeInterface.
 */
package net.obvovan.clear2voip.utils.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.nativeif.NativeInterface;
import net.obvovan.clear2voip.service.VoipService;
import net.obvovan.clear2voip.utils.DeviceSpecific;
import net.obvovan.clear2voip.utils.SDKLogger;
import net.obvovan.clear2voip.utils.StorageAndPrefsWrapper;

public class DialerMediaManager implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Route codes taken by setAudioRoute and passed on to NativeInterface.adjustAudioRoute.
     */
    public static final int AUDIO_ROOT_EARPIECE = 0;

    public static final int AUDIO_ROOT_HEADPHONES = 1;
    public static final int AUDIO_ROOT_SPEAKER = 1;
    public static final int AUDIO_ROOT_BLUETOOTH = 3;
    /**
     * Listener that will notify on audio route change.
     */
    private static OnAudioRouteChangeListener routeChangeListener;
    /**
     * Replaced by each registerAudioFocusLossListener call, and called by onAudioFocusChange only
     * on a permanent focus loss.
     */
    private static AudioFocusLostListener mFocusLostListener = null;

    private final static String TAG = "DialerMediaManager";
    private static boolean mDeviceTypeOpenSles = false;

    /**
     * Set by StartIncomingAlertSound and cleared by StopIncomingAlertSound. RingModeReceiver
     * restarts the alert only while this is true.
     */
    public static boolean isIncomingAlert = false;
    /**
     * Raw resource ids of the tones. -1 means no tone, and each play method skips PlayFile when
     * its id is -1; an instance made by startWithContext keeps every id at -1.
     */
    private int BusyTone = -1;
    private int RingingTone = -1;
    private int AlertTone = -1;
    private int EndCallTone = -1;
    private int HoldTone = -1;
    private int BeginHoldTone = -1;
    private int EndHoldTone = -1;
    /**
     * True from playBeginHoldTone until playEndHoldTone, playBusyTone or playEndCallTone. Repeated
     * begin calls therefore play nothing, and the end-hold tone plays only after a begin.
     */
    private boolean mbShouldPlayHold = false;
    /**
     * volatile because the route thread writes it and callers on other threads read it through
     * getAudioRoute. It starts at 0, the earpiece code, before any route request.
     */
    private volatile int mAudioRoute;
    /**
     * Uses a single thread, so route requests run one at a time in the order they were submitted.
     */
    private static final ExecutorService mAudioRouteExecutor = Executors.newSingleThreadExecutor();
    /**
     * Resource id of the tone PlayFile last started. StopRinging and playEndCallTone compare
     * against it. It goes back to -1 only when a tone played with speakerOff completes;
     * stopPlaying leaves it unchanged.
     */
    private int currentPlayingRes = -1;
    /**
     * Records whether PauseMediaPlayer paused music, so RestartMediaPlayer resumes music only if
     * this class paused it.
     */
    private boolean mbMusicWasActiveOnCallStart = false;
    private Context mServiceContext;
    private AudioManager mAudioManager;
    private Vibrator mVibrateManager;
    /**
     * Static, so every instance shares it. At most one sound plays at a time because each start
     * calls stopPlaying first.
     */
    private static MediaPlayer player;
    /**
     * Returned by getInstance. It is null until create or startWithContext runs, and each call
     * replaces it with a new instance.
     */
    private static DialerMediaManager mInstance = null;
    private DialerBluetoothManager mDialerBluetoothManager;

    private RingModeReceiver ringModeReceiver = new RingModeReceiver();
    private IntentFilter ringModeInnerFilter = new IntentFilter();

    /**
     * setAudioRoute reads this to tell the native layer "headphones" rather than "earpiece".
     */
    private boolean mHeadPhonesConnected = false;

    /**
     * Registers and keeps track of the state of headphones.
     */
    private BroadcastReceiver mHeadPhonesReceiver = new BroadcastReceiver() {
        // Reads the current state from AudioManager and ignores the intent extras, so plugging and
        // unplugging are handled the same way.
        public void onReceive(final Context context,
                final Intent intent) {
            mHeadPhonesConnected = mAudioManager.isWiredHeadsetOn();
        }
    };

    /**
     * On a ringer-mode change during an incoming alert, restarts the alert so
     * StartIncomingAlertSound chooses again, for the new mode, between ringing, vibrating and
     * silence.
     */
    private class RingModeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (isIncomingAlert) {
                // Stopping first releases the old player and cancels vibration before the new mode
                // is checked.
                StopIncomingAlertSound();
                StartIncomingAlertSound();
            }
        }
    }

    /**
     * createInternal runs before the tone ids are stored, so audio setup and receiver registration
     * happen first. Pass -1 for any tone that should stay silent.
     */
    public DialerMediaManager(Context context, int busyTone, int ringingTone,
            int alertTone, int endCallTone, int holdTone, int beginHoldTone,
            int endHoldTone) {
        this.createInternal(context);
        BusyTone = busyTone;
        RingingTone = ringingTone;
        AlertTone = alertTone;
        EndCallTone = endCallTone;
        HoldTone = holdTone;
        BeginHoldTone = beginHoldTone;
        EndHoldTone = endHoldTone;
    }

    /**
     * All tones stay at -1. Only the system ringtone, the mode methods and route control have any
     * effect.
     */
    private DialerMediaManager(Context context) {
        this.createInternal(context);
    }

    public static void startWithContext(VoipService context) {
        mInstance = new DialerMediaManager(context);
    }

    public static void create(Context context) {
        SDKLogger.i(TAG, "DialerMediaManager:create");
        StorageAndPrefsWrapper pref = StorageAndPrefsWrapper.getInstance();
        int busyTone = pref.getInt("media_busy_tone");
        int ringingTone = pref.getInt("media_ringing_tone");
        @SuppressWarnings("unused")
        int alertTone = pref.getInt("media_alert_tone");
        int endCallTone = pref.getInt("media_end_call_tone");
        int holdTone = pref.getInt("media_hold_tone");
        int beginHoldTone = pref.getInt("media_begin_hold_tone");
        int endHoldTone = pref.getInt("media_end_hold_tone");

        // the ringing tone is used for alerts as well
        mInstance = new DialerMediaManager(context, busyTone, ringingTone,
                ringingTone, endCallTone, holdTone, beginHoldTone, endHoldTone);
    }

    /**
     * Each call resets the mode to normal, sets the voice-call volume, registers both receivers on
     * the given context and starts Bluetooth handling. StopDialerMediaManager undoes the receivers
     * and Bluetooth setup.
     */
    private void createInternal(Context context) {
        SDKLogger.d("DialerMediaManager.DialerMediaManager", "Constructor begin");
        this.mServiceContext = context;
        mAudioManager = (AudioManager) mServiceContext
                .getSystemService(Context.AUDIO_SERVICE);
        int maxVol;
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        maxVol = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // The volume is the stream maximum divided by the divider. For example, a maximum of 5
        // with divider 1 gives 5. Flag 0 shows no volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol
                / getDeviceVolumeDivider(), 0);
        mVibrateManager = (Vibrator) mServiceContext
                .getSystemService(Context.VIBRATOR_SERVICE);

        ringModeInnerFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        mServiceContext.registerReceiver(ringModeReceiver, ringModeInnerFilter);
        IntentFilter headPhonesFilter = new IntentFilter(
                Intent.ACTION_HEADSET_PLUG);
        mServiceContext.registerReceiver(mHeadPhonesReceiver, headPhonesFilter);
        // Sets the initial headset state so the flag is correct before any headset broadcast
        // arrives.
        mHeadPhonesConnected = mAudioManager.isWiredHeadsetOn();

        mDialerBluetoothManager = DialerBluetoothManager.getInstance(mServiceContext);
        mDialerBluetoothManager.initBluetooth();

        SDKLogger.d("DialerMediaManager.DialerMediaManager", "Constructor finish");
    }

    /**
     * Returns 1 for every model, so createInternal sets the voice-call volume to its maximum.
     */
    private int getDeviceVolumeDivider() {
        if (Build.MODEL.equals(VoipService.SRV_SENSIYA_WATCH_TYPE)) {
        }
        return 1;
    }

    /**
     * looping repeats the tone. speakerOff turns the speakerphone off and clears currentPlayingRes
     * when the tone completes. holdOnComplete, used only when speakerOff is false, starts the
     * looping hold tone afterwards. Errors are logged and swallowed, so on failure nothing plays
     * and the caller is not told.
     */
    private void PlayFile(int res, boolean looping, boolean speakerOff,
            boolean holdOnComplete) {
        SDKLogger.d("DialerMediaManager.PlayFile", "Begin");
        // Recorded before loading, so it names this tone even if loading fails below.
        currentPlayingRes = res;
        try {
            SDKLogger.d("DialerMediaManager.PlayFile", "playing file: " + res);
            // Releases any earlier tone or ringtone player before a new one is created.
            stopPlaying();

            player = new MediaPlayer();
            AssetFileDescriptor afd = mServiceContext.getResources()
                    .openRawResourceFd(res);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
            // The stream follows the current speaker state: the alarm stream when the speakerphone
            // is on, the voice-call stream otherwise. The stream type must be set before prepare.
            if (mAudioManager.isSpeakerphoneOn()) {
                SDKLogger.d("DialerMediaManager.PlayFile", "setting to speaker");
                player.setAudioStreamType(AudioManager.STREAM_ALARM);
            } else {
                SDKLogger.d("DialerMediaManager.PlayFile", "setting to in call");
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            player.prepare();
            player.setLooping(looping);

            if (speakerOff) {
                // Fires after a one-shot busy or end-call tone. Clearing currentPlayingRes lets
                // playEndCallTone play the end tone again later.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mAudioManager.setSpeakerphoneOn(false);
                        currentPlayingRes = -1;
                    }
                });
            } else {
                if (holdOnComplete) {
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // When the begin-hold tone finishes, this starts the looping hold
                            // tone, which replaces this player through PlayFile.
                            playHoldTonel();
                        }
                    });
                } else {
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaPlayer) {
                        }
                    });
                }
            }
            player.start();
            SDKLogger.d("DialerMediaManager.PlayFile", "initWithContext playing file");
        } catch (IllegalArgumentException e) {
            SDKLogger.d("DialerMediaManager.PlayFile", "IllegalArgumentException: "
                    + e.getMessage());
        } catch (IllegalStateException e) {
            SDKLogger.d("DialerMediaManager.PlayFile", "IllegalStateException: "
                    + e.getMessage());
        } catch (IOException e) {
            SDKLogger.d("DialerMediaManager.PlayFile", "IOException: " + e.getMessage());
        }

        SDKLogger.d("DialerMediaManager.PlayFile", "End");
    }

    public static DialerMediaManager getInstance() {
        return mInstance;
    }

    public static void registerAudioFocusLossListener(
            AudioFocusLostListener focusLostListener) {
        mFocusLostListener = focusLostListener;
    }

    /**
     * Called only from setAudioInCallMode, and only when SDK_INT is below 9. Builds whose device
     * name contains gt-i9000, and HTC devices, end in normal mode. Samsung devices pass through
     * in-call mode and end in normal mode. All other devices end in in-call mode.
     */
    private void setAudioInCallModeNonOpenSles() {
        if (Build.DEVICE.toLowerCase().contains("gt-i9000")) {
            SDKLogger.d("DialerMediaManager.setAudioInCallModeNonOpenSLES",
                    "audio mode set to MODE_NORMAL");
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            if (DeviceSpecific.isSamsung()) {
                SDKLogger.d("DialerMediaManager.setAudioInCallModeNonOpenSLES",
                        "audio mode set to MODE_IN_CALL->MODE_NORMAL");
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } else if (DeviceSpecific.isHTC()) {
                SDKLogger.d("DialerMediaManager.setAudioInCallModeNonOpenSLES",
                        "audio mode set to MODE_NORMAL");
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                // otherwise the mode should be call
                SDKLogger.d("DialerMediaManager.setAudioInCallModeNonOpenSLES",
                        "audio mode set to MODE_IN_CALL");
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }

    public static void setOnAudioChangeListener(
            OnAudioRouteChangeListener listener) {
        routeChangeListener = listener;
    }

    public int GetRingVolume() {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        SDKLogger.d("DialerMediaManager.GetRingVolume", "called , GetRingVolume is = "
                + volume);
        return volume;
    }

    /**
     * Call at call start, and RestartMediaPlayer at call end. The broadcast toggles playback, so
     * it is sent only when music is active, and that result is stored for RestartMediaPlayer.
     */
    public void PauseMediaPlayer() {
        mbMusicWasActiveOnCallStart = mAudioManager.isMusicActive();
        if (mbMusicWasActiveOnCallStart) {
            SDKLogger.d("DialerMediaManager.TogglePauseMediaPlayer",
                    "music is active");

            Intent i = new Intent();
            i.setAction("com.android.music.musicservicecommand.togglepause");
            i.putExtra("command", "togglepause");
            mServiceContext.getApplicationContext().sendBroadcast(i);
        } else {
            SDKLogger.d("DialerMediaManager.TogglePauseMediaPlayer",
                    "music is inactive");
        }
    }

    /**
     * Sends the same toggle only if PauseMediaPlayer paused music. The flag is then cleared, so a
     * second call sends nothing.
     */
    public void RestartMediaPlayer() {
        if (mbMusicWasActiveOnCallStart) {
            SDKLogger.d("DialerMediaManager.TogglePauseMediaPlayer",
                    "music is restarting");
            Intent i = new Intent();
            i.setAction("com.android.music.musicservicecommand.togglepause");
            i.putExtra("command", "togglepause");
            mServiceContext.getApplicationContext().sendBroadcast(i);
            mbMusicWasActiveOnCallStart = false;
        } else {
            SDKLogger.d("DialerMediaManager.TogglePauseMediaPlayer",
                    "music shouldn't restart");
        }
    }

    /**
     * Plays the system default ringtone, looping, on the ring stream, or vibrates, depending on
     * ringer mode and ring volume. isIncomingAlert is set first so RingModeReceiver can restart
     * the alert.
     */
    public void StartIncomingAlertSound() {
        SDKLogger.d("DialerMediaManager.StartIncomingAlertSound", "Begin");
        isIncomingAlert = true;

        try {
            stopPlaying();

            Uri uri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player = new MediaPlayer();
            player.setDataSource(mServiceContext, uri);
            // Ringing is skipped only when the ringer mode is not normal and the ring volume is 0.
            // Vibrate mode with ring volume 3 still rings. Vibrate mode with volume 0 vibrates.
            // Silent mode with volume 0 plays nothing, and the unprepared player stays until
            // stopPlaying.
            if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    && mAudioManager
                            .getStreamVolume(AudioManager.STREAM_RING) == 0) {
                if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    SDKLogger.d("DialerMediaManager.StartIncomingAlertSound",
                            "silent mode");
                } else if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    SDKLogger.d("DialerMediaManager.StartIncomingAlertSound",
                            "initWithContext vibrate");
                    // Waits 0 ms, vibrates 400 ms, then pauses 600 ms. Repeat index 0 loops the
                    // whole pattern until StopIncomingAlertSound cancels it.
                    long[] pattern = { 0, 400, 600 };
                    mVibrateManager.vibrate(pattern, 0);
                }
            } else {
                SDKLogger.d("DialerMediaManager.StartIncomingAlertSound",
                        "initWithContext ringing");
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setLooping(true);
                player.prepare();
                player.start();
            }
        } catch (IOException e) {
            SDKLogger.d("DialerMediaManager.StartIncomingAlertSound", "IOException: "
                    + e.getMessage());
        }
        SDKLogger.d("DialerMediaManager.StartIncomingAlertSound", "end");
    }

    /**
     * Loops the ringing tone until StopRinging runs or another sound replaces it.
     */
    public void StartRinging() {
        SDKLogger.d("DialerMediaManager.StartRinging", "Begin");
        if (RingingTone != -1) {
            PlayFile(RingingTone, true, false, false);
        }
        SDKLogger.d("DialerMediaManager.StartRinging", "End");
    }

    /**
     * Unregisters both receivers and shuts down Bluetooth handling. Any exception is swallowed,
     * and the steps after the failing one do not run.
     */
    public void StopDialerMediaManager() {
        try {
            mServiceContext.unregisterReceiver(ringModeReceiver);
            mServiceContext.unregisterReceiver(mHeadPhonesReceiver);
            mDialerBluetoothManager.destroy();
        } catch (Exception e) {

        }
    }

    /**
     * Acts only while an alert is flagged, so calling it at any other time leaves other tones
     * playing.
     */
    public void StopIncomingAlertSound() {
        SDKLogger.d("DialerMediaManager.StopIncomingAlertSound", "Begin");
        if (isIncomingAlert) {
            SDKLogger.d("DialerMediaManager.StopIncomingAlertSound", "execute");
            isIncomingAlert = false;
            stopPlaying();
            mVibrateManager.cancel();
        }
        SDKLogger.d("DialerMediaManager.StopIncomingAlertSound", "end");
    }

    /**
     * Stops the player only if the last tone PlayFile started is the ringing tone, so other tones
     * keep playing. With no tones set, both values are -1 and whatever player exists is stopped.
     */
    public void StopRinging() {
        SDKLogger.d("DialerMediaManager.StopRinging", "Begin");
        if (currentPlayingRes != RingingTone) {
            SDKLogger.d("DialerMediaManager.StopRinging", "currentPlayingRes: "
                    + currentPlayingRes);
            SDKLogger.d("DialerMediaManager.StopRinging", "RingingTone: "
                    + RingingTone);
            SDKLogger.d("DialerMediaManager.StopRinging",
                    "the file that is playing is not ringing");
        } else {
            stopPlaying();
            SDKLogger.d("DialerMediaManager.StopRinging", "stop ringing");
        }
    }

    public int getAudioMode() {
        return mAudioManager.getMode();
    }

    public int getAudioRoute() {
        return mAudioRoute;
    }

    public boolean isAudioThruBluetooth() {

        return mDialerBluetoothManager.isUsingBluetoothAudioRoute();
    }

    /**
     * Returns false when Bluetooth handling was never set up, instead of calling into it.
     */
    public boolean isBluetoothRootAvailble() {
        return mDialerBluetoothManager != null
                && mDialerBluetoothManager.isBluetoothHeadsetAvailable();
    }

    public boolean isSpeakerOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Only AUDIOFOCUS_LOSS is passed to the listener. Transient losses and focus gains are only
     * logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i("DialerMediaManger", "Lost audio focus:" + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            mFocusLostListener.onAudioFocusLost();
        }
    }

    public void playAlertTone() {
        SDKLogger.d("DialerMediaManager.playAlertTone", "Begin");
        if (AlertTone != -1) {
            PlayFile(AlertTone, false, false, false);
        }
        SDKLogger.d("DialerMediaManager.playAlertTone", "End");
    }

    /**
     * Plays the begin tone once per hold, then moves on to the looping hold tone. The flag is set
     * even when BeginHoldTone is -1, so a later playEndHoldTone still works.
     */
    public void playBeginHoldTone() {
        SDKLogger.d("DialerMediaManager.playBeginHoldTone", "Begin");
        if (!mbShouldPlayHold) {
            mbShouldPlayHold = true;
            SDKLogger.d("DialerMediaManager.playBeginHoldTone", "play");
            if (BeginHoldTone != -1) {
                PlayFile(BeginHoldTone, false, false, true);
            }
        }
        SDKLogger.d("DialerMediaManager.playBeginHoldTone", "End");
    }

    /**
     * Clears the hold flag so a later playEndHoldTone is silent. The busy tone plays once and
     * turns the speaker off when it finishes.
     */
    public void playBusyTone() {
        SDKLogger.d("DialerMediaManager.playBusyTone", "Begin");
        mbShouldPlayHold = false;
        if (BusyTone != -1) {
            PlayFile(BusyTone, false, true, false);
        }
        SDKLogger.d("DialerMediaManager.playBusyTone", "End");
    }

    /**
     * Skipped while the end-call tone is the last started resource, so repeated end events do not
     * restart it. The broad catch also covers unchecked exceptions that PlayFile does not handle.
     */
    public void playEndCallTone() {
        SDKLogger.d("DialerMediaManager.playEndCallTone", "Begin");
        if (currentPlayingRes != EndCallTone) {
            mbShouldPlayHold = false;
            try {
                if (EndCallTone != -1) {
                    PlayFile(EndCallTone, false, true, false);
                }
            } catch (Exception e) {
                SDKLogger.e("MediaManager.end",
                        "Caught exception while tried to play audio file");
            }
            SDKLogger.d("DialerMediaManager.playEndCallTone", "End");
        }
    }

    /**
     * Plays only after a matching playBeginHoldTone, and clears the flag so the end tone plays
     * once.
     */
    public void playEndHoldTone() {
        SDKLogger.d("DialerMediaManager.playEndHoldTone", "Begin");
        if (mbShouldPlayHold) {
            mbShouldPlayHold = false;
            SDKLogger.d("DialerMediaManager.playEndHoldTone", "play");
            if (EndHoldTone != -1) {
                PlayFile(EndHoldTone, false, false, false);
            }
        }
        SDKLogger.d("DialerMediaManager.playEndHoldTone", "End");
    }

    /**
     * Loops until another sound or stopPlaying replaces it. playBeginHoldTone reaches it through
     * the completion of the begin tone.
     */
    public void playHoldTonel() {
        SDKLogger.d("DialerMediaManager.playHoldTonel", "Begin");
        if (HoldTone != -1) {
            PlayFile(HoldTone, true, false, false);
        }
        SDKLogger.d("DialerMediaManager.playHoldTonel", "End");
    }

    public void releaseAudioFocus() {
        Log.i("AF",
                "AudioFocusLeave:" + mAudioManager.abandonAudioFocus(this));
    }

    /**
     * Requests transient focus on the voice-call stream with this object as listener, so later
     * changes arrive in onAudioFocusChange. The logged value is the request result code.
     */
    public void requestAudioFocus() {
        Log.i("AF", "AudioFocusTake:"
                + mAudioManager.requestAudioFocus(this,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT));
    }

    /**
     * LG-D802 and LG-D320 keep their current mode. When DeviceSpecific.isAPILevelHigherThan10 is
     * true, the mode becomes in-communication. Otherwise, with Bluetooth audio, the mode becomes
     * in-call and the method returns. Without Bluetooth, on SDK below 9, the per-device rules
     * apply; a Samsung device on SDK 8 ends in normal mode.
     */
    public void setAudioInCallMode() {
        if (Build.MODEL.equals("LG-D802") || Build.MODEL.equals("LG-D320")) {
            // these models keep their current audio mode
        } else {
            SDKLogger.e("SPEAKER", "setAudioInCallMode");
            if (DeviceSpecific.isAPILevelHigherThan10()) {
                SDKLogger.d("DialerMediaManager.setAudioInCallMode",
                        "audio mode set to MODE_IN_COMMUNICATION");
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                if (isAudioThruBluetooth()) {
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    return;
                }
            }

            if (Build.VERSION.SDK_INT < 9) {
                setAudioInCallModeNonOpenSles();
            }
        }
    }

    public void setAudioInNormalMode() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void setAudioInRingtoneMode() {
        mAudioManager.setMode(AudioManager.MODE_RINGTONE);
    }

    /**
     * Passes any AudioManager mode constant through unchanged.
     */
    public void setAudioMode(int type) {
        mAudioManager.setMode(type);
    }

    /**
     * Runs on a background thread, one request at a time in call order, so the route is not yet
     * applied when this returns. The listener is
     * told before mAudioRoute is updated, so getAudioRoute may still give the old value inside the
     * callback.
     */
    public void setAudioRoute(final int _audioRoot) {
        mAudioRouteExecutor.execute(new Runnable() {
            public void run() {
                IVoIPObserver.AudioRoute audioRoute;
                // An unknown code changes no hardware state, but it still reports the earpiece and
                // stores the raw code in mAudioRoute.
                switch (_audioRoot) {
                case AUDIO_ROOT_BLUETOOTH:
                    if (mDialerBluetoothManager != null) {
                        mDialerBluetoothManager.routeAudioToBluetooth();
                        NativeInterface.getInstance().adjustAudioRoute(AUDIO_ROOT_BLUETOOTH);
                    }
                    audioRoute = IVoIPObserver.AudioRoute.AUDIO_ROUTE_BLUETOOTH;
                    break;
                case AUDIO_ROOT_SPEAKER:
                    // only speaker was chosen
                    // disable bluetooth sco (in case it was set earlier)
                    mDialerBluetoothManager.disableBluetoothSCO();
                    setSpeakerphoneOn(true);
                    NativeInterface.getInstance().adjustAudioRoute(AUDIO_ROOT_SPEAKER);
                    audioRoute = IVoIPObserver.AudioRoute.AUDIO_ROUTE_SPEAKER;
                    break;
                case AUDIO_ROOT_EARPIECE:
                    // earpiece was chosen - disable bluetooth as well
                    mDialerBluetoothManager.disableBluetoothSCO();
                    setSpeakerphoneOn(false);
                    // With a wired headset plugged in, the native layer is told "headphones",
                    // while the listener still gets AUDIO_ROUTE_EARPIECE.
                    if (mHeadPhonesConnected) {
                        NativeInterface.getInstance().adjustAudioRoute(AUDIO_ROOT_HEADPHONES);
                    } else {
                        NativeInterface.getInstance().adjustAudioRoute(AUDIO_ROOT_EARPIECE);
                    }
                    audioRoute = IVoIPObserver.AudioRoute.AUDIO_ROUTE_EARPIECE;
                    break;
                default:
                    audioRoute = IVoIPObserver.AudioRoute.AUDIO_ROUTE_EARPIECE;
                    break;
                }
                if (routeChangeListener != null) {
                    routeChangeListener.onAudioRouteChanged(audioRoute.toString());
                }
                mAudioRoute = _audioRoot;
                SDKLogger.i("SPEAKER", "Speaker is currently:" + mAudioManager.isSpeakerphoneOn());
            }
        });
    }

    /**
     * Passes the echo-canceller delay straight to the native layer.
     */
    public void setEcFixedDelay(int ec) {
        NativeInterface.getInstance().setEcFixedDelay(ec);
    }

    public void setSpeakerphoneOn(boolean enableSpeaker) {
        SDKLogger.e("SPEAKER", "Speaker is:" + enableSpeaker);
        mAudioManager.setSpeakerphoneOn(enableSpeaker);
    }

    /**
     * Starts Bluetooth SCO directly on AudioManager, apart from the Bluetooth manager.
     */
    public void startBluetoothSO() {
        mAudioManager.startBluetoothSco();
    }

    /**
     * The player is released and cleared. PlayFile and StartIncomingAlertSound create a new player each
     * time.
     */
    public void stopPlaying() {
        // Only logs when no player exists, so it can be called at any time.
        if (player == null) {
            SDKLogger.d("DialerMediaManager.stopPlaying", "player is null");
        } else {
            SDKLogger.d("DialerMediaManager.stopPlaying", "stop playing");
            try {
                // An IllegalStateException from stop is logged, so reset and release still run.
                player.stop();
            } catch (IllegalStateException e) {
                SDKLogger.d("DialerMediaManager.stopPlaying", "IllegalStateException: "
                        + e.getMessage());
            }
            player.reset();
            player.release();
            // Cleared so the next stopPlaying or play call sees no player.
            player = null;
        }
    }

    /**
     * Called only when onAudioFocusChange receives AUDIOFOCUS_LOSS.
     */
    public interface AudioFocusLostListener {
        public void onAudioFocusLost();
    }

    /**
     * Interface definition for class that listens for audio route change and
     * receives responses.
     */
    public interface OnAudioRouteChangeListener {

        /**
         * Fired when a new audio route is applied, this helps keeping track
         * what route was actually set
         * 
         * @param newAudioRouteValue the value set
         */
        void onAudioRouteChanged(String newAudioRouteValue);
    }
}
