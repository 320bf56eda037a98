package app.xmpp.packets;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Tells the server this user's status text and whether the app is in the foreground ("fg") or the
 * background ("bg"). No standard element fits, so the query has its own namespace.
 */
public class SetLastSeenIq extends IQ {
	private String value = "";
	private String state = "";

	public void configure(String value, String state) {
		this.value = value;
		this.state = state;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"quatelin:iq:lastseen\"><status>" + StringUtils.escapeForXML(value) + "</status><state>"
				+ StringUtils.escapeForXML(state) + "</state></query>";
	}
}
