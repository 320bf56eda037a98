package app.xmpp.packets;

import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Asks the MUC service for its rooms (disco#items). IqListener reads the jid and name of each item.
 */
public class GetAllGroupsIq extends DiscoverItems {

	public void configure() {
		// Nothing to set: the query is empty and the MUC service is the addressee.
	}
}
