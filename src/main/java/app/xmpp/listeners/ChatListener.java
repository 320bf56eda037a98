package app.xmpp.listeners;

import data.Data;

import app.ui.observer.UiChangesObserver;
import app.ui.observer.UiChangesObserver.UiEvent;

import utils.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Turns one-to-one chat messages into UI events by their body type: text, file, and the
 * receive/read receipts; chat states become composing/paused.
 */
public class ChatListener implements PacketListener {
	XMPPConnection connection;

	public ChatListener(XMPPConnection connection) {
		this.connection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		Logger.logInfo("ChatListener", "RECV: " + message.toXML());

		// Epoch seconds, as MessageListener stamps every incoming message.
		String timestamp = System.currentTimeMillis() / 1000 + "";
		Data.lastCaller = timestamp;

		if (chatState(message))
			return;

		DefaultPacketExtension properties = properties(message);
		if (properties == null)
			return;
		String bodyType = value(properties, "bodyType");

		if (bodyType.equals("text")) {
			// The sender goes as a bare JID: the handler strips only the domain.
			UiChangesObserver.update2(UiEvent.chatMessage, StringUtils.parseBareAddress(message.getFrom()), message.getBody(),
					message.getPacketID(), value(properties, "encVer"), timestamp);
		} else if (bodyType.equals("file")) {
			shareFile(message, timestamp);
		} else if (bodyType.equals("receive") || bodyType.equals("read")) {
			// The body is the id of the acknowledged message.
			UiChangesObserver.update2(bodyType.equals("read") ? UiEvent.read : UiEvent.receive, message.getFrom(), message.getType()
					.toString(), message.getBody(), value(properties, "isConf"), value(properties, "convJid"));
		}
	}

	/**
	 * Raises composing or paused for those chat states, with the full sender JID and the message
	 * type ("chat" or "groupchat"). Returns true if it raised one.
	 */
	static boolean chatState(Message message) {
		PacketExtension state = message.getExtension("http://jabber.org/protocol/chatstates");
		UiEvent event;
		if (state != null && state.getElementName().equals("composing"))
			event = UiEvent.composing;
		else if (state != null && state.getElementName().equals("paused"))
			event = UiEvent.paused;
		else
			return false;
		UiChangesObserver.update2(event, message.getFrom(), message.getType().toString());
		return true;
	}

	/**
	 * Raises chatShareFile: bare sender, then the file-tag's fileId, cType, name and title, the full
	 * sender JID, the message type, the message id and the time.
	 */
	static void shareFile(Message message, String timestamp) {
		DefaultPacketExtension file = (DefaultPacketExtension) message.getExtension("file-tag", "jabber:client");
		if (file == null)
			return;
		UiChangesObserver.update2(UiEvent.chatShareFile, StringUtils.parseBareAddress(message.getFrom()), value(file, "fileId"),
				value(file, "cType"), value(file, "name"), value(file, "title"), message.getFrom(), message.getType().toString(),
				message.getPacketID(), timestamp);
	}

	/**
	 * The properties the app sends with a message, or a bodyType element standing alone
	 * (BodyTypeProvider); both answer getValue("bodyType").
	 */
	static DefaultPacketExtension properties(Message message) {
		PacketExtension ext = message.getExtension("properties", "jabber:client");
		if (ext == null)
			ext = message.getExtension("bodyType", "jabber:client");
		return ext instanceof DefaultPacketExtension ? (DefaultPacketExtension) ext : null;
	}

	/**
	 * An empty element is parsed as no value at all, so a missing value reads as "".
	 */
	static String value(DefaultPacketExtension ext, String name) {
		String value = ext.getValue(name);
		return value == null ? "" : value;
	}
}
