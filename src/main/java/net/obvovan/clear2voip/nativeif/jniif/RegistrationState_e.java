/*
 * Enum-like type whose six constants get their integer values from native getters while this class
 * initializes, so the Java values match the native ones. swigToEnum turns an integer from native
 * code back into a constant. It tries the integer as an array index first, falls back to a linear
 * scan, and throws IllegalArgumentException when nothing matches.
 */
package net.obvovan.clear2voip.nativeif.jniif;

public final class RegistrationState_e {
	public static final RegistrationState_e REGISTRATION_SUCCESS = new RegistrationState_e("REGISTRATION_SUCCESS",SipSdkIfJNI.REGISTRATION_SUCCESS_get());
	public static final RegistrationState_e REGISTRATION_ERROR_CREDENTIALS = new RegistrationState_e("REGISTRATION_ERROR_CREDENTIALS",SipSdkIfJNI.REGISTRATION_ERROR_CREDENTIALS_get());
	public static final RegistrationState_e REGISTRATION_ERROR_TIMEOUT = new RegistrationState_e("REGISTRATION_ERROR_TIMEOUT",SipSdkIfJNI.REGISTRATION_ERROR_TIMEOUT_get());
	public static final RegistrationState_e REGISTRATION_UNREGISTERED = new RegistrationState_e("REGISTRATION_UNREGISTERED",SipSdkIfJNI.REGISTRATION_UNREGISTERED_get());
	public static final RegistrationState_e REGISTRATION_RESOLVE_ERROR = new RegistrationState_e("REGISTRATION_RESOLVE_ERROR",SipSdkIfJNI.REGISTRATION_RESOLVE_ERROR_get());
	public static final RegistrationState_e REGISTRATION_ERROR_UNKNOWN = new RegistrationState_e("REGISTRATION_ERROR_UNKNOWN",SipSdkIfJNI.REGISTRATION_ERROR_UNKNOWN_get());
	
	/**
	 * The index shortcut in swigToEnum depends on this order matching the values whenever the
	 * native values run 0, 1, 2 and so on.
	 */
	private static RegistrationState_e[] swigValues = { 
		REGISTRATION_SUCCESS,
		REGISTRATION_ERROR_CREDENTIALS,
		REGISTRATION_ERROR_TIMEOUT,
		REGISTRATION_UNREGISTERED,
		REGISTRATION_RESOLVE_ERROR,
		REGISTRATION_ERROR_UNKNOWN
	};
	/**
	 * Next value for a constant created without an explicit value. Each constructor moves it one
	 * past the value it assigned.
	 */
	private static int swigNext = 0;
	private final int swigValue;
	private final String swigName;
	
	public final int swigValue() {
		return swigValue;
	}
	
	@Override
	public String toString() {
		return swigName;
	}
	
	/**
	 * Example: with native values 0..5, swigToEnum(3) returns swigValues[3] directly. With values
	 * 10..15, the call passes the range check, but swigValues[3] holds 13, so the loop runs, finds
	 * no match and throws.
	 */
	public static RegistrationState_e swigToEnum(int swigValue) {
		if( swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for(int i = 0; i < swigValues.length; i++) {
			if(swigValues[i].swigValue == swigValue)
				return swigValues[i];
		}
		throw new IllegalArgumentException("No enum " + RegistrationState_e.class + " with value " + swigValue);
	}
	
	/**
	 * Takes swigNext as the value and then advances it.
	 */
	private RegistrationState_e(String swigName) {
		this.swigName = swigName;
		swigValue = swigNext++;
	}
	
	/**
	 * Moves swigNext past this value, so a later implicit constant would continue the numbering
	 * from here.
	 */
	private RegistrationState_e(String swigName, int swigValue) {
		this.swigName = swigName;
		this.swigValue = swigValue;
		swigNext = swigValue + 1;
	}
	
	/**
	 * Alias constructor: it reuses another constant's value.
	 */
	private RegistrationState_e(String swigName, RegistrationState_e swigEnum) {
		this.swigName = swigName;
		swigValue = swigEnum.swigValue;
		swigNext = swigValue + 1;
	}
	
};
