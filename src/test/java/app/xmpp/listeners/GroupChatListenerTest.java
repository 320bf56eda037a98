package app.xmpp.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.ui.observer.UiChangesObserver;

import java.io.StringReader;
import java.util.Arrays;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Room messages as XmppClient sends them, relayed by the room ("room@muc host/nick") and read by
 * GroupChatListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupChatListenerTest {

    private static Message relayed(Message sent, String extraXml) throws Exception {
        sent.setFrom("g1@muc.chat.test/111");
        String xml = sent.toXML().replaceFirst("<message ", "<message xmlns=\"jabber:client\" ")
                .replace("</message>", extraXml + "</message>");
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.next();
        return (Message) PacketParserUtils.parseMessage(parser);
    }

    private static Object[] raised(Message sent, String extraXml) throws Exception {
        UiChangesObserver.pendingArgs = null;
        new GroupChatListener(null).processPacket(relayed(sent, extraXml));
        return UiChangesObserver.pendingArgs == null ? null : UiChangesObserver.pendingArgs.toArray();
    }

    private static Message addUserNotice() {
        Message m = new Message("g1@muc.chat.test", Message.Type.groupchat);
        m.setPacketID("groupAddUser_1");
        m.setBody("ADD_USER:111,333");
        DefaultPacketExtension ext = new DefaultPacketExtension("action", "jabber:client");
        ext.setValue("actionType", "addUser");
        ext.setValue("addUserJid", "333");
        m.addExtension(ext);
        return m;
    }

    /** groupChatMessage handler: 0 room/nick, 1 body, 3 id, 4 encVer, 5 time. */
    @Test
    public void textBecomesGroupChatMessage() throws Exception {
        Message m = new Message("g1@muc.chat.test", Message.Type.groupchat);
        m.setPacketID("m1");
        m.setBody("hello all");
        DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
        ext.setValue("bodyType", "text");
        ext.setValue("encVer", "0");
        m.addExtension(ext);
        Object[] args = raised(m, "");
        assertEquals("g1@muc.chat.test/111", args[0]);
        assertEquals("hello all", args[1]);
        assertEquals("m1", args[3]);
        assertEquals("0", args[4]);
        assertEquals(6, args.length);
    }

    /** addUser handler: 0 room/nick, 2 the member added. */
    @Test
    public void addUserNoticeNamesTheMember() throws Exception {
        assertEquals(Arrays.asList("g1@muc.chat.test/111", "addUser", "333"), Arrays.asList(raised(addUserNotice(), "")));
    }

    /** A notice replayed from the room's history on join is not acted on again. */
    @Test
    public void noticeFromHistoryRaisesNothing() throws Exception {
        ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
        assertNull(raised(addUserNotice(), "<delay xmlns=\"urn:xmpp:delay\" from=\"g1@muc.chat.test\" stamp=\"2024-01-01T10:00:00Z\"/>"));
        assertNull(raised(addUserNotice(), "<x xmlns=\"jabber:x:delay\" from=\"g1@muc.chat.test\" stamp=\"20240101T10:00:00\"/>"));
    }
}
