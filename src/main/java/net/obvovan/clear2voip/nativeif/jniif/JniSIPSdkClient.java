/*
 * Wraps one native SIP client so Java code can drive it. The constructor asks SipSdkIfJNI to build
 * the native client from a callbacks object and keeps the returned address. Every public method
 * then passes that address and this instance to the matching static native method, with any
 * call-key strings passed through unchanged. The native client is freed at most once, by delete()
 * or finalize(), and only when this proxy owns it.
 */
package net.obvovan.clear2voip.nativeif.jniif;

public class JniSIPSdkClient {
	/**
	 * Address of the native client. Zero means there is none, or it has already been released.
	 */
	private long swigCPtr;
	/**
	 * True while this proxy must free the native client. delete() clears it before freeing, so the
	 * free cannot run a second time.
	 */
	protected boolean swigCMemOwn;
	
	/**
	 * Wraps an existing native address without allocating anything. cMemoryOwn decides whether
	 * delete() will later free it.
	 */
	protected JniSIPSdkClient(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	/**
	 * Passes the callbacks' native address and the callbacks object itself, then marks the new
	 * native client as owned.
	 */
	public JniSIPSdkClient(JNISipCallbacks sipcallback) {
		this(SipSdkIfJNI.new_JniSIPSdkClient(JNISipCallbacks.getCPtr(sipcallback),
						sipcallback), true);
	}
	
	/**
	 * A null proxy yields address 0, so callers get a zero address instead of a
	 * NullPointerException here.
	 */
	protected static long getCPtr(JniSIPSdkClient obj) {
		return (obj == null)? 0 : obj.swigCPtr;
	}
	
	/**
	 * Synchronized so two callers, one of them possibly finalize(), cannot free the same address
	 * twice. A non-owning proxy only forgets its address, while an owning one frees it first. A
	 * repeat call sees swigCPtr 0 and does nothing.
	 */
	public synchronized void delete() {
		if(swigCPtr != 0) {
			if(swigCMemOwn) {
				swigCMemOwn = false;
				SipSdkIfJNI.delete_JniSIPSdkClient(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	@Override
	protected void finalize() {
		delete();
	}
	
	/**
	 * Passing this alongside the raw address keeps the proxy reachable for the whole native call.
	 */
	public void DTMF(String callKey, char digit) {
		SipSdkIfJNI.JniSIPSdkClient_DTMF(swigCPtr, this, callKey, digit);
	}
	
	public void adjustAudioRoute(int route) {
		SipSdkIfJNI.JniSIPSdkClient_adjustAudioRoute(swigCPtr, this, route);
	}
	
	public void answer(String callKey) {
		SipSdkIfJNI.JniSIPSdkClient_answer(swigCPtr, this, callKey);
	}
	
	public void commitConfig() {
		SipSdkIfJNI.JniSIPSdkClient_commitConfig(swigCPtr, this);
	}
	
	public void deleteAccount() {
		SipSdkIfJNI.JniSIPSdkClient_deleteAccount(swigCPtr, this);
	}
	
	public void dial(String fullUrl) {
		SipSdkIfJNI.JniSIPSdkClient_dial(swigCPtr, this, fullUrl);
	}
	
	public void dumpStatisticsToLog(boolean enabled) {
		SipSdkIfJNI.JniSIPSdkClient_dumpStatisticsToLog(swigCPtr, this, enabled);
	}
	
	public String getCallKeyForIndex(int index) {
		return SipSdkIfJNI.JniSIPSdkClient_getCallKeyForIndex(swigCPtr, this, index);
	}
	
	public int getCallStartTime(String callKey) {
		return SipSdkIfJNI.JniSIPSdkClient_getCallStartTime(swigCPtr, this, callKey);
	}
	
	public String getCallState(String callKey) {
		return SipSdkIfJNI.JniSIPSdkClient_getCallState(swigCPtr, this, callKey);
	}
	
	public String getCallUrl(String callKey) {
		return SipSdkIfJNI.JniSIPSdkClient_getCallUrl(swigCPtr, this, callKey);
	}
	
	public int getMute(String callKey) {
		return SipSdkIfJNI.JniSIPSdkClient_getMute(swigCPtr, this, callKey);
	}
	
	public int getNumberOfCalls() {
		return SipSdkIfJNI.JniSIPSdkClient_getNumberOfCalls(swigCPtr, this);
	}
	
	public String getSessionId(String callKey) {
		return SipSdkIfJNI.JniSIPSdkClient_getSessionId(swigCPtr, this, callKey);
	}
	
	/**
	 * Returns nothing, so results can reach the caller only through the supplied stats object.
	 * Both its address and the object itself cross to native code, and a null stats gives address
	 * 0.
	 */
	public void getStatistics(String callKey, ChannelStatistics stats) {
		SipSdkIfJNI.JniSIPSdkClient_getStatistics(swigCPtr, this, callKey,
						ChannelStatistics.getCPtr(stats), stats);
	}
	
	public void hangup(String callKey) {
		SipSdkIfJNI.JniSIPSdkClient_hangup(swigCPtr, this, callKey);
	}
	
	public int isInitialized() {
		return SipSdkIfJNI.JniSIPSdkClient_isInitialized(swigCPtr, this);
	}
	
	public int isRegistered() {
		return SipSdkIfJNI.JniSIPSdkClient_isRegistered(swigCPtr, this);
	}
	
	public void localHold(String callKey, int hold) {
		SipSdkIfJNI.JniSIPSdkClient_localHold(swigCPtr, this, callKey, hold);
	}
	
	public void mute(int mute) {
		SipSdkIfJNI.JniSIPSdkClient_mute(swigCPtr, this, mute);
	}
	
	public void muteByKey(String callKey, int mute) {
		SipSdkIfJNI.JniSIPSdkClient_muteByKey(swigCPtr, this, callKey, mute);
	}
	
	public void networkChanged() {
		SipSdkIfJNI.JniSIPSdkClient_networkChanged(swigCPtr, this);
	}
	
	public void networkStarted() {
		SipSdkIfJNI.JniSIPSdkClient_networkStarted(swigCPtr, this);
	}
	
	public void networkStopped() {
		SipSdkIfJNI.JniSIPSdkClient_networkStopped(swigCPtr, this);
	}
	
	public void reject(String callKey) {
		SipSdkIfJNI.JniSIPSdkClient_reject(swigCPtr, this, callKey);
	}
	
	public void reregister() {
		SipSdkIfJNI.JniSIPSdkClient_reregister(swigCPtr, this);
	}
	
	/**
	 * All seven account values cross in a single native call, in the same order as the parameters.
	 */
	public void setAccount(String userName, String password, String domain,
					int port, int timeOut,String proxyUrl, String contactName) {
		SipSdkIfJNI.JniSIPSdkClient_setAccount(swigCPtr, this, userName, password, domain, port, timeOut, proxyUrl, contactName);
	}
	
	/**
	 * The argument is typed Object and goes through unchanged, so nothing here checks what kind of
	 * object it is.
	 */
	public void setAndroidObjects(Object obj) {
		SipSdkIfJNI.JniSIPSdkClient_setAndroidObjects(swigCPtr, this, obj);
	}
	
	public void setConfig(String field, String value) {
		SipSdkIfJNI.JniSIPSdkClient_setConfig(swigCPtr, this, field, value);
	}

	public void setEcFixedDelay(int delay) {
		SipSdkIfJNI.JniSIPSdkClient_setEcFixedDelay(swigCPtr, this, delay);
	}
	
	public void setLogLevel(int level) {
		SipSdkIfJNI.JniSIPSdkClient_setLogLevel(swigCPtr, this, level);
	}
	
	public void start() {
		SipSdkIfJNI.JniSIPSdkClient_start(swigCPtr, this);
	}
	
	public void stop() {
		SipSdkIfJNI.JniSIPSdkClient_stop(swigCPtr, this);
	}
	
}
