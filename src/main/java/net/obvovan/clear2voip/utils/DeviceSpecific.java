/*
 * Static checks on Build: a lowercase substring match on the manufacturer, and an SDK level
 * comparison.
 */
package net.obvovan.clear2voip.utils;

import android.os.Build;

/**
 * Device checks used to pick the audio mode.
 */
public abstract class DeviceSpecific {

    public static boolean isSamsung() {
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    public static boolean isHTC() {
        return Build.MANUFACTURER.toLowerCase().contains("htc");
    }

    /**
     * True from API 11 upward, since 10 fails the strict comparison.
     */
    public static boolean isAPILevelHigherThan10() {
        return Build.VERSION.SDK_INT > 10;
    }
}
