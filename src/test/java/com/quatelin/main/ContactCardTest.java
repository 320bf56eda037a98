/*
 * Builds a contact, Anna, who exists in the API with a red picture and in the phone book with an
 * e-mail, then registers the app user through the screens. It writes a group that includes her
 * straight into ChatDatabase and opens her card from the contacts list. The test checks the card's
 * texts and her stored picture, then saves two edits and reads them back: a country change from
 * the app's database and a rename from the phone book.
 */
package com.quatelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quatelin.call.CountryChangeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import data.ChatDatabase;
import data.ChatRecord;
import data.ContactInfo;
import data.GroupMember;
import data.IdentityPrefs;
import start.AppDriver;
import testing.ApiUser;
import testing.DevicePhoneBook;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/** A contact's card: numbers, e-mail, shared groups, the picture from the API; edits are kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactCardTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noStoredData();
    }

    @Test
    public void cardShowsTheContactAndKeepsEdits() throws Exception {
        // A 64 by 64 red PNG is given to the API user as Anna's picture.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        ApiUser anna = ApiUser.register().name("Anna").picture(png.toByteArray());
        DevicePhoneBook book = DevicePhoneBook.install();
        // The phone book id is kept so the rename can be read back at the end.
        long id = book.addContact("Anna", "Berg", "anna@mail.example", "+" + anna.number);
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        // Registration can leave other screens on top, so back is pressed until MainActivity
        // shows.
        while (!(d.top() instanceof MainActivity)) {
            d.back();
        }
        // A group of the user's that Anna is in, as the chat keeps it.
        ChatDatabase db = ChatDatabase.getInstance(d.top());
        // The database is opened around the two writes and closed after them, as every later read
        // here also does.
        db.openDatabase();
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        // The room id matches the GroupMember below, so the card lists "Climbing" among Anna's
        // groups; the seconds-since-epoch string fills both time fields.
        ChatDatabase.addChat(new ChatRecord("g1@muc.chat.talkline.example", "Climbing", "", "", IdentityPrefs.getIdentity(), "muc",
                now, now, "", "", "false", "false", "false", "true", ""));
        db.addMember(new GroupMember("g1@muc.chat.talkline.example", anna.number));
        db.closeDatabase();

        d.tap("Phone");
        d.tap("ivContacts");
        d.tap("Anna Berg");
        assertTrue(d.top() instanceof ContactInfoActivity);
        String card = d.texts();
        // The texts come as "viewId: text" lines; the whole card is passed as the failure message.
        assertTrue(card, card.contains("etName: Anna Berg") && card.contains("etNumber: " + anna.number)
                && card.contains("tvEmail: anna@mail.example") && card.contains("tvName: Climbing"));
        // The picture came from the API: it is kept for the contact and replaces the initials.
        db.openDatabase();
        ContactInfo stored = db.getContactByPhone(anna.number);
        db.closeDatabase();
        // The picture is stored under a file named after Anna's number with ".jpeg", and the file
        // must exist; the initials view is then expected to be empty.
        assertTrue(stored.imagePath, stored.imagePath.endsWith(anna.number + ".jpeg") && new File(stored.imagePath).exists());
        assertEquals("", ContactInfoActivity.tempNameView.getText().toString());

        // Edit: the number moved to Germany in the country list, kept in the app's contacts.
        d.tap("ivEdit");
        d.tap("ivFlag");
        assertTrue(d.top() instanceof CountryChangeActivity);
        d.type("inputSearch", "Germany");
        d.tap("country_name");
        // The expected number swaps the first digit for 49; for example, "15551234567" becomes
        // "495551234567".
        String german = "49" + anna.number.substring(1);
        assertTrue(d.texts().contains("etNumber: " + german));
        d.tap("ivEdit");
        // The contact is still looked up by its old number, and its first mobile number must turn
        // German within five seconds.
        assertTrue(d.settleUntil(() -> {
            db.openDatabase();
            ContactInfo saved = db.getContactByPhone(anna.number);
            db.closeDatabase();
            return saved.mobileNumbers.get(0).number.equals(german);
        }, 5000));

        // Edit: a new name, written to the phone's contacts.
        d.tap("ivEdit");
        d.type("etName", "Anna Maria");
        d.tap("ivEdit");
        // The rename has to reach the phone book, which is polled through the id kept earlier.
        assertTrue(d.settleUntil(() -> "Anna Maria".equals(book.name(id)), 5000));
    }
}
