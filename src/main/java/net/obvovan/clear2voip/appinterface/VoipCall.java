/*
 * A plain holder of one call's key, URL, SIP call id, state, start time and mute flag, with no
 * behaviour.
 */
package net.obvovan.clear2voip.appinterface;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver.CallState;

/**
 * One call as read by Clear2VoIPClient.getCalls.
 */
public class VoipCall {
    public String key;
    public String url;
    public String sipCallId;
    public CallState callState;
    public long startTime;
    public boolean isMute;
}
