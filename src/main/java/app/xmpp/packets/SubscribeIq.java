package app.xmpp.packets;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the server to start ("true") or stop ("false") sending this user the fg/bg state of a contact.
 * No standard element fits, so the query has its own namespace.
 */
public class SubscribeIq extends IQ {
	private String jid = "";
	private String subscribe = "";

	public void configure(String jid, String subscribe) {
		this.jid = jid;
		this.subscribe = subscribe;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"quatelin:iq:subscribe\"><jid>" + StringUtils.escapeForXML(jid) + "</jid><subscribe>"
				+ StringUtils.escapeForXML(subscribe) + "</subscribe></query>";
	}
}
