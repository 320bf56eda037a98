package receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quatelin.main.MainActivity;

import data.CountryDialingData;
import data.Data;

import dialogs.ActivityChooseDialer;

import java.util.concurrent.atomic.AtomicReference;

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

    /**
     * The phone's dialer announces a call (an ordered broadcast); returns the number it then dials,
     * or null. What the app starts is left for the caller to follow (d.settle) or look at.
     */
    private String dialOnThePhone(String number) {
        AtomicReference<String> dialled = new AtomicReference<>("(not finished)");
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        d.app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialled.set(getResultData());
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return dialled.get();
    }

    @Test
    public void internationalNumberAsksHowToCallAndGoesToTheApp() throws Exception {
        Users.registerThroughScreens(d, "Dana");
        while (!(d.top() instanceof MainActivity)) {
            d.back();
        }
        // A number of the user's own country is the phone's business.
        assertEquals("+15550101111", dialOnThePhone("+15550101111"));

        // A number of another country: the phone's call waits for the user's choice.
        assertNull(dialOnThePhone("+4930123456"));
        d.settle(300);
        assertTrue(d.top() instanceof ActivityChooseDialer);
        d.tap("ivDialerQuatelin");
        d.find("tvJustOnce").performClick();
        Intent handed = shadowOf(d.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals("CALL_REQUEST", handed.getStringExtra("type"));
        assertEquals("4930123456", handed.getStringExtra("callerNumber"));
        d.settle(300);

        // "Just once": the next such call goes through the phone once, then the app asks again.
        assertEquals("+4930123456", dialOnThePhone("+4930123456"));
        assertNull(dialOnThePhone("+4930123456"));
        d.settle(300);
        assertTrue(d.top() instanceof ActivityChooseDialer);
    }

    @Test
    public void eachCallingMethodAndPrefix() throws Exception {
        PhoneNumberUtils.loadCountryData(CountryDialingData.countryJson);
        Data.setCurrentCountryCode("1");
        SharedPreferences preference = d.app.getSharedPreferences("preference", 0);

        // International by "00" or "011" as well as "+": the app asks.
        assertNull(dialOnThePhone("0049301234567"));
        assertEquals(ActivityChooseDialer.class.getName(), shadowOf(d.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialOnThePhone("01149301234567"));
        assertEquals(ActivityChooseDialer.class.getName(), shadowOf(d.app).getNextStartedActivity().getComponent().getClassName());

        // "Always" with the phone: the call goes on as dialled; "Always" with the app: the app calls.
        preference.edit().putInt("CallingMethod", 0).commit();
        assertEquals("+4930123456", dialOnThePhone("+4930123456"));
        assertNull(shadowOf(d.app).getNextStartedActivity());
        preference.edit().putInt("CallingMethod", 1).commit();
        assertNull(dialOnThePhone("+4930123456"));
        Intent handed = shadowOf(d.app).getNextStartedActivity();
        assertEquals("CALL_REQUEST", handed.getStringExtra("type"));
        assertEquals("4930123456", handed.getStringExtra("callerNumber"));

        // A group's number from the call log opens the group.
        dialOnThePhone("000000123");
        handed = shadowOf(d.app).getNextStartedActivity();
        assertEquals("GROUP_PAGE_REQUEST", handed.getStringExtra("type"));
        assertEquals("000000123", handed.getStringExtra("callerNumber"));
    }
}
