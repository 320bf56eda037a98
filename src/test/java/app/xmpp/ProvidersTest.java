package app.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.StringReader;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The two providers XmppClient registers, inside a message parsed as Smack's reader parses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvidersTest {

    @Before
    public void register() {
        ProviderManager.getInstance().addExtensionProvider("bodyType", "jabber:client", new BodyTypeProvider());
        ProviderManager.getInstance().addExtensionProvider("received", "urn:xmpp:receipts", new ReceiptProvider());
    }

    private static Message parse(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.next();
        return (Message) PacketParserUtils.parseMessage(parser);
    }

    /** MessageListener finds a receipt by its namespace in the message's XML. */
    @Test
    public void receiptKeepsItsNamespaceAndId() throws Exception {
        Message message = parse("<message xmlns='jabber:client' from='111@chat.test/Smack' id='m1'>"
                + "<received xmlns='urn:xmpp:receipts' id='m1'/><body>after</body></message>");
        assertTrue(message.toXML(), message.toXML().contains("urn:xmpp:receipts"));
        assertEquals("m1", ((DefaultPacketExtension) message.getExtension("received", "urn:xmpp:receipts")).getValue("id"));
        assertEquals("after", message.getBody());
    }

    @Test
    public void bodyTypeElementAnswersLikeTheProperties() throws Exception {
        Message message = parse("<message xmlns='jabber:client' type='chat' from='111@chat.test/Smack' id='m2'>"
                + "<bodyType>file</bodyType><body>after</body></message>");
        assertEquals("file", ((DefaultPacketExtension) message.getExtension("bodyType", "jabber:client")).getValue("bodyType"));
        assertEquals("after", message.getBody());
    }
}
