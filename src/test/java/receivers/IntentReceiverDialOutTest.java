package receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.quatelin.main.MainActivity;

import data.CountryDialingData;
import data.Data;

import dialogs.ActivityChooseDialer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import start.AppDriver;
import utils.PhoneNumberUtils;
import testing.Servers;
import testing.Users;

/** Calls placed with the phone's own dialer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentReceiverDialOutTest {

    private AppDriver d;

    @Before
    public void start() throws Exception {
        Servers.start();
        d = new AppDriver();
    }

    @Test
    public void internationalNumberAsksHowToCallAndGoesToTheApp() throws Exception {
        Users.registerThroughScreens(d, "Dana");
        while (!(d.top() instanceof MainActivity)) {
            d.back();
        }
        // A number of the user's own country is the phone's business.
        assertEquals("+15550101111", d.dialOut("+15550101111"));

        // A number of another country: the phone's call waits for the user's choice.
        assertNull(d.dialOut("+4930123456"));
        assertTrue(d.top() instanceof ActivityChooseDialer);
        d.tap("ivDialerQuatelin");
        d.find("tvJustOnce").performClick();
        Intent handed = shadowOf(d.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals("CALL_REQUEST", handed.getStringExtra("type"));
        assertEquals("4930123456", handed.getStringExtra("callerNumber"));
        d.settle(300);

        // "Just once": the next such call goes through the phone once, then the app asks again.
        assertEquals("+4930123456", d.dialOut("+4930123456"));
        assertNull(d.dialOut("+4930123456"));
        assertTrue(d.top() instanceof ActivityChooseDialer);
    }

    @Test
    public void eachCallingMethodAndPrefix() throws Exception {
        PhoneNumberUtils.loadCountryData(CountryDialingData.countryJson);
        Data.setCurrentCountryCode("1");
        SharedPreferences preference = d.app.getSharedPreferences("preference", 0);

        // International by "00" or "011" as well as "+": the app asks.
        assertNull(d.dialOut("0049301234567"));
        assertTrue(d.top() instanceof ActivityChooseDialer);
        d.back();
        assertNull(d.dialOut("01149301234567"));
        assertTrue(d.top() instanceof ActivityChooseDialer);
        d.back();

        // "Always" with the phone: the call goes on as dialled; "Always" with the app: the app calls.
        preference.edit().putInt("CallingMethod", 0).commit();
        assertEquals("+4930123456", d.dialOut("+4930123456"));
        assertNull(d.top());
        preference.edit().putInt("CallingMethod", 1).commit();
        assertNull(d.dialOut("+4930123456"));
        Intent handed = MainActivity.activity.getIntent();
        assertEquals("CALL_REQUEST", handed.getStringExtra("type"));
        assertEquals("4930123456", handed.getStringExtra("callerNumber"));

        // A group's number from the call log opens the group.
        d.dialOut("000000123");
        handed = MainActivity.activity.getIntent();
        assertEquals("GROUP_PAGE_REQUEST", handed.getStringExtra("type"));
        assertEquals("000000123", handed.getStringExtra("callerNumber"));
    }
}
