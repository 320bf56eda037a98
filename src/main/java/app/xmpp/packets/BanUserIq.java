package app.xmpp.packets;

import org.jivesoftware.smackx.packet.MUCAdmin;

/**
 * Bans a member from a room (muc#admin, affiliation outcast). The room is the addressee.
 */
public class BanUserIq extends MUCAdmin {

	/**
	 * @param groupId the room id
	 * @param name the bare JID of the member to ban
	 * @param reason the reason given to the room
	 */
	public void configure(String groupId, String name, String reason) {
		MUCAdmin.Item item = new MUCAdmin.Item("outcast", null);
		item.setJid(name);
		item.setReason(reason);
		addItem(item);
	}
}
