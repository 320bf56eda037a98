package app.xmpp.listeners;

import utils.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * Logs error messages (a message the server could not deliver comes back as one). No UI event
 * stands for them.
 */
public class ErrorListener implements PacketListener {
	XMPPConnection connection;

	public ErrorListener(XMPPConnection connection) {
		this.connection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		Logger.logWarning("ErrorListener", "RECV: " + packet.toXML());
	}
}
