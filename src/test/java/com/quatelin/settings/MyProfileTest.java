/*
 * Drives the profile screen end to end against the test servers. After registering and taking a
 * free number, it checks that both numbers are listed. It then switches to the own number and
 * waits for a new authenticated chat connection. Next it saves a new name and a gallery picture,
 * and confirms both through the API's contact details and the local prefs. Last, it mutes the
 * trial number and checks its database record and the row's icon.
 */
package com.quatelin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.xmpp.XmppClient;
import data.AppConfig;
import data.ChatDatabase;
import data.Data;
import data.IdentityPrefs;
import start.AppDriver;
import testing.DeviceGallery;
import testing.FreeNumber;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/**
 * My profile (MyProfileActivity), from the settings screen: the numbers the user holds, a switch
 * between them, a new name and picture for the own number (ClientUpdate, FileUpload), and muting
 * the other number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MyProfileTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        // Starts from no stored app data, so each run registers a new user.
        FreshApp.noStoredData();
    }

    @Test
    public void numbersSwitchNewNameAndPictureAndMute() throws Exception {
        // Puts one image in a gallery album named Camera, which the picker later taps by that
        // name.
        DeviceGallery.install().addImage("Camera", 400, 300, 0xff3366cc);
        AppDriver d = new AppDriver();
        String user = Users.registerThroughScreens(d, "Dana");
        String number = FreeNumber.getThroughScreens(d);
        d.tap("tvSettings");
        d.tap("tvMyProfile");
        // Before the switch, the profile shows the trial number as the one in use, and the own
        // number is listed in a row.
        assertTrue(d.texts().contains("tvProfileNumber: +" + number));
        assertTrue(d.texts().contains("tvNumber: +" + user));

        // Keeps the current connection, so the wait below can tell a reconnect apart from the old
        // connection, which is already authenticated.
        XMPPConnection before = XmppClient.connection;
        d.tap("+" + user);
        assertEquals(user, IdentityPrefs.getIdentity());
        assertTrue(d.texts().contains("tvProfileNumber: +" + user));
        // Waits up to ten seconds for a connection object other than the saved one, authenticated
        // with the own number as the user part of its address.
        assertTrue(d.settleUntil(() -> XmppClient.connection != before && XmppClient.connection.isAuthenticated()
                && XmppClient.connection.getUser().startsWith(user + "@"), 10000));

        // Edits the name, then picks the gallery image, confirms the selection and the crop, and
        // saves.
        d.tap("ivEdit");
        d.type("etName", "Dana Cole");
        d.tap("ivCam");
        d.tap("tvChooseGallery");
        d.tap("Camera");
        d.tap("image_view_image_select");
        d.tap("tvDone");
        d.tap("crop_button");
        d.tap("tvSave");
        // Polls the API until it reports that the number has a picture; hasPicture answers false
        // while a request fails, so the poll keeps going.
        assertTrue(d.settleUntil(() -> hasPicture(user), 5000));
        // The API returns the name URL-encoded, so it is decoded before comparing.
        assertEquals("Dana Cole", java.net.URLDecoder.decode(details(user).getString("name"), "UTF-8"));
        assertEquals("Dana Cole", IdentityPrefs.getName());
        // The saved picture is a local file whose path is kept in the prefs.
        assertTrue(new File(IdentityPrefs.getProfileUri()).exists());

        assertTrue(d.settleUntil(() -> d.find("Dana (Dana1)") != null, 5000)); // the saved toast closes
        d.longTap("Dana (Dana1)");
        d.tap("Mute number");
        // Muting is stored in the number's database record as 1.
        assertEquals(1, identity(number).mute);
        // The muted number's row shows the muted icon; the row lookup is shared with SecurityTest.
        assertEquals(View.VISIBLE, SecurityTest.row(number).findViewById(com.quatelin.R.id.ivMuted).getVisibility());
    }

    /** What the API tells others about the user's number (ContactDetails). */
    private static JSONObject details(String user) throws Exception {
        // Asks for the contact details of the own number, using the own number and password as the
        // caller's credentials.
        URL url = new URL(AppConfig.apiBaseUrl + "ContactDetails?user=" + user + "&token=" + IdentityPrefs.getPassword()
                + "&os=android&contacts=" + user);
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            // The \A delimiter makes the whole response one token; the number's entry is taken
            // from its contacts object.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("contacts").getJSONObject(user);
        }
    }

    private static boolean hasPicture(String user) {
        try {
            // Any failure, such as an unreachable API or a missing entry, counts as no picture
            // yet.
            return details(user).getBoolean("isImage");
        } catch (Exception e) {
            return false;
        }
    }

    private static data.NumberRecord identity(String number) {
        // Opens the database for the one lookup and closes it in finally, even when the lookup
        // throws.
        ChatDatabase.getInstance(Data.appContext).openDatabase();
        try {
            return ChatDatabase.getInstance(Data.appContext).getIdentityByNumber(number);
        } finally {
            ChatDatabase.getInstance(Data.appContext).closeDatabase();
        }
    }
}
