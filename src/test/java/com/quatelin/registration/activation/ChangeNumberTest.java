/*
 * Registers Dana, calls FreeNumber.skip, then starts a change of number from the settings screen.
 * Data.connectionState is checked as it moves from the registration fragment to the activation
 * fragment. A wrong PIN must keep the registration screen; then the real SMS is delivered, the
 * listener fills in and submits the PIN, and the API's record for the original user id must carry
 * the new mobile.
 */
package com.quatelin.registration.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatelin.main.MainActivity;
import com.quatelin.registration.RegistrationActivity;

import data.Data;
import server.ApiServer;
import start.AppDriver;
import testing.FreeNumber;
import testing.Servers;
import testing.Users;

/**
 * Change of number, from the settings screen's "Change SIM": the new number (ChangeNumber), then
 * the PIN the API sends to it (ChangeNumberActivate), filled in from its SMS; a wrong PIN is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeNumberTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void newNumberIsActivatedWithThePinSentToIt() throws Exception {
        AppDriver d = new AppDriver();
        String user = Users.registerThroughScreens(d, "Dana");
        FreeNumber.skip(d);
        d.tap("tvSettings");
        d.tap("tvChangeSim");
        d.tap("Yes");
        assertTrue(d.top() instanceof RegistrationActivity);
        assertEquals("SimRegistrationFragment", Data.connectionState);

        String number = Users.randomNumber();
        d.select("spinner", "USA");
        d.type("etPhone", number);
        d.tap("tvNext");
        d.tap("Yes");
        assertTrue(d.settleUntil(() -> "SimActivationFragment".equals(Data.connectionState), 5000));
        String sms = Users.takePinSms("1" + number);
        // Keeps only the SMS's digits and takes the first four as the PIN; for example "Code:
        // 4821" gives "4821".
        String pin = sms.replaceAll("\\D+", "").substring(0, 4);

        // Types a PIN that always differs from the real one: 0000, or 1111 when the real PIN is
        // 0000.
        d.type("etPinCode", pin.equals("0000") ? "1111" : "0000");
        d.tap("tvNext");
        assertTrue(d.settleUntil(() -> d.lastDialog().contains("Wrong code"), 5000));
        assertTrue(d.top() instanceof RegistrationActivity);

        // the SMS fills in the PIN (SmsListener) and sends it
        EditText field = (EditText) d.find("etPinCode");
        d.receiveSms("+15550100", sms);
        assertEquals(pin, field.getText().toString());
        assertTrue(d.settleUntil(() -> d.top() instanceof MainActivity, 5000));
        // The account keeps its original user id; only its mobile field changes to "1" plus the
        // new number.
        assertEquals("1" + number, ApiServer.user(user).getString("mobile"));
    }
}
