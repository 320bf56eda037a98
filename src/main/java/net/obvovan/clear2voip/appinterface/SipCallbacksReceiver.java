/*
 * Receives broadcast intents carrying SIP, Bluetooth and audio-route events, decodes them into
 * IVoIPObserver values and forwards each to the stored Clear2VoIPClient. getInstance hands out one
 * lazily created instance. setClear2VoIPClient has to run before events arrive, because each
 * handled case calls the client directly. Events are routed first by intent action and then by the
 * EVENT_TITLE extra, with up to three int and three string parameters read from fixed extra keys.
 * When an incoming call is reported and the client has exactly one call, it also starts the
 * activity the client names for incoming calls.
 */
package net.obvovan.clear2voip.appinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.utils.SDKLogger;

public class SipCallbacksReceiver extends BroadcastReceiver {
    final static private String TAG = "SipCallbacksReceiver";
    /**
     * Values of the EVENT_TITLE extra, matched by the switch statements in onReceive and
     * parseBluetoothEvent.
     */
    public static final String ON_SIP_STARTED = "ON_SIP_STARTED";
    public static final String ON_SIP_START_FAILED = "ON_SIP_START_FAILED";
    public static final String ON_SIP_STOPPED = "ON_SIP_STOPPED";
    public static final String ON_REGISTER_STATE = "ON_REGISTER_STATE";
    public static final String ON_BLUETOOTH_STATE = "ON_BLUETOOTH_STATE";
    public static final String ON_BLUETOOTH_BUTTONS_STATE = "ON_BLUETOOTH_BUTTONS_STATE";
    public static final String ON_SCO_STATE = "ON_SCO_STATE";
    public static final String ON_CALL_STATE = "ON_CALL_STATE";
    public static final String ON_LOG = "ON_LOG";

    /**
     * Extra keys for the title and positional parameters; int parameters read as -1 when missing,
     * string parameters as null.
     */
    public static final String EVENT_TITLE = "EVENT_TITLE";
    public static final String EVENT_INT_PARAM_0 = "EVENT_INT_PARAM_0";
    public static final String EVENT_INT_PARAM_1 = "EVENT_INT_PARAM_1";
    public static final String EVENT_INT_PARAM_2 = "EVENT_INT_PARAM_2";
    public static final String EVENT_STRING_PARAM_0 = "EVENT_STRING_PARAM_0";
    public static final String EVENT_STRING_PARAM_1 = "EVENT_STRING_PARAM_1";
    public static final String EVENT_STRING_PARAM_2 = "EVENT_STRING_PARAM_2";

    /**
     * Actions this receiver tells apart; these are non-final statics, so reassigning one changes
     * what onReceive matches.
     */
    public static String INTENT_EVENT_CALLBACK = "net.obvovan.clear2voip.SIPCallback";

    public static String BLUETOOTH_EVENT_CALLBACK = "net.obvovan.clear2voip.BluetoothCallback";

    public static String AUDIO_ROUTE_EVENT_CALLBACK = "net.obvovan.clear2voip.AudioRouteCallback";



    /**
     * Extra keys for the call key and remote contact put on the incoming-call activity intent.
     */
    private static final String CALL_KEY = "call_key";
    private static final String CALL_URL = "call_contact";

    private static SipCallbacksReceiver mInstance = null;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized SipCallbacksReceiver getInstance() {
        if (mInstance == null) {
            mInstance = new SipCallbacksReceiver();
        }
        return mInstance;
    }

    private SipCallbacksReceiver() {
        SDKLogger.d(TAG, "Instance created");
    }

    /**
     * Receiver of every decoded event; null until setClear2VoIPClient runs.
     */
    private Clear2VoIPClient mClear2VoIPClient = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String title;
        int intParam0;
        int intParam1;
        int intParam2;
        String strParam0;
        String strParam1;
        String strParam2;
        String incomingCallAction;
        // Null actions and actions other than the three callback actions are ignored.
        if (intent.getAction() != null)
            if (intent.getAction().equals(BLUETOOTH_EVENT_CALLBACK)) {
                parseBluetoothEvent(intent);
            } else if (intent.getAction().equals(AUDIO_ROUTE_EVENT_CALLBACK)) {
                parseAudioRouteEvent(intent);
            } else if (intent.getAction().equals(INTENT_EVENT_CALLBACK)) {
                title = intent.getStringExtra(EVENT_TITLE);
                intParam0 = intent.getIntExtra(EVENT_INT_PARAM_0, -1);
                intParam1 = intent.getIntExtra(EVENT_INT_PARAM_1, -1);
                intParam2 = intent.getIntExtra(EVENT_INT_PARAM_2, -1);
                strParam0 = intent.getStringExtra(EVENT_STRING_PARAM_0);
                strParam1 = intent.getStringExtra(EVENT_STRING_PARAM_1);
                strParam2 = intent.getStringExtra(EVENT_STRING_PARAM_2);
                // A missing title makes this string switch throw NullPointerException; titles with
                // no matching case do nothing.
                switch (title) {
                    case ON_SIP_STARTED:
                        mClear2VoIPClient.onSipStarted();
                        break;
                    case ON_SIP_STOPPED:
                        mClear2VoIPClient.onSipStopped();
                        break;
                    case ON_SIP_START_FAILED:
                        mClear2VoIPClient.onSipStartFailed();
                        break;
                    case ON_REGISTER_STATE:
                        // The first int extra is an ordinal into RegisterState, so 0 gives
                        // REGISTRATION_SUCCESS and 2 gives REGISTRATION_ERROR_TIMEOUT; the default
                        // -1 or any value past the last constant throws
                        // ArrayIndexOutOfBoundsException.
                        IVoIPObserver.RegisterState rs = IVoIPObserver.RegisterState
                                .values()[intParam0];
                        mClear2VoIPClient.onRegisterState(rs, intParam1);
                        break;
                    case ON_CALL_STATE:
                        // valueOf throws IllegalArgumentException when the second string extra
                        // names no CallState constant.
                        IVoIPObserver.CallState cs = IVoIPObserver.CallState.valueOf(strParam1);
                        mClear2VoIPClient.onCallState(strParam0, cs, strParam2);
                        // Only the incoming state does extra work, and it runs after the client
                        // has already been notified.
                        switch (cs) {
                            case CALL_STATE_INCOMING:
                                incomingCallAction = mClear2VoIPClient.getIncomingCallAction();
                                // The screen is launched only when the client names an action and
                                // reports exactly one call.
                                if (incomingCallAction != null) {
                                    if (mClear2VoIPClient
                                            .getNumberOfCalls() == 1) {
                                        Intent i = new Intent();
                                        i.setAction(incomingCallAction);
                                        i.putExtra(CALL_KEY, strParam0);
                                        i.putExtra(CALL_URL, strParam2);
                                        // setFlags replaces any existing flags. NEW_TASK lets a
                                        // non-activity context start an activity, and the other
                                        // flags bring an existing instance forward and clear
                                        // activities above it.
                                        i.setFlags(Intent.FLAG_FROM_BACKGROUND);
                                        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        SDKLogger.d(TAG, "onCallState incoming call, before firing intent" );
                                        // resolveActivity returns null when no activity handles
                                        // the action, so nothing is started rather than throwing
                                        // ActivityNotFoundException.
                                        if (i.resolveActivity(context.getPackageManager()) != null) {
                                            SDKLogger.d(TAG, "onCallState incoming call, firing intent" );
                                            context.startActivity(i);
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case ON_LOG:
                        // The first int extra is the log level and the first string is the
                        // message.
                        mClear2VoIPClient.onLog(intParam0, strParam0);
                        break;
                }
            }
    }

    /**
     * Handles Bluetooth broadcasts using the same extra layout as onReceive; each state is given
     * by constant name in the first string extra.
     */
    private void parseBluetoothEvent(Intent intent) {
        String title = intent.getStringExtra(EVENT_TITLE);
        int intParam0 = intent.getIntExtra(EVENT_INT_PARAM_0, -1);
        int intParam1 = intent.getIntExtra(EVENT_INT_PARAM_1, -1);
        int intParam2 = intent.getIntExtra(EVENT_INT_PARAM_2, -1);
        String strParam0 = intent.getStringExtra(EVENT_STRING_PARAM_0);
        String strParam1 = intent.getStringExtra(EVENT_STRING_PARAM_1);
        String strParam2 = intent.getStringExtra(EVENT_STRING_PARAM_2);
        switch (title) {
            case ON_BLUETOOTH_STATE:
                IVoIPObserver.BluetoothState state = IVoIPObserver.BluetoothState
                        .valueOf(strParam0);
                mClear2VoIPClient.onBluetoothState(state);
                break;
            case ON_BLUETOOTH_BUTTONS_STATE:
                IVoIPObserver.BluetoothButtonsState btnState = IVoIPObserver.BluetoothButtonsState
                        .valueOf(strParam0);
                // The second and third string extras become type and data, and the first two int
                // extras are boxed as count and key code, so a missing value arrives as -1, never
                // null.
                mClear2VoIPClient.onBluetoothBtnState(btnState, strParam1, strParam2, intParam0, intParam1 );
                break;
            // An SCO state title is reported to the client as an audio route change.
            case ON_SCO_STATE:
                IVoIPObserver.AudioRoute route = IVoIPObserver.AudioRoute
                        .valueOf(strParam0);
                mClear2VoIPClient.onAudioRouteChange(route);
                break;
        }
    }

    /**
     * Audio-route broadcasts carry only the route name in the first string extra; no title is
     * read.
     */
    private void parseAudioRouteEvent(Intent intent) {
        String strParam0 = intent.getStringExtra(EVENT_STRING_PARAM_0);
        IVoIPObserver.AudioRoute route = IVoIPObserver.AudioRoute.valueOf(strParam0);
        mClear2VoIPClient.onAudioRouteChange(route);
    }

    /**
     * Replaces any earlier client; later events go to the new one.
     */
    public void setClear2VoIPClient(Clear2VoIPClient c) {
        this.mClear2VoIPClient = c;
    }
}
