package data;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentityPrefsTest {

    /** GcmKeepAlive reads the stored credentials straight from the "preference" file. */
    @Test
    public void credentialsAreWhereGcmKeepAliveReadsThem() {
        SharedPreferences settings = Data.appContext.getSharedPreferences("preference", 0);
        assertEquals("0", settings.getString("Phone", "0"));
        assertEquals("0", IdentityPrefs.getPhone());

        IdentityPrefs.setPhone("972501234567");
        IdentityPrefs.setPassword("token-from-register");

        assertEquals("972501234567", settings.getString("Phone", "0"));
        assertEquals("token-from-register", settings.getString("Password", ""));
    }

    /** Until another number is chosen, the app acts as the registered number (XMPP login, chats). */
    @Test
    public void identityIsTheRegisteredNumberUntilChanged() {
        IdentityPrefs.setPhone("972501234567");
        assertEquals("972501234567", IdentityPrefs.getIdentity());
        IdentityPrefs.setIdentity("972777000111");
        assertEquals("972777000111", IdentityPrefs.getIdentity());
        assertEquals("972501234567", IdentityPrefs.getPhone());
    }
}
