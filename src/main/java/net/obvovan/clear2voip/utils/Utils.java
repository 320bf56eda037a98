/*
 * Static helpers for the VoIP layer: checking whether VoipService is running, and mapping the
 * engine's call-state strings onto IVoIPObserver.CallState. isVoipForeground always returns false.
 */
package net.obvovan.clear2voip.utils;

import android.app.ActivityManager;
import android.content.Context;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.service.VoipService;

public abstract class Utils {

    public static boolean isVoipForeground(Context context) {
        return false;
    }

    /**
     * Compares each running service's class name with VoipService's fully qualified name and stops
     * at the first match; Integer.MAX_VALUE asks for the whole list. On Android 8.0 and later,
     * getRunningServices reports only the caller's own services.
     */
    public static boolean isVoipRunning(Context context) {
        boolean serviceFound = false;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VoipService.class.getName().equals(service.service.getClassName())) {
                serviceFound = true;
                break;
            }
        }

        return serviceFound;
    }

    /**
     * Matches strings exactly and case-sensitively. A null or unlisted string gives null, so
     * callers must handle a null state.
     */
    public static IVoIPObserver.CallState parseCallState(String callStateStr) {
        IVoIPObserver.CallState state = null;

        if (callStateStr != null) {
            switch (callStateStr) {
                case "STARTING":
                    state = IVoIPObserver.CallState.CALL_STATE_STARTING;
                    break;
                // IDLE and WAIT_FOR_DISCONNECT are both reported as disconnected, so observers
                // cannot tell them apart.
                case "IDLE":
                case "WAIT_FOR_DISCONNECT":
                    state = IVoIPObserver.CallState.CALL_STATE_DISCONNECTED;
                    break;
                case "RINGING":
                    state = IVoIPObserver.CallState.CALL_STATE_RINGING;
                    break;
                // An active call is reported as media-active: "ACTIVE_CALL" gives
                // CALL_STATE_MEDIAACTIVE.
                case "ACTIVE_CALL":
                    state = IVoIPObserver.CallState.CALL_STATE_MEDIAACTIVE;
                    break;
                case "CALLING":
                    state = IVoIPObserver.CallState.CALL_STATE_CALLING;
                    break;
                case "CONNECTING":
                    state = IVoIPObserver.CallState.CALL_STATE_CONNECTING;
                    break;
                case "LOCAL_HOLD":
                    state = IVoIPObserver.CallState.CALL_STATE_LOCALHOLD;
                    break;
                case "REMOTE_HOLD":
                    state = IVoIPObserver.CallState.CALL_STATE_REMOTEHOLD;
                    break;
                case "LOCAL_REMOTE_HOLD":
                    state = IVoIPObserver.CallState.CALL_STATE_LOCALREMOTEHOLD;
                    break;
                case "RENEWING_MEDIA":
                    state = IVoIPObserver.CallState.CALL_STATE_RENEWING_MEDIA;
                    break;
                case "WAITING_FOR_HOLD_RESPONSE":
                    state = IVoIPObserver.CallState.CALL_STATE_WAIT_FOR_HOLD_RESPONSE;
                    break;
                case "RENEWING_WAITING_FOR_HOLD":
                    state = IVoIPObserver.CallState.CALL_STATE_RENEWING_WAITING_FOR_HOLD;
                    break;
                // A call waiting for the user to answer is reported as incoming.
                case "WAITING_FOR_USER":
                    state = IVoIPObserver.CallState.CALL_STATE_INCOMING;
                    break;

                default:
                    break;
            }
        }

        return state;
    }
}
