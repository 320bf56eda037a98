package app.xmpp.packets;

import org.jivesoftware.smackx.packet.LastActivity;

/**
 * Asks a contact's last activity (jabber:iq:last). IqListener reads the seconds of the answer.
 */
public class GetLastSeenIq extends LastActivity {

	public void configure() {
		// Nothing to set: the query is empty and the contact is the addressee.
	}
}
