/*
 * Exercises the settings screen, reached through settings(), which registers Dana, calls
 * FreeNumber.skip and taps tvSettings. One test toggles the notification, call-type and share rows
 * and checks the stored preferences, the external intents and the loaded web pages. Another test
 * unlocks the debug rows with the keypad code and uses them to send the log, delete the app's
 * files and change the chat server twice. The third test deletes groups, then chats, then the
 * account. The @After method ends the reconnect thread that the server change can leave running.
 */
package com.quatelin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import com.quatelin.registration.WelcomeActivity;

import app.xmpp.XmppClient;
import data.ChatDatabase;
import data.ChatMessage;
import data.ChatRecord;
import data.ConnectionPrefs;
import data.Data;
import data.IdentityPrefs;
import data.SettingsPrefs;
import start.AppDriver;
import testing.FreeNumber;
import testing.Servers;
import testing.Users;
import utils.views.WebActivity;

/**
 * The settings screen (AppSettingsActivity) and the small screens it opens, its debug rows (shown
 * by the keypad's hidden code), and its deletions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    /**
     * The app retries a chat server it cannot reach every 5 seconds for as long as it runs (the
     * general settings' company hosts are not reachable here); the test ends that retry so that
     * later tests in this JVM can connect.
     */
    @After
    @SuppressWarnings("deprecation")
    public void endUnreachableReconnect() {
        // Stops the thread only while it is alive and the current connection's host carries the
        // suffix that the general-settings step in this class selects; otherwise the thread is
        // left running.
        if (Data.pingThread != null && Data.pingThread.isAlive() && XmppClient.connection != null
                && XmppClient.connection.getHost().endsWith("acme.example")) {
            Data.pingThread.stop();
        }
    }

    /**
     * Shared setup: a registered user on AppSettingsActivity, with the driver returned so that the
     * caller keeps working on the same app instance.
     */
    static AppDriver settings() throws Exception {
        AppDriver d = new AppDriver();
        Users.registerThroughScreens(d, "Dana");
        FreeNumber.skip(d);
        d.tap("tvSettings");
        assertTrue(d.top() instanceof AppSettingsActivity);
        return d;
    }

    @Test
    public void notificationsCallTypeSharePermissionsAndWebPages() throws Exception {
        AppDriver d = settings();
        d.tap("tvNotifications");
        // Each tap flips one toggle; from the starting values this leaves sounds and vibrate off
        // and peeking on, as asserted below.
        d.tap("ivTogSounds");
        d.tap("ivTogVibrate");
        d.tap("ivTogPeeking");
        assertFalse(SettingsPrefs.isSoundsEnabled(d.app));
        assertFalse(SettingsPrefs.isVibrateEnabled(d.app));
        assertTrue(SettingsPrefs.isPeekingEnabled(d.app));
        d.tap("tvTone");
        // The last entry of d.external() is the most recent intent sent outside the app; the
        // picker is answered with a media URI, which the app must store as the notification sound.
        assertTrue(d.external().get(d.external().size() - 1).contains(RingtoneManager.ACTION_RINGTONE_PICKER));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        d.answer(RingtoneManager.ACTION_RINGTONE_PICKER, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Data.getNotificationSoundUri());
        d.back();

        d.tap("tvCallType");
        // VoIP starts enabled, so one tap turns it off.
        assertTrue(SettingsPrefs.isVoipEnabled(d.app));
        d.tap("ivTogVoip");
        assertFalse(SettingsPrefs.isVoipEnabled(d.app));
        d.back();

        d.tap("tvShareApp");
        d.tap("ivShareApp");
        assertTrue(d.external().get(d.external().size() - 1).contains(Intent.ACTION_CHOOSER));
        d.back();

        d.tap("tvPermissions");
        assertTrue(d.texts().contains("Contacts: to find your friends."));
        d.back();

        // Each pair maps a settings row to the path that its WebActivity must load under the
        // site's base URL.
        String[][] pages = {{"tvHelpAndSupport", "help"}, {"tvTermsOfUse", "eula"}, {"tvPrivacy", "privacy"}, {"tvFAQ", "faq"}};
        for (String[] page : pages) {
            d.tap(page[0]);
            assertTrue(d.top() instanceof WebActivity);
            WebView web = d.top().findViewById(com.quatelin.R.id.wvWeb);
            assertEquals("http://www.site.example/" + page[1], shadowOf(web).getLastLoadedUrl());
            d.back();
        }
        assertTrue(d.top() instanceof AppSettingsActivity);
    }

    @Test
    public void hiddenCodeShowsDebugRowsThatSendTheLogClearDataAndChangeTheChatServer() throws Exception {
        ShadowSettings.setCanDrawOverlays(true); // the call key asks for this first
        AppDriver d = settings();
        // The connection row stays hidden until the keypad code below has been dialled.
        assertFalse(d.find("tvConnection").isShown());
        d.back();
        d.tap("Phone");
        d.tap("ivKeypad");
        // Dialled with the call key, this code unlocks the debug rows; the settings screen then
        // shows the version text checked below.
        d.type("etPhone", "*#33284638224#*");
        d.tap("ivCall");
        d.tap("tvSettings");
        assertTrue(d.texts().contains("tvAppVersion: beta version 1.5.0.0"));

        d.tap("tvSendLog");
        String mail = d.external().get(d.external().size() - 1);
        assertTrue(mail, mail.contains(Intent.ACTION_CHOOSER));

        // the app's files (here the generated picture of the user's initials)
        File data = new File(Environment.getExternalStorageDirectory(), ".QuatelinData");
        // Lists the app's .jpeg files before clearing, so each one can be checked as deleted
        // afterwards; at least one must exist for that check to mean anything.
        File[] pictures = data.listFiles((dir, name) -> name.endsWith(".jpeg"));
        assertTrue(pictures.length > 0);
        d.tap("tvClearData");
        d.tap("Delete");
        assertTrue(d.lastDialog().contains("Quatelin data deleted"));
        for (File picture : pictures) {
            assertFalse(picture.exists());
        }

        // the XMPP settings, behind the code 3210
        d.tap("tvConnection");
        // A wrong code returns to the settings screen, while 3210 opens XmppSettingsActivity.
        SecurityTest.enterDigits(d, "1111");
        assertTrue(d.top() instanceof AppSettingsActivity);
        d.tap("tvConnection");
        SecurityTest.enterDigits(d, "3210");
        assertTrue(d.top() instanceof XmppSettingsActivity);
        assertTrue(d.texts().contains("etHost: 127.0.0.1"));
        // Keeps the old config and connection so that the asserts can tell a new XmppClient was
        // built and a new authenticated connection replaced the old one.
        XmppClient before = Data.connectionConfig;
        org.jivesoftware.smack.XMPPConnection connected = XmppClient.connection;
        d.type("etMucHost", "rooms.chat.talkline.example");
        d.tap("btnReconnect");
        assertNotSame(before, Data.connectionConfig);
        assertEquals("rooms.chat.talkline.example", ConnectionPrefs.getConnMucHost(d.app));
        assertTrue(d.settleUntil(() -> XmppClient.connection != connected && XmppClient.connection.isAuthenticated(), 20000));
        d.back();

        // general settings: the build type picks the company's chat host and reconnects to it
        d.tap("tvGeneral");
        View spinner = d.find("BuildTypeSpinner");
        // A touch down and then a cancel reach the spinner before setSelection(1); the selection
        // must then set build type 1, store its chat host and build a new connection config.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        before = Data.connectionConfig;
        ((android.widget.Spinner) spinner).setSelection(1);
        d.settle(300);
        assertEquals(1, Data.getBuildType());
        assertEquals("chat-stg.acme.example", ConnectionPrefs.getConnHost(d.app));
        assertNotSame(before, Data.connectionConfig);
        assertTrue(d.settleUntil(() -> XmppClient.connection != null && "chat-stg.acme.example".equals(XmppClient.connection.getHost()), 5000));
    }

    @Test
    public void deleteGroupsThenChatsThenTheAccount() throws Exception {
        AppDriver d = settings();
        String me = IdentityPrefs.getIdentity();
        ChatDatabase db = ChatDatabase.getInstance(d.app);
        db.openDatabase();
        // Seeds one "chat" and one "muc" chat, the group with a message, so that each deletion
        // step can be told apart by the chat types left.
        ChatDatabase.addChat(new ChatRecord("15550001111:" + me, "Anna", "", "", me, "chat", "1", "1", "", "", "", "", "", "", ""));
        ChatDatabase.addChat(new ChatRecord("g1@muc.chat.talkline.example", "Team", "", "", me, "muc", "1", "2", "", "", "", "", "", "", ""));
        ChatDatabase.addMessage(new ChatMessage("m1", "g1@muc.chat.talkline.example", "15550001111", "Anna", "hi team", "1", "0", "1", "0", "1", 0, "", "", 0));
        db.closeDatabase();

        d.tap("tvDeleteAllGroups");
        d.tap("Delete");
        assertTrue(d.lastDialog().contains("All groups deleted"));
        // Deleting groups leaves only the one-to-one chat and also removes the group's messages.
        assertEquals("[chat]", types());
        db.openDatabase();
        assertEquals(0, ChatDatabase.getAllChatMessages("g1@muc.chat.talkline.example").size());
        db.closeDatabase();

        d.tap("tvDeleteAllChats");
        d.tap("Delete");
        assertTrue(d.lastDialog().contains("All chats deleted"));
        assertEquals("[]", types());

        d.tap("tvDeleteAccount");
        d.tap("Delete");
        // Deleting the account returns to the welcome screen, marks the next start as a first
        // entry and empties the stored password.
        assertTrue(d.settleUntil(() -> d.top() instanceof WelcomeActivity, 5000));
        assertTrue(Data.isFirstEnter());
        assertEquals("", IdentityPrefs.getPassword());
    }

    /** The types of the user's chats in the database. */
    private static String types() {
        // Joins the own chats' types with commas between the database open and close, for example
        // "[chat,muc]", or "[]" when none remain.
        ChatDatabase.getInstance(Data.appContext).openDatabase();
        StringBuilder types = new StringBuilder();
        for (ChatRecord chat : ChatDatabase.getOwnChats()) {
            types.append(types.length() == 0 ? "" : ",").append(chat.type);
        }
        ChatDatabase.getInstance(Data.appContext).closeDatabase();
        return "[" + types + "]";
    }
}
