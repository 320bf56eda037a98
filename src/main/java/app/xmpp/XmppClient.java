/*
 * Wraps one static Smack XMPPConnection for a chat client and sends its chat, group-room, receipt
 * and IQ stanzas. The constructor registers packet providers, and reconnect() runs a worker thread
 * that closes the old connection, loops in connect2 until a new socket is up, lets onConnected
 * attach the listeners and a fresh ChatManager, then logs in with the stored identity and starts
 * pings. Users are addressed as id@serviceName, rooms as groupId@domain, and most messages carry a
 * "properties" extension whose bodyType tells text, file, receive and read apart. IQ requests each
 * run on their own thread and wait for the reply whose packet ID matches. Several workers first
 * wait on Data.isSyncing for up to 10 or 30 seconds, and that flag is cleared whenever the
 * connection closes.
 */
package app.xmpp;

import android.content.ContentValues;

import data.AppConfig;
import data.ChatDatabase;
import data.IdentityPrefs;
import data.ConnectionPrefs;
import data.Data;

import app.ui.observer.UiChangesObserver;
import app.ui.observer.UiChangesObserver.UiEvent;
import app.xmpp.callback.Task;
import app.xmpp.callback.TaskManager;
import app.iq.CustomIqProvider;
import app.xmpp.extensions.ComposingExtension;
import app.xmpp.extensions.PauseExtension;
import app.xmpp.listeners.ChangeGroupNameIq;
import app.xmpp.listeners.ChatListener;
import app.xmpp.listeners.ErrorListener;
import app.xmpp.listeners.GroupChatListener;
import app.xmpp.listeners.HeadlineListener;
import app.xmpp.listeners.IqListener;
import app.xmpp.listeners.MessageListener;
import app.xmpp.listeners.PresenceListener;
import app.xmpp.packets.BanUserIq;
import app.xmpp.packets.GetAllGroupsIq;
import app.xmpp.packets.GetLastSeenIq;
import app.xmpp.packets.GroupInfoIq;
import app.xmpp.packets.SetLastSeenIq;
import app.xmpp.packets.SubscribeIq;

import utils.Logger;
import utils.NetworkUtils;
import utils.TextCodec;
import utils.Utils2;

import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.packet.SharedGroupsInfo;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.provider.MultipleAddressesProvider;
import org.jivesoftware.smackx.provider.RosterExchangeProvider;
import org.jivesoftware.smackx.provider.StreamInitiationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.provider.XHTMLExtensionProvider;
import org.jivesoftware.smackx.search.UserSearch;

public class XmppClient {

	private String host;
	private int port;
	/**
	 * Host part of user JIDs (user@serviceName) and the target of the last-seen and subscribe IQs;
	 * domain below is the host part of room JIDs (groupId@domain) and the target of the all-groups
	 * query.
	 */
	private String serviceName;
	private String domain;
	/**
	 * These four values go into the bodyType property of outgoing messages, so the receiving side
	 * can tell plain text, shared files, delivery receipts and read receipts apart.
	 */
	private final String textType = "text";
	private final String fileType = "file";
	private final String receiveType = "receive";
	private final String readType = "read";
	/**
	 * Rebuilt by registerConnectionListener each time onConnected runs, so each new connection
	 * gets its own listener instance.
	 */
	private ConnectionListener connectionListener = null;
	/**
	 * Replaced by createConnection on every connect; reconnect's worker touches it again after
	 * connect2 returns.
	 */
	private ConnectionConfiguration config;
	/**
	 * Static and shared by every XmppClient: createConnection replaces it, a failed login sets it
	 * to null, and only some senders check for null before use.
	 */
	public static XMPPConnection connection;
	/**
	 * Built anew in onConnected for each connection; reconnect calls start() on it only after
	 * login succeeds.
	 */
	public static ChatManager chatManager;
	/**
	 * Orders the two read-receipt workers in sendReadMessage2, so the sendFailed flag and the
	 * is_own writes for one message are seen in a consistent order.
	 */
	private static final Object readDbLock = new Object();

	/**
	 * Create a new XmppClient; the port argument is ignored and 5223 is used.
	 * 
	 * @param host
	 * @param domain
	 * @param port
	 * @param serviceName
	 */
	public XmppClient(String host, String domain, int port, String serviceName) {
		this.host = host;
		this.port = 5223;
		this.serviceName = serviceName;
		this.domain = domain;

		// Providers go into the process-wide ProviderManager singleton, which Smack consults to
		// turn incoming element/namespace pairs into typed packets, so this must happen before any
		// stanza is parsed.
		ProviderManager pm = ProviderManager.getInstance();
		registerProviders(pm);
	}

	/**
	 * Returns 3 once the stanza is handed to the connection and -1 if sendPacket throws; a null
	 * connection also ends in that catch.
	 */
	public int sendChatMessage(String to, String text, String msgId) {
		// The recipient is whatever Utils2.getPhonePart returns for to; unlike the receipt
		// senders, no @serviceName is appended here.
		Message chatMessage = new Message(Utils2.getPhonePart(to), Message.Type.chat);
		// The caller's msgId becomes the stanza ID, which ties this stanza to the caller's stored
		// message.
		chatMessage.setPacketID(msgId);
		try {
			if ("0".equals("1.0")) {
				IdentityPrefs ConnMan = Data.connectionManager;
				String myId = ConnMan.getIdentity();
				text = TextCodec.encrypt(myId, text);
			}
		} catch (Exception e) {
			Logger.logWarning("XmppClient", "sendChatMessage" + e.toString());
		}
		chatMessage.setBody(text);

		// encVer "0" is sent together with bodyType "text" in the same properties extension as the
		// plain body.
		DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
		ext.setValue("bodyType", textType);
		ext.setValue("encVer", "0");
		chatMessage.addExtension(ext);
		try {
			connection.sendPacket(chatMessage);
			Logger.logDebug("XmppClient", "SENT: " + chatMessage.toXML());
			// 3 is the success code also used by sendGroupMessage2 and shareFile.
			return 3;
		} catch (Exception e) {
			Logger.logWarning("delayed", "message not sent: " + text);
		}
		// -1 tells the caller that the message did not go out.
		return -1;
	}

	/**
	 * Notifies room members through a groupchat message: the body starts with GROUP_INFO_CHANGE:
	 * and an "action" extension carries actionType groupInfo; any failure is only printed.
	 */
	public void sendGroupInfoChangeMessage2(String groupId) {
		Logger.logInfo("XmppClient", "sendGroupInfoChangeMessage()");
		try {
			Message m = new Message(groupId + "@" + domain, Message.Type.groupchat);
			IdentityPrefs ConnMan = Data.connectionManager;
			// The sender is set explicitly to the own bare JID, myId@serviceName.
			m.setFrom(ConnMan.getIdentity() + "@" + serviceName);
			m.setBody("GROUP_INFO_CHANGE:");
			m.setType(Message.Type.groupchat);
			// Each notice gets a fresh ID with a kind prefix, for example groupInfoChange_
			// followed by a short generated id.
			String psId = "groupInfoChange_" + Utils2.generateShortId();
			m.setPacketID(psId);

			// group change action provider
			DefaultPacketExtension ext = new DefaultPacketExtension("action", "jabber:client");
			ext.setValue("actionType", "groupInfo");
			m.addExtension(ext);
			Logger.logInfo("XmppClient", "SENT: " + m.toXML());
			// With no connection the message is built and logged but not sent.
			if (connection != null)
				connection.sendPacket(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The body names both the actor and the target, so with own id u1 and userToAddJid u2 the body
	 * reads ADD_USER:u1,u2; the action extension also carries the target as addUserJid.
	 */
	public void sendAddUserMessage2(String groupId, String userToAddJid) {
		Logger.logInfo("XmppClient", "sendAddUserMessage()");
		try {
			Message m = new Message(groupId + "@" + domain, Message.Type.groupchat);
			IdentityPrefs ConnMan = Data.connectionManager;
			m.setFrom(ConnMan.getIdentity() + "@" + serviceName);
			ConnMan = Data.connectionManager;
			m.setBody("ADD_USER:" + ConnMan.getIdentity() + "," + userToAddJid);
			m.setType(Message.Type.groupchat);
			String psId = "groupAddUser_" + Utils2.generateShortId();
			m.setPacketID(psId);

			// add user action provider
			DefaultPacketExtension ext = new DefaultPacketExtension("action", "jabber:client");
			ext.setValue("actionType", "addUser");
			ext.setValue("addUserJid", userToAddJid);
			m.addExtension(ext);
			Logger.logInfo("XmppClient", "SENT: " + m.toXML());
			if (connection != null)
				connection.sendPacket(m);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same shape as sendAddUserMessage2: for own id u1 and target u2 the body is
	 * DELETE_USER:u1,u2, and the extension carries actionType deleteUser and deleteUserJid.
	 */
	public void sendDeleteUserMessage2(String groupId, String userToDeleteJid) {
		Logger.logInfo("XmppClient", "sendDeleteUserMessage()");
		try {
			Message m = new Message(groupId + "@" + domain, Message.Type.groupchat);
			IdentityPrefs ConnMan = Data.connectionManager;
			m.setFrom(ConnMan.getIdentity() + "@" + serviceName);
			ConnMan = Data.connectionManager;
			m.setBody("DELETE_USER:" + ConnMan.getIdentity() + "," + userToDeleteJid);
			m.setType(Message.Type.groupchat);
			String psId = "groupDeleteUser_" + Utils2.generateShortId();
			m.setPacketID(psId);

			// delete user action provider
			DefaultPacketExtension ext = new DefaultPacketExtension("action", "jabber:client");
			ext.setValue("actionType", "deleteUser");
			ext.setValue("deleteUserJid", userToDeleteJid);
			m.addExtension(ext);
			Logger.logInfo("XmppClient", "SENT: " + m.toXML());
			if (connection != null)
				connection.sendPacket(m);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groupchat notice with body GROUP_IMAGE_CHANGE: and actionType groupImage; the image itself
	 * is not sent here.
	 */
	public void notifyGroupImageChanged(String groupId) {
		Logger.logInfo("XmppClient", "sendGroupImageChangeMessage");
		try {
			Message m = new Message(groupId + "@" + domain, Message.Type.groupchat);
			IdentityPrefs ConnMan = Data.connectionManager;
			m.setFrom(ConnMan.getIdentity() + "@" + serviceName);
			m.setBody("GROUP_IMAGE_CHANGE:");
			m.setType(Message.Type.groupchat);
			String psId = "groupImageChange_" + Utils2.generateShortId();
			m.setPacketID(psId);

			// group image action provider
			DefaultPacketExtension ext = new DefaultPacketExtension("action", "jabber:client");
			ext.setValue("actionType", "groupImage");
			m.addExtension(ext);
			Logger.logInfo("XmppClient", "SENT: " + m.toXML());
			if (connection != null)
				connection.sendPacket(m);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins roomJid@domain with cryptKey as the room password. Only an XMPPException reaches the
	 * UI, as a groupJoin event tagged "createGroup"; other failures are only logged.
	 */
	public void joinGroup2(String roomJid, String cryptKey) {
		Logger.logInfo("XmppClient", "joinGroup()");
		try {
			MultiUserChat muc = new MultiUserChat(connection, roomJid + "@" + domain);
			muc.join(cryptKey);
		} catch (XMPPException e) {
			UiChangesObserver.update2(UiEvent.groupJoin, "createGroup", e.toString());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Logger.logWarning("XmppClient", "joinGroup() IllegalStateException");
		} catch (Exception e) {
			Logger.logWarning("XmppClient", "joinGroup() Exception: " + e);
		}
	}

	/**
	 * Grants membership first, then sends the invitation, then grants ownership when isAdmin is
	 * set. makeMember2 catches its own failures, so the invite is still sent if the grant fails.
	 */
	public void groupInvite2(String chatJid, String userJid, boolean isAdmin, String reason) {
		Logger.logInfo("XmppClient", "groupInvite() user: " + userJid);
		try {
			makeMember2(chatJid, userJid);
			MultiUserChat muc = new MultiUserChat(connection, chatJid + "@" + domain);

			muc.invite(userJid + "@" + serviceName, reason);

			if (isAdmin)
				makeOwner2(chatJid, userJid);
		} catch (IllegalStateException e) {
			Logger.logWarning("XmppClient", "groupInvite() IllegalStateException");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logWarning("XmppClient", "XMPP Not connected to server");
		}
	}

	/**
	 * Returns the room's owner affiliations, or null after any failure, so callers must handle
	 * null.
	 */
	public Collection<Affiliate> getOwners2(String chatJid) {
		Logger.logInfo("XmppClient", "getOwners() " + chatJid + "@" + domain);
		try {
			MultiUserChat muc = new MultiUserChat(connection, chatJid + "@" + domain);
			Collection<Affiliate> owners = muc.getOwners();
			Logger.logInfo("XmppClient", "getOwners size: " + owners.size());
			return owners;
		} catch (XMPPException e) {
			e.printStackTrace();
			Logger.logWarning("XmppClient", "getOwners: " + chatJid + "@" + domain + " " + e.toString());
		} catch (IllegalStateException e) {
			Logger.logWarning("XmppClient", "getOwners() IllegalStateException");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logWarning("XmppClient", "getOwners() Exception: " + e);
		}
		return null;
	}

	/**
	 * Runs on its own thread and returns at once; the result is only logged and never reported
	 * back to the caller.
	 */
	public void changeGroupName2(final String groupId, final String name, final String newName) {
		Logger.logInfo("XmppClient", "changeGroupName()");
		new Thread(new Runnable() {
			public void run() {
				try {
					ChangeGroupNameIq _changeGroupName = new ChangeGroupNameIq();
					_changeGroupName.configure(groupId, name, newName);
					_changeGroupName.setType(IQ.Type.SET);
					_changeGroupName.setTo(groupId + "@" + domain);

					// The collector is created before sendPacket so that a fast reply matching
					// this packet ID cannot be missed.
					PacketFilter _filter = new PacketIDFilter(_changeGroupName.getPacketID());
					PacketCollector _collector = connection.createPacketCollector(_filter);
					connection.sendPacket(_changeGroupName);

					// Waits up to Smack's reply timeout; on a timeout nextResult gives null, and
					// the exception from the next line ends in the catch below and is only logged.
					IQ _result = (IQ) _collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
					// Cancelling removes the collector from the connection so it stops gathering
					// packets.
					_collector.cancel();
					if (!_result.getType().equals(IQ.Type.RESULT))
						Logger.logWarning("XmppClient", "changeGroupName failed");
					else
						Logger.logWarning("XmppClient", "changeGroupName success");
				} catch (Exception e) {
					Logger.logWarning("XmppClient", "groupName: " + e.toString());
				}
			}
		}).start();
	}

	/**
	 * Sends a BanUserIq to the room for name@serviceName on a worker thread; the outcome is only
	 * logged.
	 */
	public void sendMemberRemoved(String groupId, String name, String reason) {
		Logger.logInfo("XmppClient", "banUser()");
		new Thread(new Runnable() {
			public void run() {
				try {
					BanUserIq _banUser = new BanUserIq();
					_banUser.configure(groupId, name + "@" + serviceName, reason);
					_banUser.setType(IQ.Type.SET);
					_banUser.setTo(groupId + "@" + domain);
					// The ID is set before the filter below is built from it, so the collector
					// waits for the reply to this exact request.
					_banUser.setPacketID("bansUser_" + Utils2.generateShortId());

					PacketFilter _filter = new PacketIDFilter(_banUser.getPacketID());
					PacketCollector _collector = connection.createPacketCollector(_filter);
					connection.sendPacket(_banUser);
					Logger.logInfo("XmppClient", "SENT: " + _banUser.toXML());

					IQ _result = (IQ) _collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
					_collector.cancel();
					if (!_result.getType().equals(IQ.Type.RESULT))
						Logger.logWarning("XmppClient", "bansUser failed");
					else
						Logger.logWarning("XmppClient", "bansUser success");
				} catch (Exception e) {
					Logger.logWarning("XmppClient", "bansUser: " + e.toString());
				}
			}
		}).start();
	}

	/**
	 * Leaves a room by sending unavailable presence to the occupant JID roomJid@domain/myId, with
	 * the fixed status text leave:reason.
	 */
	public void leaveRoom2(String roomJid) {
		Logger.logInfo("XmppClient", "leaveRoom()");
		try {
			Presence presence = new Presence(Presence.Type.unavailable);
			IdentityPrefs ConnMan = Data.connectionManager;
			presence.setTo(roomJid + "@" + domain + "/" + ConnMan.getIdentity());
			presence.setStatus("leave:reason");
			connection.sendPacket(presence);
		} catch (Exception e) {
			Logger.logWarning("XmppClient", "leaveRoom() Exception: " + e);
		}
	}

	/**
	 * Joining a room that does not yet exist creates it; the configuration form must then be
	 * submitted. Failures other than IllegalStateException go to the UI as a groupCreate event.
	 */
	public void createGroup3(String chatJid, String cryptKey, String groupName) {
		Logger.logInfo("XmppClient", "createGroup");
		try {
			MultiUserChat chat = new MultiUserChat(connection, chatJid + "@" + domain);
			chat.join(cryptKey);
			// The answer to the room's own form, with no answers but the name, keeps the rest of its
			// configuration. A null groupName therefore leaves the room name unset.
			Form submitForm = chat.getConfigurationForm().createAnswerForm();
			if (groupName != null)
				submitForm.setAnswer("muc#roomconfig_roomname", groupName);
			chat.sendConfigurationForm(submitForm);
		} catch (IllegalStateException e) {
			Logger.logWarning("XmppClient", "createGroup() IllegalStateException");
		} catch (Exception e) {
			UiChangesObserver.update2(UiEvent.groupCreate, "createGroup", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Nothing happens unless the connection is up at call time. The worker then sleeps in 1 s
	 * steps until Data.isSyncing is true or 10 steps have passed, and sends either way; if the
	 * flag turns true after 3.5 s the loop ends after its fourth sleep.
	 */
	public void getLastSeen(final String to) {
		if (connection != null && connection.isConnected()) {
			new Thread(new Runnable() {
				public void run() {

					int seconds = 0;
					while (!Data.isSyncing && seconds < 10) {
						try {
							Thread.sleep(1000);
						} catch (Exception e2) {
						}
						seconds++;
					}

					try {

						GetLastSeenIq _getLastSeen = new GetLastSeenIq();
						_getLastSeen.configure();
						_getLastSeen.setType(IQ.Type.GET);
						_getLastSeen.setTo(to + "@" + serviceName);
						_getLastSeen.setPacketID("uLastSeen_" + Utils2.generateShortId());

						PacketFilter _filter = new PacketIDFilter(_getLastSeen.getPacketID());
						PacketCollector _collector = connection.createPacketCollector(_filter);
						connection.sendPacket(_getLastSeen);

						// The reply's content is not read here; a RESULT IQ also reaches the
						// IqListener added in onConnected.
						IQ _result = (IQ) _collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
						_collector.cancel();
						// A timeout gives null and is skipped without a log line.
						if (_result != null) {
							if (!_result.getType().equals(IQ.Type.RESULT))
								Logger.logWarning("XmppClient", "getLastSeen failed");
							else
								Logger.logWarning("XmppClient", "getLastSeen success");
						}
					} catch (Exception e) {
						Logger.logWarning("XmppClient", "getLastSeen: " + e.toString());
					}
				}
			}).start();
		}
	}

	/**
	 * The guard rejects null, the empty string and the literal text "null", which is what string
	 * concatenation produces from a null id.
	 */
	public void getGroupInfo2(final String groupId) {
		Logger.logInfo("XmppClient", "getGroupInfo()");
		if (groupId != null && !groupId.equals("") && !groupId.equals("null")) {
			new Thread(new Runnable() {
				public void run() {
					try {

						GroupInfoIq _groupInfoIq = new GroupInfoIq();
						_groupInfoIq.configure(groupId);
						_groupInfoIq.setType(IQ.Type.GET);
						_groupInfoIq.setTo(groupId + "@" + domain);

						PacketFilter _filter = new PacketIDFilter(_groupInfoIq.getPacketID());
						PacketCollector _collector = connection.createPacketCollector(_filter);
						connection.sendPacket(_groupInfoIq);

						IQ _result = (IQ) _collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
						_collector.cancel();
						if (!_result.getType().equals(IQ.Type.RESULT))
							Logger.logWarning("XmppClient", "groupInfo failed, chatJid: " + groupId);
						else
							Logger.logWarning("XmppClient", "groupInfo success");
					} catch (Exception e) {
						Logger.logWarning("XmppClient", "groupInfo: " + e.toString());
					}
				}
			}).start();
		} else {
			Logger.logWarning("XmppClient", "getGroupInfo() chatJid: " + groupId);
		}
	}

	/**
	 * Same wait-then-send pattern as getLastSeen, addressed to serviceName itself; value and state
	 * are passed unchanged to SetLastSeenIq.configure.
	 */
	public void setLastSeen(String value, final String state) {
		if (connection != null && connection.isConnected()) {
			new Thread(new Runnable() {
				public void run() {

					int seconds = 0;
					while (!Data.isSyncing && seconds < 10) {
						try {
							Thread.sleep(1000);
						} catch (Exception e2) {
						}
						seconds++;
					}

					try {

						SetLastSeenIq _setLastSeenIq = new SetLastSeenIq();
						_setLastSeenIq.configure(value, state);
						_setLastSeenIq.setType(IQ.Type.SET);
						_setLastSeenIq.setTo(serviceName);

						PacketFilter _filter = new PacketIDFilter(_setLastSeenIq.getPacketID());
						PacketCollector _collector = connection.createPacketCollector(_filter);
						connection.sendPacket(_setLastSeenIq);

						IQ _result = (IQ) _collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
						_collector.cancel();
						if (_result != null) {
							if (!_result.getType().equals(IQ.Type.RESULT))
								Logger.logWarning("XmppClient", "lastSeen(" + state + ") failed");
							else
								Logger.logWarning("XmppClient", "lastSeen(" + state + ") success");
						}
					} catch (Exception e) {
						Logger.logWarning("XmppClient", "lastSeen: " + e.toString());
					}
				}
			}).start();
		}
	}

	/**
	 * Has no connection check of its own; reconnect calls it once after login while
	 * Data.isAskForGroups is set for the identity, and clears that flag first.
	 */
	public void getAllGroups2() {

		Logger.logInfo("XmppClient", "getAllGroups()");

		new Thread(new Runnable() {
			public void run() {
				try {

					GetAllGroupsIq _allGroups = new GetAllGroupsIq();
					_allGroups.configure();
					_allGroups.setType(IQ.Type.GET);
					_allGroups.setTo(domain);

					PacketFilter _filter = new PacketIDFilter(_allGroups.getPacketID());
					PacketCollector _collector = connection.createPacketCollector(_filter);
					connection.sendPacket(_allGroups);

					IQ _result = (IQ) _collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
					_collector.cancel();
					if (!_result.getType().equals(IQ.Type.RESULT))
						Logger.logWarning("XmppClient", "getGroups failed");
					else
						Logger.logWarning("XmppClient", "getGroups success");
				} catch (Exception e) {
					Logger.logWarning("XmppClient", "allGroups: " + e.toString());
				}
			}
		}).start();

	}

	/**
	 * Same pattern as setLastSeen: sent only if connected at call time, after waiting up to 10 s
	 * for Data.isSyncing, and the outcome is only logged.
	 */
	public void subscribe2(final String jid, final String message) {
		Logger.logInfo("XmppClient", "subscribe()");
		if (connection != null && connection.isConnected()) {
			new Thread(new Runnable() {
				public void run() {

					int seconds = 0;
					while (!Data.isSyncing && seconds < 10) {
						try {
							Thread.sleep(1000);
						} catch (Exception e2) {
						}
						seconds++;
					}

					try {

						SubscribeIq _subscribeIq = new SubscribeIq();
						_subscribeIq.configure(jid, message);
						_subscribeIq.setType(IQ.Type.SET);
						_subscribeIq.setTo(serviceName);

						PacketFilter _filter = new PacketIDFilter(_subscribeIq.getPacketID());
						PacketCollector _collector = connection.createPacketCollector(_filter);
						connection.sendPacket(_subscribeIq);

						IQ _result = (IQ) _collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
						_collector.cancel();
						if (_result != null) {
							if (!_result.getType().equals(IQ.Type.RESULT))
								Logger.logWarning("XmppClient", "subscribe(" + message + ") failed");
							else
								Logger.logWarning("XmppClient", "subscribe(" + message + ") success");
						}
					} catch (Exception e) {
						Logger.logWarning("XmppClient", "subscribe: " + e.toString());
					}
				}
			}).start();
		}
	}

	/**
	 * Grants room ownership to the single bare JID userJid@serviceName; failures are only logged.
	 */
	public void makeOwner2(String chatJid, String userJid) {
		try {
			MultiUserChat muc = new MultiUserChat(connection, chatJid + "@" + domain);
			ArrayList<String> jids = new ArrayList<String>();
			jids.add(userJid + "@" + serviceName);
			muc.grantOwnership(jids);
		} catch (XMPPException e) {
			Logger.logWarning("XmppClient", "makeOwner: " + e.toString());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Logger.logWarning("XmppClient", "makeOwner() IllegalStateException");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logWarning("XmppClient", "makeOwner() Exception: " + e);
		}
	}

	/**
	 * Grants room membership to the single bare JID userJid@serviceName; failures are only logged,
	 * which lets groupInvite2 carry on.
	 */
	public void makeMember2(String chatJid, String userJid) {
		try {
			MultiUserChat muc = new MultiUserChat(connection, chatJid + "@" + domain);
			ArrayList<String> jids = new ArrayList<String>();
			jids.add(userJid + "@" + serviceName);
			muc.grantMembership(jids);
		} catch (XMPPException e) {
			Logger.logWarning("XmppClient", "makeMember() " + e.toString());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Logger.logWarning("XmppClient", "makeMember() IllegalStateException");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logWarning("XmppClient", "makeMember() Exception: " + e);
		}
	}

	/**
	 * Returns "1" when a connection object exists at call time and "0" otherwise. The send itself
	 * happens later on a worker, so "1" does not confirm delivery, and the stored is_own value
	 * ends as "1" or "0" depending on how the send turns out.
	 */
	public String sendReadMessage2(final String convJid, final String to, final String isGroup, final String messageId) {
		Logger.logInfo("XmppClient", "sendReadMessage() to: " + to);
		String retval = "1";
		try {
			if (connection != null) {
				// A one-element array, because the anonymous workers cannot assign to a captured
				// local but can write into an array element.
				final boolean[] sendFailed = new boolean[1];
				new Thread(new Runnable() {
					public void run() {
						int seconds = 0;
						// This wait is 30 one-second steps, longer than the 10 used by the IQ
						// senders.
						while (!Data.isSyncing && seconds < 30) {
							try {
								Thread.sleep(1000);
							} catch (Exception e2) {
							}
							seconds++;
						}
						// Whole seconds since the epoch: 12345678 ms gives "12345".
						String time = "" + System.currentTimeMillis() / 1000L;

						Message chatMessage = new Message(to + "@" + serviceName, Message.Type.chat);
						boolean isGroupBool = false;
						// Any value other than "chat" counts as a group, so isConf becomes "true"
						// for every other conversation type.
						if (!isGroup.equals("chat"))
							isGroupBool = true;
						// Both the packet ID and the body carry the message id, for example
						// ReadMessage_ followed by the id.
						String psid = "ReadMessage_" + messageId;
						chatMessage.setPacketID(psid);
						chatMessage.setBody(messageId);

						DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
						ext.setValue("bodyType", XmppClient.this.readType);
						ext.setValue("isConf", "" + isGroupBool);
						ext.setValue("convJid", convJid);
						ext.setValue("time", time);
						chatMessage.addExtension(ext);
						try {
							connection.sendPacket(chatMessage);
							Logger.logInfo("XmppClient", "SENT: " + chatMessage.toXML());
						} catch (Exception e) {
							Logger.logWarning("delayed", "ReadMessage not sent");
							try {
								// Sets the flag and writes is_own "0" under the same lock the
								// marking worker uses. If the marking worker already wrote "1",
								// this overwrites it; if not, that worker sees the flag and skips
								// its write.
								synchronized (readDbLock) {
									sendFailed[0] = true;
									// Data.currentActivity serves as the context for the database,
									// and the database is opened and closed around each single
									// update.
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									ContentValues cv = new ContentValues();
									cv.put("is_own", "0");
									ChatDatabase handler = ChatDatabase.getInstance(Data.currentActivity);
									handler.updateMessage(messageId, cv);
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}).start();
				// Runs at once; it leaves the row alone if the send worker above has already failed.
				new Thread(new Runnable() {
					public void run() {
						try {
							synchronized (readDbLock) {
								if (!sendFailed[0]) {
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									ContentValues cv = new ContentValues();
									cv.put("is_own", "1");
									ChatDatabase handler = ChatDatabase.getInstance(Data.currentActivity);
									handler.updateMessage(messageId, cv);
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				// With no connection, "0" is returned and the message row is marked is_own "0" on
				// a background thread.
				retval = "0";
				Logger.logWarning("delayed", "ReadMessage not sent");
				new Thread(new Runnable() {
					public void run() {
						try {
							ChatDatabase.getInstance(Data.currentActivity).openDatabase();
							ContentValues cv = new ContentValues();
							cv.put("is_own", "0");
							ChatDatabase handler = ChatDatabase.getInstance(Data.currentActivity);
							handler.updateMessage(messageId, cv);
							ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} catch (Exception e) {
			// Any failure while setting up the workers is handled like a missing connection: "0"
			// is returned and is_own is set to "0".
			e.printStackTrace();
			retval = "0";
			Logger.logWarning("delayed", "ReadMessage not sent");
			new Thread(new Runnable() {
				public void run() {
					try {
						ChatDatabase.getInstance(Data.currentActivity).openDatabase();
						ContentValues cv = new ContentValues();
						cv.put("is_own", "0");
						ChatDatabase handler = ChatDatabase.getInstance(Data.currentActivity);
						handler.updateMessage(messageId, cv);
						ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		return retval;
	}

	/**
	 * Same stanza as sendReadMessage2 with bodyType receive and an ID of ReceiveMessage_ plus the
	 * message id, but with no database update and no result; a failed send is only logged.
	 */
	public void sendReceiveMessage(final String convJid, final String to, final String isGroup, final String messageId) {
		Logger.logInfo("XmppClient", "sendReceiveMessage messageId: " + messageId);
		try {
			if (connection != null) {
				new Thread(new Runnable() {
					public void run() {
						int seconds = 0;
						while (!Data.isSyncing && seconds < 30) {
							try {
								Thread.sleep(1000);
							} catch (Exception e2) {
							}
							seconds++;
						}
						String time = "" + System.currentTimeMillis() / 1000L;

						Message chatMessage = new Message(to + "@" + serviceName, Message.Type.chat);
						boolean isGroupBool = false;
						if (!isGroup.equals("chat"))
							isGroupBool = true;
						String psid = "ReceiveMessage_" + messageId;
						chatMessage.setPacketID(psid);
						chatMessage.setBody(messageId);
						DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
						ext.setValue("bodyType", XmppClient.this.receiveType);
						ext.setValue("isConf", "" + isGroupBool);
						ext.setValue("convJid", convJid);
						ext.setValue("time", time);
						chatMessage.addExtension(ext);
						try {
							connection.sendPacket(chatMessage);
							Logger.logInfo("XmppClient", "SENT: " + chatMessage.toXML());
						} catch (Exception e) {
							Logger.logWarning("delayed", "ReceiveMessage not sent");
						}
					}
				}).start();
			} else {
				Logger.logWarning("delayed", "ReceiveMessage not sent");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logWarning("delayed", "ReceiveMessage not sent");
		}
	}

	/**
	 * Creates a new connection and retries connecting every 5 seconds until
	 * connected; does nothing if already connected
	 */
	private void connect2() {
		Logger.logInfo("XmppClient", "connect()");
		if (connection != null && connection.isConnected()) {
			return;
		} else {

			// Replaces both the static connection and config, so any listeners on the previous
			// connection stay behind with it.
			createConnection();

			try {
				// Wait until we're connected.
				while (connection.isConnected() == false) {
					try {
						// Both branches connect the same way: Smack 3.2.1 has no connect(boolean).
						if (chatManager != null && chatManager.isReady()) {
							connection.connect();
						} else {
							connection.connect();
						}
						String host = connection.getHost();
						IdentityPrefs ConnMan = Data.connectionManager;
						String myId = ConnMan.getIdentity();
						Logger.logDebug("XmppClient", "XMPP CONN: Connected to " + host + " as " + myId);
						// Listeners and the ChatManager are attached only after the socket is up
						// and before login, which reconnect does next.
						onConnected();
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logWarning("XmppClient", "XMPP CONN: Exception: " + e);
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Port 5223 together with the default SSL socket factory opens TLS directly on connect.
	 * Presence is not sent and the roster is not loaded at login, and Smack's own reconnection is
	 * left allowed.
	 */
	public void createConnection() {
		// Create Connection
		config = new ConnectionConfiguration(host, port, serviceName);
		config.setReconnectionAllowed(true);
		config.setSASLAuthenticationEnabled(true);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		config.setSocketFactory(SSLSocketFactory.getDefault());
		config.setSendPresence(false);
		config.setRosterLoadedAtLogin(false);
		connection = new XMPPConnection(config);
	}

	public void onConnected() {
		Logger.logInfo("XmppClient", "setConnection()");
		if (connection != null) {
			// Replaces any earlier ChatManager, so one from a previous connection is no longer
			// referenced here.
			chatManager = new ChatManager(connection);

			// Creates the per-connection discovery manager so the connection can answer
			// service-discovery queries.
			ServiceDiscoveryManager.getInstanceFor(connection);

			// create listeners for messages
			connection.addPacketListener(new ChatListener(connection), new MessageTypeFilter(Message.Type.chat));
			connection.addPacketListener(new GroupChatListener(connection), new MessageTypeFilter(Message.Type.groupchat));
			connection.addPacketListener(new MessageListener(connection), new MessageTypeFilter(Message.Type.normal));
			connection.addPacketListener(new ErrorListener(connection), new MessageTypeFilter(Message.Type.error));
			connection.addPacketListener(new HeadlineListener(connection), new MessageTypeFilter(Message.Type.headline));
			connection.addPacketListener(new IqListener(connection), new IQTypeFilter(IQ.Type.RESULT));
			connection.addPacketListener(new PresenceListener(connection), new PacketTypeFilter(Presence.class));

			registerConnectionListener();

			TaskManager tmanager = TaskManager.getInstance(connection);
			// When TaskManager executes this task, it drops the connection with available presence
			// and calls reconnect() only if the network is up.
			tmanager.addTask(new Task() {
				@Override
				public void execute() {
					if (connection != null)
						connection.disconnect(new Presence(Presence.Type.available));
					if (NetworkUtils.isNetworkAvailable()) {
						reconnect();
					}
				}

			});
		}
	}

	/**
	 * Handle connection changes
	 */
	private void registerConnectionListener() {
		Logger.logInfo("XmppClient", "onConnectionEstablished()");
		connectionListener = new ConnectionListener() {
			public void connectionClosed() {
				Logger.logWarning("XmppClient", "XMPP CONN: connectionClosed called - connection was shutdown by foreign host or by us");
				Data.isSyncing = false;
			}

			// Clears Data.isSyncing so later senders wait again. A reconnect starts only when the
			// error text contains Broken pipe, Connection timed out or invalid-namespace; other
			// errors start none here.
			public void connectionClosedOnError(final Exception error) {
				Logger.logWarning("XmppClient", "XMPP CONN: connectionClosedOnError " + error.toString());
				Data.isSyncing = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (error.toString().contains("Broken pipe") || error.toString().contains("Connection timed out")
								|| error.toString().contains("invalid-namespace")) {
							reconnect();
						}
					}
				}).start();
			}

			public void reconnectingIn(int seconds) {
				Logger.logWarning("XmppClient", "XMPP CONN: reconnectingIn " + seconds + " seconds.");
			}

			public void reconnectionFailed(Exception e) {
				Logger.logWarning("XmppClient", "XMPP CONN: reconnectionFailed " + e.toString());
				Data.isSyncing = false;
			}

			public void reconnectionSuccessful() {
				Logger.logWarning("XmppClient", "XMPP CONN: reconnectionSuccessful");
			}
		};

		// onConnected only calls this with a connection present, so the reconnect branch runs only
		// when the method is called from somewhere else.
		try {
			if (connection != null)
				connection.addConnectionListener(connectionListener);
			else
				reconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void registerProviders(ProviderManager pm) {
		// ChatManager.init() runs before the provider registrations below.
		ChatManager.init();
		pm.addIQProvider("query", "jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());
		try {
			// Loaded by name so that a missing class only skips this provider and does not break
			// registration.
			pm.addIQProvider("query", "jabber:iq:time", Class.forName("org.jivesoftware.smackx.packet.Time"));
		} catch (ClassNotFoundException e) {
			Logger.logVerbose("TestClient", "Can't load class for org.jivesoftware.smackx.packet.Time");
		}
		// Roster Exchange
		pm.addExtensionProvider("x", "jabber:x:roster", new RosterExchangeProvider());
		// Ping
		pm.addIQProvider("ping", "urn:xmpp:ping", new CustomIqProvider());

		// Message Events
		pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
		// Chat State
		pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());
		pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", new ChatStateExtension.Provider());

		// Custom body Type
		pm.addExtensionProvider("bodyType", "jabber:client", new BodyTypeProvider());

		// XHTML
		pm.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XHTMLExtensionProvider());

		// group chat invitations
		pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());
		// service discovery
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		// Data Forms
		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
		// MUC User, Admin, Owner
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
		// Delayed Delivery
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		// XEP-0184
		pm.addExtensionProvider("received", "urn:xmpp:receipts", new ReceiptProvider());
		// Version
		try {
			// Like the Time provider, a missing Version class is skipped, but here silently.
			pm.addIQProvider("query", "jabber:iq:version", Class.forName("org.jivesoftware.smackx.packet.Version"));
		} catch (ClassNotFoundException e) {
		}
		// VCard
		pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		// Offline Message Requests
		pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
		// Offline Message Indicator
		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());
		// Last Activity
		pm.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());
		// User Search
		pm.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());
		// SharedGroupsInfo
		pm.addIQProvider("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup", new SharedGroupsInfo.Provider());
		// JEP-33: Extended Stanza Addressing
		pm.addExtensionProvider("addresses", "http://jabber.org/protocol/address", new MultipleAddressesProvider());
		// FileTransfer
		pm.addIQProvider("si", "http://jabber.org/protocol/si", new StreamInitiationProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/bytestreams", new BytestreamsProvider()); // XEP-65
		// Privacy
		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
		// AdHoc Command Data
		pm.addIQProvider("command", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider());
		pm.addExtensionProvider("malformed-action", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.MalformedActionError());
		pm.addExtensionProvider("bad-locale", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadLocaleError());
		pm.addExtensionProvider("bad-payload", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadPayloadError());
		pm.addExtensionProvider("bad-sessionid", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.BadSessionIDError());
		pm.addExtensionProvider("session-expired", "http://jabber.org/protocol/commands", new AdHocCommandDataProvider.SessionExpiredError());
	}

	/**
	 * Reconnect to the server and log in on a background thread; does nothing
	 * if already connected or if a reconnect thread is still running.
	 */
	public void reconnect() {
		if (connection == null || !connection.isConnected()) {
			// Data.pingThread acts as a guard that allows only one reconnect worker at a time.
			if (Data.pingThread == null || !Data.pingThread.isAlive()) {
				Data.pingThread = new Thread(new Runnable() {
					public void run() {
						disconnect(); // close the current connection

						// Blocks until a socket is up; onConnected has run on the new connection
						// by the time it returns.
						connect2(); // reconnect

						try {
							// These settings repeat what createConnection already placed on
							// config.
							config.setSASLAuthenticationEnabled(true);
							config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
							config.setSocketFactory(SSLSocketFactory.getDefault());
							IdentityPrefs ConnMan = Data.connectionManager;
							String myId = ConnMan.getIdentity();
							IdentityPrefs ConnMan2 = Data.connectionManager;
							String myPass = ConnMan2.getPassword();
							// Logs in with the stored identity and password; only after that is
							// chatManager started and the UI told login succeeded.
							connection.login(myId, myPass);
							chatManager.start();

							UiChangesObserver.update2(UiEvent.login, true, null);

							IdentityPrefs ConnMan1 = Data.connectionManager;
							if (Data.isAskForGroups(ConnMan1.getIdentity())) {
								IdentityPrefs ConnMan3 = Data.connectionManager;
								Data.setAskForGroups(ConnMan3.getIdentity(), false);
								getAllGroups2();
							}
							TaskManager tmanager = TaskManager.getInstance(connection);
							// Pings start only after a successful login, at the interval from
							// AppConfig.
							tmanager.startPing(AppConfig.pingIntervalSeconds);
						} catch (Exception e) {
							// The UI learns of the failure before the retry is scheduled.
							UiChangesObserver.update2(UiEvent.login, false, e.toString());
							try {
								IdentityPrefs ConnMan1 = Data.connectionManager;
								String serverAddress = ConnMan1.getIdentity();
								ConnectionPrefs connPrefs = Data.connectionPrefs;
								Logger.logWarning("XmppClient", "XMPP CONN: Failed to log in as " + serverAddress + " ("
										+ connPrefs.getConnHost(Data.currentActivity) + ") , error: " + e.toString());
							} catch (Exception r1) {
								r1.printStackTrace();
							}
							// The login is tried again after 5 s, as connect2 retries a socket, by a
							// new worker: reconnect() starts none while this one is alive.
							disconnect();
							// With connection null, the next reconnect() passes its isConnected
							// check and connect2 builds a fresh connection.
							connection = null;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// Clearing pingThread is what lets the call below pass the guard even
							// though this thread is still running.
							Data.pingThread = null;
							reconnect();
						}
					}
				});
				Data.pingThread.start();
			}

		}
	}

	/**
	 * Disconnects from the xmpp server
	 */
	public void disconnect() {
		// Closes the current connection but keeps the object, and only prints errors; callers that
		// want a fresh one, like the failed-login path, set connection to null themselves.
		Logger.logInfo("XmppClient", "close()");
		try {
			if (connection != null)
				connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendComposingMessage2(String groupId, String from, String partnerType) {
		Logger.logInfo("XmppClient", "sendComposingMessage()");
		try {
			Message m = new Message(groupId + "@" + domain, Message.Type.groupchat);
			if (partnerType.equals("chat"))
				m = new Message(Utils2.getPhonePart(groupId) + "@" + serviceName, Message.Type.chat);
			IdentityPrefs ConnMan = Data.connectionManager;
			m.setFrom(ConnMan.getIdentity() + "@" + serviceName);
			m.setThread("act2scene2chat1");
			m.addExtension(new ComposingExtension());
			Logger.logDebug("XmppClient", "SENT: " + m.toXML());
			if (connection != null)
				connection.sendPacket(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors sendComposingMessage2 with a PauseExtension, using the same addressing rules and the
	 * same fixed thread id.
	 */
	public void sendPauseMessage2(String groupId, String from, String partnerType) {
		Logger.logInfo("XmppClient", "sendPauseMessage()");
		try {
			Message m = new Message(groupId + "@" + domain, Message.Type.groupchat);
			if (partnerType.equals("chat"))
				m = new Message(Utils2.getPhonePart(groupId) + "@" + serviceName, Message.Type.chat);
			IdentityPrefs ConnMan = Data.connectionManager;
			m.setFrom(ConnMan.getIdentity() + "@" + serviceName);
			m.setThread("act2scene2chat1");
			m.addExtension(new PauseExtension());
			Logger.logInfo("XmppClient", "SENT: " + m.toXML());
			if (connection != null)
				connection.sendPacket(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Group counterpart of sendChatMessage with the same properties extension: it returns 3 once
	 * handed to the connection, and -1 if sending throws, which includes a null connection.
	 */
	public int sendGroupMessage2(String groupId, String text, String msgId) {
		Logger.logInfo("XmppClient", "sendGroupMessage()");
		// Addressed to the room on the MUC host, like the group action messages.
		Message chatMessage = new Message(groupId + "@" + domain, Message.Type.groupchat);
		chatMessage.setPacketID(msgId);
		try {
			if ("0".equals("1.0")) {
				IdentityPrefs ConnMan = Data.connectionManager;
				String myId = ConnMan.getIdentity();
				text = TextCodec.encrypt(myId, text);
			}
		} catch (Exception e) {
		}

		chatMessage.setBody(text);
		DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
		ext.setValue("bodyType", textType);
		ext.setValue("encVer", "0");
		chatMessage.addExtension(ext);
		try {
			connection.sendPacket(chatMessage);
			Logger.logInfo("XmppClient", "SENT: " + chatMessage.toXML());
			return 3;
		} catch (Exception e) {
			Logger.logWarning("delayed", "message not sent: " + text);
		}
		return -1;
	}

	/**
	 * Sends a file descriptor, not the file: a chat to to@serviceName when partnerType is "chat",
	 * otherwise a groupchat to roomJid@domain.
	 */
	public int shareFile(String roomJid, String to, String fileName, String fileType, String name, String desc, long size, String partnerType,
			String shareText, String msgId) {
		Logger.logInfo("XmppClient", "shareFile()");

		Message chatMessage = null;
		int retval = 3;
		if (partnerType.equals("chat"))
			chatMessage = new Message(to + "@" + serviceName, Message.Type.chat);
		else
			chatMessage = new Message(roomJid + "@" + domain, Message.Type.groupchat);

		chatMessage.setPacketID(msgId);
		chatMessage.setBody(shareText);

		DefaultPacketExtension ext = new DefaultPacketExtension("properties", "jabber:client");
		// this.fileType is the fixed bodyType "file"; the fileType parameter shadows it and goes
		// into cType below.
		ext.setValue("bodyType", this.fileType);
		chatMessage.addExtension(ext);

		// The file-tag extension maps fileName to fileId, desc to title and size to a decimal
		// string, so a size of 2048 is sent as "2048".
		DefaultPacketExtension fileTag = new DefaultPacketExtension("file-tag", "jabber:client");
		fileTag.setValue("fileId", fileName);
		fileTag.setValue("cType", fileType);
		fileTag.setValue("name", name);
		fileTag.setValue("title", desc);
		fileTag.setValue("size", String.valueOf(size));
		chatMessage.addExtension(fileTag);
		try {
			connection.sendPacket(chatMessage);
			Logger.logDebug("XmppClient", "SENT: " + chatMessage.toXML());
		} catch (Exception e) {
			Logger.logWarning("delayed", "share file not sent");
			retval = -1;
		}
		return retval;
	}
}
