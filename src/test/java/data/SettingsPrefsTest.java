package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPrefsTest {

    /**
     * A fresh install: BackupActivity checks no schedule (-1), the call screens ask for the overlay
     * permission, the debug rows stay hidden, and any settings_version from the server differs
     * from the stored one, so SplashActivity fetches the settings.
     */
    @Test
    public void freshInstallDefaultsAsTheScreensReadThem() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, SettingsPrefs.getBackupSchedule(context));
        assertTrue(SettingsPrefs.isOverlayPermission(context));
        assertFalse(SettingsPrefs.isShowDebugSettings(context));
        assertNotEquals("1", SettingsPrefs.getSettingsVersion(context));
        assertEquals(0L, SettingsPrefs.getMaxFileSize(context));
    }

    /** Declining the overlay prompt is remembered, so the call screens stop asking. */
    @Test
    public void declinedOverlayPromptIsRemembered() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsPrefs.setOverlayPermission(context, false);
        assertFalse(SettingsPrefs.isOverlayPermission(context));
        assertFalse(context.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("OverlayPermission", true));
    }
}
