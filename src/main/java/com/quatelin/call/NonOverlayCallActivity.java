/*
 * Runs the full-screen call screen shown during a call: the caller's picture, a running call
 * duration, a participants grid for group calls and a slide-in chat panel for the same
 * conversation. Most views and call values sit in static fields, so other classes and the
 * background threads started here read and change them directly, usually through
 * Data.currentActivity's UI thread. onCreate binds the views, reads the intent extras, starts the
 * one-second duration timer, picks the pictures, wires the listeners and posts the in-call
 * notification. Chat messages go from the input to the connection and ChatDatabase, then back to
 * the list through loadMessagesFromDb.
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
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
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
import data.IdentityPrefs;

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

/**
 * Keeps its state in static fields, so a newer call screen overwrites the views and values of an
 * older one, and instance always points at the newest.
 */
public class NonOverlayCallActivity extends Activity {

	public static TextView callerNameText, sumText;
	public static ImageView recipientStatusIcon, incallIcon;
	public static RelativeLayout chatFrame, blackOverlay;
	
	public static GroupMembersAdapter gridAdapter;
	public static GridView participantsLayout;
	public static RelativeLayout callStatusLayout;
	public static TextView callStatusText;
	public static ImageView callStatusIcon;
	public static RelativeLayout invitePopup;
	public static TextView dialogNoText;
	/**
	 * Only callStatusAnimation and fadeOutAnimation are loaded in this class, in bindViews; the
	 * code that plays counterAnimation and bottomTextAnimation checks them for null or catches the
	 * failure.
	 */
	public static Animation counterAnimation, fadeOutAnimation, callStatusAnimation, bottomTextAnimation;
	private ImageView topBar, chatProfileImage, cameraButton, sendButton;
	public static TextView chatTempNameText, chatNameText, membersText, cancelText, takePhotoText, chooseGalleryText;
	public static TextView chooseVideoText;
	public static EditText messageInput;
	public static ListView chatList;
	public static MessageAdapter chatAdapter;
	public static RelativeLayout chooseInputLayout;
	/**
	 * These three are set only by initProximitySensor; onDestroy unregisters the listener when
	 * sensorManager is set.
	 */
	public static SensorManager sensorManager;
	public static Sensor proximitySensor;
	public static SensorEventListener proximityListener;
	/**
	 * Rebuilt by refreshParticipants from Data.callParticipants followed by Data.blockedContacts,
	 * and handed to the grid adapter.
	 */
	public static List<ContactInfo> participants;
	/**
	 * conferenceFlag is compared with the string "true", so any other value, null included, gives
	 * the private call screen.
	 */
	public static String callerNumber, conferenceFlag, callerName;
	public static ImageView declineButton, profileImage, backgroundImage, bluetoothIcon, chatButton, minimizeButton;
	public static TextView numberText, nameText, bottomText, tempNameText, statText;
	/**
	 * Target width and height for every blurred background picture loaded through Picasso; the
	 * profile circles use 400 by 400 and the chat header 300 by 300.
	 */
	public static int thumbnailHeight = 175, thumbnailWidth = 125;
	public static Activity instance = null;
	/**
	 * Unread message count for chatJid, loaded by initCounter3 and set back to 0 whenever the chat
	 * panel opens or closes.
	 */
	public static int callCounter = 0;
	public static boolean active = true;
	public static String pendingText = "";
	private Bundle extras;
	/**
	 * chatJid keys the conversation in ChatDatabase and in the chat state messages; for a private
	 * call it is callerNumber + ":" + identity.
	 */
	public static String chatJid = "", identity = "";
	public static boolean sendingFlag = false, mutedFlag = false, speakerFlag = false, isOnHold = false;
	/**
	 * Fires once a second; it is cancelled both by the decline button and in onDestroy.
	 */
	private Timer refreshTimer;
	public static TextView counterText = null;
	public static int recipientStatus = 0;
	/**
	 * While true, the next loadMessagesFromDb also requests the file counters; the chat button
	 * sets it back to true, so each opening of the panel requests them once.
	 */
	public static boolean firstLoad = true; 
	/**
	 * Replaced whole by each database load; requestFileCounters and the read-receipt thread change
	 * its entries in place.
	 */
	public static List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
	/**
	 * loadMessagesFromDb asks the database for pageNumber * 20 messages, so 20 at the default of
	 * 1.
	 */
	public static int pageNumber = 1;
	public static List<GroupMember> groupMembers = new ArrayList<GroupMember>();
	/**
	 * Both are rebuilt by loadGroupMembers as comma-joined names; memberNamesFull keeps the joined
	 * list, memberNames feeds membersText.
	 */
	public static String memberNames = "", memberNamesFull = "";
	protected boolean pdrDown = false, proximityActive = false;
	protected int retryCount = 0;
	
	/**
	 * typing is set when a composing state is sent and cleared when an idle-watch thread starts; t
	 * holds that watch thread, and lastChanged the elapsedRealtime of the latest edit.
	 */
	private boolean typing = false;
	private Thread t = null;
	private long lastChanged = 0;
	
	/**
	 * Timestamp of the last message passed through displayMessage.
	 */
	public static String lastTimestamp = "";
	/**
	 * Last avatar fetched by refreshParticipants; it is overwritten for each participant in turn.
	 */
	public static Bitmap downloadedBitmap = null;
		
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_non_overlay_call);
		Logger.logInfo("NonOverlayCallActivity", "onCreate()");
		// Marks a call as running for the rest of the app; the decline button and
		// startBottomAnimation clear it.
		Data.activeCall = true;
		// These four window flags let the call screen appear and wake the display over the lock
		// screen and keep it on while the call lasts.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		// Stored in the static field, so instance always refers to the most recently created call
		// screen.
		this.instance = this;
		bindViews();
		// Registers the proximity listener only when Data.isDirty is set and a current activity
		// exists; the listener looks up blackOverlay, which bindViews has just bound.
		initProximitySensor();
		// Starts empty for every call; refreshParticipants fills it for group calls.
		participants = new ArrayList<ContactInfo>();
		
		extras = getIntent().getExtras();
		if(extras != null) {
			// A bundle that exists but is empty skips all parsing, so callerNumber, callerName and
			// chatJid keep whatever static values an earlier call left.
			if(!extras.isEmpty()) {
				callerNumber = extras.getString("callerNumber");
				conferenceFlag = extras.getString("isConf");
				callerName = extras.getString("callerName");
				// identity defaults to the user's own phone and is replaced only when the intent
				// carries an "identity" extra.
				identity = IdentityPrefs.getPhone();
				if(extras.containsKey("identity")) {
					identity = extras.getString("identity");
				}
				
				if("true".equals(conferenceFlag)) {
					// Without a "jid" extra, chatJid keeps its previous static value, which starts
					// as an empty string.
					if(extras.containsKey("jid")) {
						chatJid = extras.getString("jid");
					}
					Data.openChatJid = chatJid;
				} else {
					Data.openChatJid = callerNumber;
					// For callerNumber "111" and identity "222" this gives "111:222"; the
					// last-seen request gets only the phone part of that value.
					chatJid = callerNumber + ":" + identity;
					Data.connectionConfig.getLastSeen(Utils2.getPhonePart(chatJid));
				}
			}
			Logger.logInfo("NonOverlayCallActivity", "jid: " + chatJid);
		} else {
			// Without extras the screen closes itself and the incoming-call screen and returns
			// before the timer is created, which is why onDestroy checks refreshTimer for null.
			Logger.logWarning("NonOverlayCallActivity", "extras is null!");
			finish();
			if(IncomingCallActivitym.activity != null)
				IncomingCallActivitym.activity.finish();
			return;
		}
		
		// Loads the unread count on its own thread so the database read stays off the UI thread.
		initCounter3(chatJid);
		
		// First tick at delay 0, then every 1000 ms; each tick posts counterUpdater, so the
		// display shows 00:01 at once and adds one second per tick.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			  @Override
			      public void run() {
				  	  updateCallCounter();
				}
			}, 0, 1000);
		
		// nameText starts with the callerName extra; the voipHelper block further down may replace
		// it with a contact name.
		nameText.setText(callerName);
		if(!"true".equals(conferenceFlag)) { //private chat
			Logger.logInfo("NonOverlayCallActivity", "private");
			
			if(!callerNumber.equals("")) {
				
				// A digits-only number gets a plus sign, so "123" shows as "+123"; anything else,
				// such as a name, shows as given.
				if(callerNumber.matches("[0-9]+")) {
					numberText.setText("+" + callerNumber);
				} else {
					numberText.setText(callerNumber);
				}
				numberText.setVisibility(View.VISIBLE);
				
				// First choice is the cached picture in the hidden data folder named after the
				// number: a 400 by 400 circle for the profile and a small blurred copy for the
				// background.
				File imgFile = new File("/storage/emulated/0/.VoxData/" + callerNumber + ".jpeg");
				if (imgFile.exists()) {
					com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(imgFile)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
					com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(imgFile)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
				} else {
					// With no cached file the picture is downloaded here, saved and recorded
					// against the contact; any failure leaves savedFilePath empty so the colour
					// picture is used instead.
					File file = null;
					String savedFilePath = "";
					try {
						String url = AppConfig.apiBaseUrl
								+ "FileDownload?user="
								+ IdentityPrefs.getPhone()
								+ "&token="
								+ IdentityPrefs.getPassword()
								+ "&action=userImage&fileId="
								+ callerNumber + "&preview=true&from=";
						Logger.logInfo("NonOverlayCallActivity", "url: " + maskToken(url));
						Bitmap b = Utils2.getSmallBitmapFromUrl(url, 300); 
						
						if (b != null) {
							savedFilePath = Utils2.saveAndHideBitmap(b,
									callerNumber);
							saveContactImageUri(callerNumber,
									savedFilePath);
							Logger.logInfo(
									"NonOverlayCallActivity",
									"FILE_DOWNLOAD Success "
											+ savedFilePath);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logInfo("NonOverlayCallActivity",
								"FILE_DOWNLOAD Failed");
					}					
					
					// savedFilePath stays "" when the download returns null or throws, which keeps
					// file null and sends the code to the colour fallback.
					if(!savedFilePath.equals(""))
						file = new File(savedFilePath);
					
					if(file != null && file.exists()) {
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(file)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(file)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
					} else {
						try {
							// Fallback picture: the colour from Utils2.colors chosen by
							// getColorIndex(callerName), with initials drawn over it; nothing is
							// shown when that colour image file does not exist.
							File f = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(callerName))));
							if(f.exists()) {
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
								String initials = "";
								try {
									// Initials are the first letters of the first two words, "Anna
									// Bell" giving "AB"; a single word gives its first two
									// characters, "anna" giving "AN"; a one-character name throws,
									// leaving initials empty.
									String[] nameSplit = callerName.split(" ");
									if(nameSplit.length >= 2) {
										initials = nameSplit[0].substring(0, 1) + nameSplit[1].substring(0, 1);
									} else {
										initials = callerName.substring(0, 2);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								tempNameText.setText(initials.toUpperCase());	
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							tempNameText.setText("");
						}
					}
				}
			} else {
				try {
					// An empty caller number goes straight to the colour picture with initials.
					File f = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(callerName))));
					if(f.exists()) {
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
						
						String initials = "";
						try {
							String[] nameSplit = callerName.split(" ");
							if(nameSplit.length >= 2) {
								initials = nameSplit[0].substring(0, 1) + nameSplit[1].substring(0, 1);
							} else {
								initials = callerName.substring(0, 2);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						tempNameText.setText(initials.toUpperCase());	
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					tempNameText.setText("");
				}
				
			}
		} else {
			Logger.logInfo("NonOverlayCallActivity", "group jid: " + chatJid);
			if(!chatJid.equals("")) {
				// Group pictures are keyed by chatJid itself; the "_gen" file is used only when
				// the real picture is missing.
				File imgFile = new File("/storage/emulated/0/.VoxData/" + chatJid + ".jpeg");
				File genFile = new File("/storage/emulated/0/.VoxData/" + chatJid + "_gen.jpeg");
				if (imgFile.exists() || genFile.exists()) {
					if(imgFile.exists()) {
						Logger.logInfo("NonOverlayCallActivity", "imgFile1");
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(imgFile)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(imgFile)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
					} else {
						Logger.logInfo("NonOverlayCallActivity", "imgFile2");
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(genFile)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						
						// With only the generated group picture, the profile gets the circle while
						// the background uses the plain group drawable without blur.
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).into(backgroundImage);
					}					
				} else {
					File genFile2 = new File("/storage/emulated/0/.VoxData/" + chatJid + "_gen.jpeg");
					if(genFile2.exists()) {
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(genFile2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(genFile2)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
					} else {
						// With neither file present, Picasso loads both views straight from the
						// server URL and no copy is saved to the data folder.
						Logger.logInfo("NonOverlayCallActivity", "download group image");
						
						String url = AppConfig.apiBaseUrl
								+ "FileDownload?user=" + IdentityPrefs.getPhone()
								+ "&token=" + IdentityPrefs.getPassword()
								+ "&action=groupImage&fileId="
								+ chatJid
								+ "&preview=true&from=";
						Logger.logInfo("NonOverlayCallActivity", "url: " + maskToken(url));
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(url).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(url).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
					}
				}				
			}
		}
		
		chatButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// firstLoad is reset so the coming load requests file counters again, and the
				// badge text is hidden because the panel is about to mark the messages read.
				firstLoad = true;
				callCounter = 0;
				sumText.setVisibility(View.INVISIBLE);
				Data.connectionState = "OverlayChatFrame";
				
				prepareChatHeader(); 
				
				try {
					// For group calls createGroup3 runs on its own thread; a failure, including a
					// null callType, is only printed.
					if(Data.callType.equals("group")) {
						Thread t = new Thread(new Runnable() {
					         public void run() {
					        	 Data.connectionConfig.createGroup3(Utils2.getPhonePart(chatJid), IdentityPrefs.getIdentity(), null);
					         }
						}); 
						t.start();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// Subtracts this chat's unread count from the stored launcher badge, so a badge of
				// 7 with 3 unread becomes 4 and is pushed to the launcher; Throwable is caught as
				// well so errors end the thread quietly.
				Thread t = new Thread(new Runnable() {
			         public void run() {
			        	try {
			        		if(Data.currentActivity != null) {
				         			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				         			int count = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(chatJid);
				         			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				         			
				         			SharedPreferences prefs = Data.currentActivity.getSharedPreferences("preference", Activity.MODE_PRIVATE);
				         			prefs.edit().putInt("badge", prefs.getInt("badge", 0) - count).commit();
				         			Utils2.setBadgeCount(Data.currentActivity, prefs.getInt("badge", 0));
				         		} 
				         } catch (Exception ex) {
				        	 	ex.printStackTrace();
				         } catch (Throwable e) {
				        	 Logger.logWarning("NonOverlayCallActivity", "Throwable ignored");
				         }
			         }
				}); 
				t.start();
				
				// Decline stays disabled while the chat panel is open; tapping the top bar enables
				// it again.
				declineButton.setEnabled(false);
				chatFrame.setVisibility(View.VISIBLE);
			}	
		});
		
		cameraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				chooseInputLayout.setVisibility(View.VISIBLE);
			}			
		});
		
		cancelText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				chooseInputLayout.setVisibility(View.GONE);
			}	
		});
		
		takePhotoText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Creates a MediaStore row titled "<millis>_share.png" and keeps its URI in
				// Data.notificationUri so the result handler can find the photo; request code 1
				// goes through Data.currentActivity, so that activity receives the result.
				String fileName = System.currentTimeMillis() + "_share.png";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				Data.notificationUri = Data.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Data.notificationUri);
	            try {
	                intent.putExtra("return-data", true);
	                Data.currentActivity.startActivityForResult(intent, 1);
	            } catch (ActivityNotFoundException e) {
	                    e.printStackTrace();
	            }
	            chooseInputLayout.setVisibility(View.GONE);
			}	
		});
		
		chooseGalleryText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The gallery pick uses the same request code 1 as the camera, while the video
				// pick below uses 4, so the receiving activity tells them apart only by that code.
				Intent intent2 = new Intent();
		        intent2.setType("image/*");
		        intent2.setAction(Intent.ACTION_GET_CONTENT);
		        Data.currentActivity.startActivityForResult(Intent.createChooser(intent2, "Select Picture"), 1);
		        chooseInputLayout.setVisibility(View.GONE);
			}	
		});
		
		chooseVideoText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {				
		        Intent intent3 = new Intent();
		        intent3.setType("video/*");
		        intent3.setAction(Intent.ACTION_PICK);
		        Data.currentActivity.startActivityForResult(intent3, 4);
		        chooseInputLayout.setVisibility(View.GONE);
			}
		});
		
		topBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reverses the chat button: decline is usable again, the keyboard hides and the
				// unread counter is cleared.
				declineButton.setEnabled(true);
				hideKeyboard();
				callCounter = 0;
				sumText.setVisibility(View.INVISIBLE);
				chatFrame.setVisibility(View.GONE);
			}
		});
		
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				// Empty or whitespace-only input is ignored, leaving the text in the field.
				if(!messageInput.getText().toString().equals("") && messageInput.getText().toString().trim().length() != 0) {
					if(Data.callType.equals("group")) {
						// Clearing t makes any running idle-watch thread return without sending,
						// since the paused state is sent here directly just before the message
						// goes out.
						t = null;
						
						// In a group call the recipient is Data.lastCountry; in any other call it
						// is callerNumber.
						Data.connectionConfig.sendPauseMessage2(Data.lastCountry, IdentityPrefs.getPhone(), "muc");
						sendMessage(messageInput.getText().toString(), Data.lastCountry, IdentityPrefs.getPhone());						
					} else {
						t = null;
						Data.connectionConfig.sendPauseMessage2(callerNumber, IdentityPrefs.getPhone(), "chat");
						sendMessage(messageInput.getText().toString(), callerNumber, IdentityPrefs.getPhone());
					}
				} 
			}	
		});
		
		messageInput.addTextChangedListener(new TextWatcher() {
    		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Sends a composing state only when typing is clear; the flag is set here and
				// cleared again when afterTextChanged starts an idle-watch thread.
				if(!typing) {
					typing = true;
					String callType = "chat";
					if(Data.callType.equals("group"))
						callType = "muc";
					Data.connectionConfig.sendComposingMessage2(Utils2.getPhonePart(chatJid), IdentityPrefs.getPhone(), callType);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { 
				
			}
			
			@Override
			public void afterTextChanged(Editable e) {
				// Each edit pushes lastChanged forward, which keeps a running watch thread
				// waiting.
				lastChanged = SystemClock.elapsedRealtime();
				
				if(typing && t == null) {
					typing = false;
					// sends the paused state once the input has been idle for six seconds
	                 t = new Thread(new Runnable() { 
	                        public void run() {
	                          // With lastChanged at 10000 ms, the loop checks once per second and
	                          // ends at the first check where 6000 ms have passed, about 16000 to
	                          // 17000; a later edit moves that point back.
	                          while(SystemClock.elapsedRealtime() - lastChanged < 6000) {
	                        	  try {
	                                 Thread.sleep(1000);
	                        	  } catch (Exception ex) {
	                        		  ex.printStackTrace();
	                        	  }
                             } 
	                            
	                         // Only the thread still held in t sends the pause state.
	                         if(t != Thread.currentThread())
	                           return;
	                         String callType = "chat";
	                         if(Data.callType.equals("group"))
	                           callType = "muc";
	                             
	                         Data.connectionConfig.sendPauseMessage2(Utils2.getPhonePart(chatJid), IdentityPrefs.getPhone(), callType);	                         
	                         t = null; 
	                        } 
	                 });
	                 t.start();
				}
				
				// The send icon is updated only while a connection object exists; it is
				// highlighted for non-blank text with a network available and plain otherwise.
				if(XmppClient.connection != null) {
					if(e.length() > 0 && messageInput.getText().toString().trim().length() != 0 && NetworkUtils.isNetworkAvailable()) {
						sendButton.setImageResource(R.drawable.chat_send_hov);
					}
					else { 
		    			sendButton.setImageResource(R.drawable.chat_send);	    			
					}
				}
			}
		}); 
		
		if(Data.voipHelper != null) {
			// Runs on the current activity's UI thread; the database lookup for the contact name
			// happens there as well.
			Data.currentActivity.runOnUiThread(new Runnable(){
	             @Override
	             public void run() {
	            	 String userName = Data.voipHelper.name;
	            	 try {
	            		 ChatDatabase.getInstance(Data.currentActivity).openDatabase();             	
	            		 userName = ChatDatabase.getInstance(Data.currentActivity).getContactName(Data.voipHelper.name);
	            		 ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
	            	 } catch (Exception ex) {
	            		 ex.printStackTrace();
	            	 }
	            	 
	            	 // An empty contact name from the database falls back to the raw name held by
	            	 // voipHelper.
	            	 if(userName.equals(""))
	            		 userName = Data.voipHelper.name;
	             	
	             	// A digits-only name in a non-group call means no saved contact name; contact
	             	// details are fetched in the background unless there is no network or the
	             	// network type is "2G", and the number is shown with a plus sign.
	             	if(userName.matches("[0-9]+") && !Data.callType.equals("group")) {
	             		final String number = userName;
	             		Thread t = new Thread(new Runnable() {
				         public void run() {
				        	 if(NetworkUtils.isNetworkAvailable() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))
				        		 		requestContactDetails(number);
				         }}); 
	             		t.start();
	             		userName = "+" + userName;
	             	}
	             	nameText.setText(userName);
	             }
			});
	            		 
        	Logger.logInfo("NonOverlayCallActivity", "Data.recipientsOK.size() " + Data.countries.size());
        	Logger.logInfo("NonOverlayCallActivity", "Data.callType: " + Data.callType);
			if(Data.callType.equals("group")) {
				// Group calls hide the status icon and the big profile circle, leaving the blurred
				// background, the grid and the chat header picture.
				recipientStatusIcon.setVisibility(View.INVISIBLE);
				profileImage.setVisibility(View.INVISIBLE);
				
				// imagePath is used unless empty or containing "gen": an existing file loads as a
				// file, any other value is parsed as a URI; any exception falls back to the plain
				// group background.
				if(Data.voipHelper.imagePath != null && !Data.voipHelper.imagePath.equals("") && !Data.voipHelper.imagePath.contains("gen")) {						
					try {
						File avatar = new File(Data.voipHelper.imagePath);
						if(avatar.exists()) {
							com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);		
							com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);						
						} else {
							com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.parse(Data.voipHelper.imagePath)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);		
							com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.parse(Data.voipHelper.imagePath)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);		
						}
					} catch (Exception e) {
						Logger.logWarning("NonOverlayCallActivity", "Exception (2): " + e);
						e.printStackTrace();
						com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().into(backgroundImage);		
					}
				} else {
					// Otherwise the background is the plain group drawable, and the chat header
					// takes the first that exists of imagePath, the real folder picture for
					// chatJid's phone part, or its "_gen" copy.
					com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().into(backgroundImage);
					try {
						File avatar = new File(Data.voipHelper.imagePath);
						File imgFile = new File(Environment.getExternalStorageDirectory() + "/.VoxData/"	+ Utils2.getPhonePart(chatJid) + ".jpeg");
						File genFile = new File(Environment.getExternalStorageDirectory() + "/.VoxData/"	+ Utils2.getPhonePart(chatJid) + "_gen.jpeg");								
						if(avatar.exists()) {
							com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);									
						} else {
							if(imgFile.exists()) {
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(imgFile)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
							} else if(genFile.exists()) {
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(genFile)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
							}
						}
					} catch (Exception e) {
						Logger.logWarning("NonOverlayCallActivity", "Exception (1): " + e);
					}
				}
				// Runs on its own thread because refreshParticipants downloads missing avatars
				// synchronously before it posts the grid to the UI thread.
				Thread t2 = new Thread(new Runnable() {
			         public void run() {
			        	 refreshParticipants();
			         }}); 
				t2.start();
		     } else {
		    	 Logger.logInfo("NonOverlayCallActivity", "regular call");
	        	 // Order of picture sources below: the folder picture named after the number, then
	        	 // imagePath as a file, then a content: URI, then a fresh download, then the
	        	 // colour picture.
	        	 if(!Data.voipHelper.number.equals("") && Data.voipHelper.imagePath != null) {
	        		 String uri3 = Data.voipHelper.imagePath;
	        		 
	        		 try {
	        			 Logger.logInfo("NonOverlayCallActivity", "regular call (0)");
		        		 	File avatar = new File(uri3);
		        		 	
		        		 	String imgPath2 = "/storage/emulated/0/.VoxData/" + Data.voipHelper.number + ".jpeg";
		        		 	File imgFile2 = new File(imgPath2);
							if(imgFile2.exists()) {
								Logger.logInfo("NonOverlayCallActivity", "regular call (1)");
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(imgFile2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(imgFile2)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(imgFile2)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
							
							} else {								
								if(avatar.exists()) {
									Logger.logInfo("NonOverlayCallActivity", "regular call (2)");
									com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
									com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
									com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
									
									// a generated picture is replaced by the server image when possible
									if(uri3.contains("cgen") && (NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G")))) {
										try {
											String url = AppConfig.apiBaseUrl
													+ "FileDownload?user="
													+ IdentityPrefs.getPhone()
													+ "&token="
													+ IdentityPrefs.getPassword()
													+ "&action=userImage&fileId="
													+ Data.voipHelper.number + "&preview=true&from=";
											Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD url: " + maskToken(url));
											Bitmap b = Utils2.getSmallBitmapFromUrl(url, 300); 
											
											String savedFilePath = "";
											if (b != null) {
												// The new picture is saved and recorded against the
												// contact but not loaded into the views here, so
												// this screen keeps showing the generated picture.
												savedFilePath = Utils2.saveAndHideBitmap(b, Data.voipHelper.number);
												saveContactImageUri(Data.voipHelper.number, savedFilePath);
												Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD Success " + savedFilePath);
											}
										} catch (Exception e) {
											e.printStackTrace();
											Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD Failed");
										}
									}
								} else {
									// A content: URI is shown directly and then also refreshed
									// from the server, saved and recorded.
									if(uri3.contains("content:")) { 
										Logger.logInfo("NonOverlayCallActivity", "regular call (3)");
										com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.parse(uri3)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
										com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.parse(uri3)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
										com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.parse(uri3)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
										
										// The condition holds on Wi-Fi or on any mobile network
										// type other than "2G".
										if(NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))) {
											try {
												String url = AppConfig.apiBaseUrl
														+ "FileDownload?user="
														+ IdentityPrefs.getPhone()
														+ "&token="
														+ IdentityPrefs.getPassword()
														+ "&action=userImage&fileId="
														+ Data.voipHelper.number + "&preview=true&from=";
												Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD url: " + maskToken(url));
												Bitmap b = Utils2.getSmallBitmapFromUrl(url, 300); 
												
												String savedFilePath = "";
												if (b != null) {
													savedFilePath = Utils2.saveAndHideBitmap(b, Data.voipHelper.number);
													saveContactImageUri(Data.voipHelper.number, savedFilePath);
													Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD Success " + savedFilePath);
												}
											} catch (Exception e) {
												e.printStackTrace();
												Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD Failed");
											}
										}
									} else {
										Logger.logInfo("NonOverlayCallActivity", "regular call (4)");
										
										// Nothing local exists, so the download runs first; avatar
										// is pointed at the saved file so the check below can show
										// it.
										if(NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))) {
											try {
												String url = AppConfig.apiBaseUrl
														+ "FileDownload?user="
														+ IdentityPrefs.getPhone()
														+ "&token="
														+ IdentityPrefs.getPassword()
														+ "&action=userImage&fileId="
														+ Data.voipHelper.number + "&preview=true&from=";
												Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD url: " + maskToken(url));
												Bitmap b = Utils2.getSmallBitmapFromUrl(url, 300); 
												
												String savedFilePath = "";
												if (b != null) {
													savedFilePath = Utils2.saveAndHideBitmap(b, Data.voipHelper.number);
													avatar = new File(savedFilePath);
													saveContactImageUri(Data.voipHelper.number, savedFilePath);
													Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD Success " + savedFilePath);
												}
											} catch (Exception e) {
												e.printStackTrace();
												Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD Failed");
											}
										}
										
										if(avatar.exists()) {
											com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
											com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
											com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(avatar)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
										
										} else {		
											// When even the download gave no file, the colour
											// picture with initials is used, built from
											// voipHelper.name the same way as in the private
											// branch above.
											Logger.logInfo("NonOverlayCallActivity", "regular call (5)");
											try {
												File f = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.voipHelper.name))));
												if(f.exists()) {
													com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
													com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
													com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
													String initials = "";
													try {
														String[] nameSplit = 	Data.voipHelper.name.split(" ");
														if(nameSplit.length >= 2) {
															initials = nameSplit[0].substring(0, 1) + nameSplit[1].substring(0, 1);
														} else {
															initials = Data.voipHelper.name.substring(0, 2);
														}
													} catch (Exception ex) {
														ex.printStackTrace();
													}
							       	    			tempNameText.setText(initials.toUpperCase());	
												}
											} catch (Exception ex) {
												Logger.logWarning("NonOverlayCallActivity", "Exception (4): " + ex);
												ex.printStackTrace();
												tempNameText.setText("");
											}
										}
									}									
								}									
							}									
		        	 } catch(Exception e) {
		        		 Logger.logWarning("NonOverlayCallActivity", 	"Exception (3): " + e);
		        		 e.printStackTrace();
		        	 }
					 
	        	 } else {
	        		 Logger.logInfo("NonOverlayCallActivity", "regular call (6)");
	        		 // Without a number or imagePath: when the name equals the number the default
	        		 // profile drawable is shown and the initials cleared; otherwise the colour
	        		 // picture with initials.
	        		 if(Data.voipHelper.name.equals(Data.voipHelper.number)) {
	        			 com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(R.drawable.default_profile_ws).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
						 com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(R.drawable.default_profile_ws).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
						 
						 com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(R.drawable.group_call_bg).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
						 tempNameText.setText("");
	        		 } else {
	        			 try {
							File f = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.voipHelper.name))));
							if(f.exists()) {
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
								com.squareup.picasso.Picasso.with(NonOverlayCallActivity.this).load(Uri.fromFile(f)).placeholder(R.drawable.group_call_bg).resize(thumbnailWidth, thumbnailHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
								String initials = "";
								try {
									String[] nameSplit = 	Data.voipHelper.name.split(" ");
									if(nameSplit.length >= 2) {
										initials = nameSplit[0].substring(0, 1) + nameSplit[1].substring(0, 1);
									} else {
										initials = Data.voipHelper.name.substring(0, 2);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
		       	    			tempNameText.setText(initials.toUpperCase());	
							}
						} catch(Exception e) {
							Logger.logWarning("NonOverlayCallActivity", "Exception (6): " + e);
							e.printStackTrace();
							tempNameText.setText("");
						}
	        		 }
	        	 }
			}	
		}
		
		// Order on decline: end the active call if a number is set, send the tracker event, clear
		// activeCall, stop the timer, send the hangup JSON on each open connection, stop the
		// ringtone, disconnect, then finish.
		declineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Logger.logInfo("NonOverlayCallActivity", "decline call");
				
				try {
					if(!Data.currentNumber.equals(""))
						CallActivity.hangUpActiveCall();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				Data.getInstance()
				.getTracker()
				.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Call decline (Overlay)")
						.setLabel(IdentityPrefs.getPhone()).build());
				
				Data.activeCall = false;
				refreshTimer.cancel();
				
				try {										
					if(MainActivity.appHelper != null && MainActivity.appHelper.isOpen()) {
						// callId is inserted unquoted and the number quoted, so callId 42 and
						// phone "123" give
						// {"description":"hangup","code":102,"callId":42,"number":"123"}; the
						// socket is closed right after sending.
						String json = "{\"description\":\"hangup\",\"code\":102,\"callId\":"
								+ MainActivity.callId
								+ ",\"number\":\""
								+ IdentityPrefs.getPhone() + "\"}";
						MainActivity.appHelper.send(json);
						MainActivity.appHelper.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Logger.logWarning("NonOverlayCallActivity", "ws in MainActivity exception " + ex);
				} 
				
				try {
					// The same hangup message goes over the incoming-call screen's socket with
					// that screen's callId, when that socket is open.
					if(IncomingCallActivitym.connection != null && IncomingCallActivitym.connection.isOpen()) {
						String json = "{\"description\":\"hangup\",\"code\":102,\"callId\":"
				                  			+ IncomingCallActivitym.callId
				                  			+ ",\"number\":\""
				                  			+ IdentityPrefs.getPhone()
				                  			+ "\"}";
								IncomingCallActivitym.connection.send(json);
								IncomingCallActivitym.connection.close();
					} 
				} catch (Exception ex) {
					ex.printStackTrace();
					Logger.logWarning("NonOverlayCallActivity", "ws in IncomingCallActivitym exception " + ex);
				}	
								
				// hangupCall2 only stops the ringtone; the call itself is torn down by
				// disconnectCall2 before the screen closes.
				hangupCall2();	
				Utils2.disconnectCall2();
				
				finish();				
			}	
		});
		
		// The notification reads profileImage's drawable as it is now; when Picasso has not filled
		// it with a bitmap yet, showCallNotification2 uses its fallback pictures.
		showCallNotification2();
	}
	
	// keeps the access token out of the log
	private static String maskToken(String text) {
		// For "a?user=1&token=xyz&b=2" this returns "a?user=1&token=***&b=2"; the match stops at
		// the next ampersand.
		return text.replaceAll("token=[^&]*", "token=***");
	}
	
	/**
	 * Only stops the ringtone through MainActivity; the call connections are handled by the
	 * caller.
	 */
	public static void hangupCall2() {
		Logger.logInfo("NonOverlayCallActivity", "hangupCall()");
		MainActivity.stopRingtone();
	}

	// The hold text fades in like the call status banner
	public static void onHold() {
		bottomText.startAnimation(callStatusAnimation);
	}
	
	/**
	 * Runs on its own thread: stores the path as member_uri for the number's group memberships and
	 * as contact_uri for its contact, then clears Picasso's cache for the folder picture; every
	 * failure is only printed.
	 */
	private void saveContactImageUri(final String number, final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ContentValues memberValues = new ContentValues();
					memberValues.put("member_uri", path);
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ChatDatabase.getInstance(Data.currentActivity).updateAffiliate(number, memberValues);
					ContentValues contactValues = new ContentValues();
					contactValues.put("contact_uri", path);
					ChatDatabase.getInstance(Data.currentActivity).updateContact(number, contactValues);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
					try {
						// drops the cached picture of this number
						File file = new File("/storage/emulated/0/.VoxData/" + number + ".jpeg");
						com.squareup.picasso.Picasso.with(Data.currentActivity).invalidate(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Called on the timer's thread; ticks arriving while Data.currentActivity is null are dropped,
	 * and because elapsedSeconds only advances inside counterUpdater those seconds are not
	 * counted.
	 */
	private void updateCallCounter() {
		if(Data.currentActivity != null) {
			try {
				Data.currentActivity.runOnUiThread(counterUpdater);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private int elapsedSeconds=0;
    /**
     * Formats elapsedSeconds as minutes and seconds: 5 gives "00:05", 75 gives "01:15", 605 gives
     * "10:05"; minutes are padded only below 10, so 6000 gives "100:00".
     */
    private Runnable counterUpdater = new Runnable() {
       @Override
       public void run() {
              ++elapsedSeconds;
              String tens = ( elapsedSeconds % 60 ) + "";
              if(tens.length() < 2)
               tens = "0" + tens;
              if((elapsedSeconds/60) < 10) {
               String time = elapsedSeconds/60 + ":" + tens;
               counterText.setText("0" + time);
              } else {
               String time = elapsedSeconds/60 + ":" + tens;
               counterText.setText("" + time);
              }
       }
    };
    
	
    /**
     * Reads the unread count for jid on a new thread and, when above zero, shows it in sumText on
     * the UI thread, but only once sumText and counterAnimation are both set.
     */
    public static void initCounter3(final String jid) {
       Logger.logInfo("NonOverlayCallActivity", "initCounter()");
       Thread loadCounter = new Thread(new Runnable(){
          @Override
              public void run() {
                try {
                       if(Data.currentActivity != null) {
                           ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                           callCounter = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(jid);
                           ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                           if(callCounter > 0) {
                              Data.currentActivity.runOnUiThread(new Runnable() {
                              public void run() {
                                 if(sumText != null && counterAnimation != null) {
                                	sumText.setText(callCounter + "");
                                    sumText.setAnimation(counterAnimation);
                                 }
                              }
                           });
                       }
                   }
                 } catch (Exception e) {
                       e.printStackTrace();
                    }
              }
          });
       loadCounter.start();
    }
    
	/**
	 * Static, so it uses Data.currentActivity's sensor service; it registers only while
	 * Data.isDirty is true, and onDestroy unregisters the listener and clears that flag.
	 */
	public static void initProximitySensor() {
		if(Data.isDirty && Data.currentActivity != null) {
			sensorManager = (SensorManager) Data.currentActivity.getSystemService(Context.SENSOR_SERVICE); 
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			proximityListener = new SensorEventListener() {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {				
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					// A reading below 5 counts as near and covers the screen with blackOverlay;
					// any other reading removes it.
					if(event.values[0] < 5f) {
						proximityOn();
					} else {
						proximityOff();
					}
				}	
				
				private void proximityOn() {
					Logger.logInfo("NonOverlayCallActivity", "proximityOn");
					if(NonOverlayCallActivity.blackOverlay != null)
						NonOverlayCallActivity.blackOverlay.setVisibility(View.VISIBLE);
				}
				
				private void proximityOff() {
					Logger.logInfo("NonOverlayCallActivity", "proximityOff");
					if(blackOverlay != null)
						blackOverlay.setVisibility(View.GONE);
				}
			};      
			sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);			
		}
	}
	
	/**
	 * Sends a GET with the comma-joined file ids and writes each returned total into ChatDatabase
	 * and into the matching chatMessages entries, then refreshes the list and scrolls when
	 * scrollToBottom is true.
	 */
	public static void requestFileCounters(String files, final boolean scrollToBottom) {
		Logger.logInfo("NonOverlayCallActivity", "FILE COUNTER REQUEST");
		String params = "user=" + IdentityPrefs.getPhone()
				+ "&token=" + IdentityPrefs.getPassword() + "&os=android&" 
				+ "files=" + files;
		Logger.logInfo("NonOverlayCallActivity", "FILE COUNTER PARAMS: " + maskToken(params));
		Logger.logInfo("NonOverlayCallActivity", "FILE COUNTER URL: " + AppConfig.apiBaseUrl + "FileCounters?" + maskToken(params));
		// method 0 is GET
		StringRequest request = new StringRequest(0, AppConfig.apiBaseUrl + "FileCounters?" + params, new Response.Listener<String>() {  
		    @Override  
		    public void onResponse(String response) {  
		    	Logger.logErrorMessage("NonOverlayCallActivity", "FILE COUNTER RESPONSE: " + response.toString());
		    	try {
		    		JSONObject resp = new JSONObject(response);
		    		JSONArray names = resp.names();
		    		// Every key except "result" is a file id mapping to an object with "total", so
		    		// {"result":..,"f1":{"total":3}} stores 3 for f1 in the database and in each
		    		// chat message whose fileId is "f1".
		    		for(int i=0; i < names.length(); i++) {
		    			String name = names.getString(i);
		    			if(!name.equals("result")) {
		    				JSONObject item = resp.getJSONObject(name);
		    				Logger.logInfo("NonOverlayCallActivity", name + " " + item.getString("total"));
		    				try {
		    					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		    					ChatDatabase.getInstance(Data.currentActivity).updateFileCounter(name, item.getInt("total"));
		    					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		    					for(int j=0; j < chatMessages.size(); j++) {
		    						if(chatMessages.get(j).fileId != null
		    								&& chatMessages.get(j).fileId.equals(name)) {
		    							chatMessages.get(j).fileCounter = item.getInt("total");
		    						}
		    					}
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
		    			}
		    		}
		    		// A parse failure of the whole response skips this refresh silently.
		    		chatAdapter.notifyDataSetChanged();
		    		if(scrollToBottom) {
		    			try {
		    				scrollChatToBottom();
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
		    	} catch (Exception e) {
		    	}
		    }  
			}, 
			new Response.ErrorListener() {  
				@Override  
				public void onErrorResponse(VolleyError error) {
					Logger.logWarning("NonOverlayCallActivity", "FILE COUNTER RESPONSE: " + error.getMessage());
				}  
			}); 
		// 120000 ms timeout, no retries, backoff multiplier 1, so a slow server gets one long
		// attempt.
		request.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 1));
		Data.getInstance().addToRequestQueue(request);
	}
	
	/**
	 * An empty contacts string returns before any request is built; the response updates only
	 * nameText.
	 */
	public static void requestContactDetails(String contacts) {
		Logger.logInfo("NonOverlayCallActivity", "CONTACT DETAILS REQUEST");
		if(contacts.equals(""))
			return;
		
		String params = "user=" + IdentityPrefs.getPhone()
				+ "&token=" + IdentityPrefs.getPassword() + "&os=android&" 
				+ "contacts=" + contacts;
		Logger.logInfo("NonOverlayCallActivity", "CONTACT DETAILS PARAMS: " + maskToken(params));
		// method 0 is GET
		StringRequest request = new StringRequest(0, AppConfig.apiBaseUrl + "ContactDetails?" + params, new Response.Listener<String>() {  
		    @Override  
		    public void onResponse(String response) {  
		    	Logger.logErrorMessage("NonOverlayCallActivity", "CONTACT DETAILS RESPONSE: " + response.toString());
		    	try {
		    		 JSONObject resp = new JSONObject(response);
		    		 // Only a "result" of "OK" is processed; the contacts object is keyed by
		    		 // number.
		    		 if(resp.getString("result").equals("OK")) {
		    			 final JSONObject contacts = resp.getJSONObject("contacts");
		    			 final JSONArray names = contacts.names();
		    			 
		    			 // Each name is URL-decoded, "A%20B" giving "A B", and posted to nameText
		    			 // in turn, so with several contacts the last one decoded stays on screen.
		    			 Thread t = new Thread(new Runnable(){
				             @Override
				             public void run() {
				            	 for(int i=0; i < names.length(); i++) {
				            		 try {
				            			 String name = names.getString(i);
				            			 Logger.logInfo("NonOverlayCallActivity", "CONTACT DETAILS name: " + name);
				            			 
				            			 JSONObject item = contacts.getJSONObject(name);
				            			 Logger.logInfo("NonOverlayCallActivity", item.toString());
				            			 final String contactName = new ContactDetails(name,
				            					 URLDecoder.decode(item.getString("name"), "utf-8"), item.getBoolean("isImage"), item.getBoolean("active")).name;
				            		 
					            		 Data.currentActivity.runOnUiThread(new Runnable(){
					            			 @Override
					            			 public void run() {
					            				 nameText.setText(contactName);
					            		 	}
				            		 	});
				            		 } catch (Exception e) {
				            			 e.printStackTrace();
				            		 }
				               }
				           }});
		    			 
		    			 t.start();
		    		 }
		    	} catch (Exception e) {
	    			e.printStackTrace();
	    		}
		    }  
			}, 
			new Response.ErrorListener() {  
				@Override  
				public void onErrorResponse(VolleyError error) {
					Logger.logWarning("NonOverlayCallActivity", "CONTACT DETAILS RESPONSE: " + error.getMessage());
				}  
			}); 
   		request.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 1));
        Data.getInstance().addToRequestQueue(request);
	}
    
	/**
	 * Builds the in-call notification from the profile picture when it holds a bitmap, otherwise
	 * from the folder pictures for Data.lastCountry, otherwise from the launcher icon.
	 */
	public static void showCallNotification2() {
		try {
			// The cast throws when the drawable is not a BitmapDrawable or is missing, which sends
			// control to the fallback below.
			Bitmap logoIcon = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
		
			Utils2.sendInCallNotificationNonOverlay(Data.appContext, "In call with " + nameText.getText().toString(), "Vox call", Utils2.addShortcutCallIcon(logoIcon));
			Logger.logInfo("NonOverlayCallActivity", "OK");
		} catch (Exception e) {
			Bitmap b = null;
			// The real picture is centre-cropped, scaled to a 300 square and rounded; the "_gen"
			// picture is only cropped and scaled; an empty lastCountry skips both.
			if(!Data.lastCountry.equals("")) {
				String imgPath = Environment.getExternalStorageDirectory() + "/.VoxData/" + Data.lastCountry + ".jpeg";
				String prevImgPath = Environment.getExternalStorageDirectory() + "/.VoxData/" + Data.lastCountry + "_gen.jpeg";
				File imgFile = new  File(imgPath);
				File prevImgFile = new  File(prevImgPath);
				if(imgFile.exists()) { 
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
					b = Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(myBitmap), 300), 1000);
				} else if(prevImgFile.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap myBitmap = BitmapFactory.decodeFile(prevImgFile.getAbsolutePath(), options);
					b = Utils2.scaleToSquare(Utils2.cropCenter2(myBitmap), 300);
				}
			}			
			
			if(b != null) {
				Utils2.sendInCallNotificationNonOverlay(Data.appContext, "In call with " + nameText.getText().toString(), "Vox call", Utils2.addShortcutCallIcon(b));
			} else {
				Bitmap icon2 = BitmapFactory.decodeResource(Data.currentActivity.getResources(), R.mipmap.ic_launcher);	
				Utils2.sendInCallNotificationNonOverlay(Data.appContext, "In call with " + nameText.getText().toString(), "Vox call", icon2);
			}
		}
	}
	
	/**
	 * Must run off the UI thread, since it downloads missing avatars one after another before
	 * posting the grid.
	 */
	public static void refreshParticipants() {
		try {
			// Two or three participants set that many grid columns; other counts keep the layout's
			// setting.
			if(Data.callParticipants.size() > 1 && Data.callParticipants.size() < 4) {
				Data.currentActivity.runOnUiThread(new Runnable(){
    				public void run() {
						if(participantsLayout != null)
							participantsLayout.setNumColumns(Data.callParticipants.size());
    	    		}});
			}
            participants = new ArrayList<ContactInfo>();
            participants.addAll(Data.callParticipants);
            participants.addAll(Data.blockedContacts);
		  
            // Only participants without a folder picture are downloaded; each saved file is
            // recorded through updateContactUri, and a failed download is skipped.
            for(int i=0; i < participants.size(); i++) {
          	  	File avatar = new File("/storage/emulated/0/.VoxData/" + participants.get(i).number + ".jpeg");
          	  	if(!avatar.exists()) {
          	  		String url = AppConfig.apiBaseUrl
        					+ "FileDownload?user="
        					+ IdentityPrefs.getPhone()
        					+ "&token="
        					+ IdentityPrefs.getPassword()
        					+ "&action=userImage&fileId="
        					+ participants.get(i).number 
        					+ "&preview=true&from=&ind=6";
        				Logger.logInfo("NonOverlayCallActivity", "url: " + maskToken(url));
        				try {
        					downloadedBitmap = Utils2.getSmallBitmapFromUrl(url, 300);
        					if (downloadedBitmap != null) {
        						String savedFilePath = Utils2.saveAndHideBitmap(downloadedBitmap, participants.get(i).number);
        						Utils2.updateContactUri(participants.get(i).number, savedFilePath);
        						Logger.logInfo("NonOverlayCallActivity", "FILE_DOWNLOAD Success");
        					}
        				} catch (Exception e) {
        					e.printStackTrace();
        					Logger.logInfo("NonOverlayCallActivity",	"FILE_DOWNLOAD Failed");
        				}      
          		}
            }
    
            // A new adapter is built on the UI thread from the finished list and the grid is
            // shown.
            Data.currentActivity.runOnUiThread(new Runnable(){
      	             @Override
      	             public void run() {
      	            	 try {
      	            		 gridAdapter = new GroupMembersAdapter(Data.appContext, R.layout.activity_non_overlay_call, participants);							    	     
      	            		 participantsLayout.setAdapter(gridAdapter);						    
      	            		 participantsLayout.setVisibility(View.VISIBLE);
      	            	 } catch(Exception e) {
      	            		 e.printStackTrace();
      	            		 Logger.logException("NonOverlayCallActivity", e);
      	            	 }
      	             }
            });
		  } catch(Exception e) {
			  e.printStackTrace();
		  }
	}
	
	/**
	 * Copies the call screen's name and picture into the chat header, then loads messages and, for
	 * group calls, member names on a background thread.
	 */
	private void prepareChatHeader() {
		chatNameText.setText(nameText.getText().toString());
		chatProfileImage.setImageDrawable(profileImage.getDrawable());
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadMessagesFromDb();
				if(Data.callType.equals("group")) {
					loadGroupMembers();
				}
			}
		}).start();
	}
	
	/**
	 * Reads the members of the Data.lastCountry group off the UI thread, then joins their names on
	 * the UI thread, using the "me" string for the user's own number.
	 */
	private void loadGroupMembers() {
		Thread t = new Thread(new Runnable(){
	                 @Override
	                 public void run() {
		                 memberNames = "";
		                 memberNamesFull = "";
		                 try {
			                 ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			                 groupMembers = ChatDatabase.getInstance(Data.currentActivity).getMembers2(Data.lastCountry);
			                 ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		                 } catch(Exception e) {
		                	 e.printStackTrace();
		                 }
		                 
		                 Data.currentActivity.runOnUiThread(new Runnable(){
		          		        @Override
		          		        public void run() {
			           	           for(int i=0; i<groupMembers.size(); i++) {
										if(groupMembers.get(i).number.equals(IdentityPrefs.getPhone())) {
											memberNames = memberNames + Data.currentActivity.getResources().getString(R.string.me) + ", ";
											memberNamesFull = memberNamesFull + Data.currentActivity.getResources().getString(R.string.me) + ", ";
										} else {
											memberNames = memberNames + groupMembers.get(i).name + ", ";
											memberNamesFull = memberNamesFull + groupMembers.get(i).name + ", ";
										}
		          		        	}
		          		        // Strips the trailing separator, so "Me, X, " becomes "Me, X"; an
		          		        // empty member list leaves membersText unchanged.
		          		        if(memberNamesFull.length() > 0)
		          		        	memberNamesFull = memberNamesFull.substring(0, memberNamesFull.length()-2);
		          		        if(memberNames.length() > 0)
		          		        	membersText.setText(memberNames.substring(0, memberNames.length()-2));
		          		        }});
		          }});
		      t.start();
	}
	
	/**
	 * Clears the input first; only call types "private" and "group" send and display the message,
	 * any other type sends nothing.
	 */
	public static void sendMessage(String text, String callerNumber, String identity) {
		Logger.logInfo("NonOverlayCallActivity", "send message to " + callerNumber);
		messageInput.setText("");
		// The display id is the time in whole seconds, so 12345678 ms gives "12345"; idNew is the
		// id sent with the message.
		String messageId = String.valueOf(System.currentTimeMillis() / 1000L);
		String idNew = Utils2.generateShortId();
		
		if(Data.callType.equals("private")) { //private
			int id = -1;
			try {
				Logger.logInfo("NonOverlayCallActivity", "send chat message");
				// A private message goes to the bare number on the chat domain; a returned id of
				// -1 triggers a reconnect, and the message is still displayed with id "-1".
				id = Data.connectionConfig.sendChatMessage(callerNumber + "@chat.vox.example",
						text, idNew);  
				if(id == -1) {
					Data.connectionConfig.reconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			displayMessage(text, identity, "" + id, idNew, messageId);
		} else if(Data.callType.equals("group")) {
			int id = -1;
			try {
				Logger.logInfo("NonOverlayCallActivity", "send muc message");
				id = Data.connectionConfig.sendGroupMessage2(callerNumber, text, idNew);  
				if(id == -1) {
					Data.connectionConfig.reconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			displayMessage(text, identity, "" + id, idNew, messageId);
		}
	}
	
	/**
	 * Opens ChatDatabase on the calling thread, so a call from the send button does this work on
	 * the UI thread.
	 */
	public static void displayMessage(String text, String from, String messageId, String idNew, String messageTimestamp) {
		Logger.logInfo("NonOverlayCallActivity", "displayMessage " + text);
		
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		lastTimestamp = messageTimestamp;
		
    	String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
    	if(name.equals(""))
    		name = from;
    	
    	// The ChatMessage is built from the full text before the marker handling below, so only
    	// the chat subject gets the shortened text.
    	final ChatMessage chatMessage = new ChatMessage(idNew, chatJid, from, name,	
    			text, messageTimestamp, "true", messageId, "false", 
    			"false", 0, "", null, 0);
    	
    	// When the fixed marker phrase is present, only the part between the first and second
    	// colon becomes the subject, "x:hello:there" giving "hello".
    	if(text.contains("Vox chat message from")) {
    		String[] splitText = text.split(":");
    		if(splitText.length > 1)
    			text = splitText[1];
    	}    	
    	
		ContentValues data=new ContentValues();
   		data.put("subject", text);
   		data.put("timestamp", messageTimestamp);
	                
		ChatDatabase.getInstance(Data.currentActivity);
   		ChatDatabase.updateChat(chatJid, data);
   		
   		ChatDatabase.getInstance(Data.currentActivity);
   		ChatDatabase.addMessage(chatMessage);
    	
   		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

   	 	try {
      		// Updates the subject of the first chat in MainActivity.chatList with this jid; errors
      		// are only printed.
      		for(int i=0; i<MainActivity.chatList.size(); i++) { 	
      			if(MainActivity.chatList.get(i).jid.equals(chatJid)) {
      				MainActivity.chatList.get(i).subject = text;
      				break;
      			}  
       		}
   		} catch (Exception e) { 
      		e.printStackTrace(); 
   		}
   	 	
		// The message is appended at once, but loadMessagesFromDb then replaces chatMessages from
		// the database on its own thread.
		chatMessages.add(chatMessage);
		try {
			loadMessagesFromDb();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			ChatsFragment.updateChats2();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posted to the list so the selection happens after the new adapter has been laid out; the
	 * last row is at getCount() - 1.
	 */
	public static void scrollChatToBottom() {
		try {
			chatList.post(new Runnable() {
				@Override
				public void run() {
					chatList.setSelection(chatList.getCount() - 1);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A background thread reads pageNumber * 20 messages and marks them read, then the UI thread
	 * installs a new adapter, scrolls down, may request file counters and starts a read-receipt
	 * thread.
	 */
	public static void loadMessagesFromDb() {
      	Logger.logInfo("NonOverlayCallActivity", "getMessagesFromDB()");
		Thread t = new Thread(new Runnable() { 
      	 	@Override
      	 	public void run() {
      	 		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
         	 	chatMessages = ChatDatabase.getInstance(Data.currentActivity).getMessages(chatJid, pageNumber * 20);
      	 		ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(chatJid);
         	 	ChatDatabase.getInstance(Data.currentActivity).closeDatabase(); 
         	 	Data.currentActivity.runOnUiThread(new Runnable() {
         		@Override
         	 	public void run() {
         			String callType = "chat";
         			if(Data.callType.equals("group")) {
         				callType = "muc";  
         			}
                                           
         			chatAdapter = new MessageAdapter(Data.currentActivity, R.layout.activity_non_overlay_call, 
         					chatMessages,1, groupMembers, callType);
         			chatList.setAdapter(chatAdapter);
         			try {
         				scrollChatToBottom();
         			} catch(Exception e) {
         				e.printStackTrace();
         			}
            
         		if(firstLoad) {                         
         			firstLoad = false;
			        String messageIds = "";
			        for(int i=0; i<chatMessages.size(); i++) {
			        	// Only messages of type 1 or 2 with a fileId are counted; "a,b," becomes
			        	// "a,b" before the request, and with no such messages no request is sent.
			        	if(chatMessages.get(i).type == 1 || chatMessages.get(i).type == 2) {
			        		if(chatMessages.get(i).fileId != null)
			        			messageIds = messageIds + chatMessages.get(i).fileId + ",";
			        	}
			        }
 								                         		
			        if(messageIds.length() > 1)
			        	messageIds = messageIds.substring(0, messageIds.length()-1);
			        if(!messageIds.equals(""))
			        	requestFileCounters(messageIds, false);
         		}
				
                try {
                	final String callType2 = callType;
					Thread t = new Thread(new Runnable() { 
				       	    public void run(){
			                	String from = Data.voipHelper.number;                        
			                    
			                    if(Data.callType.equals("group")) 
			                    	from = Data.lastCountry;
			                      
			                    // Each message from someone else whose status is not "1" gets a
			                    // read receipt while the network is up, and the value
			                    // sendReadMessage2 returns becomes its status.
			                    for(int i=0; i<chatMessages.size(); i++) {
			                       	 if(!chatMessages.get(i).status.equals("1") ) {
			                       		 if(!chatMessages.get(i).senderJid.equals(IdentityPrefs.getPhone())
			                       				 && NetworkUtils.isNetworkAvailable()) {
			                       			 chatMessages.get(i).status = Data.connectionConfig.sendReadMessage2(from, 
			                       					 chatMessages.get(i).senderJid, callType2, chatMessages.get(i).messageId);
			                       		 }
			                       	 }
			                       }
				    }});
					t.start();                  
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}});}}); t.start(); } 
	      
      /**
       * Resets the shared call state in Data, then plays the bottom text animation on the
       * incoming-call screen's UI thread when that screen exists, otherwise on the current
       * activity's.
       */
      static public void startBottomAnimation() {
    	  Data.isUploading = false;
          Data.isPaused = false; 
          Data.callParticipants = new ArrayList<ContactInfo>();
  		  Data.blockedContacts = new ArrayList<ContactInfo>();
  		  Data.activeCall = false;
    	  try {
    		  if(IncomingCallActivitym.activity != null) {
    			  IncomingCallActivitym.activity.runOnUiThread(new Runnable(){
		              @Override
		              public void run() {
		            	  try {
		            		  bottomText.startAnimation(bottomTextAnimation);
		            	  } catch(Exception e) {
		            		  e.printStackTrace();
		            	  }
		              }
	    		  });		 
    		  } else if(Data.currentActivity != null) {
    			  Data.currentActivity.runOnUiThread(new Runnable(){
		              @Override
		              public void run() {
		            	  try {
		            		  bottomText.startAnimation(bottomTextAnimation);
		            	  } catch(Exception e) {
		            		  e.printStackTrace();
		            	  }
		              }
	    		  });
    		  }
    	  } catch(Exception e) {
    		  e.printStackTrace();
    	  }
      }
    
	/**
	 * Must run before any listener is wired in onCreate, since it assigns the static view fields
	 * those listeners use.
	 */
	private void bindViews() {
		invitePopup = (RelativeLayout) findViewById(R.id.rlInvitePopup);
		dialogNoText = (TextView) findViewById(R.id.tvDialogNoText);
		dialogNoText.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				invitePopup.setVisibility(View.GONE);
			}			
		});	
		sumText = (TextView)findViewById(R.id.tvSum);
		blackOverlay = (RelativeLayout)findViewById(R.id.rlBlack);
		participantsLayout = (GridView)findViewById(R.id.gridView1);
		declineButton = (ImageView)findViewById(R.id.btnDeclineCall);
		backgroundImage = (ImageView)findViewById(R.id.ivBackground);
		profileImage = (ImageView)findViewById(R.id.ivProfile);
		recipientStatusIcon = (ImageView)findViewById(R.id.ivGreenBg);
		numberText = (TextView)findViewById(R.id.tvNumber);
		nameText = (TextView)findViewById(R.id.tvName);
		bottomText = (TextView)findViewById(R.id.tvBottomText);
		chatButton = (ImageView) findViewById(R.id.ivChat);
		bluetoothIcon = (ImageView) findViewById(R.id.ivBluetooth);
		tempNameText = (TextView)findViewById(R.id.tvTempName);
		counterText = (TextView)findViewById(R.id.tvCounter);
		minimizeButton = (ImageView)findViewById(R.id.ivMinimize);
		
		chatFrame = (RelativeLayout)findViewById(R.id.chat_frame); 
		statText = (TextView)findViewById(R.id.tvStat);
		incallIcon = (ImageView)findViewById(R.id.ivIncallIcon);
		callerNameText = (TextView)findViewById(R.id.tvCallerName);
		callStatusLayout = (RelativeLayout)findViewById(R.id.rlCallStatus);
		callStatusText = (TextView) findViewById(R.id.tvCallStatus);
		callStatusIcon = (ImageView)findViewById(R.id.ivCallStatus);
		
		topBar = (ImageView) findViewById(R.id.ivTopBack);
		chatProfileImage = (ImageView) findViewById(R.id.ivChatProfile);
		cameraButton = (ImageView) findViewById(R.id.ivCamera);
		sendButton = (ImageView) findViewById(R.id.ivSend);
		chatTempNameText = (TextView)findViewById(R.id.tvChatTempName);
		chatNameText = (TextView)findViewById(R.id.tvChatName);
		membersText = (TextView)findViewById(R.id.tvMembers);
		
		messageInput = (EditText)findViewById(R.id.etText);
		chatList = (ListView)findViewById(R.id.lvChat);		
		chooseInputLayout = (RelativeLayout)findViewById(R.id.rlChooseInput);
		// The message input uses the bundled OpenSans font from the assets folder.
		messageInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
		
		cancelText = (TextView)findViewById(R.id.tvCancel);
		takePhotoText = (TextView)findViewById(R.id.tvTakePhoto);
		chooseGalleryText = (TextView)findViewById(R.id.tvChooseGallery);
		chooseVideoText = (TextView)findViewById(R.id.tvChooseVideo);
		
		callStatusAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
		
		// The caller line shows only outside private calls, and only when Data.callerName is set and
		// differs from the own name.
		if(!Data.callerName.equals("") && !Data.callerName.equals(IdentityPrefs.getName()) 
				&& !Data.callType.equals("private")) {
			callerNameText.setText("Caller: " + Data.callerName);
		} else {
			callerNameText.setVisibility(View.GONE);
			incallIcon.setVisibility(View.GONE);
		}
		
		// Sets the grid to as many columns as participants when there are two or three.
		if(Data.callParticipants.size() > 1 && Data.callParticipants.size() < 4) {
			participantsLayout.setNumColumns(Data.callParticipants.size());
		}
	}
	
	/**
	 * The back key is ignored; among this screen's own controls only the decline button closes it.
	 */
	@Override
	public void onBackPressed() {
	}
	
	private void hideKeyboard() {
	    // Uses the window token of the content view's first child; when that child is missing the
	    // keyboard is left alone.
	    ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
	    if (root != null) {
	        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        im.hideSoftInputFromWindow(root.getWindowToken(), 0);
	    }
	}
	
	/**
	 * Unregisters the proximity listener, stops the ringtone when MainActivity exists, resets the
	 * shared call state, cancels every notification of the app, the in-call one included, and
	 * stops the duration timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logInfo("NonOverlayCallActivity", "onDestroy()");
		if(sensorManager != null) {
			sensorManager.unregisterListener(proximityListener);
        }
		
		try {
			if(MainActivity.activity != null)
				MainActivity.stopRingtone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Data.unreadCount = 0;
		Data.isPaused = false;
		Data.callParticipants = new ArrayList<ContactInfo>();
		Data.blockedContacts = new ArrayList<ContactInfo>();
		Data.isDirty = false;
		
		NotificationManager nMgr2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr2.cancelAll();
		
		if(refreshTimer != null)
			refreshTimer.cancel();
	}
}
