package com.quatelin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import android.app.Notification;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatelin.main.MainActivity;
import com.quatelin.settings.SecurityTest;

import data.ChatDatabase;
import data.IdentityPrefs;
import signal.SignalServer;
import start.AppDriver;
import testing.ApiUser;
import testing.ChatPeer;
import testing.FreeNumber;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/**
 * A message pushed to the device (services.MyGcmListenerService): its notification's Reply action
 * (ActivityReply), and for a locked number the unlock notification (ActivityEnterPassword).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityReplyTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
    }

    /** Pushes a peer's text for the number to the app user's device, as the chat's server does; returns its notification. */
    private static Notification push(AppDriver driver, String number, String from, String text) throws Exception {
        // The payload names the number the message came for (identity) and the sender's number and
        // display name. A msgId from nanoTime gives each push its own id, and isConf false makes
        // it one-to-one.
        JSONObject message = new JSONObject().put("identity", number).put("callerNumber", from).put("callerName", "Ann")
                .put("msgId", "m" + System.nanoTime()).put("msgTxt", text).put("msgType", "TEXT").put("isConf", "false");
        assertTrue(SignalServer.push(IdentityPrefs.getPhone(), message));
        // Waits up to 5 s until any notification is shown, then takes the first one listed as this
        // push's.
        assertTrue(driver.settleUntil(() -> !driver.notifications().isEmpty(), 5000));
        return driver.notifications().get(0);
    }

    @Test
    public void replyToAPushedMessageAndUnlockTheNumberItCameFor() throws Exception {
        AppDriver driver = new AppDriver();
        Users.registerThroughScreens(driver, "Dana");
        String number = FreeNumber.getThroughScreens(driver);
        ChatPeer peer = ChatPeer.register("1" + Users.randomNumber()).login();

        Notification notification = push(driver, number, peer.number, "are you free?");
        // The notification text is the sender's name, a colon and the message.
        assertEquals("Ann: are you free?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        driver.tapNotification("Reply");
        assertEquals(ActivityReply.class, driver.top().getClass());
        assertTrue(driver.texts().contains("tvMessage: are you free?"));
        driver.type("etReplyText", "yes, call me");
        driver.tap("ivSend");
        // The reply must reach the peer as a one-to-one chat message within 10 s.
        assertNotNull(peer.message(Message.Type.chat, "yes, call me", 10000));

        // with the main screen open, "Open the chat" on the quick-reply screen opens the chat with the sender
        while (!(driver.top() instanceof MainActivity)) {
            driver.back();
        }
        push(driver, number, peer.number, "where?");
        driver.tapNotification("Reply");
        driver.tap("tvView");
        assertTrue(driver.settleUntil(() -> driver.top() instanceof ChatActivity, 5000));
        // The opened chat is with the sender: its toJid extra is the peer's number.
        assertEquals(peer.number, driver.top().getIntent().getStringExtra("toJid"));

        // the number is locked with a password, as the numbers panel locks it
        while (!(driver.top() instanceof MainActivity)) {
            driver.back();
        }
        // Locking takes an app password plus a lock flag of 1 on the number's identity row,
        // written between openDatabase and closeDatabase.
        IdentityPrefs.setUserPassword("2468");
        ContentValues lock = new ContentValues();
        lock.put("lock", 1);
        ChatDatabase.getInstance(driver.app).openDatabase();
        ChatDatabase.getInstance(driver.app).updateIdentity(number, lock);
        ChatDatabase.getInstance(driver.app).closeDatabase();
        notification = push(driver, number, peer.number, "still there?");
        // A locked number's notification has no actions, not even Reply, and shows the unlock text
        // instead of the message.
        assertNull(notification.actions);
        assertEquals(driver.app.getString(com.quatelin.R.string.notification_unlock_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Passing null taps the notification itself rather than one of its actions.
        driver.tapNotification(null);
        assertEquals(ActivityEnterPassword.class, driver.top().getClass());
        SecurityTest.enterDigits(driver, "1111");
        // A wrong password keeps the password screen open and shows the wrong-password text as its
        // title.
        assertEquals(ActivityEnterPassword.class, driver.top().getClass());
        assertTrue(driver.texts().contains("tvTitle: " + driver.app.getString(com.quatelin.R.string.toast_wrong_password)));
        SecurityTest.enterDigits(driver, "2468");
        assertTrue(driver.settleUntil(() -> driver.top() instanceof MainActivity, 5000));
    }

    /**
     * A reply to a group's pushed message goes to the group; a one-to-one reply opened after it
     * shows the sender's picture and goes to the sender alone.
     */
    @Test
    public void aOneToOneReplyAfterAGroupReplyIsOneToOne() throws Exception {
        AppDriver driver = new AppDriver();
        String me = ChatPeer.appUser(driver);
        // A 64 by 64 red PNG becomes Ann's profile picture through the API registration.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        ChatPeer ann = ChatPeer.register(ApiUser.register().picture(png.toByteArray()).number).login();
        String group = ann.createGroup("Ann's team");
        ann.invite(group, "Ann's team", me);
        // Allows up to 30 s for the group's name to appear on screen after the invitation.
        assertTrue(driver.settleUntil(() -> driver.find("Ann's team") != null, 30000));

        // The group push carries isConf true with the group's jid and name, and its identity is
        // the user's own.
        JSONObject message = new JSONObject().put("identity", IdentityPrefs.getIdentity()).put("callerNumber", ann.number)
                .put("callerName", "Ann").put("msgId", "m" + System.nanoTime()).put("msgTxt", "lunch?").put("msgType", "TEXT")
                .put("isConf", "true").put("jid", group).put("groupName", "Ann's team");
        assertTrue(SignalServer.push(IdentityPrefs.getPhone(), message));
        assertTrue(driver.settleUntil(() -> !driver.notifications().isEmpty(), 5000));
        driver.tapNotification("Reply");
        driver.type("etReplyText", "at noon");
        driver.tap("ivSend");
        // The group reply must reach Ann as a groupchat message.
        assertNotNull(ann.message(Message.Type.groupchat, "at noon", 10000));

        while (!(driver.top() instanceof MainActivity)) {
            driver.back();
        }
        push(driver, IdentityPrefs.getIdentity(), ann.number, "and you?");
        driver.tapNotification("Reply");
        // Polls for up to 10 s, since the picture is loaded after the screen opens; the 64 px
        // upload is expected back as a bitmap 100 px wide.
        assertTrue("the sender's picture (100 px, as loaded)", driver.settleUntil(() -> {
            Drawable shown = ((ImageView) driver.find("ivProfile")).getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 100;
        }, 10000));
        driver.type("etReplyText", "me too");
        driver.tap("ivSend");
        // Sent to Ann alone as a chat message, not to the group replied to just before.
        assertNotNull(ann.message(Message.Type.chat, "me too", 10000));
    }
}
