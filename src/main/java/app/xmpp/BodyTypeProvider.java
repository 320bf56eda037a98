package app.xmpp;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a bodyType element that stands directly in a message into an extension that answers
 * getValue("bodyType") like the properties extension the app sends.
 */
public class BodyTypeProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		DefaultPacketExtension ext = new DefaultPacketExtension("bodyType", "jabber:client");
		// nextText leaves the parser on the closing tag, as Smack expects.
		ext.setValue("bodyType", parser.nextText());
		return ext;
	}
}
