/*
 * Enumeration of native call states in the pre-Java-5 class pattern: each constant holds a name
 * and an int that is read from the native library during class initialization. swigToEnum maps an
 * int back to its constant. It first treats the int as an index into swigValues, and if that entry
 * does not match it scans all entries. toString returns the native name, which NativeInterface
 * rewrites to find the matching IVoIPObserver.CallState.
 */
package net.obvovan.clear2voip.nativeif.jniif;

public final class CallState_e {
  /**
   * Each value comes from a native getter, so this class can only initialize once the native
   * libraries are loaded; otherwise UnsatisfiedLinkError is thrown.
   */
  public final static CallState_e CallState_Disconnected = new CallState_e("CallState_Disconnected", SipSdkIfJNI.CallState_Disconnected_get());
  public final static CallState_e CallState_Incoming = new CallState_e("CallState_Incoming", SipSdkIfJNI.CallState_Incoming_get());
  public final static CallState_e CallState_Calling = new CallState_e("CallState_Calling", SipSdkIfJNI.CallState_Calling_get());
  public final static CallState_e CallState_Ringing = new CallState_e("CallState_Ringing", SipSdkIfJNI.CallState_Ringing_get());
  public final static CallState_e CallState_Confirmed = new CallState_e("CallState_Confirmed", SipSdkIfJNI.CallState_Confirmed_get());
  public final static CallState_e CallState_LocalHold = new CallState_e("CallState_LocalHold", SipSdkIfJNI.CallState_LocalHold_get());
  public final static CallState_e CallState_RemoteHold = new CallState_e("CallState_RemoteHold", SipSdkIfJNI.CallState_RemoteHold_get());
  public final static CallState_e CallState_LocalRemoteHold = new CallState_e("CallState_LocalRemoteHold", SipSdkIfJNI.CallState_LocalRemoteHold_get());
  public final static CallState_e CallState_Connecting = new CallState_e("CallState_Connecting", SipSdkIfJNI.CallState_Connecting_get());
  public final static CallState_e CallState_Early = new CallState_e("CallState_Early", SipSdkIfJNI.CallState_Early_get());
  public final static CallState_e CallState_Starting = new CallState_e("CallState_Starting", SipSdkIfJNI.CallState_Starting_get());
  public final static CallState_e CallState_MediaActive = new CallState_e("CallState_MediaActive", SipSdkIfJNI.CallState_MediaActive_get());
  public final static CallState_e CallState_DisconnectedMediaChanged = new CallState_e("CallState_DisconnectedMediaChanged", SipSdkIfJNI.CallState_DisconnectedMediaChanged_get());
  public final static CallState_e CallState_DisconnectedDueToBusy = new CallState_e("CallState_DisconnectedDueToBusy", SipSdkIfJNI.CallState_DisconnectedDueToBusy_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static CallState_e swigToEnum(int swigValue) {
    // The fast path works when native values run 0, 1, 2 and so on in declaration order; value 3
    // returns swigValues[3] if that entry holds 3. Otherwise the linear scan finds it, and an
    // unknown value throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CallState_e.class + " with value " + swigValue);
  }

  private CallState_e(String swigName) {
    this.swigName = swigName;
    // Gives the value after the previous constant, like a C enum member without an explicit value.
    this.swigValue = swigNext++;
  }

  private CallState_e(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // swigNext records the value an implicitly numbered constant declared next would receive.
    swigNext = swigValue+1;
  }

  private CallState_e(String swigName, CallState_e swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Declared after the constants because static initializers run in textual order, so every
   * constant already exists when this array is filled.
   */
  private static CallState_e[] swigValues = { CallState_Disconnected, CallState_Incoming, CallState_Calling, CallState_Ringing, CallState_Confirmed, CallState_LocalHold, CallState_RemoteHold, CallState_LocalRemoteHold, CallState_Connecting, CallState_Early, CallState_Starting, CallState_MediaActive, CallState_DisconnectedMediaChanged, CallState_DisconnectedDueToBusy };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
