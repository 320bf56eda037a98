package app.xmpp.listeners;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.ui.observer.UiChangesObserver;

import java.io.StringReader;
import java.util.Arrays;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One-to-one messages as XmppClient sends them, read back from the wire by ChatListener: the
 * arguments it raises are laid out as UiChangesObserver's handlers read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatListenerTest {

    /** The sent message's XML, as the peer's Smack reads it (the server adds the full sender). */
    private static Message received(Message sent) throws Exception {
        sent.setFrom("111@chat.test/Smack");
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(sent.toXML().replaceFirst("<message ", "<message xmlns=\"jabber:client\" ")));
        parser.next();
        return (Message) PacketParserUtils.parseMessage(parser);
    }

    private static Object[] raised(Message sent) throws Exception {
        UiChangesObserver.pendingArgs = null;
        new ChatListener(null).processPacket(received(sent));
        return UiChangesObserver.pendingArgs == null ? null : UiChangesObserver.pendingArgs.toArray();
    }

    /** chatMessage handler: 0 sender (bare, the domain is stripped), 1 body, 2 id, 3 encVer, 4 time. */
    @Test
    public void textBecomesChatMessage() throws Exception {
        Message m = new Message("222@chat.test", Message.Type.chat);
        m.setPacketID("m1");
        m.setBody("hello");
        DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
        ext.setValue("bodyType", "text");
        ext.setValue("encVer", "0");
        m.addExtension(ext);
        Object[] args = raised(m);
        assertEquals(Arrays.asList("111@chat.test", "hello", "m1", "0"), Arrays.asList(args).subList(0, 4));
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong((String) args[4]), 5);
    }

    /**
     * chatShareFile handler: 0 bare sender, 1 fileId, 2 cType, 3 caption, 5 full sender, 6 type,
     * 7 id. The empty name arrives as "" (an empty element parses as no value).
     */
    @Test
    public void fileBecomesChatShareFile() throws Exception {
        Message m = new Message("222@chat.test", Message.Type.chat);
        m.setPacketID("m2");
        m.setBody("image");
        DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
        ext.setValue("bodyType", "file");
        m.addExtension(ext);
        DefaultPacketExtension fileTag = new DefaultPacketExtension("file-tag", "jabber:client");
        fileTag.setValue("fileId", "F1");
        fileTag.setValue("cType", "image/jpeg");
        fileTag.setValue("name", "");
        fileTag.setValue("title", "title");
        fileTag.setValue("size", "2048");
        m.addExtension(fileTag);
        Object[] args = raised(m);
        assertEquals(Arrays.asList("111@chat.test", "F1", "image/jpeg", "", "title", "111@chat.test/Smack", "chat", "m2"),
                Arrays.asList(args).subList(0, 8));
    }

    /** read/receive handlers: 0 full sender, 1 type, 2 acknowledged ids, 4 conversation. */
    @Test
    public void readReceiptCarriesTheIdAndConversation() throws Exception {
        Message m = new Message("222@chat.test", Message.Type.chat);
        m.setPacketID("ReadMessage_m1");
        m.setBody("m1");
        DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
        ext.setValue("bodyType", "read");
        ext.setValue("isConf", "true");
        ext.setValue("convJid", "g1");
        ext.setValue("time", "1700000000");
        m.addExtension(ext);
        assertEquals(Arrays.asList("111@chat.test/Smack", "chat", "m1", "true", "g1"), Arrays.asList(raised(m)));
    }

    /** composing/paused handlers: 0 full sender (the "/Smack" resource is stripped), 1 type. */
    @Test
    public void pausedStateBecomesPaused() throws Exception {
        Message m = new Message("222@chat.test", Message.Type.chat);
        m.setThread("act2scene2chat1");
        m.addExtension(new ChatStateExtension(org.jivesoftware.smackx.ChatState.paused));
        assertEquals(Arrays.asList("111@chat.test/Smack", "chat"), Arrays.asList(raised(m)));
    }
}
