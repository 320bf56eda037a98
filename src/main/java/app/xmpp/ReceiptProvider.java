package app.xmpp;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a XEP-0184 delivery receipt. The extension keeps the urn:xmpp:receipts namespace in the
 * message's XML, which is what MessageListener looks for; the acknowledged id is kept as "id".
 */
public class ReceiptProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		DefaultPacketExtension ext = new DefaultPacketExtension("received", "urn:xmpp:receipts");
		String id = parser.getAttributeValue("", "id");
		if (id != null)
			ext.setValue("id", id);
		while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("received")))
			parser.next();
		return ext;
	}
}
