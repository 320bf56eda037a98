/*
 * Runs a native SIP engine inside an Android service: clients bind to get the IVoipService binder,
 * and each binder call is forwarded to NativeInterface or to the service's own helpers. Engine
 * events arrive through the IVoIPObserver callbacks and are re-sent as ordered broadcasts to this
 * package, but only while a client is bound. Setup runs through doAction, reached from
 * onStartCommand or from the first onBind. It registers the service with the native layer, loads
 * preferences into the native config, then starts connectivity, the engine and audio management.
 * Audio focus and mode are tracked across call state changes, and cellular calls put active VoIP
 * calls on hold. Network events that arrive while mIsStarting is set are held back until
 * onSipStarted.
 */
package net.obvovan.clear2voip.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.api.models.RegistrationData;
import net.obvovan.clear2voip.api.models.SDKConstants;
import net.obvovan.clear2voip.appinterface.SipCallbacksReceiver;
import net.obvovan.clear2voip.nativeif.NativeInterface;
import net.obvovan.clear2voip.nativeif.R;
import net.obvovan.clear2voip.nativeif.jniif.ChannelStatistics;
import net.obvovan.clear2voip.utils.SDKLogger;
import net.obvovan.clear2voip.utils.StorageAndPrefsWrapper;
import net.obvovan.clear2voip.utils.Utils;
import net.obvovan.clear2voip.utils.managers.ConnectivityManager;
import net.obvovan.clear2voip.utils.managers.DialerMediaManager;
import net.obvovan.clear2voip.utils.managers.GSMCallReceiver;
import net.obvovan.clear2voip.utils.managers.SipAlarmTimer;

public class VoipService extends Service implements IVoIPObserver,
		DialerMediaManager.AudioFocusLostListener,
		DialerMediaManager.OnAudioRouteChangeListener {

    private static final String TAG = "VoipService";
    /**
     * Public mutable watch-type string. It is loaded from preferences in
     * updateConfigurationFromPreferences and set by the SENSIYA_WATCH_TYPE binder config. doAction
     * compares it with Build.MODEL to decide whether to force MAX_RATE to 8000.
     */
    public static String SRV_SENSIYA_WATCH_TYPE = "dial";
	/**
	 * These four preference keys are only read, by addToForegroundForInitialization; nothing in
	 * this class writes them.
	 */
	private static final String INITIALIZATION_ICON_KEY = "VOIP_INITIALIZATION_ICON_KEY";
	private static final String INITIALIZATION_CONTENT_TITLE_KEY = "VOIP_INITIALIZATION_CONTENT_TITLE_KEY";
	private static final String INITIALIZATION_CONTENT_TICKER_KEY = "VOIP_INITIALIZATION_CONTENT_TICKER_KEY";
	private static final String INITIALIZATION_CONTENT_TEXT_KEY = "VOIP_INITIALIZATION_CONTENT_TEXT_KEY";
	/**
	 * Notification id passed to startForeground by addToForegroundWithNotification and
	 * addToForegroundMinimal. The extended variant takes the caller's id, and the initialization
	 * notification uses 2.
	 */
	private final int DEFAULT_NOTIFICATION_ID = 65653;
	/**
	 * Audio mode captured when focus is first taken for a call. It is restored on reject or on
	 * disconnect.
	 */
	private int mAudioModeBeforeTakingFocus;
	/**
	 * Set by onAudioFocusLost. It is cleared by localHold(key, false), which then takes the audio
	 * back for the call.
	 */
	private boolean mLostAudioFocus;
	/**
	 * True while the service holds audio focus for calls. Because onCallState checks it, the prior
	 * audio mode is captured only once per focus span.
	 */
	private boolean mHasAudioFocus;
	/**
	 * Last route name given to setAudioRoute. It is reapplied after focus is released on reject,
	 * on disconnect or on resume from hold.
	 */
	private String mLastAudioRoute;
    public static final String INTENT_SERVICE_INITIALIZE = "net.obvovan.clear2voip.INITIALIZE";
    public static final String INTENT_SERVICE_REFRESH = "net.obvovan.clear2voip.REFRESH";
    /**
     * Number of bound clients, kept by onBind, onUnbind and onRebind. The broadcast helpers send
     * nothing while it is zero or below.
     */
    int mBindCount = 0;
	/**
	 * Interval passed to SipAlarmTimer.fireAlarmEverySeconds when registration succeeds or when
	 * the binder changes it.
	 */
	int mWakeupTime = 90;

	/**
	 * True from binder start() until onSipStarted. While it is set, networkStarted, networkStopped
	 * and networkChanged only record the event instead of calling the native layer.
	 */
	boolean mIsStarting = false;

	/**
	 * Set only at the end of onSipStarted. Until then, onBind may still run doAction with the bind
	 * intent's action.
	 */
	boolean mInitialized = false;
	/**
	 * Set on the first INITIALIZE that passes the checks in doAction. It stops a second
	 * INITIALIZE, from either onBind or onStartCommand, from repeating setup.
	 */
	private boolean mServiceUp;

	/**
	 * Kinds of deferred network event. NONE means nothing is pending. Only the latest is kept:
	 * STOP followed by START during startup replays only networkStarted.
	 */
	private enum NetworkCommands {
		START, STOP, NONE, CHANGE
	};

	NetworkCommands mLastNetworkCommand = NetworkCommands.NONE;
	private GSMCallReceiver.IGSMCallsListener mGSMCallsListener = null;

	/**
	 * Reacts to cellular calls. When one starts, it holds media-active VoIP calls and drops the
	 * audio to normal mode. When one ends, it restores the Bluetooth route and in-call mode and
	 * resumes every call in local hold.
	 */
	private static class CallsListener implements
			GSMCallReceiver.IGSMCallsListener {
		private static final String TAG = "GSMCallListener";

		private VoipService mService = null;

        public CallsListener (VoipService c){
            mService = c;
        }

		/**
		 * Resumes every call whose state parses to LOCALHOLD, including calls held before the
		 * cellular call began, because only the state is checked.
		 */
		public void gsmCallEnded() {
            if( mService != null) {
                int numberOfCalls;

                // A failure while reading or setting the route is only logged, so resuming held
                // calls still runs.
                try {
                    int audioRoute = DialerMediaManager.getInstance()
                            .getAudioRoute();

                    SDKLogger.d(TAG, "AudioRoute=" + audioRoute);

                    // 3 is the Bluetooth route
                    if( audioRoute == 3)
                        DialerMediaManager.getInstance().setAudioRoute(3);
                }
                catch (Exception  e) {
                    SDKLogger.e(TAG, e.toString());
                }
                // The count comes through the service, but keys and states are read straight from
                // NativeInterface. The two must agree on indexing from 0 up to count minus 1.
                numberOfCalls = mService.getNumberOfCalls();

                // In-call mode is set before any call is resumed, so resumed audio plays in
                // communication mode. With no calls, the audio mode is left as it is.
                if (numberOfCalls > 0)
                    DialerMediaManager.getInstance().setAudioInCallMode();

                for (int i = 0; i < numberOfCalls; i++) {
                    String key = NativeInterface.getInstance()
                            .getCallKeyForIndex(i);

                    if (Utils.parseCallState(NativeInterface.getInstance()
                            .getCallState(key)) == CallState.CALL_STATE_LOCALHOLD) {

                        // A failure to resume one call is printed, and the loop goes on with the
                        // next index.
                        try {
                            NativeInterface.getInstance().localHold(key,
                                    false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

		}

		/**
		 * Holds the calls first, then switches to normal mode only if the mode is not already
		 * normal, leaving the audio to the cellular call.
		 */
		public void gsmCallStarted() {
            if(mService != null) {
                holdAllActiveCalls();

                if (DialerMediaManager.getInstance().getAudioMode() != AudioManager.MODE_NORMAL)
                    DialerMediaManager.getInstance().setAudioInNormalMode();
            }
		}
	};

	AudioManager mAudioManager = null;

	/**
	 * Reads APP_IS_ON from the default shared preferences, false when it is absent. doAction needs
	 * it true before INITIALIZE starts anything.
	 */
	private boolean appStartedService() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SDKLogger.i(TAG,"Checking app is on- onStartCommand!!!" );
        return (sp.getBoolean("APP_IS_ON", false));
    }

	/**
	 * true sends route 1 to DialerMediaManager and false sends route 0. mIsSpeakerOn is recorded
	 * even when the manager instance is null.
	 */
	void setSpeaker(boolean speaker) {
        SDKLogger.i(TAG, "setSpeaker:" + speaker);
		if (DialerMediaManager.getInstance() != null) {
			if (speaker) {
				DialerMediaManager.getInstance().setAudioRoute(1);

			} else {
				DialerMediaManager.getInstance().setAudioRoute(0);

			}
		}
		mIsSpeakerOn = speaker;
	}

	/*
	 * Helper handler to switch the audio route: 0 speaker, 1 earpiece, 2 Bluetooth
	 */
	Handler mRouteHandler = new Handler() {
		// Message what 0 turns the speaker on, 1 turns it off through setSpeaker, and 2 sets
		// manager route 3; any other value is ignored. The no-argument Handler is tied to the
		// Looper of the thread that builds the service, so route changes run there, after the
		// posting call returns.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				setSpeaker(true);

				break;
			case 1:
				setSpeaker(false);
				break;
			case 2:
				DialerMediaManager.getInstance().setAudioRoute(3);

				break;
			default:
				break;
			}

		};
	};
	boolean mIsSpeakerOn = false;

	/**
	 * Static so the static CallsListener can call it without a service reference. Only calls in
	 * MEDIAACTIVE are held: with two calls, one media-active and one in local hold, only the first
	 * is held.
	 */
	private static void holdAllActiveCalls() {
		int numberOfCalls = NativeInterface.getInstance().getNumberOfCalls();
		String key = null;

		for (int i = 0; i < numberOfCalls; i++) {
			key = NativeInterface.getInstance().getCallKeyForIndex(i);
			if (Utils.parseCallState(
                    NativeInterface.getInstance().getCallState(key)) == CallState.CALL_STATE_MEDIAACTIVE) {
				NativeInterface.getInstance().localHold(key, true);
			}
		}
	}

    /**
     * Flat holder copied into broadcast extras. Fields a constructor does not set keep 0 or null
     * and are still put in the intent: CallbackParams(level, message) sends intParam1 0 and
     * stringParam1 null.
     */
    class CallbackParams {
        int intParam0, intParam1;
        int intParam2;
        String stringParam0, stringParam1, stringParam2;

        public CallbackParams() {

        }

        public CallbackParams(int intParam0, int intParam1) {
            this.intParam0 = intParam0;
            this.intParam1 = intParam1;

        }

        public CallbackParams(int intParam0, String stringParam0) {
            this.stringParam0 = stringParam0;
            this.intParam0 = intParam0;

        }

        public CallbackParams(String stringParam0, int intParam0,
                              String stringParam1) {
            this.stringParam0 = stringParam0;
            this.intParam0 = intParam0;
            this.stringParam1 = stringParam1;
        }

        CallbackParams(String stringParam0, String stringParam1,
                              String stringParam2) {
            this.stringParam0 = stringParam0;
            this.stringParam1 = stringParam1;
            this.stringParam2 = stringParam2;
        }

        public CallbackParams(String stringParam0) {
            this.stringParam0 = stringParam0;

        }
    }

    /**
     * Sends the event as an ordered broadcast limited to this package, with no receiver
     * permission. With no bound client the event is dropped, not queued, so events raised before
     * the first bind or after the last unbind never reach the app.
     */
    private void broadcastEventCallback(String eventTitle,
                                        CallbackParams params) {

        android.os.Process.myPid();
        if (mBindCount <= 0) {
        } else {
            Intent intent = new Intent();
            intent.setAction(SipCallbacksReceiver.INTENT_EVENT_CALLBACK);
            intent.setPackage(getPackageName());
            intent.putExtra("EVENT_TITLE", eventTitle);
            // A null params, as passed by onSipStopped, sends only EVENT_TITLE, with no parameter
            // extras.
            if (params != null) {
                intent.putExtra("EVENT_INT_PARAM_0", params.intParam0);
                intent.putExtra("EVENT_INT_PARAM_1", params.intParam1);
                intent.putExtra("EVENT_INT_PARAM_2", params.intParam2);
                intent.putExtra("EVENT_STRING_PARAM_0", params.stringParam0);
                intent.putExtra("EVENT_STRING_PARAM_1", params.stringParam1);
                intent.putExtra("EVENT_STRING_PARAM_2", params.stringParam2);
            }
            sendOrderedBroadcast(intent, null);
        }
    };

    /**
     * Same bound-client rule as broadcastEventCallback. Only stringParam0, the device name, is
     * carried, under a separate action.
     */
    private void sendAudioRouteChangeBroadcast(
            CallbackParams params) {
        if (mBindCount <= 0) {
        } else {
            Intent intent = new Intent();
            intent.setAction(SipCallbacksReceiver.AUDIO_ROUTE_EVENT_CALLBACK);
            intent.setPackage(getPackageName());
            if (params != null) {
                intent.putExtra("EVENT_STRING_PARAM_0", params.stringParam0);
            }
            sendOrderedBroadcast(intent, null);
        }
    };

    /**
     * Asks DialerMediaManager rather than the local flag. The binder's getAudioRoute relies on
     * this to report SPEAKER.
     */
    public boolean isSpeakerOn() {
        return DialerMediaManager.getInstance().isSpeakerOn();
    }

    @Override
    public void onAudioRouteChanged(String device) {
        sendAudioRouteChangeBroadcast(
                new CallbackParams(device));
    };

    /**
     * SDKConstants.AudioRoute.valueOf throws IllegalArgumentException for an unknown name and
     * NullPointerException for null. The change is posted to mRouteHandler, so it takes effect
     * asynchronously. A constant other than the three handled ones is not routed, but it is still
     * stored as the last route.
     */
    private void setAudioRoute(String route) {
        SDKConstants.AudioRoute DeviceRoute = SDKConstants.AudioRoute
                .valueOf(route);

        Log.i("Bluetooth", "isScoOn:"
                + getAudioManager().isBluetoothScoOn());

        switch (DeviceRoute) {
            case SPEAKER:
                mRouteHandler.sendEmptyMessage(0);
                break;
            case EARPIECE:
                mRouteHandler.sendEmptyMessage(1);
                break;
            case BLUETOOTH:
                mRouteHandler.sendEmptyMessage(2);
                break;

            default:
                break;
        }
        mLastAudioRoute = route;
    }

    /**
     * Must run after StorageAndPrefsWrapper.initWithContext, which doAction makes sure of by
     * calling initializeHelpers first. Each flag goes to the native layer as "1" or "0" and the
     * rest as strings, with defaults when a key is unset, such as MIN_RATE 8000 and MAX_RATE
     * 24000. One commitConfig then applies them together.
     */
    private void updateConfigurationFromPreferences() {
        StorageAndPrefsWrapper prefs = StorageAndPrefsWrapper.getInstance();
        boolean useOpus = prefs.getBoolean("use_opus");
        boolean useG722 = prefs.getBoolean("use_g722");
        boolean useG711 = prefs.getBoolean("use_g711");
        boolean useIlbc = prefs.getBoolean("use_ilbc");
        String userAgent = prefs.getString("user_agent", "greenfield");
        boolean enableIce = prefs.getBoolean("enable_ice", true);
        boolean useRegistration = prefs.getBoolean("use_registration", true);
        String minRate = prefs.getString("min_rate", "8000");
        String maxRate = prefs.getString("max_rate", "24000");
        // Refreshing the static here lets the Build.MODEL check in doAction, which runs right
        // after, see the stored value.
        SRV_SENSIYA_WATCH_TYPE = prefs.getString("seniya_watch_type", "dial");

        NativeInterface.getInstance().setConfig("USE_OPUS", useOpus ? "1" : "0");
        NativeInterface.getInstance().setConfig("USE_G722", useG722 ? "1" : "0");
        NativeInterface.getInstance().setConfig("USE_G711", useG711 ? "1" : "0");
        NativeInterface.getInstance().setConfig("USE_ILBC", useIlbc ? "1" : "0");
        NativeInterface.getInstance().setConfig("USER_AGENT", userAgent);
        NativeInterface.getInstance().setConfig("ENABLE_ICE", enableIce ? "1" : "0");
        NativeInterface.getInstance().setConfig("USE_REGISTRATION", useRegistration ? "1" : "0");
        NativeInterface.getInstance().setConfig("MIN_RATE", minRate);
        NativeInterface.getInstance().setConfig("MAX_RATE", maxRate);
        NativeInterface.getInstance().commitConfig();
    }

    /**
     * The single binder returned to every client by onBind. Calls from other processes arrive on
     * binder threads, so its methods can run at the same time as the engine callbacks.
     */
    @SuppressLint("NewApi")
    private final IVoipService.Stub mVoipServiceBinder = new IVoipService.Stub() {
		boolean mHeadphones = false;

        // Known keys are saved to preferences so the next initialization restores them through
        // updateConfigurationFromPreferences, then forwarded to the native layer. Flags are stored
        // true only for exactly "1". A name that is not a ConfigurationKey throws from valueOf
        // before the switch is reached. A constant not listed here is logged and still forwarded.
        public void setConfig(String name, String value) {
            SDKLogger.d(TAG, "setConfig: key: " + name
                    + " value: " + value);

            switch (ConfigurationKey.valueOf(name)) {
                case USE_OPUS:
                    StorageAndPrefsWrapper.getInstance().putBoolean(
                            "use_opus", value.equals("1"));
                    break;
                case USE_ILBC:
                    StorageAndPrefsWrapper.getInstance().putBoolean(
                            "use_ilbc", value.equals("1"));
                    break;
                case USE_G722:
                    StorageAndPrefsWrapper.getInstance().putBoolean(
                            "use_g722", value.equals("1"));
                    break;
                case USE_G711:
                    StorageAndPrefsWrapper.getInstance().putBoolean(
                            "use_g711", value.equals("1"));
                    break;

                case ENABLE_ICE:
                    StorageAndPrefsWrapper.getInstance().putBoolean(
                            "enable_ice", value.equals("1"));
                    break;

                case USE_REGISTRATION:
                    StorageAndPrefsWrapper.getInstance().putBoolean(
                            "use_registration", value.equals("1"));
                    break;

                case USER_AGENT:
                    StorageAndPrefsWrapper.getInstance().putString(
                            "user_agent", value);
                    break;

                case MIN_RATE:
                    StorageAndPrefsWrapper.getInstance().putString(
                            "min_rate", value);
                    break;

                case MAX_RATE:
                    StorageAndPrefsWrapper.getInstance().putString(
                            "max_rate", value);
                    break;
                case SENSIYA_WATCH_TYPE:
                    // The watch type is kept locally only, it is not passed to the native layer.
                    if(value.equals("1"))
                    {
                        // "1" stores the device model, which makes the Build.MODEL check in
                        // doAction true on the next setup. Any other value stores "dial". In both
                        // cases the method returns before the native call.
                        StorageAndPrefsWrapper.getInstance().putString(
                                                "seniya_watch_type", Build.MODEL);
                        SRV_SENSIYA_WATCH_TYPE = Build.MODEL;
                        return;
                    }
                    StorageAndPrefsWrapper.getInstance().putString(
                                            "seniya_watch_type", "dial");
                    SRV_SENSIYA_WATCH_TYPE = "dial";
                    return;
                default:
                    SDKLogger.e(TAG,
                            "Unknown configuration item");
                    break;
            }
            NativeInterface.getInstance().setConfig(name, value);
        }

        public void commitConfig() {
            NativeInterface.getInstance().commitConfig();
        }

        // A null key returns an empty string without touching the native layer.
        public String getCallUrl(String key) {

            if (key == null) {
                return "";
            }

            return NativeInterface.getInstance().getCallUrl(key);
        }

        // The native value 1 means muted; any other value reads as not muted.
        public boolean getMute(String key) {
            int mute = NativeInterface.getInstance().getMute(key);
            return mute == 1;
        }

        public void hangup(String key) {
            NativeInterface.getInstance().hangup(key);
        }

        public boolean isInitialized() {
            return NativeInterface.getInstance().isInitialized() == 1;
        }

        public boolean isRegistered() {
            return (NativeInterface.getInstance().isRegistered() == 1) ? true
                    : false;
        }

        public String getSessionId(String key) {
            return NativeInterface.getInstance().getSessionId(key);
        }

        // Resuming after a focus loss releases the focus, returns to in-call mode and reapplies
        // the last route. This happens only once per loss, because the flag is cleared first.
        public void localHold(String key, boolean state) {
            NativeInterface.getInstance().localHold(key, state);
            if (state == false && mLostAudioFocus == true) {
                mLostAudioFocus = false;
                DialerMediaManager.getInstance().releaseAudioFocus();
                DialerMediaManager.getInstance().setAudioInCallMode();
                setAudioRoute(mLastAudioRoute);
            }

        }

        public void mute(boolean state) {
            NativeInterface.getInstance().mute(state);
        }

        public void muteByKey(String key, boolean state) {
            NativeInterface.getInstance().muteByKey(key, state);
        }

        // If focus was held, the mode captured when focus was taken is restored and the last route
        // is reapplied. The flag is cleared in every case, so the next incoming call captures the
        // mode again.
        public void reject(String key) {
            NativeInterface.getInstance().reject(key);
            if (mHasAudioFocus == true) {
                DialerMediaManager.getInstance().setAudioMode(
                        mAudioModeBeforeTakingFocus);
                DialerMediaManager.getInstance().releaseAudioFocus();
                setAudioRoute(mLastAudioRoute);

            }
            mHasAudioFocus = false;
        }

        public void removeFromForeground() {
            SDKLogger.v(TAG, "Removing foreground");
            // true also removes the notification shown for the foreground state.
            stopForeground(true);
        }

        public boolean addToForegroundWithNotification(
                Notification notification) {
            SDKLogger.v(TAG,
                    "Adding to foreground with notification");
            VoipService.this
                    .startForeground(
                            VoipService.this.DEFAULT_NOTIFICATION_ID,
                            notification);
            return true;
        }

        // The PendingIntent uses request code 0 and no flags, so an equal intent gets back the
        // existing PendingIntent with its old extras. The notification replaces any other posted
        // under DEFAULT_NOTIFICATION_ID.
        public boolean addToForegroundMinimal(int iconId,
                                              String title, String message, Intent intent) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext());

            PendingIntent pending = PendingIntent.getActivity(
                    getApplicationContext(), 0, intent,
                    0);

            builder.setSmallIcon(iconId);
            builder.setContentText(message);
            builder.setContentTitle(title);
            builder.setContentIntent(pending);

            SDKLogger.v(TAG, "Adding to foreground:" + title
                    + " " + message);
            VoipService.this.startForeground(
                    VoipService.this.DEFAULT_NOTIFICATION_ID,
                    builder.build());

            return true;
        }

        // Same as addToForegroundMinimal, but with a caller-chosen notification id and a large
        // icon.
        public boolean addToForegroundExtended(int notificationId,
                                               int iconId, Bitmap preloadedIcon, String title,
                                               String message, Intent intent) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext());

            PendingIntent pending = PendingIntent.getActivity(
                    getApplicationContext(), 0, intent,
                    0);

            builder.setSmallIcon(iconId);
            builder.setLargeIcon(preloadedIcon);
            builder.setContentText(message);
            builder.setContentTitle(title);
            builder.setContentIntent(pending);

            SDKLogger.v(TAG, "Adding to foreground extended:" + title
                    + " " + message);
            VoipService.this.startForeground(
                    notificationId,
                    builder.build());

            return true;
        }

        // Posts nothing unless an icon id was stored under INITIALIZATION_ICON_KEY, because -1 is
        // the missing marker. Stored strings fall back to fixed defaults, the icon is scaled to
        // 128 by 128, and the notification is ongoing under id 2.
        public void addToForegroundForInitialization() {

            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(VoipService.this);

            // if existing data found in pref that means it was saved earlier
            // hence use the saved information
            if (sharedPrefs.getInt(INITIALIZATION_ICON_KEY, -1) != -1) {
                Bitmap theImage;
                int prevPhotoIdent = sharedPrefs.getInt(
                        INITIALIZATION_ICON_KEY,
                        R.drawable.sip_initializing);

                theImage = BitmapFactory.decodeResource(getResources(),
                        prevPhotoIdent);

                String title = sharedPrefs.getString(
                        INITIALIZATION_CONTENT_TITLE_KEY, "SIP Service");
                String ticker = sharedPrefs.getString(
                        INITIALIZATION_CONTENT_TICKER_KEY, "Starting");
                String text = sharedPrefs.getString(
                        INITIALIZATION_CONTENT_TEXT_KEY, "Initialization in progress");

                Notification notification = new android.support.v4.app.NotificationCompat.Builder(
                        VoipService.this).setContentTitle(title)
                        .setTicker(ticker).setContentText(text)
                        .setSmallIcon(prevPhotoIdent)
                        .setLargeIcon(Bitmap.createScaledBitmap(theImage, 128, 128, false))
                        .setOngoing(true).build();

                VoipService.this.startForeground(2, notification);
            }
        }

        public long getCallStartTime(String callKey) {
            return NativeInterface.getInstance().getCallStartTime(callKey);
        }

        // The native layer fills a new ChannelStatistics for the call, which is then wrapped in a
        // parcel for the client.
        public StatisticsParcel getStatistics(String callKey) {
            ChannelStatistics stats = new ChannelStatistics();
            NativeInterface.getInstance().getStatistics(callKey, stats);
            return new StatisticsParcel(stats);
        }

        public void start() {
            // Set before the native start. Network events from here until onSipStarted are
            // deferred.
            mIsStarting = true;
            NativeInterface.getInstance().start();

        }

        public void stop() {
            NativeInterface.getInstance().stop();
        }

        public void setAutoRestart(boolean state) {
            VoipService.this.setAutoRestart(state);
        }

        // Deletes the native account and cancels the wake alarm directly, without waiting for
        // onRegisterState.
        public void unregister() {

            NativeInterface.getInstance().deleteAccount();
            SipAlarmTimer.getInstance().cancelAlarmEverySeconds();
        }

        public void reregister() {
            VoipService.this.reregister();
        }

        // Fields are saved for onSipStarted to restore when auto restart is on, then sent to the
        // native layer. A null field stops the sequence with a logged NullPointerException. For
        // example, a null transportType leaves server, user, password and DNS SRV saved, but saves
        // no transport and skips the native call. A null data saves nothing.
        public void setAccount(RegistrationDataParcel data) {
            try {
                StorageAndPrefsWrapper.getInstance().putString(
                        "account_server", data.serverUrl);
                StorageAndPrefsWrapper.getInstance().putString(
                        "account_username", data.username);
                StorageAndPrefsWrapper.getInstance().putString(
                        "account_password", data.password);
                StorageAndPrefsWrapper.getInstance().putBoolean(
                        "account_use_dns_srv", data.useDnsSrv);
                StorageAndPrefsWrapper.getInstance().putString(
                        "account_transport", data.transportType.toString());
                StorageAndPrefsWrapper.getInstance().putString(
                        "account_transport_port", String.valueOf(data.port));

                NativeInterface.getInstance().setAccount(data.serverUrl,
                        data.username, data.password, data.port,
                        data.useDnsSrv, data.displayName, data.transportType.toString());
            } catch (NullPointerException ex) {
                SDKLogger.d(TAG, "setAccount -> Missing data on provided RegistrationData");
            }
        }

        public void dumpStatisticsToLog(boolean on) {
            NativeInterface.getInstance().dumpStatisticsToLog(on);
        }

        // The same level is applied to the Java logger and to the native layer.
        public void setLogLevel(int level) {
            SDKLogger.setLogLevel(level);
            NativeInterface.getInstance().setLogLevel(level);

        }

        // Audio enters in-call mode and, without a Bluetooth route, goes to the earpiece before
        // the native dial starts.
        public void dial(String number) {

            DialerMediaManager.getInstance().setAudioInCallMode();
            if (!DialerMediaManager.getInstance().isBluetoothRootAvailble()) {
                // If not connected to BT- route the audio to the earpiece
                VoipService.this.setSpeaker(false);
            }

            NativeInterface.getInstance().dial(number);
        }

        public void doAction(String action) {
            VoipService.this.doAction(action);
        }

        public void setAudioRoute(String route) {
            VoipService.this.setAudioRoute(route);
        }

        // Priority is speaker, then Bluetooth, then earpiece: with the speaker on, SPEAKER is
        // reported even if Bluetooth is connected.
        public String getAudioRoute() {
            if (isSpeakerOn()) {
                return "SPEAKER";
            } else {
                if (DialerMediaManager.getInstance().isAudioThruBluetooth())
                    return "BLUETOOTH";
                else {
                    return "EARPIECE";

                }
            }
        }

        public boolean isBluetoothAvailable() {

            return DialerMediaManager.getInstance().isBluetoothRootAvailble();
        }

        public void DTMF(String callKey, char number) {
            NativeInterface.getInstance().DTMF(callKey, number);

        }
        // The alarm is restarted at once with the new interval, whatever the registration state.
        public void setWakeupTime(int wakeupTime) {
            VoipService.this.setWakeupTime(wakeupTime);
            VoipService.this.stopWakeAlarm();
            VoipService.this.startWakeAlarm();
        }

        @Override
        public void answer(String key) {
            // In-call mode is set before the native answer, so audio starts in communication mode.
            DialerMediaManager.getInstance().setAudioInCallMode();
            NativeInterface.getInstance().answer(key);

        }

        @Override
        public String getCallState(String callKey) {
            // A null key returns IDLE without asking the native layer.
            return callKey == null ? "IDLE" : NativeInterface.getInstance().getCallState(callKey);
        }

        @Override
        public String getCallKeyForIndex(int callIndex) {
            return VoipService.this.getCallKeyForIndex(callIndex);

        }

        @Override
        public int getNumberOfCalls() {
            return VoipService.this.getNumberOfCalls();
        }

        public void setEcFixedDelay(int delay) {

            if (DialerMediaManager.getInstance() != null) {
                DialerMediaManager.getInstance().setEcFixedDelay(delay);
            }

        }

        // Tears down in this order: foreground, media manager, connectivity, the service itself,
        // then the wake alarm.
        public void stopService() {

            removeFromForeground();
            if (DialerMediaManager.getInstance() != null) {
                DialerMediaManager.getInstance().StopDialerMediaManager();
            }

            ConnectivityManager.getInstance().stopConnectivityManager();
            VoipService.this.stopSelf();

            VoipService.this.stopWakeAlarm();
        }
    };

	public VoipService() {
		super();

		Log.i(TAG, "VoipService CTOR!!!");
	}

	/**
	 * The preference wrapper is set up first because later steps in doAction read it. The cellular
	 * call listener is registered and attached, then the media manager is started with this
	 * context.
	 */
	private void initializeHelpers() {
		StorageAndPrefsWrapper.initWithContext(this);
		mGSMCallsListener = new CallsListener(this);
		GSMCallReceiver.getInstance().registerWithAndroid(this);
		GSMCallReceiver.getInstance().updateListener(mGSMCallsListener);
		DialerMediaManager.startWithContext(this);
	}

	/**
	 * Returns null when the server or transport preference is empty or missing. Otherwise it
	 * builds RegistrationData from stored account values. The port starts as "5060" but is
	 * replaced by the stored string before parsing: a stored "5061" gives port 5061. The transport
	 * string must match a RegistrationData.TransportType name for valueOf to succeed.
	 */
	private RegistrationData getRegistrationDataFromConfig() {
		RegistrationData ret = null;

		String serverUrl = StorageAndPrefsWrapper.getInstance().getString(
				"account_server");

		String transport = StorageAndPrefsWrapper.getInstance().getString(
				"account_transport");

		if (serverUrl.isEmpty() || transport == null || transport.isEmpty()) {

		} else {
			ret = new RegistrationData();

			String userName = StorageAndPrefsWrapper.getInstance().getString(
					"account_username");
			String displayname = StorageAndPrefsWrapper.getInstance()
					.getString("account_displayname");
			String password = StorageAndPrefsWrapper.getInstance().getString(
					"account_password");
			RegistrationData.TransportType transportType = RegistrationData.TransportType.valueOf(transport);

			boolean useDnsSrv = StorageAndPrefsWrapper.getInstance()
					.getBoolean("account_use_dns_srv");

			String transportPortStr = "5060";
			try {
				transportPortStr = StorageAndPrefsWrapper.getInstance()
						.getString("account_transport_port");

			} catch (NumberFormatException ex) {
			}

			ret.setServerUrl(serverUrl);
			ret.setUsername(userName);
			ret.setDisplayName(displayname);
			ret.setPassword(password);

			ret.setPort(Integer.parseInt(transportPortStr));
			ret.setTransportType(transportType);

			ret.setUseDnsSrv(useDnsSrv);

		}

		return ret;
	}

	/**
	 * Each bind raises the count. Before initialization, and only while the service is not yet up,
	 * the bind intent's action is run through doAction, so binding with INITIALIZE can start the
	 * engine without a start command. The same binder is returned to every client.
	 */
	@Override
	public IBinder onBind(Intent arg0) {

		mBindCount++;

        SDKLogger.i(TAG, "onBind:" + arg0.getAction()
                + " Initialized:" + mInitialized);

		if (!mInitialized)
		{
			if (arg0 != null && mServiceUp == false)
				doAction(arg0.getAction());
		}

		return mVoipServiceBinder;
	}

	@Override
	public boolean onUnbind(Intent arg0) {

		// Runs once after the last client of a bind intent leaves. Returning true makes a later
		// bind call onRebind, which raises the count again.
		mBindCount--;

        return true;
    }

    @Override
    public void onRebind(Intent arg0) {
        // Counted again, because onUnbind returning true routes later binds here instead of
        // onBind.
        super.onRebind(arg0);
        mBindCount++;
    }

    @Override
    public void onCreate() {
        SDKLogger.i(TAG, "onCreate");

        super.onCreate();

    }

	/**
	 * Native log lines are forwarded as ON_LOG events with the level and message.
	 */
	@Override
	public void onLog(int level, String message) {
		broadcastEventCallback("ON_LOG", new CallbackParams(level, message));
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Under memory pressure the service stops itself and does not try to free memory.
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        SDKLogger.i(TAG, "OnStartCommand");

        super.onStartCommand(intent, flags, startId);

		if (intent != null)
			doAction(intent.getAction());

		// START_STICKY lets the system recreate the service and call this with a null intent. The
		// null check above skips doAction in that case, so no setup runs.
		return START_STICKY;
	}

	/**
	 * A null or empty action stops the service. INITIALIZE runs setup only when the service is not
	 * up and APP_IS_ON is set. REFRESH re-registers only when auto restart is on. Any other action
	 * is ignored.
	 */
	public void doAction(String action) {
        if ((action == null) || (action.isEmpty())) {
            SDKLogger.i(TAG,
                    "Got started without intent!,aborting");
            stopSelf();
        } else if (action.equals(INTENT_SERVICE_INITIALIZE) && ((!mServiceUp)
                && appStartedService())) {
            SDKLogger.i(TAG, "OnStartCommand: Starting service");

            if (!mInitialized) {
				// Marked up before any work, so a later onBind or start command skips the
				// INITIALIZE branch.
				mServiceUp = true;

				// The service is registered as the native observer before the engine starts, so
				// startup callbacks such as onSipStarted can reach it.
				NativeInterface.getInstance().registerService(this);

				initializeHelpers();
				updateConfigurationFromPreferences();
                // if watch type==sensiya -> bitrate 8k
                if (Build.MODEL.equals(SRV_SENSIYA_WATCH_TYPE)) {
                    // setting MAX_RATE=8000
                    NativeInterface.getInstance().setConfig("MAX_RATE", "8000");
                }
				// This path starts the engine itself without setting mIsStarting. Network events
				// from ConnectivityManager therefore go straight to the native layer, and
				// networkStarted is sent once directly.
				ConnectivityManager.startWithService(this);
				NativeInterface.getInstance().networkStarted();

				NativeInterface.getInstance().start();

				// The media manager is created after the native start, and the focus-loss and
				// route-change listeners are registered on it afterwards.
				DialerMediaManager.create(this);

				DialerMediaManager.registerAudioFocusLossListener(this);
				DialerMediaManager.setOnAudioChangeListener(this);

			}

		} else if (action.equals(INTENT_SERVICE_REFRESH) && isAutoRestart()) {
            SDKLogger.i(TAG,
                    "OnStartCommand: Refreshing service");
            reregister();

        }
	}

	public void reregister() {

		NativeInterface.getInstance().reregister();
	}

	private void startWakeAlarm() {
        SDKLogger.d(TAG, "SipAlarmTimer started alarm timer (User is registered)");

        // The timer gets this context before the alarm is scheduled.
        SipAlarmTimer.getInstance().setContext(this);

        SipAlarmTimer timer = SipAlarmTimer.getInstance();

        if (null != timer) {
            timer.fireAlarmEverySeconds(mWakeupTime);
        }

    }

	private void stopWakeAlarm() {
        SDKLogger.d(TAG, "SipAlarmTimer stopped alarm timer (User is not registered)");
        SipAlarmTimer timer = SipAlarmTimer.getInstance();

        if (null != timer) {
            timer.cancelAlarmEverySeconds();
        }
    }

    /**
     * The state ordinal and reason are broadcast first. Success then starts the wake alarm, and
     * any other state stops it.
     */
    @Override
    public void onRegisterState(RegisterState regState, int reason) {

        broadcastEventCallback("ON_REGISTER_STATE",
                new CallbackParams(regState.ordinal(), reason));
        switch (regState) {
            case REGISTRATION_SUCCESS:
                startWakeAlarm();
                break;
            default:
                stopWakeAlarm();
                break;
        }
    }

	@Override
	public void onSipStartFailed() {
		broadcastEventCallback("ON_SIP_START_FAILED", new CallbackParams());

	}

	@Override
	public void onSipStopped() {
		broadcastEventCallback("ON_SIP_STOPPED", null);

	}

	/**
	 * Synchronized on the service, the same lock as the network methods. A network event therefore
	 * cannot slip in between clearing mIsStarting and replaying the pending command. With auto
	 * restart on, the stored account is sent to the native layer when one exists.
	 */
	@Override
	public void onSipStarted() {
		synchronized (this) {
            broadcastEventCallback("ON_SIP_STARTED", new CallbackParams());

            SDKLogger.i(TAG, "onSipStarted entry");

            if (isAutoRestart()) {
                SDKLogger.i(TAG,
                        "onSipStarted getting reg data");
                RegistrationData data = getRegistrationDataFromConfig();
                if (data != null) {
                    SDKLogger.i(TAG,
                            "onSipStarted setting account");

                    NativeInterface.getInstance().setAccount(
                            data.getServerUrl(), data.getUsername(),
                            data.getPassword(), data.getPort(),
                            data.isUseDnsSrv(), data.getDisplayName(),
                            data.getTransportType().toString());
            }
			}

			/*
			 * Network events that arrived while SIP was starting were only
			 * recorded; replay the last one now.
			 */

			mIsStarting = false;

			// The pending command is replayed once and then reset to NONE, so it does not run
			// again at a later start.
			if (mLastNetworkCommand != NetworkCommands.NONE) {
                switch (mLastNetworkCommand) {
                    case START:
                        NativeInterface.getInstance().networkStarted();
                        break;
                    case STOP:
                        NativeInterface.getInstance().networkStopped();
                        break;
                    case CHANGE:
                        NativeInterface.getInstance().networkChanged();
                        break;

                    default:
                        break;
                }

				mLastNetworkCommand = NetworkCommands.NONE;
			}

			mInitialized = true;

		}

	}

	/**
	 * While focus is not held, any incoming, calling, ringing, connecting, media-active, starting
	 * or confirmed state captures the current mode and requests focus. Disconnect states restore
	 * the mode and release focus. The state is always broadcast at the end.
	 */
	@Override
	public void onCallState(String callId, CallState state, String arg) {

		switch (state) {
		case CALL_STATE_INCOMING:
			if (!mHasAudioFocus) {
				mAudioModeBeforeTakingFocus = DialerMediaManager
						.getInstance().getAudioMode();
				DialerMediaManager.getInstance().requestAudioFocus();
				mLostAudioFocus = false;
				mHasAudioFocus = true;
			}
			// Only when this is the only call does the route switch, to Bluetooth if available and
			// otherwise to the earpiece. A second incoming call leaves the route as it is.
			if (NativeInterface.getInstance().getNumberOfCalls() == 1) {
				if (DialerMediaManager.getInstance().isBluetoothRootAvailble())
					setAudioRoute("BLUETOOTH");
				else
					setAudioRoute("EARPIECE");

			}

			break;
		case CALL_STATE_CALLING:
		case CALL_STATE_RINGING:
		case CALL_STATE_CONNECTING:
		case CALL_STATE_MEDIAACTIVE:
		case CALL_STATE_STARTING:
			if (!mHasAudioFocus) {
				mAudioModeBeforeTakingFocus = DialerMediaManager
						.getInstance().getAudioMode();
				DialerMediaManager.getInstance().requestAudioFocus();
				mHasAudioFocus = true;
				mLostAudioFocus = false;

			}

			break;
		case CALL_STATE_CONFIRMED:
			DialerMediaManager.getInstance().stopPlaying();
			if (!mHasAudioFocus) {
				mAudioModeBeforeTakingFocus = DialerMediaManager
						.getInstance().getAudioMode();
				DialerMediaManager.getInstance().requestAudioFocus();
				mHasAudioFocus = true;
				mLostAudioFocus = false;

			}

			break;
		case CALL_STATE_DISCONNECTED:
		case CALL_STATE_DISCONNECTEDDUETOBUSY:
		case CALL_STATE_DISCONNECTEDMEDIACHANGED:
			// just in case - stop ringtone.
			DialerMediaManager.getInstance().stopPlaying();
			if (mHasAudioFocus == true) {
				// A captured in-communication mode is replaced by normal, so ending a call never
				// leaves the device in communication mode.
				if (mAudioModeBeforeTakingFocus == AudioManager.MODE_IN_COMMUNICATION) {
					mAudioModeBeforeTakingFocus = AudioManager.MODE_NORMAL;
				}

				DialerMediaManager.getInstance().setAudioMode(
						mAudioModeBeforeTakingFocus);

				DialerMediaManager.getInstance().releaseAudioFocus();
				if (mLastAudioRoute != null)
					setAudioRoute(mLastAudioRoute);
			} else
				DialerMediaManager.getInstance().setAudioInNormalMode();

			// Cleared on every disconnect, so the next call captures the mode and requests focus
			// again.
			mHasAudioFocus = false;

			break;
		default:
			DialerMediaManager.getInstance().stopPlaying();
			break;

		}

		// Ringing starts after the switch has handled focus for the ringing state.
		if (state == CallState.CALL_STATE_RINGING) {

			DialerMediaManager.getInstance().StartRinging();
		}
		// Bluetooth is used only when this is the single call and a Bluetooth route exists;
		// otherwise the earpiece is used.
		if (state == CallState.CALL_STATE_STARTING) {
			if (NativeInterface.getInstance().getNumberOfCalls() == 1
					&& DialerMediaManager.getInstance().isBluetoothRootAvailble())
				setAudioRoute("BLUETOOTH");
			else
				setAudioRoute("EARPIECE");

		}

		// Sent as three strings: call id, state name and the extra argument.
		broadcastEventCallback("ON_CALL_STATE", new CallbackParams(callId,
				state.toString(), arg));

	}

	/**
	 * Holds only calls whose native state string is exactly ACTIVE_CALL. The flag set first lets a
	 * later localHold(key, false) take the audio back. The call count is read again on each loop
	 * pass.
	 */
	@Override
	public void onAudioFocusLost() {

		mLostAudioFocus = true;
		for (int i = 0; i < NativeInterface.getInstance().getNumberOfCalls(); i++) {
			String callKey = NativeInterface.getInstance().getCallKeyForIndex(
					i);
			if (NativeInterface
					.getInstance()
					.getCallState(callKey)
					.equals("ACTIVE_CALL")) {
				NativeInterface.getInstance().localHold(callKey, true);
			}
		}
	}

	/**
	 * The AudioManager is fetched on first use and cached for later calls.
	 */
	AudioManager getAudioManager() {
		if (null == mAudioManager) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		return mAudioManager;
	}

	@Override
	public void onAudioRouteChange(AudioRoute device) {

	}

	@Override
	public void onBluetoothState(BluetoothState state) {

	}

	@Override
	public void onBluetoothBtnState(BluetoothButtonsState state, String param,
			String param2, Integer reserved, Integer reserved2) {

	}

	private boolean isAutoRestart() {
		// Auto restart counts as on when the preference has never been set.
		return StorageAndPrefsWrapper.getInstance().getBoolean("auto_restart",
				true);
	}

	public void setAutoRestart(boolean autoRestart) {
		StorageAndPrefsWrapper.getInstance().putBoolean("auto_restart",
				autoRestart);
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        SDKLogger.e(TAG, "onTaskRemoved");
        stopSelf();
        // Killing its own process also ends the native engine and every helper running in it, so
        // nothing survives the task removal.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

	/**
	 * While starting, only the latest event is recorded, replacing any earlier one; otherwise it
	 * goes straight to the native layer. The service lock keeps this consistent with onSipStarted.
	 */
	public void networkChanged() {
		synchronized (this) {
			if (mIsStarting) {
				mLastNetworkCommand = NetworkCommands.CHANGE;
			} else {
				NativeInterface.getInstance().networkChanged();
			}
		}
	}

	public void networkStarted() {
		synchronized (this) {
			if (mIsStarting) {
				mLastNetworkCommand = NetworkCommands.START;
			} else {
				NativeInterface.getInstance().networkStarted();

			}
		}

	}

	public void networkStopped() {
		synchronized (this) {
			if (mIsStarting) {
				mLastNetworkCommand = NetworkCommands.STOP;
			} else {
				NativeInterface.getInstance().networkStopped();

			}
		}
	}

	public int getNumberOfCalls() {
		return NativeInterface.getInstance().getNumberOfCalls();
	}

    public boolean isInitialized() {
        return mInitialized;
    }

    private String getCallKeyForIndex(int callIndex) {
        return NativeInterface.getInstance().getCallKeyForIndex(callIndex);
    }

    public void setWakeupTime(int wakeupTime) {
        // Only stores the value; it takes effect at the next startWakeAlarm.
        mWakeupTime = wakeupTime;
    }
}
