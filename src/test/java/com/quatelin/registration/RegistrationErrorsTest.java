package com.quatelin.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import data.IdentityPrefs;
import start.AppDriver;
import testing.ApiUser;
import testing.Servers;
import testing.Users;

/**
 * What the first run refuses on its way: an empty or invalid number (each with its message, the
 * screen stays), a wrong PIN (refused by the API, the screen stays; the right one typed in goes
 * on) and an empty name (a message dialog that its OK button closes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationErrorsTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void emptyOrInvalidNumberWrongPinAndEmptyNameAreRefused() throws Exception {
        AppDriver d = new AppDriver();
        d.launch();
        d.tap("tvStart");
        d.tap("tvNext");
        assertTrue(d.lastDialog(), d.lastDialog().contains("Enter your phone number"));
        assertTrue(d.find("etPhone").isShown());

        d.type("etPhone", "123");
        d.tap("tvNext");
        d.tap("tvNotNow");
        assertTrue(d.lastDialog(), d.settleUntil(() -> d.lastDialog().contains("The number is not valid"), 5000));
        assertTrue(d.find("etPhone").isShown());

        d.type("etPhone", Users.randomNumber());
        d.tap("tvNext");
        d.tap("tvNotNow");
        assertTrue("activation screen", d.settleUntil(() -> d.find("etPinCode") != null, 10000));
        String pin = Users.takePinSms(IdentityPrefs.getPhone()).replaceAll("\\D", "");
        d.type("etPinCode", String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
        d.tap("tvNext");
        assertTrue(d.lastDialog(), d.settleUntil(() -> d.lastDialog().contains("Wrong code"), 5000));
        assertTrue(d.find("etPinCode").isShown());

        d.type("etPinCode", pin);
        d.tap("tvNext");
        assertTrue("Hello screen", d.settleUntil(() -> d.find("etName") != null && d.find("etName").isShown(), 10000));
        d.tap("tvNext");
        assertTrue(d.texts(), d.texts().contains("tvDialogText: Enter your full name"));
        d.tap("tvDialogOk");
        assertFalse(d.texts(), d.texts().contains("Enter your full name"));
        assertEquals(RegistrationActivity.class, d.top().getClass());
        assertTrue(d.find("etName").isShown());
    }

    /**
     * A number whose picture on the server cannot be read still gets the name field; an update
     * that the API refuses (the number was registered again elsewhere) leaves the user there.
     */
    @Test
    public void anUnreadablePictureStillShowsTheNameAndARefusedUpdateIsNotTakenAsDone() throws Exception {
        String number = Users.randomNumber();
        ApiUser.register("1" + number).name("Dana Old").picture("not a picture".getBytes(StandardCharsets.UTF_8));
        AppDriver d = new AppDriver();
        Shadows.shadowOf((TelephonyManager) d.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        d.launch();
        d.tap("tvStart");
        d.type("etPhone", number);
        d.tap("tvNext");
        d.tap("tvNotNow");
        assertTrue("activation screen", d.settleUntil(() -> d.find("etPinCode") != null, 10000));
        d.type("etPinCode", Users.takePinSms(IdentityPrefs.getPhone()).replaceAll("\\D", ""));
        d.tap("tvNext");
        assertTrue("the name, and no loader", d.settleUntil(() -> d.texts().contains("etName: Dana Old") && !d.find("avLoader").isShown(), 10000));

        ApiUser.register("1" + number);
        d.tap("tvNext");
        d.settle(3000);
        assertEquals(RegistrationActivity.class, d.top().getClass());
        assertTrue(d.find("tvNext").isClickable());
    }
}
