/*
 * Runs the incoming-call screen and the call signalling behind it. onCreate copies the intent
 * extras into static fields, shows the caller or group avatar, plays the ringtone and arms a
 * 60-second timeout. The swipe listeners on the answer and decline buttons call placeCall, which
 * opens a websocket, reports the choice to the server and handles the server's numbered event
 * codes. On those events it updates whichever call screen is open and, on the first answer, calls
 * startCall to dial by GSM intent or VoIP. A slide-up chat frame shares static state (messages,
 * adapter, messageList, callerNumber2, isGroupChat) with the static send, display, load and upload
 * methods, so onCreate and initViews must run before any of them.
 */
package com.quatelin.call;

import adapters.MessageAdapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ContactInfo;
import data.Data;
import data.DeviceInfo;
import data.GroupMember;
import data.IdentityPrefs;
import data.SettingsPrefs;

import dialogs.ChooseMediaDialog;
import dialogs.CustomToast;

import dortevik.activities.AlbumSelectActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.SSLSocketFactory;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;

import org.apache.http.Header;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.xmpp.XmppClient;

import services.CallOverlayViewService;
import services.CallService;

import utils.AnalyticsApi;
import utils.Logger;
import utils.NetworkUtils;
import utils.TooltipWindow;
import utils.Utils2;
import utils.image.CircleTransform;
import utils.image.StackBlurTransformation;

import voip.VoipClient;

/**
 * Implements AnimationListener so the fade and slide animations loaded in initViews report back to
 * onAnimationStart and onAnimationEnd. Implements Observer so onResume can register it with
 * Data.getUiChangesObserver(), although update ignores every change. Most state is static so the
 * static socket, chat and upload methods can reach it without an instance. Those fields keep
 * whatever the last created screen put there, and outlive it.
 */
public class IncomingCallActivitym extends Activity implements Animation.AnimationListener, Observer {

	/**
	 * Static view references are filled by initViews for the screen created last. The touch
	 * listeners and onAnimationEnd use them to fade and hide the controls around the button being
	 * swiped.
	 */
	public static ImageView rightArrow = null;
	public static ImageView answerButton = null;
	public static ImageView declineButton = null;
	public static ImageView chatButton = null;
	/**
	 * Assigned only by uploadAndShareVideo, from Data.currentActivity, just before it builds the
	 * upload notification.
	 */
	public static NotificationManager notificationManager;
	/**
	 * Holds the NotificationCompat.Builder that uploadAndShareVideo fills with the upload title,
	 * text and upload icon. It is a notification builder, not a list adapter. No code here posts
	 * it; the builder and the notification id are left for UploadCallback.
	 */
	public static NotificationCompat.Builder listAdapter;
	/**
	 * Passed to Picasso as resize(sizeSmall, sizeLarge), so every blurred background is decoded at
	 * 125 wide by 175 high before StackBlurTransformation(65) runs. The circular avatar is decoded
	 * at 400 by 400.
	 */
	public static int sizeLarge = 175;
	public static int sizeSmall = 125;
	/**
	 * In-call icon view, hidden in onCreate for one-to-one calls and left visible for group calls.
	 */
	public static ImageView callIcon;
	/**
	 * String flag from the isConf extra. Code compares it with "true" and "false" rather than
	 * parsing it. sendMessage, onPause and onStart act only on those two exact values, and the
	 * chat-type choices treat anything other than "true" as a one-to-one chat.
	 */
	public static String isGroupChat;
	/**
	 * Copied from the message extra in onCreate; nothing else here writes it.
	 */
	public static String message;
	/**
	 * Caller number from the callerNumber extra. placeCall receives it on answer and decline, it
	 * names the avatar file <number>.jpeg, and it builds callerNumber2 for one-to-one chats.
	 */
	public static String callerNumber;
	/**
	 * Copied from the recipientNames extra in onCreate.
	 */
	public static String callSid;
	/**
	 * Starts as the callId extra. Code 100 from the server replaces it. placeCall puts it in the
	 * socket query, and onCloseInitiated puts it in the hangup message, so it always holds the
	 * latest server value.
	 */
	public static String callId;
	/**
	 * Copied from the from extra in onCreate.
	 */
	public static String from;
	/**
	 * The live screen instance, set in onCreate and cleared in onDestroy. Static code checks it
	 * for null before finishing the screen or reading its isCallAnswered and callExtras. A closed
	 * screen is therefore never finished twice or read after destruction.
	 */
	public static IncomingCallActivitym activity;
    /** unread chat messages counter */
	public static int unreadCount = 0;
	public static boolean isVisible = true;

	/**
	 * Name shown on the call screen. For group calls Data.callerName first receives the original
	 * caller, and callerName is then replaced by the groupName extra when present. The VoIP
	 * notification text "in call with" uses it.
	 */
	public static String callerName;
	/**
	 * Set to this in onCreate. The timeout runnable checks it for null before building the
	 * missed-call notification from its resources.
	 */
	private Context appContext;
	/**
	 * Copied from the recipientNumbers extra in onCreate.
	 */
	public static String phoneNumber;
	/**
	 * Jid of the chat shown with the call. For a group call it is the jid extra, and it keeps the
	 * previous call's value when that extra is missing. For a one-to-one call it is callerNumber +
	 * ":" + callerIdentity, e.g. "111" and "222" give "111:222". Utils2.getPhonePart is applied
	 * before it goes to the server.
	 */
	public static String callerNumber2 = "";
	public static String groupName;
	/**
	 * True exactly when isGroupChat is "true". It reaches placeCall as groupCall and picks the
	 * isConf extra, "true" or "false", for NonOverlayCallActivity.
	 */
	private boolean isConferenceCall = false;
	/**
	 * Identity the call was made to. It defaults to the user's own phone and is replaced by the
	 * identity extra when present. On answer it is copied to Data.callIdentity, which placeCall
	 * adds to the query only when it differs from the user's phone.
	 */
	public static String callerIdentity = "";
	/**
	 * Given to Utils2.deleteCallLog2 when the phone goes idle, then reset to an empty string.
	 */
	public static String activeCallNumber = "";
	/**
	 * Number startCall dials on the GSM path. It starts as the did extra and is overwritten by the
	 * did field of code 104. If code 110 arrives before any 104, the extra's value is dialed.
	 */
	public static String did = "";
	/**
	 * Set from code 104. The VoIP path dials "vp_" + callToken after registration.
	 */
	public static String callToken = "";
	/**
	 * "host:port" string from code 104. startCall splits it at the colon, so "host:5060" gives
	 * server "host" and port 5060.
	 */
	public static String switchServer = "";
	/**
	 * Copied from the voip flag of code 104. It chooses VoIP or GSM in startCall and picks the
	 * status text on the call screens. Data.isDirty receives the same value.
	 */
	public static boolean isVoipCall = false;
	/**
	 * Extras of the launching intent. startCall hands them to IncomingVoipCallActivity unchanged,
	 * and the timeout reads callerName from them for the missed-call text.
	 */
	private Bundle callExtras;
	/**
	 * Counts code 104 and 110 events on the current socket. startCall runs only while it is 0, so
	 * only the first of those events dials. onCreate, socket close, socket error and the
	 * phone-idle handler reset it to 0.
	 */
	public static int answerCount = 0;
	/**
	 * Kept so onDestroy can clear any pending callbacks on it.
	 */
	private Handler handler = new Handler();
	/**
	 * Read from the lockScreenAvailable extra. When true, releasing the answer button shows the
	 * in-call notification instead of opening a call screen. startCall then opens
	 * IncomingVoipCallActivity and allows dialing, and the idle handler may finish the screen.
	 */
	private boolean isCallAnswered = false;
	/**
	 * Typing-state latch. onTextChanged sends a composing message only while it is false, then
	 * sets it. afterTextChanged clears it again when it starts the pause thread.
	 */
	private boolean isRegistered = false;
	private ImageView backgroundImage = null;
	private TextView initialsLabel;
	private ImageView avatarImage;
	private TextView statusLabel;
	private TextView nameLabel;
	private TextView infoView;
	/**
	 * At most one pause-watch thread exists at a time. afterTextChanged starts one only when this
	 * is null, and the thread sets it back to null after sending paused. The send button also
	 * nulls it.
	 */
	private Thread pollThread = null;

	/**
	 * Static so stopRingtone can be called from the touch listeners, onResume, onDestroy and other
	 * classes without an instance.
	 */
	public static Ringtone ringtone = null;
	/**
	 * elapsedRealtime of the last text change. The pause thread keeps sleeping until 6000 ms have
	 * passed since this moment.
	 */
	private long lastTypingTime = 0;

	/**
	 * Counts CALL_STATE_IDLE reports on this screen. The first idle, seen with the value 0, never
	 * finishes the screen; later ones do if the call was answered.
	 */
	private int callStatus = 0;

	/**
	 * Static because sendMessage clears it without an instance. It stays null until initViews.
	 */
	public static EditText messageInput = null;
	/**
	 * loadMessages sets a new MessageAdapter on it after every load, and scrollToBottom selects
	 * its last row.
	 */
	public static ListView messageList;
	/**
	 * Replaced by a new MessageAdapter on each load. Upload failures call notifyDataSetChanged
	 * only when it is non-null, because a failure can arrive before the chat was ever opened.
	 */
	public static MessageAdapter adapter;
	public static RelativeLayout chatFrame = null;
	public static boolean receivedMessage = false;
	public static String sessionState = "";
	/**
	 * True after a one-to-one hold (code 114). Unhold (116) and call request (134) set it false.
	 * Codes 118 and 120 skip their one-to-one icon update while it is true.
	 */
	public static boolean isOnHold = false;
	/**
	 * While true, the next loadMessages also requests file counters for the loaded image and video
	 * messages and then clears it. Opening the chat sets it again, so each opening fetches
	 * counters once.
	 */
	public static boolean firstLoad = true;
	private ImageView sendButton = null;
	/**
	 * Shared message list. The display methods append to it, loadMessages replaces it with the
	 * stored rows, and upload callbacks change entries found by messageId.
	 */
	public static List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * Multiplier for the page size: loadMessages fetches holdState * 20 messages, so 20 at the
	 * value 1.
	 */
	public static int holdState = 1;
	/**
	 * Group members of the open chat, filled by refreshGroupMembers. MessageAdapter and
	 * Utils2.combineImages read them.
	 */
	public static List<GroupMember> participants = new ArrayList<>();
	/**
	 * The one call websocket. Each placeCall replaces it, and the socket handlers, the timeout and
	 * code 106, 124 and 128 close it through this field.
	 */
	public static WebSocketClient connection;

	/**
	 * Created once by getVoipObserver, so onPostResume adds and onPause removes the same object.
	 */
	private IVoIPObserver voipObserver = null;
	private String apiServer = null;

	public static String pendingText = "";
	public static String pendingTitle = "";

	/**
	 * Duplicate guard shared by displayVideoMessage and displayImageMessage. A message is skipped
	 * only when its timestamp equals lastTimestamp and its id equals lastContent. displayMessage
	 * also writes lastTimestamp.
	 */
	public static String lastTimestamp = "";
	public static String lastContent = "";
	public static int dialogCount = 0;

	/**
	 * Shows unreadCount on the chat button. initCounter2 sets its text, and the end of
	 * counterFadeInAnimation makes it visible.
	 */
	public static TextView badgeView;
	/**
	 * Shows the member list that refreshGroupMembers builds for group calls.
	 */
	public static TextView statusText;
	/**
	 * Directory under external storage that startCall searches for <name>.jpeg and then
	 * <name>_gen.jpeg avatars. IMAGE_EXTENSION and GENERATED_IMAGE below complete the file names.
	 */
	private static final String DATA_DIRECTORY = "/.QuatelinData";
	private static final String IMAGE_EXTENSION = ".jpeg";
	private static final String GENERATED_IMAGE = "_gen";
    private static final String TAG = "IncomingCallActivity";
    // monitors phone state changes
	private PhoneStateListener phoneStateListener;

    public static boolean				swipeEnabled				= true;
    /*
     * Chat Data
     */
    /** fade in animation */
    public static Animation animIn;
    /** fade out animation */
    public static Animation animOut;
    /** slide up animation */
    public static Animation			slideUpAnimation				= null;
    /** slide down animation for chat */
    public static Animation			slideDownAnimation				= null;
    /** fade in animation, shows the chat counter when done */
    public static Animation			counterFadeInAnimation				= null;
    /** the chat name */
    public static TextView				chatName				= null;
    /** the temp group chat name */
    public static TextView				chatTempName				= null;
    /** Arrow animation */
    public static ImageView			leftArrow				= null;
    /** camera button */
    private ImageView attachmentButton;
    public static int					messageCount				= 0;
    public static boolean				chatClosed				= true;
    /** group members string */
    public static String				membersTitle				= "";
    /** group members string */
    public static String				participantsText				= "";
    /** used to time out the call */
    private Handler						timeoutHandler				= new Handler();
    /** chat back button */
    private ImageView hangupButton;
    /** contact icon in the chat */
    private ImageView			chatProfileImage				= null;
    /** used to distinct between double observer event trigger */
    private String						lastCallId				= null;

	/**
	 * Milliseconds between passes of refreshRunnable.
	 */
	private final int refreshDelay = 1500;

	// Re-posts itself on refreshHandler every refreshDelay milliseconds
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Each pass only schedules the next pass refreshDelay later; no other work is done in
			// the loop.
			refreshHandler.postDelayed(this, refreshDelay);
		}
	};

	/**
	 * onPostResume posts refreshRunnable here and onPause removes it, so the loop runs only while
	 * the screen is resumed.
	 */
	private Handler refreshHandler = new Handler();

	/**
	 * Builds the listener that onCreate registers for LISTEN_CALL_STATE and onDestroy unregisters.
	 * Only the idle state does work; ringing and off-hook are logged. Any exception in the handler
	 * is swallowed, so one failing step skips the rest of that report.
	 */
	private void initPhoneStateListener() {
		phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {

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
						// An idle phone first closes any open NonOverlayCallActivity.
						if(NonOverlayCallActivity.instance != null) {
							NonOverlayCallActivity.instance.finish();
						}
						// Call cleanup runs only while Data.isDirty is false. Code 104 sets
						// isDirty to the voip flag, so during a VoIP call an idle GSM state
						// neither hangs up nor clears the call.
						if (!Data.isDirty) {
							if(Data.activeCall) {
								// The overlay hangup runs only when a call is still marked active.
								// Its failure is printed so the cleanup below still happens.
								try {
									CallOverlayViewService.hangupCall3();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// Deletes the call-log entry for activeCallNumber, then clears the
							// upload and call flags and answerCount, so the next call's first
							// answer event dials again.
							Utils2.deleteCallLog2(activeCallNumber);
							Data.isUploading = false;
							Data.activeCall = false;
							activeCallNumber = "";
							answerCount = 0;
						}
						// The first idle report (callStatus 0) is skipped. A later one cancels
						// every notification of the app and finishes the screen, but only for a
						// call that was answered.
						if (isCallAnswered && callStatus > 0) {
							((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
							IncomingCallActivitym.this.finish();
						}
						// Incremented after the check, so the check sees the number of earlier
						// idle reports.
						callStatus++;
						break;
					default:
						Logger.logDebug("IncomingCallActivity", "Unknown phone state=" + state);
				}
			} catch (Exception ignored) {}
		}
	};
	}

	/**
	 * Moves the answer button right by distance pixels along x and keeps its scale at 1.
	 * withoutAnimation gives a duration of 0, so the button follows the finger; otherwise it
	 * animates over 300 ms.
	 */
	private void moveAnswerButton(final float distance, boolean withoutAnimation) {
		int duration = withoutAnimation ? 0 : 300;

		getWindowManager().getDefaultDisplay().getWidth();

		ViewPropertyAnimator.animate(answerButton).translationX(distance).scaleX(1).scaleY(1).setDuration(duration)
				.start();	
	}
	
	/**
	 * Swipe-to-answer listener. DOWN records the start x and fades the other controls. MOVE drags
	 * the button only to the right. UP or CANCEL answers however far it moved. Returning true for
	 * these actions keeps the rest of the gesture coming to this listener.
	 */
	private View.OnTouchListener answerTouchListener = new View.OnTouchListener() {
		private float startX;
		
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                	// Raw screen x is used, so the offset stays correct while the button itself
                	// moves under the finger.
                	startX = event.getRawX();
                	if(android.os.Build.VERSION.SDK_INT < 23 || (android.os.Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(Data.appContext))) {
						// The decline button fades only when overlays can be drawn; the caller
						// left and right arrows always fade.
						declineButton.startAnimation(animOut);
					}
        			leftArrow.startAnimation(animOut);
					rightArrow.startAnimation(animOut);
                    handled = true;
                	break;


				case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
					// The ringtone stops on any release, even when the overlay check below fails
					// and the answer waits for the settings screen.
					stopRingtone();
					// Below API 23 nothing is checked. From API 23, checkOverlayPermission with
					// request code 8 may show the permission dialog and return false. In that case
					// nothing is answered here, and onActivityResult case 8 answers once the
					// settings screen returns.
					if(android.os.Build.VERSION.SDK_INT < 23 || (android.os.Build.VERSION.SDK_INT >= 23 && checkOverlayPermission(IncomingCallActivitym.this, 8))) {
						answerButton.setVisibility(View.INVISIBLE);

						// Data.lastCountry and Data.callIdentity are set before routing because the
						// intent extras below read them back, not the local fields.
						Data.lastCountry = callerNumber2;
						Data.isSyncDone = true;
						// Reports the answer to Analytics with the user's phone as the label.
						Tracker tracker = Data.getInstance().getTracker();
						tracker.send((new HitBuilders.EventBuilder()).setCategory("Android").setAction("Call answer").setLabel(Data.connectionManager.getPhone()).build());
						// Data.voipHelper carries the caller to the call screens as a ContactInfo
						// with id 0.
						Data.voipHelper = new ContactInfo(0, callerName, "", "", callerNumber, null);
						Data.callIdentity = callerIdentity;
						// An unanswered call is routed to a call screen, while an already answered
						// one (lockScreenAvailable extra) only gets the in-call notification.
						// placeCall runs in both cases.
						if(!isCallAnswered) {
							// NonOverlayCallActivity is used only on API 23 and above when
							// overlays are refused and the stored overlay preference is off. The
							// two branches differ only in the isConf extra and, for groups, the
							// jid extra.
							if(Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(Data.appContext) && !Data.settingsPrefs.isOverlayPermission(IncomingCallActivitym.this) && !isConferenceCall) {
								Intent intent = new Intent(IncomingCallActivitym.this, NonOverlayCallActivity.class);
								// REORDER_TO_FRONT brings an existing NonOverlayCallActivity
								// forward instead of stacking a new one on top.
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("callerNumber", Utils2.getPhonePart(Data.lastCountry));
								intent.putExtra("callerName", Data.callerName);
								intent.putExtra("isConf", "false");
								intent.putExtra("identity", Data.callIdentity);
								startActivity(intent);
								overridePendingTransition(R.anim.activity_fade_in,
										R.anim.activity_fade_out);
							} else if(Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(Data.appContext) && !Data.settingsPrefs.isOverlayPermission(IncomingCallActivitym.this) && isConferenceCall) {
								Intent intent = new Intent(IncomingCallActivitym.this, NonOverlayCallActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra("callerNumber", Utils2.getPhonePart(Data.lastCountry));
								intent.putExtra("callerName", Data.callerName);
								intent.putExtra("isConf", "true");
								intent.putExtra("identity", Data.callIdentity);
								// Group calls also pass the group jid, reduced to its phone part.
								intent.putExtra("jid", Utils2.getPhonePart(callerNumber2));
								startActivity(intent);
								overridePendingTransition(R.anim.activity_fade_in,
										R.anim.activity_fade_out);
							} else {
								// In every other case the floating overlay service shows the call.
								Intent intent2 = new Intent(IncomingCallActivitym.this, CallOverlayViewService.class);
								startService(intent2);
							}
						} else {
							try {
								// Throws when the avatar drawable is not a BitmapDrawable. The
								// catch only logs, so no in-call notification is shown then, but
								// placeCall still runs.
								Bitmap bitmap = ((BitmapDrawable)avatarImage.getDrawable()).getBitmap();
								bitmap = Utils2.addShortcutCallIcon(bitmap);
								Utils2.sendInCallNotification2(Data.appContext, "In call with " + nameLabel.getText().toString(), "Acme call", bitmap);
							} catch (Exception ex) {
								Logger.logWarning("IncomingCallActivity", "Exception: " + ex);
							}
						}
						// Sends answer=true over a new socket. connect() returns without waiting
						// for the handshake, so the UI thread is not blocked.
						placeCall(callerNumber, true, isConferenceCall);
					}
					handled = true;
					break;

                case MotionEvent.ACTION_MOVE: {
                	// distance is still the raw x position here. Only positions right of the start
                	// move the button, by their offset from startX.
                	float distance = event.getRawX();
					if(distance > startX) {
						moveAnswerButton(distance - startX, true);
					}
					handled = true;
                	break;
                }
            }

            // Actions other than DOWN, MOVE, UP and CANCEL return false.
            return handled;			
		}
	};
	
	/**
	 * Swipe-to-decline counterpart of the answer listener. MOVE drags the decline button only to
	 * the left, and UP or CANCEL declines no matter how far it moved.
	 */
	private View.OnTouchListener declineTouchListener = new View.OnTouchListener() {
		private float startX;
		
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                	startX = event.getRawX();
        			// The answer button and both arrows fade; onAnimationEnd then hides the
        			// remaining side controls.
        			answerButton.startAnimation(animOut);
					rightArrow.startAnimation(animOut);
        			leftArrow.startAnimation(animOut);
                    handled = true;
                	break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
	    			// The decline button disappears at once, so the screen looks closed before
	    			// finish() completes.
	    			declineButton.setVisibility(View.INVISIBLE);
	                stopRingtone();
	                Tracker tracker = Data.getInstance().getTracker();
	                tracker.send((new HitBuilders.EventBuilder()).setCategory("Android").setAction("Call decline").setLabel(Data.connectionManager.getPhone()).build());
					// placeCall with answer=false runs on its own thread, and finish() follows
					// without waiting for it. The socket therefore lives on after this screen is
					// gone.
					new Thread(new Runnable() {
						public void run() {
							placeCall(callerNumber, false, isConferenceCall);
		                }
					}).start();

					// Clearing activeCall and isPaused makes onResume and the idle handler treat
					// the call as over. isSyncDone stops the timeout from sending a missed-call
					// notification.
					Data.activeCall = false;
					Data.isPaused = false;
					Data.isSyncDone = true;
					finish();
					handled = true;
                    break;

                case MotionEvent.ACTION_MOVE: {
                	float distance = event.getRawX();
					// distance - startX is negative here, so animateImageScale moves the button to
					// the left.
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

	/**
	 * Re-encodes the thumbnail file in place as JPEG at quality 100, then posts it with action
	 * thumbnail to FileUpload on the calling thread through SyncHttpClient. On success the video
	 * is shared through connectionConfig.shareFile and the message gets file_status 3. On failure
	 * the message gets file_status 2 and is_own "4" in the database, and fileStatus 2 and status
	 * "4" in messages.
	 */
	public static void uploadVideoThumbnail(Uri thumb, Uri uri, final String title, String recipients, final String fileName, final String messageId, final String chatType) {
		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO THUMB REQUEST");

		// The path comes from the thumbnail URI. If the file cannot be read, bitmap stays null and
		// the file is uploaded unchanged.
		final File imageFile2 = new File(Utils2.getPathFromUri(thumb));
		Bitmap bitmap = null;

		try {
			FileInputStream fis = new FileInputStream(imageFile2);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// The file is rewritten only when it was decoded, so an unreadable file is never
			// truncated to nothing.
			if (bitmap != null) {
				FileOutputStream out = new FileOutputStream(imageFile2);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				bitmap.recycle();
				out.close();
			}
		} catch(Exception ex) {
			Logger.logInfo("IncomingCallActivity", "Exception: " + ex);
		}

		RequestParams params2 = new RequestParams();
		// A FileNotFoundException from the file part is swallowed. Because put("file") comes
		// before put("recipients"), the request then goes out with user, token, filename and
		// action only.
		try {
			params2.put("user", Data.connectionManager.getPhone());
			params2.put("token", Data.connectionManager.getPassword());
			params2.put("filename", fileName);
			params2.put("action", "thumbnail");
			params2.put("file", imageFile2.getAbsoluteFile());
			params2.put("recipients", recipients);
		} catch (FileNotFoundException e) {

		}

		SyncHttpClient httpClient2 = new SyncHttpClient();
		// 240000 ms, four minutes, is given to the client's connect and response timeouts.
		httpClient2.setTimeout(240000);

		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO THUMB PARAMS: filename=" + fileName + " recipients=" + recipients);

		httpClient2.post(AppConfig.apiBaseUrl + "FileUpload", params2, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO THUMB SUCCESS");
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO THUMB RESPONSE: " + response.toString());

				try {
					// title is a jid. Its phone part is both the first and second shareFile
					// argument, and the mime type is fixed to video/mp4.
					Logger.logInfo("IncomingCallActivity", "shareFile status: " + Data.connectionConfig.shareFile(Utils2.getPhonePart(title), Utils2.getPhonePart(title), fileName, "video/mp4", "", "title", imageFile2.length(), chatType, "video", messageId));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// The database is opened and closed around each update rather than kept open.
				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					values.put("file_status", 3);
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, values);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject content) {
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
					// Only the first message with this id is marked failed, after which the
					// adapter redraws the list.
					for(int i = 0; i < messages.size(); i++) {
						if(messages.get(i).messageId.equals(messageId)) {
							messages.get(i).fileStatus = 2;
							messages.get(i).status = "4";
							break;
						}
					}

					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	/**
	 * Uploads the video with action share to FileUpload on the calling thread, which is why
	 * onActivityResult calls it from a worker thread. The upload filename is the current Unix time
	 * in seconds plus .mp4, e.g. 1700000000.mp4. UploadCallback receives the thumbnail, video,
	 * jid, recipients, message id, chat type and notification id for the follow-up steps.
	 */
	public static void uploadAndShareVideo(Uri uri, String title, String recipients, Uri thumbUri, String messageId, String chatType) {
		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO REQUEST");

		// The notification id is the current time in milliseconds cast to int.
		int mNotificationId = (int)System.currentTimeMillis();

		// Stored in the static field; this method itself never calls notify.
		notificationManager = (NotificationManager)Data.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = android.R.drawable.stat_sys_upload;
		CharSequence contentTitle = Data.currentActivity.getResources().getString(R.string.data_notification_title);
		CharSequence contentText = Data.currentActivity.getResources().getString(R.string.data_notification_send_video);

		listAdapter = new NotificationCompat.Builder(Data.currentActivity);
		listAdapter.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(icon)
				.setAutoCancel(false);

		// The video file path comes from its URI, the same way as for the thumbnail.
		File imageFile = new File(Utils2.getPathFromUri(uri));

		RequestParams params = new RequestParams();
		// As in uploadVideoThumbnail, a missing file drops the file and recipients parameters
		// without an error.
		try {
			params.put("user", Data.connectionManager.getPhone());
			params.put("token", Data.connectionManager.getPassword());
			params.put("filename", (System.currentTimeMillis() / 1000)+ ".mp4");
			params.put("action", "share");
			params.put("file", imageFile.getAbsoluteFile());
			params.put("recipients", recipients);
		} catch (FileNotFoundException e) {

		}

		SyncHttpClient httpClient = new SyncHttpClient();
		httpClient.setTimeout(240000);

		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE VIDEO PARAMS: recipients=" + recipients);

		// The handler gets every value the follow-up steps need, since this method returns nothing
		// to its caller.
		httpClient.post(AppConfig.apiBaseUrl + "FileUpload", params, new UploadCallback(thumbUri, uri, title, recipients, messageId, chatType, mNotificationId));
	}

	/**
	 * Asynchronous image upload keyed by fileName. The uploaded name is fileName + ".jpeg", and
	 * fileName is also the message id for the database updates and the shareFile call. The
	 * handlers run later, so onActivityResult returns before the upload ends.
	 */
	public static void uploadAndShareImage(final Uri uri, final String title, final String recipients, final String fileName) {
		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE REQUEST");

		// The image file is re-encoded in place as JPEG at quality 100 before upload, as in the
		// other upload methods.
		final File imageFile = new File(Utils2.getPathFromUri(uri));
		Bitmap bitmap = null;

		try {
			FileInputStream fis = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (bitmap != null) {
				FileOutputStream out = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				bitmap.recycle();
				out.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		RequestParams params = new RequestParams();
		// A missing file drops the file and recipients parameters, and the request is still sent.
		try {
			params.put("user", Data.connectionManager.getPhone());
			params.put("token", Data.connectionManager.getPassword());
			params.put("filename", fileName + ".jpeg");
			params.put("action", "share");
			params.put("file", imageFile.getAbsoluteFile());
			params.put("recipients", recipients);
		} catch (FileNotFoundException e) {

		}

		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(240000);

		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE PARAMS: filename=" + fileName + ".jpeg recipients=" + recipients);

		httpClient.post(AppConfig.apiBaseUrl + "FileUpload", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE SUCCESS");
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE RESPONSE: " + response.toString());

				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					values.put("file_status", 3);
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(fileName, values);
					// The server's fileId is stored with the message, so requestFileCounters can
					// later match counters to it.
					ChatDatabase.getInstance(Data.currentActivity).updateFileId(fileName, response.getString("fileId"));
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The chat type follows the static isGroupChat when the response arrives, not when
				// the upload started.
				String chatType = "chat";
				if(isGroupChat.equals("true")) {
					chatType = "muc";
				}

				try {
					// Shares to the phone part of the open chat's callerNumber2 with the returned
					// fileId, image/jpeg and the re-encoded file's size.
					Data.connectionConfig.shareFile(Utils2.getPhonePart(callerNumber2), Utils2.getPhonePart(callerNumber2), response.getString("fileId"), "image/jpeg", "", "title", imageFile.length(), chatType, "image", fileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject content) {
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
					// Only the first message whose id equals fileName is marked failed.
					for(int i = 0; i < messages.size(); i++) {
						if(messages.get(i).messageId.equals(fileName)) {
							messages.get(i).fileStatus = 2;
							messages.get(i).status = "4";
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



	/**
	 * Reads the unread count for chatId on a worker thread into the static unreadCount. If it is
	 * above 0, badgeView gets the number on the UI thread and counterFadeInAnimation is attached
	 * to it. The badge becomes visible when that animation ends.
	 */
	static public void initCounter2(String chatId)
	{
		Logger.logInfo("IncomingCallActivity", "initCounter()");
		new Thread(new Runnable()
		{
			public void run()
			{
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				// The count is read with the database opened and closed around the single query.
				unreadCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(chatId);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				Logger.logInfo("IncomingCallActivity", "unread messages counter: " + unreadCount);

				// A count of 0 leaves the badge as it was.
				if(unreadCount>0)
				{
					Data.currentActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							badgeView.setText(""+unreadCount);
							badgeView.setAnimation(counterFadeInAnimation);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Re-registers the SIP account on server and port with settings from the default
	 * SharedPreferences. Missing values fall back to the user's phone for the auth and display
	 * names, "password", UDP transport and no DNS SRV lookup. startCall calls it on its worker
	 * thread right before it waits for registration.
	 */
	static public void reRegisterVoip2(String server, int port)
	{
		Logger.logInfo("IncomingCallActivity", "reRegisterVoip(" + server + "," + port + ")");

		// These preference keys are the only source of the SIP credentials in this method.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Data.currentActivity);
		String authName = sharedPref.getString("sip_auth_username", Data.connectionManager.getPhone());
		String password = sharedPref.getString("sip_auth_password", "password");
		String displayName = sharedPref.getString("sip_display_name", Data.connectionManager.getPhone());
		String transportType = sharedPref.getString("sip_transport_type", "TRANSPORT_TYPE_UDP");
		boolean useDnsSrv = sharedPref.getBoolean("use_dns_srv", false);

		// Auto restart is enabled before the account is set; the wake-up time and log level are
		// passed to VoipClient as they are.
		VoipClient.getInstance().getClient().setAutoRestart(true);
		VoipClient.getInstance().setAccount2(server, authName, password, displayName, useDnsSrv, port, transportType);
		VoipClient.getInstance().setWakeupTime2(1440000);
		VoipClient.getInstance().getClient().setLogLevel(6);
	}

	/**
	 * Stores the new avatar path as member_uri for the group rows of this phone and as contact_uri
	 * for the contact, on a worker thread. It then drops Picasso's cached copy of the avatar file
	 * so the next load reads the new image.
	 */
	private void updateContactUri(final String phone, final String uri)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("member_uri", uri);
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ChatDatabase.getInstance(Data.currentActivity).updateAffiliate(phone, values);

					ContentValues values2 = new ContentValues();
					values2.put("contact_uri", uri);
					ChatDatabase.getInstance(Data.currentActivity).updateContact(phone, values2);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

					try
					{
						// drop the cached avatar so the new one gets loaded
						File file = new File("/storage/emulated/0/.TalklyData/"+phone+".jpeg");
						// Picasso's invalidate removes the cached image for this file.
						Picasso.with(Data.currentActivity).invalidate(file);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Clears the input, then sends the text over XMPP as a chat or group message with a new short
	 * id. A send result of -1 triggers a reconnect. The message is displayed locally in both
	 * cases. If isGroupChat is neither "true" nor "false", the input is cleared and nothing is
	 * sent or shown.
	 */
	static public void sendMessage(String messageBody, String recipient, String contactNumber)
	{
		Logger.logInfo("IncomingCallActivity", "send message to "+recipient);
		messageInput.setText("");
		// Unix seconds as a string, e.g. "1700000000", used as the message timestamp.
		String timestamp =  "" + (System.currentTimeMillis() / 1000L);
		int id = -1;
		String imId = utils.Utils2.generateShortId();

		// Sending and displaying both use the imId generated above, so the local row and the sent
		// message share one id.
		if (isGroupChat.equals("false"))
		{
			try
			{
				Logger.logInfo("IncomingCallActivity", "send chat message");
				// One-to-one recipients get the chat domain appended, while group sends pass
				// recipient as it is.
				id = Data.connectionConfig.sendChatMessage(recipient + "@chat.talkly.example", messageBody, imId);
				// -1 means the send failed; the connection is reconnected, but the message is not
				// resent.
				if (id == -1) Data.connectionConfig.reconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The send result is shown as the message status. It is -1 on failure, or when an
			// exception skipped the assignment.
			IncomingCallActivitym.displayMessage(messageBody, contactNumber, ""+id, imId, timestamp);
		}
		else if (isGroupChat.equals("true"))
		{
			try
			{
				Logger.logInfo("IncomingCallActivity", "send muc message");
				id = Data.connectionConfig.sendGroupMessage2(recipient, messageBody, imId);
				if (id == -1) Data.connectionConfig.reconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			IncomingCallActivitym.displayMessage(messageBody, contactNumber, ""+id, imId, timestamp);
		}
	}

	/**
	 * Stores an outgoing text message as the chat's latest subject, updates the matching
	 * MainActivity.chatList entry and the chats screen, and appends the message to messages.
	 * loadMessages then reloads the list from the database, which already holds the new row.
	 * Unlike the image and video variants there is no duplicate check.
	 */
	static public void displayMessage(String content, String from, String status, String imId, String timestamp)
	{
		Logger.logInfo("IncomingCallActivity", "displayMessage "+content);
		// The database stays open from here to the close below, across the subject update, the
		// insert and the chat-list change.
		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		lastTimestamp = timestamp;
		String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
		// A sender without a saved contact name is shown by number.
		if (contactName.equals("")) contactName = from;
		ChatMessage msg = new ChatMessage(imId, callerNumber2, from, contactName, content, timestamp, "true", status, "false", "false", 0, "", null, 0);

		// keep only the text after the notification prefix for the chat subject
		if (content.contains("Talkly chat message from")) { String[] lines = content.split(":"); if (lines.length>1) content = lines[1]; }

		// Because only the second part of the split is kept, "... from x: see 10:30" becomes " see
		// 10", with its leading space.
		ContentValues row = new ContentValues();
		row.put("subject", content);
		row.put("timestamp", timestamp);
		// The chat row is found by callerNumber2, so the chat open on this screen is updated
		// whoever from is.
		ChatDatabase.getInstance(Data.currentActivity).updateChat(callerNumber2, row);
		ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);
		// The in-memory chat list is changed too, so the chats screen shows the new subject
		// without a database reload. Exceptions such as a null list are only printed.
		try { for (int i=0; i<MainActivity.chatList.size(); i++) if (MainActivity.chatList.get(i).jid.equals(callerNumber2)) { MainActivity.chatList.get(i).subject = content; break; } } catch (Exception e) { e.printStackTrace(); }
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
		// Appended before loadMessages, which replaces the list with the stored rows on its own
		// thread.
		messages.add(msg);
		// A failed reload or chats refresh is printed and does not stop the other.
		try { loadMessages(); } catch (Exception e) { e.printStackTrace(); }
		try { ChatsFragment.updateChats2(); } catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Stores a video message (type 2) with its thumbnail and sets the chat subject to a
	 * one-character icon plus " video". The message is shown in the overlay service while it runs,
	 * or on this screen otherwise. A non-empty tag is a file id whose counter is fetched at once.
	 */
	static public void displayVideoMessage(String fileKey, String filePath, final String from, String thumbnail, String tag, String status, String imId, int fileSize, String timestamp)
	{
		// skip a message that was already displayed
		if(!timestamp.equals(lastTimestamp) || !imId.equals(lastContent))
		{
			// Storing both values makes a repeat with the same id but a new timestamp still count
			// as new.
			lastTimestamp = timestamp;
			lastContent = imId;
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
			if (contactName.equals("")) contactName = from;
			ChatMessage msg = new ChatMessage(imId, callerNumber2, from, contactName, fileKey, timestamp, "true", status, "false", "false", 2, filePath, thumbnail, tag, 0);
			// fileSize is stored as text on the message.
			msg.fileSize = "" + fileSize;
			ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);

			ContentValues row = new ContentValues();
			// AppConfig.notificationIdB is a code point turned into a one-character string in
			// front of the word.
			String content = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
			row.put("subject", content);
			row.put("timestamp", timestamp);
			ChatDatabase.getInstance(Data.currentActivity).updateChat(callerNumber2, row);
			try { for (int i=0; i<MainActivity.chatList.size(); i++) if (MainActivity.chatList.get(i).jid.equals(callerNumber2)) { MainActivity.chatList.get(i).subject = content; break; } } catch (Exception e) { e.printStackTrace(); }
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			messages.add(msg);

			// While the overlay service runs, its own message list gets the message as well and
			// reloads instead of this screen.
			if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) CallOverlayViewService.messages.add(msg);

			if(tag!=null && !tag.equals(""))
			{
				// requestFileCounters fetches the counter for this tag and scrolls when it
				// arrives.
				requestFileCounters(tag, true);
			}

			// Only one list reloads: the overlay's when its service runs, this screen's otherwise.
			try { if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) CallOverlayViewService.loadMessages(); else loadMessages(); } catch (Exception e) { e.printStackTrace(); }

			// runOnUiThread runs at once on the UI thread and is queued from any other thread, so
			// the scroll always happens on the UI thread.
			Data.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try { scrollToBottom(); } catch (Exception e) { e.printStackTrace(); }
				}
			});

			// The chats screen is refreshed last; a failure there is only printed.
			try { ChatsFragment.updateChats2(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Image (type 1) counterpart of displayVideoMessage, without a thumbnail. It uses the same
	 * duplicate check, the subject update with a one-character icon plus " image", and the same
	 * display routing between the overlay service and this screen.
	 */
	static public void displayImageMessage(String fileKey, String filePath, final String from, String tag, String status, String imId, int fileSize, String timestamp)
	{
		// skip a message that was already displayed
		if(!timestamp.equals(lastTimestamp) || !imId.equals(lastContent))
		{
			// Here the database opens before the duplicate markers are updated; the order does not
			// affect the result.
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);
			if (contactName.equals("")) contactName = from;
			lastTimestamp = timestamp;
			lastContent = imId;
			ChatMessage msg = new ChatMessage(imId, callerNumber2, from, contactName, fileKey, timestamp, "true", status, "false", "false", 1, filePath, tag, 0);
			msg.fileSize = "" + fileSize;
			ChatDatabase.getInstance(Data.currentActivity).addMessage(msg);

			ContentValues row = new ContentValues();
			// AppConfig.notificationIdA is turned into a one-character string in the same way as
			// notificationIdB.
			String content = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
			row.put("subject", content);
			row.put("timestamp", timestamp);
			ChatDatabase.getInstance(Data.currentActivity).updateChat(callerNumber2, row);
			try { for (int i=0; i<MainActivity.chatList.size(); i++) if (MainActivity.chatList.get(i).jid.equals(callerNumber2)) { MainActivity.chatList.get(i).subject = content; break; } } catch (Exception e) { e.printStackTrace(); }
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			messages.add(msg);

			// The overlay service's list gets the image too while the service runs.
			if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) CallOverlayViewService.messages.add(msg);

			if(tag!=null && !tag.equals(""))
			{
				requestFileCounters(tag, true);
			}

			try { if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) CallOverlayViewService.loadMessages(); else loadMessages(); } catch (Exception e) { e.printStackTrace(); }

			Data.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try { scrollToBottom(); } catch (Exception e) { e.printStackTrace(); }
				}
			});

			try { ChatsFragment.updateChats2(); } catch (Exception e) { e.printStackTrace(); }

		}
	}

	/**
	 * Sends a GET to FileCounters for a comma-separated list of file ids through the Volley queue.
	 * Every key other than "result" in the response is a file id whose object holds a "total".
	 * Each total is written to the database and to the messages with that fileId, the adapter
	 * redraws and, if scroll is set, the list moves to the end.
	 */
	static public void requestFileCounters(String tags, final boolean scroll)
	{
		Logger.logInfo("IncomingCallActivity" , "FILE COUNTER REQUEST");
		// Each value is URL-encoded, so commas between file ids go out as %2C.
		String params = "user="+Uri.encode(Data.getInstance().connectionManager.getPhone())+"&token="+Uri.encode(Data.getInstance().connectionManager.getPassword())+"&os=android&files="+Uri.encode(tags);
		// The logged copy replaces the token value, up to the next &, with ***.
		String loggedParams = params.replaceAll("token=[^&]*", "token=***");
		Logger.logInfo("IncomingCallActivity" , "FILE COUNTER PARAMS: "+loggedParams);
		Logger.logInfo("IncomingCallActivity" , "FILE COUNTER URL: "+AppConfig.apiBaseUrl+"FileCounters?"+loggedParams);

		// The request URL carries the same unmasked parameters that the log shows masked.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, AppConfig.apiBaseUrl + "FileCounters?" + params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Logger.logErrorMessage("IncomingCallActivity", "FILE COUNTER RESPONSE: " + response.toString());
				try
				{
					JSONObject jsonResponse = new JSONObject(response);
					// names() returns null for an empty object, and the resulting exception is
					// caught below and only logged.
					JSONArray names = jsonResponse.names();

					for(int i=0; i<names.length(); i++)
					{
						String name = names.getString(i);
						// "result" is the status field, not a file id, so it is skipped.
						if(!name.equals("result"))
						{
							JSONObject counter = jsonResponse.getJSONObject(name);
							Logger.logInfo("IncomingCallActivity", name+" "+counter.getString("total"));
							try
							{
								ChatDatabase.getInstance(Data.currentActivity).openDatabase();
								ChatDatabase.getInstance(Data.currentActivity).updateFileCounter(name, counter.getInt("total"));
								ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								// Only messages whose fileId equals the key receive the total;
								// messages without a fileId are skipped.
								for (int f = 0; f < messages.size(); f++) if (messages.get(f).fileId != null && messages.get(f).fileId.equals(name)) messages.get(f).fileCounter = counter.getInt("total");
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					// Volley delivers this response on the main thread, so the adapter can be
					// notified directly. A null adapter ends in the outer catch.
					adapter.notifyDataSetChanged();
					if(scroll)
					{
						try { scrollToBottom(); } catch (Exception e) { e.printStackTrace(); }
					}
				}
				catch(Exception e)
				{
					Logger.logWarning("IncomingCallActivity", "FILE COUNTER RESPONSE: " + e);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Logger.logWarning("IncomingCallActivity", "FILE COUNTER RESPONSE: " + error.getMessage());
			}});
		// long timeout, no retries
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 1f));
		// Queued on the shared request queue kept by Data.
		Data.getInstance().addToRequestQueue(stringRequest);
	}

	// Opens the call websocket and reacts to the call events sent by the server. Static, as
	// MainActivity places calls through it too: UI work and the database go through
	// Data.currentActivity, and only an open incoming-call screen (activity) is finished.
	public static void placeCall(String number, boolean answer, boolean groupCall) {
		Logger.logInfo("IncomingCallActivity", "call() number: " + number + " answerFlag: " + answer + " groupCallFlag: " + groupCall);
		Logger.logInfo("IncomingCallActivity", "call identity: " + IdentityPrefs.getIdentity());
		// The user's own identity is removed from the number list, the double comma it leaves is
		// collapsed, and a single leading or trailing comma is trimmed. With identity 222,
		// "111,222,333" becomes "111,,333" and then "111,333", and "222,111" becomes ",111" and
		// then "111".
		String cleanedNumber = number.replace(IdentityPrefs.getIdentity(), "").replace(",,", ",");
		// A result of one character is left as it is, so a lone "," stays.
		if (cleanedNumber.length() > 1) {
			if (cleanedNumber.substring(cleanedNumber.length() - 1, cleanedNumber.length()).equals(",")) {
				cleanedNumber = cleanedNumber.substring(0, cleanedNumber.length() - 1);
			}
			if (cleanedNumber.startsWith(",")) {
				cleanedNumber = cleanedNumber.substring(1, cleanedNumber.length());
			}
		}
		// For one-to-one calls a leading 549 is turned into 54, e.g. "5491122334455" becomes
		// "541122334455". Group numbers keep their form.
		if (!groupCall && cleanedNumber.startsWith("549")) {
			cleanedNumber = cleanedNumber.replaceFirst("^549", "54");
		}
		// The stored VoIP setting is only a fallback for the choice below.
		boolean voipEnabled = SettingsPrefs.isVoipEnabled(MainActivity.activity);
		// Operator precedence reads this as (available && fast) ? true : voipEnabled. On a fast
		// connection VoIP is always requested; otherwise the setting decides.
		boolean useVoip = NetworkUtils.isNetworkAvailable(MainActivity.activity) && NetworkUtils.isFastConnection(MainActivity.activity) ? true : voipEnabled;
		URI uri;
		try {
			Data.getInstance();
			String token = IdentityPrefs.getPassword();
			Data.getInstance();
			// Values are concatenated without URL encoding. A character that is not allowed in a
			// URI query makes new URI throw, and placeCall() then returns without a socket.
			String query = "token=" + token + "&user=" + IdentityPrefs.getPhone() + "&wifi=" + NetworkUtils.isWifi() + "&voip=" + useVoip + "&answer=" + answer + "&number=" + cleanedNumber
					+ "&callId=" + callId + "&apiServer=" + Data.apiServer + "&os=android" + NetworkUtils.getOsInfo(MainActivity.activity);
			// Group calls add the jid held in Data.lastCountry, which the answer path set to
			// callerNumber2.
			if (groupCall) query = query + "&jid=" + Data.lastCountry;
			// &identity is added only when a call identity is set and differs from the user's own
			// phone.
			if (!Data.callIdentity.equals("")) {
				String selectedIdentity = Data.callIdentity;
				if (!selectedIdentity.equals(IdentityPrefs.getPhone())) {
					query = query + "&identity=" + Data.callIdentity;
				}
			}
			// The log shows the full URI with the token value replaced by ***.
			Logger.logInfo("IncomingCallActivity", "URI: " + AppConfig.websocketUrl + "CallAnswer?" + query.replace("token=" + token, "token=***"));
			uri = new URI(AppConfig.websocketUrl + "CallAnswer?" + query);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}
		Map<String, String> headers = new HashMap<>();
		// The User-Agent carries the SDK level, the device maker and model, and a fixed app
		// version string.
		headers.put("User-Agent", "Android:" + DeviceInfo.getSdkVersion() + ";Device:" + DeviceInfo.getManufacturer() + " " + DeviceInfo.getModel() + ";App version:1.5.0.0;");
		// Draft_6455 selects RFC 6455 framing, the headers go with the handshake, and 120000 is
		// the connect timeout in milliseconds.
		connection = new WebSocketClient(uri, new Draft_6455(), headers, 120000) {
			@Override
			public void onCloseInitiated(int code, String reason) {
				// super.onCloseInitiated runs first. Then a hangup message (code 102) with the current callId and
				// the user number goes out on the same connection. callId is written without
				// quotes, so it must already be a valid JSON value, such as a plain number.
				super.onCloseInitiated(code, reason);
				Logger.logInfo("Websocket", "onCloseInitiated");
				WebSocketClient socket = IncomingCallActivitym.connection;
				String currentCallId = IncomingCallActivitym.callId;
				socket.send("{\"description\":\"hangup\",\"code\":102,\"callId\":" + currentCallId + ",\"number\":\"" + IdentityPrefs.getPhone() + "\"}");
			}

			// onClose and onError both clear socketConnected and answerCount, so a later 104 or
			// 110 on a new socket dials again.
			@Override
			public void onClose(int code, String reason, boolean remote) {
				Logger.logInfo("Websocket", "onClose " + reason);
				Data.socketConnected = false;
				IncomingCallActivitym.answerCount = 0;
			}

			@Override
			public void onError(Exception e) {
				Logger.logInfo("Websocket", "onError " + e.getMessage());
				e.printStackTrace();
				Data.socketConnected = false;
				IncomingCallActivitym.answerCount = 0;
			}

			// Handles one JSON event per message and branches on its integer code. groupCall is
			// captured from the placeCall arguments. Most branches update the first call screen
			// found, usually checking IncomingVoipCallActivity, then NonOverlayCallActivity, then
			// the overlay service. A message without a code throws JSONException, which the outer
			// catch handles like code 128.
			@Override
			public void onMessage(String message) {
				// Marks that the server has sent at least one message on this socket.
				IncomingCallActivitym.receivedMessage = true;
				Logger.logInfo("Websocket onMessage", message);
				try {
					JSONObject object = new JSONObject(message);
					// An error result that does not mention busy hangs up the overlay call on the
					// UI thread, and the code checks below still run.
					if (object.has("result") && object.getString("result").equals("Error")) {
						try {
							// The test looks for "busy" anywhere in the message text, not in a
							// single field.
							if (!object.toString().contains("busy")) {
								MainActivity.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CallOverlayViewService.hangupCall3();
									}
								});
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					// Code 100: the server created the call; it assigns the callId used in the
					// hangup message and the database.
					if (object.getInt("code") == 100) {
						Logger.logInfo("IncomingCallActivity", "CODE_CALL_CREATE");
						IncomingCallActivitym.callId = object.getString("callId");
						// For group calls, recipients_ok and recipients_fail are JSON objects sent
						// as strings and keyed by number.
						if (groupCall) {
							try {
								// The participant list is rebuilt from scratch on each code 100.
								Data.callParticipants = new ArrayList<>();
								JSONObject recipientsOk = new JSONObject(object.getString("recipients_ok"));
								if (recipientsOk.length() != 0) {
									Logger.logInfo("IncomingCallActivity", "tempArr " + object.getString("recipients_ok"));
									JSONArray names = recipientsOk.names();
									for (int index = 0; index < names.length(); index++) {
										String name = "";
										try {
											ChatDatabase.getInstance(Data.currentActivity).openDatabase();
											name = ChatDatabase.getInstance(Data.currentActivity).getContactName(names.getString(index).toString());
											// Numbers without a saved contact are shown with a
											// plus, e.g. 4912345 as +4912345.
											if (name.equals("")) {
												name = "+" + names.getString(index).toString();
											}
											ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
										} catch (Exception e2) {
											e2.printStackTrace();
										}
										// Each member's list index becomes its ContactInfo id.
										Data.callParticipants.add(new ContactInfo(index, name, "", "", names.getString(index).toString(), null,
												300));
									}
								}
								// Failed recipients go to Data.blockedContacts, with version 2
								// when their reason is "busy" and 3 for any other reason.
								Data.blockedContacts = new ArrayList<>();
								JSONObject recipientsFail = new JSONObject(object.getString("recipients_fail"));
								if (recipientsFail.length() != 0) {
									JSONArray names = recipientsFail.names();
									for (int index = 0; index < names.length(); index++) {
										String name = "";
										try {
											ChatDatabase.getInstance(Data.currentActivity).openDatabase();
											name = ChatDatabase.getInstance(Data.currentActivity).getContactName(names.getString(index).toString());
											if (name.equals("")) {
												name = "+" + names.getString(index).toString();
											}
											ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
										} catch (Exception e2) {
											e2.printStackTrace();
										}
										ContactInfo contact = new ContactInfo(index, name, "", "", names.getString(index).toString(), null,
												300);
										// The reason is read as an Object and compared with the
										// string "busy".
										if (recipientsFail.get(names.get(index).toString()).equals("busy")) {
											contact.version = 2;
										} else {
											contact.version = 3;
										}
										Data.blockedContacts.add(contact);
									}
								}
								// list is the same object as Data.callParticipants, so the add
								// below changes the shared list.
								List<ContactInfo> list = Data.callParticipants;
								String ownName = IdentityPrefs.getName();
								// The user's own entry is appended last with id -1.
								list.add(new ContactInfo(-1, ownName, "", "", IdentityPrefs.getIdentity(), null, 300));
								// Only one participant view is refreshed: the non-overlay screen,
								// else the VoIP screen, else the overlay service.
								if (NonOverlayCallActivity.instance != null) {
									NonOverlayCallActivity.refreshParticipants();
								} else if (IncomingVoipCallActivity.instance != null) {
									IncomingVoipCallActivity.refreshParticipants();
								} else {
									CallOverlayViewService.loadMembers();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
								Logger.logException("IncomingCallActivity", e2);
							}
						}
						// The VoIP or GSM badge is shown on the first of the overlay service, the
						// non-overlay screen and the VoIP screen that is present. All three post
						// through MainActivity.activity.runOnUiThread, so the main activity must
						// exist.
						if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
							MainActivity.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (IncomingCallActivitym.isVoipCall) {
											CallOverlayViewService.callStatusText.setText(MainActivity.activity.getResources()
													.getString(com.quatelin.R.string.call_status_voip));
											CallOverlayViewService.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
										} else {
											CallOverlayViewService.callStatusText.setText(MainActivity.activity.getResources()
													.getString(com.quatelin.R.string.call_status_gsm));
											CallOverlayViewService.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
										}
										CallOverlayViewService.callStatusLayout.setVisibility(View.VISIBLE);
										CallOverlayViewService.callStatusLayout.startAnimation(CallOverlayViewService.fadeInAlt);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else if (NonOverlayCallActivity.instance != null) {
							// Non-overlay screen: the same badge and its fade-in.
							MainActivity.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (IncomingCallActivitym.isVoipCall) {
											NonOverlayCallActivity.callStatusText.setText(MainActivity.activity.getResources()
													.getString(com.quatelin.R.string.call_status_voip));
											NonOverlayCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
										} else {
											NonOverlayCallActivity.callStatusText.setText(MainActivity.activity.getResources()
													.getString(com.quatelin.R.string.call_status_gsm));
											NonOverlayCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
										}
										NonOverlayCallActivity.callStatusLayout.setVisibility(View.VISIBLE);
										NonOverlayCallActivity.callStatusLayout.startAnimation(NonOverlayCallActivity.callStatusAnimation);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else if (IncomingVoipCallActivity.instance != null) {
							// VoIP screen: the same badge and its fade-in.
							MainActivity.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (IncomingCallActivitym.isVoipCall) {
											IncomingVoipCallActivity.callStatusText.setText(MainActivity.activity.getResources()
													.getString(com.quatelin.R.string.call_status_voip));
											IncomingVoipCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
										} else {
											IncomingVoipCallActivity.callStatusText.setText(MainActivity.activity.getResources()
													.getString(com.quatelin.R.string.call_status_gsm));
											IncomingVoipCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
										}
										IncomingVoipCallActivity.callStatusLayout.setVisibility(View.VISIBLE);
										IncomingVoipCallActivity.callStatusLayout.startAnimation(IncomingVoipCallActivity.callStatusAnimation);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} else if (object.getInt("code") == 130) {
						// Code 130: a group recipient is busy. The matching member gets version 2,
						// the busy circle and a tooltip. One-to-one calls ignore this code.
						Logger.logInfo("IncomingCallActivity", "CODE_DECLINE_IN_CALL");
						if (groupCall) {
							try {
								// The VoIP screen is searched first; the loop breaks after the
								// first matching number.
								if (IncomingVoipCallActivity.instance != null) {
									for (int index = 0; index < IncomingVoipCallActivity.participants.size(); index++) {
										if (IncomingVoipCallActivity.participants.get(index).number.equals(object.getString("number"))) {
											// position is copied into an effectively final local
											// for the UI runnable.
											int position = index;
											Data.currentActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														IncomingVoipCallActivity.participants.get(position).version = 2;
														// The list index is used as the child index of
														// participantsLayout, so the participant list and
														// the layout must stay in the same order.
														ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(position)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_busy);
														view.setVisibility(View.VISIBLE);
														// The tooltip starts with the first word of the
														// name, e.g. "First Last" gives "First: " followed
														// by the busy text.
														String firstName = IncomingVoipCallActivity.participants.get(position).name.split(" ", 2)[0];
														if (IncomingVoipCallActivity.instance != null) {
															new TooltipWindow(Data.currentActivity)
																	.showTooltip((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(position),
																	firstName + ": "
																	+ Data.currentActivity.getResources()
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
								} else if (NonOverlayCallActivity.instance != null) {
									// Non-overlay screen: the same busy marking.
									for (int index = 0; index < NonOverlayCallActivity.participants.size(); index++) {
										if (NonOverlayCallActivity.participants.get(index).number.equals(object.getString("number"))) {
											int position = index;
											Data.currentActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														NonOverlayCallActivity.participants.get(position).version = 2;
														ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(position)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_busy);
														view.setVisibility(View.VISIBLE);
														String firstName = NonOverlayCallActivity.participants.get(position).name.split(" ", 2)[0];
														if (NonOverlayCallActivity.instance != null) {
															new TooltipWindow(Data.currentActivity)
																	.showTooltip((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(position),
																	firstName + ": "
																	+ Data.currentActivity.getResources()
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
									// Overlay service: the same busy marking.
									for (int index = 0; index < CallOverlayViewService.participants.size(); index++) {
										if (CallOverlayViewService.participants.get(index).number.equals(object.getString("number"))) {
											int position = index;
											Data.currentActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														CallOverlayViewService.participants.get(position).version = 2;
														ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(position)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_busy);
														view.setVisibility(View.VISIBLE);
														String firstName = CallOverlayViewService.participants.get(position).name.split(" ", 2)[0];
														// On the overlay path the tooltip is shown only
														// while the service is running.
														if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class,
																Data.currentActivity)) {
															new TooltipWindow(Data.currentActivity)
																	.showTooltip((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(position),
																	firstName + ": "
																	+ Data.currentActivity.getResources()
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
						// Code 104: the call was answered. The call details are read and startCall
						// runs only while answerCount is 0, that is, on the first 104 or 110.
						Logger.logDebug("IncomingCallActivity", "CODE_CALL_ANSWER");
						// activeCall is set on every 104, repeats included.
						Data.activeCall = true;
						if (IncomingCallActivitym.answerCount == 0) {
							if (groupCall) {
								// reps is a JSON object sent as a string and keyed by number. Each
								// entry has iso, an optional URL-encoded name and a status.
								if (object.has("reps")) {
									JSONObject reps = new JSONObject(object.getString("reps"));
									JSONArray names = reps.names();
									Data.callParticipants = new ArrayList<>();
									for (int index = 0; index < names.length(); index++) {
										try {
											String repNumber = names.getString(index);
											JSONObject jsonObject = reps.getJSONObject(repNumber);
											// Reading iso throws when it is missing, so that entry
											// is skipped by the catch below.
											jsonObject.getString("iso");
											String name = "+" + repNumber;
											if (!jsonObject.isNull("name")) {
												// The name is URL-decoded as UTF-8, so "First+Last"
												// becomes "First Last".
												name = URLDecoder.decode(jsonObject.getString("name"), "utf-8");
											}
											// A name that is only the number, with or without a
											// plus, is replaced by the saved contact name when one
											// exists.
											if (name.replace("+", "").equals(repNumber)) {
												try {
													ChatDatabase.getInstance(Data.currentActivity).openDatabase();
													String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(repNumber);
													ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
													if (contactName.equals("")) {
														contactName = name;
													}
													name = contactName;
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
											// Utils2.mapCallStatus turns the status text into the
											// int stored in ContactInfo.version.
											int status = Utils2.mapCallStatus(jsonObject.getString("status"));
											ContactInfo contact = new ContactInfo(index, name, "", "", repNumber, null, 300);
											contact.version = status;
											Data.callParticipants.add(contact);
										} catch (Exception e2) {
											e2.printStackTrace();
										}
									}
									// Participant screens refresh only when "reps" is present.
									// Without it, Data.callParticipants keeps its previous contents.
									if (NonOverlayCallActivity.instance != null) {
										NonOverlayCallActivity.refreshParticipants();
									} else if (IncomingVoipCallActivity.instance != null) {
										IncomingVoipCallActivity.refreshParticipants();
									} else {
										CallOverlayViewService.loadMembers();
									}
								}
							} else if (object.has("originator")) {
								// For one-to-one calls the originator becomes Data.voipHelper,
								// named from contacts or by number.
								String originator = object.getString("originator");
								String name = "";
								try {
									ChatDatabase.getInstance(Data.currentActivity).openDatabase();
									name = ChatDatabase.getInstance(Data.currentActivity).getContactName(originator);
									if (name.equals("")) {
										name = originator;
									}
									ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								Data.voipHelper = new ContactInfo(0, name, "", "", originator, null);
							}
							// did, callToken, voip and switchServer must all be present. A missing
							// one throws JSONException, and the outer catch ends the call.
							IncomingCallActivitym.did = object.getString("did");
							IncomingCallActivitym.callToken = object.getString("callToken");
							IncomingCallActivitym.isVoipCall = object.getBoolean("voip");
							// isDirty mirrors the VoIP flag, so the phone-idle handler leaves a
							// VoIP call alone.
							Data.isDirty = IncomingCallActivitym.isVoipCall;
							IncomingCallActivitym.switchServer = object.getString("switchServer");
							// Group calls store the API server and callId on the group chat row.
							if (groupCall) {
								// The server is copied into a local now, so the thread writes the
								// value of this moment.
								String callApiServer = Data.apiServer;
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											ChatDatabase.getInstance(MainActivity.activity).openDatabase();
											ContentValues values = new ContentValues();
											values.put("call_api_server", callApiServer);
											values.put("call_id", IncomingCallActivitym.callId);
											// The group chat row is found by the group jid.
											ChatDatabase.updateChat(Data.lastCountry, values);
											ChatDatabase.getInstance(MainActivity.activity).closeDatabase();
										} catch (Exception e3) {
											e3.printStackTrace();
										}
									}
								}).start();
							}
							// Dials did by GSM or "vp_" + callToken by VoIP, depending on the
							// isVoipCall just set.
							startCall(IncomingCallActivitym.did);
						}
						// Counted on every 104, so a later answer event skips dialing.
						// Data.unreadCount receives the same count.
						IncomingCallActivitym.answerCount++;
						Data.unreadCount = IncomingCallActivitym.answerCount;
						// On the overlay the badge is set only while its layout is still GONE; on
						// the other screens it is set each time.
						if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
							MainActivity.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Checking GONE keeps the overlay badge from fading in
										// again on repeated answers.
										if (CallOverlayViewService.callStatusLayout.getVisibility() == View.GONE) {
											if (IncomingCallActivitym.isVoipCall) {
												CallOverlayViewService.callStatusText.setText(MainActivity.activity.getResources()
														.getString(com.quatelin.R.string.call_status_voip));
												CallOverlayViewService.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
											} else {
												CallOverlayViewService.callStatusText.setText(MainActivity.activity.getResources()
														.getString(com.quatelin.R.string.call_status_gsm));
												CallOverlayViewService.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
											}
											CallOverlayViewService.callStatusLayout.setVisibility(View.VISIBLE);
											CallOverlayViewService.callStatusLayout.startAnimation(CallOverlayViewService.fadeInAlt);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else if (NonOverlayCallActivity.instance != null) {
							// Non-overlay screen: the badge is set and animated on every 104.
							MainActivity.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (IncomingCallActivitym.isVoipCall) {
											NonOverlayCallActivity.callStatusText.setText(MainActivity.activity.getResources()
													.getString(com.quatelin.R.string.call_status_voip));
											NonOverlayCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
										} else {
											NonOverlayCallActivity.callStatusText.setText(MainActivity.activity.getResources()
													.getString(com.quatelin.R.string.call_status_gsm));
											NonOverlayCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
										}
										NonOverlayCallActivity.callStatusLayout.setVisibility(View.VISIBLE);
										NonOverlayCallActivity.callStatusLayout.startAnimation(NonOverlayCallActivity.callStatusAnimation);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							// Without the overlay service or the non-overlay screen, the VoIP
							// screen's static views are updated; exceptions are printed.
							try {
								MainActivity.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (IncomingCallActivitym.isVoipCall) {
												IncomingVoipCallActivity.callStatusText.setText(MainActivity.activity.getResources()
														.getString(com.quatelin.R.string.call_status_voip));
												IncomingVoipCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_voip);
											} else {
												IncomingVoipCallActivity.callStatusText.setText(MainActivity.activity.getResources()
														.getString(com.quatelin.R.string.call_status_gsm));
												IncomingVoipCallActivity.callStatusIcon.setImageResource(com.quatelin.R.drawable.call_status_gsm);
											}
											IncomingVoipCallActivity.callStatusLayout.setVisibility(View.VISIBLE);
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
						// Code 106: a recipient declined.
						Logger.logInfo("IncomingCallActivity", "CODE_CALL_DECLINE");
						// In a group call with known recipients, the one who declined is marked
						// with status 5. In a one-to-one call, or a group call whose recipients
						// list is empty, close() is called on the connection instead.
						if (groupCall && Data.callParticipants.size() != 0) {
							if (groupCall) {
								// The VoIP screen is searched first, then the non-overlay screen,
								// then the overlay service; each search runs only if that screen
								// has participants.
								if (IncomingVoipCallActivity.instance != null) {
									if (IncomingVoipCallActivity.participants.size() > 0) {
										Data.currentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The search returns after the first match and reads
												// the number from the event inside the UI runnable.
												int index = 0;
												try {
													for (; index < IncomingVoipCallActivity.participants.size(); index++) {
														if (IncomingVoipCallActivity.participants.get(index).number
																.equals(object.getString("number"))) {
															// A declining member gets version 5, the red circle
															// and a decline tooltip.
															IncomingVoipCallActivity.participants.get(index).version = 5;
															ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
																	.findViewById(com.quatelin.R.id.ivGreenBg);
															view.setImageResource(com.quatelin.R.drawable.circl_red);
															view.setVisibility(View.VISIBLE);
															String firstName = IncomingVoipCallActivity.participants.get(index).name
																	.split(" ", 2)[0];
															if (IncomingVoipCallActivity.instance != null) {
																new TooltipWindow(Data.currentActivity)
																		.showTooltip((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																		firstName + ": "
																		+ Data.currentActivity.getResources()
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
										Data.currentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												int index = 0;
												try {
													for (; index < NonOverlayCallActivity.participants.size(); index++) {
														if (NonOverlayCallActivity.participants.get(index).number
																.equals(object.getString("number"))) {
															NonOverlayCallActivity.participants.get(index).version = 5;
															ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
																	.findViewById(com.quatelin.R.id.ivGreenBg);
															view.setImageResource(com.quatelin.R.drawable.circl_red);
															view.setVisibility(View.VISIBLE);
															String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
															if (NonOverlayCallActivity.instance != null) {
																new TooltipWindow(Data.currentActivity)
																		.showTooltip((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																		firstName + ": "
																		+ Data.currentActivity.getResources()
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
									// The overlay branch also needs a non-null participant list.
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < CallOverlayViewService.participants.size(); index++) {
													if (CallOverlayViewService.participants.get(index).number
															.equals(object.getString("number"))) {
														CallOverlayViewService.participants.get(index).version = 5;
														ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circl_red);
														view.setVisibility(View.VISIBLE);
														String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
														if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class,
																Data.currentActivity)) {
															new TooltipWindow(Data.currentActivity)
																	.showTooltip((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ Data.currentActivity.getResources()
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
							// close() starts the closing handshake, so onCloseInitiated sends the
							// hangup message on this socket.
							IncomingCallActivitym.connection.close();
						}
					} else if (object.getInt("code") == 118) {
						// Code 118: a recipient started talking. The member gets version 4 and a
						// visible green circle. Without participants, the one-to-one status icon
						// turns green unless the call is on hold, is a group call, or this screen
						// is gone.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_START_TALKING");
						// As in the other codes, the first screen found receives the update.
						if (IncomingVoipCallActivity.instance != null) {
							if (IncomingVoipCallActivity.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < IncomingVoipCallActivity.participants.size(); index++) {
												if (IncomingVoipCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													IncomingVoipCallActivity.participants.get(index).version = 4;
													ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(View.VISIBLE);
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
								// activity is this incoming-call screen; the one-to-one icon
								// update needs it to still exist.
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											IncomingVoipCallActivity.recipientStatus = 4;
											IncomingVoipCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.VISIBLE);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (NonOverlayCallActivity.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < NonOverlayCallActivity.participants.size(); index++) {
												if (NonOverlayCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													NonOverlayCallActivity.participants.get(index).version = 4;
													ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(View.VISIBLE);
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											NonOverlayCallActivity.recipientStatus = 4;
											NonOverlayCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.VISIBLE);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (CallOverlayViewService.participants.size() > 0) {
							// The overlay service is checked only when neither activity is open.
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int index = 0;
									try {
										for (; index < CallOverlayViewService.participants.size(); index++) {
											if (CallOverlayViewService.participants.get(index).number.equals(object.getString("number"))) {
												CallOverlayViewService.participants.get(index).version = 4;
												ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
														.findViewById(com.quatelin.R.id.ivGreenBg);
												view.setImageResource(com.quatelin.R.drawable.circl_green);
												view.setVisibility(View.VISIBLE);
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
							// The overlay's one-to-one status is stored in contactCallStatus
							// instead of recipientStatus.
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										CallOverlayViewService.contactCallStatus = 4;
										CallOverlayViewService.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
										CallOverlayViewService.recipientStatusIcon.setVisibility(View.VISIBLE);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} else if (object.getInt("code") == 120) {
						// Code 120: talking stopped. The member's green circle is hidden and its
						// version is left as it was; one-to-one calls hide the status icon.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_END_TALKING");
						if (IncomingVoipCallActivity.instance != null) {
							if (IncomingVoipCallActivity.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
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
													// INVISIBLE keeps the circle's space in the layout,
													// so the avatars do not shift.
													view.setVisibility(View.INVISIBLE);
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
								// The one-to-one icon is hidden only when not on hold, so the hold
								// icon stays.
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (NonOverlayCallActivity.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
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
													view.setVisibility(View.INVISIBLE);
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (CallOverlayViewService.participants.size() > 0) {
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int index = 0;
									try {
										for (; index < CallOverlayViewService.participants.size(); index++) {
											if (CallOverlayViewService.participants.get(index).number.equals(object.getString("number"))) {
												ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
														.findViewById(com.quatelin.R.id.ivGreenBg);
												view.setImageResource(com.quatelin.R.drawable.circl_green);
												view.setVisibility(View.INVISIBLE);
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
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										CallOverlayViewService.recipientStatusIcon.setVisibility(View.INVISIBLE);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} else if (object.getInt("code") == 112) {
						// Code 112: a recipient left. The member gets version 6 and the left
						// circle. For one-to-one calls the status icon is shown with the image it
						// last had.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_END");
						if (IncomingVoipCallActivity.instance != null) {
							if (IncomingVoipCallActivity.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < IncomingVoipCallActivity.participants.size(); index++) {
												if (IncomingVoipCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													// Version 6 marks a member who left, in the same
													// field the other codes use.
													IncomingVoipCallActivity.participants.get(index).version = 6;
													ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circle_left);
													view.setVisibility(View.VISIBLE);
													String firstName = IncomingVoipCallActivity.participants.get(index).name.split(" ", 2)[0];
													// On the VoIP screen this tooltip appears only while
													// the overlay service runs as well.
													if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
														new TooltipWindow(Data.currentActivity)
																.showTooltip((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																firstName + ": " + Data.currentActivity.getResources()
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
								// One-to-one on the VoIP screen: the status icon is made visible
								// without changing its image.
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.VISIBLE);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (NonOverlayCallActivity.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < NonOverlayCallActivity.participants.size(); index++) {
												if (NonOverlayCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													NonOverlayCallActivity.participants.get(index).version = 6;
													ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circle_left);
													view.setVisibility(View.VISIBLE);
													String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
													if (NonOverlayCallActivity.instance != null) {
														new TooltipWindow(Data.currentActivity)
																.showTooltip((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																firstName + ": " + Data.currentActivity.getResources()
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.VISIBLE);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (CallOverlayViewService.participants.size() > 0) {
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int index = 0;
									try {
										for (; index < CallOverlayViewService.participants.size(); index++) {
											if (CallOverlayViewService.participants.get(index).number.equals(object.getString("number"))) {
												CallOverlayViewService.participants.get(index).version = 6;
												ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
														.findViewById(com.quatelin.R.id.ivGreenBg);
												view.setImageResource(com.quatelin.R.drawable.circle_left);
												view.setVisibility(View.VISIBLE);
												String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
												if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
													new TooltipWindow(Data.currentActivity)
															.showTooltip((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
															firstName + ": " + Data.currentActivity.getResources()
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
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										CallOverlayViewService.recipientStatusIcon.setVisibility(View.VISIBLE);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					} else if (object.getInt("code") == 110) {
						// Code 110: a recipient entered. Status 4 is set on the screen first, then
						// the member's green circle is hidden and a joined tooltip shown. Like
						// 104, it dials through startCall while answerCount is 0 and is counted.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_ENTER");
						if (IncomingVoipCallActivity.instance != null) {
							// Set before the UI runnable, so the status is 4 even if the runnable
							// fails.
							IncomingVoipCallActivity.recipientStatus = 4;
							if (IncomingVoipCallActivity.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < IncomingVoipCallActivity.participants.size(); index++) {
												if (IncomingVoipCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													IncomingVoipCallActivity.participants.get(index).version = 4;
													ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													// The circle is hidden rather than shown, as when
													// talking stops.
													view.setVisibility(View.INVISIBLE);
													String firstName = IncomingVoipCallActivity.participants.get(index).name.split(" ", 2)[0];
													// On the VoIP screen the joined tooltip needs the
													// overlay service to be running.
													if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) {
														new TooltipWindow(Data.currentActivity)
																.showTooltip((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																firstName + ": " + Data.currentActivity.getResources()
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											IncomingVoipCallActivity.recipientStatus = 4;
											if (IncomingCallActivitym.activity != null) {
												IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							// Non-overlay screen: the same entry handling with its own
							// recipientStatus.
							NonOverlayCallActivity.recipientStatus = 4;
							if (NonOverlayCallActivity.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < NonOverlayCallActivity.participants.size(); index++) {
												if (NonOverlayCallActivity.participants.get(index).number
														.equals(object.getString("number"))) {
													NonOverlayCallActivity.participants.get(index).version = 4;
													ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(View.INVISIBLE);
													String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
													if (NonOverlayCallActivity.instance != null) {
														new TooltipWindow(Data.currentActivity)
																.showTooltip((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																firstName + ": " + Data.currentActivity.getResources()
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											NonOverlayCallActivity.recipientStatus = 4;
											if (NonOverlayCallActivity.instance != null) {
												NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} else {
							// With neither activity open, the overlay service's contactCallStatus
							// is set.
							CallOverlayViewService.contactCallStatus = 4;
							if (CallOverlayViewService.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < CallOverlayViewService.participants.size(); index++) {
												if (CallOverlayViewService.participants.get(index).number
														.equals(object.getString("number"))) {
													CallOverlayViewService.participants.get(index).version = 4;
													ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(View.INVISIBLE);
													String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
													if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) {
														new TooltipWindow(Data.currentActivity)
																.showTooltip((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
																firstName + ": " + Data.currentActivity.getResources()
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											CallOverlayViewService.contactCallStatus = 4;
											if (IncomingCallActivitym.activity != null) {
												CallOverlayViewService.recipientStatusIcon.setVisibility(View.INVISIBLE);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						}
						// Whichever of 104 or 110 arrives first starts the call. If 110 comes
						// before any 104, did and isVoipCall still hold their earlier values.
						if (IncomingCallActivitym.answerCount == 0) {
							startCall(IncomingCallActivitym.did);
						}
						// Counted together with 104, so both codes share one dial.
						IncomingCallActivitym.answerCount++;
						Data.unreadCount = IncomingCallActivitym.answerCount;
					} else if (object.getInt("code") == 114) {
						// Code 114: hold. In a group call the member gets version 1, the hold
						// circle and a tooltip. In a one-to-one call isOnHold is set, the hold
						// icon and text appear, and the screen's onHold runs.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_HOLD");
						if (IncomingVoipCallActivity.instance != null) {
							// Group and one-to-one holds are told apart by groupCall, not by the
							// participant count.
							if (groupCall) {
								if (IncomingVoipCallActivity.participants.size() > 0) {
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < IncomingVoipCallActivity.participants.size(); index++) {
													if (IncomingVoipCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														IncomingVoipCallActivity.participants.get(index).version = 1;
														ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_hold);
														view.setVisibility(View.VISIBLE);
														String firstName = IncomingVoipCallActivity.participants.get(index).name.split(" ", 2)[0];
														if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class,
																Data.currentActivity)) {
															new TooltipWindow(Data.currentActivity)
																	.showTooltip((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ Data.currentActivity.getResources()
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
									// A group call with no participants loaded only hides the
									// status icon.
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										}
									});
								}
							} else {
								// Set before the UI work, so codes 118 and 120 that arrive in the
								// meantime already see the hold.
								IncomingCallActivitym.isOnHold = true;
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										IncomingVoipCallActivity.recipientStatus = 1;
										IncomingVoipCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_hold);
										IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.VISIBLE);
										IncomingVoipCallActivity.bottomText.setText(Data.currentActivity.getResources()
												.getString(com.quatelin.R.string.hold));
										IncomingVoipCallActivity.bottomText.setVisibility(View.VISIBLE);
										IncomingVoipCallActivity.isOnHold = true;
										// IncomingVoipCallActivity.onHold runs after its isOnHold
										// field is set.
										IncomingVoipCallActivity.onHold();
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (groupCall) {
								if (NonOverlayCallActivity.participants.size() > 0) {
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < NonOverlayCallActivity.participants.size(); index++) {
													if (NonOverlayCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														NonOverlayCallActivity.participants.get(index).version = 1;
														ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_hold);
														view.setVisibility(View.VISIBLE);
														String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
														if (NonOverlayCallActivity.instance != null) {
															new TooltipWindow(Data.currentActivity)
																	.showTooltip((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ Data.currentActivity.getResources()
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
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										}
									});
								}
							} else {
								IncomingCallActivitym.isOnHold = true;
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										NonOverlayCallActivity.recipientStatus = 1;
										NonOverlayCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_hold);
										NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.VISIBLE);
										NonOverlayCallActivity.bottomText.setText(Data.currentActivity.getResources()
												.getString(com.quatelin.R.string.hold));
										NonOverlayCallActivity.bottomText.setVisibility(View.VISIBLE);
										NonOverlayCallActivity.isOnHold = true;
										NonOverlayCallActivity.onHold();
									}
								});
							}
						} else if (groupCall) {
							// Overlay group hold: the same marking on the service's participants.
							if (CallOverlayViewService.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < CallOverlayViewService.participants.size(); index++) {
												if (CallOverlayViewService.participants.get(index).number
														.equals(object.getString("number"))) {
													CallOverlayViewService.participants.get(index).version = 1;
													ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circle_hold);
													view.setVisibility(View.VISIBLE);
													String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
													if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) {
														new TooltipWindow(Data.currentActivity)
																.showTooltip((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
																firstName + ": " + Data.currentActivity.getResources()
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CallOverlayViewService.recipientStatusIcon.setVisibility(View.INVISIBLE);
									}
								});
							}
						} else {
							// Overlay one-to-one hold: status 1, hold icon and text, blinking on,
							// then onHold.
							IncomingCallActivitym.isOnHold = true;
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CallOverlayViewService.contactCallStatus = 1;
									CallOverlayViewService.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_hold);
									CallOverlayViewService.recipientStatusIcon.setVisibility(View.VISIBLE);
									CallOverlayViewService.bottomText.setText(Data.currentActivity.getResources()
											.getString(com.quatelin.R.string.hold));
									CallOverlayViewService.bottomText.setVisibility(View.VISIBLE);
									// blinkStatus exists only on the overlay path, and code 116
									// clears it.
									CallOverlayViewService.blinkStatus = true;
									CallOverlayViewService.onHold();
								}
							});
						}
					} else if (object.getInt("code") == 116) {
						// Code 116: unhold. It reverses 114 with version or status 4, a hidden
						// icon and isOnHold false.
						Logger.logDebug("IncomingCallActivity", "CODE_RECIPIENT_UNHOLD");
						if (IncomingVoipCallActivity.instance != null) {
							if (groupCall) {
								if (IncomingVoipCallActivity.participants.size() > 0) {
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < IncomingVoipCallActivity.participants.size(); index++) {
													if (IncomingVoipCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														IncomingVoipCallActivity.participants.get(index).version = 4;
														ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circl_green);
														view.setVisibility(View.INVISIBLE);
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
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										}
									});
								}
							} else {
								// One-to-one unhold on the VoIP screen clears both the shared flag
								// and the screen's own flag.
								IncomingCallActivitym.isOnHold = false;
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										IncomingVoipCallActivity.recipientStatus = 4;
										IncomingVoipCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
										IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										IncomingVoipCallActivity.isOnHold = false;
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (groupCall) {
								if (NonOverlayCallActivity.participants.size() > 0) {
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < NonOverlayCallActivity.participants.size(); index++) {
													if (NonOverlayCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														NonOverlayCallActivity.participants.get(index).version = 4;
														ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circl_green);
														view.setVisibility(View.INVISIBLE);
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
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										}
									});
								}
							} else {
								IncomingCallActivitym.isOnHold = false;
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										NonOverlayCallActivity.recipientStatus = 4;
										NonOverlayCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
										NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										NonOverlayCallActivity.isOnHold = false;
									}
								});
							}
						} else if (groupCall) {
							if (CallOverlayViewService.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < CallOverlayViewService.participants.size(); index++) {
												if (CallOverlayViewService.participants.get(index).number
														.equals(object.getString("number"))) {
													CallOverlayViewService.participants.get(index).version = 4;
													ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circl_green);
													view.setVisibility(View.INVISIBLE);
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CallOverlayViewService.recipientStatusIcon.setVisibility(View.INVISIBLE);
									}
								});
							}
						} else {
							IncomingCallActivitym.isOnHold = false;
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CallOverlayViewService.contactCallStatus = 4;
									CallOverlayViewService.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circl_green);
									CallOverlayViewService.recipientStatusIcon.setVisibility(View.INVISIBLE);
									// Stops the overlay blinking started by code 114.
									CallOverlayViewService.blinkStatus = false;
								}
							});
						}
					} else if (object.getInt("code") == 134) {
						// Code 134: call request. The member or the one-to-one status gets 9 and
						// the visible received-call circle, and one-to-one calls clear isOnHold.
						Logger.logDebug("IncomingCallActivity", "CODE_CALL_REQUEST");
						if (IncomingVoipCallActivity.instance != null) {
							if (groupCall) {
								if (IncomingVoipCallActivity.participants.size() > 0) {
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < IncomingVoipCallActivity.participants.size(); index++) {
													if (IncomingVoipCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														// Version 9 marks a member who received the call
														// request.
														IncomingVoipCallActivity.participants.get(index).version = 9;
														ImageView view = (ImageView) IncomingVoipCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_received_call);
														view.setVisibility(View.VISIBLE);
														String firstName = IncomingVoipCallActivity.participants.get(index).name.split(" ", 2)[0];
														if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class,
																Data.currentActivity)) {
															new TooltipWindow(Data.currentActivity)
																	.showTooltip((ViewGroup) IncomingVoipCallActivity.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ Data.currentActivity.getResources()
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
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										}
									});
								}
							} else {
								// A call request also ends a one-to-one hold.
								IncomingCallActivitym.isOnHold = false;
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										IncomingVoipCallActivity.recipientStatus = 9;
										IncomingVoipCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_received_call);
										IncomingVoipCallActivity.recipientStatusIcon.setVisibility(View.VISIBLE);
									}
								});
							}
						} else if (NonOverlayCallActivity.instance != null) {
							if (groupCall) {
								if (NonOverlayCallActivity.participants.size() > 0) {
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int index = 0;
											try {
												for (; index < NonOverlayCallActivity.participants.size(); index++) {
													if (NonOverlayCallActivity.participants.get(index).number
															.equals(object.getString("number"))) {
														NonOverlayCallActivity.participants.get(index).version = 9;
														ImageView view = (ImageView) NonOverlayCallActivity.participantsLayout.getChildAt(index)
																.findViewById(com.quatelin.R.id.ivGreenBg);
														view.setImageResource(com.quatelin.R.drawable.circle_received_call);
														view.setVisibility(View.VISIBLE);
														String firstName = NonOverlayCallActivity.participants.get(index).name.split(" ", 2)[0];
														if (NonOverlayCallActivity.instance != null) {
															new TooltipWindow(Data.currentActivity)
																	.showTooltip((ViewGroup) NonOverlayCallActivity.participantsLayout.getChildAt(index),
																	firstName + ": "
																	+ Data.currentActivity.getResources()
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
									Data.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.INVISIBLE);
										}
									});
								}
							} else {
								IncomingCallActivitym.isOnHold = false;
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										NonOverlayCallActivity.recipientStatus = 9;
										NonOverlayCallActivity.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_received_call);
										NonOverlayCallActivity.recipientStatusIcon.setVisibility(View.VISIBLE);
									}
								});
							}
						} else if (groupCall) {
							if (CallOverlayViewService.participants.size() > 0) {
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int index = 0;
										try {
											for (; index < CallOverlayViewService.participants.size(); index++) {
												if (CallOverlayViewService.participants.get(index).number
														.equals(object.getString("number"))) {
													CallOverlayViewService.participants.get(index).version = 9;
													ImageView view = (ImageView) CallOverlayViewService.participantsLayout.getChildAt(index)
															.findViewById(com.quatelin.R.id.ivGreenBg);
													view.setImageResource(com.quatelin.R.drawable.circle_received_call);
													view.setVisibility(View.VISIBLE);
													String firstName = CallOverlayViewService.participants.get(index).name.split(" ", 2)[0];
													if (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, Data.currentActivity)) {
														new TooltipWindow(Data.currentActivity)
																.showTooltip((ViewGroup) CallOverlayViewService.participantsLayout.getChildAt(index),
																firstName + ": " + Data.currentActivity.getResources()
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
								Data.currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CallOverlayViewService.recipientStatusIcon.setVisibility(View.INVISIBLE);
									}
								});
							}
						} else {
							IncomingCallActivitym.isOnHold = false;
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CallOverlayViewService.contactCallStatus = 9;
									CallOverlayViewService.recipientStatusIcon.setImageResource(com.quatelin.R.drawable.circle_received_call);
									CallOverlayViewService.recipientStatusIcon.setVisibility(View.VISIBLE);
									// Only on the overlay path, the profile image is clicked here,
									// which shows the tooltip for the status just set (9, call
									// received).
									CallOverlayViewService.profileImage.performClick();
								}
							});
						}
					} else if (object.getInt("code") == 128) {
						// Code 128: the server has no active call.
						Logger.logDebug("IncomingCallActivity", "CODE_NO_ACTIVE_CALL");
						// 128 means there is no active call on the server. The flags are cleared,
						// close() is called on the connection and the incoming-call screen, if open, finishes.
						Data.activeCall = false;
						Data.socketConnected = false;
						IncomingCallActivitym.connection.close();
						if (activity != null) activity.finish();
						// With no main activity left, the whole process exits after the screen is
						// finished.
						if (MainActivity.activity == null) {
							System.exit(0);
						}
					} else if (object.getInt("code") == 124) {
						// Code 124: the conference ended. The socket closes, GSM calls run the
						// active screen's hangup on the UI thread, and both call activities are
						// finished if open.
						Logger.logDebug("IncomingCallActivity", "CODE_CONFERENCE_END");
						IncomingCallActivitym.connection.close();
						// VoIP calls skip the hangup calls and only close their screens below.
						if (!IncomingCallActivitym.isVoipCall) {
							Data.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (NonOverlayCallActivity.instance != null) {
										NonOverlayCallActivity.hangupCall2();
									} else if (IncomingVoipCallActivity.instance != null) {
										IncomingVoipCallActivity.hangupCall();
									} else {
										CallOverlayViewService.hangupCall3();
									}
								}
							});
						}
						// These finishes run on the socket thread right after the hangup was
						// posted.
						if (NonOverlayCallActivity.instance != null) {
							NonOverlayCallActivity.instance.finish();
						}
						if (IncomingVoipCallActivity.instance != null) {
							IncomingVoipCallActivity.instance.finish();
						}
					}
				} catch (JSONException e2) {
					// Malformed JSON or a missing required field ends the call the same way as
					// code 128, including the process exit when no main activity exists.
					Logger.logDebug("IncomingCallActivity", "Websocket ERROR: JSONException " + e2.getMessage());
					Data.activeCall = false;
					Data.socketConnected = false;
					IncomingCallActivitym.connection.close();
					if (activity != null) activity.finish();
					if (MainActivity.activity == null) {
						System.exit(0);
					}
				}
				// Runs after every message, the error path included.
				IncomingCallActivitym.updateCallViews();
			}

			@Override
			public void onOpen(ServerHandshake handshake) {
				Logger.logInfo("Websocket", "Opened");
			}
		};
		try {
			// A socket from the default SSLSocketFactory is handed to the connection before connect() is
			// called. Any exception from either call is only printed, so placeCall() returns normally
			// with the connection field set.
			connection.setSocket(SSLSocketFactory.getDefault().createSocket());
			connection.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after every call-socket message. The branches above have already changed the call
	 * screens; this only records the call state the message left.
	 */
	public static void updateCallViews() {
		Logger.logDebug("IncomingCallActivity", "updateCallViews answerCount: " + answerCount + " isOnHold: " + isOnHold);
	}

	/**
	 * Returns true unless the stored overlay preference is on while the system still refuses
	 * overlays. In that case it shows an allow or deny dialog and returns false at once, before
	 * the user answers. Allow stores the preference and opens the overlay settings screen with
	 * resultCode as its request code. Deny clears the preference and reports to analytics.
	 */
	@TargetApi(23)
	public static boolean checkOverlayPermission(Activity activity, int resultCode) {
		boolean canDraw = true;
		// Settings.canDrawOverlays needs API 23, so callers check the SDK level first, as the
		// answer listener does.
		if (SettingsPrefs.isOverlayPermission(Data.currentActivity) && !Settings.canDrawOverlays(Data.appContext)) {
			String message = activity.getString(R.string.overlay_permission_popup);
			ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
			builder.setMessage(message).setPositiveButton(activity.getString(R.string.permission_allow), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SettingsPrefs.setOverlayPermission(Data.currentActivity, true);
					Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.quatelin"));
					// The settings screen opens for the package com.quatelin and reports back to
					// this activity under resultCode.
					activity.startActivityForResult(myIntent, resultCode);
					try {
						Tracker mTracker = Data.getInstance().getTracker();
						mTracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Overlay permission - allow").setLabel("user:" + IdentityPrefs.getPhone()).build());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).setNegativeButton(activity.getString(R.string.permission_deny), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Deny only records the choice and reports it; no call is answered.
					SettingsPrefs.setOverlayPermission(Data.currentActivity, false);
					try {
						AnalyticsApi.sendAnalytics("overlay_permission_deny", "&param5=1.5.0.0");
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Tracker mTracker = Data.getInstance().getTracker();
						mTracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Overlay permission - deny").setLabel("user:" + IdentityPrefs.getPhone()).build());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// show() does not block, so the method returns false while the dialog is still open.
			builder.show();
			canDraw = false;
		}
		return canDraw;
	}

	/**
	 * Moves the decline button by avatarSize pixels along x at scale 1. slow=true gives a duration
	 * of 0, so the button tracks the finger; false animates over 300 ms.
	 */
	private void animateImageScale(float avatarSize, boolean slow) {
		int animationSpeed = slow ? 0 : 300;

		getWindowManager().getDefaultDisplay().getWidth();

		ViewPropertyAnimator.animate(declineButton).translationX(avatarSize).scaleX(1.0F).scaleY(1.0F).setDuration(animationSpeed).start();
	}

	/**
	 * Synchronous image upload keyed by messageId. It re-encodes the image as JPEG at quality 100
	 * and posts it with action share on the calling thread. On success it stores file_status 3 and
	 * the fileId and shares the file to callerNumber2; on failure it marks the message failed in
	 * the database and in the list. The credentials come from IdentityPrefs, not the connection
	 * manager.
	 */
	public static void uploadAndShareImage2(final Uri imageUri, String chatJid, String recipients, final String messageId) {
		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE REQUEST");
		Bitmap bmpSend = null;
		// The file path is derived from the image URI; chatJid is not used for the upload.
		String filePath = Utils2.getPathFromUri(imageUri);
		File file = new File(filePath);

		try {
			FileInputStream fin = new FileInputStream(file);
			bmpSend = BitmapFactory.decodeStream(fin);
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Only rewrite the file when it could be decoded, so it is not emptied
			if (bmpSend != null) {
				FileOutputStream fout = new FileOutputStream(file);
				bmpSend.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				bmpSend.recycle();
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		RequestParams params = new RequestParams();
		// The filename sent is messageId + ".jpeg", so the server name matches the message id.
		try {
			params.put("user", IdentityPrefs.getPhone());
			params.put("token", IdentityPrefs.getPassword());
			params.put("filename", messageId + ".jpeg");
			params.put("action", "share");
			params.put("file", file.getAbsoluteFile());
			params.put("recipients", recipients);
		} catch (FileNotFoundException e) {
			// the request is sent with the parameters set so far
		}

		// SyncHttpClient runs the handlers on the calling thread before post returns.
		SyncHttpClient fileClient1 = new SyncHttpClient();
		fileClient1.setTimeout(240000);

		Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE PARAMS: recipients=" + recipients + ", filename=" + messageId + ".jpeg");
		fileClient1.post(AppConfig.apiBaseUrl + "FileUpload", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int webServiceId, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE FAILED");
				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					values.put("file_status", 2);
					values.put("is_own", "4");
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, values);
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).messageId.equals(messageId)) {
							messages.get(i).fileStatus = 2;
							messages.get(i).status = "4";
							break;
						}
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int webServiceId, Header[] headers, JSONObject response) {
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE SUCCESS");
				Logger.logInfo("IncomingCallActivity", "UPLOAD AND SHARE IMAGE RESPONSE: " + response.toString());
				try {
					ChatDatabase.getInstance(Data.currentActivity).openDatabase();
					ContentValues values = new ContentValues();
					values.put("file_status", 3);
					ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, values);
					ChatDatabase.getInstance(Data.currentActivity).updateFileId(messageId, response.getString("fileId"));
					ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The chat type is decided when the response arrives, from the static isGroupChat.
				String chatType = "chat";
				if (isGroupChat.equals("true")) {
					chatType = "muc";
				}
				try {
					// Shares the returned fileId to the open chat with the re-encoded file's size.
					Data.connectionConfig.shareFile(Utils2.getPhonePart(callerNumber2), Utils2.getPhonePart(callerNumber2), response.getString("fileId"), "image/jpeg", "", "title", file.length(), chatType, "image", messageId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Dials the answered call. A GSM call goes through an ACTION_CALL intent to the system dialer.
	 * A VoIP call re-registers on switchServer and dials on a worker thread. The socket handler
	 * calls it for the first 104 or 110, with did as number.
	 */
	private static void startCall(String number) {
		Logger.logInfo("IncomingCallActivity", "dial voip: " + isVoipCall);

		// isVoipCall was set by code 104 just before this call.
		if (!isVoipCall) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			Logger.logInfo("IncomingCallActivity", "GSM CALL: " + number);
			try {
				// An unknown number is saved as a raw contact named "Quatelin call" first. If that
				// fails, the call still goes ahead.
				if (!Utils2.contactExists2(Data.currentActivity, number)) {
					Utils2.createRawContact("Quatelin call", number, "", Data.currentActivity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With debug settings on, a toast shows the dialed number.
			if (SettingsPrefs.isShowDebugSettings(Data.currentActivity)) {
				Data.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Data.currentActivity, "GSM CALL: " + number, Toast.LENGTH_SHORT).show();
					}
				});
			}
			// The tel URI carries the number unchanged.
			intent.setData(Uri.parse("tel:" + number));
			try {
				// The dialer package is pinned: the telecom package from API 21, the older phone
				// package before it. If it is absent, ActivityNotFoundException leads to the
				// unpinned intent below.
				if (Build.VERSION.SDK_INT >= 21) {
					intent.setPackage("com.android.server.telecom");
				} else {
					intent.setPackage("com.android.phone");
				}
				Data.currentActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.logWarning("IncomingCallActivity", "GSM CALL: no dialer package found");
				// The installed ACTION_CALL handlers are only logged. testIntent then starts with
				// the tel URI and no package, so the system picks the handler.
				Intent testIntent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" + number);
				PackageManager pkManager = Data.currentActivity.getPackageManager();
				List<ResolveInfo> lAct = pkManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (int i = 0; i < lAct.size(); i++) {
					Logger.logInfo("IncomingCallActivity", "DIALER PACKAGE (?): " + lAct.get(i).toString().toLowerCase());
				}
				testIntent.setData(data);
				try {
					Data.currentActivity.startActivity(testIntent);
				} catch (SecurityException s) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// VoIP path: show the screen, register, set the notification, wait for registration,
			// then dial.
			Logger.logInfo("IncomingCallActivity", "VOIP CALL: " + switchServer);

			// When the open incoming-call screen was answered, Data.activeCall is set and
			// IncomingVoipCallActivity opens with that screen's extras before the dial thread starts.
			if (activity != null && activity.isCallAnswered) {
				Data.activeCall = true;
				Intent i = new Intent(activity, IncomingVoipCallActivity.class);
				i.putExtras(activity.callExtras);
				activity.startActivity(i);
				activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			}
			// With debug settings on, a toast shows switchServer.
			if (SettingsPrefs.isShowDebugSettings(Data.currentActivity)) {
				Data.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Data.currentActivity, "VOIP CALL: " + switchServer, Toast.LENGTH_SHORT).show();
					}
				});
			}
			try {
				// The overlay is shown for every VoIP call, before registration starts.
				CallOverlayViewService.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Registration, waiting and dialing block, so they run off the calling socket thread.
			Thread voipThread = new Thread(new Runnable() {
				public void run() {
					// switchServer must be "host:port". "host:5060" gives host and port 5060,
					// while a value without a colon throws and ends the thread before dialing.
					String server = switchServer.split(":")[0];
					int port = Integer.parseInt(switchServer.split(":")[1]);
					reRegisterVoip2(server, port);
					// The notification opens CallActivity with Data.currentNumber as call_id and
					// the action set below.
					Intent activeCallActivityIntent = new Intent(Data.currentActivity, CallActivity.class);
					activeCallActivityIntent.putExtra("call_id", Data.currentNumber);

					activeCallActivityIntent.setAction("net.obvovan.sipsdk.ACTIVE_CALL");
					try {
						// Throws when the overlay image is missing or not a BitmapDrawable. The
						// catch then repeats the country-avatar lookup, but its text uses
						// Data.callDisplayName instead of callerName.
						BitmapDrawable bd = (BitmapDrawable) CallOverlayViewService.profileImage.getDrawable();

						// A drawable whose bitmap is null falls back to the country avatar lookup
						// below.
						if (bd.getBitmap() != null) {
							VoipClient.getInstance().setNotificationResources2(activeCallActivityIntent, 1001, R.drawable.call_icon, bd.getBitmap(), "Quatelin call", "in call with " + callerName);
						} else {
							Bitmap countryAvatar = null;
							// An empty lastCountry gives no avatar. Otherwise "<country>.jpeg" is
							// preferred over "<country>_gen.jpeg", both in /.QuatelinData on
							// external storage. For example, "fr" tries fr.jpeg and then
							// fr_gen.jpeg.
							if (Data.lastCountry.equals("")) {
								countryAvatar = null;
							} else if (new File(Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + IMAGE_EXTENSION).exists()) {
								try {
									Options options = new Options();
									String imagePath = Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + IMAGE_EXTENSION;
									countryAvatar = BitmapFactory.decodeFile(imagePath, options);
									countryAvatar = Utils2.cropCenter2(countryAvatar);
									countryAvatar = Utils2.scaleToSquare(countryAvatar, 300);
									countryAvatar = Utils2.getRoundedCornerBitmap(countryAvatar, 1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (new File(Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + GENERATED_IMAGE + IMAGE_EXTENSION).exists()) {
								try {
									Options options = new Options();
									String imagePath = Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + GENERATED_IMAGE + IMAGE_EXTENSION;
									countryAvatar = BitmapFactory.decodeFile(imagePath, options);
									countryAvatar = Utils2.cropCenter2(countryAvatar);
									countryAvatar = Utils2.scaleToSquare(countryAvatar, 300);
									countryAvatar = Utils2.getRoundedCornerBitmap(countryAvatar, 1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// With an avatar, the notification shows it with a call badge; without
							// one, setNotificationResources3 uses only the call icon.
							if (countryAvatar != null) {
								VoipClient.getInstance().setNotificationResources2(activeCallActivityIntent, 1001, R.drawable.call_icon, Utils2.addShortcutCallIcon(countryAvatar), "Quatelin call", "in call with " + callerName);
							} else {
								VoipClient.getInstance().setNotificationResources3(activeCallActivityIntent, R.drawable.call_icon, "Quatelin call", "in call with " + callerName);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Same lookup as above, reached when the overlay image could not be read
						// at all.
						Bitmap countryAvatar = null;
						if (Data.lastCountry.equals("")) {
							countryAvatar = null;
						} else if (new File(Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + IMAGE_EXTENSION).exists()) {
							try {
								Options options = new Options();
								String imagePath = Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + IMAGE_EXTENSION;
								countryAvatar = BitmapFactory.decodeFile(imagePath, options);
								countryAvatar = Utils2.cropCenter2(countryAvatar);
								countryAvatar = Utils2.scaleToSquare(countryAvatar, 300);
								countryAvatar = Utils2.getRoundedCornerBitmap(countryAvatar, 1000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else if (new File(Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + GENERATED_IMAGE + IMAGE_EXTENSION).exists()) {
							try {
								Options options = new Options();
								String imagePath = Environment.getExternalStorageDirectory() + DATA_DIRECTORY + "/" + Data.lastCountry + GENERATED_IMAGE + IMAGE_EXTENSION;
								countryAvatar = BitmapFactory.decodeFile(imagePath, options);
								countryAvatar = Utils2.cropCenter2(countryAvatar);
								countryAvatar = Utils2.scaleToSquare(countryAvatar, 300);
								countryAvatar = Utils2.getRoundedCornerBitmap(countryAvatar, 1000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						if (countryAvatar != null) {
							VoipClient.getInstance().setNotificationResources2(activeCallActivityIntent, 1001, R.drawable.call_icon, Utils2.addShortcutCallIcon(countryAvatar), "Quatelin call", "in call with " + Data.callDisplayName);
						} else {
							VoipClient.getInstance().setNotificationResources3(activeCallActivityIntent, R.drawable.call_icon, "Quatelin call", "in call with " + Data.callDisplayName);
						}
					}

					// Wait up to 20 times 500 ms for the VoIP registration
					int waitCount = 1;
					// At most 21 checks and 20 sleeps, about 10 seconds. The loop ends on
					// registration or on the count, and dialing follows in both cases.
					while (true) {
						if (VoipClient.getInstance().isRegistered2()) {
							break;
						} else if (waitCount > 20) {
							break;
						}
						try {
							Logger.logInfo("IncomingCallActivity", "(" + waitCount + ") voip thread sleep");
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
						waitCount++;
					}

					// Dials only while some call screen exists: the overlay service, the
					// non-overlay screen, or an answered incoming-call screen.
					if (Utils2.isMyServiceRunning2(CallOverlayViewService.class) || NonOverlayCallActivity.instance != null || (activity != null && activity.isCallAnswered)) {
						VoipClient.getInstance().dial2("vp_" + callToken);
					}
				}
			});
			voipThread.start();
		}
	}

	/**
	 * Loads the newest holdState * 20 messages of callerNumber2 on a worker thread and marks them
	 * read. It then replaces the adapter on the UI thread and scrolls down. On the first load it
	 * also requests counters for image and video file ids. For each message not in status "1" from
	 * another sender, a read receipt is sent and its result stored as the status.
	 */
	public static void loadMessages() {
		Logger.logInfo("IncomingCallActivity", "getMessagesFromDB() jid: " + callerNumber2);
		Thread loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				// messages is reassigned, not cleared, so the display methods afterwards append to
				// the new list.
				messages = ChatDatabase.getInstance(Data.currentActivity).getMessages(callerNumber2, holdState * 20);
				ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(callerNumber2);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
				// Views may only be changed on the UI thread, so the adapter is built there.
				Data.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						String chatType = "chat";
						if (isGroupChat.equals("true")) {
							chatType = "muc";
						}
						adapter = new MessageAdapter(Data.currentActivity, R.layout.activity_incoming_call_m, messages, 3, participants, chatType);
						messageList.setAdapter(adapter);
						try {
							scrollToBottom();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Counters are requested once per opening of the chat, not on every
						// reload.
						if (firstLoad) {
							firstLoad = false;
							String uids = "";
							for (int i = 0; i < messages.size(); i++) {
								// Types 1 and 2 are the image and video types that
								// displayImageMessage and displayVideoMessage create.
								if (messages.get(i).type == 1 || messages.get(i).type == 2) {
									if (messages.get(i).fileId != null) {
										uids += messages.get(i).fileId + ",";
									}
								}
							}
							// The trailing comma is dropped, e.g. "a,b," becomes "a,b".
							if (uids.length() > 1) {
								uids = uids.substring(0, uids.length() - 1);
							}
							if (!uids.equals("")) {
								requestFileCounters(uids, false);
							}
						}
						// Update the status of unread messages from other senders
						try {
							// Receipts go out on another thread because each send is a network
							// call.
							final String chatType2 = chatType;
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									for (int i = 0; i < messages.size(); i++) {
										// Status "1" messages are skipped, and receipts need an
										// available network; the user's own messages are also
										// skipped.
										if (!messages.get(i).status.equals("1")) {
											if (!messages.get(i).senderJid.equals(IdentityPrefs.getPhone()) && NetworkUtils.isNetworkAvailable()) {
												messages.get(i).status = Data.connectionConfig.sendReadMessage2(Utils2.getPhonePart(callerNumber2), messages.get(i).senderJid, chatType2, messages.get(i).messageId);
											}
										}
									}
								}
							});
							thread.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		loadThread.start();
	}

	/**
	 * Posts to the list so the selection is set after the new adapter has been laid out.
	 */
	public static void scrollToBottom() {
		try {
			messageList.post(new Runnable() {
				@Override
				public void run() {
					// For an empty list the position is -1.
					messageList.setSelection(messageList.getCount() - 1);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the ringtone only if one exists and is playing; any error is printed.
	 */
	public static void stopRingtone() {
		Logger.logInfo("IncomingCallActivity", "stopRingtone");
		try {
			if (ringtone != null && ringtone.isPlaying()) {
				ringtone.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers five actions in a ChooseMediaDialog, and each action dismisses it first. Taking a
	 * photo uses request 1, with its output URI kept in Data.notificationUri. Picking and
	 * recording video both use request 4. The gallery opens AlbumSelectActivity with
	 * startActivity, so no result comes back here.
	 */
	private void showAttachmentDialog() {

		final ChooseMediaDialog d =  new ChooseMediaDialog(this, R.layout.dialog_choose_input_chat);
		// A ColorDrawable with color 0 makes the dialog window background transparent.
		d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		d.show();

		d.cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		d.takePhotoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				// A MediaStore row titled <millis>_share.png is inserted, and its URI becomes the
				// camera's EXTRA_OUTPUT.
				String fileName = "share.png";
				fileName = System.currentTimeMillis() + "_" + fileName;
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				// onActivityResult case 1 reads this URI when the camera returns no data.
				Data.notificationUri = Data.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Data.notificationUri);
				try {
					intent.putExtra("return-data", true);
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});


		// The gallery gets the chat jid, the chat type and the selection limit.
		d.chooseGalleryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				String chatType = "chat";
				if (isGroupChat.equals("true")) {
					chatType = "muc";
				}

				Intent galIntent = new Intent(IncomingCallActivitym.this, AlbumSelectActivity.class);
				// The album screen receives callerNumber2 as the chatJid extra.
				galIntent.putExtra("chatJid", callerNumber2);
				galIntent.putExtra("type", chatType);
				galIntent.putExtra("limit", dortevik.config.SelectionConfig.maxSelection);
				startActivity(galIntent);
				overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			}
		});

		// Request 4 is shared by picking and recording, so onActivityResult handles both the same
		// way.
		d.chooseVideoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				Intent gIntent = new Intent();
				gIntent.setType("video/*");
				gIntent.setAction(Intent.ACTION_PICK);
				startActivityForResult(gIntent, 4);
			}
		});

		d.captureVideoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				Intent cIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// getOutputMediaFileUri returns null when its directory cannot be created.
				cIntent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri());
				// Quality 0 selects low video quality, and the size limit comes from the settings.
				cIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				cIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, SettingsPrefs.getMaxFileSize(IncomingCallActivitym.this));
				startActivityForResult(cIntent, 4);
			}
		});
	}

    /**
     * inits all the chat data and views
     */
    private void initChatData() {
        Logger.logInfo("IncomingCallActivity", "initChatData()");
        // The chat header copies the name and avatar already shown on the call screen.
        chatName.setText(nameLabel.getText().toString());
        chatProfileImage.setImageDrawable(avatarImage.getDrawable());

        // loadMessages starts its own thread once this thread calls it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                IncomingCallActivitym.loadMessages();
            }
        }).start();
    }


    /**
     * loads the group members if the opened chat is a group chat
     */
    private void refreshGroupMembers() {
        // isGroupChat is a string flag compared with "true". Any other value loads nothing.
        if (isGroupChat.equals("true")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Both texts are reset before the read, so a failed read leaves them empty.
                    membersTitle = "";
                    participantsText = "";
                    try {
                        // The database is read on a worker thread. The view and Data.callParticipants are
                        // then updated through MainActivity.activity.runOnUiThread.
                        ChatDatabase.getInstance(MainActivity.activity).openDatabase();
                        // participants is replaced with the stored members of callerNumber2.
                        participants = ChatDatabase.getInstance(MainActivity.activity).getMembers2(callerNumber2);
                        ChatDatabase.getInstance(MainActivity.activity).closeDatabase();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    MainActivity.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Data.callParticipants is replaced, not appended to. Each member's list
                            // index is used as its id.
                            Data.callParticipants = new ArrayList<ContactInfo>();

                            for (int counter = 0; counter < participants.size(); counter++) {
                                Data.callParticipants.add(new ContactInfo(counter, participants.get(counter).name, "",
                                        participants.get(counter).imageUri, participants.get(counter).number, null,
                                        300));

                                // The user's own identity is listed with the localized "me" string
                                // instead of a name.
                                if (participants.get(counter).number.equals(Data.connectionManager.getIdentity())) {
                                    membersTitle += MainActivity.activity.getResources().getString(R.string.me) + ", ";
                                    participantsText += MainActivity.activity.getResources().getString(R.string.me) + ", ";
                                } else {
                                    membersTitle += participants.get(counter).name + ", ";
                                    participantsText += participants.get(counter).name + ", ";
                                }

                            }
                            // The final ", " is dropped, e.g. "Me, A, " becomes "Me, A".
                            if (participantsText.length() > 0)
                                participantsText = participantsText.substring(0, participantsText.length() - 2);
                            // statusText changes only when at least one member was found.
                            if (membersTitle.length() > 0) {
                                statusText.setText(membersTitle.substring(0, membersTitle.length() - 2));
                            }

                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Init UI
     */
    private void initViews()
    {
        // Views must exist before onCreate wires the listeners and before any static chat method
        // runs.
        badgeView = (TextView) findViewById(R.id.tvSum);
        answerButton = (ImageView) findViewById(R.id.ivAnswer);
        declineButton = (ImageView) findViewById(R.id.ivDecline);
        nameLabel = (TextView) findViewById(R.id.tvName);
        avatarImage = (ImageView) findViewById(R.id.ivProfile);
        backgroundImage = (ImageView) findViewById(R.id.ivBackground);
        initialsLabel = (TextView) findViewById(R.id.tvTempName);
        chatButton = (ImageView) findViewById(R.id.ivChat);
        chatFrame = (RelativeLayout) findViewById(R.id.chat_frame);
        hangupButton = (ImageView) findViewById(R.id.ivTopBack);
        chatProfileImage = (ImageView) findViewById(R.id.ivChatProfile);
        attachmentButton = (ImageView) findViewById(R.id.ivCamera);
        sendButton = (ImageView) findViewById(R.id.ivSend);
        chatTempName = (TextView) findViewById(R.id.tvChatTempName);
        chatName = (TextView) findViewById(R.id.tvChatName);
        statusText = (TextView) findViewById(R.id.tvMembers);
        messageInput = (EditText) findViewById(R.id.etText);
        messageList = (ListView) findViewById(R.id.lvChat);
        statusLabel = (TextView) findViewById(R.id.tvCallerName);
        infoView = (TextView) findViewById(R.id.tvNumber);
        callIcon = (ImageView) findViewById(R.id.ivIncallIcon);
        // The input uses the OpenSans font from the app's assets.
        messageInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));

        leftArrow = (ImageView) findViewById(R.id.ivLeftArrow);
        rightArrow = (ImageView) findViewById(R.id.ivRightArrow);

        ((AnimationDrawable) leftArrow.getBackground()).start();
        ((AnimationDrawable) rightArrow.getBackground()).start();

        // onAnimationStart and onAnimationEnd match animations by reference against these fields.
        // counterFadeInAnimation and animIn come from the same resource but are separate objects.
        counterFadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
        animIn = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
        animOut = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
        slideUpAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_down);

        // Every animation reports to this activity.
        counterFadeInAnimation.setAnimationListener(this);
        animIn.setAnimationListener(this);
        animOut.setAnimationListener(this);
        slideUpAnimation.setAnimationListener(this);
        slideDownAnimation.setAnimationListener(this);

    }


    /**
     * timer to finish the activity when the call is not answered in time
     */
    private final void startTimeoutTimer() {
        // After 60000 ms, unless Data.isSyncDone was set by answering, declining or opening the
        // chat, a missed-call notification is sent, the socket is closed if open and the screen
        // finishes. With no main activity the process exits.
        timeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
            	// isSyncDone is the only condition; it is checked when the timer fires, not when
            	// it is armed.
            	if (!Data.isSyncDone) {
					 // When appContext is null the notification is skipped and only a warning is
					 // logged. The connection is still handled and the activity still finishes.
					 if (appContext != null) {
						    try
						      {
								String acceptString = appContext.getResources().getString(
								    R.string.missed_call_push_message);

								// The missed-call text holds the placeholder XXX. It is replaced
								// by the callerName extra from callExtras.
								String message = acceptString.replace("XXX", callExtras.getString("callerName"));
								Utils2.sendCallNotification(appContext, callExtras, message, "Quatelin", 1);

						      }
						      catch (Exception e)
						      {
						        e.printStackTrace();
						      }
						  }
						  else {
						    Logger.logWarning("IncomingCallActivity", "context is null");
						  }

						  // The connection is only touched when it exists and isOpen() returns true.
						  if ((connection != null) && (connection.isOpen()))
						  {
						    // The socket is closed only when it exists and isOpen() reports true.
						    connection.close();
						  }

						  // finish() runs whether or not the notification could be built.
						  finish();

						  // System.exit ends the process when no main activity exists.
						  if (MainActivity.activity == null)
						    System.exit(0);
				} 
              
            }
        }, 60000);
    }



    /**
     * Play ringtone
     */
    private void playRingtone()
    {
        // The default ringtone plays only when the audio mode is not in-call and the ring stream
        // volume (stream 2) is above 0. A 300 ms vibration happens in every case.
        if (!isPhoneInUse(this))
        {
            try
            {
                AudioManager mgr = (AudioManager)getSystemService("audio");
                if (mgr.getStreamVolume(2) != 0) {
                    // RingtoneManager type 1 is the ringtone type, and its current default URI is
                    // played.
                    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getActualDefaultRingtoneUri(
                            getApplicationContext(), 1));
                    ringtone.play();
                }
            }
            catch (Exception e)
            {
                Logger.logWarning("IncomingCallActivity", "playRingtone() Exception: " + e);
            }
        }

        try
        {
            // The vibration runs even when the phone is in use or the ringer is silent.
            Vibrator mVibrator = (Vibrator)getSystemService("vibrator");
            mVibrator.vibrate(300L);
        }
        catch (Exception e)
        {
            Logger.logWarning("IncomingCallActivity", "playRingtone() vibration Exception: " + e);
        }
    }


    /**
     * Hides the soft keyboard
     */
    private void hideKeyboard()
    {
        // The decor view's window token is used, so no focused view is needed.
        View view = getWindow().getDecorView().getRootView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    IVoIPObserver getVoipObserver()
    {
        // Created lazily, so onPostResume adds and onPause removes the same object.
        if (this.voipObserver == null) {
            this.voipObserver = new IVoIPObserver() {
                @Override
                public void onBluetoothBtnState(IVoIPObserver.BluetoothButtonsState state, String id, String phoneNumber, Integer signalStrength, Integer batteryLevel)
                {
                    
                }


                @Override
                public void onAudioRouteChange(IVoIPObserver.AudioRoute route) {
                }


                @Override
                public void onCallState(String id, IVoIPObserver.CallState state, String phoneNumber) {
                    // Only the call state callback does work; the other callbacks are empty or
                    // only log.
                    Logger.logInfo("IncomingCallActivity", "CALL_STATE 2: " + state);

                    IncomingCallActivitym.this.getIntent();

                    switch (state) {
                        // Ringing and early states open their screen only for a call id other than
                        // lastCallId. The calling state sets lastCallId, so later events of the
                        // user's own outgoing call do not open a second screen.
                        case CALL_STATE_RINGING:
                            Intent ringingIntent = new Intent(IncomingCallActivitym.this, CallRingingActivity.class);
                            ringingIntent.putExtra("call_id", id);
                            ringingIntent.putExtra("call_number", phoneNumber);


                            ringingIntent.setFlags(16);

                            if ((IncomingCallActivitym.this.lastCallId == null) || (!IncomingCallActivitym.this.lastCallId.equals(id)))
                                IncomingCallActivitym.this.startActivity(ringingIntent);
                            break;
                        // The calling state always opens the ringing screen and records the call
                        // id first.
                        case CALL_STATE_CALLING:
                            Intent callIntent = new Intent(IncomingCallActivitym.this, CallRingingActivity.class);

                            IncomingCallActivitym.this.lastCallId = id;
                            callIntent.putExtra("call_id", id);
                            callIntent.putExtra("call_number", phoneNumber);

                            IncomingCallActivitym.this.startActivity(callIntent);
                            break;
                        // The early state opens CallActivity instead of the ringing screen.
                        case CALL_STATE_EARLY:
                            Intent outIntent = new Intent(IncomingCallActivitym.this, CallActivity.class);
                            outIntent.putExtra("call_id", id);
                            outIntent.putExtra("call_number", phoneNumber);

                            if ((IncomingCallActivitym.this.lastCallId == null) || (!IncomingCallActivitym.this.lastCallId.equals(id)))
                                IncomingCallActivitym.this.startActivity(outIntent);
                            break;
                    }
                }


                @Override
                public void onLog(int level, String record) {
                    Logger.logInfo("IncomingCallActivity", record);
                }


                @Override
                public void onRegisterState(IVoIPObserver.RegisterState state, int responseCode) {
                }


                @Override
                public void onSipStarted() {
                }


                @Override
                public void onSipStartFailed() {
                }


                @Override
                public void onSipStopped() {
                }


                @Override
                public void onBluetoothState(IVoIPObserver.BluetoothState state) {
                    
                }
            };
        }
        return this.voipObserver;
    }


    /**
     * check if the a call is already in progress
     */
    public boolean isPhoneInUse(Context context) {
        boolean phoneIsInUse = false;
        try {
            AudioManager audioManager = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
            int mode = audioManager.getMode();

            // Only MODE_IN_CALL counts as in use. Every other mode, or an exception, yields false.
            switch (mode) {
                case AudioManager.MODE_RINGTONE:
                    phoneIsInUse = false;
                    break;
                case AudioManager.MODE_IN_CALL:
                    phoneIsInUse = true;
                    break;
                case AudioManager.MODE_NORMAL:
                    phoneIsInUse = false;
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return phoneIsInUse;
    }

    /**
     * Builds a path of the form Quatelin/vid_yyyyMMdd_HHmmss.mp4 under external storage. Returns
     * null if the directory is missing and cannot be created. The file itself is not created here.
     */
    public Uri getOutputMediaFileUri() {
        Uri fileUri = null;
        
        String state = Environment.getExternalStorageState();
        if (state != null) {
          // Videos go to a Quatelin folder at the root of external storage.
          File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Quatelin");

          // A directory that is missing and cannot be created leaves fileUri null.
          if ((!mediaStorageDir.exists()) && (!mediaStorageDir.mkdirs()))
            Logger.logDebug("IncomingCallActivity", "failed to create directory");
          else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            // The name is vid_ plus the timestamp plus .mp4, a path for the camera to write to.
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "vid_" + timeStamp + ".mp4");

            fileUri = Uri.fromFile(mediaFile);
          }
        }
        return fileUri;
      }
    /**
     * handles the picked image, the picked video and the answered call
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.logInfo("IncomingCallActivity", "onActivityResult");
        Logger.logInfo("IncomingCallActivity", "requestCode: " + requestCode + "   resultCode: " + resultCode);

        // Request 8 (overlay settings) runs whatever the result code, while requests 1 and 4 need
        // RESULT_OK.
        if ((resultCode == RESULT_OK) || (requestCode == 8)) {
            switch (requestCode) {
                case 1:
                    // A camera that returns data replaces the URI prepared in
                    // Data.notificationUri; otherwise the prepared URI is read.
                    if (intent != null) {
                        Logger.logWarning("IncomingCallActivity", "Intent value:" + intent.toString());
                        if (intent.getData() != null) {
                            Data.notificationUri = intent.getData();
                        }
                    }
                    if (Data.notificationUri != null) {
                        try {
                            Bitmap bitMap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                    Data.notificationUri);
                            // The photo is scaled down and then rotated by its EXIF data. The
                            // rotated bitmap is saved under the current Unix seconds, and its path
                            // replaces Data.notificationUri.
                            bitMap = Utils2.scaleDownToMax(bitMap);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitMap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, stream);

                            bitMap = Utils2.rotateImageByExif(IncomingCallActivitym.this, bitMap, Data.notificationUri);
                            String timeStamp = System.currentTimeMillis() / 1000 + "";
                            // rnd serves as both the message id and the upload filename stem.
                            String rnd = Utils2.generateShortId();
                            Data.notificationUri = Uri
                                    .parse(Utils2.saveAndHideBitmap(bitMap, timeStamp + ""));
                            // jid is passed as the title of uploadAndShareImage.
                            String jid = callerNumber2;
                            String to = "";
                            List<GroupMember> membs = new ArrayList<GroupMember>();
                            if (isGroupChat.equals("true")) {
                                try {
                                    ChatDatabase.getInstance(IncomingCallActivitym.this).openDatabase();
                                    membs = ChatDatabase.getInstance(IncomingCallActivitym.this).getMembers2(
                                            callerNumber2);
                                    ChatDatabase.getInstance(IncomingCallActivitym.this).closeDatabase();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Group members are joined with commas, e.g. 111 and 222 give
                                // "111,222". With a single member the trailing comma remains.
                                for (int i = 0; i < membs.size(); i++) {
                                    to += membs.get(i).number + ",";
                                }
                                // The trim needs at least two members and a final comma.
                                if (membs.size() > 1
                                        && to.length() > 1
                                        && to.substring(to.length() - 1, to.length()).equals(
                                                ",")) {
                                    to = to.substring(0, to.length() - 1);
                                }
                                Logger.logInfo("IncomingCallActivity", "recipients: " + to);
                            } else {
                                to = Utils2.getPhonePart(callerNumber2);
                            }
                            // Offline, the message is shown with status "-1" and not uploaded.
                            // Online it is shown with status "3" and uploaded asynchronously.
                            if (!NetworkUtils.isNetworkAvailable()) {
                                displayImageMessage("", Data.notificationUri + "", Data.connectionManager.getPhone(),
                                        null, "-1", rnd, 1, timeStamp);

                            } else {
                                displayImageMessage("", Data.notificationUri + "", Data.connectionManager.getPhone(),
                                        null, "3", rnd, 1, timeStamp);

                                uploadAndShareImage(Data.notificationUri, jid, to, rnd);

                            }
                            // The rotated bitmap is recycled once saved and handed to the upload.
                            bitMap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Case 4 takes the video URI from the result data.
                case 4:
                    if (intent != null) {
                        Logger.logWarning("IncomingCallActivity", "Intent value:" + intent.toString());
                        Data.videoUri = intent.getData();
                    }
                    // Data.videoUri keeps its earlier value when the result has no intent.
                    if (Data.videoUri != null) {
                        String path2 = Utils2.getPathFromUri(Data.videoUri);
                        File file = new File(path2);
                        long fileSize = file.length();
                        long maxSize = Data.settingsPrefs
                                .getMaxFileSize(IncomingCallActivitym.this);

                        // Videos above the configured maximum size are rejected with a toast
                        // before any thumbnail or message is created.
                        if (fileSize > maxSize) {
                            CustomToast.showToast(this, 1,
                                    getResources().getString(R.string.toast_file_upload_too_large));
                        } else {
                            // A mini thumbnail is made from the video's real path and saved as a
                            // hidden image.
                            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(
                                    Utils2.getRealPathFromUri(Data.videoUri),
                                    MediaStore.Images.Thumbnails.MINI_KIND);
                            // rnd is the message id for both the display and the upload.
                            String rnd = Utils2.generateShortId();
                            String thumbUriString = Utils2.saveAndHideBitmap(thumbnail,
                                    "vid_thumb_"
                                            + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
                            String to = "";
                            String recipients = "";
                            List<GroupMember> membs = new ArrayList<GroupMember>();
                            if (isGroupChat.equals("true")) {
                                try {
                                    ChatDatabase.getInstance(IncomingCallActivitym.this).openDatabase();
                                    membs = ChatDatabase.getInstance(IncomingCallActivitym.this).getMembers2(callerNumber2);
                                    ChatDatabase.getInstance(IncomingCallActivitym.this).closeDatabase();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                for (int i = 0; i < membs.size(); i++) {
                                    to += membs.get(i).number + ",";
                                }
                                if (membs.size() > 1
                                        && to.length() > 1
                                        && to.substring(to.length() - 1, to.length()).equals(",")) {
                                    to = to.substring(0, to.length() - 1);
                                }
                                Logger.logInfo("IncomingCallActivity", "recipients: " + to);
                                // Group sends pass the member list as recipients with chat type
                                // "muc". One-to-one sends pass the phone part of callerNumber2 with chat
                                // type "chat".
                                recipients = to;
                                to = "muc";
                            } else {
                                to = Utils2.getPhonePart(callerNumber2);
                                recipients = to;
                                to = "chat";
                            }
                            // The thumbnail URI is parsed once and used for both display and
                            // upload.
                            Uri thumbUri = Uri.parse(thumbUriString);
                            try {
                                String timeStamp = System.currentTimeMillis() / 1000 + "";
                                // Offline, the video is shown with status "-1"; online with "3",
                                // followed by the upload.
                                if (!NetworkUtils.isNetworkAvailable()) {
                                    displayVideoMessage("", Data.videoUri + "", Data.connectionManager.getPhone(),
                                            thumbUri.getPath(), null, "-1", rnd, 1, timeStamp);

                                } else {
                                    displayVideoMessage("", Data.videoUri + "", Data.connectionManager.getPhone(),
                                            thumbUri.getPath(), null, "3", rnd, 1, timeStamp);

                                    // Values are copied into finals for the worker thread, because
                                    // the upload blocks.
                                    final Uri videoUri = Data.videoUri;
                                    final String jid = Utils2.getPhonePart(callerNumber2);
                                    final String recipientsCopy = recipients;
                                    final String chatTypeValue = to;
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            uploadAndShareVideo(videoUri, jid, recipientsCopy, thumbUri, rnd,
                                                    chatTypeValue);
                                        }
                                    }).start();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 8:
                    // Repeats the answer steps of the touch listener's overlay branch once the
                    // overlay settings screen has returned.
                    answerButton.setVisibility(View.INVISIBLE);
                    Data.lastCountry = callerNumber2;
                    Data.isSyncDone = true;
                    Data.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Call answer")
                            .setLabel(Data.connectionManager.getPhone()).build());
                    Data.voipHelper = new ContactInfo(0, IncomingCallActivitym.callerName, "", "",
                            IncomingCallActivitym.callerNumber, null);
                    // Starts the overlay service only while isCallAnswered is false, so it is not
                    // started twice.
                    if (isCallAnswered == false)
                        startService(new Intent(this, CallOverlayViewService.class));
                    // isConferenceCall is passed through unchanged to placeCall.
                    placeCall(callerNumber, true, this.isConferenceCall);
                    break;

            }
        }
    }


    @Override
    public void onAnimationEnd(Animation animArg) {
        // When a fade-out ends, the arrows, decline and chat buttons and the badge are hidden and
        // the chat button is disabled, so only the swiped button remains.
        if (animArg == animOut) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
            declineButton.setVisibility(View.INVISIBLE);
            chatButton.setVisibility(View.INVISIBLE);
            badgeView.setVisibility(View.INVISIBLE);
            chatButton.setEnabled(false);
        }

        // The badge becomes visible only after its fade-in finishes.
        if (animArg == counterFadeInAnimation) {
            badgeView.setVisibility(View.VISIBLE);
        }
        // The chat frame leaves the layout only after it has slid down.
        if (animArg == slideDownAnimation) {
            chatFrame.setVisibility(View.GONE);
        }

    }


    /**
     * No animation repeats are handled.
     */
    @Override
    public void onAnimationRepeat(Animation animArg) {

    }


    @Override
    public void onAnimationStart(Animation animArg) {
        // The slide-down start hides the keyboard and resets the unread badge.
        if (animArg == slideDownAnimation) {
            hideKeyboard();
        }
        if (animArg == slideDownAnimation) {
            unreadCount = 0;
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Back is ignored, so the screen is left only by answering, declining, the timeout or call
	 * events.
	 */
	@Override
	public void onBackPressed() {
    
	}

    /**
     * Sets the lock-screen window flags and the static state, reads the call extras and chooses
     * group or one-to-one display. It loads the avatar and background, then starts the ringtone
     * and the timeout and wires the chat controls. Without extras the screen finishes, but the
     * ringtone, timeout and listeners are still set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call_m);

        // Data.lastCaller records the start time in Unix seconds.
        Data.lastCaller = "" + System.currentTimeMillis() / 1000L;

        // These flags let the screen show over the keyguard, wake the device and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // callStatus restarts at 0 so the first idle report of this screen is skipped.
        callStatus = 0;

        isRegistered = false;
        // answerCount and isSyncDone are reset so the new call dials on its first answer event and
        // the timeout applies.
        answerCount = 0;
        Data.isSyncDone = false;
        // Data.currentActivity becomes this screen, which the static chat and socket code use for
        // UI work and database access.
        Data.currentActivity = this;

        activity = this;
        appContext = this;

        initViews();

        // -1 is passed for every media resource to VoipClient.
        VoipClient.getInstance().setMediaResources2(this, -1, -1, -1, -1, -1, -1, -1);

        answerButton.setOnTouchListener(answerTouchListener);
        declineButton.setOnTouchListener(declineTouchListener);
        // Android has native call states, we'll automatically pick them up by
        // listening for changes.
        initPhoneStateListener();
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The phone listener is registered here and unregistered in onDestroy.
        phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Parse the intent
        callExtras = getIntent().getExtras();
        // Both null and empty extras skip the setup; only null extras finish the screen.
        if (callExtras != null) {
            if (!callExtras.isEmpty()) {
                callerNumber = callExtras.getString("callerNumber");
                message = callExtras.getString("message");
                isGroupChat = callExtras.getString("isConf");
                did = callExtras.getString("did");
                callerName = callExtras.getString("callerName");
                from = callExtras.getString("from");

                callId = callExtras.getString("callId");
                phoneNumber = callExtras.getString("recipientNumbers");
                callSid = callExtras.getString("recipientNames");

                // lockScreenAvailable becomes isCallAnswered.
                isCallAnswered = callExtras.getBoolean("lockScreenAvailable");

                // callerIdentity defaults to the user's phone when the extras have no identity.
                callerIdentity = Data.connectionManager.getPhone();
                if (callExtras.containsKey("identity")) {
                    callerIdentity = callExtras.getString("identity");
                }

                if (isGroupChat.equals("true")) {
                    if (callExtras.containsKey("jid")) {
                        callerNumber2 = callExtras.getString("jid");
                    }
                    // Group calls open the group chat, one-to-one calls the caller's chat.
                    Data.openChatJid = callerNumber2;
                } else {
                    Data.openChatJid = callerNumber;
                    callerNumber2 = callerNumber + ":" + callerIdentity;
                    // Asks for the caller's last-seen state.
                    Data.connectionConfig.getLastSeen(Utils2.getPhonePart(callerNumber2));
                }

                Logger.logInfo(TAG, "jid: " + callerNumber2);

                boolean exists = false;

                // check if the called identity is a known identity contact
                try {
                    // The identity lookup is wrapped so a database failure just counts as an
                    // unknown identity.
                    data.ChatDatabase.getInstance(appContext).openDatabase();

                    data.NumberRecord n = data.ChatDatabase.getInstance(Data.currentActivity).getIdentityByNumber(callerIdentity);

                    ChatDatabase.getInstance(appContext).closeDatabase();
                    // Only a record of status "1" counts as a known identity contact. A record of any
                    // other status is treated like no record.
                    if (n != null && "1".equals(n.status)) {
                        exists = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An unknown identity triggers a sync of identities from the server.
                if (!exists) {
                    handleMissingContact();
                }

                // The unread count is read for the chat jid just set.
                initCounter2(callerNumber2);

                // group chat
                if (isGroupChat.equals("true")) {
                    // Group calls show the caller's name in the status label and hide the number.
                    statusLabel.setText("Caller: " + callerName);
                    infoView.setVisibility(View.GONE);
                    isConferenceCall = true;
                    data.Data.callerName = callerName;
                    data.Data.callType = "group";
                    // The groupName extra, when present, replaces callerName in the display.
                    if (callExtras.containsKey("groupName")) {
                        groupName = callExtras.getString("groupName");
                        callerName = groupName;
                    }
                    // The call is logged in history on a worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            data.ChatDatabase.getInstance(IncomingCallActivitym.this).openDatabase();
                            data.ChatDatabase.getInstance(IncomingCallActivitym.this).addLog(new data.HistoryEntry(callerNumber2, callerNumber, "" + System.currentTimeMillis() / 1000L, 1, 1));
                            data.ChatDatabase.getInstance(IncomingCallActivitym.this).closeDatabase();
                        }
                    }).start();
                    // refreshGroupMembers starts its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            refreshGroupMembers();
                        }
                    }).start();
                } else {
                    // When the call went to a secondary identity known to the database, a green
                    // label shows the call_to text with its profile name in place of XXX;
                    // otherwise the label is hidden.
                    if (!callerIdentity.equals(Data.connectionManager.getPhone())) {
                        data.ChatDatabase.getInstance(IncomingCallActivitym.this).openDatabase();
                        data.NumberRecord n = data.ChatDatabase.getInstance(IncomingCallActivitym.this).getIdentityByNumber(callerIdentity);
                        data.ChatDatabase.getInstance(IncomingCallActivitym.this).closeDatabase();
                        if (n != null) {
                            String text = getResources().getString(R.string.call_to).replace("XXX", n.profileName);
                            statusLabel.setBackgroundResource(R.drawable.rounded_corner_green);
                            statusLabel.setTextColor(Color.parseColor("#000000"));
                            statusLabel.setText(text);
                        } else
                            statusLabel.setVisibility(View.GONE);
                    } else
                        statusLabel.setVisibility(View.GONE);

                    // A caller number made only of digits is shown with a plus, e.g. 4912345 as
                    // +4912345; anything else as given.
                    if (callerNumber.matches("[0-9]+")) {
                        infoView.setText("+" + callerNumber);
                    } else {
                        infoView.setText(callerNumber);
                    }
                    callIcon.setVisibility(View.GONE);
                    isConferenceCall = false;
                    data.Data.callType = "private";
                }
                // callerName here may already be the group name.
                nameLabel.setText(callerName);

                if (isGroupChat.equals("true")) {
                    Logger.logInfo(TAG, "group jid: " + callerNumber2);
                    if (!callerNumber2.equals("")) {
                        // Group avatars: a saved <jid>.jpeg is used first, then <jid>_gen.jpeg,
                        // else the image is downloaded. Blurred copies fill the background.
                        final File fi = dataFile(callerNumber2 + ".jpeg");
                        final File fi2 = dataFile(callerNumber2 + "_gen.jpeg");
                        if (!fi.exists() && !fi2.exists()) {
                            File generatedFile = dataFile(callerNumber2 + "_gen.jpeg");
                            if (generatedFile.exists()) {
                                Picasso.with(this).load(Uri.fromFile(generatedFile)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                                Picasso.with(this).load(Uri.fromFile(generatedFile)).placeholder(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                            } else {
                                Logger.logInfo(TAG, "download group image");
                                // The download URL carries the credentials, so only a masked copy
                                // is logged.
                                String url = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=groupImage&fileId=" + callerNumber2 + "&preview=true&from=";
                                Logger.logInfo(TAG, "url: " + url.replace("&token=" + Data.connectionManager.getPassword(), "&token=***"));
                                Picasso.with(this).load(url).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                                Picasso.with(this).load(url).placeholder(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                            }
                        } else if (fi2.exists() && !fi.exists()) {
                            // With only the generated image, the background shows the default
                            // group drawable without blur.
                            Picasso.with(this).load(Uri.fromFile(fi2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                            Picasso.with(this).load(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).into(backgroundImage);
                        } else if (fi.exists()) {
                            Picasso.with(this).load(Uri.fromFile(fi)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    // A saved file Picasso cannot decode is deleted, and the
                                    // generated image is tried instead.
                                    Logger.logWarning(TAG, "onError()");
                                    try {
                                        fi.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (fi2.exists()) {
                                            Picasso.with(Data.currentActivity).load(Uri.fromFile(fi2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // The background blurs the same saved file.
                            Picasso.with(this).load(Uri.fromFile(fi)).placeholder(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                        } else {
                            Logger.logInfo(TAG, "no group image - re-create combain image");
                            if (participants != null) {
                                Bitmap combainImage = Utils2.combineImages(participants, false);
                                String fullGroupImagePath = Utils2.saveAndHideBitmap(combainImage, callerNumber2 + "_gen");
                                if (fullGroupImagePath != null) {
                                    File f = new File(fullGroupImagePath);
                                    if (f.exists()) {
                                        Picasso.with(this).load(Uri.fromFile(f)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Logger.logInfo(TAG, "private");
                    // An empty caller number falls back to the color image with initials.
                    if (!callerNumber.equals("")) {

                        // Private avatar: the saved file first, re-downloaded on a decode error.
                        // With no file it is downloaded, and a color image with initials is used
                        // when that fails too.
                        final File fi = dataFile(callerNumber + ".jpeg");
                        if (fi.exists()) {

                            Picasso.with(this).load(Uri.fromFile(fi)).placeholder(R.drawable.default_profile_ws).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    // The failed file is deleted so the next call downloads it
                                    // again.
                                    Logger.logWarning(TAG, "onError()");
                                    try {
                                        fi.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    String p = "";
                                    try {
                                        // The download and save run inside the Picasso error
                                        // callback.
                                        String url = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + callerNumber + "&preview=true&from=";
                                        Logger.logInfo(TAG, "url: " + url.replace("&token=" + Data.connectionManager.getPassword(), "&token=***"));
                                        Bitmap bitmap = Utils2.getSmallBitmapFromUrl(url, 300);
                                        if (bitmap != null) {
                                            p = Utils2.saveAndHideBitmap(bitmap, callerNumber);
                                            updateContactUri(callerNumber, p);
                                            Logger.logInfo(TAG, "FILE_DOWNLOAD Success " + p);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.logInfo(TAG, "FILE_DOWNLOAD Failed");
                                    }

                                    File fi2 = null;
                                    try {
                                        if (!p.equals("")) {
                                            fi2 = new File(p);
                                        }
                                        if (fi2 != null && fi2.exists()) {
                                            Picasso.with(IncomingCallActivitym.this).load(Uri.fromFile(fi2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                                            Picasso.with(IncomingCallActivitym.this).load(Uri.fromFile(fi2)).placeholder(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // The background uses the same saved file, blurred.
                            Picasso.with(this).load(Uri.fromFile(fi)).placeholder(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                        } else {
                            // p stays empty when the download fails, which selects the color
                            // fallback.
                            String p = "";
                            try {
                                String url = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + callerNumber + "&preview=true&from=";
                                Logger.logInfo(TAG, "url: " + url.replace("&token=" + Data.connectionManager.getPassword(), "&token=***"));
                                // Fetched at 300 and saved under the caller's number; the stored
                                // contact path is updated.
                                Bitmap bitmap = Utils2.getSmallBitmapFromUrl(url, 300);
                                if (bitmap != null) {
                                    p = Utils2.saveAndHideBitmap(bitmap, callerNumber);
                                    updateContactUri(callerNumber, p);
                                    Logger.logInfo(TAG, "FILE_DOWNLOAD Success " + p);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logInfo(TAG, "FILE_DOWNLOAD Failed");
                            }
                            File fi2 = null;
                            if (!p.equals("")) {
                                fi2 = new File(p);
                            }
                            if (fi2 != null && fi2.exists()) {
                                Picasso.with(this).load(Uri.fromFile(fi2)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                                Picasso.with(this).load(Uri.fromFile(fi2)).placeholder(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                            } else {
                                try {
                                    // A color image chosen from callerName serves as the avatar,
                                    // with initials on top.
                                    final File file = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(callerName))));
                                    if (file.exists()) {
                                        Picasso.with(this).load(Uri.fromFile(file)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                                        Picasso.with(this).load(Uri.fromFile(file)).placeholder(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                                        String contactInitials = "";
                                        try {

                                            // Initials are the first letters of the first two
                                            // words, e.g. "First Last" gives "FL". A single word
                                            // gives its first two letters. A one-letter name
                                            // throws, which leaves the initials empty.
                                            String initials[] = callerName.split(" ");
                                            if (initials.length >= 2) {
                                                String splitedFullNames = initials[0].substring(0, 1) + initials[1].substring(0, 1);
                                                contactInitials = splitedFullNames;
                                            } else {
                                                contactInitials = callerName.substring(0, 2);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        initialsLabel.setText(contactInitials.toUpperCase());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    initialsLabel.setText("");
                                }
                            }
                        }
                    } else {
                        // No caller number: the same color fallback as above.
                        try {
                            final File file = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(callerName))));
                            if (file.exists()) {
                                Picasso.with(this).load(Uri.fromFile(file)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(avatarImage);
                                Picasso.with(this).load(Uri.fromFile(file)).placeholder(R.drawable.group_call_bg).resize(sizeSmall, sizeLarge).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                                String contactInitials = "";
                                try {

                                    String initials[] = callerName.split(" ");
                                    if (initials.length >= 2) {
                                        String splitedFullNames = initials[0].substring(0, 1) + initials[1].substring(0, 1);
                                        contactInitials = splitedFullNames;
                                    } else {
                                        contactInitials = callerName.substring(0, 2);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                initialsLabel.setText(contactInitials.toUpperCase());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            initialsLabel.setText("");
                        }
                    }
                }
            }
        } else {
            // Missing extras finish the screen, although the setup below still runs.
            Logger.logWarning(TAG, "extras is null!");
            finish();
        }

        // The ringtone starts after the extras are read, whatever their content.
        playRingtone();
        startTimeoutTimer();

        // Opening the chat sets isSyncDone, which keeps the timeout from finishing the screen. It
        // takes this chat's unread count off the stored badge, joins the group room for groups and
        // slides the chat frame up.
        chatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // firstLoad makes the coming load fetch file counters.
                firstLoad = true;
                unreadCount = 0;
                badgeView.setVisibility(View.INVISIBLE);
                data.Data.isSyncDone = true;
                // connectionState records that the chat frame on the call screen is open.
                data.Data.connectionState = "IncomingCallChatFrame";
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (Data.currentActivity != null) {
                                data.ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                // This chat's unread count is read before markMessagesRead clears
                                // it during the load.
                                int count = data.ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(callerNumber2);

                                data.ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                                SharedPreferences pref = Data.currentActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
                                int badge = pref.getInt("badge", 0);
                                // The badge shrinks by this chat's count, e.g. 7 minus 3 unread
                                // leaves 4.
                                pref.edit().putInt("badge", badge - count).commit();
                                Utils2.setBadgeCount(Data.currentActivity, pref.getInt("badge", 0));
                            }

                        } catch (Exception ce) {
                            ce.printStackTrace();
                        } catch (Throwable t) {
                            Logger.logWarning(TAG, "Throwable ignored");
                        }
                    }
                }).start();

                try {
                    // Group chats rejoin the room through createGroup3 on a worker thread.
                    if (isGroupChat.equals("true")) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                data.Data.connectionConfig.createGroup3(Utils2.getPhonePart(callerNumber2), data.Data.connectionManager.getIdentity(), null);
                            }
                        }).start();
                    }
                } catch (Exception ce) {
                    ce.printStackTrace();
                }

                // The chat is loaded before the frame becomes visible.
                initChatData();
                chatFrame.setVisibility(View.VISIBLE);
                chatFrame.startAnimation(slideUpAnimation);
            }
        });

        hangupButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sliding down hides the chat; onAnimationEnd then sets the frame to GONE.
                chatFrame.startAnimation(slideDownAnimation);
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Empty and whitespace-only texts are not sent.
                if (!messageInput.getText().toString().equals("") && messageInput.getText().toString().trim().length() != 0) {

                    // Dropping the reference lets the next typing burst start a new pause thread.
                    pollThread = null;

                    String type = isGroupChat.equals("true") ? "muc" : "chat";
                    // A paused state is sent first so the peer's typing indicator ends before the
                    // message arrives.
                    Data.connectionConfig.sendPauseMessage2(Utils2.getPhonePart(callerNumber2), Data.connectionManager.getPhone(), type);

                    sendMessage(messageInput.getText().toString(), Utils2.getPhonePart(callerNumber2), Data.connectionManager.getPhone());
                }
            }
        });

        // The camera button opens the media choice dialog.
        attachmentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAttachmentDialog();
            }
        });

        // Typing sends composing once per burst. After that, a thread waits until 6 seconds pass
        // without a change and then sends paused. If typing stops at time t, the thread wakes
        // every second and sends paused between t+6 and t+7 seconds.
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

                // Every change moves the pause deadline forward.
                lastTypingTime = SystemClock.elapsedRealtime();
                // A new pause thread starts only after composing was sent and no other thread
                // runs.
                if (isRegistered && pollThread == null) {
                    isRegistered = false;
                    // Create the polling thread, waits for pause then calls
                    // send pause message
                    pollThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Sleeps in 1-second steps until 6000 ms pass without typing.
                            while (SystemClock.elapsedRealtime() - lastTypingTime < 6000L) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            String type = isGroupChat.equals("true") ? "muc" : "chat";
                            Data.connectionConfig.sendPauseMessage2(Utils2.getPhonePart(callerNumber2), Data.connectionManager.getPhone(), type);
                            pollThread = null;
                        }
                    });
                    pollThread.start();
                }
                // enable/disable send
                if (XmppClient.connection != null) {
                    // The send icon tracks the text and the network only while an XMPP connection
                    // exists.
                    if (arg0.length() > 0 && !messageInput.getText().toString().trim().equals("") && NetworkUtils.isNetworkAvailable()) {
                        // enable
                        sendButton.setImageResource(R.drawable.chat_send_hov);
                    } else {
                        // disable
                        sendButton.setImageResource(R.drawable.chat_send);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only the first change of a burst sends composing.
                if (!isRegistered) {
                    isRegistered = true;

                    String type = isGroupChat.equals("true") ? "muc" : "chat";
                    Data.connectionConfig.sendComposingMessage2(Utils2.getPhonePart(callerNumber2), Data.connectionManager.getPhone(), type);
                }

            }
        });

    }

    /**
     * Resolves name under the data directory. If the canonical path leaves it, e.g. "../x.jpeg",
     * only the last path component is kept, giving x.jpeg in the directory. A failing canonical
     * check uses the same fallback.
     */
    private static File dataFile(String name) {
        File base = new File("/storage/emulated/0/.QuatelinData/");
        File f = new File(base, name);
        try {
            // The separator is appended so a sibling directory with a longer name does not pass
            // the prefix test.
            if (f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                return f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(base, new File(name).getName());
    }

    /**
     * The called identity is not among this device's identities, so they are synced from the server.
     */
    private void handleMissingContact() {
        Data.simPrefs.syncIdentities();
    }

    /**
     * Clears the static activity first so socket handlers no longer finish it. It then cancels the
     * handlers, the phone listener and the ringtone, clears isDirty and starts CallService.
     * Without a main activity the last-seen state is set; without overlay rights the XMPP
     * connection is dropped on a worker thread.
     */
    @Override
    public void onDestroy()
    {
        Logger.logInfo( "IncomingCallActivity", "onDestroy()" );
        // Cleared before super.onDestroy, so static checks see the screen as gone right away.
        activity = null;
        super.onDestroy();
        // Removing all callbacks stops a pending timeout from running on a destroyed screen.
        handler.removeCallbacksAndMessages( null );
        timeoutHandler.removeCallbacksAndMessages( null );
        ((TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE )).listen( phoneStateListener, PhoneStateListener.LISTEN_NONE );

        stopRingtone();

        // isDirty is cleared so the phone-idle handler cleans up normally again.
        Data.isDirty = false;

        // CallService starts every time this screen is destroyed.
        Intent intent = new Intent( this, CallService.class );
        startService( intent );

        // Without a main activity the default status text is set as last seen, with "bg".
        if (MainActivity.activity == null)
        {
            Data.connectionConfig.setLastSeen( getResources().getString( R.string.default_status ), "bg" );
        }

        // Both the stored preference and the system overlay right must be missing.
        if ((!Data.settingsPrefs.isOverlayPermission( this )))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays( Data.appContext ))
            {
                Logger.logInfo( "IncomingCallActivity", "close activities" );
                if ((MainActivity.activity == null) )
                {
                    Thread disconnectionThread = new Thread( new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // Disconnects only a connection that exists and reports itself
                                // connected.
                                if (Data.connectionConfig.connection != null && Data.connectionConfig.connection.isConnected())
                                {
                                    Data.connectionConfig.disconnect();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } );
                    disconnectionThread.start();
                }
            }
        }

    }

    /**
     * Undoes the registrations of onPostResume and onResume. For one-to-one chats presence is
     * unsubscribed, and onStart subscribes again.
     */
    @Override
    protected void onPause()
    {
        VoipClient.getInstance().removeObserver( voipObserver );
        Data.getUiChangesObserver().deleteObserver( this );
        refreshHandler.removeCallbacks( refreshRunnable );
        super.onPause();


        // appVisible is set true in onResume.
        MainActivity.appVisible = false;

        if (isGroupChat.equals( "false" ))
        {
            Data.connectionConfig.subscribe2( Utils2.getPhonePart( callerNumber2 ), "false" );
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // The observer is added here and removed in onPause.
        VoipClient.getInstance().addObserver( getVoipObserver() );
        // The refresh loop starts 1500 ms after resume.
        refreshHandler.postDelayed( refreshRunnable, 1500 );
    }

    /**
     * The screen stays only if Data.activeCall or Data.isPaused is true on resume. An active call
     * re-adds the overlay view, while otherwise the ringtone stops and MainActivity replaces this
     * screen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        MainActivity.appVisible = true;

        // Reconnects the XMPP connection on every resume.
        Data.connectionConfig.reconnect();


        Data.getUiChangesObserver().addObserver( this );
        Logger.logInfo( "IncomingCallActivity", "Data.activeCall " + Data.activeCall );

        try
        {
            if (Data.activeCall)
            {
                // The floating call view is added to the window again while a call is active.
                CallOverlayViewService.windowManager.addView( CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams );

            }
            else
            {
                if (!Data.isPaused)
                {
                    Data.isUploading = false;
                    stopRingtone();
                    Intent intent = new Intent( this, MainActivity.class );
                    startActivity( intent );
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // When the main activity is gone, an active non-overlay call screen is brought to the
        // front.
        if (MainActivity.activity == null && NonOverlayCallActivity.instance != null && Data.activeCall)
        {
            Intent intent = new Intent( this, NonOverlayCallActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            startActivity( intent );
        }

    }

    /**
     * Observer callback; changes from Data.getUiChangesObserver are ignored.
     */
    @Override
    public void update(Observable arg0, Object arg1)
    {

    }

    /**
     * Starts a worker thread that waits for the XMPP connection and then subscribes to the
     * caller's presence in one-to-one chats.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Thread subscribeThread = new Thread( new Runnable()
        {
            public void run()
            {
                // wait up to 60 * 500 ms for the connection before subscribing
                int counter = 0;
                // The wait ends on a connection or after 60 rounds, about 30 seconds.
                while (( Data.connectionConfig.connection == null || !Data.connectionConfig.connection.isConnected() ) && counter < 60)
                {
                    try
                    {
                        Thread.sleep( 500 );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    counter++;
                }

                // The subscription is sent after the wait whether or not a connection came up.
                if (isGroupChat.equals( "false" ))
                {
                    Data.connectionConfig.subscribe2( Utils2.getPhonePart( callerNumber2 ), "true" );
                }
            }
        } );
        subscribeThread.start();
    }
}
