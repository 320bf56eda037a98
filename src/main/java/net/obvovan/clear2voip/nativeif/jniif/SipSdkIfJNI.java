/*
 * Single bridge between Java and the native SIP library. Its static native methods take a raw
 * native address, and usually the Java proxy too, to create and free objects, read and write
 * ChannelStatistics fields, call callback methods, fetch enum values and drive the client. Its
 * public SwigDirector_ methods go the other way. They take a JNISipCallbacks object, turn integer
 * states into enum constants and forward the event. swig_module_init runs once, while this class
 * initializes, before any other member can be used.
 */
package net.obvovan.clear2voip.nativeif.jniif;

public class SipSdkIfJNI {
  static {
    swig_module_init();
  }

  /**
   * The state integer goes through CallState_e.swigToEnum before forwarding. The call key and the
   * reason string pass through unchanged.
   */
  public static void SwigDirector_JNISipCallbacks_onCallState(JNISipCallbacks callback, String callkey, int state, String reason) {
	  callback.onCallState(callkey, CallState_e.swigToEnum(state), reason);
  }
  
  /**
   * No data travels with this event; it only calls the Java method.
   */
  public static void SwigDirector_JNISipCallbacks_onDestroyMediaSession(JNISipCallbacks callback) {
	  callback.onDestroyMediaSession();
  }

  /**
   * The level stays a plain int and is not converted into an enum, unlike the state events.
   */
  public static void SwigDirector_JNISipCallbacks_onLog(JNISipCallbacks callback, int level, String log) {
	  callback.onLog(level, log);
  }
  
  /**
   * RegistrationState_e.swigToEnum throws IllegalArgumentException for an integer that matches
   * none of its six constants, and then onRegisterState is not called. responseCode is forwarded
   * unconverted.
   */
  public static void SwigDirector_JNISipCallbacks_onRegisterState(JNISipCallbacks callback, int state, int responseCode) {
	  callback.onRegisterState(RegistrationState_e.swigToEnum(state), responseCode);
  }

  /**
   * Like the two events below, this carries no arguments beyond the callbacks object.
   */
  public static void SwigDirector_JNISipCallbacks_onSipStartFailed(JNISipCallbacks callback) {
	  callback.onSipStartFailed();
  }

  public static void SwigDirector_JNISipCallbacks_onSipStarted(JNISipCallbacks callback) {
	  callback.onSipStarted();
  }

  public static void SwigDirector_JNISipCallbacks_onSipStopped(JNISipCallbacks callback) {
	  callback.onSipStopped();
  }
  
  /**
   * Allocates and frees a native ChannelStatistics. The returned long is the address that the
   * field accessors below take as jarg1.
   */
  public final static native long new_ChannelStatistics();
  public final static native void delete_ChannelStatistics(long jarg1);
  /**
   * Field accessors come in set/get pairs. Each takes the struct address and the Java proxy, and
   * its Java type follows the field: int, long, float or String.
   */
  public final static native void ChannelStatistics_packetsReceived_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_packetsReceived_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_bytesReceived_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_bytesReceived_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_fractionLost_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_fractionLost_get(long jarg1, ChannelStatistics jarg1_);
  /**
   * This field, and the jitter, timestamp, lost, extended-max and jitter-sample fields, use long
   * in Java, so their values are not limited to int range on this side.
   */
  public final static native void ChannelStatistics_discardedPackets_set(long jarg1, ChannelStatistics jarg1_, long jarg2);
  public final static native long ChannelStatistics_discardedPackets_get(long jarg1, ChannelStatistics jarg1_);
  /**
   * codecName is the only String field, so native text is converted on every get and set.
   */
  public final static native void ChannelStatistics_codecName_set(long jarg1, ChannelStatistics jarg1_, String jarg2);
  public final static native String ChannelStatistics_codecName_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_averageJitterMs_set(long jarg1, ChannelStatistics jarg1_, long jarg2);
  public final static native long ChannelStatistics_averageJitterMs_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_maxJitterMs_set(long jarg1, ChannelStatistics jarg1_, long jarg2);
  public final static native long ChannelStatistics_maxJitterMs_get(long jarg1, ChannelStatistics jarg1_);
  /**
   * MOS is the only float field of the struct.
   */
  public final static native void ChannelStatistics_MOS_set(long jarg1, ChannelStatistics jarg1_, float jarg2);
  public final static native float ChannelStatistics_MOS_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_last_SR_timestamp_set(long jarg1, ChannelStatistics jarg1_, long jarg2);
  public final static native long ChannelStatistics_last_SR_timestamp_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_cumulativeLost_set(long jarg1, ChannelStatistics jarg1_, long jarg2);
  public final static native long ChannelStatistics_cumulativeLost_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_extendedMax_set(long jarg1, ChannelStatistics jarg1_, long jarg2);
  public final static native long ChannelStatistics_extendedMax_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_jitterSamples_set(long jarg1, ChannelStatistics jarg1_, long jarg2);
  public final static native long ChannelStatistics_jitterSamples_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_packetsSent_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_packetsSent_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_bytesSent_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_bytesSent_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_remoteFractionLoss_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_remoteFractionLoss_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_rttMs_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_rttMs_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_seconds_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_seconds_get(long jarg1, ChannelStatistics jarg1_);
  public final static native void ChannelStatistics_audioBitRate_set(long jarg1, ChannelStatistics jarg1_, int jarg2);
  public final static native int ChannelStatistics_audioBitRate_get(long jarg1, ChannelStatistics jarg1_);
  /**
   * Allocates and frees the native side of JNISipCallbacks, following the same address convention
   * as the other types.
   */
  public final static native long new_JNISipCallbacks();
  public final static native void delete_JNISipCallbacks(long jarg1);
  /**
   * Pairs a Java JNISipCallbacks with its native address. mem_own and weak_global are flags on how
   * that pairing is held, and change_ownership later flips ownership using take_or_release.
   */
  public final static native void JNISipCallbacks_director_connect(JNISipCallbacks obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void JNISipCallbacks_change_ownership(JNISipCallbacks obj, long cptr, boolean take_or_release);
  /**
   * Each callback has a plain entry and a SwigExplicit twin with the same parameters. States cross
   * as int here, matching the integers the SwigDirector_ methods above convert.
   */
  public final static native void JNISipCallbacks_onRegisterState(long jarg1, JNISipCallbacks callbacks, int state, int jarg3);
  public final static native void JNISipCallbacks_onRegisterStateSwigExplicitJNISipCallbacks(long jarg1, JNISipCallbacks callbacks, int state, int jarg3);
  public final static native void JNISipCallbacks_onCallState(long jarg1, JNISipCallbacks callbacks, String jarg2, int state, String jarg4);
  public final static native void JNISipCallbacks_onCallStateSwigExplicitJNISipCallbacks(long jarg1, JNISipCallbacks callbacks, String jarg2, int state, String jarg4);
  public final static native void JNISipCallbacks_onSipStarted(long jarg1, JNISipCallbacks callbacks);
  public final static native void JNISipCallbacks_onSipStartedSwigExplicitJNISipCallbacks(long jarg1, JNISipCallbacks callbacks);
  public final static native void JNISipCallbacks_onSipStartFailed(long jarg1, JNISipCallbacks callbacks);
  public final static native void JNISipCallbacks_onSipStartFailedSwigExplicitJNISipCallbacks(long jarg1, JNISipCallbacks callbacks);
  public final static native void JNISipCallbacks_onSipStopped(long jarg1, JNISipCallbacks callbacks);
  public final static native void JNISipCallbacks_onSipStoppedSwigExplicitJNISipCallbacks(long jarg1, JNISipCallbacks callbacks);
  public final static native void JNISipCallbacks_onDestroyMediaSession(long jarg1, JNISipCallbacks callbacks);
  public final static native void JNISipCallbacks_onDestroyMediaSessionSwigExplicitJNISipCallbacks(long jarg1, JNISipCallbacks callbacks);
  public final static native void JNISipCallbacks_onLog(long jarg1, JNISipCallbacks callbacks, int jarg2, String jarg3);
  public final static native void JNISipCallbacks_onLogSwigExplicitJNISipCallbacks(long jarg1, JNISipCallbacks callbacks, int jarg2, String jarg3);
  /**
   * These six getters are read once each, by RegistrationState_e's static fields while that class
   * initializes.
   */
  public final static native int REGISTRATION_SUCCESS_get();
  public final static native int REGISTRATION_ERROR_CREDENTIALS_get();
  public final static native int REGISTRATION_ERROR_TIMEOUT_get();
  public final static native int REGISTRATION_UNREGISTERED_get();
  public final static native int REGISTRATION_RESOLVE_ERROR_get();
  public final static native int REGISTRATION_ERROR_UNKNOWN_get();
  /**
   * Fourteen getters supply the integer values for the call states, read in the same way as the
   * registration values.
   */
  public final static native int CallState_Incoming_get();
  public final static native int CallState_Calling_get();
  public final static native int CallState_Ringing_get();
  public final static native int CallState_Early_get();
  public final static native int CallState_MediaActive_get();
  public final static native int CallState_LocalHold_get();
  public final static native int CallState_RemoteHold_get();
  public final static native int CallState_LocalRemoteHold_get();
  public final static native int CallState_Confirmed_get();
  public final static native int CallState_Disconnected_get();
  public final static native int CallState_DisconnectedMediaChanged_get();
  public final static native int CallState_DisconnectedDueToBusy_get();
  public final static native int CallState_Starting_get();
  public final static native int CallState_Connecting_get();
  /**
   * Builds the native client from a callbacks address and the callbacks object. The result is what
   * JniSIPSdkClient stores in swigCPtr and passes back as jarg1 to every client method below.
   */
  public final static native long new_JniSIPSdkClient(long jarg1, JNISipCallbacks api);
  /**
   * In the code shown, only JniSIPSdkClient.delete calls this, and only while that proxy owns the
   * address.
   */
  public final static native void delete_JniSIPSdkClient(long jarg1);
  public final static native void JniSIPSdkClient_setLogLevel(long jarg1, JniSIPSdkClient status, int jarg2);
  /**
   * Account arguments come in this order: userName, password, domain, port, timeOut, proxyUrl,
   * contactName, exactly as JniSIPSdkClient.setAccount passes them.
   */
  public final static native void JniSIPSdkClient_setAccount(long jarg1, JniSIPSdkClient status, String jarg2, String jarg3, String jarg4, int jarg5, int jarg6, String jarg7, String jarg8);
  public final static native int JniSIPSdkClient_isRegistered(long jarg1, JniSIPSdkClient status);
  /**
   * The statistics target crosses twice, as its address and as the Java object, so a null object
   * arrives as address 0.
   */
  public final static native void JniSIPSdkClient_getStatistics(long jarg1, JniSIPSdkClient status, String jarg2, long jarg3, ChannelStatistics jarg3_);
  public final static native void JniSIPSdkClient_reregister(long jarg1, JniSIPSdkClient status);
  public final static native void JniSIPSdkClient_setConfig(long jarg1, JniSIPSdkClient status, String field, String value);
  public final static native int JniSIPSdkClient_getNumberOfCalls(long jarg1, JniSIPSdkClient status);
  public final static native int JniSIPSdkClient_isInitialized(long jarg1, JniSIPSdkClient status);
  public final static native void JniSIPSdkClient_start(long jarg1, JniSIPSdkClient status);
  public final static native void JniSIPSdkClient_stop(long jarg1, JniSIPSdkClient status);
  public final static native void JniSIPSdkClient_dial(long jarg1, JniSIPSdkClient status, String jarg2);
  public final static native void JniSIPSdkClient_hangup(long jarg1, JniSIPSdkClient status, String jarg2);
  public final static native void JniSIPSdkClient_deleteAccount(long jarg1, JniSIPSdkClient status);
  /**
   * The extra argument is an untyped Object, passed through exactly as
   * JniSIPSdkClient.setAndroidObjects received it.
   */
  public final static native void JniSIPSdkClient_setAndroidObjects(long jarg1, JniSIPSdkClient status, Object obj);
  public final static native void JniSIPSdkClient_commitConfig(long jarg1, JniSIPSdkClient status);
  /**
   * The digit crosses as a Java char, a single 16-bit UTF-16 unit.
   */
  public final static native void JniSIPSdkClient_DTMF(long jarg1, JniSIPSdkClient status, String jarg2, char jarg3);
  public final static native void JniSIPSdkClient_adjustAudioRoute(long jarg1, JniSIPSdkClient status, int jarg2);
  public final static native void JniSIPSdkClient_mute(long jarg1, JniSIPSdkClient status, int jarg2);
  public final static native void JniSIPSdkClient_muteByKey(long jarg1, JniSIPSdkClient status, String jarg2, int jarg3);
  public final static native int JniSIPSdkClient_getMute(long jarg1, JniSIPSdkClient status, String jarg2);
  public final static native void JniSIPSdkClient_dumpStatisticsToLog(long jarg1, JniSIPSdkClient status, boolean jarg2);
  public final static native void JniSIPSdkClient_networkStarted(long jarg1, JniSIPSdkClient status);
  public final static native void JniSIPSdkClient_networkStopped(long jarg1, JniSIPSdkClient status);
  public final static native void JniSIPSdkClient_networkChanged(long jarg1, JniSIPSdkClient status);
  public final static native void JniSIPSdkClient_reject(long jarg1, JniSIPSdkClient status, String jarg2);
  public final static native void JniSIPSdkClient_answer(long jarg1, JniSIPSdkClient status, String jarg2);
  /**
   * From here on the proxy parameter is named jarg1_ rather than status, but it plays the same
   * role.
   */
  public final static native void JniSIPSdkClient_localHold(long jarg1, JniSIPSdkClient jarg1_, String jarg2, int jarg3);
  public final static native void JniSIPSdkClient_setEcFixedDelay(long jarg1, JniSIPSdkClient jarg1_, int delay);
  /**
   * These queries return Java Strings, which JniSIPSdkClient hands to its callers unchanged.
   */
  public final static native String JniSIPSdkClient_getCallKeyForIndex(long jarg1, JniSIPSdkClient jarg1_, int jarg2);
  public final static native String JniSIPSdkClient_getSessionId(long jarg1, JniSIPSdkClient jarg1_, String jarg2);
  public final static native String JniSIPSdkClient_getCallUrl(long jarg1, JniSIPSdkClient jarg1_, String jarg2);
  public final static native String JniSIPSdkClient_getCallState(long jarg1, JniSIPSdkClient jarg1_, String jarg2);
  public final static native int JniSIPSdkClient_getCallStartTime(long jarg1, JniSIPSdkClient jarg1_, String jarg2);
  /**
   * Private, so the only caller is the static initializer at the top of this class.
   */
  private final static native void swig_module_init();
}
