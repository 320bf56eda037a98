/*
 * Checks the Phone tab's recent-calls list against a seeded device call log: one call from a saved
 * contact, named from the phone book, and one missed call from a number that is registered only at
 * the API. The test registers Dana through the screens and backs out to the main screen. It then
 * opens the list and waits for the API name, and finally switches tabs and back to show the name
 * survives a reload.
 */
package com.quatelin.main.chats;

import static org.junit.Assert.assertTrue;

import android.provider.CallLog;

import com.quatelin.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import start.AppDriver;
import testing.ApiUser;
import testing.DevicePhoneBook;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/** The recent calls: the phone's call log, with the names of unknown numbers asked from the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentCallsTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noStoredData();
    }

    @Test
    public void callsShowNamesFromTheContactsAndTheApi() throws Exception {
        ApiUser erik = ApiUser.register().name("Erik Sand");
        DevicePhoneBook book = DevicePhoneBook.install();
        book.addContact("Anna", "Berg", null, "+1 555 010 1111");
        // Both calls are dated relative to now, 60 s and 30 s ago, so the missed call is the newer
        // entry.
        long now = System.currentTimeMillis();
        book.addCall("+15550101111", "Anna Berg", CallLog.Calls.INCOMING_TYPE, now - 60000);
        book.addCall("+" + erik.number, null, CallLog.Calls.MISSED_TYPE, now - 30000);
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        while (!(d.top() instanceof MainActivity)) {
            d.back();
        }
        d.tap("Phone");
        d.tap("ivRecents");
        // The API name arrives asynchronously, so this polls for up to 5 s instead of asserting at
        // once.
        assertTrue(d.settleUntil(() -> d.texts().contains("tvName: Erik Sand"), 5000));
        assertTrue(d.texts().contains("tvName: Anna Berg"));

        // The name stays when the list is loaded again.
        d.tap("ivContacts");
        d.tap("ivRecents");
        assertTrue(d.texts(), d.texts().contains("tvName: Erik Sand"));
    }
}
