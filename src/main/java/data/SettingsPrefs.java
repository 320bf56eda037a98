package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings in the shared "preference" file. Every method takes a Context, as the
 * settings screens call them. The backup schedule is -1 until chosen, then 0 (off) to 3; the
 * maximum upload size comes from the server's Settings reply, and settingsVersion is the version
 * of that reply last stored.
 */
public class SettingsPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean isSoundsEnabled(Context context) {
        return prefs(context).getBoolean("Sounds", true);
    }

    public static void setSounds(Context context, boolean sounds) {
        putBoolean(context, "Sounds", sounds);
    }

    public static boolean isVibrateEnabled(Context context) {
        return prefs(context).getBoolean("Vibrate", true);
    }

    public static void setVibrate(Context context, boolean vibrate) {
        putBoolean(context, "Vibrate", vibrate);
    }

    public static boolean isPeekingEnabled(Context context) {
        return prefs(context).getBoolean("Peeking", false);
    }

    public static void setPeeking(Context context, boolean peeking) {
        putBoolean(context, "Peeking", peeking);
    }

    public static boolean isVoipEnabled(Context context) {
        return prefs(context).getBoolean("Voip", true);
    }

    public static void setVoip(Context context, boolean voip) {
        putBoolean(context, "Voip", voip);
    }

    public static boolean isShowDebugSettings(Context context) {
        return prefs(context).getBoolean("ShowDebugSettings", false);
    }

    public static void setShowDebugSettings(Context context, boolean showDebugSettings) {
        putBoolean(context, "ShowDebugSettings", showDebugSettings);
    }

    /**
     * True until the user declines the overlay permission prompt.
     */
    public static boolean isOverlayPermission(Context context) {
        return prefs(context).getBoolean("OverlayPermission", true);
    }

    public static void setOverlayPermission(Context context, boolean overlayPermission) {
        putBoolean(context, "OverlayPermission", overlayPermission);
    }

    public static int getBackupSchedule(Context context) {
        return prefs(context).getInt("BackupSchedule", -1);
    }

    public static void setBackupSchedule(Context context, int backupSchedule) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putInt("BackupSchedule", backupSchedule);
        editor.commit();
    }

    /**
     * In bytes; 0 until the server's settings have been stored.
     */
    public static long getMaxFileSize(Context context) {
        return prefs(context).getLong("MaxFileSize", 0);
    }

    public static void setMaxFileSize(Context context, long maxFileSize) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putLong("MaxFileSize", maxFileSize);
        editor.commit();
    }

    /**
     * "" until a Settings reply is stored, so the first settings_version the server sends differs
     * and the settings are fetched.
     */
    public static String getSettingsVersion(Context context) {
        return prefs(context).getString("SettingsVersion", "");
    }

    public static void setSettingsVersion(Context context, String settingsVersion) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString("SettingsVersion", settingsVersion);
        editor.commit();
    }
}
