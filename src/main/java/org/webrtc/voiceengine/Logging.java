/*
 * Forwards debug, warning and error messages, with their tag and text unchanged, to the SDKLogger
 * method of the same level.
 */
package org.webrtc.voiceengine;

import net.obvovan.clear2voip.utils.SDKLogger;

public class Logging {
    public static void d(String tag, String msg) {
    	SDKLogger.d(tag, msg);
    }
    
    public static void w(String tag, String msg) {
    	SDKLogger.w(tag, msg);
    }
    
    public static void e(String tag, String msg) {
    	SDKLogger.e(tag, msg);
    }
}
