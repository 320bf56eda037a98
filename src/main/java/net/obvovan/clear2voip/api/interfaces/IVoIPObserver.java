/*
 * Declares the callbacks a VoIP client implements to learn about SIP stack start and stop,
 * registration, call, log, Bluetooth, button and audio-route events, with enums naming each state.
 * In the receiver shown later, registration states arrive as ordinal indexes into RegisterState.
 * Call, Bluetooth, button and route states arrive as constant names. Reordering RegisterState or
 * renaming any of these constants therefore changes how incoming events decode.
 */
package net.obvovan.clear2voip.api.interfaces;

public interface IVoIPObserver {
    public enum CallState {
        CALL_STATE_DISCONNECTED,
        CALL_STATE_DISCONNECTEDMEDIACHANGED,
        CALL_STATE_INCOMING,
        CALL_STATE_CALLING,
        CALL_STATE_RINGING,
        CALL_STATE_CONFIRMED,
        CALL_STATE_LOCALHOLD,
        CALL_STATE_REMOTEHOLD,
        CALL_STATE_LOCALREMOTEHOLD,
        CALL_STATE_CONNECTING,
        CALL_STATE_EARLY,
        CALL_STATE_STARTING,
        CALL_STATE_MEDIAACTIVE,
        CALL_STATE_DISCONNECTEDDUETOBUSY,
        CALL_STATE_RENEWING_MEDIA,
        CALL_STATE_RENEWING_WAITING_FOR_HOLD,
        CALL_STATE_WAIT_FOR_HOLD_RESPONSE
        ;
    }

    /**
     * Decoded by position from an int extra, so these constants must keep their order.
     */
    public enum RegisterState {
        REGISTRATION_SUCCESS, REGISTRATION_ERROR_CREDENTIALS, REGISTRATION_ERROR_TIMEOUT, REGISTRATION_UNREGISTERED, REGISTRATION_RESOLVE_ERROR, REGISTRATION_ERROR_UNKNOWN;
    }

    public enum ConfigurationKey {
        TSX_TIMER,
        ENABLE_ICE,
        USER_AGENT,
        LOG_LEVEL,
        WEBRTC_LOG_LEVEL,
        PLAYBACK_LATENCY,
        CAPTURE_LATENCY,
        ENABLE_TURN,
        TURN_SERVER,
        TURN_PORT,
        USE_TCP_FOR_TURN,
        TURN_REALM,
        TURN_USER,
        TURN_PASSWORD,
        KEEP_ALIVE_INTERVAL, REGISTRATION_TIMEOUT, ENABLE_NAT,
        USE_OPUS,
        USE_G722,
        USE_G711,
        USE_ILBC,
        USE_REGISTRATION,
        MIN_RATE,
        MAX_RATE,

        USE_AGC,
        NS_TYPE,
        EC_TYPE,

        SENSIYA_WATCH_TYPE,
        DISABLE_REGISTRATION_REFRESH
    }

    public enum BluetoothState {
        BLUETOOTH_CONNECTED, BLUETOOTH_DISCONNECTED;
    }

    public enum AudioRoute {
        AUDIO_ROUTE_EARPIECE, AUDIO_ROUTE_SPEAKER, AUDIO_ROUTE_BLUETOOTH;
    }

    public enum BluetoothButtonsState {
        BLUETOOTH_BUTTONS;
    }

    public void onSipStarted();

    public void onSipStopped();

    public void onSipStartFailed();

    /**
     * statusCode comes from the event's second int extra and is -1 when that extra is absent.
     */
    public void onRegisterState(RegisterState registerState, int statusCode);

    /**
     * callKey and remoteContact come from the first and third string extras, and callState from
     * the constant name in the second.
     */
    public void onCallState(String callKey, CallState callState,
                            String remoteContact);

    public void onLog(int level, String message);

    public void onBluetoothState(BluetoothState state);

    public void onAudioRouteChange(AudioRoute state);

    // Events for bluetooth device buttons
    public void onBluetoothBtnState(BluetoothButtonsState state, String type, String data, Integer count, Integer keyCode);


}
