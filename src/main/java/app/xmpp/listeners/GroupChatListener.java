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
import org.jivesoftware.smack.util.StringUtils;

/**
 * Turns room messages (from "room@muc host/nick") into UI events: the group notices of the action
 * element, text and file messages, and chat states.
 */
public class GroupChatListener implements PacketListener {
	XMPPConnection connection;

	public GroupChatListener(XMPPConnection connection) {
		this.connection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		Logger.logInfo("GroupChatListener", "RECV: " + message.toXML());

		String timestamp = System.currentTimeMillis() / 1000 + "";
		Data.lastCaller = timestamp;

		if (ChatListener.chatState(message))
			return;

		String from = message.getFrom();
		DefaultPacketExtension action = (DefaultPacketExtension) message.getExtension("action", "jabber:client");
		if (action != null) {
			// The room replays its history on every join; a notice acted on again would repeat
			// its info line and, for groupInfo, join the room once more.
			if (message.getExtension("delay", "urn:xmpp:delay") != null || message.getExtension("x", "jabber:x:delay") != null)
				return;
			String actionType = ChatListener.value(action, "actionType");
			if (actionType.equals("groupInfo"))
				UiChangesObserver.update2(UiEvent.groupInfo, from);
			else if (actionType.equals("addUser"))
				UiChangesObserver.update2(UiEvent.addUser, from, actionType, ChatListener.value(action, "addUserJid"));
			else if (actionType.equals("deleteUser"))
				UiChangesObserver.update2(UiEvent.deleteUser, from, actionType, ChatListener.value(action, "deleteUserJid"));
			else if (actionType.equals("groupImage"))
				UiChangesObserver.update2(UiEvent.groupImage, from, actionType);
			return;
		}

		DefaultPacketExtension properties = ChatListener.properties(message);
		if (properties == null)
			return;
		String bodyType = ChatListener.value(properties, "bodyType");

		if (bodyType.equals("text")) {
			UiChangesObserver.update2(UiEvent.groupChatMessage, from, message.getBody(), StringUtils.parseResource(from),
					message.getPacketID(), ChatListener.value(properties, "encVer"), timestamp);
		} else if (bodyType.equals("file")) {
			ChatListener.shareFile(message, timestamp);
		}
	}
}
