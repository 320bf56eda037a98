/*
 * Logs each headline message it is handed, as its full XML at info level, and raises no UI event
 * and sends nothing back.
 */
package app.xmpp.listeners;

import utils.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * Logs headline messages. No UI event stands for them.
 */
public class HeadlineListener implements PacketListener {
	XMPPConnection connection;

	public HeadlineListener(XMPPConnection connection) {
		this.connection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		Logger.logInfo("HeadlineListener", "RECV: " + packet.toXML());
	}
}
