/*
 * Drives the security screen. It sets a password twice with a reminder, picks a one-minute lock
 * timeout and locks the trial number on the profile screen. It then checks that three wrong
 * entries keep the own number and count down the tries, and that the reminder answer opens the
 * locked number and asks for a new password. It also checks that unlocking starts the timeout. A
 * second test checks that a mismatched confirmation is refused. The row helper is also used by
 * MyProfileTest.
 */
package com.quatelin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import data.ChatDatabase;
import data.Data;
import data.IdentityPrefs;
import dialogs.SetPasswordDialog;
import start.AppDriver;
import testing.FreeNumber;
import testing.Servers;
import testing.Users;

/**
 * Security and password (SecurityActivity): a 4-digit password with a reminder question, the lock
 * of a number that asks for it on the profile screen, and the lock timeout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SecurityTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    /** Types the four digits into a password screen or dialog and taps its OK. */
    public static void enterDigits(AppDriver d, String digits) {
        // Types one digit per field, etDig1 to etDig4; digits needs at least four characters or
        // substring throws.
        for (int i = 0; i < 4; i++) {
            d.type("etDig" + (i + 1), digits.substring(i, i + 1));
        }
        // tvNotNow serves as the OK of these password views.
        d.tap("tvNotNow");
    }

    @Test
    public void lockedNumberAsksForThePasswordAndItsReminderResetsIt() throws Exception {
        AppDriver d = new AppDriver();
        String user = Users.registerThroughScreens(d, "Dana");
        String number = FreeNumber.getThroughScreens(d);
        d.tap("tvSettings");
        d.tap("tvSecurityAndPassword");
        d.tap("tvSetPassword");
        // Enters the password, then its confirmation.
        enterDigits(d, "1234");
        enterDigits(d, "1234");
        d.type("etQuestion", "First pet?");
        d.type("etAnswer", "Rex");
        // Saves the reminder question and answer.
        d.tap("tvNotNow");
        assertEquals("1234", IdentityPrefs.getUserPassword());
        d.tap("tvLockTimeout");
        d.tap("1 minute");
        // The lock timeout is stored as 1 for one minute.
        assertEquals(1, Data.getProfileLockTimeout());
        assertTrue(d.texts().contains("tvLockTimeout: 1 minute"));
        d.back();

        // lock the number in use, go to the own number, then ask for the locked one
        d.tap("tvMyProfile");
        // Clicks the lock icon of the trial number's row directly; the settle lets the change
        // reach the database.
        row(number).findViewById(com.quatelin.R.id.ivLock).performClick();
        d.settle(300);
        // A lockState of 1 marks the number locked.
        assertEquals(1, identity(number).lockState);
        d.tap("+" + user);
        assertEquals(user, IdentityPrefs.getIdentity());
        // Asking for the locked number opens the password view instead of switching.
        d.tap("Dana (Dana1)");
        assertTrue("password asked", d.settleUntil(() -> d.find("etDig1") != null, 5000));
        // Three wrong tries: each one leaves the own number in use and shows one fewer try,
        // counting 2, 1 and then 0.
        for (int i = 2; i >= 0; i--) {
            enterDigits(d, "4321");
            assertEquals(user, IdentityPrefs.getIdentity());
            assertEquals(i + " tries left", SetPasswordDialog.dialogText.getText().toString());
        }
        // With no tries left, this tap opens the reminder question.
        d.tap("tvNotNow");
        assertTrue(d.texts().contains("tvQuestion: First pet?"));
        d.type("etAnswer", "Rex");
        d.tap("tvNotNow");
        // The right answer switches to the locked number, then a new password is set.
        assertEquals(number, IdentityPrefs.getIdentity());
        enterDigits(d, "5678");
        enterDigits(d, "5678");
        d.type("etQuestion", "Street?");
        d.type("etAnswer", "Elm");
        d.tap("tvNotNow");
        assertEquals("5678", IdentityPrefs.getUserPassword());

        // unlocking the number in use keeps it open for the lock timeout
        row(number).findViewById(com.quatelin.R.id.ivLock).performClick();
        d.settle(300);
        // lockTimestamp is in seconds. Unlocking sets it to now plus the 60-second timeout: at
        // 1,000,000 s it gives 1,000,060, with 5 s of tolerance for the test's own delay.
        long until = Long.parseLong(identity(number).lockTimestamp);
        assertEquals(0, identity(number).lockState);
        assertEquals(System.currentTimeMillis() / 1000 + 60, until, 5);
        // The row shows the timeout while the number stays open.
        assertEquals(View.VISIBLE, row(number).findViewById(com.quatelin.R.id.tvLockTimeout).getVisibility());
    }

    @Test
    public void passwordNotMatchingItsConfirmationIsRefused() throws Exception {
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        // Skips taking a number, since only the password is needed.
        FreeNumber.skip(d);
        d.tap("tvSettings");
        d.tap("tvSecurityAndPassword");
        d.tap("tvSetPassword");
        enterDigits(d, "1234");
        enterDigits(d, "1243");
        // The second entry swaps the last two digits, so the mismatch message shows.
        assertTrue(d.lastDialog().contains("The passwords do not match"));
        assertTrue(SetPasswordDialog.notNowText.isShown()); // the confirmation is asked again
        // No password was saved.
        assertEquals("", IdentityPrefs.getUserPassword());
    }

    /** The row of the profile screen's list of numbers that shows the number. */
    static View row(String number) {
        // Scans only the list's current child views, so the row must be laid out; a missing row
        // fails the test with an AssertionError.
        ListView list = MyProfileActivity.numberList;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(com.quatelin.R.id.tvNumber);
            // Matches the row whose shown number contains the number with a leading plus.
            if (shown.getText().toString().contains("+" + number)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row +" + number);
    }

    private static data.NumberRecord identity(String number) {
        ChatDatabase.getInstance(Data.appContext).openDatabase();
        try {
            return ChatDatabase.getInstance(Data.appContext).getIdentityByNumber(number);
        } finally {
            ChatDatabase.getInstance(Data.appContext).closeDatabase();
        }
    }
}
