/*
 * Wraps the shared Clear2VoIP SDK client and listens to its events. initialize builds the single
 * VoipClient, which seeds SDK storage, sets the incoming-call intent action, registers itself as a
 * listener, saves preference defaults and binds the client. Most public methods ending in a digit
 * forward straight to getClient(). Call-state callbacks copy the call key, remote number and state
 * into static Data fields, which getCallState2 later reads. A disconnect tears down the call
 * screens and unregisters the account. destroy2 detaches the listener and clears the singleton.
 */
package voip;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quatelin.call.IncomingCallActivitym;
import com.quatelin.call.IncomingVoipCallActivity;
import com.quatelin.main.MainActivity;

import data.Data;

import java.util.ArrayList;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.api.models.RegistrationData;
import net.obvovan.clear2voip.api.models.SDKConstants;
import net.obvovan.clear2voip.api.models.StatisticsData;
import net.obvovan.clear2voip.appinterface.Clear2VoIPClient;
import net.obvovan.clear2voip.utils.SDKLogger;
import net.obvovan.clear2voip.utils.StorageAndPrefsWrapper;

import services.CallOverlayViewService;

import utils.Logger;
import utils.Utils2;

public class VoipClient implements IVoIPObserver {

	/**
	 * Intent actions in the SDK's namespace; CALL_INCOMING_ACTION is the one the constructor
	 * passes to setAllowIncomingCallIntent.
	 */
	public static String CALL_ACTIVE_ACTION = "net.obvovan.clear2voip.CALL_ACTIVE";
	public static String CALL_RINGING_ACTION = "net.obvovan.clear2voip.CALL_RINGING";
	public static String CALL_EARLY_MEDIA_ACTION = "net.obvovan.clear2voip.CALL_EARLY_MEDIA";
	public static String CALL_INCOMING_ACTION = "net.obvovan.clear2voip.CALL_INCOMING";
	/**
	 * Null until initialize runs and again after destroy2, so callers of getInstance must handle
	 * null.
	 */
	private static VoipClient instance = null;
	private boolean callActive = false;
	private Context context = null;
	private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

	public static VoipClient getInstance() {
		return instance;
	}

	/**
	 * Builds a fresh instance on every call without destroying an earlier one, so call destroy2
	 * first if one exists, or it stays attached to the SDK.
	 */
	public static void initialize(Context context) {
		instance = new VoipClient(context);
	}

	/**
	 * The order is needed: the storage wrapper gets the context before any client call, and the
	 * listener and preference defaults are in place before bind starts the client.
	 */
	private VoipClient(Context context) {
		this.context = context;
		StorageAndPrefsWrapper.initWithContext(context);

		getClient().setLogLevel(6);
		getClient().addEventsListener(this);
		getClient().setAllowIncomingCallIntent(CALL_INCOMING_ACTION);

		applyPreferences();
		SDKLogger.d("VoIPClient","Calling start");
		getClient().bind(this.context);
	}

	/**
	 * Reads each SIP option with its default and writes it straight back. Keys never set are thus
	 * persisted with the default, for example min_rate as "8000" and max_rate as "24000", while
	 * stored values are rewritten unchanged. Each put uses its own editor and the asynchronous
	 * apply.
	 */
	private void applyPreferences() {
		Logger.logInfo("VoIPClient", "setConfigurations()");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String ice = preferences.getString("enable_ice", "0");
		String reg = preferences.getString("use_registration", "1");
		String opus = preferences.getString("use_opus", "1");
		String ilbc = preferences.getString("use_ilbc", "0");
		String g722 = preferences.getString("use_g722", "0");
		String g711 = preferences.getString("use_g711", "0");
		String minRate = preferences.getString("min_rate", "8000");
		String maxRate = preferences.getString("max_rate", "24000");

		preferences.edit().putString("enable_ice", ice).apply();
		preferences.edit().putString("use_registration", reg).apply();
		preferences.edit().putString("use_opus", opus).apply();
		preferences.edit().putString("use_ilbc", ilbc).apply();
		preferences.edit().putString("use_g722", g722).apply();
		preferences.edit().putString("use_g711", g711).apply();
		preferences.edit().putString("min_rate", minRate).apply();
		preferences.edit().putString("max_rate", maxRate).apply();

	}

	public StatisticsData getStatistics2(String callKey){
		return getClient().getStatistics(callKey);
	}

	public void setWakeupTime2(int minutes){
		getClient().setWakeupTime(minutes);
	}

	public void setMediaResources2(Context context,int ring, int ringback, int busy, int confirmed, int hangup, int musicOnHold, int outgoing){
		getClient().setMediaResources(context, ring, ringback, busy, confirmed, hangup, musicOnHold, outgoing);
	}

	public void setNotificationResources2(Intent notificationIntentWhenClick,int smallIcon,int largeIconResourceId,Bitmap largeIconBitmap,String textWhenHoldCall,String textWhenActiveCall){
		getClient().setNotificationResources(notificationIntentWhenClick,smallIcon,largeIconResourceId,largeIconBitmap,textWhenHoldCall,textWhenActiveCall);
	}

	public void setNotificationResources3(Intent notificationIntentWhenClick,int smallIcon,String textWhenHoldCall,String textWhenActiveCall){
		getClient().setNotificationResources(notificationIntentWhenClick,smallIcon,textWhenHoldCall,textWhenActiveCall);
	}

	/**
	 * Copies the arguments into a new RegistrationData and hands it to the SDK; the log line masks
	 * only the password.
	 */
	public void setAccount2(String server, String username, String password, String displayName,boolean isDNS,int port,String transport) {
		Logger.logInfo("VoIPClient", "setAccount()");
		RegistrationData sd = new RegistrationData();

		sd.setServerUrl(server);
		sd.setUsername(username);
		sd.setDisplayName(displayName);
		sd.setPassword(password);
		sd.setPort(port);
		sd.setUseDnsSrv(isDNS);
		// A null or empty transport falls back to the UDP constant's name. Any other string must
		// exactly match a TransportType constant name, or valueOf below throws
		// IllegalArgumentException.
		if(transport == null || transport.equals(""))
			transport = RegistrationData.TransportType.TRANSPORT_TYPE_UDP.toString();
		sd.setTransportType(RegistrationData.TransportType.valueOf(transport));
		Logger.logDebug("VoIPClient", "VoIPClient -> Account was setted by VoIPClient. Username: " + username + " Pass: *** Server: " + server + " Transport: " + transport + " Port: "+port);
		getClient().setAccount(sd);
	}

	public void setLocalHold(String callKey, boolean val){
		getClient().localHold(callKey, val);
	}

	public void setConfig2(ConfigurationKey key, String value) {
		Logger.logDebug("VoIPClient", "setConfig: key: " + key + " => value: " + value);
		getClient().setConfig(key, value);
	}

	/**
	 * Registers an extra listener directly on the SDK, alongside this instance; removeObserver
	 * undoes it.
	 */
	public void addObserver(IVoIPObserver obs) {
		getClient().addEventsListener(obs);
	}

	/**
	 * true routes audio to Bluetooth and false to the earpiece.
	 */
	public void setAudioRoute2(boolean b) {
		if (b) {
			getClient().setAudioRoute(SDKConstants.AudioRoute.BLUETOOTH);
		} else {
			getClient().setAudioRoute(SDKConstants.AudioRoute.EARPIECE);
		}
	}

	@Override
	public void onAudioRouteChange(AudioRoute audioRoute) {
		SDKLogger.d("VoIPClient", "VoIPClient -> onAudioRouteChange " + audioRoute.toString());

	}

	/**
	 * Besides unregistering, this turns off auto restart. onCallState calls it on every
	 * disconnect, so each ended call also unregisters the account.
	 */
	public void unregister2() {
		getClient().unregister();
		getClient().setAutoRestart(false);
	}

	public void removeObserver(IVoIPObserver obs) {
		getClient().removeEventsListener(obs);
	}

	/**
	 * The level argument is ignored; every SDK message is logged at info level.
	 */
	@Override
	public void onLog(int Level, String message) {
		Logger.logInfo("VoIPClient", message);
	}

	/**
	 * Returns false without dialing when the SDK reports no registration. true only means the dial
	 * request was issued, not that the call connected.
	 */
	public boolean dial2(String callNumber) {
		Logger.logDebug("VoIPClient", "VoIPClient -> dial: " + callNumber);

		if (!getClient().isRegistered()) {
			Logger.logWarning("VoIPClient", "VoIPClient -> dial: NOT REGISTERED");
			return false;
		} else {
			getClient().dial(callNumber);
		}
		return true;
	}

	/**
	 * Every wrapper method goes through this accessor, so all of them act on the SDK's shared
	 * singleton rather than a client owned by this object.
	 */
	public Clear2VoIPClient getClient() {
		return Clear2VoIPClient.getInstance();
	}

	public void hangUp(String callKey) {
		Logger.logDebug("VoIPClient", "VoIPClient -> client hangup callKey: " + callKey);
		getClient().hangup(callKey);
	}

	@Override
	public void onRegisterState(RegisterState state, int retryInterval) {
		switch (state) {
			case REGISTRATION_SUCCESS:
				Logger.logDebug("VoIPClient", "VoIPClient -> Account is now registered. Registery will expire in: " + retryInterval + " ms.");
				break;
			case REGISTRATION_ERROR_CREDENTIALS:
				Logger.logDebug("VoIPClient", "VoIPClient -> onError: account error unrecoverable.");
				break;
			case REGISTRATION_UNREGISTERED:
				Logger.logDebug("VoIPClient", "VoIPClient -> No account is registered!");
				break;
			default:
				break;
		}
	}


	@Override
	public void onCallState(String callKey, CallState state, String number) {
		// These shared fields are overwritten on every state event before the switch.
		// Data.currentNumber holds the call key, not the phone number, and getCallState2 relies on
		// it.
		Data.currentNumber = callKey;
		Data.currentUser = number;
		Data.callState = state;
		switch (state) {
			case CALL_STATE_CALLING:
				Logger.logDebug("VoIPClient", "VoIPClient -> onCalling: " + callKey + " to number: " + number);
				break;

			case CALL_STATE_RINGING:
				Logger.logDebug("VoIPClient", "VoIPClient -> onRinging: " + callKey + " Number: " + number);
				break;

			case CALL_STATE_EARLY:
				Logger.logDebug("VoIPClient", "VoIPClient -> onEarlyMedia: " + callKey + " Number: " + number);
				break;

			case CALL_STATE_CONFIRMED:
				Logger.logDebug("VoIPClient", "VoIPClient -> onConfirmed: " + callKey + " Number: " + number);
				// Reaching the confirmed state cancels every notification this app has posted.
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				break;

			case CALL_STATE_DISCONNECTED:
				Logger.logDebug("VoIPClient", "VoIPClient -> onHangup: " + callKey + " Number: " + number);
				// On hangup the account is unregistered. Which screens are closed depends on the
				// check below.
				callActive = false;
				unregister2();
				// Taken only when an activity is recorded and CallOverlayViewService is running.
				// It sends an analytics hangup event labelled with the connection manager's phone,
				// resets the shared call fields, stops the ringtone and the overlay service, then
				// finishes IncomingCallActivitym. Otherwise both incoming-call activities are
				// finished if present.
				if (Data.currentActivity != null && Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
					Logger.logInfo("VoIPClient", "finish service from VoIPClient");
					Tracker mTracker = Data.getInstance().getTracker();
					mTracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Call hangup (Voip)").setLabel(Data.connectionManager.getPhone()).build());
					Data.isUploading = false;

					Data.isPaused = false;
					Data.callParticipants = new ArrayList<>();
					Data.blockedContacts = new ArrayList<>();
					MainActivity.stopRingtone();
					Data.activeCall = false;
					// Each teardown step has its own try block, so a failure stopping the service
					// or finishing an activity is printed and does not skip the remaining steps.
					try {
						Logger.logInfo("VoIPClient", "stopService()");

						Data.currentActivity.stopService(new Intent(Data.appContext, CallOverlayViewService.class));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (IncomingCallActivitym.activity != null) {
							IncomingCallActivitym.activity.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						if (IncomingVoipCallActivity.instance != null) {
							IncomingVoipCallActivity.instance.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (IncomingCallActivitym.activity != null) {
							IncomingCallActivitym.activity.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case CALL_STATE_MEDIAACTIVE:
				Logger.logDebug("VoIPClient", "VoIPClient -> onMediaActive: " + callKey + " Number: " + number);
				break;

			case CALL_STATE_DISCONNECTEDMEDIACHANGED:
				Logger.logDebug("VoIPClient", "VoIPClient -> onDisconnectedMediaChanged");
				break;

			case CALL_STATE_LOCALHOLD:
				Logger.logDebug("VoIPClient", "VoIPClient -> onLocalHold");
				break;

			case CALL_STATE_CONNECTING:
				Logger.logDebug("VoIPClient", "VoIPClient -> onConnecting: " + callKey + " to number: " + number);
				break;

			case CALL_STATE_STARTING:
				Logger.logDebug("VoIPClient", "VoIPClient -> onStarting: " + callKey + " to number: " + number);
				break;
			default:
				break;
		}
	}


	/**
	 * Leaves the foreground, detaches this listener, then destroys the SDK client. Clearing
	 * instance last makes getInstance return null until initialize runs again.
	 */
	public void destroy2() {
		getClient().removeFromForeground();
		getClient().removeEventsListener(this);
		getClient().destroy();
		instance = null;
	}

	public CallState getCallState2() {
		Logger.logDebug("VoIPClient", "Active callkey: " + Data.currentNumber);
		// Queries the SDK with the call key saved by the latest onCallState.
		return getClient().getCallState(Data.currentNumber);
	}

	public boolean isRegistered2() {
		return getClient().isRegistered();
	}

	public void removeFromForeground2() {
		getClient().removeFromForeground();
	}

	@Override
	public void onBluetoothState(BluetoothState bluetoothState) {
		SDKLogger.d("VoIPClient", "VoIPClient -> onBluetoothState " + bluetoothState.toString());
	}

	@Override
	public void onSipStarted() {
		// Re-applies the preference defaults each time the SIP stack reports it has started, in
		// addition to the run in the constructor.
		applyPreferences();
	}

	@Override
	public void onSipStartFailed() {
		Logger.logDebug("VoIPClient", "VoIPClient -> onSIPSTARTFAILED: account error unrecoverable.");
	}

	@Override
	public void onSipStopped() {
		Logger.logDebug("VoIPClient", "VoIPClient -> onStopped");
	}

	@Override
	public void onBluetoothBtnState(BluetoothButtonsState bluetoothButtonsState, String s, String s1, Integer integer, Integer integer1) {
		SDKLogger.d("VoIPClient", "VoIPClient -> onBluetoothBtnState " + bluetoothButtonsState.toString());
	}
}
