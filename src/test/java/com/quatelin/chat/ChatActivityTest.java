package com.quatelin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.quatelin.preview.ImagePreviewActivity;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import data.ChatDatabase;
import data.ChatMessage;
import data.Data;
import start.AppDriver;
import testing.CameraApp;
import testing.ChatPeer;
import testing.DeviceGallery;
import testing.FreshApp;
import testing.Servers;
import testing.Users;
import utils.TextCodec;
import utils.TimeUtils;

/** One-to-one chats between the app's user and a peer (testing.ChatPeer) over the chat server. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
    }

    /**
     * The message's status as the app stored it: the chat screen loads its messages on a thread
     * each time, and a load begun before the server's receipt may finish after the one it starts.
     */
    private static String status(String messageId) {
        ChatDatabase.getInstance(null).openDatabase();
        try {
            for (ChatMessage m : ChatDatabase.getAllChatMessages(ChatActivity.chatJid)) {
                if (m.messageId.equals(messageId)) {
                    return m.status;
                }
            }
            return null;
        } finally {
            ChatDatabase.getInstance(null).closeDatabase();
        }
    }

    /** Texts both ways with their delivery and read states, an encrypted text, typing, and a text to an offline peer. */
    @Test
    public void textsTypingReceiptsAndOfflineDelivery() throws Exception {
        AppDriver driver = new AppDriver();
        String me = ChatPeer.appUser(driver);
        ChatPeer peer = ChatPeer.register("1" + Users.randomNumber()).login();

        // the peer's text reaches the chat list; the app answers delivered, then read once opened
        String first = peer.sendText(me, "hello app");
        assertTrue(driver.settleUntil(() -> driver.find("hello app") != null, 10000));
        assertNotNull("delivered", peer.message(Message.Type.chat, "<body>" + first + "</body><properties xmlns=\"jabber:client\"><bodyType>receive", 10000));
        driver.tap("hello app");
        assertEquals(ChatActivity.class, driver.top().getClass());
        assertNotNull("read", peer.message(Message.Type.chat, "<body>" + first + "</body><properties xmlns=\"jabber:client\"><bodyType>read", 10000));

        // typing, then a text: on the server (3), delivered (2), read (1) as the peer's receipts come

        driver.type("etText", "hi peer");
        assertNotNull("typing", peer.message(Message.Type.chat, "composing", 5000));
        driver.tap("ivSend");
        Message sent = peer.message(Message.Type.chat, "hi peer", 5000);
        assertNotNull(sent);
        String id = sent.getPacketID();
        assertTrue(driver.settleUntil(() -> "3".equals(status(id)), 5000));
        peer.sendReceipt("receive", me, id);
        assertTrue(driver.settleUntil(() -> "2".equals(status(id)), 5000));
        peer.sendReceipt("read", me, id);
        assertTrue(driver.settleUntil(() -> "1".equals(status(id)), 5000));

        // a text of encryption version 1.0 shows as its plain text
        peer.sendText(me, TextCodec.encrypt(peer.number, "sealed hello"), "1.0");
        assertTrue(driver.settleUntil(() -> driver.find("sealed hello") != null, 10000));

        // the peer types, and stops; then a text to the peer while he is offline reaches him at his next login
        peer.sendChatState(me, ChatState.composing);
        assertTrue(driver.settleUntil(() -> driver.texts().contains("tvMembers: is typing"), 5000));
        peer.sendChatState(me, ChatState.paused);
        assertTrue(driver.settleUntil(() -> !driver.texts().contains("tvMembers: is typing"), 5000));

        peer.logout();
        driver.type("etText", "while you were away");
        driver.tap("ivSend");
        peer.login();
        assertNotNull(peer.message(Message.Type.chat, "while you were away", 10000));
    }

    /** The header shows "Online" or the time the peer was last seen, from jabber:iq:last and his fg/bg pushes. */
    @Test
    public void headerShowsLastSeenAndPresence() throws Exception {
        AppDriver driver = new AppDriver();
        String me = ChatPeer.appUser(driver);
        ChatPeer peer = ChatPeer.register("1" + Users.randomNumber()).login();
        peer.setLastSeen("fg");
        peer.sendText(me, "are you there");
        assertTrue(driver.settleUntil(() -> driver.find("are you there") != null, 10000));
        driver.tap("are you there");
        assertTrue(driver.settleUntil(() -> driver.texts().contains("tvMembers: Online"), 5000));

        peer.setLastSeen("bg");
        String now = TimeUtils.formatDateTime(System.currentTimeMillis());
        assertTrue(driver.settleUntil(() -> driver.texts().contains("tvMembers: " + now), 5000));
        peer.setLastSeen("fg");
        assertTrue(driver.settleUntil(() -> driver.texts().contains("tvMembers: Online"), 5000));
        peer.logout();
        assertTrue(driver.settleUntil(() -> driver.texts().contains("tvMembers: " + now), 5000));
    }

    /**
     * An image shared both ways (upload to the API stand-in, file message, preview downloaded, opened
     * in ImagePreviewActivity) and a text forwarded (ForwardActivity).
     */
    @Test
    public void shareAnImageBothWaysAndForwardAText() throws Exception {
        // The phone's shared storage (/storage/emulated/0), where the app keeps its pictures.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("phone").resolve("storage/emulated/0"));
        AppDriver driver = new AppDriver();
        DeviceGallery.install();
        String me = ChatPeer.appUser(driver);
        ChatPeer peer = ChatPeer.register("1" + Users.randomNumber()).login();
        peer.sendText(me, "look at this");
        assertTrue(driver.settleUntil(() -> driver.find("look at this") != null, 10000));
        driver.tap("look at this");

        // the app's user takes a photo and shares it; the peer gets the file message and its preview
        driver.tap("ivCamera");
        driver.tap("tvTakePhoto");
        CameraApp.takePicture(driver, Data.notificationUri, 0xffcc3300);
        Message file = peer.message(Message.Type.chat, "<bodyType>file</bodyType>", 10000);
        assertNotNull(file);
        String fileId = file.toXML().replaceAll(".*<fileId>([^<]*)</fileId>.*", "$1");
        byte[] shared = peer.download("share", fileId, false);
        Bitmap taken = BitmapFactory.decodeByteArray(shared, 0, shared.length);
        int pixel = taken.getPixel(taken.getWidth() / 2, taken.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0xcc) < 16 && Math.abs(Color.green(pixel) - 0x33) < 16 && Color.blue(pixel) < 16);
        assertNotNull(peer.download("share", fileId, true));

        // the peer shares one back; the app shows it and opens it
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff00aa55);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String back = peer.shareImage(me, jpeg.toByteArray());
        assertTrue(driver.settleUntil(() -> theirImage(back) != null, 10000));
        row(driver, theirImage(back)).findViewById(com.quatelin.R.id.ivPreview).performClick();
        assertTrue(driver.settleUntil(() -> driver.top() instanceof ImagePreviewActivity, 10000));
        driver.back();

        // forward the peer's text: select it, forward, pick the chat
        View text = row(driver, message("look at this"));
        ListView list = (ListView) driver.find("lvChat");
        list.getOnItemLongClickListener().onItemLongClick(list, text, list.getPositionForView(text), 0);
        driver.tap("ivForward");
        assertEquals(ForwardActivity.class, driver.top().getClass());
        driver.tap(peer.number);
        driver.tap("Yes");
        assertNotNull(peer.message(Message.Type.chat, "look at this", 10000));
    }

    private static ChatMessage message(String text) {
        for (ChatMessage m : new ArrayList<>(ChatActivity.messages)) {
            if (text.equals(m.text)) {
                return m;
            }
        }
        return null;
    }

    /** The row of the chat screen's list that shows the message. */
    private static View row(AppDriver driver, ChatMessage message) {
        ListView list = (ListView) driver.find("lvChat");
        int position = ChatActivity.messages.indexOf(message);
        list.setSelection(position);
        driver.settle(200);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static ChatMessage theirImage(String fileId) {
        for (ChatMessage m : new ArrayList<>(ChatActivity.messages)) {
            if (m.type == 1 && fileId.equals(m.fileId)) {
                return m;
            }
        }
        return null;
    }
}
