package com.quatelin.call;

import adapters.MessageAdapter;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.b.al;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.a.q;
import com.d.a.a.u;
import com.google.android.gms.a.f_2;
import com.google.android.gms.a.i;
import com.quatelin.R;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;

import org.apache.http.Header;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.Logger;
import utils.Utils2;

/**
 * Incoming call screen with swipe-right to answer and swipe-left to decline. Most state is static
 * so services and other screens can read and reset it without this instance.
 */
public class IncomingCallActivitym extends Activity implements Animation.AnimationListener, Observer {

	public static TextView callerNameView;
	public static TextView callerNumberView;
	public static TextView statusView;
	public static TextView durationView;
	public static ImageView callerImage;
	public static ImageView rightArrow;
	public static ImageView answerButton;
	public static ImageView declineButton;
	public static ImageView chatButton;
	public static Animation animOut;
	public static Animation animIn;
	public static Animation animPulse;
	public static Animation counterAnimation;
	public static Animation bounceAnimation;
	public static NotificationManager notificationManager;
	public static al.d_2 notificationBuilder;
	public static int sizeLarge = 175;
	public static int sizeSmall = 125;
	public static ImageView callIcon;
	public static String isGroupChat;
	public static String message;
	public static String callerNumber;
	public static String did;
	public static String callSid;
	public static String callId;
	public static String from;
	public static Activity activity;
	public static int unreadCount = 0;
	public static boolean isVisible = true;

	public static String callerName;
	private Context appContext;
	public static String phoneNumber;
	public static String callerNumber2 = "";
	public static String groupName;
	private boolean isConferenceCall = false;
	public static String callerIdentity = "";
	public static String activeCallNumber = "";
	public static String callToken = "";
	public static String switchServer = "";
	public static boolean isVoipCall = false;
	private Bundle callExtras;
	public static int answerCount = 0;
	private Handler handler = new Handler();
	private boolean isCallAnswered = false;
	private boolean isRegistered = false;
	private ImageView backgroundImage;
	private ImageView avatarView;
	private TextView initialsLabel;
	private ImageView avatarImage;
	private TextView statusLabel;
	private TextView nameLabel;
	private TextView infoView;
	private Thread pollThread = null;

	public static Ringtone ringtone = null;
	private long lastTypingTime = 0;

	private int callStatus = 0;
	private ImageView callerImage2;

	public static EditText messageInput;
	public static ListView messageList;
	public static MessageAdapter adapter;
	public static RelativeLayout chatFrame;
	public static boolean receivedMessage = false;
	public static String sessionState = "";
	public static boolean isOnHold = false;
	public static boolean firstLoad = true;
	private ImageView sendButton;
	private ImageView hangupButton;
	public static List<ChatMessage> messages = new ArrayList<ChatMessage>();
	public static int holdState = 1;
	public static List<GroupMember> participants = new ArrayList<GroupMember>();
	public static org.a.a.a_2 connection;

	private IVoIPObserver voipObserver = null;
	private String apiServer = null;

	public static String pendingText = "";
	public static String pendingTitle = "";

	public static String lastTimestamp = "";
	public static String lastContent = "";
	public static int dialogCount = 0;

	/**
	 * Milliseconds between runs of refreshRunnable.
	 */
	private final int refreshDelay = 1500;

	// Re-posts itself on refreshHandler every refreshDelay milliseconds
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshHandler.postDelayed(this, refreshDelay);
		}
	};

	private Handler refreshHandler = new Handler();

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {

			// Every exception is swallowed so that nothing thrown from the phone-state callback
			// escapes the listener.
			try {
				switch (state) {
					case TelephonyManager.CALL_STATE_RINGING:
						Logger.logDebug("IncomingCallActivity", "CALL_STATE_RINGING " + state);
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Logger.logDebug("IncomingCallActivity", "CALL_STATE_OFFHOOK " + state);
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						Logger.logDebug("IncomingCallActivity", "CALL_STATE_IDLE " + state);
						// When the line goes idle, the non-overlay call screen is closed too.
						if(NonOverlayCallActivity.activeActivity != null) {
							NonOverlayCallActivity.activeActivity.finish();
						}
						// Call bookkeeping is cleared only while Data.isDirty is false; otherwise
						// the flags and activeCallNumber are left as they are.
						if (!Data.isDirty) {
							if(Data.isConnecting) {
								try {
									CallOverlayViewService.hangupCall3();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// The call log entry is deleted using activeCallNumber before the
							// field is cleared, so these two steps must keep this order.
							Utils2.deleteCallLog2(activeCallNumber);
							Data.isUploading = false;
							Data.isConnecting = false;
							activeCallNumber = "";
							answerCount = 0;
						}
						// callStatus counts every IDLE state seen, so the first IDLE never closes
						// the screen; only a later IDLE after the call was answered cancels all
						// notifications and finishes.
						if (isCallAnswered && callStatus > 0) {
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
							IncomingCallActivitym.this.finish();
						}
						callStatus++;
						break;
					default:
						Logger.logDebug("IncomingCallActivity", "Unknown phone state=" + state);
				}
			} catch (Exception ignored) {}
		}
	};

	private void moveAnswerButton(final float distance, boolean withoutAnimation) {
		// A zero duration makes the move follow the finger; 300 ms is used when animated.
		int duration = withoutAnimation ? 0 : 300;

		getWindowManager().getDefaultDisplay().getWidth();

		com.e.c.a_2.a(answerButton).a(distance).b(1).c(1).a(duration)
				.a();	
	}
	
	private View.OnTouchListener answerTouchListener = new View.OnTouchListener() {
		private float startX;
		
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                	startX = event.getRawX();
                	// Settings.canDrawOverlays exists only from API 23, so the version check must
                	// come first and short-circuit on older devices.
                	if(android.os.Build.VERSION.SDK_INT < 23 || (android.os.Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(Data.appContext))) {
						// The decline button fades only when overlays can be drawn; the caller
						// image and arrow always fade.
						declineButton.startAnimation(animOut);
					}
        			callerImage.startAnimation(animOut);
					rightArrow.startAnimation(animOut);
                    handled = true;
                	break;


				// A cancelled gesture is handled like a release, so an interrupted swipe still
				// answers the call.
				case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
					stopRingtone();
					if(android.os.Build.VERSION.SDK_INT < 23 || (android.os.Build.VERSION.SDK_INT >= 23 && checkOverlayPermission(IncomingCallActivitym.this, 8))) {
						answerButton.setVisibility(View.INVISIBLE);

						// Data.lastCountry and Data.lastMessage are set before routing because the
						// intent extras below read them back, not the local fields.
						Data.lastCountry = callerNumber2;
						Data.isSyncDone = true;
						i tracker = Data.getInstance().getTracker();
						tracker.a((new f_2.a_2()).a("Android").b("Call answer").c(Data.connectionManager.getPhone()).a());
						Data.currentCallContact = new ContactInfo(0, callerName, "", "", callerNumber, null);
						Data.lastMessage = callerIdentity;
						// A first answer picks one of three routes: without overlay permission on
						// API 23 and above, NonOverlayCallActivity opens (conference calls also
						// pass a jid); otherwise the overlay service starts.
						if(!isCallAnswered) {
							if(Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(Data.appContext) && !Data.notificationHelper.isOverlayPermission(IncomingCallActivitym.this) && !isConferenceCall) {
								Intent intent = new Intent(IncomingCallActivitym.this, NonOverlayCallActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("callerNumber", Utils2.getPhonePart(Data.lastCountry));
								intent.putExtra("callerName", Data.userName);
								intent.putExtra("isConf", "false");
								intent.putExtra("identity", Data.lastMessage);
								startActivity(intent);
								overridePendingTransition(R.anim.activity_fade_in,
										R.anim.activity_fade_out);
							} else if(Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(Data.appContext) && !Data.notificationHelper.isOverlayPermission(IncomingCallActivitym.this) && isConferenceCall) {
								Intent intent = new Intent(IncomingCallActivitym.this, NonOverlayCallActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("callerNumber", Utils2.getPhonePart(Data.lastCountry));
								intent.putExtra("callerName", Data.userName);
								intent.putExtra("isConf", "true");
								intent.putExtra("identity", Data.lastMessage);
								intent.putExtra("jid", Utils2.getPhonePart(callerNumber2));
								startActivity(intent);
								overridePendingTransition(R.anim.activity_fade_in,
										R.anim.activity_fade_out);
							} else {
								Intent intent2 = new Intent(IncomingCallActivitym.this, CallOverlayViewService.class);
								startService(intent2);
							}
						} else {
							try {
								Bitmap bitmap = ((BitmapDrawable)avatarImage.getDrawable()).getBitmap();
								bitmap = Utils2.addShortcutCallIcon(bitmap);
								Utils2.sendInCallNotification2(Data.appContext, "In call with " + nameLabel.getText().toString(), "Acme call", bitmap);
							} catch (Exception ex) {
								Logger.logWarning("IncomingCallActivity", "Exception: " + ex);
							}
						}
						// placeCall runs on the UI thread for answering, while the decline path
						// runs it on a separate thread.
						placeCall(callerNumber, true, isConferenceCall);
					}
					handled = true;
					break;

                case MotionEvent.ACTION_MOVE: {
                	float distance = event.getRawX();
					// Only a rightward drag moves the button, by the offset from the touch-down
					// point, for example startX 100 and raw X 160 move it 60 with no animation.
					if(distance > startX) {
						moveAnswerButton(distance - startX, true);
					}
					handled = true;
                	break;
                }
            }

            return handled;			
		}
	};
	
	private View.OnTouchListener declineTouchListener = new View.OnTouchListener() {
		private float startX;
		
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                	startX = event.getRawX();
        			answerButton.startAnimation(animOut);
					rightArrow.startAnimation(animOut);
        			callerImage.startAnimation(animOut);
                    handled = true;
                	break;
                // As with answering, a cancelled gesture still declines and finishes the screen.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
	    			declineButton.setVisibility(View.INVISIBLE);
	                stopRingtone();
	                i tracker = Data.getInstance().getTracker();
	                tracker.a((new f_2.a_2()).a("Android").b("Call decline").c(Data.connectionManager.getPhone()).a());
					// placeCall runs on its own thread and finish() does not wait for it, so the
					// screen may close before the decline completes.
					new Thread(new Runnable() {
						public void run() {
							placeCall(callerNumber, false, isConferenceCall);
		                }
					}).start();

					Data.isConnecting = false;
					Data.isPaused = false;
					Data.isSyncDone = true;
					finish();
					handled = true;
                    break;

                case MotionEvent.ACTION_MOVE: {
                	float distance = event.getRawX();
					// Only a leftward drag counts, so the offset is negative, for example startX
					// 200 and raw X 150 give -50.
					if(distance < startX) {
						animateImageScale(distance - startX, true);
					}
					handled = true;
                	break;
                }
            }
            
            return handled;
		}
	};

	public static void uploadVideoThumbnail(Uri thumb, Uri uri, final String title, String recipients, final String fileName, final String messageId, final String chatType) {
		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO THUMB REQUEST");

		final File imageFile2 = new File(Utils2.getPathFromUri(thumb));
		Bitmap bitmap = null;

		try {
			FileInputStream fis = new FileInputStream(imageFile2);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			// The thumbnail is re-encoded as JPEG at quality 100 over the same file before upload,
			// so the uploaded file and the length reported to shareFile are the re-encoded ones.
			FileOutputStream out = new FileOutputStream(imageFile2);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			bitmap.recycle();
			out.close();
		} catch(Exception ex) {
			Logger.logInfo("IncomingCallActivity", "Exception: " + ex);
		}

		q params2 = new q();
		try {
			params2.a("user", Data.connectionManager.getPhone());
			params2.a("token", Data.connectionManager.getPassword());
			params2.a("filename", fileName);
			params2.a("action", "thumbnail");
			params2.a("file", imageFile2.getAbsoluteFile());
			params2.a("recipients", recipients);
		} catch (FileNotFoundException e) {

		}

		u httpClient2 = new u();
		httpClient2.a(240000);

		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO THUMB PARAMS: " + params2.toString());

		httpClient2.a(AppConfig.apiBaseUrl + "FileUpload", params2, new com.d.a.a.i() {
			@Override
			public void a(int statusCode, Header[] headers, final JSONObject response) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO THUMB SUCCESS");
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO THUMB RESPONSE: " + response.toString());

				try {
					// The phone part of title is passed as both address arguments of shareFile.
					Logger.logInfo("IncomingCallActivity", "shareFile status: " + Data.connectionConfig.shareFile(Utils2.getPhonePart(title), Utils2.getPhonePart(title), fileName, "video/mp4", "", "title", imageFile2.length(), chatType, "video", messageId));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					// Success marks the message with file_status 3. Failure writes file_status 2
					// and is_own "4" both to the database and to the in-memory list, so the open
					// chat redraws without reloading.
					values.put("file_status", 3);
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, values);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			@Override
			public void a(int statusCode, Header[] headers, Throwable error, JSONObject content) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO FAILED");

				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					values.put("file_status", 2);
					values.put("is_own", "4");
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, values);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				try {
					// Only the first message whose id matches is updated.
					for(int i = 0; i < messages.size(); i++) {
						if(messages.get(i).messageId.equals(messageId)) {
							messages.get(i).fileStatus = 2;
							messages.get(i).isOwn = "4";
							break;
						}
					}

					// adapter is null when no chat list is showing; in that case only the database
					// and the list change.
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	public static void uploadAndShareVideo(Uri uri, String title, String recipients, Uri thumbUri, String messageId, String chatType) {
		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO REQUEST");

		// Casting the millisecond clock to int keeps only its low 32 bits. The value serves only
		// as a per-upload notification id.
		int mNotificationId = (int)System.currentTimeMillis();

		notificationManager = (NotificationManager)Data.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = android.R.drawable.stat_sys_upload;
		CharSequence contentTitle = Data.currentActivity.getResources().getString(R.string.data_notification_title);
		CharSequence contentText = Data.currentActivity.getResources().getString(R.string.data_notification_send_video);

		notificationBuilder = new al.d_2(Data.currentActivity);
		notificationBuilder.a(contentTitle)
				.b(contentText)
				.a(icon)
				.a(false);

		File imageFile = new File(Utils2.getPathFromUri(uri));

		q params = new q();
		try {
			params.a("user", Data.connectionManager.getPhone());
			params.a("token", Data.connectionManager.getPassword());
			// The server file name is whole seconds plus ".mp4", for example 1234567890123 ms
			// gives "1234567890.mp4", so two uploads in the same second share a name.
			params.a("filename", (System.currentTimeMillis() / 1000)+ ".mp4");
			params.a("action", "share");
			params.a("file", imageFile.getAbsoluteFile());
			params.a("recipients", recipients);
		} catch (FileNotFoundException e) {

		}

		u httpClient = new u();
		httpClient.a(240000);

		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO PARAMS: " + params.toString());

		httpClient.a(AppConfig.apiBaseUrl + "FileUpload", params, new UploadCallback(thumbUri, uri, title, recipients, messageId, chatType, mNotificationId));
	}

	public static void uploadAndShareImage(final Uri uri, final String title, final String recipients, final String fileName) {
		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE REQUEST");

		final File imageFile = new File(Utils2.getPathFromUri(uri));
		Bitmap bitmap = null;

		try {
			FileInputStream fis = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			bitmap.recycle();
			out.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		q params = new q();
		try {
			params.a("user", Data.connectionManager.getPhone());
			params.a("token", Data.connectionManager.getPassword());
			// fileName doubles as the message id: the database rows and the in-memory message
			// below are looked up by it, without the ".jpeg" suffix.
			params.a("filename", fileName + ".jpeg");
			params.a("action", "share");
			params.a("file", imageFile.getAbsoluteFile());
			params.a("recipients", recipients);
		} catch (FileNotFoundException e) {

		}

		com.d.a.a.a_2 httpClient = new com.d.a.a.a_2();
		httpClient.a(240000);

		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE PARAMS: " + params.toString());

		httpClient.a(AppConfig.apiBaseUrl + "FileUpload", params, new com.d.a.a.i() {
			@Override
			public void a(int statusCode, Header[] headers, final JSONObject response) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE SUCCESS");
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE RESPONSE: " + response.toString());

				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					values.put("file_status", 3);
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(fileName, values);
					// The fileId from the response is stored so the message can refer to the
					// uploaded copy; a response without fileId skips the rest of this block.
					ChatDatabase.getInstance(Data.currentActivity).updateFileId(fileName, response.getString("fileId"));
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Any value of isGroupChat other than "true" sends as a one-to-one chat.
				String chatType = "chat";
				if(isGroupChat.equals("true")) {
					chatType = "muc";
				}

				try {
					// The share goes to the phone part of callerNumber2 as read when the response
					// arrives, not to the recipients argument.
					Data.connectionConfig.shareFile(Utils2.getPhonePart(callerNumber2), Utils2.getPhonePart(callerNumber2), response.getString("fileId"), "image/jpeg", "", "title", imageFile.length(), chatType, "image", fileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void a(int statusCode, Header[] headers, Throwable error, JSONObject content) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE FAILED");

				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					values.put("file_status", 2);
					values.put("is_own", "4");
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(fileName, values);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					for(int i = 0; i < messages.size(); i++) {
						if(messages.get(i).messageId.equals(fileName)) {
							messages.get(i).fileStatus = 2;
							messages.get(i).isOwn = "4";
							break;
						}
					}

					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


}
