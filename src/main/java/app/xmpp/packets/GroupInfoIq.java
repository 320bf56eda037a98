package app.xmpp.packets;

import org.jivesoftware.smackx.packet.DiscoverInfo;

/**
 * Asks a room for its info (disco#info). The answer holds the room name and the muc#roominfo form,
 * which IqListener turns into editGroupInfo.
 */
public class GroupInfoIq extends DiscoverInfo {

	public void configure(String groupId) {
		// Nothing to set: the room is the addressee.
	}
}
