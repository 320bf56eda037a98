/*
 * Java side of a native callback object. The public constructor allocates the object natively and
 * connects this Java instance as a director, so native events reach the overridable on methods.
 * Each on method checks whether it runs on this exact class or a subclass and calls the matching
 * native implementation. NativeInterface overrides all of them except onDestroyMediaSession to
 * forward events to its service.
 */
package net.obvovan.clear2voip.nativeif.jniif;

public class JNISipCallbacks {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JNISipCallbacks(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JNISipCallbacks obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        SipSdkIfJNI.delete_JNISipCallbacks(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JNISipCallbacks() {
    this(SipSdkIfJNI.new_JNISipCallbacks(), true);
    // Connecting happens after allocation, once swigCPtr is set, so native code can call back into
    // this Java object.
    SipSdkIfJNI.JNISipCallbacks_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onRegisterState(RegistrationState_e state, int pbxVersion) {
    // A subclass calling super reaches the SwigExplicit variant; an instance of exactly this class
    // uses the plain native call.
    if (getClass() == JNISipCallbacks.class) SipSdkIfJNI.JNISipCallbacks_onRegisterState(swigCPtr, this, state.swigValue(), pbxVersion); else SipSdkIfJNI.JNISipCallbacks_onRegisterStateSwigExplicitJNISipCallbacks(swigCPtr, this, state.swigValue(), pbxVersion);
  }

  public void onCallState(String pKey, CallState_e state, String id) {
    if (getClass() == JNISipCallbacks.class) SipSdkIfJNI.JNISipCallbacks_onCallState(swigCPtr, this, pKey, state.swigValue(), id); else SipSdkIfJNI.JNISipCallbacks_onCallStateSwigExplicitJNISipCallbacks(swigCPtr, this, pKey, state.swigValue(), id);
  }

  public void onDestroyMediaSession() {
    if (getClass() == JNISipCallbacks.class) SipSdkIfJNI.JNISipCallbacks_onDestroyMediaSession(swigCPtr, this); else SipSdkIfJNI.JNISipCallbacks_onDestroyMediaSessionSwigExplicitJNISipCallbacks(swigCPtr, this);
  }

  public void onLog(int level, String log) {
    if (getClass() == JNISipCallbacks.class) SipSdkIfJNI.JNISipCallbacks_onLog(swigCPtr, this, level, log); else SipSdkIfJNI.JNISipCallbacks_onLogSwigExplicitJNISipCallbacks(swigCPtr, this, level, log);
  }

  public void onSipStarted() {
    if (getClass() == JNISipCallbacks.class) SipSdkIfJNI.JNISipCallbacks_onSipStarted(swigCPtr, this); else SipSdkIfJNI.JNISipCallbacks_onSipStartedSwigExplicitJNISipCallbacks(swigCPtr, this);
  }

  public void onSipStartFailed() {
    if (getClass() == JNISipCallbacks.class) SipSdkIfJNI.JNISipCallbacks_onSipStartFailed(swigCPtr, this); else SipSdkIfJNI.JNISipCallbacks_onSipStartFailedSwigExplicitJNISipCallbacks(swigCPtr, this);
  }

  public void onSipStopped() {
    if (getClass() == JNISipCallbacks.class) SipSdkIfJNI.JNISipCallbacks_onSipStopped(swigCPtr, this); else SipSdkIfJNI.JNISipCallbacks_onSipStoppedSwigExplicitJNISipCallbacks(swigCPtr, this);
  }

  /**
   * Hands ownership to native code, so delete will only zero the pointer and not free the record.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    SipSdkIfJNI.JNISipCallbacks_change_ownership(this, swigCPtr, false);
  }

  /**
   * Makes Java the owner again, so delete or finalize will free the native record.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    SipSdkIfJNI.JNISipCallbacks_change_ownership(this, swigCPtr, true);
  }

  /**
   * Clears ownership before calling delete, so only the Java pointer is zeroed and the native
   * object is left for native code to free.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

}
