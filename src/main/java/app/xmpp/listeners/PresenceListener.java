/*
 * Turns presence stanzas from other users on the configured service into subscribe events for the
 * UI observer. Each event carries the stanza XML, the sender and the text of its status element.
 */
package app.xmpp.listeners;

import data.ConnectionPrefs;
import data.Data;

import app.ui.observer.UiChangesObserver;
import app.ui.observer.UiChangesObserver.UiEvent;

import utils.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

public class PresenceListener implements PacketListener {
	XMPPConnection connection;
	
	public PresenceListener(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
	 * Returns the text between the first opening tag and the first closing tag, or "" when either
	 * tag is absent; for example "<status>42</status>" gives "42".
	 */
	private String extractTag(String src, String tagName){
		String startTag = "<" + tagName + ">";
		String endTag = "</" + tagName + ">";
		
		if(src.contains(startTag) && src.contains(endTag)){
			int start = src.indexOf(startTag);
			int end = src.indexOf(endTag);
			return src.substring(start + startTag.length(), end);
		}
		return "";
	}
	
	@Override
	public void processPacket(Packet packet) {
		
		String resp = packet.toXML();
		// Escaped angle brackets are turned back into tags so that extractTag can find them.
		resp = resp.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
		Logger.logInfo("PresenceListener", "RECV: " + resp);
		
		try{
			// Skips presence whose sender contains the user's own phone value, and presence from
			// outside the configured service.
			if((!packet.getFrom().contains(Data.connectionManager.getPhone())) && packet.getFrom().contains(ConnectionPrefs.getConnService(Data.appContext))){
				
				String subId = extractTag(resp, "status");
				
				UiChangesObserver.update2(UiEvent.subscribe, resp,packet.getFrom(),subId);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		
	}
}
