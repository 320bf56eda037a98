/*
 * Checks how the PIN screen reacts to incoming texts. One test reaches the PIN field through the
 * start screens and sends two unrelated texts, then checks that the field stays empty and the
 * server user has no token. The other takes the server's real PIN text, moves its code onto its
 * own line, and expects activation to reach the name screen.
 */
package receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import data.IdentityPrefs;
import server.ApiServer;
import start.AppDriver;
import testing.Servers;
import testing.Users;

/**
 * Texts other than the activation SMS change nothing (SmsListener); the activation SMS itself fills
 * in the PIN in every registration (testing.Users) and in ChangeNumberTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsListenerTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void anSmsWithoutThePinIsIgnored() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.tap("tvStart");
        driver.select("spinner", "USA");
        driver.type("etPhone", Users.randomNumber());
        driver.tap("tvNext");
        driver.tap("tvNotNow");
        // The PIN field appears only after the registration request returns, so this waits for it
        // for up to 5000 ms.
        assertTrue(driver.settleUntil(() -> driver.find("etPinCode") != null, 5000));
        EditText pin = (EditText) driver.find("etPinCode");

        // The first text has the activation wording but no code; the second has digits but not the
        // wording.
        driver.receiveSms("+15550100", "Your Voxly activation code:");
        driver.receiveSms("+15550100", "See you at 1830 today");
        assertEquals("", pin.getText().toString());
        assertTrue(pin.isShown());
        // No token on the server user means the activation request was never sent.
        assertFalse(ApiServer.user(IdentityPrefs.getPhone()).has("token"));
    }

    @Test
    public void thePinIsTakenFromAnSmsWhoseCodeIsOnTheNextLine() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.tap("tvStart");
        // No country is picked here, so the spinner's default is used.
        driver.type("etPhone", Users.randomNumber());
        driver.tap("tvNext");
        driver.tap("tvNotNow");
        String user = IdentityPrefs.getPhone();
        // Waits for both the server's PIN text for this number and the PIN field.
        assertTrue(driver.settleUntil(() -> Users.pinSms(user) != null && driver.find("etPinCode") != null, 30000));

        // Replacing ": " with ":\n" splits the real text, so the code sits on the line after the
        // wording.
        driver.receiveSms("+15550100", Users.takePinSms(user).replace(": ", ":\n"));
        assertTrue(driver.settleUntil(() -> driver.find("etName") != null && driver.find("etName").isShown(), 30000));
        assertTrue(ApiServer.user(user).has("token"));
    }
}
