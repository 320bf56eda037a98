package com.quatelin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatelin.main.MainActivity;

import data.IdentityPrefs;
import start.AppDriver;
import testing.ChatPeer;
import testing.FreshApp;
import testing.Servers;
import testing.Users;
import utils.Utils2;

/**
 * A message notification's Reply action (ActivityReply) and the unlock notification of a locked
 * identity (ActivityEnterPassword). Nothing in the app posts these two with their extras (they come
 * with a push message, which the app has no receiver for), so the test posts them through the app's
 * own notifier with the extras their screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityReplyTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
    }

    private static Notification posted(AppDriver driver, long millis) {
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        driver.settleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), millis);
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void replyFromTheNotificationAndUnlockTheIdentity() throws Exception {
        AppDriver driver = new AppDriver();
        String me = ChatPeer.appUser(driver);
        ChatPeer peer = ChatPeer.register("1" + Users.randomNumber()).login();
        String id = peer.sendText(me, "are you free?");
        assertTrue(driver.settleUntil(() -> driver.find("are you free?") != null, 10000));
        ((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        Bundle message = new Bundle();
        message.putString("identity", me);
        message.putString("callerNumber", peer.number);
        message.putString("callerName", "Ann");
        message.putString("msgId", id);
        message.putString("msgTxt", "are you free?");
        message.putString("isConf", "false");
        message.putString("msgType", "TEXT");
        Utils2.sendCallNotification(driver.app, message, "Ann: are you free?", "Quatelin", 0);
        Notification notification = posted(driver, 5000);
        assertNotNull(notification);
        notification.actions[0].actionIntent.send();
        driver.settle(1000);
        assertEquals(ActivityReply.class, driver.top().getClass());
        assertTrue(driver.texts().contains("are you free?"));
        driver.type("etReplyText", "yes, call me");
        driver.tap("ivSend");
        assertNotNull(peer.message(Message.Type.chat, "yes, call me", 10000));

        // the identity is locked with a password; its unlock notification asks for it
        while (!(driver.top() instanceof MainActivity)) {
            driver.back();
        }
        IdentityPrefs.setUserPassword("2468");
        Bundle unlock = new Bundle();
        unlock.putString("identity", me);
        unlock.putString("type", "MESSAGE");
        Utils2.sendUnlockNotification(driver.app, unlock, "Unlock your number", "Quatelin");
        notification = posted(driver, 5000);
        notification.contentIntent.send();
        driver.settle(1000);
        assertEquals(ActivityEnterPassword.class, driver.top().getClass());
        driver.type("etDig1", "1");
        driver.type("etDig2", "1");
        driver.type("etDig3", "1");
        driver.type("etDig4", "1");
        driver.tap("tvNotNow");
        assertEquals(ActivityEnterPassword.class, driver.top().getClass());
        assertTrue(driver.texts().contains("tvTitle: " + driver.app.getString(com.quatelin.R.string.toast_wrong_password)));
        driver.type("etDig1", "2");
        driver.type("etDig2", "4");
        driver.type("etDig3", "6");
        driver.type("etDig4", "8");
        driver.tap("tvNotNow");
        assertTrue(driver.settleUntil(() -> driver.top() instanceof MainActivity, 5000));
    }
}
