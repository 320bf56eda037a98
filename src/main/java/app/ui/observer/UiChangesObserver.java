/*
 * Turns chat-server events into local database writes, chat-list updates, notifications and screen
 * refreshes for whichever chat or call surface is open. Callers hand an event and positional
 * arguments to update2, which copies them into the shared pendingArgs list and calls dispatch. For
 * most events dispatch starts a new thread that reads the arguments by index, so the order a
 * caller passes must match the indexes that event's case reads. Handlers wrap ChatDatabase work in
 * openDatabase and closeDatabase, and post view changes through Data.currentActivity.runOnUiThread
 * because they run off the UI thread. Incoming text goes through a duplicate check and a delivery
 * receipt, then to incomingMessage2 or incomingGroupMessage2, or first to a Volley ContactDetails
 * request whose callback re-enters through update2 with a ...WithName event.
 */
package app.ui.observer;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.quatelin.R;
import com.quatelin.call.IncomingCallActivitym;
import com.quatelin.call.IncomingVoipCallActivity;
import com.quatelin.call.NonOverlayCallActivity;
import com.quatelin.chat.ActivityReply;
import com.quatelin.chat.ChatActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.GroupsFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ChatRecord;
import data.ConnectionPrefs;
import data.ContactDetails;
import data.Data;
import data.GroupMember;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.jivesoftware.smackx.muc.Affiliate;
import org.json.JSONArray;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.Logger;
import utils.TextCodec;
import utils.TimeUtils;
import utils.Utils2;

/**
 * Extends Observable, but the work is done through static methods; currentEvent is the only
 * instance field and toString is the only instance method. State is shared through static fields
 * here and in Data and the activity and service classes, such as the open chat jid and the unread
 * counters, and several handler threads read and write them.
 */
public class UiChangesObserver extends Observable {
	/**
	 * Starts as UiEvent.empty and no method of this class assigns it, so toString begins with that
	 * name followed by the pending arguments.
	 */
	private UiEvent currentEvent = UiEvent.empty;
	/**
	 * Replaced by a new list on every update2 call and handed to dispatch. Each handler thread
	 * keeps the list it was given, so a later update2 does not change the arguments of a handler
	 * already running. toString iterates this field, so update2 must have run at least once before
	 * toString is called.
	 */
	public static List<Object> pendingArgs;
	/**
	 * Set at class load to the current time in milliseconds, as text. The groupInfo handler does
	 * not touch it; the groupInvited handler overwrites it with the invited room id. Nothing else
	 * in this class reads it.
	 */
	public static String sessionKey = String.valueOf(System.currentTimeMillis());
	/**
	 * Written by the chatShareFile handler: 2 when the shared content type is video/mp4, otherwise
	 * 1. That handler keeps its own local copy for its branches, so this field only reflects the
	 * most recent shared file.
	 */
	public static int mediaType = 1;
	
	/**
	 * dispatch has cases for 21 of these 25 constants. empty, connect, groupChat and groupJoin
	 * have no case, so dispatch ignores them.
	 */
	public enum UiEvent {
		empty, connect, register, login, chatMessage, chatMessageWithName, chatShareFile, groupChat, groupCreate, groupJoin, groupInvited, groupChatMessage, groupChatMessageWithName, composing, paused, read, groupInfo, groupImage, receive, editGroupInfo, getAllGroups, deleteUser, addUser, lastSeen, subscribe
	}
	
	// Hides the session token when a request URL is written to the log
	private static String maskToken(String url) {
		// Replaces the exact text "&token=" followed by the current password with "&token=***".
		// For example, with password abc, "...&token=abc&action=x" is logged as
		// "...&token=***&action=x". The parameter string logged in syncContactDetails also
		// contains "&token=" after user=, so the same replacement applies there.
		return url.replace("&token=" + Data.connectionManager.getPassword(), "&token=***");
	}
	
	// A name used for a local file must be a single path component
	private static boolean isFileNameComponent(String name) {
		// Accepts a name only if it is non-null and non-empty, has no '/', '\\' or NUL character,
		// and is not "." or "..". For example, "group42" passes while "a/b" and ".." fail. Callers
		// check it before using a server-supplied room id, file id or contact id as part of a
		// saved file name, and they skip saving when it fails.
		return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0 && !name.equals(".") && !name.equals("..");
	}
	
	/**
	 * Asks the server connection for the room's owner affiliates, turns each into a GroupMember
	 * with a resolved display name, stores it with addMember and returns the list. Members that
	 * are neither the local identity nor already in Data.statusTexts are gathered into a comma
	 * list for syncContactDetails, which fetches their details in the background after this method
	 * returns. A null affiliate collection gives an empty list and no database or network work.
	 * Called by createGroup, and by the editGroupInfo handler after it deletes the old members.
	 */
	public static List<GroupMember> getGroupMembers2(final String jid) {
		Logger.logInfo("UiChangesObserver", "getGroupMembers(" + jid + ")");
		Collection<Affiliate> ownerCollection = Data.connectionConfig.getOwners2(jid);
		List<GroupMember> list = new ArrayList<GroupMember>();
		// Built as "id1,id2," with a trailing comma; two unknown members 111 and 222 give
		// "111,222,". If every member is already known or is the local identity, it stays empty
		// and syncContactDetails sends nothing.
		String contacts = "";
		if (ownerCollection != null) {
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			for (Affiliate affiliate : ownerCollection) {
				// Strips "@" plus the connection service name so members are stored by bare id; an
				// affiliate jid 555@<service> becomes 555. A jid on another domain keeps its
				// suffix.
				String member = affiliate.getJid().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
				// syncContactDetails puts each contact it fetches into Data.statusTexts, so
				// members already there are not requested again, and the local identity is never
				// requested.
				if(!Data.statusTexts.containsKey(member) && !member.equals(Data.connectionManager.getIdentity())){
					contacts += member + ",";
				}
				
				String memberName = "";
				// Display names are looked up in this order: the local identity's own name, then
				// the saved contact name, then the name stored for group members, then the bare
				// id. For a member 555 with no saved names the result is "555".
				if (member.equals(Data.connectionManager.getIdentity())) {
					memberName = Data.connectionManager.getIdentityName();
				} else {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					memberName = ChatDatabase.getInstance(Data.currentActivity).getContactName(member);
					if (memberName.equals(""))
						memberName = ChatDatabase.getInstance(Data.currentActivity).getMemberName(member);
					if (memberName.equals(""))
						memberName = member;
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				}
				
				// A random color index is stored as text on the member, while the picture path
				// comes from Utils2 using the color index it derives from the resolved name.
				int memberColorIndex = Utils2.randomColorIndex();
				GroupMember groupMember = new GroupMember(jid, member, "none", "true", "false", "true", ""
						+ memberColorIndex, memberName, Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(memberName))));
				// The entry for the local identity is rebuilt with the localized R.string.me label
				// and the identity's own picture. When no picture is set, it falls back to a color
				// picture derived from the identity name.
				if (member.equals(Data.connectionManager.getIdentity())) {
					String memberColor = Data.connectionManager.getIdentityUri();
					if (memberColor.equals(""))
						memberColor = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.connectionManager.getIdentityName())));
					groupMember = new GroupMember(jid, member, "none", "true", "false", "true", "memberColor", Data.currentActivity
							.getResources().getString(R.string.me), memberColor);
				}
				list.add(groupMember);
				// Every member, the local identity included, is written to the database as it is
				// built. The returned list holds the same objects in affiliate order.
				ChatDatabase.getInstance(Data.currentActivity).addMember(groupMember);
			}
			
			// Runs before the final close and only queues a network request. The member rows
			// written above do not wait for the response; syncContactDetails later updates them
			// through updateAffiliate.
			syncContactDetails(contacts, jid, false);
			
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		}

		return list;
	}
	
	/**
	 * Resends stored messages whose status is "-1" on a new thread. Only result 3 (sent) marks a
	 * message "3", as the server's receipt does; "1" stays for read. Any other result leaves it at
	 * "-1" for the next login.
	 */
	public static void sendDelayedMessages2() {
		Logger.logInfo("sendDelayedMessages", "sendDelayedMessages()");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					// The delayed list is read once, at the start; messages stored after this
					// point wait for the next call.
					List<ChatMessage> chatList = ChatDatabase.getInstance(Data.currentActivity).getDelayedMessages();
					for(int i=0;i<chatList.size();i++){
						String chatType = "chat";
						// When getChatType2 returns an empty string the message is sent as
						// one-to-one. Any value other than "chat" sends it to a group.
						String chatType2 = ChatDatabase.getInstance(Data.currentActivity).getChatType2(chatList.get(i).chatJid);
						if(!chatType2.equals(""))
							chatType = chatType2;
						// Rows returned with a status other than "-1" are left untouched.
						if(chatList.get(i).status.equals("-1")){
							if(chatType.equals("chat")){
								Logger.logInfo("sendDelayedMessages", "send chatMessage (" + chatList.get(i).messageId + ") to " + chatList.get(i).chatJid);
								// Rebuilds the full address from the value Utils2.getPhonePart
								// returns for the stored chat jid, plus "@" and the service name.
								int result = Data.connectionConfig.sendChatMessage(Utils2.getPhonePart(chatList.get(i).chatJid) + "@" + ConnectionPrefs.getConnService(Data.appContext), chatList.get(i).text, chatList.get(i).messageId);
								if(result == 3){
									ChatDatabase.getInstance(Data.currentActivity).updateMessageStatus(chatList.get(i).chatJid, chatList.get(i).messageId, "3");
								}
							} else {
								Logger.logInfo("sendDelayedMessages", "send groupMessage (" + chatList.get(i).messageId + ") to " + chatList.get(i).chatJid);
								// Group sends pass only the phone part, without any host suffix,
								// to sendGroupMessage2.
								int result = Data.connectionConfig.sendGroupMessage2(Utils2.getPhonePart(chatList.get(i).chatJid), chatList.get(i).text, chatList.get(i).messageId);
								if(result == 3){
									ChatDatabase.getInstance(Data.currentActivity).updateMessageStatus(chatList.get(i).chatJid, chatList.get(i).messageId, "3");
								}
							}
						}
					}
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The thread starts and the method returns at once, so a caller such as the login handler
		// does not wait for the resends.
		thread.start();
	}

	@SuppressWarnings("unused")
	public static void dispatch(final UiEvent event, final List<Object> args) {
		Logger.logInfo("UiChangesObserver", "obs()");
		try {
			switch (event) {
				// subscribe: args[1] is the contact's jid and args[2] a presence word. "fg" or
				// "Reconnected" records the contact as Online. "bg" or "Disconnected" records the
				// current time, formatted by TimeUtils. Any other word changes nothing.
				case subscribe:
					Thread thread_subscribe = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "subscribe: " + args.toString());
								String member = args.get(1).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
								String presence = args.get(2).toString();
								
								String lastOnline = presence;
								if(presence.equals("fg") || presence.equals("Reconnected")){
									lastOnline = "Online";
									Data.contactNames.put(member, "Online");
								}
								else if(presence.equals("bg") || presence.equals("Disconnected")){								
									lastOnline = TimeUtils.formatDateTime(Calendar
											.getInstance().getTimeInMillis());
									Data.contactNames.put(member, lastOnline);
								}
									
								// lastOnline differs from the raw word only when one of the
								// mappings above applied, so screens are updated only for those
								// four words. For example, "fg" becomes "Online" and the header is
								// rewritten.
								if(!lastOnline.equals(args.get(2).toString())){									
									// The chat screen takes priority over the incoming-call screen
									// for the same contact. The reply screen is checked separately
									// and can be updated as well. Each shared static text is set
									// before posting, because the posted runnable reads that field
									// when it later runs on the UI thread.
									if (ChatActivity.currentActivity != null && Data.openChatJid.equals(member)) {
										ChatActivity.placeholderText = lastOnline;
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												ChatActivity.membersView.setTextColor(Color.BLACK);
												ChatActivity.membersView.setText(ChatActivity.placeholderText); 
											}
										});
									} 
									else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(member)) {
										IncomingCallActivitym.sessionState = lastOnline;
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												IncomingCallActivitym.statusText.setTextColor(Color.BLACK);
												IncomingCallActivitym.statusText.setText(IncomingCallActivitym.sessionState); 
											}
										});
									} 
										
									if (ActivityReply.activity != null && Data.openChatJid.equals(member)) {
										ActivityReply.lastName = lastOnline;
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												ActivityReply.membersView.setTextColor(Color.BLACK);
												ActivityReply.membersView.setText(ActivityReply.lastName);
											}
										});
									}
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "subscribe Exception: " + e);
							}
						}
					});
					thread_subscribe.start();
					break;
				// lastSeen: args[1] is the contact jid, and the whole argument list, turned into
				// text, holds a query element whose seconds attribute gives the contact's idle
				// time.
				case lastSeen:
					Thread thread_lastseen = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "lastSeen: " + args.toString());
								String arg = args.toString();
								String member = args.get(1).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
								// The +9 skips the nine characters of seconds=" so the value runs
								// up to the quote before "></query>. From
								// ...seconds="120"></query>... this yields "120". A non-numeric
								// value makes parseInt throw, which ends in the catch below.
								String lastSeen = arg.substring(arg.indexOf("seconds=\"") + 9, arg.indexOf("\"></query>"));
								// A value of "0" means the contact is active now, so "Online" is
								// stored and shown.
								if(lastSeen.equals("0")){
									Data.contactNames.put(member, "Online");
                                    if (ChatActivity.currentActivity != null && Data.openChatJid.equals(member)) {
										ChatActivity.placeholderText = "Online";
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												ChatActivity.membersView.setTextColor(Color.BLACK);
												ChatActivity.membersView.setText(ChatActivity.placeholderText); 
											}
										});
									} 
                                    else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(member)){										
										IncomingCallActivitym.sessionState = "Online";
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												IncomingCallActivitym.statusText.setTextColor(Color.BLACK);
												IncomingCallActivitym.statusText.setText(IncomingCallActivitym.sessionState); 
											}
										});
									}

                                    Logger.logWarning("UiChangesObserver", "Data.openChatJid: " + Data.openChatJid);
                                    if (ActivityReply.activity != null && Data.openChatJid.equals(member)) {
										ActivityReply.lastName = "Online";
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												ActivityReply.membersView.setTextColor(Color.BLACK);
												ActivityReply.membersView.setText(ActivityReply.lastName); 
											}
										});
									}
								}
								else{
									// Otherwise the last-seen moment is now minus the idle
									// seconds: "120" at 10:00:00 gives 09:58:00. Data.contactNames
									// gets that moment as epoch milliseconds in text, unlike
									// subscribe, which stores formatted text. The screens get the
									// formatted time.
									Calendar lastSeenTime = Calendar.getInstance();
									lastSeenTime.add(Calendar.SECOND, - Integer.parseInt(lastSeen));
									String lastOnline = String.valueOf(lastSeenTime.getTimeInMillis());
									Data.contactNames.put(member, lastOnline);
								
									if (ChatActivity.currentActivity != null && Data.openChatJid.equals(member)) {
										ChatActivity.placeholderText = TimeUtils.formatDateTime(lastSeenTime.getTimeInMillis());
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												ChatActivity.membersView.setTextColor(Color.BLACK);
												ChatActivity.membersView.setText(ChatActivity.placeholderText); 
											}
										});
									} 
									else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(member)) {
										IncomingCallActivitym.sessionState = TimeUtils.formatDateTime(lastSeenTime.getTimeInMillis());
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												IncomingCallActivitym.statusText.setTextColor(Color.BLACK);
												IncomingCallActivitym.statusText.setText(IncomingCallActivitym.sessionState); 
											}
										});
									} 
									
									if (ActivityReply.activity != null && Data.openChatJid.equals(member)) {
										ActivityReply.lastName = TimeUtils.formatDateTime(lastSeenTime.getTimeInMillis());
										
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												ActivityReply.membersView.setTextColor(Color.BLACK);
												ActivityReply.membersView.setText(ActivityReply.lastName); 
											}
										});
									}
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "lastSeen Exception: " + e);
							}
						}
					});
					thread_lastseen.start();
					break;
				
				// chatMessage: args[0] is the sender jid, args[1] the body, args[2] the message
				// id, args[3] the body format version and args[4] the timestamp.
				case chatMessage:
					Thread thread_chat = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "chatMessage: " + args.toString());
								String from = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
								String body = args.get(1).toString();
								String msgId = args.get(2).toString();
								String msgType = args.get(3).toString();
								String timestamp = args.get(4).toString();

								boolean flag = true;
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								// A message id already in the database marks a copy that was
								// stored before, and its body is not processed again.
								flag = ChatDatabase.getInstance(Data.currentActivity).messageExists(msgId);
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
															
								// The delivery receipt is sent before the duplicate test, so a
								// repeated copy is acknowledged too.
								Data.connectionConfig.sendReceiveMessage(from, from, "chat", msgId);
								if (!flag) {
									// If decoding throws, the body stays as received and the
									// message is still delivered.
									try {
										from = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
										// version 1.0 bodies are decoded with the sender as key
										if(msgType.equals("1.0"))
											body = TextCodec.decode(from, body);
									} catch (Exception e) {
									}
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
									if (contactName.equals(""))
										contactName = from;
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
									// After the fallback above, contactName equals the sender id
									// whenever no saved contact exists, so this test passes only
									// for a saved name. For an unknown sender 555 the name is
									// "555", and the server lookup path is taken instead.
									if (!contactName.equals("") && !contactName.equals(from))
										incomingMessage2(body, from, contactName, msgId, timestamp);
									else
										fetchContactAndNotify(from, body, msgId, timestamp);
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "chatMessage Exception: " + e);
							}
						}
					});
					thread_chat.start();
					break;
					
				// chatMessageWithName: args are body, sender id, display name, message id and
				// timestamp, in the order incomingMessage2 takes them. It is reached from
				// fetchContactAndNotify after chatMessage has already checked for duplicates and
				// sent the receipt, so neither is repeated here.
				case chatMessageWithName:
					Thread thread_chatwithname = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "chatMessageWithName: " + args.toString());
								incomingMessage2(args.get(0).toString(), args.get(1).toString(), args.get(2).toString(), args.get(3).toString(), args.get(4).toString());
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "chatMessageWithName Exception: " + e);
							}
						}
					});
					thread_chatwithname.start();
					break;
				
				// groupChatMessage: args[0] is room@mucHost/sender, args[1] the body, args[3] the
				// message id, args[4] the body format version and args[5] the timestamp.
				case groupChatMessage:
					Thread thread_groupchat = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "groupChatMessage: " + args.toString());
								String message = args.get(1).toString();
								String msgId = args.get(3).toString();
								// Splitting on "/" gives the room jid in params[0] and the sender
								// in params[1]; "team@<mucHost>/555" gives room "team" once the
								// host is removed, and sender "555". A value with no "/" has no
								// params[1]; the resulting exception at the receipt call is logged
								// by the catch.
								String[] params = args.get(0).toString().split("/");
								String group = params[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
								String msgType = args.get(4).toString();
								String timestamp = args.get(5).toString();
									
								boolean flag = true;
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								flag = ChatDatabase.getInstance(Data.currentActivity).messageExists(msgId);
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
																
								// As for one-to-one messages, the receipt goes out before the
								// duplicate test, addressed with the room and the sender.
								Data.connectionConfig.sendReceiveMessage(group, params[1], "muc", msgId);							
								if (!flag) {
									String from11 = args.get(0).toString();
									// A message whose full sender is this room with the local
									// phone as resource carries the local user's own phone, so it
									// is not stored or shown.
									if (!from11.equals(group + "@" + ConnectionPrefs.getConnMucHost(Data.appContext) + "/" + Data.connectionManager.getPhone())) {
										// The closing text-tag marker is removed from the body
										// before decoding.
										message = message.replace("</text-tag>", "");
										try {
											String from = params[1];
											if(msgType.equals("1.0"))
												message = TextCodec.decode(from, message);
										} catch (Exception e) {
										}
										// The sender name comes from the saved contact, then the
										// stored group member name, then the bare sender id.
										// groupFrom is therefore empty only when the sender part
										// itself is empty, and only then is the server lookup path
										// taken.
										ChatDatabase.getInstance(Data.currentActivity).openDatabase();
										String groupFrom = ChatDatabase.getInstance(Data.currentActivity).getContactName(params[1]);
										if (groupFrom.equals(""))
											groupFrom = ChatDatabase.getInstance(Data.currentActivity).getMemberName(params[1]);
										if (groupFrom.equals(""))
											groupFrom = params[1];
										ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
										 Logger.logInfo("UiChangesObserver", "groupFrom: " + groupFrom); 
										// incomingGroupMessage2 takes (body, sender id, room,
										// sender display name, id, timestamp), so its groupName
										// parameter receives the sender's display name here.
										if (!groupFrom.equals(""))
											incomingGroupMessage2(message, params[1], group, groupFrom, msgId, timestamp);
										else
											fetchGroupContactAndNotify(params[1], group, message, msgId, timestamp);
									}
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "groupChatMessage Exception: " + e);
							}
						}
					});
					thread_groupchat.start();
					break;
					
				// groupChatMessageWithName: args follow the order fetchGroupContactAndNotify
				// passes them: body, sender id, room id, sender display name, message id and
				// timestamp. The locals below take them in that order.
				case groupChatMessageWithName:
					Thread thread_groupwithname = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "groupChatMessageWithName: " + args.toString());
								String message = args.get(0).toString();
								String groupFrom = args.get(1).toString();
								String from = args.get(2).toString();
								String groupName = args.get(3).toString();
								String msgId = args.get(4).toString();
								String timestamp = args.get(5).toString();
								String from1 = args.get(0).toString();
								if (!from1.equals(from + "@" + ConnectionPrefs.getConnMucHost(Data.appContext) + "/" + Data.connectionManager.getPhone())) {
									// Passed on in incomingGroupMessage2's order, so from lands in
									// its group parameter and groupName in its display-name
									// parameter.
									incomingGroupMessage2(message, groupFrom, from, groupName, msgId, timestamp);
								}
							} catch (Exception e) {							
								Logger.logWarning("UiChangesObserver", "groupChatMessageWithName Exception: " + e);
							}
						}
					});
					thread_groupwithname.start();
					break;
					
				// login: args[0] is "true" on success. sendDelayedMessages2 starts its own thread,
				// so restoreGroups2 runs right away without waiting for the resends.
				case login:
					Thread thread_login = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "Login: " + args.toString());
								if(args.get(0).toString().equals("true")){
									Logger.logInfo("UiChangesObserver", "Logged in as " + Data.connectionManager.getIdentity());	
									sendDelayedMessages2();
									restoreGroups2();
								}
								else{
									Logger.logInfo("UiChangesObserver", "Failed login as " + Data.connectionManager.getIdentity());												
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "login Exception: " + e);
							}
						}
					});
					thread_login.start();
					break;
					
				// register and groupCreate are only logged, on the caller's thread.
				case register:
					Logger.logInfo("UiChangesObserver", "Register: " + args.toString());
					break;
					
				case groupCreate:
					Logger.logInfo("UiChangesObserver", "groupCreate: " + args.toString());
					break;
					
				// paused: args[0] is the sender jid and args[1] the message type, with "groupchat"
				// renamed to "muc". It undoes what composing showed: the chat-list subject goes
				// back to the last stored message, and the open chat or call header goes back to
				// its usual text.
				case paused: {
					Thread thread_paused = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logWarning("UiChangesObserver", "paused: " + args.toString());
								String from = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
								String type = args.get(1).toString();
								if (type.equals("groupchat"))
									type = "muc";
								String groupJid = "";
								
								// For one-to-one chats, "@" + service + "/Smack" is stripped from
								// the jid to get the peer id, and chat-list rows are keyed
								// peer:identity. Peer 555 with identity 999 matches row "555:999".
								if (type.equals("chat")) {
									groupJid = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext) + "/Smack", "");
									for (int index = 0; index < MainActivity.chatList.size(); index++) {
										if (MainActivity.chatList.get(index).jid
												.equals(groupJid + ":" + Data.connectionManager.getIdentity())) {
											String chatlistJid = groupJid + ":" + Data.connectionManager.getIdentity();
											ChatDatabase.getInstance(Data.currentActivity).openDatabase();
											final String trimmedSub = ChatDatabase.getInstance(Data.currentActivity).getLastMessage(chatlistJid);
											ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
											// The index is copied into a final local for the UI
											// runnable, and the loop stops at the first matching
											// row.
											final int pos = index;
											Data.currentActivity.runOnUiThread(new Runnable() {
												public void run() {
													MainActivity.chatList.get(pos).subject = trimmedSub;
													if (ChatsFragment.adapter != null)
														ChatsFragment.adapter.notifyDataSetChanged();
												}
											});
											break;
										}
									}
								} else if (type.equals("muc")) {
									// Group rows are keyed by the bare room id. The sender after
									// "/" is kept in from for the header checks below.
									String[] param = args.get(0).toString().split("/");
									groupJid = param[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
									from = param[1];
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									final String trimmedSub = ChatDatabase.getInstance(Data.currentActivity).getLastMessage(groupJid);
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

									for (int index = 0; index < MainActivity.chatList.size(); index++) {
										if (MainActivity.chatList.get(index).jid.equals(groupJid)) {
											final int pos = index;
											Data.currentActivity.runOnUiThread(new Runnable() {
												public void run() {
													MainActivity.chatList.get(pos).subject = trimmedSub;
													if (ChatsFragment.adapter != null)
														ChatsFragment.adapter.notifyDataSetChanged();
												}
											});
											break;
										}
									}
								}

								// Only the first open surface for this chat is updated, in the
								// order call overlay service, incoming-call screen, chat screen.
								// For groups, the member-list text is restored only when the
								// sender is a listed member other than the local phone, and return
								// ends the thread after the first match.
								if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) && Data.openChatJid.equals(groupJid)) {
									if (type.equals("chat")) {
										Data.currentActivity.runOnUiThread(new Runnable() {
											public void run() {
												CallOverlayViewService.chatMembers.setTextColor(Color.BLACK);
												CallOverlayViewService.chatMembers.setText("");
											}
										});
									} else {
										for (int index = 0; index < CallOverlayViewService.groupMembers.size(); index++) {
											if (CallOverlayViewService.groupMembers.get(index).number.equals(from)
													|| CallOverlayViewService.groupMembers.get(index).number.equals(from)) {
												if (!CallOverlayViewService.groupMembers.get(index).number.equals(Data.connectionManager.getPhone())) {
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															CallOverlayViewService.chatMembers.setTextColor(Color.BLACK);
															CallOverlayViewService.chatMembers.setText(CallOverlayViewService.membersNames);
														}
													});
													return;
												}
											}
										}
									}
								} else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(groupJid)) {
									if (type.equals("chat")) {
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												IncomingCallActivitym.statusText.setTextColor(Color.BLACK);
												IncomingCallActivitym.statusText.setText(IncomingCallActivitym.sessionState); 
											}
										});
									} else {
										for (int index = 0; index < IncomingCallActivitym.participants.size(); index++) {
											if (IncomingCallActivitym.participants.get(index).number.equals(from)
													|| IncomingCallActivitym.participants.get(index).number.equals(from)) {
												if (!IncomingCallActivitym.participants.get(index).number.equals(Data.connectionManager.getPhone())) {
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															IncomingCallActivitym.statusText.setTextColor(Color.BLACK);
															IncomingCallActivitym.statusText.setText(IncomingCallActivitym.participantsText); 
														}
													});
													return;
												}
											}
										}
									}
								} else if (ChatActivity.currentActivity != null && Data.openChatJid.equals(groupJid)) {
									if (type.equals("chat")) {
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												ChatActivity.membersView.setTextColor(Color.BLACK);
												ChatActivity.membersView.setText(ChatActivity.placeholderText); 
											}
										});
									} else {
										for (int index = 0; index < ChatActivity.groupMembers.size(); index++) {
											if (ChatActivity.groupMembers.get(index).number.equals(from)
													|| ChatActivity.groupMembers.get(index).number.equals(from)) {
												if (!ChatActivity.groupMembers.get(index).number.equals(Data.connectionManager.getPhone())) {
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															ChatActivity.membersView.setTextColor(Color.BLACK);
															ChatActivity.membersView.setText(ChatActivity.membersNames); 
														}
													});
													return;
												}
											}
										}
									}
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "paused Exception: " + e);
							}
						}
					});
					thread_paused.start();
					break; }
					
				// composing: same argument layout and surface order as paused, but it shows
				// typing. The chat row subject becomes the typing text, or "<name> typing" for
				// groups, and the matching header turns red.
				case composing: {
					Thread thread_composing = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "composing: " + args.toString());

								String from = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
								String type = args.get(1).toString();
								if (type.equals("groupchat"))
									type = "muc";
								String groupJid = "";
								if (type.equals("chat")) {
									groupJid = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext) + "/Smack", "");
									for (int index = 0; index < MainActivity.chatList.size(); index++) {
										if (MainActivity.chatList.get(index).jid
												.equals(groupJid + ":" + Data.connectionManager.getIdentity())) {
											final int pos = index;
											Data.currentActivity.runOnUiThread(new Runnable() {
												public void run() {
													MainActivity.chatList.get(pos).subject = Data.currentActivity.getResources().getString(
															R.string.typing);
													if (ChatsFragment.adapter != null)
														ChatsFragment.adapter.notifyDataSetChanged();
												}
											});
											break;
										}
									}
								} else if (type.equals("muc")) {
									String[] param = args.get(0).toString().split("/");
									groupJid = param[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
									from = param[1];
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									// The group sender's name comes from the saved contact, then
									// the stored member name.
									String groupFrom = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
									if (groupFrom.equals(""))
										groupFrom = ChatDatabase.getInstance(Data.currentActivity).getMemberName(from);
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

									for (int index = 0; index < MainActivity.chatList.size(); index++) {
										if (MainActivity.chatList.get(index).jid.equals(groupJid)) {
											final int pos = index;
											// groupFrom is reassigned above, so it is copied to a
											// final local that the UI runnable can capture.
											final String groupFrom2 = groupFrom;
											Data.currentActivity.runOnUiThread(new Runnable() {
												public void run() {
													MainActivity.chatList.get(pos).subject = groupFrom2
															+ " "
															+ Data.currentActivity.getResources()
																	.getString(R.string.typing_lowcase);
													if (ChatsFragment.adapter != null)
														ChatsFragment.adapter.notifyDataSetChanged();
												}
											});
											break;
										}
									}
								}

								if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) && Data.openChatJid.equals(groupJid)) {
									if (type.equals("chat")) {
										Data.currentActivity.runOnUiThread(new Runnable() {
											public void run() {
												CallOverlayViewService.chatMembers.setTextColor(Color.RED);
												CallOverlayViewService.chatMembers.setText(Data.currentActivity.getResources().getString(
														R.string.typing_lowcase));
											}
										});
									} else {
										for (int index = 0; index < CallOverlayViewService.groupMembers.size(); index++) {
											if (CallOverlayViewService.groupMembers.get(index).number.equals(from)
													|| CallOverlayViewService.groupMembers.get(index).number.equals(from)) {
												if (!CallOverlayViewService.groupMembers.get(index).number.equals(Data.connectionManager.getPhone())) {
													// The member's position is captured so the UI
													// runnable reads the name of that same entry.
													final int pos = index;
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															CallOverlayViewService.chatMembers.setTextColor(Color.RED);
															CallOverlayViewService.chatMembers.setText(CallOverlayViewService.groupMembers
																	.get(pos).name
																	+ " "
																	+ Data.currentActivity.getResources().getString(
																			R.string.typing_lowcase));
														}
													});
													return;
												}
											}
										}
									}
								} else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(groupJid)) {
									if (type.equals("chat")) {
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												IncomingCallActivitym.statusText.setTextColor(Color.RED);
												IncomingCallActivitym.statusText.setText(Data.currentActivity.getResources().getString(
														R.string.typing_lowcase)); 
											}
										});
									} else {
										for (int index = 0; index < IncomingCallActivitym.participants.size(); index++) {
											if (IncomingCallActivitym.participants.get(index).number.equals(from)
													|| IncomingCallActivitym.participants.get(index).number.equals(from)) {
												if (!IncomingCallActivitym.participants.get(index).number
														.equals(Data.connectionManager.getPhone())) {
													final int pos = index;
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															IncomingCallActivitym.statusText.setTextColor(Color.RED);
															IncomingCallActivitym.statusText.setText(IncomingCallActivitym.participants
																	.get(pos).name
																	+ " "
																	+ Data.currentActivity.getResources().getString(
																			R.string.typing_lowcase)); 
														}
													});
													return;
												}
											}
										}
									}
								} else if (ChatActivity.currentActivity != null && Data.openChatJid.equals(groupJid)) {
									if (type.equals("chat")) {
										Data.currentActivity.runOnUiThread(new Runnable() { 
											public void run() {
												ChatActivity.membersView.setTextColor(Color.RED);
												ChatActivity.membersView.setText(Data.currentActivity.getResources().getString(
														R.string.typing_lowcase)); 
											}
										});
									} else {
										for (int index = 0; index < ChatActivity.groupMembers.size(); index++) {
											if (ChatActivity.groupMembers.get(index).number.equals(from)
													|| ChatActivity.groupMembers.get(index).number.equals(from)) {
												if (!ChatActivity.groupMembers.get(index).number.equals(Data.connectionManager.getPhone())) {
													final int pos = index;
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															ChatActivity.membersView.setTextColor(Color.RED);
															ChatActivity.membersView.setText(ChatActivity.groupMembers.get(pos).name
																	+ " "
																	+ Data.currentActivity.getResources().getString(R.string.typing_lowcase)); 
														}
													});
													return;
												}
											}
										}
									}
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "composing Exception: " + e);
							}
						}
					});					
					thread_composing.start();
					break; }
					
				// read: args[0] is the sender jid, args[1] the type, args[2] comma-separated
				// message ids and args[4] the destination jid. Each listed message gets is_own set
				// to "1"; "a1,a2" updates two rows.
				case read: {
					Thread thread_read = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "read: " + args.toString());
								String[] ids = args.get(2).toString().split(",");
								String destJid = args.get(4).toString();
								String type = args.get(1).toString();
								if (type.equals("groupchat"))
									type = "muc";
								String jid = "";
								// jid is the bare peer for one-to-one chats and the bare room for
								// groups; any other type leaves it empty.
								if (type.equals("chat"))
									jid = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext) + "/Smack", "");
								else if (type.equals("muc"))
									jid = args.get(0).toString().split("/")[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");

								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								for (int i = 0; i < ids.length; i++) {
									ContentValues values = new ContentValues();
									values.put("is_own", "1");
									ChatDatabase.getInstance(Data.currentActivity).updateMessage(ids[i], values);
								}
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

								// Only the first open surface whose open chat equals either the
								// destination or the sender reloads its messages. They are checked
								// in the order overlay service, non-overlay call, VoIP call,
								// incoming call, chat screen.
								if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)
										&& (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									CallOverlayViewService.loadMessages();
								} else if (NonOverlayCallActivity.instance != null && (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									NonOverlayCallActivity.loadMessagesFromDb();
								} else if (IncomingVoipCallActivity.instance != null && (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									IncomingVoipCallActivity.loadChatMessages();
								} else if (IncomingCallActivitym.activity != null && (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									IncomingCallActivitym.loadMessages();
								} else if (ChatActivity.currentActivity != null && (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									ChatActivity.getMessagesFromDB(false);
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "read Exception: " + e);
							}
						}
					});
					thread_read.start();
					break; }
				
				// receive: same layout and same first-matching-surface reload as read, but each
				// listed message gets status "2" through updateMessageStatusById.
				case receive: {
					Thread thread_receive = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "receive: " + args.toString());
								String[] ids = args.get(2).toString().split(",");
								String destJid = args.get(4).toString();
								String type = args.get(1).toString();
								if (type.equals("groupchat"))
									type = "muc";
								String jid = "";
								if (type.equals("chat"))
									jid = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext) + "/Smack", "");
								else if (type.equals("muc"))
									jid = args.get(0).toString().split("/")[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");

								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								for (int i = 0; i < ids.length; i++) {
									ChatDatabase.getInstance(Data.currentActivity).updateMessageStatusById(ids[i], "2");
								}
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

								Logger.logInfo("UiChangesObserver", "receive openChatJid: " + Data.openChatJid + " chatJid: " + destJid);
								if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)
										&& (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									CallOverlayViewService.loadMessages();
								} else if (NonOverlayCallActivity.instance != null && (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									NonOverlayCallActivity.loadMessagesFromDb();
								} else if (IncomingVoipCallActivity.instance != null && (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									IncomingVoipCallActivity.loadChatMessages();
								} else if (IncomingCallActivitym.activity != null && (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									IncomingCallActivitym.loadMessages();
								} else if (ChatActivity.currentActivity != null && (Data.openChatJid.equals(destJid) || Data.openChatJid.equals(jid))) {
									ChatActivity.getMessagesFromDB(false);
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "receive Exception: " + e);
							}
						}
					});
					thread_receive.start();
					break; }
				
				// groupInvited: args[0] is the room id and args[2] its name. The room id is stored
				// in sessionKey, the local identity joins the room, and createGroup stores the
				// room with the default chat subject text and refreshes the lists.
				case groupInvited: {
					Thread thread_groupinvited = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "groupInvited: " + args.toString());
								sessionKey = args.get(0).toString();
								Data.connectionConfig.joinGroup2(args.get(0).toString(), Data.connectionManager.getIdentity());
								createGroup(args.get(0).toString(), args.get(2).toString(), Data.currentActivity.getResources().getString(R.string.chat_default_subject), true);
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "groupInvited Exception: " + e);
							}
						}
					});
					thread_groupinvited.start();
					break; }

				// getAllGroups: the thread is kept in Data.reconnectThread, so other code can
				// reach the running listing.
				case getAllGroups: {
					Data.reconnectThread = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "getAllGroups: " + args.toString());
								Map<String, String> map = new HashMap<String, String>();
								// args[0] is raw listing text. Each pass takes the room id between
								// jid=" and "@" + mucHost, and the name between name=" and " (";
								// the +5 and +6 skip those opening markers. Everything up to and
								// including the first " (" is then dropped, so the next pass
								// starts at the following entry. With jid="abc@<mucHost>"
								// name="Team (3)" this gives room abc and name Team. The loop
								// stops when the remaining text has no "jid", and a parsing
								// exception ends the whole listing in the catch.
								String arg = args.get(0).toString();
								while (arg.contains("jid")) {
									String group = arg.substring(arg.indexOf("jid=\"") + 5, arg.indexOf("@" + ConnectionPrefs.getConnMucHost(Data.appContext)));
									String groupName = arg.substring(arg.indexOf("name=\"") + 6, arg.indexOf(" ("));
									arg = arg.substring(arg.indexOf(" (") + 2, arg.length());
									Logger.logInfo("UiChangesObserver", "getAllGroups groupJid: " + group + " groupName: " + groupName);
									// An entry whose name equals its id is logged and skipped. The
									// map keeps a room from being created twice within one
									// listing.
									if (!groupName.equals(group) ) {
										if (!map.containsKey(group)) {
											createGroup(group, groupName, Data.currentActivity.getResources()
													.getString(R.string.chat_default_subject), true);
											map.put(group, group);	
										}
									} else {
										Logger.logWarning("UiChangesObserver", "Error: group " + group
												+ " not created.");
									}
									
									// Waits one second between entries, so the createGroup threads
									// started for successive rooms are spread out rather than
									// launched all at once.
									try {
										Thread.sleep(1000);
									} catch (Exception e) {									
									}
								}
							} catch (Exception e) {
								Logger.logWarning("UiChangesObserver", "getAllGroups Exception: " + e);
							}
						}
					});
					Data.reconnectThread.start();
					break; }

				// groupInfo: args[0] is room@mucHost/sender. A local notice that the sender
				// changed the room name is stored in the room's chat. The room is then set up
				// again through createGroup3, and its info is requested with getGroupInfo2.
				case groupInfo: {
					Thread thread_groupinfo = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "groupInfo: " + args.toString());								
								String[] param = args.get(0).toString().split("/");
								String groupJid = param[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
								String from = param[1];
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								String groupFrom = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
								if (groupFrom.equals(""))
									groupFrom = ChatDatabase.getInstance(Data.currentActivity).getMemberName(from);
								if (groupFrom.equals(""))
									groupFrom = from;
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								// The notice text is three spaces, the sender's display name and
								// the localized info_change_group_name text. saveSentMessage
								// writes it on its own thread as a type 4 message from the local
								// user.
								saveSentMessage("   " + groupFrom + Data.currentActivity.getResources().getString(R.string.info_change_group_name), groupJid);
																
								Data.connectionConfig.createGroup3(groupJid, Data.connectionManager.getIdentity(), null);
								Data.connectionConfig.getGroupInfo2(groupJid);
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "groupInfo Exception: " + e);
							}
						}
					});					
					thread_groupinfo.start();
					break; }

				// editGroupInfo: args[0] is raw room info text. The name lies between name=" and "
				// type="text", and the room id between from=" and "@" + mucHost.
				case editGroupInfo: {
					Thread thread_edit = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "editGroupInfo: " + args.toString());
								String arg = args.get(0).toString();
								String groupName = arg.substring(arg.indexOf("name=\"") + 6, arg.indexOf("\" type=\"text\""));
								String group_tmp = arg.substring(arg.indexOf("from=\"") + 6, arg.indexOf("@" + ConnectionPrefs.getConnMucHost(Data.appContext)));
								String group = group_tmp;
								
								Logger.logWarning("UiChangesObserver", "editGroupInfo: groupName: " + groupName);
								
								// A name equal to the id is ignored. An unknown room is created
								// through createGroup with no creator text. A known room gets the
								// new name, has its members deleted and fetched again from the
								// server, and then the chat list, group list and open chat title
								// are refreshed.
								if (!groupName.equals(group)) {
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									if (!ChatDatabase.getInstance(Data.currentActivity).chatExists(group)) {
										// Both branches close the database before running code
										// that opens it again.
										ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
										createGroup(group, groupName, "", true);
									} else {
										ContentValues values = new ContentValues();
										values.put("name", groupName);
										ChatDatabase.getInstance(Data.currentActivity).updateChat(group, values);
										ChatDatabase.getInstance(Data.currentActivity).deleteMembers(group);
										ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
										getGroupMembers2(group);
										// Each refresh has its own try, so a failure in one still
										// lets the others run.
										try {
											ChatsFragment.updateChats2();
										} catch (Exception e) {
											e.printStackTrace();
										}
										try {
											GroupsFragment.loadGroups();
										} catch (Exception e) {
											e.printStackTrace();
										}
										try {
											if (ChatActivity.currentActivity != null && Data.openChatJid.equals(group)) {
												ChatActivity.updateChatName();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "editGroupInfo Exception: " + e);
							}
						}
					});					
					thread_edit.start();
					break; }

				// deleteUser: args[0] is room@mucHost/..., and args[2] is the removed member id.
				// The member's affiliate row is deleted, and when that member is the local phone
				// the chat is flagged is_banned = 1.
				case deleteUser: {
					Thread thread_delete = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "deleteUser: " + args.toString());
								String group = args.get(0).toString().split("/")[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
								
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								ChatDatabase.getInstance(Data.currentActivity).deleteAffiliate(group, args.get(2).toString());
								if (Data.connectionManager.getPhone().equals(args.get(2).toString())) {
									ContentValues values = new ContentValues();
									values.put("is_banned", 1);
									ChatDatabase.getInstance(Data.currentActivity).updateChat(group, values);
								}
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "deleteUser Exception: " + e);
							}
						}
					});					
					thread_delete.start();
					break; }

				// addUser: args[2] is the added member. When it is the local phone the is_banned
				// flag is cleared, and the room info is then requested again. Each step has its
				// own try, so a database failure does not stop the request.
				case addUser: {
					Thread thread_add = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "addUser: " + args.toString());
								String group = args.get(0).toString().split("/")[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
								String member = args.get(2).toString();

								try {
									if (member.equals(Data.connectionManager.getPhone())) {
										ChatDatabase.getInstance(Data.currentActivity).openDatabase();
										ContentValues values = new ContentValues();
										values.put("is_banned", 0);
										ChatDatabase.getInstance(Data.currentActivity).updateChat(group, values);
										ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									Data.connectionConfig.getGroupInfo2(group);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "addUser Exception: " + e);
							}
						}
					});					
					thread_add.start();
					break; }

				// groupImage: args[0] is room@mucHost/sender and args[1] the update kind. For kind
				// updateGroupImage no notice is stored; any other kind stores a notice naming the
				// sender, on a separate thread.
				case groupImage: {
					Thread thread_image = new Thread(new Runnable() {
						public void run() {
							try {

								Logger.logInfo("UiChangesObserver", "groupImage: " + args.toString());
								String[] params = args.get(0).toString().split("/");
								final String group = params[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
								String from = params[1];
								final String groupFrom = from;
								String type = args.get(1).toString();
								if (type.equals("updateGroupImage")) {
									// do nothing
								} else {
									new Thread(new Runnable() {
										public void run() {
											ChatDatabase.getInstance(Data.currentActivity).openDatabase();
											String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(groupFrom);
											if (contactName.equals(""))
												contactName = ChatDatabase.getInstance(Data.currentActivity).getMemberName(groupFrom);
											if (contactName.equals(""))
												contactName = groupFrom;
											ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
											saveSentMessage("   " + contactName
													+ Data.currentActivity.getResources().getString(R.string.info_change_group_image), group);
										}
									}).start();
								}

								// Download address for the full room picture (preview=false),
								// built from the local phone, the session password as token, and
								// the room id.
								String src = AppConfig.apiBaseUrl + "FileDownload?" + "user=" + Data.connectionManager.getPhone() + "&token="
										+ Data.connectionManager.getPassword() + "&action=groupImage" + "&fileId=" + group + "&preview=false"
										+ "&from=";
									
								Logger.logInfo("UiChangesObserver", "groupImage url: " + maskToken(src));

								// The download runs on its own thread, and the list refreshes
								// below do not wait for it. The chat row's uri becomes the saved
								// path. It stays empty when no bitmap comes back or the room id is
								// not a valid file name, and becomes "none" when the download
								// throws.
								Thread thread = new Thread(new Runnable() {
									public void run() {
										String croppedPath = "";
										try {
											Bitmap myBitmap = Utils2.getSmallBitmapFromUrl(src, 500);
											if (myBitmap != null && isFileNameComponent(group)) {
												croppedPath = Utils2.saveAndHideBitmap(myBitmap, group);
												Logger.logInfo("UiChangesObserver", "groupImage FILE_DOWNLOAD Success " + croppedPath);
											}
										} catch (Exception e) {
											e.printStackTrace();
											Logger.logInfo("UiChangesObserver", "groupImage FILE_DOWNLOAD Failed");
											croppedPath = "none";
										}
										
										// The uri column is written whatever the download outcome,
										// so an empty or rejected download replaces any earlier
										// path.
										ChatDatabase.getInstance(Data.currentActivity).openDatabase();
										ContentValues values = new ContentValues();
										values.put("uri", croppedPath);
										ChatDatabase.getInstance(Data.currentActivity).updateChat(group, values);
										ChatDatabase.getInstance(Data.currentActivity).closeDatabase();


										try{								
											// Picasso caches by URI, so invalidating the File for
											// the room's picture makes later loads read the file
											// again.
											File file = new File("/storage/emulated/0/.ChatAppData/" + group + ".jpeg");	
											Picasso.with(Data.currentActivity).invalidate(file);									
										}catch (Exception e) {	
											e.printStackTrace();
										}	
									}
								});thread.start();								
								
								// These refreshes run on the outer handler thread right after the
								// download thread starts, each in its own try.
								try {
									ChatsFragment.updateChats2();
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									GroupsFragment.loadGroups();
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									if (ChatActivity.currentActivity != null && Data.openChatJid.equals(group)) {
										ChatActivity.updateChatImage2();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "groupImage Exception: " + e);
							}										
						}
					});		
					thread_image.start();
					break; }
				// chatShareFile: args[0] is the sender jid, args[1] the file id, args[2] the
				// content type, args[3] the caption, args[5] the conversation jid
				// (room@mucHost/sender for groups), args[6] the type, args[7] the message id and
				// args[8] the timestamp.
				case chatShareFile: {
					Thread thread_shareFile = new Thread(new Runnable() {
						public void run() {
							try {
								Logger.logInfo("UiChangesObserver", "chatShareFile: " + args.toString());								
								boolean isAnswerPresent = false;
								
								// The duplicate test comes first. The receipt below is still sent
								// for a repeated id, but nothing is stored or shown for it.
								String msgIDD = args.get(7).toString();
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								isAnswerPresent = ChatDatabase.getInstance(Data.currentActivity).messageExists(msgIDD); 
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								
								String cType = args.get(2).toString();
								Logger.logInfo("UiChangesObserver", "cType: " + cType);
								// mediaType is kept in a local for this file and read again below
								// in the same handler: 2 for video/mp4, 1 for anything else. The
								// shared static field is also set to it.
								int mediaType = 1;
								if(cType.equals("video/mp4")){
									mediaType = 2;
								}
								UiChangesObserver.mediaType = mediaType;
																
								String fileId = args.get(1).toString();
								String contentType = args.get(2).toString();
								String caption = args.get(3).toString();
								String from = args.get(0).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
								final String timestamp = args.get(8).toString();
								String type  =  args.get(6).toString();
								if (type.equals("groupchat"))
									type = "muc";
								String chatJid = "";
								
								String jid = "";
								// For one-to-one shares, jid is the bare peer and from the bare
								// sender. For groups, jid is the room and from is replaced by the
								// sender part after "/".
								if (type.equals("chat")) {
									jid = args.get(5).toString().replace("@" + ConnectionPrefs.getConnService(Data.appContext) + "/Smack", "");
								} else if (type.equals("muc")) {
									String[] param = args.get(5).toString().split("/");
									jid = param[0].replace("@" + ConnectionPrefs.getConnMucHost(Data.appContext), "");
									from = param[1];
								}

								// Delivery receipt: groups are addressed by room and sender,
								// one-to-one chats by the sender twice, as in the text message
								// handlers.
								if (type.equals("muc")) {
									String[] param = args.get(5).toString().split("/");
									Data.connectionConfig.sendReceiveMessage(jid, param[1], type,
											msgIDD);
								} else {
									Data.connectionConfig.sendReceiveMessage(from, from, type,
											msgIDD);
								}
								
								if(!isAnswerPresent){
									// The top popup is shown when no chat screen is open, or when
									// the open chat is this conversation. Its subtitle is a
									// character built from a configured code point followed by
									// "video" or "image"; other content types give an empty
									// subtitle.
									if (ChatActivity.currentActivity == null || Data.openChatJid.equals(jid)) {
										final String chatJid1 = from;
										final String type1 = type;
										final String jid1 = jid;
										Data.currentActivity.runOnUiThread(new Runnable() {
											public void run() {
												String subtitle = "";
												if (contentType.contains("video/mp4"))
													subtitle = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
												else if (contentType.contains("image/jpeg"))
													subtitle = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
												MainActivity.showTopPopup2(subtitle, chatJid1, type1, jid1);
											}
										});
									}
									
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									String chatName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
									if (chatName.equals(""))
										chatName = ChatDatabase.getInstance(Data.currentActivity).getMemberName(from);
									if (chatName.equals(""))
										chatName = from;
									String senderName = "";
									// Group shares from someone else get a "<name>: " prefix in
									// the chat-list subject; one-to-one shares have none.
									if (type.equals("muc") && !from.equals(Data.connectionManager.getPhone())) {
										senderName = chatName + ": ";
									}
									String subText = "";
									if (contentType.contains("video/mp4"))
										subText = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
									else if (contentType.contains("image/jpeg"))
										subText = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
									ContentValues values = new ContentValues();
									values.put("subject", senderName + subText);
									values.put("timestamp", timestamp);
									// The chat row is keyed by the room id for groups and by
									// peer:identity for one-to-one chats, and the matching
									// in-memory list row gets the same subject.
									if (type.equals("muc")) {
										ChatDatabase.getInstance(Data.currentActivity).updateChat(jid, values);
										int pos = 0;

										try {
											for (pos = 0; pos < MainActivity.chatList.size(); pos++) {
												if (MainActivity.chatList.get(pos).jid.equals(jid)) {
													MainActivity.chatList.get(pos).subject = senderName + subText;
													break;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										ChatDatabase.getInstance(Data.currentActivity).updateChat(jid + ":" + Data.connectionManager.getIdentity(),
												values);
										int pos = 0;

										try {
											for (pos = 0; pos < MainActivity.chatList.size(); pos++) {
												if (MainActivity.chatList.get(pos).jid
														.equals(jid + ":" + Data.connectionManager.getIdentity())) {
													MainActivity.chatList.get(pos).subject = senderName + subText;
													break;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
									// Everything below, including the thumbnail, storage, routing
									// and list refresh, happens only for shares sent by another
									// user.
									if (!from.equals(Data.connectionManager.getPhone())) {
										// Preview download (preview=true) of the shared file. The
										// bitmap is saved under thumb_<fileId>_thumbnail, and that
										// path is used as both the picture and the video
										// thumbnail. croppedPath stays empty when no bitmap comes
										// back, the file id is not a valid file name, or the
										// download throws.
										String src = AppConfig.apiBaseUrl + "FileDownload?" + "user="
												+ Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword()
												+ "&action=share" + "&fileId=" + fileId + "&preview=true" + "&from=";
										Logger.logInfo("UiChangesObserver", "chatShareFile url: " + maskToken(src));
										String croppedPath = "";
										try {
											Bitmap myBitmap = Utils2.getSmallBitmapFromUrl(src, 500);
											if (myBitmap != null && isFileNameComponent(fileId)) {
												croppedPath = Utils2.saveBitmapToQuatelinFolder(myBitmap, "thumb_" + fileId + "_thumbnail");
												Logger.logInfo("UiChangesObserver", "chatShareFile FILE_DOWNLOAD Success " + croppedPath);
											}
										} catch (Exception e) {
											e.printStackTrace();
											Logger.logInfo("UiChangesObserver", "chatShareFile FILE_DOWNLOAD Failed");
										}
										// The bundle carries the notification's target chat. It is
										// filled here when the app is not visible, and in the last
										// branch further down when another chat screen is open.
										final Bundle bundle = new Bundle();
										// With the app not visible, the first open surface for
										// this conversation is chosen in the order overlay
										// service, non-overlay call, VoIP call, incoming call,
										// chat screen. If none is open, the share is stored and a
										// notification posted.
										if (!MainActivity.appVisible) {
											Logger.logInfo("UiChangesObserver", "((0))"); 
											bundle.putString("toJid", jid);											
											bundle.putString("callerNumber", jid);
											bundle.putString("type", type);
											bundle.putString("jid", jid);
											if (type.equals("muc"))
												bundle.putString("isConf", "true");
											else
												bundle.putString("isConf", "false");										
											
											if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)
													&& Data.openChatJid.equals(jid)) {
												CallOverlayViewService.loadMessages();
												// If the surface's auto-open flag is set and its
												// chat panel is hidden, the flag is cleared and the
												// chat button clicked once, so later shares only
												// raise the unread counter. Otherwise the counter is
												// incremented and shown.
												if (CallOverlayViewService.autoShow && CallOverlayViewService.chatFrame.getVisibility() == View.GONE) {
													CallOverlayViewService.autoShow = false;													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															CallOverlayViewService.chatButton.performClick();
														}
													});
												} else {									
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															CallOverlayViewService.unreadCount++;
															CallOverlayViewService.sumText.setText("" + CallOverlayViewService.unreadCount);
															CallOverlayViewService.sumText.setVisibility(View.VISIBLE);
														}
													});
												}
											} else if (NonOverlayCallActivity.instance != null && Data.openChatJid.equals(jid)) {
												NonOverlayCallActivity.loadMessagesFromDb();
												if (NonOverlayCallActivity.active && NonOverlayCallActivity.chatFrame.getVisibility() == View.GONE) {
													NonOverlayCallActivity.active = false;
													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															NonOverlayCallActivity.chatButton.performClick();
														}
													});
												} else {									
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															NonOverlayCallActivity.callCounter++;
															NonOverlayCallActivity.sumText.setText("" + NonOverlayCallActivity.callCounter);
															NonOverlayCallActivity.sumText.setVisibility(View.VISIBLE);
														}
													});
												}
											} else if (IncomingVoipCallActivity.instance != null && Data.openChatJid.equals(jid)) {
												IncomingVoipCallActivity.loadChatMessages();
												if (IncomingVoipCallActivity.isActive && IncomingVoipCallActivity.chatFrame.getVisibility() == View.GONE) {
													IncomingVoipCallActivity.isActive = false;
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															IncomingVoipCallActivity.chatIcon.performClick();
														}
													});
												} else {									
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															IncomingVoipCallActivity.unreadCount++;
															IncomingVoipCallActivity.sumText.setText("" + IncomingVoipCallActivity.unreadCount);
															IncomingVoipCallActivity.sumText.setVisibility(View.VISIBLE);
														}
													});
												}
											} else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(jid)) {
												IncomingCallActivitym.loadMessages();
												if (IncomingCallActivitym.isVisible && IncomingCallActivitym.chatFrame.getVisibility() == View.GONE) {
													IncomingCallActivitym.isVisible = false;
													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															IncomingCallActivitym.chatButton.performClick();
														}
													});
												} else {
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															IncomingCallActivitym.unreadCount++;
															IncomingCallActivitym.badgeView.setText("" + IncomingCallActivitym.unreadCount);
															IncomingCallActivitym.badgeView.setVisibility(View.VISIBLE);
														}
													});
												}
											} else if (ChatActivity.currentActivity != null && Data.openChatJid.equals(jid)) {
												// Stored with status "1", the media type chosen
												// above, the thumbnail path in both picture fields
												// and the file id, under the room id or
												// peer:identity.
												ChatDatabase.getInstance(Data.currentActivity).openDatabase();
												chatJid = type.equals("chat") ? jid + ":" + Data.connectionManager.getIdentity() : jid;
												ChatMessage msg = new ChatMessage(msgIDD, chatJid, from, chatName, caption,
														timestamp, "1", "0", "false", "false",
														mediaType, croppedPath, croppedPath, args.get(1).toString(), 0);
												ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);
												ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
												
												ChatActivity.getMessagesFromDB(true);
											} else {
												ChatDatabase.getInstance(Data.currentActivity).openDatabase();
												chatJid = type.equals("chat") ? jid + ":" + Data.connectionManager.getIdentity() : jid;
												ChatMessage msg = new ChatMessage(msgIDD, chatJid, from, chatName, caption,
														timestamp, "1", "0", "false", "false",
														mediaType, croppedPath, croppedPath, args.get(1).toString(), 0);
												ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);
												ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
												
												subText = "";
												if (contentType.contains("video/mp4"))
													subText = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
												else if (contentType.contains("image/jpeg"))
													subText = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
												// A notification is posted only when there is an
												// activity, the id was not notified before and no
												// call is active. The app badge is raised either way
												// in this branch.
												if (Data.currentActivity != null && !Data.notifiedMessageIds.containsKey(msgIDD) && !Data.activeCall)
													Utils2.sendBasicNotification(Data.currentActivity, bundle, senderName + subText, "ChatApp", 0);
												else
													Logger.logWarning("UiChangesObserver", "Data.activity is null (5)");
												Utils2.incrementBadgeCount(Data.currentActivity);
											}
	 										// After any of these branches, a chat row is created
	 										// when none exists. It is named "Group" for groups, or
	 										// after the contact (falling back to the id) for
	 										// one-to-one chats, and is also added to the group
	 										// list.
	 										ChatDatabase.getInstance(Data.currentActivity).openDatabase();
											String listName = "";
											if(type.equals("chat")){
												listName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
											} else if(type.equals("muc")) {
												listName = "Group";
											} else {
												listName = from;
											}
											if(listName.equals("") && type.equals("chat"))
												listName = from;
											
											String chatListName = type.equals("chat") ? jid + ":" + Data.connectionManager.getIdentity() : jid;
											if (!ChatDatabase.getInstance(Data.currentActivity).chatExists(chatListName)) {
												ChatRecord chatRecord = new ChatRecord(chatListName, listName, subText, "", 
														Data.connectionManager.getIdentity(), type, timestamp, timestamp, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", 
														Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex("gr"))));
												ChatDatabase.getInstance(Data.currentActivity).addChat(chatRecord); 
												
												try {
													ChatsFragment.updateChats2();
												} catch (Exception e) {
													e.printStackTrace();
												}
												
												try {
													GroupsFragment.groups.add(chatRecord);
													GroupsFragment.loadGroups();
												} catch (Exception e) {
												}
											}
											ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
										}
										// A second chain runs whether or not the app is visible.
										// On a call surface open on this conversation, a read
										// marker is sent when its chat panel is showing and a
										// delivery receipt otherwise; then the share is shown and
										// the same auto-open or counter rule applies.
										if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)
												&& Data.openChatJid.equals(jid)) {
											if (mediaType == 1) {
												if (type.equals("muc")) {
													String[] params = args.get(5).toString().split("/");
													if (CallOverlayViewService.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(jid, params[1], type,
																msgIDD);
													} else {
														Data.connectionConfig
																.sendReceiveMessage(jid, params[1], type,
																		msgIDD);
													}
												} else {
													if (CallOverlayViewService.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(from, from, type, msgIDD);
													} else {
														Data.connectionConfig.sendReceiveMessage(from, from, type, msgIDD);
													}
												}
												// mediaType 1 shows the share as an image; mediaType
												// 2 shows it as a video with the thumbnail as its
												// preview.
												CallOverlayViewService.displayImageMessage(caption, croppedPath, from,
														args.get(1).toString(), "1", msgIDD, 0, timestamp);
												if (CallOverlayViewService.autoShow
														&& CallOverlayViewService.chatFrame.getVisibility() == View.GONE) {
													CallOverlayViewService.autoShow = false;													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															CallOverlayViewService.chatButton.performClick();
														}
													});
												} else {
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															CallOverlayViewService.unreadCount++;
															CallOverlayViewService.sumText.setText("" + CallOverlayViewService.unreadCount);
															CallOverlayViewService.sumText.setVisibility(View.VISIBLE);
														}
													});
												}
											} else if (mediaType == 2) {
												if (type.equals("muc")) {
													String[] params = args.get(5).toString().split("/");
													if (CallOverlayViewService.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(jid, params[1], type,
																msgIDD);
													} else {
														Data.connectionConfig
																.sendReceiveMessage(jid, params[1], type,
																		msgIDD);
													}
												} else {
													if (CallOverlayViewService.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(from, from, type, msgIDD);
													} else {
														Data.connectionConfig.sendReceiveMessage(from, from, type, msgIDD);
													}
												}
												CallOverlayViewService.displayVideoMessage(caption, croppedPath, from, croppedPath,
														args.get(1).toString(), "1", msgIDD, 0, timestamp);
												if (CallOverlayViewService.autoShow
														&& CallOverlayViewService.chatFrame.getVisibility() == View.GONE) {
													CallOverlayViewService.autoShow = false;													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															CallOverlayViewService.chatButton.performClick();
														}
													});
												} else {
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															CallOverlayViewService.unreadCount++;
															CallOverlayViewService.sumText.setText("" + CallOverlayViewService.unreadCount);
															CallOverlayViewService.sumText.setVisibility(View.VISIBLE);
														}
													});
												}
											}
										} else if (NonOverlayCallActivity.instance != null
												&& Data.openChatJid.equals(jid)) {
											if (mediaType == 1) {
												if (type.equals("muc")) {
													String[] params = args.get(5).toString().split("/");
													if (NonOverlayCallActivity.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(jid, params[1], type,
																msgIDD);
													} else {
														Data.connectionConfig
																.sendReceiveMessage(jid, params[1], type, 
																		msgIDD);
													}
												} else {
													if (NonOverlayCallActivity.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(from, from, type, msgIDD);
													} else {
														Data.connectionConfig.sendReceiveMessage(from, from, type, msgIDD);
													}
												}
												if (NonOverlayCallActivity.active
														&& NonOverlayCallActivity.chatFrame.getVisibility() == View.GONE) {
													NonOverlayCallActivity.active = false;													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															NonOverlayCallActivity.chatButton.performClick();
														}
													});
												} else {
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															NonOverlayCallActivity.callCounter++;
															NonOverlayCallActivity.sumText.setText("" + NonOverlayCallActivity.callCounter);
															NonOverlayCallActivity.sumText.setVisibility(View.VISIBLE);
														}
													});
												}
											} else if (mediaType == 2) {
												if (type.equals("muc")) {
													String[] params = args.get(5).toString().split("/");
													if (NonOverlayCallActivity.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(jid, params[1], type,
																msgIDD);
													} else {
														Data.connectionConfig
																.sendReceiveMessage(jid, params[1], type,
																		msgIDD);
													}
												} else {
													if (NonOverlayCallActivity.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(from, from, type, msgIDD);
													} else {
														Data.connectionConfig.sendReceiveMessage(from, from, type, msgIDD);
													}
												}
												
												if (NonOverlayCallActivity.active
														&& NonOverlayCallActivity.chatFrame.getVisibility() == View.GONE) {
													NonOverlayCallActivity.active = false;													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															NonOverlayCallActivity.chatButton.performClick();
														}
													});
												} else {
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															NonOverlayCallActivity.callCounter++;
															NonOverlayCallActivity.sumText.setText("" + NonOverlayCallActivity.callCounter);
															NonOverlayCallActivity.sumText.setVisibility(View.VISIBLE);
														}
													});
												}
											}
										} else if (IncomingCallActivitym.activity != null
												&& Data.openChatJid.equals(jid)) {
											if (mediaType == 1) {
												if (type.equals("muc")) {
													String[] params = args.get(5).toString().split("/");
													if (IncomingCallActivitym.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(jid, params[1], type,
																msgIDD);
													} else {
														Data.connectionConfig
																.sendReceiveMessage(jid, params[1], type,
																		msgIDD);
													}
												} else {
													if (IncomingCallActivitym.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(from, from, type, msgIDD);
													} else {
														Data.connectionConfig.sendReceiveMessage(from, from, type, msgIDD);
													}
												}
												IncomingCallActivitym.displayImageMessage(caption, croppedPath, from,
														args.get(1).toString(), "1", msgIDD, 0, timestamp);
												if (IncomingCallActivitym.isVisible
														&& IncomingCallActivitym.chatFrame.getVisibility() == View.GONE) {
													IncomingCallActivitym.isVisible = false;													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															IncomingCallActivitym.chatButton.performClick();
														}
													});
												} else {
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															IncomingCallActivitym.unreadCount++;
															IncomingCallActivitym.badgeView.setText("" + IncomingCallActivitym.unreadCount);
															IncomingCallActivitym.badgeView.setVisibility(View.VISIBLE);
														}
													});
												}
											} else if (mediaType == 2) {
												if (type.equals("muc")) {
													String[] params = args.get(5).toString().split("/");
													if (IncomingCallActivitym.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(jid, params[1], type,
																msgIDD);
													} else {
														Data.connectionConfig
																.sendReceiveMessage(jid, params[1], type, 
																		msgIDD);
													}
												} else {
													if (IncomingCallActivitym.chatFrame.getVisibility() == View.VISIBLE) {
														Data.connectionConfig.sendReadMessage2(from, from, type, msgIDD);
													} else {
														Data.connectionConfig.sendReceiveMessage(from, from, type, msgIDD);
													}
												}
												IncomingCallActivitym.displayVideoMessage(caption, croppedPath, from, croppedPath,
														args.get(1).toString(), "1", msgIDD, 0, timestamp);
												if (IncomingCallActivitym.isVisible
														&& IncomingCallActivitym.chatFrame.getVisibility() == View.GONE) {
													IncomingCallActivitym.isVisible = false;													
													Data.currentActivity.runOnUiThread(new Runnable() { 
														public void run() {
															IncomingCallActivitym.chatButton.performClick();
														}
													});
												} else {
													Data.currentActivity.runOnUiThread(new Runnable() {
														public void run() {
															IncomingCallActivitym.unreadCount++;
															IncomingCallActivitym.badgeView.setText("" + IncomingCallActivitym.unreadCount);
															IncomingCallActivitym.badgeView.setVisibility(View.VISIBLE);
														}
													});
												}
											}
										} else if (ChatActivity.currentActivity != null && Data.openChatJid.equals(jid)) {
											// With the chat screen open on this conversation, a
											// read marker is sent for either media type and the
											// share is displayed.
											final String myjid = from;
											if (mediaType == 1) {
												if (type.equals("muc")) {
													String[] params = args.get(5).toString().split("/");
													Data.connectionConfig.sendReadMessage2(jid, params[1], type,
															msgIDD);
												} else {
													Data.connectionConfig.sendReadMessage2(from, from, type, msgIDD);
												}
												ChatActivity.displayImageMessage(caption, croppedPath, myjid,
														args.get(1).toString(), "1", msgIDD, 0, timestamp);
											} else if (mediaType == 2) {
												if (type.equals("muc")) {
													String[] params = args.get(5).toString().split("/");
													Data.connectionConfig.sendReadMessage2(jid, params[1], type,
															msgIDD);
												} else {
													Data.connectionConfig.sendReadMessage2(from, from, type, msgIDD);
												}
												ChatActivity.displayVideoMessage(caption, croppedPath, myjid,
														croppedPath, args.get(1).toString(), "1", msgIDD, 0,
														timestamp);
											}
										} else {
											// No surface is open on this conversation. A delivery
											// receipt is sent, the chat row is created if missing,
											// and the share is stored. A notification is posted
											// only when a chat screen shows a different
											// conversation.
											if (type.equals("muc")) {
												String[] params = args.get(5).toString().split("/");
												Data.connectionConfig.sendReceiveMessage(jid, params[1], type,
														msgIDD);
											} else {
												Data.connectionConfig.sendReceiveMessage(from, from, type, msgIDD);
											}
											
											ChatDatabase.getInstance(Data.currentActivity).openDatabase();
											subText = "";
											if (contentType.contains("video/mp4"))
												subText = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
											else if (contentType.contains("image/jpeg"))
												subText = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
											String listName = type.equals("chat") ? ChatDatabase.getInstance(Data.currentActivity).getContactName(from) : 
												type.equals("muc") ? "Group" : from;
											if(listName.equals("") && type.equals("chat"))
												listName = from;
											chatJid = type.equals("chat") ? jid + ":" + Data.connectionManager.getIdentity() : jid;
											
											if (!ChatDatabase.getInstance(Data.currentActivity).chatExists(chatJid)) {
												ChatRecord chatRecord = new ChatRecord(chatJid, listName, subText, "", 
														Data.connectionManager.getIdentity(), type, timestamp, timestamp, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", 
														Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex("gr"))));
												ChatDatabase.getInstance(Data.currentActivity).addChat(chatRecord);
												try {
													ChatsFragment.updateChats2();
												} catch (Exception e) {
													e.printStackTrace();
												}
												try {	
														GroupsFragment.groups.add(chatRecord);
														GroupsFragment.loadGroups();													
												} catch (Exception e) {
												}
											}
											ChatMessage msg = new ChatMessage(msgIDD, chatJid, from, chatName, caption, timestamp,
													"1", "0", "false", "false", mediaType,
													croppedPath, croppedPath, args.get(1).toString(), 0);
											ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);											
											ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
											
											// For one-to-one chats the bundle also names the chat
											// row peer:identity and the caller, using chatName for
											// both the caller and chat names.
											if(ChatActivity.currentActivity != null && !Data.openChatJid.equals(jid)){											
												bundle.putString("toJid", jid);
												bundle.putString("type", type);
												bundle.putString("jid", jid);
												if (type.equals("muc")) {
													bundle.putString("isConf", "true");
												} else {
													bundle.putString("isConf", "false");			
													String cJid = Utils2.getPhonePart(jid) + ":" + Data.connectionManager.getIdentity();
													bundle.putString("chatJid", cJid);
													bundle.putString("callerNumber", jid);
													bundle.putString("callerName", chatName );	
													bundle.putString("chatName", chatName );	
												}																			
												if (Data.currentActivity != null && !Data.notifiedMessageIds.containsKey(msgIDD) && !Data.activeCall)
													Utils2.sendBasicNotification(Data.currentActivity, bundle, senderName + subText, "ChatApp", 0);
												else
													Logger.logWarning("UiChangesObserver", "Data.activity is null (6)");
												Utils2.incrementBadgeCount(Data.currentActivity);
											}
										}
										// Once the share has been handled, the chat and group
										// lists are refreshed on the UI thread.
										Data.currentActivity.runOnUiThread(new Runnable() {
											public void run() {
													try {
														ChatsFragment.updateChats2();								
													} catch (Exception e) {
														e.printStackTrace();
													}
													try {
														GroupsFragment.loadGroups();						
													} catch (Exception e) {
														e.printStackTrace();
													}
											}
										});
									}
									// Runs for every new share, including those sent by the local
									// user.
									MainActivity.updateChatSum();
								}
							} catch (Exception e) {								
								Logger.logWarning("UiChangesObserver", "chatShareFile Exception: " + e);
							}
						}
					});
					thread_shareFile.start();
					break; }
			}
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for posting an event. It copies params in order into a new list, publishes that
	 * list as pendingArgs, and dispatches it. The argument order must match the indexes the
	 * event's case reads; for example, chatMessageWithName expects body, sender, name, id,
	 * timestamp. Returns once the handler thread has started, before the event is processed.
	 */
	public static void update2(UiEvent type, Object... params) {
		Logger.logInfo("UiChangesObserver", "update()");
		pendingArgs = new ArrayList<Object>();
		for (Object param : params) {
			pendingArgs.add(param);
		}
		dispatch(type, pendingArgs);
	}

	/**
	 * Stores a local notice as a message from the local user on a background thread, and returns
	 * at once. The id and the timestamp are the same epoch-second text, so 1700000000123 ms gives
	 * "1700000000" for both, and notices saved within the same second share an id.
	 */
	public static void saveSentMessage(final String body, final String chatJid) {
		Thread savingThread = new Thread(new Runnable() {
			public void run() {
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				String msgId = "" + System.currentTimeMillis()/1000;
				ChatMessage chatMessage = new ChatMessage(msgId, chatJid, Data.connectionManager.getPhone(), Data.connectionManager.getName(), body, msgId, "false", "1", "false", "false", 4, "", null, 0);
				ChatDatabase.getInstance(Data.currentActivity).addMessage(chatMessage);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			}
		});
		savingThread.start();
	}

	/**
	 * Looks up one unknown sender on the server, then re-posts the message as chatMessageWithName
	 * with a name. For each contact in an OK reply, the saved contact name is used, or else the
	 * server's URL-decoded name, and a contact row is created for the sender when none exists. A
	 * reply whose result is not OK, a reply that fails to parse, or a network error re-posts the
	 * message with the sender id as the name.
	 */
	public static void fetchContactAndNotify(final String from, final String body, final String msgId, final String timestamp) {
		Logger.logInfo("UiChangesObserver", "CONTACT DETAILS REQUEST");
		String otherParams = "user=" + Data.getInstance().connectionManager.getPhone() + "&token="
				+ Data.getInstance().connectionManager.getPassword() + "&os=" + "android";
		String params = otherParams + "&contacts=" + from;
		String REQUEST_URL = AppConfig.apiBaseUrl + "ContactDetails?" + params;

		// Request method 0 is Volley's GET, so the parameters travel in the query string built
		// above.
		StringRequest stringRequest = new StringRequest(0, REQUEST_URL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.logErrorMessage("UiChangesObserver", "CONTACT DETAILS RESPONSE: " + response.toString());
				try {
					JSONObject jobject = new JSONObject(response);
					if (jobject.getString("result").equals("OK")) {
						final JSONObject contacts = jobject.getJSONObject("contacts");
						final JSONArray names = contacts.names();
						new Thread(new Runnable() {
							public void run() {
								// Looper.prepare gives this worker thread a message loop, which
								// Android requires before a Handler can be created on it.
								Looper.prepare();
								for (int i = 0; i < names.length(); i++) {
									try {
										String name = names.getString(i);
										JSONObject contactObj = contacts.getJSONObject(name);
										String jObjectString = contactObj.toString();
										Logger.logInfo("UiChangesObserver", jObjectString);
										
										String contactName = "";
										ContactDetails contactDetails = new ContactDetails(name,
												URLDecoder.decode(contactObj.getString("name"), "utf-8"), contactObj.getBoolean("isImage"),
												contactObj.getBoolean("active"));										
										ChatDatabase.getInstance(Data.currentActivity).openDatabase();
										contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(contactDetails.jid);
										if (contactName.equals("")) {
											contactName = contactDetails.name;
											if (ChatDatabase.getInstance(Data.currentActivity).getContactName(from).equals("")) {
												ContentValues values = new ContentValues();
												// contact_id is the current time in milliseconds
												// cast to int, which keeps only the low 32 bits:
												// 1700000000123 becomes -807049093.
												values.put("contact_id", (int) System.currentTimeMillis());
												values.put("contact_name", contactName);
												values.put("contact_status", "invisible");
												values.put("contact_numbers", "[]");
												values.put("contact_emails", "");
												values.put("contact_mobile_numbers", "[]");
												values.put("contact_home_numbers", "[]");
												values.put("contact_office_numbers", "[]");
												values.put("contact_phone", from);
												ChatDatabase.getInstance(Data.currentActivity).addContact(values);
											}
										}										
										if (contactName.equals(""))
											contactName = contactDetails.jid;
										ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
										// Runs once per contact in the reply. The request names
										// one id, so a reply with one contact gives one re-post.
										update2(UiEvent.chatMessageWithName, body, from, contactName, msgId, timestamp);
									} catch (Exception e1) {										
										e1.printStackTrace();
									}
								}
							}
						}).start();
					} else {
						update2(UiEvent.chatMessageWithName, body, from, from, msgId, timestamp);
					}
				} catch (Exception e) {
					update2(UiEvent.chatMessageWithName, body, from, from, msgId, timestamp);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logWarning("UiChangesObserver", "CONTACT DETAILS RESPONSE: " + error.getMessage());
				update2(UiEvent.chatMessageWithName, body, from, from, msgId, timestamp);
			}
		});
		// One attempt with a 120-second timeout: DefaultRetryPolicy takes the timeout in
		// milliseconds, zero retries and a backoff multiplier of 1.
		int socketTimeout = 120000;
		DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
		stringRequest.setRetryPolicy(policy);
		Data.getInstance().addToRequestQueue(stringRequest);
	}

	/**
	 * Group version of the sender lookup. It re-posts as groupChatMessageWithName with body,
	 * sender id, room, display name, id and timestamp. An empty sender sends nothing. A reply
	 * whose result is not OK, or one that fails to parse, re-posts nothing, while a network error
	 * re-posts with the sender id as the name.
	 */
	public static void fetchGroupContactAndNotify(final String from1, final String groupJid, final String body, final String msgId,
			final String timestamp) {
		Logger.logInfo("UiChangesObserver", "CONTACT DETAILS REQUEST");
		if (!from1.equals("")) {
			String otherParams = "user=" + Data.getInstance().connectionManager.getPhone() + "&token="
					+ Data.getInstance().connectionManager.getPassword() + "&os=" + "android";
			String params = otherParams + "&contacts=" + from1;
			String REQUEST_URL = AppConfig.apiBaseUrl + "ContactDetails?" + params;

			StringRequest stringRequest = new StringRequest(0, REQUEST_URL, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Logger.logErrorMessage("UiChangesObserver", "CONTACT DETAILS RESPONSE: " + response.toString());
					try {						
							JSONObject jobject = new JSONObject(response);
							if (jobject.getString("result").equals("OK")) {
								final JSONObject contacts = jobject.getJSONObject("contacts");
								final JSONArray names = contacts.names();
								new Thread(new Runnable() {
									public void run() {
										Looper.prepare();
										// Same per-contact loop as fetchContactAndNotify, but no
										// contact row is created.
										for (int i = 0; i < names.length(); i++) {
											try {
												String name = names.getString(i);
												JSONObject contactObj = contacts.getJSONObject(name);
												String jObjectString = contactObj.toString();
												Logger.logInfo("UiChangesObserver", jObjectString);
												
												ContactDetails contactDetails = new ContactDetails(name, URLDecoder.decode(
														contactObj.getString("name"), "utf-8"), contactObj.getBoolean("isImage"),
														contactObj.getBoolean("active"));
												ChatDatabase.getInstance(Data.currentActivity).openDatabase();
												// The display name comes from the saved contact,
												// then the server's decoded name, then the id.
												String groupFrom = ChatDatabase.getInstance(Data.currentActivity).getContactName(contactDetails.jid);
												if (groupFrom.equals(""))
													groupFrom = contactDetails.name;
												if (groupFrom.equals(""))
													groupFrom = contactDetails.jid;
												ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
												update2(UiEvent.groupChatMessageWithName, body, from1, groupJid, groupFrom, msgId,
														timestamp);
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										}
									}
								}).start();
							}						
					} catch (Exception e) {
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logWarning("UiChangesObserver", "CONTACT DETAILS RESPONSE: " + error.getMessage());
					update2(UiEvent.groupChatMessageWithName, body, from1, groupJid, from1, msgId, timestamp);
				}
			});
			// Same single-attempt, 120-second policy as the one-to-one lookup.
			int socketTimeout = 120000;
			DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
			stringRequest.setRetryPolicy(policy);
			Data.getInstance().addToRequestQueue(stringRequest);
		}
	}

	/**
	 * Handles a new group message. from is the sender id, group the room id, and groupName the
	 * sender's display name, used as the "<name>: " prefix. When the room's chat row exists, its
	 * subject and the in-memory row are updated. With the app not visible, the message is stored
	 * and the first call surface open on this room gets a read marker and reloads; otherwise a
	 * notification is posted. With the app visible, that surface displays the message directly, or
	 * the message is stored and a notification or top popup shown.
	 */
	public static void incomingGroupMessage2(final String message, final String from, final String group, final String groupName, final String msgId,
			final String timestamp) {
		Logger.logInfo("UiChangesObserver", "incomingGroupMessage()");
		
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		String senderName = "";
		// No prefix is used when the sender equals the local identity.
		if (!from.equals(Data.connectionManager.getIdentity())) {
			senderName = groupName + ": ";
		}
		// Without a chat row for the room the subject update is skipped; this method never creates
		// one, unlike incomingMessage2 for one-to-one chats.
		if (ChatDatabase.getInstance(Data.currentActivity).chatExists(group)) {
			ContentValues values = new ContentValues();
			values.put("subject", senderName + message);
			values.put("timestamp", timestamp);
			ChatDatabase.getInstance(Data.currentActivity).updateChat(group, values);
			int pos = 0;

			try {
				for (pos = 0; pos < MainActivity.chatList.size(); pos++) {
					if (MainActivity.chatList.get(pos).jid.equals(group)) {
						MainActivity.chatList.get(pos).subject = senderName + message;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		
		Bundle bundle = new Bundle();
		if (!MainActivity.appVisible) {
			bundle.putString("toJid", group);
			bundle.putString("type", "muc");
			bundle.putString("jid", group);
			bundle.putString("isConf", "true");
			
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			ChatMessage msg = new ChatMessage(msgId, group, from, groupName, message, timestamp, "1", "0", "false", "false", 0, "", null, 0);
			ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			
			// Call surfaces are checked in the order overlay service, non-overlay call, VoIP call,
			// incoming call. The first one open on this room reads the stored message back, then
			// either opens its chat panel once through its auto-open flag or raises its unread
			// counter.
			if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) && Data.openChatJid.equals(group)) {
				Data.connectionConfig.sendReadMessage2(group, from, "muc", msgId);
				CallOverlayViewService.loadMessages();
				if (CallOverlayViewService.autoShow && CallOverlayViewService.chatFrame.getVisibility() == View.GONE) {
					CallOverlayViewService.autoShow = false;
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							CallOverlayViewService.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							CallOverlayViewService.unreadCount++;
							CallOverlayViewService.sumText.setText("" + CallOverlayViewService.unreadCount);
							CallOverlayViewService.sumText.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (NonOverlayCallActivity.instance != null && Data.openChatJid.equals(group)) {
				Data.connectionConfig.sendReadMessage2(group, from, "muc", msgId);
				NonOverlayCallActivity.loadMessagesFromDb();
				if (NonOverlayCallActivity.active && NonOverlayCallActivity.chatFrame.getVisibility() == View.GONE) {
					NonOverlayCallActivity.active = false;
					
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							NonOverlayCallActivity.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							NonOverlayCallActivity.callCounter++;
							NonOverlayCallActivity.sumText.setText("" + NonOverlayCallActivity.callCounter);
							NonOverlayCallActivity.sumText.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (IncomingVoipCallActivity.instance != null && Data.openChatJid.equals(group)) {
				Data.connectionConfig.sendReadMessage2(group, from, "muc", msgId);
				IncomingVoipCallActivity.loadChatMessages();
				if (IncomingVoipCallActivity.isActive && IncomingVoipCallActivity.chatFrame.getVisibility() == View.GONE) {
					IncomingVoipCallActivity.isActive = false;
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							IncomingVoipCallActivity.chatIcon.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							IncomingVoipCallActivity.unreadCount++;
							IncomingVoipCallActivity.sumText.setText("" + IncomingVoipCallActivity.unreadCount);
							IncomingVoipCallActivity.sumText.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(group)) {
				Data.connectionConfig.sendReadMessage2(group, from, "muc", msgId);
				IncomingCallActivitym.loadMessages();
				if (IncomingCallActivitym.isVisible && IncomingCallActivitym.chatFrame.getVisibility() == View.GONE) {
					IncomingCallActivitym.isVisible = false;
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							IncomingCallActivitym.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							IncomingCallActivitym.unreadCount++;
							IncomingCallActivitym.badgeView.setText("" + IncomingCallActivitym.unreadCount);
							IncomingCallActivitym.badgeView.setVisibility(View.VISIBLE);
						}
					});
				}
			} else {
				// No call surface is open on the room: a notification is posted unless a call is
				// active or there is no activity, and the badge is raised.
				if (Data.currentActivity != null && !Data.activeCall)
					Utils2.sendBasicNotification(Data.currentActivity, bundle, senderName + message, "ChatApp", 0);
				else
					Logger.logWarning("UiChangesObserver", "Data.activity is null (1)");
				Utils2.incrementBadgeCount(Data.currentActivity);
			}
			if (ChatActivity.currentActivity != null && Data.openChatJid.equals(group)) {
				ChatActivity.getMessagesFromDB(true);
			}
		} else {
			if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) && Data.openChatJid.equals(group)) {
				CallOverlayViewService.displayMessage(message, from, "1", msgId, timestamp);
				Data.connectionConfig.sendReadMessage2(group, from, "muc", msgId);
				if (CallOverlayViewService.autoShow && CallOverlayViewService.chatFrame.getVisibility() == View.GONE) {
					CallOverlayViewService.autoShow = false;
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							CallOverlayViewService.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							CallOverlayViewService.unreadCount++;
							CallOverlayViewService.sumText.setText("" + CallOverlayViewService.unreadCount);
							CallOverlayViewService.sumText.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (NonOverlayCallActivity.instance != null && Data.openChatJid.equals(group)) {
				NonOverlayCallActivity.displayMessage(message, from, "1", msgId, timestamp);
				Data.connectionConfig.sendReadMessage2(group, from, "muc", msgId);
				if (NonOverlayCallActivity.active && NonOverlayCallActivity.chatFrame.getVisibility() == View.GONE) {
					NonOverlayCallActivity.active = false;
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							NonOverlayCallActivity.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							NonOverlayCallActivity.callCounter++;
							NonOverlayCallActivity.sumText.setText("" + NonOverlayCallActivity.callCounter);
							NonOverlayCallActivity.sumText.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(group)) {
				IncomingCallActivitym.displayMessage(message, from, "1", msgId, timestamp);
				Data.connectionConfig.sendReadMessage2(group, from, "muc", msgId);
				if (IncomingCallActivitym.isVisible && IncomingCallActivitym.chatFrame.getVisibility() == View.GONE) {
					IncomingCallActivitym.isVisible = false;
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							IncomingCallActivitym.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							IncomingCallActivitym.unreadCount++;
							IncomingCallActivitym.badgeView.setText("" + IncomingCallActivitym.unreadCount);
							IncomingCallActivitym.badgeView.setVisibility(View.VISIBLE);
						}
					});
				}
			} else {				
				// No call surface is open. A notification is posted when a chat screen shows
				// another conversation, and a top popup otherwise. In both cases the message is
				// stored, the badge raised and the lists refreshed.
				if(ChatActivity.currentActivity != null && !Data.openChatJid.equals(group)){					
					bundle.putString("toJid", group);
					bundle.putString("type", "muc");
					bundle.putString("jid", group);
					bundle.putString("isConf", "true");						
					
					if (Data.currentActivity != null && !Data.activeCall)
						Utils2.sendBasicNotification(Data.currentActivity, bundle, senderName + message, "ChatApp", 0);
					else
						Logger.logWarning("UiChangesObserver", "Data.activity is null (2)");
				} else {				
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							MainActivity.showTopPopup2(message, from, "muc", group);
						}
					});
				}
								
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				ChatMessage msg = new ChatMessage(msgId, group, from, groupName, message, timestamp, "1", "0", "false", "false", 0, "", null, 0);
				ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				
				Utils2.incrementBadgeCount(Data.currentActivity);

				try {
					ChatsFragment.updateChats2();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					GroupsFragment.loadGroups();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
				
		// Runs after either branch, so a chat screen open on the room shows the message and a read
		// marker is sent.
		if (ChatActivity.currentActivity != null && Data.openChatJid.equals(group)) {
			ChatActivity.displayMessage(message, from, "1", msgId, timestamp);
			Data.connectionConfig.sendReadMessage2(group, from, "muc", msgId);
		}		
		MainActivity.updateChatSum();
		MainActivity.refreshIdentities2(); 
	}

	/**
	 * Creates the local chat row for a room on a background thread and returns at once. Ids of 20
	 * characters or fewer are ignored, so a 21-character id proceeds and a 20-character one does
	 * nothing. The thread fetches the members, adds an entry for the local identity, passes them
	 * to Utils2.combineImages when there are at least two entries, and then replaces that picture
	 * with the server's room picture when the download returns a bitmap. creator goes into the
	 * third ChatRecord argument. When refresh is true, the chat and group lists are reloaded.
	 */
	public static void createGroup(final String group, final String groupName, final String creator, final boolean refresh) {
		if (group.length() > 20) {
			Thread createGThread = new Thread(new Runnable() {
				public void run() {
					try {
						// The timestamp is epoch seconds as text, used for both time fields of the
						// new row.
						String timestamp = "" + System.currentTimeMillis()/1000;
						List<GroupMember> groupMembers = getGroupMembers2(group);
						Logger.logInfo("UiChangesObserver", "createGroupInDB jid: " + group + " groupName: " + groupName + " members: " + groupMembers.size());	
						
						String uri = Data.connectionManager.getIdentityUri();
						if (uri.equals(""))
							uri = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.connectionManager.getIdentityName())));
						// The local identity entry is appended after the members from
						// getGroupMembers2 and is counted in the size check below.
						groupMembers.add(new GroupMember(group, Data.connectionManager.getIdentity(), "none", "true", "false", "true", "memberColor", Data.currentActivity.getResources().getString(
								R.string.me), uri));
								
						String src = AppConfig.apiBaseUrl + "FileDownload?" + "user=" + Data.connectionManager.getPhone() + "&token="
								+ Data.connectionManager.getPassword() + "&action=groupImage" + "&fileId=" + group + "&preview=false"
								+ "&from=";						
						Logger.logInfo("UiChangesObserver", "createGroupInDB url: " + maskToken(src));
						
						String croppedPath = "";
						// size() includes the entry just added, so the combined picture needs at
						// least one member from the server.
						if(groupMembers.size() > 1 && isFileNameComponent(group)){
							try{
								Bitmap cropped = Utils2.combineImages(groupMembers, true);
								croppedPath = Utils2.saveAndHideBitmap(cropped, group + "_gen");														
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A downloaded room picture overwrites the combined picture's path. If the
						// download fails, the combined path is kept, or the path stays empty if
						// there was none.
						try {
							Bitmap myBitmap = Utils2.getSmallBitmapFromUrl(src, 500);
							if (myBitmap != null && isFileNameComponent(group)) {
								croppedPath = Utils2.saveAndHideBitmap(myBitmap, group);
								Logger.logInfo("UiChangesObserver", "createGroupInDB() FILE_DOWNLOAD Success " + croppedPath);
							}
						} catch (Exception e) {
							e.printStackTrace();								
							Logger.logInfo("UiChangesObserver", "createGroupInDB() FILE_DOWNLOAD Failed Exception: " + e);
						}
						
						ChatDatabase.getInstance(Data.currentActivity).openDatabase();
						ChatDatabase.getInstance(Data.currentActivity).addChat(
								new ChatRecord(group, groupName, creator, groupName, Data.connectionManager.getIdentity(), "muc", timestamp, timestamp, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", croppedPath));
						ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
					} catch (Exception e) {						
						e.printStackTrace();
					}
					// Runs even when the database work above failed, refreshing the open chat
					// screen's title, picture and members if it shows this room.
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (ChatActivity.currentActivity != null && Data.openChatJid.equals(group)) {
									ChatActivity.updateChatName();
									ChatActivity.updateChatImage2();
									ChatActivity.getMembersFromDB();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					if (refresh) {						
						try {
							ChatsFragment.updateChats2();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							GroupsFragment.loadGroups();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			createGThread.start();
		}
	}

	/**
	 * Fetches details for a comma-separated list of ids and updates the stored group member rows
	 * for them. For each returned contact the raw JSON is kept in Data.statusTexts, which
	 * getGroupMembers2 checks before asking again. member_name becomes the saved contact name,
	 * then the server's URL-decoded name, then the id. member_uri is written only for contacts
	 * with an image whose id is a valid file name. Network errors are only logged.
	 */
	public static void syncContactDetails(String input, String groupJid, final boolean saveImage) {
		Logger.logInfo("UiChangesObserver", "CONTACT DETAILS REQUEST");
		if (!input.equals("")) {			 
			String otherParams = "user=" + Data.getInstance().connectionManager.getPhone() + "&token="
					+ Data.getInstance().connectionManager.getPassword() + "&os=" + "android";
			String params = otherParams + "&contacts=" + input;
			Logger.logInfo("UiChangesObserver", "CONTACT DETAILS PARAMS: " + maskToken(params));
			String REQUEST_URL = AppConfig.apiBaseUrl + "ContactDetails?" + params;

			StringRequest stringRequest = new StringRequest(0, REQUEST_URL, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {					
					Logger.logErrorMessage("UiChangesObserver", "CONTACT DETAILS RESPONSE: " + response.toString());					
					try {
						JSONObject jobject = new JSONObject(response);
						if (jobject.getString("result").equals("OK")) {
							final JSONObject contacts = jobject.getJSONObject("contacts");
							final JSONArray names = contacts.names();
							new Thread(new Runnable() {
								public void run() {
									// One database open covers the whole batch, and a failure on
									// one contact skips only that contact.
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									for (int i = 0; i < names.length(); i++) {
										try {
											String name = names.getString(i);
											Logger.logInfo("UiChangesObserver", "CONTACT DETAILS name: " + name);
											JSONObject contactObj = contacts.getJSONObject(name);
											Data.statusTexts.put(name, contactObj.toString());
											String jObjectString = contactObj.toString();
											Logger.logInfo("UiChangesObserver", jObjectString);
											
											ContactDetails contactDetails = new ContactDetails(name,
													URLDecoder.decode(contactObj.getString("name"), "utf-8"),
													contactObj.getBoolean("isImage"), contactObj.getBoolean("active"));
							
											ContentValues values = new ContentValues();
											String croppedPath = "";
											// When saveImage is true and the picture file is
											// missing, the picture is downloaded, leaving an empty
											// path if that fails. Otherwise the expected file path
											// is stored, even when saveImage is false and no file
											// exists yet.
											if (contactDetails.isImage && isFileNameComponent(name)) {									
												File profileImage = new File("/storage/emulated/0/.ChatAppData/" + name + ".jpeg");
												if(!profileImage.exists() && saveImage) {
													try {
														String src = AppConfig.apiBaseUrl + "FileDownload?" + "user=" + Data.connectionManager.getPhone() + "&token="
																+ Data.connectionManager.getPassword() + "&action=userImage" + "&fileId=" + name + "&preview=true"
																+ "&from=";
														src += "&ind=4";														
														Logger.logInfo("UiChangesObserver", "getContactDetails() url: " + maskToken(src));
														Bitmap myBitmap = Utils2.getSmallBitmapFromUrl(src, 300);
														if (myBitmap != null) {
															croppedPath = Utils2.saveAndHideBitmap(myBitmap, name);
															Logger.logInfo("UiChangesObserver", "getContactDetails() FILE_DOWNLOAD Success " + croppedPath);
														}
													} catch (Exception e) {
														e.printStackTrace();								
														Logger.logInfo("UiChangesObserver", "getContactDetails() FILE_DOWNLOAD Failed");
													}
												} else {
													croppedPath = profileImage.getAbsolutePath();
												}
												values.put("member_uri", croppedPath);
											}
											String memberName = ChatDatabase.getInstance(Data.currentActivity).getContactName(contactDetails.jid);
											if (memberName.equals(""))
												memberName = contactDetails.name;
											if (memberName.equals(""))
												memberName = contactDetails.jid;
											values.put("member_name", memberName);
											ChatDatabase.getInstance(Data.currentActivity).updateAffiliate(contactDetails.jid, values); 
										} catch (Exception e1) {											
											e1.printStackTrace();
										}
									}
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								}
							}).start();
						}
					} catch (Exception e) {				
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logWarning("UiChangesObserver", "CONTACT DETAILS RESPONSE: " + error.getMessage());
				}
			});
			int socketTimeout = 120000;
			DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
			stringRequest.setRetryPolicy(policy);
			Data.getInstance().addToRequestQueue(stringRequest);
		}
	}
	
	/**
	 * Resolves and stores members the same way as getGroupMembers2, but does not collect unknown
	 * ids or call syncContactDetails. Returns an empty list when the server gives no affiliates.
	 */
	public static List<GroupMember> listGroupMembers(final String jid) {
		Logger.logInfo("UiChangesObserver", "getGroupMembers1(" + jid + ")");
		Collection<Affiliate> ownerCollection = Data.connectionConfig.getOwners2(jid);
		List<GroupMember> list = new ArrayList<GroupMember>();
		if (ownerCollection != null) {
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			for (Affiliate affiliate : ownerCollection) 
			{ 
				String member = affiliate.getJid().replace("@" + ConnectionPrefs.getConnService(Data.appContext), "");
				String memberName = "";
				if (member.equals(Data.connectionManager.getIdentity())) {
					memberName = Data.connectionManager.getIdentityName();
				} else {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					memberName = ChatDatabase.getInstance(Data.currentActivity).getContactName(member);
					if (memberName.equals(""))
						memberName = ChatDatabase.getInstance(Data.currentActivity).getMemberName(member);
					if (memberName.equals(""))
						memberName = member;
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				}
				
				int memberColorIndex = Utils2.randomColorIndex();
				GroupMember groupMember = new GroupMember(jid, member, "none", "true", "false", "true", ""
						+ memberColorIndex, memberName, Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(memberName))));
				if (member.equals(Data.connectionManager.getIdentity())) {
					String memberColor = Data.connectionManager.getIdentityUri();
					if (memberColor.equals(""))
						memberColor = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.connectionManager.getIdentityName())));
					groupMember = new GroupMember(jid, member, "none", "true", "false", "true", "memberColor", Data.currentActivity
							.getResources().getString(R.string.me), memberColor);
				}
				list.add(groupMember);
				ChatDatabase.getInstance(Data.currentActivity).addMember(groupMember);
			}
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		}

		return list;
	}
	
	/**
	 * Called from the login thread. It requests room info for values in the map from
	 * getUnsavedGroups and does not wait for the replies.
	 */
	public static void restoreGroups2() {
		Logger.logInfo("UiChangesObserver", "restoreGroups()");
		try {
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			Map<String, String> unsavedGroups = ChatDatabase.getInstance(Data.currentActivity).getUnsavedGroups();
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			for (String id : unsavedGroups.keySet()) {
				// Values containing ":", the peer:identity form of one-to-one chats, and values
				// made only of digits are skipped. "555:999" and "12345" are skipped, while
				// "abc123" is requested.
				if(!unsavedGroups.get(id).contains(":") && !unsavedGroups.get(id).matches("[0-9]+")){
					Logger.logInfo("UiChangesObserver", "ask for group info and recreate group ("+unsavedGroups.get(id)+")");
					Data.connectionConfig.getGroupInfo2(unsavedGroups.get(id));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Handles a new one-to-one message from peer from, stored under chat key peer:identity. The
	 * chat subject and timestamp are updated first, and a top popup is shown when no chat screen
	 * is open or the open chat is this peer. Routing follows incomingGroupMessage2: storage and a
	 * reload on the first open call surface when the app is not visible, direct display there when
	 * it is visible, then the open chat screen. A chat row with the peer's picture is created last
	 * if none exists.
	 */
	public static void incomingMessage2(final String message, final String from, final String contactName, final String msgId,
			final String timestamp) {
		Logger.logInfo("UiChangesObserver", "incomingMessage");
		
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		ContentValues values = new ContentValues();
		values.put("subject", message);
		values.put("timestamp", timestamp);
		// The update targets the peer:identity row; if that row does not exist yet, it is created
		// near the end of this method.
		ChatDatabase.getInstance(Data.currentActivity).updateChat(from + ":" + Data.connectionManager.getIdentity(), values);
		int pos = 0;
		try {
			for (pos = 0; pos < MainActivity.chatList.size(); pos++) {
				if (MainActivity.chatList.get(pos).jid.equals(from + ":" + Data.connectionManager.getIdentity())) {
					MainActivity.chatList.get(pos).subject = message;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
					
		if (Data.currentActivity != null && (ChatActivity.currentActivity == null || Data.openChatJid.equals(from))) {
			Data.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.showTopPopup2(message, from, "chat", from);
				}
			});
		}
		
		Bundle bundle = new Bundle();
		
		if (!MainActivity.appVisible) { 
			bundle.putString("toJid", from);
			bundle.putString("chatJid",from + ":" + Data.connectionManager.getIdentity() );
			bundle.putString("type", "chat");
			bundle.putString("jid", from);
			bundle.putString("callerNumber", from);
			bundle.putString("isConf", "false");						
			
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			ChatMessage msg = new ChatMessage(msgId, from + ":" + Data.connectionManager.getIdentity(), from, contactName, message, timestamp, "1", "0", "false", "false", 0, "", null, 0);
			ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			
			try {
				// When the app is not visible, this notification, sent through the application
				// context, is posted only when there is no current activity and no call is active.
				// The activity-based notification further down covers the case with an activity
				// and no open call surface.
				if (Data.currentActivity == null && !Data.activeCall) {
					Utils2.sendBasicNotification(Data.getAppContext(), bundle, message, "ChatApp", 0); 
				} 
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) && Data.openChatJid.equals(from)) {
				Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
				CallOverlayViewService.loadMessages();
				if (CallOverlayViewService.autoShow && CallOverlayViewService.chatFrame.getVisibility() == View.GONE) {
					CallOverlayViewService.autoShow = false;
					
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							CallOverlayViewService.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							CallOverlayViewService.unreadCount++;
							CallOverlayViewService.sumText.setText("" + CallOverlayViewService.unreadCount);
							CallOverlayViewService.sumText.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (NonOverlayCallActivity.instance != null && Data.openChatJid.equals(from)) {
				Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
				NonOverlayCallActivity.loadMessagesFromDb();
				if (NonOverlayCallActivity.active && NonOverlayCallActivity.chatFrame.getVisibility() == View.GONE) {
					NonOverlayCallActivity.active = false;
					
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							NonOverlayCallActivity.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							NonOverlayCallActivity.callCounter++;
							NonOverlayCallActivity.sumText.setText("" + NonOverlayCallActivity.callCounter);
							NonOverlayCallActivity.sumText.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (IncomingVoipCallActivity.instance != null && Data.openChatJid.equals(from)) {
				Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
				IncomingVoipCallActivity.loadChatMessages();
				if (IncomingVoipCallActivity.isActive && IncomingVoipCallActivity.chatFrame.getVisibility() == View.GONE) {
					IncomingVoipCallActivity.isActive = false;
					
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							IncomingVoipCallActivity.chatIcon.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							IncomingVoipCallActivity.unreadCount++;
							IncomingVoipCallActivity.sumText.setText("" + IncomingVoipCallActivity.unreadCount);
							IncomingVoipCallActivity.sumText.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(from)) {
				Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
				IncomingCallActivitym.loadMessages();
				if (IncomingCallActivitym.isVisible && IncomingCallActivitym.chatFrame.getVisibility() == View.GONE) {
					IncomingCallActivitym.isVisible = false;
					
					Data.currentActivity.runOnUiThread(new Runnable() { 
						public void run() {
							IncomingCallActivitym.chatButton.performClick();
						}
					});
				} else {									
					Data.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							IncomingCallActivitym.unreadCount++;
							IncomingCallActivitym.badgeView.setText("" + IncomingCallActivitym.unreadCount);
							IncomingCallActivitym.badgeView.setVisibility(View.VISIBLE);
						}
					});
				}
			} else {
				if (Data.currentActivity != null && !Data.activeCall) {
					Utils2.sendBasicNotification(Data.currentActivity, bundle, message, "ChatApp", 0);
				} else
					Logger.logWarning("UiChangesObserver", "Data.activity is null (3)");
				Utils2.incrementBadgeCount(Data.currentActivity);
			}
			if (ChatActivity.currentActivity != null && Data.openChatJid.equals(from)) {
				ChatActivity.getMessagesFromDB(true);
			}
		} else if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) && Data.openChatJid.equals(from)) {
			CallOverlayViewService.displayMessage(message, from, "1", msgId, timestamp);
			Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
			if (CallOverlayViewService.autoShow && CallOverlayViewService.chatFrame.getVisibility() == View.GONE) {
				CallOverlayViewService.autoShow = false;
				
				Data.currentActivity.runOnUiThread(new Runnable() { 
					public void run() {
						CallOverlayViewService.chatButton.performClick();
					}
				});
			} else {									
				Data.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						CallOverlayViewService.unreadCount++;
						CallOverlayViewService.sumText.setText("" + CallOverlayViewService.unreadCount);
						CallOverlayViewService.sumText.setVisibility(View.VISIBLE);
					}
				});
			}
		} else if (NonOverlayCallActivity.instance != null && Data.openChatJid.equals(from)) {
			NonOverlayCallActivity.displayMessage(message, from, "1", msgId, timestamp);
			Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
			if (NonOverlayCallActivity.active && NonOverlayCallActivity.chatFrame.getVisibility() == View.GONE) {
				NonOverlayCallActivity.active = false;
				
				Data.currentActivity.runOnUiThread(new Runnable() { 
					public void run() {
						NonOverlayCallActivity.chatButton.performClick();
					}
				});
			} else {									
				Data.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						NonOverlayCallActivity.callCounter++;
						NonOverlayCallActivity.sumText.setText("" + NonOverlayCallActivity.callCounter);
						NonOverlayCallActivity.sumText.setVisibility(View.VISIBLE);
					}
				});
			}
		} else if (IncomingVoipCallActivity.instance != null && Data.openChatJid.equals(from)) {
			IncomingVoipCallActivity.displayMessage(message, from, "1", msgId, timestamp);
			Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
			if (IncomingVoipCallActivity.isActive && IncomingVoipCallActivity.chatFrame.getVisibility() == View.GONE) {
				IncomingVoipCallActivity.isActive = false;
				
				Data.currentActivity.runOnUiThread(new Runnable() { 
					public void run() {
						IncomingVoipCallActivity.chatIcon.performClick();
					}
				});
			} else {									
				Data.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						IncomingVoipCallActivity.unreadCount++;
						IncomingVoipCallActivity.sumText.setText("" + IncomingVoipCallActivity.unreadCount);
						IncomingVoipCallActivity.sumText.setVisibility(View.VISIBLE);
					}
				});
			}
		} else if (IncomingCallActivitym.activity != null && Data.openChatJid.equals(from)) {
			IncomingCallActivitym.displayMessage(message, from, "1", msgId, timestamp);
			Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
			if (IncomingCallActivitym.isVisible && IncomingCallActivitym.chatFrame.getVisibility() == View.GONE) {
				IncomingCallActivitym.isVisible = false;
				
				Data.currentActivity.runOnUiThread(new Runnable() { 
					public void run() {
						IncomingCallActivitym.chatButton.performClick();
					}
				});
			} else {									
				Data.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						IncomingCallActivitym.unreadCount++;
						IncomingCallActivitym.badgeView.setText("" + IncomingCallActivitym.unreadCount);
						IncomingCallActivitym.badgeView.setVisibility(View.VISIBLE);
					}
				});
			}
		} else {
			// No call surface is open. The message is stored, and a notification is posted only
			// when a chat screen shows another conversation; the badge is raised either way.
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			ChatMessage msg1 = new ChatMessage(msgId, from + ":" + Data.connectionManager.getIdentity(), from, contactName, message, timestamp, "1", "0", "false", "false", 0, "", null, 0);
			ChatDatabase.getInstance(Data.currentActivity).addMessage(msg1);
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			
			if(ChatActivity.currentActivity != null && !Data.openChatJid.equals(from)) {
				bundle.putString("toJid", from);
				bundle.putString("chatJid",from + ":" + Data.connectionManager.getIdentity() );
				bundle.putString("type", "chat");
				bundle.putString("jid", from);
				bundle.putString("callerNumber", from);
				bundle.putString("isConf", "false");
				
				if (Data.currentActivity != null && !Data.activeCall) {
					Utils2.sendBasicNotification(Data.currentActivity, bundle, message, "ChatApp", 0);
				} else
					Logger.logWarning("UiChangesObserver", "Data.activity is null (4)");
			}
			Utils2.incrementBadgeCount(Data.currentActivity);
		}		
		// Whichever branch ran above, a chat screen open on this peer shows the message and sends
		// a read marker.
		if (ChatActivity.currentActivity != null && Data.openChatJid.equals(from)) {
			ChatActivity.displayMessage(message, from, "1", msgId, timestamp);
			Data.connectionConfig.sendReadMessage2(from, from, "chat", msgId);
		}
		
		// First message from this peer: a preview of the peer's picture is downloaded, and a chat
		// row is created with the message as its subject and the contact name as its title.
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		if (!ChatDatabase.getInstance(Data.currentActivity).chatExists(from + ":" + Data.connectionManager.getIdentity())) {
			String src = AppConfig.apiBaseUrl + "FileDownload?" + "user=" + Data.connectionManager.getPhone() + "&token="
					+ Data.connectionManager.getPassword() + "&action=userImage" + "&fileId=" + from + "&preview=true"
					+ "&from=";
			// Starts with a color picture derived from the display name, which a successful
			// download with a valid file name replaces.
			String croppedPath = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(contactName)));
			Logger.logInfo("UiChangesObserver", "src: " + maskToken(src));
			try {
				Bitmap myBitmap = Utils2.getSmallBitmapFromUrl(src, 300);
				if (myBitmap != null && isFileNameComponent(from)) {
					croppedPath = Utils2.saveAndHideBitmap(myBitmap, from);
					Logger.logInfo("UiChangesObserver", "incomingMessage() FILE_DOWNLOAD Success " + croppedPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logInfo("UiChangesObserver", "incomingMessage() FILE_DOWNLOAD Failed");
			}
			
			ChatDatabase.getInstance(Data.currentActivity).addChat(
					new ChatRecord(from + ":" + Data.connectionManager.getIdentity(), contactName, message, contactName, Data.connectionManager.getIdentity(), "chat", timestamp, timestamp, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", croppedPath));
			try {
				ChatsFragment.updateChats2();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		
		// The chat list is refreshed again whether or not a row was created.
		try {
			ChatsFragment.updateChats2();
		} catch (Exception e) {
			e.printStackTrace();
		}				
		MainActivity.updateChatSum();
		MainActivity.refreshIdentities2();
	}
	
	/**
	 * Joins the current event name and each pending argument with ", ". With event empty and
	 * arguments [a, b] the result is "empty, a, b".
	 */
	@Override
	public String toString() {
		String value = currentEvent.toString();
		for(Object o : pendingArgs) {
			value += ", " + o.toString();
		}
		return value;
	}
	
	
}
