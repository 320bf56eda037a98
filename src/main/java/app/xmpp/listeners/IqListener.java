/*
 * Receives IQ packets from the Smack connection, logs the XML of each one and passes it to the UI
 * observer. The event is chosen by which namespace strings appear in that XML.
 */
package app.xmpp.listeners;

import data.Data;

import app.ui.observer.UiChangesObserver;
import app.ui.observer.UiChangesObserver.UiEvent;

import utils.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class IqListener implements PacketListener {
	XMPPConnection connection;
	
	public IqListener(XMPPConnection connection) {
		this.connection = connection;
	}
	@Override
	public void processPacket(Packet packet) {
		((IQ)packet).getType();
		// The cast assumes the listener is registered only for IQ packets; any other packet type
		// throws ClassCastException.
		IQ iq = (IQ)packet;
		String resp = iq.toXML();

		Logger.logInfo("IQListener", "RECV: " + resp);

		// These checks are separate ifs, so a packet whose XML holds more than one of these
		// namespaces raises one event for each.
		if (resp.contains("http://jabber.org/protocol/muc#roominfo")) {
			UiChangesObserver.update2(UiEvent.editGroupInfo, resp);
		}

		if (resp.contains("http://jabber.org/protocol/disco#items")) {
			
			UiChangesObserver.update2(UiEvent.getAllGroups, resp);
		}

		if (resp.contains("jabber:iq:last")) {
			
			// Last-activity replies also carry the sender address, so the UI gets both the XML and
			// whose reply it is.
			UiChangesObserver.update2(UiEvent.lastSeen, resp, iq.getFrom());
		}

	}

}
