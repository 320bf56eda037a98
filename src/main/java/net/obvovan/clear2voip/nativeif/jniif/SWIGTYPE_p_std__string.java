/*
 * Opaque holder for a raw native address with no operations of its own; getCPtr unwraps it and
 * turns null into 0.
 */
package net.obvovan.clear2voip.nativeif.jniif;

public class SWIGTYPE_p_std__string {
	private long swigCPtr;
	
	/**
	 * A holder built this way carries address 0.
	 */
	protected SWIGTYPE_p_std__string() {
		swigCPtr = 0;
	}
	
	protected SWIGTYPE_p_std__string(long ptrValue, boolean memoryOwn) {
		swigCPtr = ptrValue;
	}
	
	protected static long getCPtr(SWIGTYPE_p_std__string obj) {
		return (obj == null)? 0 : obj.swigCPtr;
	}
}
