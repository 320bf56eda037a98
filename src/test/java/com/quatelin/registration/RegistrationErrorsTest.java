package com.quatelin.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import data.IdentityPrefs;
import start.AppDriver;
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
}
