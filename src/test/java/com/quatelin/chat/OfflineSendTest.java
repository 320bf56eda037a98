/*
 * Checks that a text sent while the chat link is cut stays at status "-1" in the chat screen's
 * list and never reaches the peer, then reaches him once the link is restored and moves to status
 * "3". One ChatLink is held for the whole class, and each test first starts the servers and resets
 * the app.
 */
package com.quatelin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.ChatMessage;
import start.AppDriver;
import testing.ChatLink;
import testing.ChatPeer;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/** A text sent while the chat server cannot be reached stays unsent and goes out after the reconnect. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSendTest {

    private static ChatLink link;

    @BeforeClass
    public static void network() throws Exception {
        link = ChatLink.use();
    }

    @AfterClass
    public static void restoreNetwork() throws Exception {
        link.close();
    }

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
    }

    /**
     * Searches a copy of the chat screen's in-memory list rather than the database, and returns
     * null when no message has the id.
     */
    private static String status(String messageId) {
        for (ChatMessage m : new java.util.ArrayList<>(ChatActivity.messages)) {
            if (m.messageId.equals(messageId)) {
                return m.status;
            }
        }
        return null;
    }

    @Test
    public void messageSentOfflineStaysUnsentAndGoesOutAfterReconnect() throws Exception {
        AppDriver driver = new AppDriver();
        String me = ChatPeer.appUser(driver);
        ChatPeer peer = ChatPeer.register("1" + Users.randomNumber()).login();
        peer.sendText(me, "ping");
        assertTrue(driver.settleUntil(() -> driver.find("ping") != null, 10000));
        driver.tap("ping");

        link.cut();
        driver.type("etText", "sent offline");
        driver.tap("ivSend");
        // The new text is taken to be the last entry of the list right after the send tap.
        String id = ChatActivity.messages.get(ChatActivity.messages.size() - 1).messageId;
        // Three seconds give the send attempt time to run before the unsent status is checked; the
        // 100 ms wait below only confirms that nothing reached the peer.
        driver.settle(3000);
        assertEquals("-1", status(id));
        assertNull(peer.message(Message.Type.chat, "sent offline", 100));

        // Once the link is restored, the peer must receive the text within 15 seconds, and its
        // status must then reach "3".
        link.restore();
        assertNotNull(peer.message(Message.Type.chat, "sent offline", 15000));
        assertTrue(driver.settleUntil(() -> "3".equals(status(id)), 5000));
    }
}
