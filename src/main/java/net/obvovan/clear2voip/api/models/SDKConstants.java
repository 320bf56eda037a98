/*
 * Shared SDK constants: a wake-up alarm period and audio route names.
 */
package net.obvovan.clear2voip.api.models;

public class SDKConstants {

    // 90 seconds
    public final static int SEND_WAKEUP_ALARM_EVERY_SECONDS = 90;

    public enum AudioRoute {
        EARPIECE, SPEAKER, BLUETOOTH;
    }
}
