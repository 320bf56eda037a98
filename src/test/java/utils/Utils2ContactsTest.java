package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import data.ContactInfo;
import data.CountryDialingData;
import data.Data;
import data.IdentityPrefs;
import data.PhoneNumber;
import server.ApiServer;
import testing.ApiUser;
import testing.DevicePhoneBook;
import testing.FreshApp;
import testing.Servers;

/** The rules of taking in the device's contacts and of sending them to the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Utils2ContactsTest {

    @Before
    public void app() throws Exception {
        // Servers.start does its work only on the first call in this JVM and returns at once after
        // that.
        Servers.start();
        FreshApp.noStoredData();
        // loadContacts is handed this activity as its context.
        Data.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneNumberUtils.loadCountryData(CountryDialingData.countryJson);
    }

    private static boolean settleUntil(BooleanSupplier condition) throws InterruptedException {
        return settleUntil(condition, 10000);
    }

    /**
     * Runs queued main-looper work in 20 ms slices, sleeping 10 ms between them, until the
     * condition holds or millis pass. A final idle runs anything posted at the last moment, and
     * the condition is checked once more so that a late success still counts.
     */
    private static boolean settleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    @Test
    public void shortCodesAreKeptButNotSentAndTheAppsOwnPlaceholdersAreLeftOut() throws Exception {
        DevicePhoneBook book = DevicePhoneBook.install();
        book.addContact("Anna", "Berg", null, "+1 555 010 1111");
        book.addContact("Voicemail", null, null, "*86");
        book.addContact("Taxi", null, null, "12345");
        book.addContact("Climbing @ Quatelin", null, null, "000000123");

        Utils2.loadContacts(Data.currentActivity);
        // Four contacts are added but three are expected, because the app's placeholder (a name
        // with "@ Quatelin" and number 000000123) is left out.
        assertTrue(settleUntil(() -> Data.contacts.size() == 3));

        List<String> names = new ArrayList<>();
        for (ContactInfo contact : Data.contacts) {
            names.add(contact.name);
        }
        assertTrue(names.toString(), names.contains("Anna Berg") && names.contains("Voicemail") && names.contains("Taxi"));
        // Only Anna's number counts: "*86" and "12345" stay as contacts but yield no number, and
        // "+1 555 010 1111" becomes 15550101111.
        assertEquals(1, Data.callLogs.size());
        assertEquals("15550101111", Data.callLogs.get(0).number);
    }

    @Test
    public void mexicanAndArgentineMobilesWithTheirCountryCodeGetTheMobileDigitAsAtHome() throws Exception {
        DevicePhoneBook book = DevicePhoneBook.install();
        book.addContact("Luis", null, null, "+52 1 55 1234 5678");
        book.addContact("Ana", null, null, "+54 9 11 5555 1234");

        Utils2.loadContacts(Data.currentActivity);
        assertTrue(settleUntil(() -> Data.callLogs.size() == 2));
        List<String> numbers = new ArrayList<>();
        for (PhoneNumber number : Data.callLogs) {
            numbers.add(number.number);
        }
        // The Mexican 1 is kept, giving 5215512345678, while the Argentine 9 is dropped, giving
        // 541155551234.
        assertTrue(numbers.toString(), numbers.contains("5215512345678") && numbers.contains("541155551234"));
    }

    @Test
    public void contactsGoToTheApiThreeHundredAtATime() throws Exception {
        // A registered API user's number and token, so that the upload is accepted.
        ApiUser user = ApiUser.register();
        IdentityPrefs.setPhone(user.number);
        IdentityPrefs.setPassword(user.token);
        ArrayList<PhoneNumber> contacts = new ArrayList<>();
        // Produces 301 numbers, 15550300000 through 15550300300, which is one more than a chunk.
        for (int i = 0; i < 301; i++) {
            String number = String.format("1555030%04d", i);
            contacts.add(new PhoneNumber(i, number, "1", true, "Roth", "+" + number, "Nr" + i, "", "mobile"));
        }

        Utils2.uploadContacts2(contacts);
        // The first call sends the first 300 numbers. The second call sends only the 301st, and
        // the cursor then reads 600.
        assertTrue(settleUntil(() -> Data.getContactsChunk() == 300));
        assertEquals(300, uploaded(user).length());
        Utils2.uploadContacts2(contacts);
        assertTrue(settleUntil(() -> Data.getContactsChunk() == 600));
        assertEquals(301, uploaded(user).length());
        assertEquals("Nr300", uploaded(user).getJSONObject("15550300300").getString("fn"));

        // A refused upload leaves the cursor, so the same slice goes again next time.
        Data.setContactsChunk(0);
        // A wrong password makes the API refuse the upload.
        IdentityPrefs.setPassword("not-the-token");
        Utils2.uploadContacts2(contacts);
        // Nothing can be polled here, so this idles for the full 2 s to let the refused request
        // finish.
        settleUntil(() -> false, 2000);
        assertEquals(0, Data.getContactsChunk());
    }

    private static JSONObject uploaded(ApiUser user) throws Exception {
        return ApiServer.user(user.number).getJSONObject("contacts");
    }
}
