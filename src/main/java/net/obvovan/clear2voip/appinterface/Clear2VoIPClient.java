/*
 * Gives an app one entry point to a VoIP service running behind an AIDL binder, and turns each
 * public call into a remote call on that binder. Call bind() or startService() first, because both
 * store the application context that later steps use. Configuration set before the binder is live
 * is queued and pushed when the connection arrives. Service events come back through the
 * IVoIPObserver methods, which pass them to each registered listener and then, for call and SIP
 * events, drive the foreground notification, account replay and restart sequence. All callers
 * share one instance from getInstance().
 */
package net.obvovan.clear2voip.appinterface;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.api.models.RegistrationData;
import net.obvovan.clear2voip.api.models.SDKConstants;
import net.obvovan.clear2voip.api.models.StatisticsData;
import net.obvovan.clear2voip.service.IVoipService;
import net.obvovan.clear2voip.service.RegistrationDataParcel;
import net.obvovan.clear2voip.service.VoipService;
import net.obvovan.clear2voip.utils.SDKLogger;
import net.obvovan.clear2voip.utils.StorageAndPrefsWrapper;
import net.obvovan.clear2voip.utils.Utils;
import net.obvovan.clear2voip.utils.managers.VoipStarterActivity;

/**
 * This class is the client that the application should access in order to control the process.
 */
public class Clear2VoIPClient implements IVoIPObserver {
    private static final String TAG = "Clear2VoIPClient";

    /**
     * Keys under which setInitializtionNotificationResources writes the icon, ticker, title and
     * text into the default shared preferences.
     */
    private static final String INITIALIZATION_ICON_KEY = "VOIP_INITIALIZATION_ICON_KEY";

    private static final String INITIALIZATION_CONTENT_TICKER_KEY = "VOIP_INITIALIZATION_CONTENT_TICKER_KEY";

    private static final String INITIALIZATION_CONTENT_TITLE_KEY = "VOIP_INITIALIZATION_CONTENT_TITLE_KEY";

    private static final String INITIALIZATION_CONTENT_TEXT_KEY = "VOIP_INITIALIZATION_CONTENT_TEXT_KEY";

    /**
     * Lazily created by getInstance() and cleared by destroy(), after which the next getInstance()
     * builds a fresh client with default settings.
     */
    private static Clear2VoIPClient mInstance = null;

    /**
     * Non-null exactly while the receiver is registered: bind() creates and registers it once, and
     * unbind() unregisters it and clears this field.
     */
    private SipCallbacksReceiver mCallbacksReceiver = null;
    /* Application context */
    Context mAppContext;
    /**
     * One connection object is created in the constructor and reused for every bindService and
     * unbindService, since unbinding must pass the same instance that was bound.
     */
    private ServiceConnection mConnection;

    /* Actual instance of the service */
    IBinder mService;

    /**
     * Set by restart() just before stopping the service and read by onSipStopped() to decide
     * whether to push config and start again; it is cleared after one use or when the stop call
     * fails.
     */
    static boolean mRestarting = false;

    /* The log level of the service */
    private int mLogLevel = LOG_LEVEL_WARN;

    /* List of listeners for events */
    private LinkedList<IVoIPObserver> mEventsListeners;

    String mAudioRouteBeforeHold;
    /* The registration data */
    RegistrationDataParcel mRegistrationParcel;

    /**
     * Guards startService(); checkBinder() sets it to false when it finds the service no longer
     * running.
     */
    private boolean mIsStarted = false;
    /**
     * True from onServiceConnected until a disconnect, unbind() or a dead binder found by
     * checkBinder(); bind() only calls bindService when this is false.
     */
    private boolean mBound = false;
    /**
     * AIDL proxy over mService, null until the first connection. A disconnect does not clear it,
     * so checkBinder() also tests whether the underlying binder is still alive.
     */
    private IVoipService mBinder = null;
    /**Incoming call intent - Implicit intent that may be used for the incoming call */
    private String mIncomingCallIntent = "net.obvovan.clear2voip.CALL_INCOMING";

    /* Pending configuration, that will be pushed once the service is created */
    private HashMap<IVoIPObserver.ConfigurationKey, String> mPendingConf;

    /* Custom defined notification that will not be changed */
    Notification mPredefinedNotification;
    /* Should we use the basic or the extended notification display */
    boolean mNotificationUseBasicPrefs;

    /* Should the notification automatically appears when a call is established?
     * Default value is true */
    boolean mNotificationAutoDisplay;
    /* The Id for the notification */
    int mNotificationReqId;
    /* The icon on the small notification */
    int mNotificationSmallIcon;
    /* The bitmap that will be displayed as large icon in th enotification */
    Bitmap mNotificationLargeIcon;
    /* The title for the notification */
    String mNotificationTitle;
    /* The text of the notification */
    String mNotificationText;
    /* The intent for the notification */
    Intent mNotificationIntent;

    /* Private constructor */
    private Clear2VoIPClient() {
        // Defaults select the basic notification with placeholder text and auto display on. The
        // empty intent lets onCallState add call extras even before any setNotificationResources
        // call.
        mPredefinedNotification = null;
        mRegistrationParcel = null;
        mNotificationUseBasicPrefs = true;
        mNotificationAutoDisplay = true;
        mNotificationTitle = "NA";
        mNotificationText = "NA";
        mNotificationIntent = new Intent();
        mEventsListeners = new LinkedList<IVoIPObserver>();
        mPendingConf = new HashMap<IVoIPObserver.ConfigurationKey, String>();

        /* Create the connection with the service */
        mConnection = new ServiceConnection() {
            // Only the bound flag changes here; mBinder and mService keep the old binder, and
            // checkBinder() detects that it is dead on the next call.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBound = false;
            }

            // mBinder and mService are assigned before pushConfig() so that checkBinder() passes
            // and the queued settings go to the service. An uninitialized service is first put in
            // the foreground and sent the INITIALIZE action. APP_IS_ON, which bind() and
            // startService() set to true, is reset to false once the connection exists.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBinder = IVoipService.Stub.asInterface(service);
                SDKLogger.i(TAG, "Service bound");
                mService = service;
                mBound = true;
                try {
                    // A RemoteException during initialization is only printed, and pushConfig()
                    // still runs afterwards.
                    if (!mBinder.isInitialized()) {
                        mBinder.addToForegroundForInitialization();
                        mBinder.doAction("net.obvovan.clear2voip.INITIALIZE");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                pushConfig();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mAppContext).edit();
                SDKLogger.i(TAG, "Resetting app is on- service connected!!!");
                editor.putBoolean("APP_IS_ON", false);
                editor.apply();

            }

        };

    }

    /**
     * Returns the singleton instance
     * @return
     */
    public static synchronized Clear2VoIPClient getInstance() {
        // Synchronized so that two threads calling together cannot each create a separate client.
        if (mInstance == null) {
            mInstance = new Clear2VoIPClient();
        }

        return mInstance;
    }

    /**
     * Returns the data of the @RegistrationData object that currently defined.
     * @return
     */
    private RegistrationData getRegistrationData() {
        // Builds an account from the values stored in StorageAndPrefsWrapper, with empty strings
        // as defaults for server, credentials and display name and false for DNS SRV.
        RegistrationData regData = new RegistrationData();
        StorageAndPrefsWrapper spw = StorageAndPrefsWrapper.getInstance();
        String  server_url = spw.getString("account_server", "");
        String username = spw.getString("account_username", "");
        String password  = spw.getString("account_password", "");
        String displayName = spw.getString("account_displayname", "");
        String transport = spw.getString("account_transport", "");

        String port = spw.getString("account_transport_port");
        // An empty stored port becomes 5060 (for example "" gives 5060 and "5080" stays 5080); a
        // non-numeric value makes Integer.parseInt below throw NumberFormatException.
        if (port.equals("")) {
            port = "5060";
        }
        boolean useDnsSrv = spw.getBoolean("account_use_dns_srv", false);

        regData.setServerUrl(server_url);
        regData.setUsername(username);
        regData.setPassword(password);
        regData.setDisplayName(displayName);
        // A null or empty transport becomes the UDP constant's name. Any other text must match an
        // enum constant name exactly, or valueOf throws IllegalArgumentException.
        if (transport == null || transport.equals("")) {
            transport = RegistrationData.TransportType.TRANSPORT_TYPE_UDP.toString();
        }

        regData.setTransportType(RegistrationData.TransportType.valueOf(transport));
        regData.setPort(Integer.parseInt(port));
        regData.setUseDnsSrv(useDnsSrv);

        return regData;
    }

    /**
     * Pushes all the configuration that was done on the client to the @IVoIPService object
     */
    private void pushConfig() {
        // Does nothing unless the binder is live, so the queue survives until a later connection
        // or restart. Because checkBinder() is true here, each setConfig call goes straight to the
        // service rather than back into the queue, and one commit follows all keys.
        if (checkBinder()) {
            for (IVoIPObserver.ConfigurationKey key : mPendingConf.keySet()) {
                setConfig(key, mPendingConf.get(key));
            }

            commitConfig();

            // Replaces the map so the keys just sent are not sent again on the next connection or
            // restart.
            mPendingConf = new HashMap<IVoIPObserver.ConfigurationKey, String>();
        }
    }

    /**
     * Starts from the stored account settings, overrides only the username and password, and sends
     * the result through setAccount(), which also remembers it for onSipStarted().
     */
    private void setAccountWithTokenData(String token){
        String username = "4005";
        String password = "<PASSWORD>";
        RegistrationData data = getRegistrationData();
        data.setUsername(username);
        data.setPassword(password);
        setAccount(data);
    }

    /**
     * Forwards one DTMF digit for the given call; nothing is sent when the binder is unavailable.
     */
    public void DTMF(String callId, char digit) {

        if (checkBinder()) {
            try {
                mBinder.DTMF(callId, digit);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Adds a events listener
     * @param listener
     */
    public void addEventsListener(IVoIPObserver listener) {
        // No duplicate or null check, so a listener added twice receives every event twice.
        mEventsListeners.add(listener);
    }

    /**
     * Add the application to the foreground.
     * @return True if the command to the service was sent successfully or false otherwise - Note:successfully means that the
     * VoIPService object was up and running, the result of the foreground mode may be different
     */
    public boolean addToForeground() {
        // A custom notification always wins. Otherwise, whichever setNotificationResources
        // overload ran last picks the basic form (small icon, title, text, intent) or the extended
        // form (which adds the request id and large icon). False means the binder was missing or
        // the remote call failed.
        SDKLogger.v("Clear2VoipClient", "addToForeground");

        if (checkBinder()) {
            try {
                if (mPredefinedNotification != null) {
                    SDKLogger.v("Clear2VoipClient", "Predefined note");
                    return mBinder.addToForegroundWithNotification(mPredefinedNotification);
                } else {
                    if (mNotificationUseBasicPrefs) {
                        SDKLogger.v("Clear2VoipClient", "ATF Basic prefs:" + mNotificationTitle + " " + toString());
                        return mBinder.addToForegroundMinimal(mNotificationSmallIcon, mNotificationTitle,
                                mNotificationText, mNotificationIntent);
                    } else {
                        SDKLogger.v("Clear2VoipClient", "ATF Fallback " + toString());
                        return mBinder.addToForegroundExtended(mNotificationReqId, mNotificationSmallIcon,
                                mNotificationLargeIcon, mNotificationTitle, mNotificationText, mNotificationIntent);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void answer(String callId) {
        // A null call id is ignored.
        if (checkBinder() && callId != null) {
            try {
                mBinder.answer(callId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The application context is stored before binding, so the connection callback and
     * checkBinder() can use it. The receiver is registered once, on the application context, until
     * unbind().
     */
    public void bind(Context context) {
        // The service is both the bind target and receives the INITIALIZE action. APP_IS_ON is set
        // before binding, and onServiceConnected resets it to false once the connection arrives.
        Intent serviceIntent = new Intent(context.getApplicationContext(), VoipService.class);
        SDKLogger.i(TAG, "Binding service!!!:" + System.currentTimeMillis());
        serviceIntent.setAction("net.obvovan.clear2voip.INITIALIZE");
        mAppContext = context.getApplicationContext();

        if (!mBound) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            SDKLogger.i(TAG, "Setting app is on- service binded!!!");
            editor.putBoolean("APP_IS_ON", true);
            editor.apply();
            context.getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter covers the general event, Bluetooth and audio-route callback actions that the
        // receiver turns into observer calls on this client.
        if (mCallbacksReceiver == null) {
            mCallbacksReceiver = SipCallbacksReceiver.getInstance();
            IntentFilter intentFilter = new IntentFilter(SipCallbacksReceiver.INTENT_EVENT_CALLBACK);
            intentFilter.addAction(SipCallbacksReceiver.INTENT_EVENT_CALLBACK);
            intentFilter.addAction(SipCallbacksReceiver.BLUETOOTH_EVENT_CALLBACK);
            intentFilter.addAction(SipCallbacksReceiver.AUDIO_ROUTE_EVENT_CALLBACK);
            mAppContext.registerReceiver(mCallbacksReceiver, intentFilter);
        }
        // Runs on every bind, so the shared receiver always points to the current client,
        // including one created after destroy().
        mCallbacksReceiver.setClear2VoIPClient(this);
    }

    /**
     * Returns true only when a binder exists and its remote side is alive, and false with no side
     * effect before the first connection. For a dead binder it clears mBound and then either
     * rebinds, if the service is still running, or launches VoipStarterActivity. Both recovery
     * paths still return false, so the caller's request is dropped, or queued in the case of
     * setConfig.
     */
    public boolean checkBinder() {
        if (mBinder != null) {
            if (mService.isBinderAlive()) {
                return true;
            } else {
                mBound = false;
                if (Utils.isVoipRunning(mAppContext)) {
                    bind(mAppContext);
                } else {
                    mIsStarted = false;
                    SDKLogger.v(TAG, "2.Voip Not running!!!");
                    SDKLogger.v(TAG, "2.Voip Not running");
                    Intent intent = new Intent(mAppContext, VoipStarterActivity.class);
                    // NEW_TASK is required to start an activity from the application context, and
                    // CLEAR_TASK starts it in a fresh task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SDKLogger.i(TAG, "2. Starting service from timer!!!");
                    mAppContext.startActivity(intent);

                }
            }
        }
        return false;
    }

    /**
     * Applies the values sent by earlier setConfig calls; pushConfig() calls it once after pushing
     * the queue.
     */
    public void commitConfig() {
        if (checkBinder()) {
            try {
                mBinder.commitConfig();
            } catch (RemoteException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Replaces the account with empty credentials, UDP on port 5060 and no DNS SRV. Because
     * setAccount() stores the parcel, onSipStarted() later re-sends this empty account rather than
     * the previous one.
     */
    public void deleteAccount() {
        RegistrationData data = new RegistrationData();
        data.setDisplayName("");
        data.setPassword("");
        data.setUsername("");
        data.setServerUrl("8.8.8.8");
        data.setUseDnsSrv(false);
        data.setTransportType(RegistrationData.TransportType.TRANSPORT_TYPE_UDP);
        data.setPort(5060);
        setAccount(data);
    }

    /**
     * Stops the SIP stack and drops the singleton reference. The binding and receiver are released
     * only by unbind().
     */
    public void destroy() {
        stop();
        mInstance = null;
    }

    public void dial(String phone) {
        // Each dial first requests the Bluetooth route, even when the number is null and no dial
        // follows.
        setAudioRoute(SDKConstants.AudioRoute.BLUETOOTH);
        if (checkBinder() && phone != null) {
            try {
                mBinder.dial(phone);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void dumpStatisticsToLog(boolean dump) {
        if (checkBinder()) {
            try {
                mBinder.dumpStatisticsToLog(dump);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks the service to re-register with the SIP server.
     */
    public void enterActive() {
        if (checkBinder()) {
            try {
                mBinder.reregister();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public SDKConstants.AudioRoute getAudioRoute() {
        if (checkBinder()) {
            try {
                // The service reports the route as an enum constant name, the same form
                // setAudioRoute sends. EARPIECE is returned when the binder is missing or the call
                // fails.
                return SDKConstants.AudioRoute.valueOf(mBinder.getAudioRoute());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return SDKConstants.AudioRoute.EARPIECE;
    }


    /**
     * Returns null when the binder is unavailable and an empty string when the remote call fails,
     * so callers can tell these two cases apart.
     */
    public String getCallKeyForIndex(int index) {
        String result = null;
        if (checkBinder()) {
            try {
                result = mBinder.getCallKeyForIndex(index);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    /**
     * Returns -1 when the binder is unavailable or the remote call fails.
     */
    public long getCallStartTime(String callKey) {
        long result = -1;
        if (checkBinder()) {
            try {
                result = mBinder.getCallStartTime(callKey);
            } catch (RemoteException e) {
                e.printStackTrace();

            }
        }
        return result;
    }

    public CallState getCallState(String callKey) {
        String msg = null;
        if (checkBinder()) {
            try {
                msg = mBinder.getCallState(callKey);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Utils.parseCallState receives null whenever the state could not be read.
        return Utils.parseCallState(msg);
    }

    public String getCallUrl(String callKey) {
        String result = null;
        if (checkBinder()) {
            try {
                result = mBinder.getCallUrl(callKey);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    /**
     * Each field is a separate remote call, so the snapshot is not atomic: a call that ends
     * mid-loop can still appear. With two calls, indexes 0 and 1 each yield a key, and that key is
     * used for url, state, start time, mute and session id. The result is null if the binder is
     * missing or any remote call fails.
     */
    public synchronized VoipCall[] getCalls() {
        VoipCall[] result = null;
        if (checkBinder()) {
            try {
                int numOfCalls = mBinder.getNumberOfCalls();
                VoipCall[] calls = new VoipCall[numOfCalls];
                for (int i = 0; i < numOfCalls; i++) {
                    calls[i] = new VoipCall();
                    calls[i].key = mBinder.getCallKeyForIndex(i);
                    calls[i].url = mBinder.getCallUrl(calls[i].key);
                    calls[i].callState = Utils.parseCallState(mBinder.getCallState(calls[i].key));
                    calls[i].startTime = mBinder.getCallStartTime(calls[i].key);
                    calls[i].isMute = mBinder.getMute(calls[i].key);
                    calls[i].sipCallId = mBinder.getSessionId(calls[i].key);
                }
                /* Only a fully read list is returned */
                result = calls;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getIncomingCallAction() {
        return mIncomingCallIntent;
    }

    /**
     * Returns 0 when the binder is unavailable, which onCallState treats the same as no remaining
     * calls.
     */
    public int getNumberOfCalls() {
        int result = 0;
        if (checkBinder()) {
            try {
                result = mBinder.getNumberOfCalls();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * Returns null when the binder is unavailable, the key is null or the remote call fails.
     */
    public StatisticsData getStatistics(String callKey) {
        StatisticsData result = null;
        if (checkBinder() && callKey != null) {
            try {
                result = mBinder.getStatistics(callKey).getStatisticsItem();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Ends the call with the given id; a null id is ignored.
     */
    public void hangup(String callId) {
        if (checkBinder() && callId != null) {
            try {
                mBinder.hangup(callId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether the service sees Bluetooth as available, and false when it cannot be asked.
     */
    public boolean isBluetoothEnabled() {
        boolean result = false;
        if (checkBinder()) {
            try {
                result = mBinder.isBluetoothAvailable();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean isInitialized() {
        if (checkBinder()) {
            try {
                return mBinder.isInitialized();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isRegistered() {
        if (checkBinder()) {
            try {
                return mBinder.isRegistered();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Puts the given call on or off local hold; a null key is ignored.
     */
    public void localHold(String callKey, boolean hold) {
        if (checkBinder() && callKey != null) {
            try {
                mBinder.localHold(callKey, hold);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mutes or unmutes without naming a call, unlike muteByKey which targets a single call key.
     */
    public void mute(boolean muted) {
        if (checkBinder()) {
            try {
                mBinder.mute(muted);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void muteByKey(String callKey, boolean muted) {
        if (checkBinder()) {
            try {
                mBinder.muteByKey(callKey, muted);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listener callbacks run in the order the listeners were added, and the same pattern holds for
     * each forwarding event method below.
     */
    @Override
    public void onAudioRouteChange(AudioRoute newAudioRoute) {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onAudioRouteChange(newAudioRoute);
        }
    }

    @Override
    public void onBluetoothBtnState(BluetoothButtonsState btnsState, String firstNum, String secondNum, Integer firstCallColor,
                                    Integer secondCallColor) {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onBluetoothBtnState(btnsState, firstNum, secondNum, firstCallColor, secondCallColor);
        }

    }

    @Override
    public void onBluetoothState(BluetoothState state) {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onBluetoothState(state);
        }

    }

    /**
     * Listeners are notified first, then the foreground notification is managed. An incoming call
     * always enters the foreground, after storing its id and number as extras on the notification
     * intent. Confirmed calls enter the foreground and disconnects leave it only while auto
     * display is on.
     */
    @Override
    public void onCallState(String callId, IVoIPObserver.CallState state, String number) {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onCallState(callId, state, number);
        }
        Log.i("Yael", "Call State:" + state.toString());
        switch (state) {
            case CALL_STATE_INCOMING:
                // These extras stay on the shared intent object until the next incoming call
                // overwrites them.
                mNotificationIntent.putExtra("call_id", callId);
                mNotificationIntent.putExtra("call_number", number);

                addToForeground();
                break;
            case CALL_STATE_CONFIRMED:
                if (mNotificationAutoDisplay) {
                    addToForeground();
                }
                break;
            case CALL_STATE_DISCONNECTEDMEDIACHANGED:
            case CALL_STATE_DISCONNECTED:
                // With two calls, the first disconnect leaves a count of 1 and keeps the
                // notification; the second leaves 0 and removes it.
                if (mNotificationAutoDisplay && getNumberOfCalls() == 0) {
                    removeFromForeground();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onLog(int level, String log) {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onLog(level, log);
        }
    }

    /**
     * Forwards the new registration state and its error code unchanged.
     */
    @Override
    public void onRegisterState(RegisterState currentState, int errCode) {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onRegisterState(currentState, errCode);
        }

    }

    @Override
    public void onSipStartFailed() {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onSipStartFailed();
        }
    }

    /**
     * After the listeners run, a live binder gets the last account given to setAccount() and the
     * stored log level again. A SIP-started broadcast is then sent, and the foreground state that
     * onServiceConnected may have requested for initialization is removed.
     */
    @Override
    public void onSipStarted() {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onSipStarted();
        }

        if (checkBinder()) {
            if (mRegistrationParcel != null) {
                try {
                    mBinder.setAccount(mRegistrationParcel);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            /* Set the logger upon sip start */
            setLogLevel(mLogLevel);

            /* Notify the observers that the sip stack has started */
            Intent clear2voipSipStartedIntent = new Intent(CLEAR2VOIP_SIP_STARTED_ACTION);
            mAppContext.sendBroadcast(clear2voipSipStartedIntent);

            removeFromForeground();
        }
    }

    /**
     * Restarts only when restart() set the flag: queued config is pushed first, and the flag is
     * cleared before start() so a later plain stop does not restart. If the binder is dead at this
     * point, the flag stays set and the next stop event triggers the restart.
     */
    @Override
    public void onSipStopped() {
        for (int i = 0; i < mEventsListeners.size(); i++) {
            mEventsListeners.get(i).onSipStopped();
        }

        if (checkBinder() && mRestarting) {
            pushConfig();
            mRestarting = false;
            try {
                mBinder.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    public void reject(String callId) {
        if (checkBinder() && callId != null) {
            try {
                mBinder.reject(callId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes an event listener
     * @param listener
     */
    public void removeEventsListener(IVoIPObserver listener) {
        // Removes only the first occurrence of a listener that was added more than once.
        mEventsListeners.remove(listener);
    }

    /**
     * Asks the service to leave the foreground; onCallState and onSipStarted both call this.
     */
    public void removeFromForeground() {
        if (checkBinder()) {
            try {
                mBinder.removeFromForeground();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts the service.
     *
     */
    public void restart() {
        // First half of a two-step restart: the flag must be set before stop() so that
        // onSipStopped() sees it and calls start(). Nothing happens when the binder is
        // unavailable.
        if (checkBinder()) {
            try {
                mRestarting = true;
                mBinder.stop();
            } catch (RemoteException e) {
                mRestarting = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * The parcel is stored only when the binder is live, and onSipStarted() re-sends it. Unlike
     * setConfig, nothing is queued while the binder is unavailable.
     */
    public void setAccount(RegistrationData accountData) {
        if (checkBinder()) {
            try {
                mRegistrationParcel = new RegistrationDataParcel(accountData);
                mBinder.setAccount(mRegistrationParcel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces the action string that getIncomingCallAction() returns.
     */
    public void setAllowIncomingCallIntent(String intent) {
        mIncomingCallIntent = intent;

    }

    /**
     * Sends the enum constant name, which getAudioRoute() parses back with valueOf.
     */
    public void setAudioRoute(SDKConstants.AudioRoute audioRoute) {
        if (checkBinder()) {
            try {
                mBinder.setAudioRoute(audioRoute.toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAutoRestart(boolean restart) {
        if (checkBinder()) {
            try {
                mBinder.setAutoRestart(restart);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a live binder the value goes to the service at once and takes effect on commitConfig().
     * Otherwise it is queued, and the last value per key wins: setting a key to "1" and then "2"
     * before connecting sends only "2".
     */
    public void setConfig(ConfigurationKey key, String value) {
        if (checkBinder()) {
            try {
                SDKLogger.d(TAG, "setConfig: key: " + key + " => value: " + value);
                mBinder.setConfig(key.toString(), value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            mPendingConf.put(key, value);
        }
    }

    /**
     * A non-null notification overrides both resource sets in addToForeground(); passing null
     * brings them back into use.
     */
    public void setCustomNotifiaction(Notification notification) {
        mPredefinedNotification = notification;

    }

    public void setEcFixedDelay(int delay) {
        if (checkBinder()) {
            try {
                mBinder.setEcFixedDelay(delay);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses mAppContext, so bind() or startService() must have run first.
     */
    public void setInitializtionNotificationResources(int res, String ticker, String title, String text) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mAppContext).edit();
        editor.putInt(INITIALIZATION_ICON_KEY, res);
        editor.putString(INITIALIZATION_CONTENT_TICKER_KEY, ticker);
        editor.putString(INITIALIZATION_CONTENT_TITLE_KEY, title);
        editor.putString(INITIALIZATION_CONTENT_TEXT_KEY, text);
        editor.apply();
    }

    /**
     * Sets the logging level of the VoIP sdk
     * @param logLevel An integer value that represents the logging level 0-6
     */
    public void setLogLevel(int logLevel) {
        // Only 0 to 6, the LOG_LEVEL constants, are accepted; for example 7 or -1 is ignored with
        // no change. A valid level is stored and applied locally even when the binder is down, and
        // onSipStarted() re-sends it.
        if (logLevel > 6 || logLevel < 0) {
            return;
        }

        mLogLevel = logLevel;
        SDKLogger.setLogLevel(mLogLevel);
        if (checkBinder()) {
            try {
                mBinder.setLogLevel(logLevel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the seven tone resource ids in StorageAndPrefsWrapper under fixed media keys.
     */
    public void setMediaResources(Context context, int busy, int ringing,
                                  int alert, int endCall, int hold, int beginHold, int endHold) {

        StorageAndPrefsWrapper spw = StorageAndPrefsWrapper.getInstance();

        spw.putInt("media_busy_tone", busy);
        spw.putInt("media_ringing_tone", ringing);
        spw.putInt("media_alert_tone", alert);
        spw.putInt("media_end_call_tone", endCall);
        spw.putInt("media_hold_tone", hold);
        spw.putInt("media_begin_hold_tone", beginHold);
        spw.putInt("media_end_hold_tone", endHold);
    }

    /**
     * Affects confirmed and disconnected calls only; incoming calls enter the foreground
     * regardless of this flag.
     */
    public void setNotificationAutoDisplay(boolean autoDisplay) {
        mNotificationAutoDisplay = autoDisplay;
    }

    /**
     * Switches addToForeground() to the extended form, which also uses the request id and large
     * icon.
     */
    public void setNotificationResources(Intent intent, int id, int smallIcon, Bitmap largeIcon, String title,
                                         String message) {
        SDKLogger.i(TAG, "setNotificationResources:" + title);
        mNotificationReqId = id;
        mNotificationLargeIcon = largeIcon;
        mNotificationSmallIcon = smallIcon;
        mNotificationTitle = title;
        mNotificationText = message;
        mNotificationIntent = intent;
        mNotificationUseBasicPrefs = false;
    }

    /**
     * Switches addToForeground() to the basic form; any id and large icon set earlier are kept but
     * not used by that form.
     */
    public void setNotificationResources(Intent intent, int smallIcon, String title,
                                         String message) {
        SDKLogger.i(TAG, "setNotificationResources:" + title);
        mNotificationSmallIcon = smallIcon;
        mNotificationTitle = title;
        mNotificationText = message;
        mNotificationIntent = intent;
        mNotificationUseBasicPrefs = true;
    }

    /**
     * Delegates to setAccountWithTokenData(), which ends in setAccount().
     */
    public void setToken(String token) {
        setAccountWithTokenData("Received username and password");
    }

    /**
     * Sets the call wakeup time interval
     * @param wakeupTime The interval
     */
    public void setWakeupTime(int wakeupTime) {
        // Forwards the wakeup interval to the service; nothing is sent when the binder is
        // unavailable.
        if (checkBinder()) {
            try {
                mBinder.setWakeupTime(wakeupTime);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the voip service
     * @param context
     */
    public void startService(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), VoipService.class);
        SDKLogger.i(TAG, "Starting service!!!:" + System.currentTimeMillis());

        serviceIntent.setAction("net.obvovan.clear2voip.INITIALIZE");
        // APP_IS_ON is set and the context stored only when mIsStarted is false, so methods that
        // need mAppContext work after this call even without bind().
        if (!mIsStarted) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            SDKLogger.i(TAG, "setting app is on- start service!!!");
            editor.putBoolean("APP_IS_ON", true);
            editor.apply();
            context.getApplicationContext().startService(serviceIntent);
            mAppContext = context.getApplicationContext();
        }
    }

    /**
     * Stops the voip service
     */
    public void stop() {
        // Stops the SIP stack. Unlike restart(), this leaves mRestarting unchanged, so
        // onSipStopped() does not start it again unless a restart is pending.
        if (checkBinder()) {
            try {
                mBinder.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unbinds the service. Should be called after binding
     */
    public void unbind() {
        // Requires an earlier bind(), since mAppContext and the registered connection come from
        // it; Android throws IllegalArgumentException when unbinding a connection that is not
        // bound. Clearing the receiver field lets the next bind() register it again.
        mBound = false;
        mAppContext.unbindService(mConnection);
        if (mCallbacksReceiver != null) {
            mAppContext.unregisterReceiver(mCallbacksReceiver);
            mCallbacksReceiver = null;
        }
    }

    /**
     * Unregisters from the SIP server.
     */
    public void unregister() {
        // Asks the service to unregister from the SIP server.
        if (checkBinder()) {
            try {
                mBinder.unregister();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Action of the broadcast that onSipStarted() sends once the stack is up and the account and
     * log level are applied again.
     */
    public static final String CLEAR2VOIP_SIP_STARTED_ACTION = "net.greenfieldtec.clear2voip.SIP_STARTED";

    /**
     * Levels accepted by setLogLevel; the client starts at LOG_LEVEL_WARN.
     */
    public static final int LOG_LEVEL_OFF = 0;

    public static final int LOG_LEVEL_ERROR = 1;

    public static final int LOG_LEVEL_WARN = 2;

    public static final int LOG_LEVEL_DEBUG = 3;

    public static final int LOG_LEVEL_INFO = 4;

    public static final int LOG_LEVEL_VERBOSE = 5;

    public static final int LOG_LEVEL_ALL = 6;

    public static final String EXTRA_CALL_KEY = "call_key";

    public static final String EXTRA_CALL_CONTACT = "call_contact";
}
