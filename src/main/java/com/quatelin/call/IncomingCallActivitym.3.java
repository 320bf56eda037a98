package com.quatelin.call;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.Handler;
import android.support.v4.b.al;
import android.telephony.PhoneStateListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.ChatDatabase;
import data.ChatMessage;
import data.ContactInfo;
import data.Data;
import data.DeviceInfo;
import data.GroupMember;
import data.IdentityPrefs;
import data.SettingsPrefs;
import data.Urls;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import javax.net.ssl.SSLSocketFactory;

import org.a.e.h;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.StatusTooltip;
import utils.Utils2;

/**
 * Activity whose static fields hold the state of the current call, and the other call screens and
 * the overlay service read and write them. call() opens the call websocket and maps each server
 * event code onto those screens. Every field is static, so only one call is tracked at a time.
 */
public class IncomingCallActivitym extends Activity implements Animation.AnimationListener, Observer {
	public static Activity activity;
	public static ImageView callerImage;
	public static al.d_2 listAdapter;
	public static NotificationManager notificationManager;
	public static Animation animIn;
	public static Animation animOut;
	public static Animation animPulse;
	public static TextView callerNameView;
	public static TextView statusView;
	public static TextView badgeView;
	public static TextView callerNumberView;
	public static RelativeLayout chatFrame;
	public static String callerName;
	public static String callerNumber;
	public static String from;
	public static String callSid;
	public static String callId;
	public static String activeCallNumber;
	public static org.a.a.a_2 connection;
	public static int sizeLarge = 175;
	public static int sizeSmall = 125;
	public static int unreadCount = 0;
	public static boolean isVisible = true;
	/**
	 * did, callToken and switchServer are filled from the first 104 event of a connection and kept
	 * until the next one.
	 */
	public static String did = "";
	public static String callToken = "";
	public static String switchServer = "";
	public static boolean isVoipCall = false;
	/**
	 * Counts the answer (104) and enter (110) events seen on the current connection. startCall
	 * runs only while this is 0. The close and error handlers set it back to 0, so the next
	 * connection can start a call again.
	 */
	public static int answerCount = 0;
	public static boolean receivedMessage = false;
	public static String sessionState = "";
	/**
	 * Set by the one-to-one hold event (114) and cleared by unhold (116) and call request (134).
	 * While it is true, the one-to-one branches of the talking events 118 and 120 leave the status
	 * icon alone.
	 */
	public static boolean isOnHold = false;
	public static boolean firstLoad = true;
	public static List<ChatMessage> messages = new ArrayList<>();
	public static int holdState = 1;
	public static List<GroupMember> participants = new ArrayList<>();
	public static String lastContent = "";
	private ImageView avatarView;
	private ImageView callerAvatar;
	private Handler handler = new Handler();
	private String apiServer = null;
	private Runnable delayedTask;
	private PhoneStateListener phoneStateListener;
	private View.OnTouchListener answerTouchListener;

	// Opens the call websocket and reacts to the call events sent by the server.
	private void call(String number, boolean answer, boolean groupCall) {
		// answer and the current callId go into the query string. groupCall decides whether later
		// events update a participant list or the single recipient icon.
		Logger.logInfo("IncomingCallActivity", "call() number: " + number + " answerFlag: " + answer + " groupCallFlag: " + groupCall);
		Logger.logInfo("IncomingCallActivity", "call identity: " + IdentityPrefs.getNumber());
		String cleanedNumber = number.replace(IdentityPrefs.getNumber(), "").replace(",,", ",");
		if (cleanedNumber.length() > 1) {
			if (cleanedNumber.substring(cleanedNumber.length() - 1, cleanedNumber.length()).equals(",")) {
				cleanedNumber = cleanedNumber.substring(0, cleanedNumber.length() - 1);
			}
			if (cleanedNumber.startsWith(",")) {
				cleanedNumber = cleanedNumber.substring(1, cleanedNumber.length());
			}
		}
		if (!groupCall && cleanedNumber.startsWith("549")) {
			cleanedNumber.replace("549", "54");
		}
		boolean voipEnabled = SettingsPrefs.isVoipEnabled(Data.activity);
		// On a data connection that NetworkUtils reports as fast, VoIP is requested whatever the
		// setting says. Otherwise the user's VoIP setting decides.
		boolean useVoip = NetworkUtils.hasDataConnection(Data.activity) && NetworkUtils.isFastConnection(Data.activity) ? true : voipEnabled;
		URI uri;
		try {
			Data.init();
			String token = IdentityPrefs.getToken();
			Data.init();
			// Values are concatenated without URL encoding. A character that is not allowed in a
			// URI query makes new URI throw, and call() then returns without a socket.
			String query = "token=" + token + "&user=" + IdentityPrefs.getUser() + "&wifi=" + NetworkUtils.isWifi() + "&voip=" + useVoip + "&answer=" + answer
					+ "&callId=" + callId + "&apiServer=" + Data.apiServer + "&os=android" + NetworkUtils.getOsInfo(Data.activity);
			// identity is sent only when a selected identity is set and differs from the user.
			if (!Data.selectedIdentity.equals("")) {
				String selectedIdentity = Data.selectedIdentity;
				if (!selectedIdentity.equals(IdentityPrefs.getUser())) {
					query = query + "&identity=" + Data.selectedIdentity;
				}
			}
			// Same URI as below, with the token masked so it does not reach the log.
			Logger.logInfo("IncomingCallActivity", "URI: " + Urls.callSocketBase + "CallAnswer?" + query.replace("token=" + token, "token=***"));
			uri = new URI(Urls.callSocketBase + "CallAnswer?" + query);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}
		Map<String, String> headers = new HashMap<>();
		// The User-Agent carries the OS version, manufacturer, model and a fixed app version,
		// separated by semicolons.
		headers.put("User-Agent", "Android:" + DeviceInfo.getOsVersion() + ";Device:" + DeviceInfo.getManufacturer() + " " + DeviceInfo.getModel() + ";App version:1.5.0.0;");
		connection = new org.a.a.a_2(uri, new org.a.b.c_2(), headers, 120000) {
			@Override
			public void a(int code, String reason) {
				// super.a runs first. Then a hangup message (code 102) with the current callId and
				// the user number goes out on the same connection. callId is written without
				// quotes, so it must already be a valid JSON value, such as a plain number.
				super.a(code, reason);
				Logger.logInfo("Websocket", "onCloseInitiated");
				org.a.a.a_2 socket = IncomingCallActivitym.connection;
				String currentCallId = IncomingCallActivitym.callId;
				socket.b("{\"description\":\"hangup\",\"code\":102,\"callId\":" + currentCallId + ",\"number\":\"" + IdentityPrefs.getUser() + "\"}");
			}

			@Override
			public void a(int code, String reason, boolean remote) {
				Logger.logInfo("Websocket", "onClose " + reason);
				// Both close and error clear socketConnected and answerCount, so the first answer
				// on a new connection is again treated as the first.
				Data.socketConnected = false;
				IncomingCallActivitym.answerCount = 0;
			}

			@Override
			public void a(Exception e) {
				Logger.logInfo("Websocket", "onError " + e.getMessage());
				e.printStackTrace();
				Data.socketConnected = false;
				IncomingCallActivitym.answerCount = 0;
			}

			@Override
			public void a(String message) {
				// Set before parsing, so a message that fails to parse still counts as received.
				IncomingCallActivitym.receivedMessage = true;
				Logger.logInfo("Websocket onMessage", message);
				try {
					JSONObject object = new JSONObject(message);
					// An "Error" result ends the call unless the raw message text contains "busy"
					// anywhere. Handling goes on afterwards, and the same message is still
					// dispatched by its code below.
					if (object.has("result") && object.getString("result").equals("Error")) {
						try {
							if (!object.toString().contains("busy")) {
								CallOverlayViewService.endCall();
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					// Each branch calls getInt("code") again. A message without an integer "code"
					// throws JSONException and takes the teardown path at the end of this handler.
					if (object.getInt("code") == 100) {
						Logger.logInfo("IncomingCallActivity", "CODE_CALL_CREATE");
						if (groupCall) {
							try {
								// Both lists are rebuilt on every 100 event, not merged.
								// recipients_ok and recipients_fail arrive as strings that hold
								// JSON objects keyed by phone number, so each is read with
								// getString and then parsed a second time.
								Data.recipients = new ArrayList<>();
								JSONObject recipientsOk = new JSONObject(object.getString("recipients_ok"));
								if (recipientsOk.length() != 0) {
									Logger.logInfo("IncomingCallActivity", "tempArr " + object.getString("recipients_ok"));
									JSONArray names = recipientsOk.names();
									for (int index = 0; index < names.length(); index++) {
										String name = "";
										try {
											// If the contact lookup returns empty, the name falls
											// back to "+" and the number, e.g. key 5491100 becomes
											// "+5491100". If the lookup throws, the name stays
											// empty and the entry is still added.
											ChatDatabase.getInstance(IncomingCallActivitym.this).open();
											name = ChatDatabase.getInstance(IncomingCallActivitym.this).getContactName(names.getString(index).toString());
											if (name.equals("")) {
												name = "+" + names.getString(index).toString();
											}
											ChatDatabase.getInstance(IncomingCallActivitym.this).close();
										} catch (Exception e2) {
											e2.printStackTrace();
										}
										// The position in the key list becomes the ContactInfo id,
										// so ids start at 0 in the order names() returns the keys.
										Data.recipients.add(new ContactInfo(index, name, "", "", names.getString(index).toString(), null,
												300));
									}
								}
								Data.failedRecipients = new ArrayList<>();
								JSONObject recipientsFail = new JSONObject(object.getString("recipients_fail"));
								if (recipientsFail.length() != 0) {
									JSONArray names = recipientsFail.names();
									for (int index = 0; index < names.length(); index++) {
										String name = "";
										try {
											ChatDatabase.getInstance(IncomingCallActivitym.this).open();
											name = ChatDatabase.getInstance(IncomingCallActivitym.this).getContactName(names.getString(index).toString());
											if (name.equals("")) {
												name = "+" + names.getString(index).toString();
											}
											ChatDatabase.getInstance(IncomingCallActivitym.this).close();
										} catch (Exception e2) {
											e2.printStackTrace();
										}
										ContactInfo contact = new ContactInfo(index, name, "", "", names.getString(index).toString(), null,
												300);
										// A failure value equal to the string "busy" gives status
										// 2. Any other value, including a non-string one, gives
										// status 3.
										if (recipientsFail.get(names.get(index).toString()).equals("busy")) {
											contact.status = 2;
										} else {
											contact.status = 3;
										}
										Data.failedRecipients.add(contact);
									}
								}
								List<ContactInfo> list = Data.recipients;
								String ownName = IdentityPrefs.getName();
								// The user's own entry goes last with id -1, even when
								// recipients_ok was empty.
								list.add(new ContactInfo(-1, ownName, "", "", IdentityPrefs.getNumber(), null, 300));
								// The refresh checks NonOverlayCallActivity first, then
								// IncomingVoipCallActivity, and otherwise uses the overlay
								// service. The status banner below checks the overlay service
								// first instead, so when both are present the two steps can update
								// different screens.
								if (NonOverlayCallActivity.instance != null) {
									NonOverlayCallActivity.refreshParticipants();
								} else if (IncomingVoipCallActivity.instance != null) {
									IncomingVoipCallActivity.refreshParticipants();
								} else {
									CallOverlayViewService.refreshParticipants();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
								Logger.logException("IncomingCallActivity", e2);
							}
						}
						// The banner shows VoIP or GSM from isVoipCall as it stands now. On a 100
						// event that is the value left by the last 104, or false if no 104 has
						// arrived yet.
						if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
							Data.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (IncomingCallActivitym.isVoipCall) {
											CallOverlayViewService.callStatusText.setText(Data.activity.getResources()
													.getString(com.quatelin.R.string.call_status_voip));
											CallOverlayViewService.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
										} else {
											CallOverlayViewService.callStatusText.setText(Data.activity.getResources()
													.getString(com.quatelin.R.string.call_status_gsm));
											CallOverlayViewService.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
										}
										// 0 is View.VISIBLE. The banner animation restarts every
										// time this runs.
										CallOverlayViewService.callStatusLayout.setVisibility(0);
										CallOverlayViewService.callStatusLayout.startAnimation(CallOverlayViewService.callStatusAnimation);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else if (NonOverlayCallActivity.instance != null) {
							Data.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (IncomingCallActivitym.isVoipCall) {
											NonOverlayCallActivity.callStatusText.setText(Data.activity.getResources()
													.getString(com.quatelin.R.string.call_status_voip));
											NonOverlayCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
										} else {
											NonOverlayCallActivity.callStatusText.setText(Data.activity.getResources()
													.getString(com.quatelin.R.string.call_status_gsm));
											NonOverlayCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
										}
										NonOverlayCallActivity.callStatusLayout.setVisibility(0);
										NonOverlayCallActivity.callStatusLayout.startAnimation(NonOverlayCallActivity.callStatusAnimation);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else if (IncomingVoipCallActivity.instance != null) {
							Data.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (IncomingCallActivitym.isVoipCall) {
											IncomingVoipCallActivity.callStatusText.setText(Data.activity.getResources()
													.getString(com.quatelin.R.string.call_status_voip));
											IncomingVoipCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
										} else {
											IncomingVoipCallActivity.callStatusText.setText(Data.activity.getResources()
													.getString(com.quatelin.R.string.call_status_gsm));
											IncomingVoipCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
										}
										IncomingVoipCallActivity.callStatusLayout.setVisibility(0);
										IncomingVoipCallActivity.callStatusLayout.startAnimation(IncomingVoipCallActivity.callStatusAnimation);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} else if (object.getInt("code") == 130) {
						Logger.logInfo("IncomingCallActivity", "CODE_DECLINE_IN_CALL");
						// Only group calls react to 130. In a one-to-one call this event changes
						// nothing here.
						if (groupCall) {
							try {
								if (IncomingVoipCallActivity.instance != null) {
									// Participant i is assumed to be drawn by child i of
									// participantsLayout. If they don't line up, getChildAt
									// returns null or the wrong row. A null throws inside the
									// runnable, and the exception is only printed.
									for (int index = 0; index < IncomingVoipCallActivity.participants.size(); index++) {
										if (IncomingVoipCallActivity.participants.get(index).number.equals(object.getString("number"))) {
											// The index is copied into a local that the runnable
											// can capture, because the loop variable keeps
											// changing.
											int position = index;
											IncomingCallActivitym.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														// Status 2 goes with the busy circle, and the
														// tooltip takes the same code 2.
														IncomingVoipCallActivity.participants.get(position).status = 2;
														ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(position)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_busy);
														view.setVisibility(0);
														String firstName = IncomingVoipCallActivity.participants.get(position).name.split(" ", 2)[0];
														// The tooltip shows only while
														// IncomingVoipCallActivity is running. The status
														// and the circle change either way.
														if (Utils2.isRunning(IncomingVoipCallActivity.class,
																IncomingCallActivitym.this)) {
															new StatusTooltip(IncomingCallActivitym.this)
																	.show((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(position),
																	firstName + ": "
																	+ IncomingCallActivitym.this.getResources()
																	.getString(com.quatelin.R.string.tooltip_busy), 2,
																	false);
														}
													} catch (Exception e3) {
														e3.printStackTrace();
													}
												}
											});
											// The loop stops at the first participant with this
											// number, so a later duplicate of that number is not
											// updated.
											break;
										}
									}
								} else if (NonOverlayCallActivity.instance != null) {
									for (int index = 0; index < NonOverlayCallActivity.participants.size(); index++) {
										if (NonOverlayCallActivity.participants.get(index).number.equals(object.getString("number"))) {
											int position = index;
											IncomingCallActivitym.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														NonOverlayCallActivity.participants.get(position).status = 2;
														ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(position)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_busy);
														view.setVisibility(0);
														String firstName = NonOverlayCallActivity.participants.get(position).name.split(" ", 2)[0];
														if (NonOverlayCallActivity.instance != null) {
															new StatusTooltip(IncomingCallActivitym.this)
																	.show((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(position),
																	firstName + ": "
																	+ IncomingCallActivitym.this.getResources()
																	.getString(com.quatelin.R.string.tooltip_busy), 2,
																	false);
														}
													} catch (Exception e3) {
														e3.printStackTrace();
													}
												}
											});
											break;
										}
									}
								} else {
									for (int index = 0; index < CallOverlayViewService.participants.size(); index++) {
										if (CallOverlayViewService.participants.get(index).number.equals(object.getString("number"))) {
											int position = index;
											IncomingCallActivitym.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														CallOverlayViewService.participants.get(position).status = 2;
														ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(position)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_busy);
														view.setVisibility(0);
														String firstName = CallOverlayViewService.participants.get(position).name.split(" ", 2)[0];
														if (Utils2.isRunning(CallOverlayViewService.class,
																IncomingCallActivitym.this)) {
															new StatusTooltip(IncomingCallActivitym.this)
																	.show((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(position),
																	firstName + ": "
																	+ IncomingCallActivitym.this.getResources()
																	.getString(com.quatelin.R.string.tooltip_busy), 2,
																	false);
														}
													} catch (Exception e3) {
														e3.printStackTrace();
													}
												}
											});
											break;
										}
									}
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					} else if (object.getInt("code") == 104) {
						Logger.logDebug("IncomingCallActivity", "CODE_CALL_ANSWER");
						// callActive is set on every 104, repeats included.
						Data.callActive = true;
						// Only the first answer on a connection builds the participant data, reads
						// the call fields and starts the call. Later 104 events only update the
						// banner.
						if (IncomingCallActivitym.answerCount == 0) {
							if (groupCall) {
								if (object.has("reps")) {
									JSONObject reps = new JSONObject(object.getString("reps"));
									JSONArray names = reps.names();
									Data.recipients = new ArrayList<>();
									for (int index = 0; index < names.length(); index++) {
										try {
											String repNumber = names.getString(index);
											JSONObject jsonObject = reps.getJSONObject(repNumber);
											// The value is discarded, but a missing "iso" throws,
											// and the catch below then drops this recipient.
											jsonObject.getString("iso");
											String name = "+" + repNumber;
											if (!jsonObject.isNull("name")) {
												// Names arrive URL-encoded. A JSON null keeps the
												// "+number" default.
												name = URLDecoder.decode(jsonObject.getString("name"), "utf-8");
											}
											// A name that is just the number, with or without "+",
											// is replaced by the local contact name when one
											// exists. Example: rep 5491100 named "+5491100" shows
											// as the saved contact, or stays "+5491100" if there
											// is none.
											if (name.replace("+", "").equals(repNumber)) {
												try {
													ChatDatabase.getInstance(IncomingCallActivitym.this).open();
													String contactName = ChatDatabase.getInstance(IncomingCallActivitym.this).getContactName(repNumber);
													ChatDatabase.getInstance(IncomingCallActivitym.this).close();
													if (contactName.equals("")) {
														contactName = name;
													}
													name = contactName;
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
											// Each rep carries its own status string, turned into
											// the int code by Utils2.
											int status = Utils2.parseCallStatus(jsonObject.getString("status"));
											ContactInfo contact = new ContactInfo(index, name, "", "", repNumber, null, 300);
											contact.status = status;
											Data.recipients.add(contact);
										} catch (Exception e2) {
											e2.printStackTrace();
										}
									}
									// Participant screens refresh only when "reps" is present.
									// Without it, Data.recipients keeps its previous contents.
									if (NonOverlayCallActivity.instance != null) {
										NonOverlayCallActivity.refreshParticipants();
									} else if (IncomingVoipCallActivity.instance != null) {
										IncomingVoipCallActivity.refreshParticipants();
									} else {
										CallOverlayViewService.refreshParticipants();
									}
								}
							} else if (object.has("originator")) {
								String originator = object.getString("originator");
								String name = "";
								try {
									ChatDatabase.getInstance(IncomingCallActivitym.this).open();
									name = ChatDatabase.getInstance(IncomingCallActivitym.this).getContactName(originator);
									if (name.equals("")) {
										name = originator;
									}
									ChatDatabase.getInstance(IncomingCallActivitym.this).close();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								Data.caller = new ContactInfo(0, name, "", "", originator, null);
							}
							// did, callToken, voip and switchServer are required. If one is
							// missing, JSONException is thrown before startCall, and the catch at
							// the end tears the call down.
							IncomingCallActivitym.did = object.getString("did");
							IncomingCallActivitym.callToken = object.getString("callToken");
							IncomingCallActivitym.isVoipCall = object.getBoolean("voip");
							Data.voipCall = IncomingCallActivitym.isVoipCall;
							IncomingCallActivitym.switchServer = object.getString("switchServer");
							if (groupCall) {
								// Read before the thread starts, so the stored server is the one
								// in use when the answer arrived.
								String callApiServer = Data.apiServer;
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											ChatDatabase.getInstance(Data.activity).open();
											ContentValues values = new ContentValues();
											values.put("call_api_server", callApiServer);
											values.put("call_id", IncomingCallActivitym.callId);
											ChatDatabase.getInstance(Data.activity);
											// Needs Data.lastCall to be set. Otherwise the update
											// fails inside the thread, and the exception is only
											// printed.
											ChatDatabase.updateCall(Data.lastCall.id, values);
											ChatDatabase.getInstance(Data.activity).close();
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								}).start();
							}
							// The call is started once per connection, with the did from this
							// message.
							IncomingCallActivitym.this.startCall(IncomingCallActivitym.did);
						}
						// Counted on every 104, so only the first one on a connection reaches the
						// block above.
						IncomingCallActivitym.answerCount++;
						if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
							Data.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// 8 is View.GONE. The overlay banner is shown and animated
										// only when it is hidden, so repeated 104 events don't
										// restart it there. The other screens restart it every
										// time.
										if (CallOverlayViewService.callStatusLayout.getVisibility() == 8) {
											if (IncomingCallActivitym.isVoipCall) {
												CallOverlayViewService.callStatusText.setText(Data.activity.getResources()
														.getString(com.quatelin.R.string.call_status_voip));
												CallOverlayViewService.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
											} else {
												CallOverlayViewService.callStatusText.setText(Data.activity.getResources()
														.getString(com.quatelin.R.string.call_status_gsm));
												CallOverlayViewService.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
											}
											CallOverlayViewService.callStatusLayout.setVisibility(0);
											CallOverlayViewService.callStatusLayout.startAnimation(CallOverlayViewService.callStatusAnimation);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else if (NonOverlayCallActivity.instance != null) {
							Data.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (IncomingCallActivitym.isVoipCall) {
											NonOverlayCallActivity.callStatusText.setText(Data.activity.getResources()
													.getString(com.quatelin.R.string.call_status_voip));
											NonOverlayCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
										} else {
											NonOverlayCallActivity.callStatusText.setText(Data.activity.getResources()
													.getString(com.quatelin.R.string.call_status_gsm));
											NonOverlayCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
										}
										NonOverlayCallActivity.callStatusLayout.setVisibility(0);
										NonOverlayCallActivity.callStatusLayout.startAnimation(NonOverlayCallActivity.callStatusAnimation);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							// Used when neither the overlay service nor NonOverlayCallActivity is
							// active. IncomingVoipCallActivity's static views are used whether or
							// not that screen is shown, and a null view throws inside the
							// runnable.
							try {
								Data.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (IncomingCallActivitym.isVoipCall) {
												IncomingVoipCallActivity.callStatusText.setText(Data.activity.getResources()
														.getString(com.quatelin.R.string.call_status_voip));
												IncomingVoipCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
											} else {
												IncomingVoipCallActivity.callStatusText.setText(Data.activity.getResources()
														.getString(com.quatelin.R.string.call_status_gsm));
												IncomingVoipCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
											}
											IncomingVoipCallActivity.callStatusLayout.setVisibility(0);
											IncomingVoipCallActivity.callStatusLayout.startAnimation(IncomingVoipCallActivity.callStatusAnimation);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					} else if (object.getInt("code") == 106) {
						Logger.logInfo("IncomingCallActivity", "CODE_CALL_DECLINE");
						// In a group call with known recipients, the one who declined is marked
						// with status 5. In a one-to-one call, or a group call whose recipients
						// list is empty, c() is called on the connection instead.
						if (groupCall && Data.recipients.size() != 0) {
							if (groupCall) {
								if (IncomingVoipCallActivity.instance != null) {
									if (IncomingVoipCallActivity.participants.size() > 0) {
										IncomingCallActivitym.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												int index = 0;
												try {
													// Matching runs on the UI thread against the list as
													// it is at that moment, and returns at the first
													// match.
													for (; index < IncomingVoipCallActivity.participants.size(); index++) {
														if (IncomingVoipCallActivity.participants.get(index).number
																.equals(object.getString("number"))) {
															IncomingVoipCallActivity.participants.get(index).status = 5;
															ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
																	.findViewById(com.quatelin.R.id.ivGreenBg);
															view.setImageResource(com.quatelin.R.drawable.circl_red);
															view.setVisibility(0);
															String firstName = IncomingVoipCallActivity.participants.get(index).name
																	.split(" ", 2)[0];
															if (Utils2.isRunning(IncomingVoipCallActivity.class,
																	IncomingCallActivitym.this)) {
																new StatusTooltip(IncomingCallActivitym.this)
																		.show((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																		firstName + ": "
																		+ IncomingCallActivitym.this.getResources()
																		.getString(com.quatelin.R.string.tooltip_decline),
																		5, false);
															}
															return;
														}
													}
													return;
												} catch (Exception e3) {
													e3.printStackTrace();
												}
											}
										});
									}
								} else if (NonOverlayCallActivity.instance != null) {
									if (NonOverlayCallActivity.participants.size() > 0) {
										IncomingCallActivitym.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												int index = 0;
												try {
													for (; index < NonOverlayCallActivity.participants.size(); index++) {
														if (NonOverlayCallActivity.participants.get(index).number
																.equals(object.getString("number"))) {
															NonOverlayCallActivity.participants.get(index).status = 5;
															ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
																	.findViewById(com.quatelin.R.id.ivGreenBg);
															view.setImageResource(com.quatelin.R.drawable.circl_red);
															view.setVisibility(0);
															String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
															if (NonOverlayCallActivity.instance != null) {
																new StatusTooltip(IncomingCallActivitym.this)
																		.show((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																		firstName + ": "
																		+ IncomingCallActivitym.this.getResources()
																		.getString(com.quatelin.R.string.tooltip_decline),
																		5, false);
															}
															return;
														}
													}
													return;
												} catch (Exception e3) {
													e3.printStackTrace();
												}
											}
										});
									}
								} else if (CallOverlayViewService.participants != null && CallOverlayViewService.participants.size() > 0) {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < CallOverlayViewService.participants.size(); index++) {
													if (CallOverlayViewService.participants.get(index).number
															.equals(object.getString("number"))) {
														CallOverlayViewService.participants.get(index).status = 5;
														ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circl_red);
														view.setVisibility(0);
														String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
														if (Utils2.isRunning(CallOverlayViewService.class,
																IncomingCallActivitym.this)) {
															new StatusTooltip(IncomingCallActivitym.this)
																	.show((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ IncomingCallActivitym.this.getResources()
																	.getString(com.quatelin.R.string.tooltip_decline), 5,
																	false);
														}
														return;
													}
												}
												return;
											} catch (Exception e3) {
												e3.printStackTrace();
											}
										}
									});
								}
							}
						} else {
							IncomingCallActivitym.connection.c();
						}
					} else if (object.getInt("code") == 118) {
						// 118 shows the green circle for the speaker and sets status 4.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_START_TALKING");
						if (IncomingVoipCallActivity.instance != null) {
							if (IncomingVoipCallActivity.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < IncomingVoipCallActivity.participants.size(); index++) {
												if (IncomingVoipCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													IncomingVoipCallActivity.participants.get(index).status = 4;
													ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(0);
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (!IncomingCallActivitym.isOnHold && IncomingCallActivitym.activity != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											IncomingVoipCallActivity.recipientStatus = 4;
											IncomingVoipCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(0);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (NonOverlayCallActivity.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < NonOverlayCallActivity.participants.size(); index++) {
												if (NonOverlayCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													NonOverlayCallActivity.participants.get(index).status = 4;
													ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(0);
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (!IncomingCallActivitym.isOnHold && NonOverlayCallActivity.instance != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											NonOverlayCallActivity.recipientStatus = 4;
											NonOverlayCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(0);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (CallOverlayViewService.participants.size() > 0) {
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int index = 0;
									try {
										for (; index < CallOverlayViewService.participants.size(); index++) {
											if (CallOverlayViewService.participants.get(index).number.equals(object.getString("number"))) {
												CallOverlayViewService.participants.get(index).status = 4;
												ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
														.findViewById(com.quatelin.R.id.ivGreenBg);
												view.setImageResource(com.quatelin.R.drawable.circl_green);
												view.setVisibility(0);
												return;
											}
										}
										return;
									} catch (Exception e3) {
										e3.printStackTrace();
									}
								}
							});
						} else if (!IncomingCallActivitym.isOnHold && IncomingCallActivitym.activity != null && !groupCall) {
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										CallOverlayViewService.recipientStatus = 4;
										CallOverlayViewService.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
										CallOverlayViewService.recipientStatusIcon.setVisibility(0);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} else if (object.getInt("code") == 120) {
						// 120 hides the circle with 4, which is View.INVISIBLE and keeps the
						// space. The status is left unchanged, so it stays 4 from 118.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_END_TALKING");
						if (IncomingVoipCallActivity.instance != null) {
							if (IncomingVoipCallActivity.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < IncomingVoipCallActivity.participants.size(); index++) {
												if (IncomingVoipCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(4);
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (!IncomingCallActivitym.isOnHold && IncomingCallActivitym.activity != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(4);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (NonOverlayCallActivity.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < NonOverlayCallActivity.participants.size(); index++) {
												if (NonOverlayCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(4);
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (!IncomingCallActivitym.isOnHold && NonOverlayCallActivity.instance != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(4);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (CallOverlayViewService.participants.size() > 0) {
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int index = 0;
									try {
										for (; index < CallOverlayViewService.participants.size(); index++) {
											if (CallOverlayViewService.participants.get(index).number.equals(object.getString("number"))) {
												ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
														.findViewById(com.quatelin.R.id.ivGreenBg);
												view.setImageResource(com.quatelin.R.drawable.circl_green);
												view.setVisibility(4);
												return;
											}
										}
										return;
									} catch (Exception e3) {
										e3.printStackTrace();
									}
								}
							});
						} else if (!IncomingCallActivitym.isOnHold && IncomingCallActivitym.activity != null && !groupCall) {
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										CallOverlayViewService.recipientStatusIcon.setVisibility(4);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} else if (object.getInt("code") == 112) {
						// 112 marks a participant as left with status 6 and the left circle.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_END");
						if (IncomingVoipCallActivity.instance != null) {
							if (IncomingVoipCallActivity.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < IncomingVoipCallActivity.participants.size(); index++) {
												if (IncomingVoipCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													IncomingVoipCallActivity.participants.get(index).status = 6;
													ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circle_left);
													view.setVisibility(0);
													String firstName = IncomingVoipCallActivity.participants.get(index).name.split(" ", 2)[0];
													// The tooltip here depends on the overlay service
													// running, not on this screen.
													if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
														new StatusTooltip(IncomingCallActivitym.this)
																.show((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																firstName + ": " + IncomingCallActivitym.this.getResources()
																.getString(com.quatelin.R.string.tooltip_left), 6, false);
													}
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (IncomingCallActivitym.activity != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(0);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (NonOverlayCallActivity.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < NonOverlayCallActivity.participants.size(); index++) {
												if (NonOverlayCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													NonOverlayCallActivity.participants.get(index).status = 6;
													ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circle_left);
													view.setVisibility(0);
													String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
													if (NonOverlayCallActivity.instance != null) {
														new StatusTooltip(IncomingCallActivitym.this)
																.show((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																firstName + ": " + IncomingCallActivitym.this.getResources()
																.getString(com.quatelin.R.string.tooltip_left), 6, false);
													}
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (NonOverlayCallActivity.instance != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(0);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (CallOverlayViewService.participants.size() > 0) {
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int index = 0;
									try {
										for (; index < CallOverlayViewService.participants.size(); index++) {
											if (CallOverlayViewService.participants.get(index).number.equals(object.getString("number"))) {
												CallOverlayViewService.participants.get(index).status = 6;
												ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
														.findViewById(com.quatelin.R.id.ivGreenBg);
												view.setImageResource(com.quatelin.R.drawable.circle_left);
												view.setVisibility(0);
												String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
												if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
													new StatusTooltip(IncomingCallActivitym.this)
															.show((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
															firstName + ": " + IncomingCallActivitym.this.getResources()
															.getString(com.quatelin.R.string.tooltip_left), 6, false);
												}
												return;
											}
										}
										return;
									} catch (Exception e3) {
										e3.printStackTrace();
									}
								}
							});
						} else if (IncomingCallActivitym.activity != null && !groupCall) {
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										CallOverlayViewService.recipientStatusIcon.setVisibility(0);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} else if (object.getInt("code") == 110) {
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_ENTER");
						if (IncomingVoipCallActivity.instance != null) {
							// recipientStatus is set to 4 on the socket's thread, before any UI
							// update runs.
							IncomingVoipCallActivity.recipientStatus = 4;
							if (IncomingVoipCallActivity.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < IncomingVoipCallActivity.participants.size(); index++) {
												if (IncomingVoipCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													IncomingVoipCallActivity.participants.get(index).status = 4;
													ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													// A participant who joins gets status 4, but the
													// circle stays hidden until a talking event shows
													// it.
													view.setVisibility(4);
													String firstName = IncomingVoipCallActivity.participants.get(index).name.split(" ", 2)[0];
													if (Utils2.isRunning(CallOverlayViewService.class, IncomingCallActivitym.this)) {
														new StatusTooltip(IncomingCallActivitym.this)
																.show((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																firstName + ": " + IncomingCallActivitym.this.getResources()
																.getString(com.quatelin.R.string.tooltip_joined), 4,
																false);
													}
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (IncomingCallActivitym.activity != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											IncomingVoipCallActivity.recipientStatus = 4;
											if (IncomingCallActivitym.activity != null) {
												IncomingVoipCallActivity.recipientStatusIcon.setVisibility(4);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							NonOverlayCallActivity.recipientStatus = 4;
							if (NonOverlayCallActivity.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < NonOverlayCallActivity.participants.size(); index++) {
												if (NonOverlayCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													NonOverlayCallActivity.participants.get(index).status = 4;
													ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(4);
													String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
													if (NonOverlayCallActivity.instance != null) {
														new StatusTooltip(IncomingCallActivitym.this)
																.show((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																firstName + ": " + IncomingCallActivitym.this.getResources()
																.getString(com.quatelin.R.string.tooltip_joined), 4,
																false);
													}
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (NonOverlayCallActivity.instance != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											NonOverlayCallActivity.recipientStatus = 4;
											if (NonOverlayCallActivity.instance != null) {
												NonOverlayCallActivity.recipientStatusIcon.setVisibility(4);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else {
							CallOverlayViewService.recipientStatus = 4;
							if (CallOverlayViewService.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < CallOverlayViewService.participants.size(); index++) {
												if (CallOverlayViewService.participants.get(index).number
														.equals(object.getString("number"))) {
													CallOverlayViewService.participants.get(index).status = 4;
													ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(4);
													String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
													if (Utils2.isRunning(CallOverlayViewService.class, IncomingCallActivitym.this)) {
														new StatusTooltip(IncomingCallActivitym.this)
																.show((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
																firstName + ": " + IncomingCallActivitym.this.getResources()
																.getString(com.quatelin.R.string.tooltip_joined), 4,
																false);
													}
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else if (IncomingCallActivitym.activity != null && !groupCall) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											CallOverlayViewService.recipientStatus = 4;
											if (IncomingCallActivitym.activity != null) {
												CallOverlayViewService.recipientStatusIcon.setVisibility(4);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						}
						// The enter event can start the call too. Whichever of 104 and 110 arrives
						// first starts it, using the did stored by the last 104. Before any 104 on
						// this connection, did still holds its initial or previous value.
						if (IncomingCallActivitym.answerCount == 0) {
							IncomingCallActivitym.this.startCall(IncomingCallActivitym.did);
						}
						IncomingCallActivitym.answerCount++;
					} else if (object.getInt("code") == 114) {
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_HOLD");
						// 114 is hold. Group calls mark one participant with status 1. One-to-one
						// calls put the whole call on hold.
						if (IncomingVoipCallActivity.instance != null) {
							if (groupCall) {
								if (IncomingVoipCallActivity.participants.size() > 0) {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < IncomingVoipCallActivity.participants.size(); index++) {
													if (IncomingVoipCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														IncomingVoipCallActivity.participants.get(index).status = 1;
														ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_hold);
														view.setVisibility(0);
														String firstName = IncomingVoipCallActivity.participants.get(index).name.split(" ", 2)[0];
														if (Utils2.isRunning(CallOverlayViewService.class,
																IncomingCallActivitym.this)) {
															new StatusTooltip(IncomingCallActivitym.this)
																	.show((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ IncomingCallActivitym.this.getResources()
																	.getString(com.quatelin.R.string.tooltip_hold), 1,
																	false);
														}
														return;
													}
												}
												return;
											} catch (Exception e3) {
												e3.printStackTrace();
											}
										}
									});
								} else {
									// In a group call with an empty participant list, only the
									// status icon is hidden.
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(4);
										}
									});
								}
							} else {
								// Set before the UI update is posted, so talking events that
								// arrive in the meantime already skip the one-to-one icon.
								IncomingCallActivitym.isOnHold = true;
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										IncomingVoipCallActivity.recipientStatus = 1;
										IncomingVoipCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_hold);
										IncomingVoipCallActivity.recipientStatusIcon.setVisibility(0);
										IncomingVoipCallActivity.holdText.setText(IncomingCallActivitym.this.getResources()
												.getString(com.quatelin.R.string.hold));
										IncomingVoipCallActivity.holdText.setVisibility(0);
										IncomingVoipCallActivity.isOnHold = true;
										// onHold() runs after the static flags and views are set.
										IncomingVoipCallActivity.onHold();
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (groupCall) {
								if (NonOverlayCallActivity.participants.size() > 0) {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < NonOverlayCallActivity.participants.size(); index++) {
													if (NonOverlayCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														NonOverlayCallActivity.participants.get(index).status = 1;
														ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_hold);
														view.setVisibility(0);
														String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
														if (NonOverlayCallActivity.instance != null) {
															new StatusTooltip(IncomingCallActivitym.this)
																	.show((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ IncomingCallActivitym.this.getResources()
																	.getString(com.quatelin.R.string.tooltip_hold), 1,
																	false);
														}
														return;
													}
												}
												return;
											} catch (Exception e3) {
												e3.printStackTrace();
											}
										}
									});
								} else {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(4);
										}
									});
								}
							} else {
								IncomingCallActivitym.isOnHold = true;
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										NonOverlayCallActivity.recipientStatus = 1;
										NonOverlayCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_hold);
										NonOverlayCallActivity.recipientStatusIcon.setVisibility(0);
										NonOverlayCallActivity.holdText.setText(IncomingCallActivitym.this.getResources()
												.getString(com.quatelin.R.string.hold));
										NonOverlayCallActivity.holdText.setVisibility(0);
										NonOverlayCallActivity.isOnHold = true;
										NonOverlayCallActivity.onHold();
									}
								});
							}
						} else if (groupCall) {
							if (CallOverlayViewService.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < CallOverlayViewService.participants.size(); index++) {
												if (CallOverlayViewService.participants.get(index).number
														.equals(object.getString("number"))) {
													CallOverlayViewService.participants.get(index).status = 1;
													ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circle_hold);
													view.setVisibility(0);
													String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
													if (Utils2.isRunning(CallOverlayViewService.class, IncomingCallActivitym.this)) {
														new StatusTooltip(IncomingCallActivitym.this)
																.show((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
																firstName + ": " + IncomingCallActivitym.this.getResources()
																.getString(com.quatelin.R.string.tooltip_hold), 1, false);
													}
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CallOverlayViewService.recipientStatusIcon.setVisibility(4);
									}
								});
							}
						} else {
							IncomingCallActivitym.isOnHold = true;
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CallOverlayViewService.recipientStatus = 1;
									CallOverlayViewService.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_hold);
									CallOverlayViewService.recipientStatusIcon.setVisibility(0);
									CallOverlayViewService.holdText.setText(IncomingCallActivitym.this.getResources()
											.getString(com.quatelin.R.string.hold));
									CallOverlayViewService.holdText.setVisibility(0);
									CallOverlayViewService.isOnHold = true;
									CallOverlayViewService.onHold();
								}
							});
						}
					} else if (object.getInt("code") == 116) {
						// 116 is unhold. Group participants return to status 4 with the circle
						// hidden. One-to-one calls clear isOnHold both on this class and on the
						// screen.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_UNHOLD");
						if (IncomingVoipCallActivity.instance != null) {
							if (groupCall) {
								if (IncomingVoipCallActivity.participants.size() > 0) {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < IncomingVoipCallActivity.participants.size(); index++) {
													if (IncomingVoipCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														IncomingVoipCallActivity.participants.get(index).status = 4;
														ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circl_green);
														view.setVisibility(4);
														return;
													}
												}
												return;
											} catch (Exception e3) {
												e3.printStackTrace();
											}
										}
									});
								} else {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(4);
										}
									});
								}
							} else {
								// Cleared on the socket's thread, so 118 and 120 act on the icon
								// again right away.
								IncomingCallActivitym.isOnHold = false;
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										IncomingVoipCallActivity.recipientStatus = 4;
										IncomingVoipCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
										IncomingVoipCallActivity.recipientStatusIcon.setVisibility(4);
										IncomingVoipCallActivity.isOnHold = false;
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (groupCall) {
								if (NonOverlayCallActivity.participants.size() > 0) {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < NonOverlayCallActivity.participants.size(); index++) {
													if (NonOverlayCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														NonOverlayCallActivity.participants.get(index).status = 4;
														ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circl_green);
														view.setVisibility(4);
														return;
													}
												}
												return;
											} catch (Exception e3) {
												e3.printStackTrace();
											}
										}
									});
								} else {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(4);
										}
									});
								}
							} else {
								IncomingCallActivitym.isOnHold = false;
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										NonOverlayCallActivity.recipientStatus = 4;
										NonOverlayCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
										NonOverlayCallActivity.recipientStatusIcon.setVisibility(4);
										NonOverlayCallActivity.isOnHold = false;
									}
								});
							}
						} else if (groupCall) {
							if (CallOverlayViewService.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < CallOverlayViewService.participants.size(); index++) {
												if (CallOverlayViewService.participants.get(index).number
														.equals(object.getString("number"))) {
													CallOverlayViewService.participants.get(index).status = 4;
													ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(4);
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CallOverlayViewService.recipientStatusIcon.setVisibility(4);
									}
								});
							}
						} else {
							IncomingCallActivitym.isOnHold = false;
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CallOverlayViewService.recipientStatus = 4;
									CallOverlayViewService.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
									CallOverlayViewService.recipientStatusIcon.setVisibility(4);
									CallOverlayViewService.isOnHold = false;
								}
							});
						}
					} else if (object.getInt("code") == 134) {
						// 134 is a call request, shown with status 9 and the received-call circle.
						Logger.logDebug("IncomingCallActivity", "CODE_CALL_REQUEST");
						if (IncomingVoipCallActivity.instance != null) {
							if (groupCall) {
								if (IncomingVoipCallActivity.participants.size() > 0) {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < IncomingVoipCallActivity.participants.size(); index++) {
													if (IncomingVoipCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														IncomingVoipCallActivity.participants.get(index).status = 9;
														ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_received_call);
														view.setVisibility(0);
														String firstName = IncomingVoipCallActivity.participants.get(index).name.split(" ", 2)[0];
														if (Utils2.isRunning(CallOverlayViewService.class,
																IncomingCallActivitym.this)) {
															new StatusTooltip(IncomingCallActivitym.this)
																	.show((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ IncomingCallActivitym.this.getResources()
																	.getString(com.quatelin.R.string.tooltip_received_call),
																	9, false);
														}
														return;
													}
												}
												return;
											} catch (Exception e3) {
												e3.printStackTrace();
											}
										}
									});
								} else {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(4);
										}
									});
								}
							} else {
								// A call request also clears this class's hold flag, but the
								// screen's own isOnHold is left as it was.
								IncomingCallActivitym.isOnHold = false;
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										IncomingVoipCallActivity.recipientStatus = 9;
										IncomingVoipCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_received_call);
										IncomingVoipCallActivity.recipientStatusIcon.setVisibility(0);
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (groupCall) {
								if (NonOverlayCallActivity.participants.size() > 0) {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < NonOverlayCallActivity.participants.size(); index++) {
													if (NonOverlayCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														NonOverlayCallActivity.participants.get(index).status = 9;
														ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_received_call);
														view.setVisibility(0);
														String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
														if (NonOverlayCallActivity.instance != null) {
															new StatusTooltip(IncomingCallActivitym.this)
																	.show((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ IncomingCallActivitym.this.getResources()
																	.getString(com.quatelin.R.string.tooltip_received_call),
																	9, false);
														}
														return;
													}
												}
												return;
											} catch (Exception e3) {
												e3.printStackTrace();
											}
										}
									});
								} else {
									IncomingCallActivitym.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(4);
										}
									});
								}
							} else {
								IncomingCallActivitym.isOnHold = false;
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										NonOverlayCallActivity.recipientStatus = 9;
										NonOverlayCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_received_call);
										NonOverlayCallActivity.recipientStatusIcon.setVisibility(0);
									}
								});
							}
						} else if (groupCall) {
							if (CallOverlayViewService.participants.size() > 0) {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < CallOverlayViewService.participants.size(); index++) {
												if (CallOverlayViewService.participants.get(index).number
														.equals(object.getString("number"))) {
													CallOverlayViewService.participants.get(index).status = 9;
													ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circle_received_call);
													view.setVisibility(0);
													String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
													if (Utils2.isRunning(CallOverlayViewService.class, IncomingCallActivitym.this)) {
														new StatusTooltip(IncomingCallActivitym.this)
																.show((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
																firstName + ": " + IncomingCallActivitym.this.getResources()
																.getString(com.quatelin.R.string.tooltip_received_call),
																9, false);
													}
													return;
												}
											}
											return;
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								});
							} else {
								IncomingCallActivitym.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CallOverlayViewService.recipientStatusIcon.setVisibility(4);
									}
								});
							}
						} else {
							IncomingCallActivitym.isOnHold = false;
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CallOverlayViewService.recipientStatus = 9;
									CallOverlayViewService.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_received_call);
									CallOverlayViewService.recipientStatusIcon.setVisibility(0);
									// Only on the overlay path, the accept button is clicked here,
									// so a one-to-one call request there is accepted without user
									// input.
									CallOverlayViewService.acceptButton.performClick();
								}
							});
						}
					} else if (object.getInt("code") == 128) {
						Logger.logDebug("IncomingCallActivity", "CODE_NO_ACTIVE_CALL");
						// 128 means there is no active call on the server. The flags are cleared,
						// c() is called on the connection and this activity finishes.
						Data.callActive = false;
						Data.socketConnected = false;
						IncomingCallActivitym.connection.c();
						IncomingCallActivitym.this.finish();
						// If no main activity is left, the whole process exits.
						if (Data.activity == null) {
							System.exit(0);
						}
					} else if (object.getInt("code") == 124) {
						Logger.logDebug("IncomingCallActivity", "CODE_CONFERENCE_END");
						// 124 ends the conference. The end-call UI runs only for non-VoIP calls,
						// but both call screens are finished either way.
						IncomingCallActivitym.connection.c();
						if (!Data.voipCall) {
							IncomingCallActivitym.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (NonOverlayCallActivity.instance != null) {
										NonOverlayCallActivity.endCall();
									} else if (IncomingVoipCallActivity.instance != null) {
										IncomingVoipCallActivity.endCall();
									} else {
										CallOverlayViewService.endCall();
									}
								}
							});
						}
						if (NonOverlayCallActivity.instance != null) {
							NonOverlayCallActivity.instance.finish();
						}
						if (IncomingVoipCallActivity.instance != null) {
							IncomingVoipCallActivity.instance.finish();
						}
					}
				} catch (JSONException e2) {
					// Any JSONException, whether from malformed text or a missing required field,
					// ends the call the same way as 128.
					Logger.logDebug("IncomingCallActivity", "Websocket ERROR: JSONException " + e2.getMessage());
					Data.callActive = false;
					Data.socketConnected = false;
					IncomingCallActivitym.connection.c();
					IncomingCallActivitym.this.finish();
					if (Data.activity == null) {
						System.exit(0);
					}
				}
				// Runs after every message, including after a teardown above.
				IncomingCallActivitym.updateCallViews();
			}

			@Override
			public void a(h handshake) {
				Logger.logInfo("Websocket", "Opened");
			}
		};
		try {
			// A socket from the default SSLSocketFactory is handed to the connection before b() is
			// called. Any exception from either call is only printed, so call() returns normally
			// with the connection field set.
			connection.a(SSLSocketFactory.getDefault().createSocket());
			connection.b();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
