package com.quatelin.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import testing.Servers;

/** The app starts from its launcher (data.Data, then SplashActivity) into the first-run path. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void firstStartLeadsFromSplashToWelcomeToRegistration() {
        AppDriver driver = new AppDriver();
        driver.launch();
        assertEquals(WelcomeActivity.class, driver.top().getClass());
        driver.tap("tvStart");
        assertEquals(RegistrationActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("etPhone"));
    }
}
