package testing;

import static org.junit.Assert.assertTrue;

import com.quatelin.main.MainActivity;
import com.quatelin.settings.PurchaseNumberActivity;

import data.IdentityPrefs;
import start.AppDriver;

/**
 * A second number for the user under test: the free trial (USA, New York) of the purchase screen,
 * which the first run's tutorial opens when it ends (client action 2001 while the user holds no
 * number). The app switches to the new number; returns it.
 */
public final class FreeNumber {

    private FreeNumber() {
    }

    /** From the first-run tutorial, as Users.registerThroughScreens leaves it, to the main screen. */
    public static String getThroughScreens(AppDriver d) {
        d.back();
        assertTrue("purchase screen", d.settleUntil(() -> d.top() instanceof PurchaseNumberActivity
                && PurchaseNumberActivity.countryRecords.size() > 0, 5000));
        d.tap("spnCountries");
        d.tap("USA");
        d.tap("spnCities");
        d.tap("New York");
        d.tap("btnContinue");
        assertTrue("number ready", d.settleUntil(() -> d.texts().contains("Your new number is ready"), 5000));
        d.tap("Got it");
        assertTrue("main screen", d.top() instanceof MainActivity);
        return IdentityPrefs.getIdentity();
    }

    /** From the first-run tutorial to the main screen, leaving the purchase screen it opens. */
    public static void skip(AppDriver d) {
        d.back();
        assertTrue("purchase screen", d.settleUntil(() -> d.top() instanceof PurchaseNumberActivity, 5000));
        d.back();
        assertTrue("main screen", d.top() instanceof MainActivity);
    }
}
