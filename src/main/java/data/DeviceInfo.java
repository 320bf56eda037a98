/*
 * Static accessors for device facts taken from android.os.Build and the default Locale, plus a
 * random UUID source; it keeps no state.
 */
package data;

import android.os.Build;

import java.util.Locale;
import java.util.UUID;

/**
 * The device facts that the Register request and the logs send.
 */
public class DeviceInfo {

    public static String getPlatform() {
        return "android";
    }

    public static String getSdkVersion() {
        // Concatenated with "", so SDK_INT 28 is returned as "28".
        return "" + Build.VERSION.SDK_INT;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Each call returns a new random version-4 UUID, so a caller that needs a stable value must
     * store it.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
