/*
 * Wraps one JniSIPSdkClient behind a lazily created singleton and forwards each control call to
 * it, such as start, account setup, dial, hold, mute and statistics, turning booleans into 1 or 0.
 * Native events come back through the inner NativeCallbacks subclass. It converts native enum
 * values to IVoIPObserver enums by name and passes them to the VoipService given to
 * registerService. Until registerService has run, those events are dropped, except onSipStarted,
 * which logs an error. Both native libraries are loaded when the class is initialized, before any
 * client is built.
 */
package net.obvovan.clear2voip.nativeif;

import android.content.Context;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.nativeif.jniif.CallState_e;
import net.obvovan.clear2voip.nativeif.jniif.ChannelStatistics;
import net.obvovan.clear2voip.nativeif.jniif.JNISipCallbacks;
import net.obvovan.clear2voip.nativeif.jniif.JniSIPSdkClient;
import net.obvovan.clear2voip.nativeif.jniif.RegistrationState_e;
import net.obvovan.clear2voip.service.VoipService;
import net.obvovan.clear2voip.utils.SDKLogger;

public class NativeInterface {

	private static final String TAG = "NativeInterface";

	/** The singleton object */
	private static NativeInterface mInstance = null;

	static {
		// Loaded in the static block so the native code exists before the constructor creates the
		// JNI client; if either library cannot be found, class initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("sipsdkjni");
		System.loadLibrary("sipsdk");
	}

	/** SDK object */
	private JniSIPSdkClient mClient = null;
	/** callbacks */
	private NativeCallbacks mCallbacks;
	/** VoIPService */
	private VoipService mService = null;
	/** Whether a SIP start is pending */
	boolean mSipStartedPending = false;

	/**
	 * Type of the callbacks
	 */
	private class NativeCallbacks extends JNISipCallbacks {

		/**
		 * Maps a native call state to IVoIPObserver.CallState by name, for example
		 * CallState_LocalHold becomes CALL_STATE_LOCALHOLD; valueOf throws
		 * IllegalArgumentException when no constant has that exact name.
		 */
		@Override
		public void onCallState(String callKey,
				net.obvovan.clear2voip.nativeif.jniif.CallState_e state,
				String id) {

			// Going through swigToEnum with the int value gives the canonical constant, whose
			// toString is the native name used for the mapping.
			String swigName = CallState_e.swigToEnum(state.swigValue())
					.toString();
			String localCopy = swigName.replace("CallState_", "CALL_STATE_")
					.toUpperCase();
			IVoIPObserver.CallState aState = IVoIPObserver.CallState
					.valueOf(localCopy);
			SDKLogger.d(TAG, "onCallState() swig: " + state.toString()
					+ " changed to CallState: " + localCopy);

			// Events that arrive before registerService has stored a service are dropped.
			if (null != mService) {
				mService.onCallState(callKey, aState, id.toString());
			}
		}

		@Override
		public void onLog(int level, String logData) {
			if (mService != null) {
				mService.onLog(level, logData);
			}
		}

		/**
		 * Unlike call states, registration names go to valueOf unchanged, so
		 * IVoIPObserver.RegisterState must declare constants spelled exactly as
		 * RegistrationState_e.toString returns them.
		 */
		@Override
		public void onRegisterState(RegistrationState_e state, int status) {

			SDKLogger.d(TAG, "onRegisterState() - state is: " + RegistrationState_e.swigToEnum(state.swigValue()).toString());
			String swigName = RegistrationState_e.swigToEnum(state.swigValue())
					.toString();
			IVoIPObserver.RegisterState aState = IVoIPObserver.RegisterState
					.valueOf(swigName);

			if (mService != null) {
				mService.onRegisterState(aState, status);
			}
		}

		@Override
		public void onSipStartFailed() {
			SDKLogger.d(TAG, "onSipStartFailed()");
			if (mService != null) {
				mService.onSipStartFailed();
			}
		}

		/**
		 * This is the only callback that logs an error instead of staying silent when no service
		 * is registered.
		 */
		@Override
		public void onSipStarted() {
			SDKLogger.d(TAG, "onSipStarted()");
			if (mService != null) {
				mService.onSipStarted();
			} else {
				SDKLogger.e(TAG, "onSipStarted with no service");
			}
		}

		@Override
		public void onSipStopped() {
			SDKLogger.d(TAG, "onSipStopped()");
			if (mService != null) {
				mService.onSipStopped();
			}
		}
	};

	/**
	 * C'tor
	 */
	private NativeInterface() {
		// The callbacks are built first because the client constructor takes them; both objects
		// live as long as the singleton.
		mCallbacks = new NativeCallbacks();
		mClient = new JniSIPSdkClient(mCallbacks);
	}

	/**
	 * Returns the singleton object
	 * 
	 * @return {@link NativeInterface} object
	 */
	public static NativeInterface getInstance() {
		// The first call builds the instance and later calls return the same one, so every caller
		// shares a single native client.
		if (mInstance == null) {
			mInstance = new NativeInterface();
		}
		return mInstance;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// NativeInterface
	//
	// The functions below are mirrors of the JniSIPSdkClient class
	// //////////////////////////////////////////////////////////////////////////////////////////////
	
	/***
	 * Set the android objects, like context towards the native
	 * @param context
	 */
	public void setAndroidObjects(Context context) {
		mClient.setAndroidObjects(context);
	}
	public void start() {
		mClient.start();
	}

	public void stop() {
		mClient.stop();
	}

	public int isInitialized() {
		return mClient.isInitialized();
	}

	public void networkStarted() {
		SDKLogger.d(TAG, "network started");
		mClient.networkStarted();
	}

	public void networkStopped() {
		SDKLogger.d(TAG, "network stopped");
		mClient.networkStopped();
	}

	public void networkChanged() {
		SDKLogger.d(TAG, "network changed");
		mClient.networkChanged();
	}

	public void reregister() {
		mClient.reregister();
	}

	public int isRegistered() {
		return mClient.isRegistered();
	}

	public void deleteAccount() {
		mClient.deleteAccount();
	}

	public void setAccount(String sipAuthUser, String sipAuthPass,
			String sipLogin, int sipPort, boolean retry, String registerType,
			String sipServerIp) {
		// The native side takes retry as an int: true is sent as 1 and false as 0.
		mClient.setAccount(sipAuthUser, sipAuthPass, sipLogin, sipPort, retry ? 1 : 0,
				registerType, sipServerIp);
	}

	public void setConfig(String key, String value) {
		mClient.setConfig(key, value);
	}

	public void commitConfig() {
		mClient.commitConfig();
	}

	/**
	 * Storing the service first means any callback after this point reaches it; the same service
	 * is also handed to the native client as its Android Context.
	 */
	public void registerService(VoipService service) {
		mService = service;
		setAndroidObjects(mService);
	}

	public void dial(String user) {
		mClient.dial(user);
	}

	public void hangup(String callId) {
		mClient.hangup(callId);
	}

	public void answer(String callId) {
		mClient.answer(callId);
	}

	public void reject(String callId) {
		mClient.reject(callId);
	}
	
	public void localHold(String callId, boolean enable) {
		// The hold flag is sent as 1 for true and 0 for false, as in mute and muteByKey.
		mClient.localHold(callId, enable ? 1 : 0);
	}

	public void setLogLevel(int logLevel) {
		mClient.setLogLevel(logLevel);
	}

	public void mute(boolean enable) {
		mClient.mute(enable ? 1 : 0);
	}

	public int getMute(String id) {
		return mClient.getMute(id);
	}

	public int getNumberOfCalls() {
		return mClient.getNumberOfCalls();
	}

	public String getCallKeyForIndex(int index) {
		return mClient.getCallKeyForIndex(index);
	}
	
	public void DTMF(String callKey, char digit) {
		mClient.DTMF(callKey, digit);
	}

	public String getCallUrl(String id) {
		return mClient.getCallUrl(id);
	}

	public String getSessionId(String id) {
		return mClient.getSessionId(id);
	}
	
	public String getCallState(String id) {
		return mClient.getCallState(id);
	}

	public long getCallStartTime(String id) {
		return mClient.getCallStartTime(id);
	}

	/**
	 * The caller supplies the ChannelStatistics object; its values live in native memory and are
	 * read through its getters.
	 */
	public void getStatistics(String id, ChannelStatistics statistics) {
		mClient.getStatistics(id, statistics);
	}

    /***
     * Set EC fixed delay fine tune
     * @param delay
     */
    public void setEcFixedDelay(int delay)
    {
        mClient.setEcFixedDelay(delay);
    }
    /**
     * If statistics logging should take place
     * @param enable
     */
    public void dumpStatisticsToLog(boolean enable){
        mClient.dumpStatisticsToLog(enable);
    }
    /**
     * Enable disable audio mute by key
     * @param callKey
     * @param mute
     */
    public void muteByKey(String callKey, boolean mute){
        mClient.muteByKey(callKey, (mute)?(1):(0));
    }

    public void adjustAudioRoute(int mProximityState) {
        mClient.adjustAudioRoute(mProximityState);
    }


}
