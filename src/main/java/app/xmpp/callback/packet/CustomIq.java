package app.xmpp.callback.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * An XMPP ping (XEP-0199): sent by TaskManager, and what CustomIqProvider makes of a ping received.
 */
public class CustomIq extends IQ {

	@Override
	public String getChildElementXML() {
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}
}
