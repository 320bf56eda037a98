package testing;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quatelin.main.MainActivity;
import com.quatelin.tutorial.ViewPagerFragmentActivity;

import org.robolectric.Shadows;

import data.IdentityPrefs;
import start.AppDriver;

/**
 * A new user of the app under test, registered through its first-run screens against the API
 * stand-in, on a phone on a US network: Welcome, Registration (USA preselected, the number, "Yes"
 * in the confirm dialog), Activation (the PIN SMS from the stand-in's outbox), Hello (the name),
 * then the main screen.
 */
public final class Users {

    private static final Random RANDOM = new Random();

    private Users() {
    }

    /** A US number (national form) that no other test has used. */
    public static String randomNumber() {
        return String.format("555%07d", RANDOM.nextInt(10000000));
    }

    /** Registers a new user with a random number; see the three-argument form. */
    public static String registerThroughScreens(AppDriver d, String name) throws Exception {
        return registerThroughScreens(d, randomNumber(), name);
    }

    /**
     * Launches the app (unless it runs already) and registers number (US, national form) under name
     * through the screens; returns the user's full number (the API user and XMPP user name, e.g.
     * "15551234567"; the password is IdentityPrefs.getPassword()). Ends on the main screen or its
     * first-run tutorial.
     */
    public static String registerThroughScreens(AppDriver d, String number, String name) throws Exception {
        // a phone on a US network: the registration screen preselects USA
        Shadows.shadowOf((TelephonyManager) d.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        if (d.top() == null) {
            FreshApp.noChatConnection();
            d.launch();
        }
        d.tap("tvStart");
        d.type("etPhone", number);
        d.tap("tvNext");
        d.tap("tvNotNow");
        String user = IdentityPrefs.getPhone();
        assertTrue("activation screen and PIN SMS", d.settleUntil(() -> pinSms(user) != null && d.find("etPinCode") != null, 30000));
        d.receiveSms("+15550100", takePinSms(user));
        assertTrue("Hello screen", d.settleUntil(() -> d.find("etName") != null && d.find("etName").isShown(), 30000));
        d.type("etName", name);
        d.tap("tvNext");
        assertTrue("main screen", d.settleUntil(() -> d.top() instanceof MainActivity || d.top() instanceof ViewPagerFragmentActivity, 30000));
        return user;
    }

    /** The text of the PIN SMS the API stand-in sent to user (full number), taken out of the outbox. */
    public static String takePinSms(String user) throws Exception {
        File sms = pinSms(user);
        List<String> lines = Files.readAllLines(sms.toPath(), StandardCharsets.UTF_8);
        sms.delete();
        return String.join("\n", lines.subList(1, lines.size()));
    }

    public static File pinSms(String user) {
        File[] files = Servers.outbox().listFiles((dir, n) -> n.endsWith(".sms"));
        File found = null;
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                if (Files.readAllLines(files[i].toPath(), StandardCharsets.UTF_8).get(0).equals(user)
                        && (found == null || files[i].getName().compareTo(found.getName()) > 0)) {
                    found = files[i];
                }
            } catch (Exception e) {
                // taken meanwhile
            }
        }
        return found;
    }
}
