/*
 * Handles incoming message stanzas. Each one first records the current time in Data.lastCaller,
 * then two separate checks run on its serialized XML. A delivery receipt sets the matching stored
 * message to status "3", reloads the open view for that conversation and may play a sound. A
 * <reason> element is treated as a group invitation and sent to the UI observer. State is shared
 * through static fields on Data, ChatDatabase and the call and chat screen classes.
 */
package app.xmpp.listeners;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.quatelin.R;
import com.quatelin.call.IncomingCallActivitym;
import com.quatelin.chat.ChatActivity;

import app.ui.observer.UiChangesObserver;
import app.ui.observer.UiChangesObserver.UiEvent;

import data.AppConfig;
import data.ChatDatabase;
import data.ConnectionPrefs;
import data.Data;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import services.CallOverlayViewService;

import utils.Logger;
import utils.Utils2;

public class MessageListener implements PacketListener {
	XMPPConnection connection;

	public MessageListener(XMPPConnection connection) {
		this.connection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		String resp = message.toXML();
		Logger.logInfo("GroupInviteListener", "RECV: " + resp);

		// This is set for every message before any filtering, as whole seconds since the epoch in
		// string form.
		Data.lastCaller = System.currentTimeMillis() / 1000 + "";

		// check for received status :
		if (resp.contains("urn:xmpp:receipts")) {
			Logger.logInfo("GroupInviteListener", "receipt id: " + message.getPacketID());
			String type = "chat";

			// check for conference
			if (message.getFrom().contains(ConnectionPrefs.getConnMucHost(Data.appContext))) {
				// A sender containing the MUC host is a group room, which changes the database key
				// built below.
				type = "muc";
			} 
			// Only "@service" and "@muchost" are removed, so "bob@svc/res" becomes "bob/res" and
			// any resource part stays.
			String username = message.getFrom().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "").replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
			try {

				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				ContentValues cv = new ContentValues();

				cv.put("is_own", "3");

				if (type.equals("chat")) {
					// One-to-one chats are keyed "peer:ownIdentity", while rooms are keyed by the
					// room name alone.
					ChatDatabase.getInstance(Data.currentActivity).updateMessageStatus(
							username + ":" + Data.connectionManager.getIdentity(), message.getPacketID(), "3");
				} else {
					ChatDatabase.getInstance(Data.currentActivity).updateMessageStatus(username, message.getPacketID(), "3");
				}
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// refresh chat messages
			try {

				// Only the first match is refreshed, in this order: overlay service, incoming-call
				// screen, chat screen. A null Data.openChatJid throws, and the outer catch then
				// also skips the sound.
				if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) && Data.openChatJid.equals(username)) {
					CallOverlayViewService.loadMessages();
				} else {

					if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(username)) {
						IncomingCallActivitym.loadMessages();
					} else {

						if (ChatActivity.currentActivity != null && Data.openChatJid.equals(username)) {
							ChatActivity.getMessagesFromDB(false);
						}
					}
				}

				// play receipt sound
				if (AppConfig.enableAnalytics
						&& !Utils2.isMyServiceRunning2(CallOverlayViewService.class) 		
						&& IncomingCallActivitym.activity == null) {

					// This is reached only when AppConfig.enableAnalytics is true and neither call
					// UI is active. The sound plays only in normal ringer mode, so silent and
					// vibrate stay quiet.
					try {
						AudioManager audioManager = (AudioManager) Data.currentActivity
								.getSystemService(Context.AUDIO_SERVICE);

						int mode = audioManager.getRingerMode();

						if (mode == AudioManager.RINGER_MODE_NORMAL) {
							MediaPlayer mediaPlayer = MediaPlayer.create(Data.currentActivity, R.raw.outgoing_message);
							// MediaPlayer.create returns null when the resource cannot be
							// prepared. The player releases itself when playback completes.
							if (mediaPlayer != null) {
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.release();
									}
								});
								mediaPlayer.start();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// group invitation
		try {

			// This runs for every message, receipts included, and matches on a raw substring.
			if (resp.contains("<reason>")) {
				String newSender = message.getFrom().split("@")[0];
				// Takes the text between the first <reason> and the first </reason>, so
				// "<reason>Join us</reason>" gives "Join us". A missing closing tag makes
				// substring throw, and the catch below handles it.
				String reason = resp.substring(resp.indexOf("<reason>") + "<reason>".length(), resp.indexOf("</reason>"));

				// Both arguments are the sender's part before "@", for example "room" from
				// "room@muchost".
				UiChangesObserver.update2(UiEvent.groupInvited, newSender, message.getFrom().substring(0, message.getFrom().indexOf("@")), reason);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
