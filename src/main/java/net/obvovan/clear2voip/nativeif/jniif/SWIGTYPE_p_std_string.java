/*
 * Opaque wrapper around a raw native address; getCPtr returns it, and a null wrapper gives 0.
 */
package net.obvovan.clear2voip.nativeif.jniif;

public class SWIGTYPE_p_std_string {
	  private long swigCPtr;

	  /**
	   * Builds a wrapper that holds no address (0).
	   */
	  protected SWIGTYPE_p_std_string() {
	    swigCPtr=0;
	  }

	  protected SWIGTYPE_p_std_string(long cPtr, boolean futureUse) {
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(SWIGTYPE_p_std_string obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }
	}
