package app.xmpp;

import data.Data;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Starts chatting on a logged-in connection. Login sends no presence (see
 * XmppClient.createConnection), so the server keeps messages for this user until start() has run,
 * which happens after the listeners are in place.
 */
public class ChatManager {
	private XMPPConnection connection;
	private boolean ready = false;

	/**
	 * Loads Smack's configuration, which starts its startup classes (reconnection manager, service
	 * discovery, last activity), before any provider is added.
	 */
	public static void init() {
		SmackConfiguration.getVersion();
	}

	public ChatManager(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
	 * Sends the available presence, which makes the server deliver stored and new messages to this
	 * session, and lets the receipt, last-seen and subscribe workers send (Data.isSyncing).
	 */
	public void start() {
		connection.sendPacket(new Presence(Presence.Type.available));
		ready = true;
		Data.isSyncing = true;
	}

	/**
	 * True once start() has run.
	 */
	public boolean isReady() {
		return ready;
	}
}
