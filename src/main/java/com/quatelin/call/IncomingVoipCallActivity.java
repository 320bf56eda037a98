/*
 * Runs the screen shown during an answered voice call, for both one-to-one and group calls, with a
 * chat panel for the same conversation. onCreate reads the call's extras into static fields and
 * works out chatJid. It also starts a one-second Timer that drives the elapsed-time counter, picks
 * avatar and blurred background images from cached files, server downloads or generated colour
 * images, and wires the call and chat controls. Most views and state are public static, so the
 * static helpers (sendMessage, displayMessage, loadChatMessages, refreshParticipants and others)
 * can reach them without an instance; they depend on initViews having run and on
 * Data.currentActivity being set. Database work runs on background threads that open and close
 * ChatDatabase around each use and post view changes back with runOnUiThread. Decline and
 * onDestroy stop the ringtone, cancel the timer and reset the shared call state held in Data.
 */
package com.quatelin.call;

import adapters.GroupMembersAdapter;
import adapters.MessageAdapter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.xmpp.XmppClient;

import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ContactDetails;
import data.ContactInfo;
import data.Data;
import data.GroupMember;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;
import utils.image.CircleTransform;
import utils.image.StackBlurTransformation;

public class IncomingVoipCallActivity extends Activity {

	/**
	 * View references are reassigned by initViews each time the activity is created, so the static
	 * helpers act on the views of the newest instance; most of them use these fields without null
	 * checks.
	 */
	public static ImageView bluetoothIcon, chatIcon, minimizeIcon;
	public static TextView numberText, nameText, bottomText, tempNameText, statText, callerNameText, sumText;
	public static ImageView recipientStatusIcon, incallIcon;
	public static RelativeLayout chatFrame, blackLayer;
	public static GroupMembersAdapter gridAdapter;
	public static GridView participantsLayout;

	public static RelativeLayout callStatusLayout;
	public static TextView callStatusText;
	public static ImageView callStatusIcon;

	public static RelativeLayout invitePopup;
	public static SensorEventListener proximityListener;
	public static TextView dialogNoText;

	public static Animation counterAnimation, fadeOutAnimation, callStatusAnimation, bottomTextAnimation;

	public static TextView chatTempNameText, chatNameText, membersText, cancelText, takePhotoText, chooseGalleryText, chooseVideoText;
	public static EditText messageInput;
	public static ListView chatList;
	public static MessageAdapter chatAdapter;
	public static RelativeLayout chooseInputLayout;

	private Bundle extras;
	public static SensorManager sensorManager;
	public static Sensor proximitySensor;

	/**
	 * Rebuilt by refreshParticipants as Data.callParticipants followed by Data.blockedContacts,
	 * and handed to the grid adapter.
	 */
	public static List<ContactInfo> participants;
	/**
	 * Filled from the intent extras in onCreate; being static they outlive an instance, so an
	 * extras bundle that is present but empty leaves the previous call's values in place.
	 */
	public static String callerNumber, message, isConf, did, callerName, from, callId, recipientNames, recipientNumbers;

	public static ImageView declineButton, profileImage, backgroundImage, speakerIcon, muteIcon;
	/**
	 * Target size of the blurred background bitmap; images are resized to these dimensions before
	 * StackBlurTransformation(65) is applied.
	 */
	public static int imageHeight = 175;
	public static int imageWidth = 125;
	/**
	 * Set to the current activity in onCreate.
	 */
	public static Activity instance = null;
	/**
	 * Written by the background thread in initCounter and reset to 0 when the chat panel is opened
	 * or closed.
	 */
	public static int unreadCount = 0;
	public static boolean isActive = true;
	public static String placeholder = "";
	/**
	 * For group calls this holds the "jid" extra; for private calls it holds "<caller>:<identity>"
	 * as built in onCreate. Database reads, writes and typing notices all key on it.
	 */
	public static String chatJid = "", identity = "";
	public static boolean speakerOn = false, micMuted = false, flagV = false, isOnHold = false;
	public static TextView counterText = null;
	public static int recipientStatus = 0;
	/**
	 * One-shot switch for the file counter request in loadChatMessages; each opening of the chat
	 * panel sets it back to true.
	 */
	public static boolean needsHistoryLoad = true;
	private ImageView topBackIcon, chatProfileImage, cameraIcon, sendIcon;
	/**
	 * Replaced wholesale by loadChatMessages, and updated in place by requestFileCounters and by
	 * the read-receipt thread.
	 */
	public static List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
	/**
	 * Multiplied by 20 to give the message count passed to getMessages.
	 */
	public static int pageNumber = 1;
	/**
	 * Filled by loadGroupMembers and passed to MessageAdapter.
	 */
	public static List<GroupMember> groupMembers = new ArrayList<GroupMember>();
	/**
	 * memberNamesFull keeps the joined list without the trailing separator; memberNames keeps the
	 * separator, which is trimmed only when shown.
	 */
	public static String memberNames = "", memberNamesFull = "";
	/**
	 * Seconds timestamp of the last message stored by displayMessage.
	 */
	public static String lastTimestamp = "";
	/**
	 * Scratch bitmap reused for each participant avatar downloaded by refreshParticipants.
	 */
	public static Bitmap downloadedBitmap = null;
	protected boolean flagF = false, flagG = false;
	protected int pendingCount = 0;
	/**
	 * Fires tickTimer once a second on its own thread; it is cancelled by the decline button and
	 * in onDestroy.
	 */
	private Timer updateTimer;
	private int secondsElapsed = 0;

	/**
	 * isTyping marks a burst of typing that has already sent "composing". typingThread is the
	 * watcher that later sends "paused". lastTypingTime is the elapsedRealtime of the most recent
	 * edit.
	 */
	private boolean isTyping = false;
	private Thread typingThread = null;
	private long lastTypingTime = 0;

	private Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread through tickTimer. The count advances only when a tick is
			// actually posted, so seconds that pass while Data.currentActivity is null are not
			// counted.
			secondsElapsed++;
			String seconds = secondsElapsed % 60 + "";
			// Pads the seconds to two digits, e.g. 125 seconds gives 125 % 60 = 5, shown as "05".
			if (seconds.length() < 2) {
				seconds = "0" + seconds;
			}
			// Minutes below 10 get a leading zero: 125 seconds shows "02:05" and 600 shows
			// "10:00". Minutes keep growing past 59, so 3725 seconds shows "62:05".
			if ((secondsElapsed / 60) < 10) {
				counterText.setText("0" + (secondsElapsed / 60) + ":" + seconds);
			}
			else {
				counterText.setText((secondsElapsed / 60) + ":" + seconds);
			}
		}
	};

	// Masks the token parameter so credentials do not end up in the log
	private static String hideToken(String text) {
		// Replaces everything from token= up to the next & or the end of the text, e.g.
		// "user=1&token=abc&os=android" becomes "user=1&token=***&os=android"; other parameters
		// are left as they are.
		return text.replaceAll("token=[^&]*", "token=***");
	}

	/**
	 * Only logs and stops the ringtone through MainActivity. The decline handler ends the call
	 * before this runs, by calling CallActivity.hangUpActiveCall when Data.currentNumber is not
	 * empty.
	 */
	public static void hangupCall() {
		Logger.logInfo("IncomingVoipCallActivity", "hangupCall()");
		MainActivity.stopRingtone();
	}

	// The hold text fades in like the call status banner
	public static void onHold() {
		bottomText.startAnimation(callStatusAnimation);
	}

	/**
	 * Reads the unread count for jid on a new thread so the database read stays off the caller's
	 * thread. The badge text is posted to the UI thread only when the count is above zero; a zero
	 * count leaves the badge text untouched. Nothing runs while Data.currentActivity is null, and
	 * exceptions are printed and dropped.
	 */
	public static void initCounter(final String jid) {
		Logger.logInfo("IncomingVoipCallActivity", "initCounter()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (Data.currentActivity != null) {
					try {
						ChatDatabase.getInstance(Data.currentActivity).openDatabase();
						unreadCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(jid);
						ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
						if (unreadCount > 0) {
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// These statics may still be unset when this runs, so both are
									// checked before the badge text is written.
									if (sumText != null && counterAnimation != null) {
										sumText.setText(unreadCount + "");
										sumText.setAnimation(counterAnimation);
									}
								}
							});
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Records a newly saved avatar path for jid in both the member row ("member_uri") and the
	 * contact row ("contact_uri") on a new thread, then evicts the cached image so the next load
	 * reads the new file.
	 */
	private void updateMemberContact(final String jid, final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ContentValues values = new ContentValues();
					values.put("member_uri", path);
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ChatDatabase.getInstance(Data.currentActivity).updateAffiliate(jid, values);
					ContentValues values2 = new ContentValues();
					values2.put("contact_uri", path);
					ChatDatabase.getInstance(Data.currentActivity).updateContact(jid, values2);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
					try {
						// Picasso keeps decoded bitmaps keyed by file; invalidating the cached
						// avatar file for this jid makes later loads read the freshly saved image
						// instead of the old one.
						File file = new File("/storage/emulated/0/.VeloraData/" + jid + ".jpeg");
						com.squareup.picasso.Picasso.with(Data.currentActivity).invalidate(file);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends an outgoing chat message over the connection and then stores and shows it locally
	 * through displayMessage. The database and list work happens on the calling thread.
	 */
	public static void sendMessage(final String message, final String jid, final String identity) {
		Logger.logInfo("IncomingVoipCallActivity", "send message to " + jid);
		// The input is cleared before sending, so after a failed send the text survives only in
		// the message argument and in the displayed entry.
		messageInput.setText("");
		int result = -1;
		// Timestamp in whole seconds, e.g. 12345678 ms becomes "12345".
		final String ts = System.currentTimeMillis() / 1000 + "";
		final String tempId = Utils2.generateShortId();
		// Call types other than "private" and "group" send and display nothing, but the input has
		// already been cleared.
		if (Data.callType.equals("private")) {
			try {
				Logger.logInfo("IncomingVoipCallActivity", "send chat message");
				// Private participants get the chat domain appended here. Group jids are passed as
				// they are.
				result = Data.connectionConfig.sendChatMessage(jid + "@chat.velora.example", message, tempId);
				// A result of -1 counts as a failed send: a reconnect is requested and the message
				// is still displayed, carrying status "-1".
				if (result == -1) {
					Data.connectionConfig.reconnect();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			displayMessage(message, identity, result + "", tempId, ts);
		}
		else if (Data.callType.equals("group")) {
			try {
				Logger.logInfo("IncomingVoipCallActivity", "send muc message");
				// Group messages go to jid exactly as passed; the send icon passes
				// Data.lastCountry here.
				result = Data.connectionConfig.sendGroupMessage2(jid, message, tempId);
				if (result == -1) {
					Data.connectionConfig.reconnect();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			displayMessage(message, identity, result + "", tempId, ts);
		}
	}

	/**
	 * Stores a sent message and refreshes the places that show it: the chat row's subject and
	 * timestamp, the message table, the matching MainActivity.chatList entry, this screen's list
	 * and the chats fragment. All database calls sit between one openDatabase and one
	 * closeDatabase.
	 */
	public static void displayMessage(String message, String identity_msg, String status, String tempId, final String ts) {
		Logger.logInfo("IncomingVoipCallActivity", "displayMessage " + message);
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		lastTimestamp = ts;
		String memberName = "";
		memberName = ChatDatabase.getInstance(Data.currentActivity).getContactName(identity_msg);
		// An unknown sender keeps its raw identity as the display name.
		if (memberName.equals("")) {
			memberName = identity_msg;
		}
		// The ChatMessage is built before the trimming below. The stored message keeps the full
		// text, and only the chat subject and the list preview get the trimmed part.
		ChatMessage message2 = new ChatMessage(tempId, chatJid, identity_msg, memberName, message, ts, "true", status, "false", "false", 0, "", null, 0);
		// For text containing this prefix, only the piece between the first and second colon is
		// kept, e.g. "<prefix> Ann: hello" gives " hello" with its leading space. Text with no
		// colon keeps its full form.
		if (message.contains("Velora chat message from")) {
			String[] parts = message.split(":");
			if (parts.length > 1) {
				message = parts[1];
			}
		}
		ContentValues cv = new ContentValues();
		cv.put("subject", message);
		cv.put("timestamp", ts);
		ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cv);
		ChatDatabase.getInstance(Data.currentActivity).addMessage(message2);
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		// Only the first entry whose jid matches is updated; its name field receives the message
		// text as a preview.
		for (int i = 0; i < MainActivity.chatList.size(); i++) {
			if (MainActivity.chatList.get(i).jid.equals(chatJid)) {
				MainActivity.chatList.get(i).name = message;
				break;
			}
		}
		// This in-memory append is soon overwritten when loadChatMessages replaces chatMessages
		// with the database copy. That copy already holds the message, because addMessage ran
		// first.
		chatMessages.add(message2);
		try {
			loadChatMessages();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ChatsFragment.updateChats2();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server for download counters of the listed files and writes them to the database
	 * and to the loaded messages. The response is handled on Volley's callback, and the list
	 * adapter is refreshed once at the end.
	 */
	public static void requestFileCounters(String files, final boolean scroll) {
		Logger.logInfo("IncomingVoipCallActivity", "FILE COUNTER REQUEST");
		String phone = Data.getInstance().connectionManager.getPhone();
		String password = Data.getInstance().connectionManager.getPassword();
		// files is a comma-separated list of file ids, as built by loadChatMessages.
		String formData = "user=" + phone + "&token=" + password + "&os=android&files=" + files;
		Logger.logInfo("IncomingVoipCallActivity", "FILE COUNTER PARAMS: " + hideToken(formData));
		Logger.logInfo("IncomingVoipCallActivity", "FILE COUNTER URL: " + hideToken(AppConfig.apiBaseUrl + "FileCounters?" + formData));
		// Method 0 is Volley's GET, so the credentials travel in the query string; only the logged
		// copies above pass through hideToken.
		com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(0, AppConfig.apiBaseUrl + "FileCounters?" + formData, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.logErrorMessage("IncomingVoipCallActivity", "FILE COUNTER RESPONSE: " + response.toString());
				try {
					// Every key except "result" is read as a file id that maps to an object with a
					// "total" count. For example, {"result":"OK","f1":{"total":3}} sets f1's
					// counter to 3 in the database and on each loaded message whose fileId is f1.
					// An empty object makes names() return null, which ends in the outer catch.
					JSONObject resp = new JSONObject(response);
					JSONArray keys = resp.names();
					for (int i = 0; i < keys.length(); i++) {
						String key = keys.getString(i);
						if (!key.equals("result")) {
							JSONObject values = resp.getJSONObject(key);
							Logger.logInfo("IncomingVoipCallActivity", key + " " + values.getString("total"));
							try {
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								ChatDatabase.getInstance(Data.currentActivity).updateFileCounter(key, values.getInt("total"));
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								for (int j = 0; j < chatMessages.size(); j++) {
									if (chatMessages.get(j).fileId != null) {
										if (chatMessages.get(j).fileId.equals(key)) {
											chatMessages.get(j).fileCounter = values.getInt("total");
										}
									}
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// The list is redrawn once after all keys are processed; scroll is false when
					// the call comes from the history load.
					chatAdapter.notifyDataSetChanged();
					if (scroll) {
						try {
							scrollToBottom();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				Logger.logWarning("IncomingVoipCallActivity", "FILE COUNTER RESPONSE: " + error.getMessage());
			}
		});
		// Timeout of 120 seconds, no retries, backoff multiplier 1: a slow server gets one
		// attempt, after which the error listener only logs.
		req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120 * 1000, 0, 1f));
		Data.getInstance().addToRequestQueue(req);
	}

	/**
	 * Registers a proximity listener only when Data.isDirty is set and an activity is current.
	 * onDestroy unregisters it and clears Data.isDirty, so a later call screen gets a listener
	 * only after that flag is set again.
	 */
	public static void setupProximitySensor() {
		if (Data.isDirty) {
			if (Data.currentActivity != null) {
				sensorManager = (SensorManager) Data.currentActivity.getSystemService(Context.SENSOR_SERVICE);
				proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				proximityListener = new SensorEventListener() {
					@Override
					public void onSensorChanged(SensorEvent event) {
						// A first value below 5.0 shows blackLayer over the screen; any other
						// value hides it again.
						if (event.values[0] < 5.0f) {
							proximityOn();
						}
						else {
							proximityOff();
						}
					}

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}

					private void proximityOn() {
						Logger.logInfo("IncomingVoipCallActivity", "proximityOn");
						if (blackLayer != null) {
							blackLayer.setVisibility(View.VISIBLE);
						}
					}

					private void proximityOff() {
						Logger.logInfo("IncomingVoipCallActivity", "proximityOff");
						if (blackLayer != null) {
							blackLayer.setVisibility(View.GONE);
						}
					}
				};
				sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	/**
	 * Looks up the display name for phone on the server and writes it into nameText; an empty
	 * phone sends no request. The reply is parsed on Volley's callback, each contact is decoded on
	 * a new thread, and the text is set on the UI thread.
	 */
	public static void loadContactDetails(String phone) {
		Logger.logInfo("IncomingVoipCallActivity", "CONTACT DETAILS REQUEST");
		if (!phone.equals("")) {
			String userPhone = Data.getInstance().connectionManager.getPhone();
			String password = Data.getInstance().connectionManager.getPassword();
			String formData = "user=" + userPhone + "&token=" + password + "&os=android&contacts=" + phone;
			Logger.logInfo("IncomingVoipCallActivity", "CONTACT DETAILS PARAMS: " + hideToken(formData));
			com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(0, AppConfig.apiBaseUrl + "ContactDetails?" + formData, new com.android.volley.Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Logger.logErrorMessage("IncomingVoipCallActivity", "CONTACT DETAILS RESPONSE: " + response.toString());
					try {
						JSONObject resp = new JSONObject(response);
						String result = resp.getString("result");
						// Any result other than "OK" is ignored without logging.
						if (result.equals("OK")) {
							final JSONObject data = resp.getJSONObject("contacts");
							final JSONArray names = data.names();
							new Thread(new Runnable() {
								@Override
								public void run() {
									// If the reply holds several contacts, each one posts its own
									// setText, and the last one posted stays on screen.
									for (int i = 0; i < names.length(); i++) {
										try {
											String name = names.getString(i);
											Logger.logInfo("IncomingVoipCallActivity", "CONTACT DETAILS name: " + name);
											JSONObject values = data.getJSONObject(name);
											Logger.logInfo("IncomingVoipCallActivity", values.toString());
											// Names arrive URL-encoded, e.g. "Ann%20Lee" decodes
											// to "Ann Lee". A missing key throws and skips only
											// that entry.
											final ContactDetails details = new ContactDetails(name, URLDecoder.decode(values.getString("name"), "utf-8"), values.getBoolean("isImage"), values.getBoolean("active"));
											Data.currentActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													nameText.setText(details.name);
												}
											});
										}
										catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}).start();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(com.android.volley.VolleyError error) {
					Logger.logWarning("IncomingVoipCallActivity", "CONTACT DETAILS RESPONSE: " + error.getMessage());
				}
			});
			req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120 * 1000, 0, 1f));
			Data.getInstance().addToRequestQueue(req);
		}

	}

	/**
	 * Rebuilds the participant grid, first fetching any missing avatar for each number. The image
	 * fetches run inline on the calling thread, which is why onCreate calls this from a new
	 * thread; only the column count and the adapter swap are posted to the UI thread.
	 */
	public static void refreshParticipants() {
		try {
			// The column count follows the participant count only for 2 or 3 participants; with 1,
			// or with 4 or more, the grid keeps its current setting.
			if (Data.callParticipants.size() > 1 && Data.callParticipants.size() < 4) {
				Data.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (participantsLayout != null) {
							participantsLayout.setNumColumns(Data.callParticipants.size());
						}
					}
				});
			}
			participants = new ArrayList<ContactInfo>();
			participants.addAll(Data.callParticipants);
			participants.addAll(Data.blockedContacts);
			for (int i = 0; i < participants.size(); i++) {
				// An avatar is fetched only when no cached "<number>.jpeg" exists. A null bitmap
				// or an exception leaves that participant without a saved image, and the loop
				// moves on.
				if (!new File("/storage/emulated/0/.VeloraData/" + participants.get(i).number + ".jpeg").exists()) {
					String fileUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + participants.get(i).number + "&preview=true&from=&ind=6";
					Logger.logInfo("IncomingVoipCallActivity", "url: " + hideToken(fileUrl));
					try {
						downloadedBitmap = Utils2.getSmallBitmapFromUrl(fileUrl, 300);
						if (downloadedBitmap != null) {
							// Saves the bitmap and records the path on the contact so the cached
							// file is found next time.
							String path = Utils2.saveAndHideBitmap(downloadedBitmap, participants.get(i).number);
							Utils2.updateContactUri(participants.get(i).number, path);
							Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Success");
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Failed");
					}
				}
			}
			Data.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						gridAdapter = new GroupMembersAdapter(Data.appContext, R.layout.overlay_in_call, participants);
						participantsLayout.setAdapter(gridAdapter);
						participantsLayout.setVisibility(View.VISIBLE);
					}
					catch (Exception e) {
						e.printStackTrace();
						Logger.logException("IncomingVoipCallActivity", e);
					}
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the selection to the list's queue so it runs after a newly set adapter has been laid
	 * out; an empty list selects index -1.
	 */
	public static void scrollToBottom() {
		try {
			chatList.post(new Runnable() {
				@Override
				public void run() {
					chatList.setSelection(chatList.getCount() - 1);
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the chat from the database on a new thread. Then, on the UI thread, it rebuilds the
	 * adapter, scrolls down, requests file counters once per chat opening and sends read receipts
	 * on a further thread. chatMessages is replaced, not merged, so earlier in-memory additions
	 * are dropped.
	 */
	public static void loadChatMessages() {
		Logger.logInfo("IncomingVoipCallActivity", "getMessagesFromDB()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				// Passes pageNumber * 20 as the count, which is 20 while pageNumber stays at 1.
				// The loaded messages are marked read straight away in the same database session.
				chatMessages = ChatDatabase.getInstance(Data.currentActivity).getMessages(chatJid, pageNumber * 20);
				ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(chatJid);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				Data.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String chatType;
						// The adapter and the read receipts use "muc" for group calls and "chat"
						// for everything else.
						if (Data.callType.equals("group")) {
							chatType = "muc";
						}
						else {
							chatType = "chat";
						}
						chatAdapter = new MessageAdapter(Data.currentActivity, R.layout.overlay_in_call, chatMessages, 1, groupMembers, chatType);
						chatList.setAdapter(chatAdapter);
						try {
							scrollToBottom();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						// The flag is cleared before the request is built, so later reloads, such
						// as the one after each sent message, skip the counter request.
						if (needsHistoryLoad) {
							needsHistoryLoad = false;
							String fileIds = "";
							for (int i = 0; i < chatMessages.size(); i++) {
								// Only messages of type 1 or 2 that carry a file id contribute,
								// e.g. ids a1 and b2 give "a1,b2," trimmed to "a1,b2". With no
								// such messages, no request is sent.
								if (chatMessages.get(i).type == 1 || chatMessages.get(i).type == 2) {
									if (chatMessages.get(i).fileId != null) {
										fileIds += chatMessages.get(i).fileId + ",";
									}
								}
							}
							if (fileIds.length() > 1) {
								fileIds = fileIds.substring(0, fileIds.length() - 1);
							}
							if (!fileIds.equals("")) {
								requestFileCounters(fileIds, false);
							}
						}
						try {
							final String chatType2 = chatType;
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Group receipts are addressed to Data.lastCountry; private
									// receipts are addressed to the local VoIP number.
									String myPhone, targetPhone;
									myPhone = Data.voipHelper.number;
									if (Data.callType.equals("group")) {
										targetPhone = Data.lastCountry;
									}
									else {
										targetPhone = myPhone;
									}
									for (int i = 0; i < chatMessages.size(); i++) {
										// A receipt goes out only for a message whose status is
										// not "1", that was not sent by the local phone, and only
										// while the network is available. The returned status is
										// stored on the in-memory message only.
										if (!chatMessages.get(i).status.equals("1")) {
											if (!chatMessages.get(i).senderJid.equals(Data.connectionManager.getPhone()) && NetworkUtils.isNetworkAvailable()) {
												chatMessages.get(i).status = Data.connectionConfig.sendReadMessage2(targetPhone, chatMessages.get(i).senderJid, chatType2, chatMessages.get(i).messageId);
											}
										}
									}
								}
							}).start();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Clears the shared call flags and participant lists, then replays the bottom text animation.
	 * The animation is posted through IncomingCallActivitym.activity when it exists, otherwise
	 * through Data.currentActivity; with neither, only the flags are reset.
	 */
	public static void resetCallCounters() {
		Data.isUploading = false;
		Data.isPaused = false;
		Data.callParticipants = new ArrayList<ContactInfo>();
		Data.blockedContacts = new ArrayList<ContactInfo>();
		Data.activeCall = false;
		try {
			if (IncomingCallActivitym.activity != null) {
				IncomingCallActivitym.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							bottomText.startAnimation(bottomTextAnimation);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			else if (Data.currentActivity != null) {
				Data.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							bottomText.startAnimation(bottomTextAnimation);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the view fields to the layout set in onCreate. It has to run after setContentView and
	 * before any listener or static helper touches these views.
	 */
	private void initViews() {
		invitePopup = (RelativeLayout) findViewById(R.id.rlInvitePopup);
		dialogNoText = (TextView) findViewById(R.id.tvDialogNoText);
		dialogNoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invitePopup.setVisibility(View.GONE);
			}
		});
		sumText = (TextView) findViewById(R.id.tvSum);
		blackLayer = (RelativeLayout) findViewById(R.id.rlBlack);
		participantsLayout = (GridView) findViewById(R.id.gridView1);
		declineButton = (ImageView) findViewById(R.id.btnDeclineCall);
		backgroundImage = (ImageView) findViewById(R.id.ivBackground);
		profileImage = (ImageView) findViewById(R.id.ivProfile);
		recipientStatusIcon = (ImageView) findViewById(R.id.ivGreenBg);
		numberText = (TextView) findViewById(R.id.tvNumber);
		nameText = (TextView) findViewById(R.id.tvName);
		bottomText = (TextView) findViewById(R.id.tvBottomText);
		speakerIcon = (ImageView) findViewById(R.id.ivSpeaker);
		muteIcon = (ImageView) findViewById(R.id.ivMute);
		chatIcon = (ImageView) findViewById(R.id.ivChat);
		bluetoothIcon = (ImageView) findViewById(R.id.ivBluetooth);
		tempNameText = (TextView) findViewById(R.id.tvTempName);
		counterText = (TextView) findViewById(R.id.tvCounter);
		minimizeIcon = (ImageView) findViewById(R.id.ivMinimize);
		chatFrame = (RelativeLayout) findViewById(R.id.chat_frame);
		statText = (TextView) findViewById(R.id.tvStat);
		incallIcon = (ImageView) findViewById(R.id.ivIncallIcon);
		callerNameText = (TextView) findViewById(R.id.tvCallerName);
		callStatusLayout = (RelativeLayout) findViewById(R.id.rlCallStatus);
		callStatusText = (TextView) findViewById(R.id.tvCallStatus);
		callStatusIcon = (ImageView) findViewById(R.id.ivCallStatus);
		topBackIcon = (ImageView) findViewById(R.id.ivTopBack);
		chatProfileImage = (ImageView) findViewById(R.id.ivChatProfile);
		cameraIcon = (ImageView) findViewById(R.id.ivCamera);
		sendIcon = (ImageView) findViewById(R.id.ivSend);
		chatTempNameText = (TextView) findViewById(R.id.tvChatTempName);
		chatNameText = (TextView) findViewById(R.id.tvChatName);
		membersText = (TextView) findViewById(R.id.tvMembers);
		messageInput = (EditText) findViewById(R.id.etText);
		chatList = (ListView) findViewById(R.id.lvChat);
		chooseInputLayout = (RelativeLayout) findViewById(R.id.rlChooseInput);
		messageInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
		cancelText = (TextView) findViewById(R.id.tvCancel);
		takePhotoText = (TextView) findViewById(R.id.tvTakePhoto);
		chooseGalleryText = (TextView) findViewById(R.id.tvChooseGallery);
		chooseVideoText = (TextView) findViewById(R.id.tvChooseVideo);
		callStatusAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		// The "Caller:" line shows only when a caller name is known, differs from the local user's
		// name and the call is not private; in every other case the label and its icon are hidden.
		if (!Data.callerName.equals("")) {
			if (!Data.callerName.equals(Data.connectionManager.getName()) && !Data.callType.equals("private")) {
				callerNameText.setText("Caller: " + Data.callerName);
			}
			else {
				callerNameText.setVisibility(View.GONE);
				incallIcon.setVisibility(View.GONE);
			}
		}
		else {
			callerNameText.setVisibility(View.GONE);
			incallIcon.setVisibility(View.GONE);
		}
		// Same 2-or-3 column rule as refreshParticipants.
		if (Data.callParticipants.size() > 1 && Data.callParticipants.size() < 4) {
			participantsLayout.setNumColumns(Data.callParticipants.size());
		}
	}

	/**
	 * Called from the Timer's thread every second. Because the counter is a view, the tick is
	 * handed to the UI thread; if posting fails, that second is dropped.
	 */
	private void tickTimer() {
		if (Data.currentActivity != null) {
			try {
				Data.currentActivity.runOnUiThread(timerTick);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the call screen's name and avatar into the chat header, then starts the message load
	 * and, for group calls, the member load. Both loaders start their own threads, so the thread
	 * started here only launches them.
	 */
	private void prepareChatHeader() {
		chatNameText.setText(nameText.getText().toString());
		chatProfileImage.setImageDrawable(profileImage.getDrawable());
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadChatMessages();
				if (Data.callType.equals("group")) {
					loadGroupMembers();
				}
			}
		}).start();
	}

	/**
	 * Reads the group's members on a new thread and shows them as a comma-separated list, using
	 * the localized "me" string for the local phone.
	 */
	private void loadGroupMembers() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				memberNames = "";
				memberNamesFull = "";
				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					// If the read fails, groupMembers keeps its previous list and the names are
					// built from that list.
					groupMembers = ChatDatabase.getInstance(Data.currentActivity).getMembers2(Data.lastCountry);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				Data.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < groupMembers.size(); i++) {
							if (groupMembers.get(i).number.equals(Data.connectionManager.getPhone())) {
								memberNames += Data.currentActivity.getResources().getString(R.string.me) + ", ";
								memberNamesFull += Data.currentActivity.getResources().getString(R.string.me) + ", ";
							}
							else {
								memberNames += groupMembers.get(i).name + ", ";
								memberNamesFull += groupMembers.get(i).name + ", ";
							}
						}
						// Strips the trailing ", ", e.g. "Ann, Bob, " becomes "Ann, Bob". With no
						// members both strings stay empty and membersText is left unchanged.
						if (memberNamesFull.length() > 0) {
							memberNamesFull = memberNamesFull.substring(0, memberNamesFull.length() - 2);
						}
						if (memberNames.length() > 0) {
							membersText.setText(memberNames.substring(0, memberNames.length() - 2));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Uses the window token of the content view's first child; if the layout has no child, the
	 * keyboard is left as it is.
	 */
	private void hideKeyboard() {
		ViewGroup mainLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		if (mainLayout != null) {
			Object service = getSystemService(Activity.INPUT_METHOD_SERVICE);
			InputMethodManager imm = (InputMethodManager) service;
			imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
		}
	}

	/**
	 * Empty override: the back key does nothing here, so this screen is closed through the decline
	 * button.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_non_overlay_voip_call);
		Logger.logInfo("IncomingVoipCallActivity", "onCreate()");
		// finish() only schedules the close, so the rest of onCreate still runs when no call is
		// active.
		if (!Data.activeCall) {
			finish();
		}
		// These flags let the screen appear over the lock screen, turn the display on and keep it
		// on while the call screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		instance = this;
		initViews();
		setupProximitySensor();
		participants = new ArrayList<ContactInfo>();
		extras = getIntent().getExtras();
		// A null bundle closes this screen and IncomingCallActivitym and returns early. An empty
		// bundle skips parsing and continues with the static values from the previous call.
		if (extras != null) {
			if (!extras.isEmpty()) {
				callerNumber = extras.getString("callerNumber");
				message = extras.getString("message");
				isConf = extras.getString("isConf");
				did = extras.getString("did");
				callerName = extras.getString("callerName");
				from = extras.getString("from");
				callId = extras.getString("callId");
				recipientNumbers = extras.getString("recipientNumbers");
				recipientNames = extras.getString("recipientNames");
				// identity defaults to the local phone and is replaced by the "identity" extra
				// when one is present.
				identity = Data.connectionManager.getPhone();
				if (extras.containsKey("identity")) {
					identity = extras.getString("identity");
				}
				// Group calls take chatJid from the "jid" extra, keeping the old value if that
				// extra is absent. Private calls build "<caller>:<identity>", e.g. caller 123 and
				// identity 456 give "123:456", while Data.openChatJid holds only the caller
				// number.
				if (isConf.equals("true")) { // if group call
					if (extras.containsKey("jid")) {
						chatJid = extras.getString("jid");
					}
					Data.openChatJid = chatJid;
				}
				else {
					Data.openChatJid = callerNumber;
					chatJid = callerNumber + ":" + identity;
					Data.connectionConfig.getLastSeen(Utils2.getPhonePart(chatJid));
				}
			}
		}
		else {
			Logger.logWarning("IncomingVoipCallActivity", "extras is null!");
			finish();
			if (IncomingCallActivitym.activity != null) {
				IncomingCallActivitym.activity.finish();
			}
			return;
		}
		initCounter(chatJid);

		// The first tick fires at once, then every 1000 ms.
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				tickTimer();
			}
		}, 0, 1000);

		// Extras name shown first; when Data.voipHelper is set, its database lookup below replaces
		// this text.
		nameText.setText(callerName);
		// Group avatar order: a cached "<jid>.jpeg"; then a generated "<jid>_gen.jpeg" with the
		// plain group background; then a server download loaded straight into both image views,
		// with the group background as placeholder. Nothing is loaded when chatJid is empty.
		if (isConf.equals("true")) {
			Logger.logInfo("IncomingVoipCallActivity", "group jid: " + chatJid);
			if (!chatJid.equals("")) {
				File imgFile1 = new File("/storage/emulated/0/.VeloraData/" + chatJid + ".jpeg");
				File imgFile2 = new File("/storage/emulated/0/.VeloraData/" + chatJid + "_gen.jpeg");
				if (!imgFile1.exists() && !imgFile2.exists()) {
					imgFile2 = new File("/storage/emulated/0/.VeloraData/" + chatJid + "_gen.jpeg");
					if (imgFile2.exists()) {
						com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).placeholder(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
					}
					else {
						Logger.logInfo("IncomingVoipCallActivity", "download group image");
						String fileUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=groupImage&fileId=" + chatJid + "&preview=true&from=";
						Logger.logInfo("IncomingVoipCallActivity", "url: " + hideToken(fileUrl));
						com.squareup.picasso.Picasso.with(this).load(fileUrl).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(this).load(fileUrl).placeholder(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
					}
				}
				else {
					if (imgFile1.exists()) {
						Logger.logInfo("IncomingVoipCallActivity", "imgFile1");
						com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile1)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile1)).placeholder(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
					}
					else {
						Logger.logInfo("IncomingVoipCallActivity", "imgFile2");
						com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com
								.squareup.picasso.Picasso.with(this).load(R.drawable
										.group_call_bg).resize(imageWidth, imageHeight).into(backgroundImage);
					}
				}
			}
		}
		else {
			Logger.logInfo("IncomingVoipCallActivity", "private");
			if (!callerNumber.equals("")) {
				// Digit-only numbers get a leading plus, e.g. "4412" shows "+4412"; anything else
				// is shown as given.
				if (callerNumber.matches("[0-9]+")) {
					numberText.setText("+" + callerNumber);
				}
				else {
					numberText.setText(callerNumber);
				}
				numberText.setVisibility(View.VISIBLE);
				File imgFile1 = new File("/storage/emulated/0/.VeloraData/" + callerNumber + ".jpeg");
				if (imgFile1.exists()) {
					com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile1)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
					com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile1)).placeholder(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
				}
				else {
					String filePath = "";
					try {
						// With no cached file, the avatar is downloaded on the thread running
						// onCreate, saved, and its path written to the contact and member rows.
						String imageUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + callerNumber + "&preview=true&from=";
						Logger.logInfo("IncomingVoipCallActivity", "url: " + hideToken(imageUrl));
						Bitmap tempBitmap = Utils2.getSmallBitmapFromUrl(imageUrl, 300);
						if (tempBitmap != null) {
							filePath = Utils2.saveAndHideBitmap(tempBitmap, callerNumber);
							updateMemberContact(callerNumber, filePath);
							Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Success " + filePath);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Failed");
					}
					File imageFile = null;
					if (!filePath.equals("")) {
						imageFile = new File(filePath);
					}
					if (imageFile != null && imageFile.exists()) {
						com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imageFile)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com
								.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imageFile)).placeholder(R.drawable
										.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
					}
					else {
						try {
							// Fallback is a colour image chosen from callerName, with the caller's
							// initials on top, e.g. "Ann Lee" gives "AL" and "anna" gives "AN". A
							// one-letter or empty name makes substring throw, which leaves the
							// initials empty.
							File imageFile2 = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(callerName))));
							if (imageFile2.exists()) {
								com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imageFile2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
								com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imageFile2)).placeholder(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
								String tempNameText2 = "";
								try {
									String[] components = callerName.split(" ");
									if (components.length >= 2) {
										tempNameText2 = components[0].substring(0, 1) + components[1].substring(0, 1);
									}
									else {
										tempNameText2 = callerName.substring(0, 2);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								tempNameText.setText(tempNameText2.toUpperCase());
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							tempNameText.setText("");
						}
					}
				}
			}
			else {
				// With no caller number, only the colour image and the initials are used.
				try {
					File imageFile2 = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(callerName))));
					if (imageFile2.exists()) {
						com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imageFile2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imageFile2)).placeholder(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
						String tempNameText2 = "";
						try {
							String[] components = callerName.split(" ");
							if (components.length >= 2) {
								tempNameText2 = components[0].substring(0, 1) + components[1].substring(0, 1);
							}
							else {
								tempNameText2 = callerName.substring(0, 2);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						tempNameText.setText(tempNameText2.toUpperCase());
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					tempNameText.setText("");
				}
			}
		}
		speakerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// speakerOn holds the state last set here and flips on each tap; the icon and the
				// speakerphone routing change together.
				if (!speakerOn) {
					speakerOn = true;
					speakerIcon.setImageResource(R.drawable.speaker_on);
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_CURRENT);
					audioManager.setSpeakerphoneOn(true);
				}
				else {
					speakerOn = false;
					speakerIcon.setImageResource(R.drawable.speaker_off);
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_CURRENT);
					audioManager.setSpeakerphoneOn(false);
				}
			}
		});
		muteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// micMuted flips on each tap, and the icon and the microphone mute state change
				// together.
				if (micMuted) {
					micMuted = false;
					muteIcon.setImageResource(R.drawable.mute_off);
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_CURRENT);
					audioManager.setMicrophoneMute(false);
				}
				else {
					micMuted = true;
					muteIcon.setImageResource(R.drawable.mute_on);
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_CURRENT);
					audioManager.setMicrophoneMute(true);
				}
			}
		});
		chatIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the chat re-arms the one-shot file counter request and hides the unread
				// badge before messages load.
				needsHistoryLoad = true;
				unreadCount = 0;
				sumText.setVisibility(View.INVISIBLE);
				Data.connectionState = "OverlayChatFrame";
				prepareChatHeader();
				try {
					if (Data.callType.equals("group")) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// For group calls, createGroup3 runs on a separate thread with the
								// group's phone part and the local identity.
								Data.connectionConfig.createGroup3(Utils2.getPhonePart(chatJid), Data.connectionManager.getIdentity(), null);
							}
						}).start();

					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (Data.currentActivity != null) {
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								// Subtracts this chat's unread count from the stored "badge"
								// preference and pushes the result to the launcher badge, e.g.
								// badge 7 with 3 unread becomes 4.
								int count = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(chatJid);
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								SharedPreferences sp = Data.currentActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
								sp.edit().putInt("badge", sp.getInt("badge", 0) - count).commit();
								Utils2.setBadgeCount(Data.currentActivity, sp.getInt("badge", 0));
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						catch (Throwable e) {
							// Errors that are not Exceptions, thrown by the badge update, are
							// logged here instead of escaping the thread.
							Logger.logWarning("IncomingVoipCallActivity", "Throwable ignored");
						}
					}
				}).start();
				// Decline is disabled while the chat panel is open; the back icon enables it
				// again.
				declineButton.setEnabled(false);
				chatFrame.setVisibility(View.VISIBLE);
			}
		});
		cameraIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseInputLayout.setVisibility(View.VISIBLE);
			}
		});
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseInputLayout.setVisibility(View.GONE);
			}
		});
		takePhotoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String fileName = System.currentTimeMillis() + "_share.png";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				// The capture is written to a new MediaStore row titled "<millis>_share.png", and
				// its URI is kept in Data.notificationUri for whoever handles the result.
				Data.notificationUri = Data.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Data.notificationUri);
				try {
					captureIntent.putExtra("return-data", true);
					int requestCode = 1;
					// Started from Data.currentActivity, so that activity receives the result.
					// Photo and gallery picks share request code 1, and video uses 4.
					Data.currentActivity.startActivityForResult(captureIntent, requestCode);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				chooseInputLayout.setVisibility(View.GONE);
			}
		});
		chooseGalleryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				int requestCode = 1;
				Data.currentActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
				chooseInputLayout.setVisibility(View.GONE);
			}
		});
		chooseVideoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent videoIntent = new Intent();
				videoIntent.setType("video/*");
				videoIntent.setAction(Intent.ACTION_PICK);
				int requestCode = 4;
				Data.currentActivity.startActivityForResult(videoIntent, requestCode);
				chooseInputLayout.setVisibility(View.GONE);
			}
		});
		// Closes the chat panel without ending the call, and clears the unread badge it was
		// showing.
		topBackIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				declineButton.setEnabled(true);
				hideKeyboard();
				unreadCount = 0;
				sumText.setVisibility(View.INVISIBLE);
				chatFrame.setVisibility(View.GONE);
			}
		});
		sendIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Blank input such as "   " is not sent. Otherwise a paused state goes out first,
				// then the message, addressed to Data.lastCountry for groups or to callerNumber
				// for private chats.
				if (!messageInput.getText().toString().equals("") && messageInput.getText().toString().trim().length() != 0) {
					if (Data.callType.equals("group")) {
						// Clearing typingThread lets the next burst of typing start a fresh pause
						// watcher.
						typingThread = null;
						Data.connectionConfig.sendPauseMessage2(Data.lastCountry, Data.connectionManager.getPhone(), "muc");
						sendMessage(messageInput.getText().toString(), Data.lastCountry, Data.connectionManager.getPhone());
					}
					else {
						typingThread = null;
						Data.connectionConfig.sendPauseMessage2(callerNumber, Data.connectionManager.getPhone(), "chat");
						sendMessage(messageInput.getText().toString(), callerNumber, Data.connectionManager.getPhone());
					}
				}
			}
		});
		messageInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Every edit pushes the pause deadline back.
				lastTypingTime = SystemClock.elapsedRealtime();
				// The first edit of a burst, flagged by onTextChanged, starts one watcher. It
				// checks once a second until 6 seconds pass without edits, then sends the paused
				// state; e.g. a last edit at 10 s gives a pause notice between 16 and 17 s.
				if (isTyping) {
					if (typingThread == null) {
						isTyping = false;
						typingThread = new Thread(new Runnable() {
							@Override
							public void run() {
								while (SystemClock.elapsedRealtime() - lastTypingTime < 6000) {
									try {
										Thread.sleep(1000);
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
								String chatType;
								if (Data.callType.equals("group")) {
									chatType = "muc";
								}
								else {
									chatType = "chat";
								}
								Data.connectionConfig.sendPauseMessage2(Utils2.getPhonePart(chatJid), Data.connectionManager.getPhone(), chatType);
								typingThread = null;
							}
						});
						typingThread.start();
					}
				}
				// The send icon is highlighted only with a live XMPP connection, non-blank text
				// and an available network.
				if (XmppClient.connection != null) {
					if (s.length() > 0 && messageInput.getText().toString().trim().length() != 0 && NetworkUtils.isNetworkAvailable()) {
						sendIcon.setImageResource(R.drawable.chat_send_hov);
					}
					else {
						sendIcon.setImageResource(R.drawable.chat_send);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// "Composing" is sent once per burst: isTyping stays true until afterTextChanged hands
			// the burst over to a watcher.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!isTyping) {
					isTyping = true;
					String chatType;
					if (Data.callType.equals("group")) {
						chatType = "muc";
					}
					else {
						chatType = "chat";
					}
					Data.connectionConfig.sendComposingMessage2(Utils2.getPhonePart(chatJid), Data.connectionManager.getPhone(), chatType);
				}
			}
		});
		// With voipHelper set, the displayed name comes from the contact database, falling back to
		// the helper's own name. A digit-only name on a non-group call starts a contact details
		// fetch unless the network is 2G, and is shown with a leading plus.
		if (Data.voipHelper != null) {
			Data.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String name = Data.voipHelper.name;
					try {
						ChatDatabase.getInstance(Data.currentActivity).openDatabase();
						name = ChatDatabase.getInstance(Data.currentActivity).getContactName(Data.voipHelper.name);
						ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					if (name.equals("")) {
						name = Data.voipHelper.name;
					}
					if (name.matches("[0-9]+") && !Data.callType.equals("group")) {
						final String phone = name;
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (NetworkUtils.isNetworkAvailable()) {
									if (!NetworkUtils.getNetworkType(Data.currentActivity).equals("2G")) {
										loadContactDetails(phone);
									}
								}
							}
						}).start();
						name = "+" + name;
					}
					nameText.setText(name);
				}
			});
			Logger.logInfo("IncomingVoipCallActivity", "Data.recipientsOK.size() " + Data.callParticipants.size());
			Logger.logInfo("IncomingVoipCallActivity", "Data.callType: " + Data.callType);
			if (Data.callType.equals("group")) {
				recipientStatusIcon.setVisibility(View.INVISIBLE);
				profileImage.setVisibility(View.INVISIBLE);
				// The blurred background uses the helper's image path only when the path is
				// non-empty and contains no "gen". An existing file is loaded from disk; otherwise
				// the path is parsed as a URI.
				if (Data.voipHelper.imagePath != null && !Data.voipHelper.imagePath.equals("") && !Data.voipHelper.imagePath.contains("gen")) {
					try {
						File imgFile = new File(Data.voipHelper.imagePath);
						if (imgFile.exists()) {
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).placeholder(R.drawable
											.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
						}
						else {
							com
									.squareup.picasso.Picasso.with(this).load(Uri.parse(Data.voipHelper.imagePath)).placeholder(R.drawable
											.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
							com
									.squareup.picasso.Picasso.with(this).load(Uri.parse(Data.voipHelper.imagePath)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
						}
					}
					catch (Exception e) {
						Logger.logWarning("IncomingVoipCallActivity", "Exception (2): " + e);
						e.printStackTrace();
						com
								.squareup.picasso.Picasso.with(this).load(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().into(backgroundImage);
					}
				}
				else {
					// The plain group background is used, and the chat header avatar is taken from
					// the helper's path, "<jid>.jpeg" or "<jid>_gen.jpeg", in that order.
					com
							.squareup.picasso.Picasso.with(this).load(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().into(backgroundImage);
					try {
						File imgFile = new File(Data.voipHelper.imagePath);
						File imgFile2 = new File(Environment.getExternalStorageDirectory() + "/.VeloraData/" + Utils2.getPhonePart(chatJid) + ".jpeg");
						File imgFile3 = new File(Environment.getExternalStorageDirectory() + "/.VeloraData/" + Utils2.getPhonePart(chatJid) + "_gen.jpeg");
						if (imgFile.exists()) {
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
						}
						else if (imgFile2.exists()) {
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
						}
						else if (imgFile3.exists()) {
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile3)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
						}
					}
					catch (Exception e) {
						Logger.logWarning("IncomingVoipCallActivity", "Exception (1): " + e);
					}
				}
				// Participant avatars may be downloaded, so the grid refresh runs on its own
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						refreshParticipants();
					}
				}).start();
			}
			else {
				Logger.logInfo("IncomingVoipCallActivity", "regular call");
				if (!Data.voipHelper.number.equals("") && Data.voipHelper.imagePath != null) {
					final String imagePath = Data.voipHelper.imagePath;
					try {
						Logger.logInfo("IncomingVoipCallActivity", "regular call (0)");
						File imgFile = new File(imagePath);
						File imgFile2 = new File("/storage/emulated/0/.VeloraData/" + Data.voipHelper.number + ".jpeg");
						// Private call order: a cached "<number>.jpeg"; then the helper's image
						// path as a file; then a content: URI; then a download; and last a colour
						// image with initials.
						if (imgFile2.exists()) {
							Logger.logInfo("IncomingVoipCallActivity", "regular call (1)");
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).placeholder(R.drawable
											.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

						}
						else if (imgFile.exists()) {
							Logger.logInfo("IncomingVoipCallActivity", "regular call (2)");
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
							com
									.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).placeholder(R.drawable
											.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
							// A generated "cgen" file is shown at once and then replaced on disk
							// by the server image. The network test reduces to Wi-Fi or any
							// network type other than "2G".
							if (imagePath.contains("cgen")) {
								if (NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))) {
									try {
										String imageUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + Data.voipHelper.number + "&preview=true&from=";
										Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD url: " + hideToken(imageUrl));
										Bitmap tempBitmap = Utils2.getSmallBitmapFromUrl(imageUrl, 300);
										if (tempBitmap != null) {
											String filePath = Utils2.saveAndHideBitmap(tempBitmap, Data.voipHelper.number);
											updateMemberContact(Data.voipHelper.number, filePath);
											Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Success " + filePath);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
										Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Failed");
									}
								}
							}
						}
						else if (imagePath.contains("content:")) {
							Logger.logInfo("IncomingVoipCallActivity", "regular call (3)");
							com
									.squareup.picasso.Picasso.with(this).load(Uri.parse(imagePath)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
							com
									.squareup.picasso.Picasso.with(this).load(Uri.parse(imagePath)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
							com
									.squareup.picasso.Picasso.with(this).load(Uri.parse(imagePath)).placeholder(R.drawable
											.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
							// A content: URI avatar is shown directly and also refreshed from the
							// server under the same network rule.
							if (NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))) {
								try {
									String imageUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + Data.voipHelper.number + "&preview=true&from=";
									Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD url: " + hideToken(imageUrl));
									Bitmap tempBitmap = Utils2.getSmallBitmapFromUrl(imageUrl, 300);
									if (tempBitmap != null) {
										String filePath = Utils2.saveAndHideBitmap(tempBitmap, Data.voipHelper.number);
										updateMemberContact(Data.voipHelper.number, filePath);
										Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Success " + filePath);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
									Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Failed");
								}
							}
						}
						else {
							Logger.logInfo("IncomingVoipCallActivity", "regular call (4)");
							if (NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))) {
								try {
									String imageUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + Data.voipHelper.number + "&preview=true&from=";
									Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD url: " + hideToken(imageUrl));
									Bitmap tempBitmap = Utils2.getSmallBitmapFromUrl(imageUrl, 300);
									if (tempBitmap != null) {
										String filePath = Utils2.saveAndHideBitmap(tempBitmap, Data.voipHelper.number);
										// After a successful download, imgFile points at the saved
										// file so the existence check below shows it.
										imgFile = new File(filePath);
										updateMemberContact(Data.voipHelper.number, filePath);
										Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Success " + filePath);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
									Logger.logInfo("IncomingVoipCallActivity", "FILE_DOWNLOAD Failed");
								}
							}
							if (imgFile.exists()) {
								com
										.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
								com
										.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
								com
										.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile)).placeholder(R.drawable
												.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
							}
							else {
								Logger.logInfo("IncomingVoipCallActivity", "regular call (5)");
								try {
									File imgFileColor = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.voipHelper.name))));
									if (imgFileColor.exists()) {
										com
												.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFileColor)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
										com
												.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFileColor)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
										com
												.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFileColor)).placeholder(R.drawable
														.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
										String tempNameText2 = "";
										try {
											String[] components = Data.voipHelper.name.split(" ");
											if (components.length >= 2) {
												tempNameText2 = components[0].substring(0, 1) + components[1].substring(0, 1);
											}
											else {
												tempNameText2 = Data.voipHelper.name.substring(0, 2);
											}
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										tempNameText.setText(tempNameText2.toUpperCase());
									}
								}
								catch (Exception e) {
									Logger.logWarning("IncomingVoipCallActivity", "Exception (4): " + e);
									e.printStackTrace();
									tempNameText.setText("");
								}
							}
						}
					}
					catch (Exception e) {
						Logger.logWarning("IncomingVoipCallActivity", "Exception (3): " + e);
						e.printStackTrace();
					}
				}
				else {
					Logger.logInfo("IncomingVoipCallActivity", "regular call (6)");
					// With no number or image path: when the name equals the number, the default
					// profile picture is shown with no initials; a real name gets a colour image
					// with initials.
					if (Data.voipHelper.name.equals(Data.voipHelper.number)) {
						com
								.squareup.picasso.Picasso.with(this).load(R.drawable.default_profile_ws).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com
								.squareup.picasso.Picasso.with(this).load(R.drawable.default_profile_ws).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
						com
								.squareup.picasso.Picasso.with(this).load(R.drawable
										.group_call_bg).placeholder(R.drawable.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
						tempNameText.setText("");
					}
					else {
						try {
							File imgFile2 = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.voipHelper.name))));
							if (imgFile2.exists()) {
								com.squareup
										.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
								com
										.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
								com
										.squareup.picasso.Picasso.with(this).load(Uri.fromFile(imgFile2)).placeholder(R.drawable
												.group_call_bg).resize(imageWidth, imageHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
								String tempNameText2 = "";
								try {
									String[] components = Data.voipHelper.name.split(" ");
									if (components.length >= 2) {
										tempNameText2 = components[0].substring(0, 1) + components[1].substring(0, 1);
									}
									else {
										tempNameText2 = Data.voipHelper.name.substring(0, 2);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								tempNameText.setText(tempNameText2.toUpperCase());
							}
						}
						catch (Exception e) {
							Logger.logWarning("IncomingVoipCallActivity", "Exception (6): " + e);
							e.printStackTrace();
							tempNameText.setText("");
						}
					}
				}
			}
		}
		// Order matters here: hang up the active call if a number is set, send an analytics event,
		// clear Data.activeCall, stop the timer and the ringtone, then close IncomingCallActivitym
		// and this screen.
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logInfo("IncomingVoipCallActivity", "decline call");
				try {
					if (!Data.currentNumber.equals("")) {
						CallActivity.hangUpActiveCall();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				Data.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Call decline (Overlay)").setLabel(Data.connectionManager.getPhone()).build());
				Data.activeCall = false;
				updateTimer.cancel();
				hangupCall();
				if (IncomingCallActivitym.activity != null) {
					IncomingCallActivitym.activity.finish();
				}
				finish();
			}
		});
	}

	/**
	 * Undoes what onCreate set up: unregisters the proximity listener, stops the ringtone when
	 * MainActivity is present, resets the shared call lists and flags, cancels notifications and
	 * stops the timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logInfo("IncomingVoipCallActivity", "onDestroy()");
		if (sensorManager != null) {
			sensorManager.unregisterListener(proximityListener);
		}
		try {
			if (MainActivity.activity != null) {
				MainActivity.stopRingtone();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Data.unreadCount = 0;
		Data.isPaused = false;
		Data.callParticipants = new ArrayList<ContactInfo>();
		Data.blockedContacts = new ArrayList<ContactInfo>();
		Data.isDirty = false;
		NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only the call
		// notification.
		notMan.cancelAll();
		if (updateTimer != null) {
			updateTimer.cancel();
		}
	}
}
