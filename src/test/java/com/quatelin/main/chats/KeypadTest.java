package com.quatelin.main.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.tutorial.ViewPagerFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import start.AppDriver;
import testing.DevicePhoneBook;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/** The keypad: contacts found by the letters on the keys, the country prefix and flag, a hidden code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeypadTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noStoredData();
        FreshApp.keypadCountry();
    }

    @After
    public void country() {
        FreshApp.keypadCountry();
    }

    @Test
    public void keysFilterContactsPickTheCountryAndReplayTheTutorial() throws Exception {
        DevicePhoneBook book = DevicePhoneBook.install();
        book.addContact("Anna", "Berg", null, "+1 555 010 1111");
        book.addContact("Boris", "Kuhn", null, "+49 30 1234567");
        ShadowSettings.setCanDrawOverlays(true);
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        while (!(d.top() instanceof MainActivity)) {
            d.back();
        }
        d.tap("Phone");
        d.tap("ivKeypad");

        // A-N-N on the keys (2, 6, 6) finds Anna and not Boris.
        d.tap("iv2");
        d.tap("iv6");
        d.tap("iv6");
        String found = d.texts();
        assertTrue(found, found.contains("etPhone: 266\n") && found.contains("tvName: Anna Berg\ntvNumber: +15550101111"));
        assertFalse(found, found.contains("Boris"));

        // The prefix and flag show the country picked in the country list.
        assertTrue(d.texts().contains("tvPrefix: +972"));
        d.tap("ivFlag");
        d.type("inputSearch", "USA");
        assertTrue(d.texts().contains("country_name: USA\ncountry_pref: +1"));
        d.tap("country_name");
        assertTrue(d.top() instanceof MainActivity);
        assertTrue(d.texts().contains("tvPrefix: +1"));
        assertEquals(shadowOf(d.app.getDrawable(R.drawable.us)).getCreatedFromResId(),
                shadowOf(((ImageView) d.find("ivFlag")).getDrawable()).getCreatedFromResId());

        // A hidden code, dialled with the call key: "###" replays the tutorial (the debug settings'
        // code is AppSettingsTest's).
        d.type("etPhone", "###");
        d.tap("ivCall");
        assertTrue(d.top() instanceof ViewPagerFragmentActivity);
    }
}
