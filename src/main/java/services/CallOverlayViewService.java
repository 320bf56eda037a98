/*
 * Runs a floating in-call window, drawn over other apps, that shows the other party's name, number
 * and picture, a running call timer, speaker, mute and Bluetooth controls, and a chat frame for
 * the call's conversation. onCreate checks for a current activity and overlay permission, loads
 * the shared animations, then initFloatingView2 inflates one layout, binds its widgets into mostly
 * static fields, wires every listener, starts a one-second timer and adds the view to the window
 * manager. Because the widgets, message list and flags are static, helpers such as displayMessage,
 * loadMessages, updateFileCounters and hangupCall3 can be called from other screens while the
 * overlay lives, and they read call state from Data. onDestroy removes the window, cancels the
 * timer, clears call state and finishes the call screens.
 */
package services;

import adapters.GroupMembersAdapter;
import adapters.MessageAdapter;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.squareup.picasso.Picasso;
import com.quatelin.R;
import com.quatelin.call.CallActivity;
import com.quatelin.call.CallRingingActivity;
import com.quatelin.call.IncomingCallActivitym;
import com.quatelin.chat.ChatActivity;
import com.quatelin.group.GroupInfoActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.GroupsFragment;
import com.quatelin.main.chats.RecentCallsFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ContactDetails;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import data.NumberRecord;
import data.SettingsPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import dortevik.activities.AlbumSelectActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.Logger;
import utils.NetworkUtils;
import utils.TooltipWindow;
import utils.Utils2;
import utils.image.StackBlurTransformation;
import utils.image.CircleTransform;

import voip.VoipClient;

/**
 * Acts as the listener for every animation made in loadAnimations, so onAnimationEnd and
 * onAnimationStart can chain fades, blink the status text and toggle visibility by checking which
 * animation instance fired.
 */
public class CallOverlayViewService extends Service implements Animation.AnimationListener {
    /**
     * Kept static with layoutParams so show() can put floatingView back after the minimize or
     * Bluetooth buttons removed it from the window manager.
     */
    public static WindowManager windowManager;
    public static WindowManager.LayoutParams layoutParams;
    /**
     * The inflated call window; set to null by onDestroy after it is removed, so a non-null value
     * means the overlay was created and not yet torn down.
     */
    public static View floatingView;
    /**
     * Rebuilt on the UI thread by loadMembers each time the participant grid is filled.
     */
    public static GroupMembersAdapter membersAdapter;
    public static ImageView declineButton;
    public static ImageView backgroundImage;
    public static ImageView profileImage;
    /**
     * Shows "Caller: ..." in group calls, or the call-from or call-to text for a second identity
     * in private calls; hidden otherwise.
     */
    public static TextView callerNameText;
    public static ImageView inCallIcon;
    public static TextView numberText;
    public static TextView nameText;
    /**
     * Status line under the name; hangupCall3 and the decline button set it to the call-ended
     * text, and the status fades blink it.
     */
    public static TextView bottomText;
    /**
     * Holds the initials drawn over the generated colour avatar, or an empty string when a real
     * picture is shown.
     */
    public static TextView tempNameText;
    public static ImageView speakerButton;
    public static ImageView muteButton;
    public static ImageView bluetoothButton;
    /**
     * Hidden by resetCallUi and made invisible for group calls.
     */
    public static ImageView recipientStatusIcon;
    /**
     * Unread-message badge on the chat button; initCounter4 fills it and the chat and back buttons
     * hide it again.
     */
    public static TextView sumText;
    public static TextView statText;
    public static ImageView minimizeButton;
    /**
     * Shows the call duration written by timerRunnable each second; onDestroy hides it.
     */
    public static TextView counterText = null;
    public static TextView callStatusText;
    public static ImageView callStatusIcon;
    public static ImageView chatButton;
    /**
     * Chat panel inside the call window; shown by the chat button and hidden by the back button or
     * when slideDown ends.
     */
    public static RelativeLayout chatFrame;
    /**
     * Black cover shown while the proximity sensor reports a near object, so the call controls are
     * hidden against the ear.
     */
    public static RelativeLayout blackLayout;
    public static RelativeLayout callStatusLayout;
    public static NotificationManager notificationManager;
    /**
     * Invite popup whose "no" text hides it again.
     */
    public static RelativeLayout invitePopup;
    public static TextView popupTitle;
    public static TextView popupText;
    public static TextView popupNoButton;
    /**
     * Each animation is its own instance with this service as listener; onAnimationEnd tells them
     * apart by reference, which is why fadeInAlt, fadeOutAlt, statusFadeIn and statusFadeOut are
     * loaded separately even though they use the same fade resources as fadeIn and fadeOut.
     */
    public static Animation fadeOut;
    public static Animation fadeIn;
    public static Animation slideUp;
    public static Animation slideDown;
    public static Animation fastFadeIn;
    public static Animation fastFadeOut;
    public static Animation fadeOutAlt;
    public static Animation fadeInAlt;
    /**
     * Together with statusFadeIn drives the blinking of bottomText: its end starts statusFadeIn
     * only while blinkStatus is set, and statusFadeIn's end always starts it again.
     */
    public static Animation statusFadeOut;
    public static Animation statusFadeIn;

    public static ListView chatList;
    /**
     * Backs chatList; loadMessages replaces it with a new adapter over the freshly read messages
     * list, and the display and counter helpers notify it.
     */
    public static MessageAdapter messageAdapter;

    /**
     * Sheet with the take-photo, gallery, video and cancel choices opened by the camera button.
     */
    public static RelativeLayout chooseInputLayout;

    public static TextView chatTempName;
    public static TextView chatName;
    public static TextView chatMembers;
    public static TextView cancelText;
    public static TextView takePhotoText;
    public static TextView chooseGalleryText;
    public static TextView chooseVideoText;
    public static EditText messageInput;

    /**
     * These three flags mirror the speaker, mute and Bluetooth button icons; each click flips the
     * flag and the matching AudioManager setting together.
     */
    public static boolean speakerOn = false;
    public static boolean muteOn = false;
    public static boolean bluetoothOn = false;
    /**
     * While true, a finished statusFadeOut restarts statusFadeIn so the status text keeps
     * blinking; this class only reads it.
     */
    public static boolean blinkStatus = false;
    /**
     * Set by timerRunnable when the call reaches its second minute while Data.isUploading is set;
     * onCreate clears it and onDestroy consumes it to show the rating popup.
     */
    public static boolean showRatePopup = false;
    /**
     * Chooses the tooltip shown when the profile picture is tapped; only the values 0 to 5 and 9
     * have a text, any other value shows nothing.
     */
    public static int contactCallStatus = 0;
    /**
     * One-shot switch for loadMessages: the chat button sets it, and the next message load fetches
     * the file counters once and clears it.
     */
    public static boolean loadFileCounters = true;
    /**
     * Conversation key for the chat frame: the group id for group calls, or the peer number joined
     * to the call identity with a colon for private calls.
     */
    public static String chatJid = "";
    /**
     * Number of 20-message pages loadMessages reads, so page 1 loads the latest 20; onCreate
     * resets it to 1.
     */
    public static int page = 1;
    public static List<GroupMember> groupMembers = new ArrayList<>();
    /**
     * Comma-separated member names rebuilt by loadGroupMemberNames; membersText fills chatMembers
     * and membersNames keeps the same list.
     */
    public static String membersText = "";
    public static String membersNames = "";
    /**
     * Timestamp and message id of the last media message shown; displayImageMessage and
     * displayVideoMessage skip a call only when both match, so a repeated delivery of the same
     * message is not stored twice.
     */
    public static String lastTimestamp = "";
    public static String lastMessageId = "";
    public static NotificationCompat.Builder notificationBuilder;
    // Target size of the blurred background image
    public static int backgroundHeight = 175;
    public static int backgroundWidth = 125;
    /**
     * Unread count read by initCounter4 for the badge; cleared when the chat frame opens or
     * closes.
     */
    public static int unreadCount = 0;
    public static boolean autoShow = true;
    /**
     * Last Bluetooth broadcast action received by bluetoothReceiver, logged by initBluetooth.
     */
    public static String btState = "";
    /**
     * Built by loadMembers from Data.callParticipants followed by Data.blockedContacts, and handed
     * to the member grid adapter.
     */
    public static List<ContactInfo> participants;
    public static SensorManager sensorManager;
    public static Sensor proximitySensor;
    public static SensorEventListener proximityListener;
    /**
     * Default Bluetooth adapter, set in onCreate before initFloatingView2 runs; null on devices
     * without Bluetooth, which every Bluetooth path checks or catches.
     */
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Ticks once a second for the call counter; cancelled by the decline button and by onDestroy.
     */
    private Timer timer;
    /**
     * Created in onCreate only when a current activity exists, and used by the profile picture
     * click to show status tooltips.
     */
    private TooltipWindow tooltip;
    private ImageView backButton;
    private ImageView chatProfileImage;
    private ImageView cameraButton;
    private ImageView sendButton;
    /**
     * Messages shown in the chat frame; loadMessages replaces the whole list from the database,
     * while the display helpers append single new messages to it.
     */
    public static List<ChatMessage> messages = new ArrayList<>();
    /**
     * Watcher that sends the paused-typing state; while it is non-null no second watcher is
     * started.
     */
    private Thread typingThread = null;
    /**
     * Elapsed-realtime millis of the last text change, polled by the typing watcher to detect six
     * idle seconds.
     */
    private long lastTypingTime = 0L;

    /**
     * Registers a proximity listener only when Data.isDirty is set and a current activity supplies
     * the sensor service; onDestroy unregisters the listener stored in proximityListener.
     */
    public static void initProximitySensor() {
        if (Data.isDirty && Data.currentActivity != null) {
            sensorManager = (SensorManager) Data.currentActivity.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            proximityListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // The proximity sensor reports distance in centimetres, so a reading below 5,
                    // such as 0 when the phone is held to the ear, shows the black cover, and a
                    // reading of 5 or more removes it.
                    if (event.values[0] < 5) {
                        proximityOn();
                    } else {
                        proximityOff();
                    }
                }

                private void proximityOn() {
                    Logger.logInfo("CallOverlayViewService", "proximityOn");
                    if (blackLayout != null) {
                        blackLayout.setVisibility(View.VISIBLE);
                    }
                }

                private void proximityOff() {
                    Logger.logInfo("CallOverlayViewService", "proximityOff");
                    if (blackLayout != null) {
                        blackLayout.setVisibility(View.GONE);
                    }
                }
            };
            // SENSOR_DELAY_NORMAL is enough here since the listener only switches the cover on and
            // off.
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    protected int status = 0;

    /**
     * Call length in seconds; reset in onCreate and advanced only when timerRunnable actually runs
     * on the UI thread.
     */
    private int seconds = 0;

    /**
     * Set by the first text change, when a composing state is sent; afterTextChanged clears it as
     * it starts the paused-state watcher.
     */
    private boolean isTyping = false;

    /**
     * Re-encodes the thumbnail file in place as JPEG at quality 100, posts it to FileUpload with
     * action "thumbnail", and on success shares the video as video/mp4 through connectionConfig
     * and marks the message mid with file_status 3, or with 2 on failure. SyncHttpClient runs the
     * request and its callbacks on the calling thread, so this must be called from a background
     * thread.
     */
    public static void uploadVideoThumb(Uri thumbnail, Uri tempThumbURI, final String from, final String to, final String fileName, final String mid, final String action) {
        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO THUMB REQUEST");

        // The local path comes from the content Uri; the same file is overwritten below and then
        // uploaded.
        String imageSourcePath = Utils2.getPathFromUri(thumbnail);

        final File thumb = new File(imageSourcePath);

        Bitmap myBitmap = null;

        // If the file cannot be opened or decoded, the bitmap stays null, the re-encode is skipped
        // and the file is uploaded unchanged.
        try {
            FileInputStream in = new FileInputStream(thumb);
            myBitmap =  BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The full image is already decoded into memory before FileOutputStream truncates the
        // file, which is what makes overwriting the source possible; recycle frees the pixels
        // right after compressing.
        try {
            if (myBitmap != null) {
                FileOutputStream out2 = new FileOutputStream(thumb);
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out2);
                myBitmap.recycle();
                out2.close();
            }
        } catch (Exception ex) {
            Logger.logInfo("CallOverlayViewService", "Exception: " + ex);
        }

        // RequestParams.put with a File throws FileNotFoundException for a missing file; the catch
        // then skips the remaining recipients entry while the earlier fields stay set and the
        // request is still sent.
        RequestParams rp = new RequestParams();
        try {
            rp.put("user", Data.connectionManager.getPhone());
            rp.put("token", Data.connectionManager.getPassword());
            rp.put("filename", fileName);
            rp.put("action", "thumbnail");
            rp.put("file", thumb.getAbsoluteFile());
            rp.put("recipients", to);
        } catch (FileNotFoundException ex) {
        }

        SyncHttpClient thumbClient = new SyncHttpClient();
        // A 240000 ms timeout gives the upload four minutes before it fails.
        thumbClient.setTimeout(240000);

        // maskToken replaces the token value before the parameters reach the log.
        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO THUMB PARAMS: " + maskToken(rp.toString()));

        thumbClient.post(AppConfig.apiBaseUrl + "FileUpload", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO THUMB SUCCESS");
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO THUMB RESPONSE: " + response.toString());

                // Sharing and the database update each have their own try, so a failed share still
                // records the upload as done.
                try {
                    Logger.logInfo("CallOverlayViewService", "shareFile status: "
                            + Data.connectionConfig.shareFile(from, from, fileName, "video/mp4", "", "title", thumb.length(), action, "video", mid));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                    ContentValues cvL = new ContentValues();
                    // Across the upload methods, file_status 3 marks a finished upload and 2 a
                    // failed one.
                    cvL.put("file_status", 3);

                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(mid, cvL);

                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception ex) { ex.printStackTrace(); }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO FAILED");

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                    ContentValues cvL = new ContentValues();
                    cvL.put("file_status", 2);

                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(mid, cvL);

                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    /**
     * Uploads a video under a new name made from the current Unix seconds plus ".mp4", so a clock
     * of 1234567 seconds gives "1234567.mp4", and leaves the response to VideoUploadHandler, which
     * receives the thumbnail, names, action and notification id. It uses SyncHttpClient, so it
     * blocks the calling thread, and it needs Data.currentActivity for the notification setup.
     */
    public static void uploadVideo(final Uri uri, final String from, final String to, final Uri thumbURI, final String fileName, final String action) {
        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO REQUEST");

        // Casting the millisecond clock to int keeps only its low 32 bits, giving each upload a
        // distinct notification id that may be negative.
        final int notificationID = (int) System.currentTimeMillis();

        notificationManager = (NotificationManager) Data.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is stored in the static notificationBuilder with an upload icon and
        // auto-cancel off; it is not shown in this method.
        notificationBuilder = new NotificationCompat.Builder(Data.currentActivity);
        notificationBuilder.setContentTitle(Data.currentActivity.getResources().getString(R.string.data_notification_title)).setContentText(Data.currentActivity.getResources().getString(R.string.data_notification_send_video))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setAutoCancel(false);

        String imageSourcePath = Utils2.getPathFromUri(uri);

        final File file = new File(imageSourcePath);

        RequestParams rp = new RequestParams();
        try {
            rp.put("user", Data.connectionManager.getPhone());
            rp.put("token", Data.connectionManager.getPassword());
            rp.put("filename", (System.currentTimeMillis() / 1000) + ".mp4");
            rp.put("action", "share");
            rp.put("file", file.getAbsoluteFile());
            rp.put("recipients", to);
        } catch (FileNotFoundException ex) {
        }

        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(240000);

        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO PARAMS: " + maskToken(rp.toString()));

        client.post(AppConfig.apiBaseUrl + "FileUpload", rp, new VideoUploadHandler(thumbURI, uri, from, to, fileName, action, notificationID));
    }

    /**
     * Uploads an image as "<mid>.jpeg" with AsyncHttpClient, so the call returns at once and the
     * handler runs when the upload completes. On success it stores status 3 and the server's
     * fileId for message mid and then shares the file to the group or the private peer; on failure
     * it stores status 2.
     */
    public static void uploadImage(final Uri uri, final String from, final String to, final String mid) {
        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE REQUEST");

        String imageSourcePath = Utils2.getPathFromUri(uri);

        final File file = new File(imageSourcePath);

        Bitmap myBitmap = null;

        // Same in-place JPEG re-encode as uploadVideoThumb: an unreadable file leaves the bitmap
        // null and is uploaded unchanged.
        try {
            FileInputStream in = new FileInputStream(file);
            myBitmap =  BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (myBitmap != null) {
                FileOutputStream out = new FileOutputStream(file);
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                myBitmap.recycle();
                out.close();
            }
        } catch (Exception ex) {
            Logger.logInfo("CallOverlayViewService", "Exception: " + ex);
        }

        RequestParams rp = new RequestParams();
        try {
            rp.put("user", Data.connectionManager.getPhone());
            rp.put("token", Data.connectionManager.getPassword());
            rp.put("filename", mid + ".jpeg");
            rp.put("action", "share");
            rp.put("file", file.getAbsoluteFile());
            rp.put("recipients", to);
        } catch (FileNotFoundException ex) {
        }

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        client.setTimeout(240000);

        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE PARAMS: " + maskToken(rp.toString()));

        client.post(AppConfig.apiBaseUrl + "FileUpload", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE SUCCESS");
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE RESPONSE: " + response.toString());

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                    ContentValues cvL = new ContentValues();
                    cvL.put("file_status", 3);

                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(mid, cvL);
                    // The response must hold "fileId"; without it getString throws after status 3
                    // was already written, so the row is marked uploaded but gets no file id, and
                    // the share below is skipped by its own catch.
                    ChatDatabase.getInstance(Data.currentActivity).updateFileId(mid, response.getString("fileId"));

                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception ex) { ex.printStackTrace(); }

                String to1;
                String action;
                // A group call shares to the group id with the "muc" type, any other call to the
                // VoIP peer number with the "chat" type.
                if (Data.callType.equals("group")) {
                    to1 = Data.lastCountry;
                    action = "muc";
                } else {
                    to1 = Data.voipHelper.number;
                    action = "chat";
                }

                try {
                    // The file length is read after the re-encode, so it is the size of the bytes
                    // that were uploaded.
                    Data.connectionConfig.shareFile(to1, Utils2.getPhonePart(chatJid), response.getString("fileId"), "image/jpeg", "", "title", file.length(), action, "image", mid);
                } catch (Exception ex) { ex.printStackTrace(); }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE FAILED");

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                    ContentValues cvL = new ContentValues();
                    cvL.put("file_status", 2);

                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(mid, cvL);

                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    /**
     * Looks up every call widget in the inflated view and stores it in the static fields, so it
     * must run before any listener or text is set in initFloatingView2; it ends with
     * initBluetooth, which needs bluetoothButton bound and bluetoothAdapter set by onCreate.
     */
    private void bindCallViews(View call) {
        invitePopup = (RelativeLayout) call.findViewById(R.id.rlInvitePopup);
        popupTitle = (TextView) call.findViewById(R.id.tvTitle);
        popupText = (TextView) call.findViewById(R.id.tvDialogText);
        popupNoButton = (TextView) call.findViewById(R.id.tvDialogNoText);

        // The popup's "no" text only hides the invite popup.
        popupNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invitePopup.setVisibility(View.GONE);
            }
        });

        sumText = (TextView) call.findViewById(R.id.tvSum);
        blackLayout = (RelativeLayout) call.findViewById(R.id.rlBlack);
        participantsLayout = (GridView) call.findViewById(R.id.gridView1);
        declineButton = (ImageView) call.findViewById(R.id.btnDeclineCall);
        backgroundImage = (ImageView) call.findViewById(R.id.ivBackground);
        profileImage = (ImageView) call.findViewById(R.id.ivProfile);
        recipientStatusIcon = (ImageView) call.findViewById(R.id.ivGreenBg);
        numberText = (TextView) call.findViewById(R.id.tvNumber);
        nameText = (TextView) call.findViewById(R.id.tvName);
        bottomText = (TextView) call.findViewById(R.id.tvBottomText);
        speakerButton = (ImageView) call.findViewById(R.id.ivSpeaker);
        muteButton = (ImageView) call.findViewById(R.id.ivMute);
        chatButton = (ImageView) call.findViewById(R.id.ivChat);
        bluetoothButton = (ImageView) call.findViewById(R.id.ivBluetooth);
        tempNameText = (TextView) call.findViewById(R.id.tvTempName);
        counterText = (TextView) call.findViewById(R.id.tvCounter);
        minimizeButton = (ImageView) call.findViewById(R.id.ivMinimize);
        chatFrame = (RelativeLayout) call.findViewById(R.id.chat_frame);
        statText = (TextView) call.findViewById(R.id.tvStat);
        inCallIcon = (ImageView) call.findViewById(R.id.ivIncallIcon);
        callerNameText = (TextView) call.findViewById(R.id.tvCallerName);
        callStatusLayout = (RelativeLayout) call.findViewById(R.id.rlCallStatus);
        callStatusText = (TextView) call.findViewById(R.id.tvCallStatus);
        callStatusIcon = (ImageView) call.findViewById(R.id.ivCallStatus);

        // The grid gets one column per participant only for two or three people, so three
        // participants give three columns; one participant or four and more keep the layout's own
        // column count.
        if (Data.callParticipants.size() > 1 && Data.callParticipants.size() < 4) {
            participantsLayout.setNumColumns(Data.callParticipants.size());
        }

        initBluetooth();
    }

    /**
     * Reads the unread count for the given conversation on a background thread and, only when it
     * is above zero, shows it in sumText on the UI thread with fastFadeIn attached; when that
     * animation ends, onAnimationEnd makes sumText visible. A count of zero leaves the badge
     * untouched.
     */
    public static void initCounter4(final String to) {
        Logger.logInfo("CallOverlayViewService", "initCounter()");

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Data.currentActivity != null) {
                    try {
                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        unreadCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(to);
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                        if (unreadCount > 0) {
                            Data.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The static views and animations are null until the overlay
                                    // has been built, so a call made earlier simply shows nothing.
                                    if (sumText != null && fastFadeIn != null) {
                                        sumText.setText("" + unreadCount);
                                        sumText.setAnimation(fastFadeIn);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        }).start();
    }

    /**
     * Stores a new picture path for the number mid, as member_uri in the affiliate table and
     * contact_uri in the contact table, on a background thread, then drops Picasso's cached copy
     * of that number's picture in the hidden data folder so the next load reads the new file.
     * Failures are only printed.
     */
    private void removeMember(final String mid, final String file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues cvL = new ContentValues();
                    cvL.put("member_uri", file);

                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                    ChatDatabase.getInstance(Data.currentActivity).updateAffiliate(mid, cvL);

                    cvL = new ContentValues();
                    cvL.put("contact_uri", file);

                    ChatDatabase.getInstance(Data.currentActivity).updateContact(mid, cvL);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                    try {
                        File imgFile = new  File("/storage/emulated/0/.QuatelinData/" + mid + ".jpeg");
                        Picasso.with(Data.currentActivity).invalidate(imgFile);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }

                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }).start();
    }

    /**
     * Clears the input box, sends the text as a private or group message with a fresh short id,
     * and shows it locally through displayMessage. The send result is passed on as the message's
     * status string, so a failed send shows as "-1" after a reconnect has been triggered. A call
     * type other than "private" or "group" sends and shows nothing, though the box is still
     * cleared.
     */
    public static void sendMessage(String message, String to, String from) {
        Logger.logInfo("CallOverlayViewService", "send message to " + to);

        messageInput.setText("");

        String dateTime = (System.currentTimeMillis() / 1000) + "";

        // The id is made here so the sent message and the stored copy share it, which later read
        // receipts and file updates rely on.
        String mid = Utils2.generateShortId();

        if (Data.callType.equals("private")) {
            int res = -1;

            try {
                Logger.logInfo("CallOverlayViewService", "send chat message");
                res = Data.connectionConfig.sendChatMessage(to + "@chat.messenger.example", message, mid);
                // A result of -1 is treated as a lost connection and triggers a reconnect; the
                // message is not resent.
                if (res == -1) {
                    Data.connectionConfig.reconnect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            displayMessage(message, from, res + "", mid, dateTime);

        } else if (Data.callType.equals("group")) {
            int res = -1;

            try {
                Logger.logInfo("CallOverlayViewService", "send muc message");
                res = Data.connectionConfig.sendGroupMessage2(to, message, mid);
                if (res == -1) {
                    Data.connectionConfig.reconnect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            displayMessage(message, from, res + "", mid, dateTime);
        }
    }

    /**
     * Stores an outgoing text message for chatJid, updates the chat subject and timestamp and the
     * main screen's preview, then appends it to messages and reloads the chat frame. It opens the
     * database itself and closes it before loadMessages and the chat list refresh run.
     */
    public static void displayMessage(String message, String from, String msgId, String mid, String dateTime) {
        Logger.logInfo("CallOverlayViewService", "displayMessage " + message);

        // Group calls always key the conversation by the group id, overriding whatever chatJid
        // held.
        if (Data.callType.equals("group")) {
            chatJid = Data.lastCountry;
        }

        ChatDatabase.getInstance(Data.currentActivity).openDatabase();

        lastTimestamp = dateTime;

        String myName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);

        // An unknown sender is shown by the sender value itself.
        if (myName.equals("")) {
            myName = from;
        }

        // The message is built before the subject is shortened below, so the stored message keeps
        // its full text and only the chat preview changes.
        ChatMessage message2 = new ChatMessage(mid, chatJid, from, myName, message, dateTime, "true", msgId, "false", "false", 0, "", null, 0);

        // For text carrying the forwarded-message marker, the preview keeps only the piece between
        // the first and second colon, so "marker Ann: see 10:30" becomes " see 10"; text without a
        // colon keeps its full form.
        if (message.contains("Quatelin chat message from")) {
            String[] array = message.split(":");
            if (array.length > 1) {
                message = array[1];
            }
        }

        ContentValues cvL = new ContentValues();
        cvL.put("subject", message);
        cvL.put("timestamp", dateTime);

        ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cvL);
        ChatDatabase.getInstance(Data.currentActivity).addMessage(message2);

        try {
            // Updates the first matching entry of the main screen's chat list so its preview
            // changes without a reload; the try covers a list that does not exist yet.
            for (int i = 0; i < MainActivity.chatList.size(); i++) {
                if (MainActivity.chatList.get(i).jid.equals(chatJid)) {
                    MainActivity.chatList.get(i).subject = message;
                    break;
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

        // The append shows the message at once; loadMessages then replaces the list with a fresh
        // read from the database and builds a new adapter.
        messages.add(message2);

        try {
            loadMessages();
        } catch (Exception ex) { ex.printStackTrace(); }

        try {
            ChatsFragment.updateChats2();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Stores and shows an image message (type 1) unless both its timestamp and mid equal the last
     * media message shown, so a repeat of the same message is ignored while the same id with a new
     * timestamp is stored again. It updates the chat preview, appends to messages, fetches
     * download counters for a known fileId and refreshes the chat frame and the chats list.
     */
    public static void displayImageMessage(String message, String filePath, String from, String fileId, String msgId, String mid, int fileStatus, String dateTime) {
        if (!dateTime.equals(lastTimestamp) || !mid.equals(lastMessageId)) {
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();

            String myName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);

            if (myName.equals("")) {
                myName = from;
            }

            String jid;
            if (Data.callType.equals("group")) {
                jid = Data.lastCountry;
            } else {
                jid = Data.voipHelper.number;
            }

            // Both keys are recorded before the message is stored, so a second call with the same
            // pair is skipped even while this one is still running.
            lastTimestamp = dateTime;
            lastMessageId = mid;

            ChatMessage message2 = new ChatMessage(mid, chatJid, from, myName, message, dateTime, "true", msgId, "false", "false", 1, filePath, fileId, 0);
            message2.fileStatus = fileStatus;

            ChatDatabase.getInstance(Data.currentActivity).addMessage(message2);

            ContentValues cvL = new ContentValues();
            // The preview is the character for code point AppConfig.notificationIdA followed by "
            // image"; Character.toChars also handles code points outside the basic plane, which
            // take two chars.
            String message3 = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
            cvL.put("subject", message3);
            cvL.put("timestamp", dateTime);

            ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cvL);

            try {
                for (int i = 0; i < MainActivity.chatList.size(); i++) {
                    if (MainActivity.chatList.get(i).jid.equals(chatJid)) {
                        MainActivity.chatList.get(i).subject = message3;
                        break;
                    }
                }
            } catch (Exception ex) { ex.printStackTrace(); }

            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

            messages.add(message2);

            // Counters are only requested once the message has a server file id; the scroll flag
            // keeps the new message in view after the counter arrives.
            if (fileId != null && !fileId.equals("")) {
                updateFileCounters(fileId, true);
            }

            // The adapter and list are touched on the UI thread because this method can be called
            // from a background thread; it needs Data.currentActivity to be set.
            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageAdapter.notifyDataSetChanged();
                    } catch (Exception ex) { ex.printStackTrace(); }

                    try {
                        scrollChatToBottom();
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            });

            try {
                ChatsFragment.updateChats2();
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Does the same as displayImageMessage for a video message (type 2), which also carries a
     * thumbnail path, and uses the character for AppConfig.notificationIdB followed by " video" as
     * the chat preview. The same timestamp-and-id check skips repeated calls.
     */
    public static void displayVideoMessage(String message, String filePath, String from, String thumbPath, String fileId, String msgId, String mid, int fileStatus, String dateTime) {
        if (!dateTime.equals(lastTimestamp) || !mid.equals(lastMessageId)) {
            lastTimestamp = dateTime;
            lastMessageId = mid;

            ChatDatabase.getInstance(Data.currentActivity).openDatabase();

            String myName = ChatDatabase.getInstance(Data.currentActivity).getContactName(from);

            if (myName.equals("")) {
                myName = from;
            }

            String jid;
            if (Data.callType.equals("group")) {
                jid = Data.lastCountry;
            } else {
                jid = Data.voipHelper.number;
            }

            ChatMessage message2 = new ChatMessage(mid, chatJid, from, myName, message, dateTime, "true", msgId, "false", "false", 2, filePath, thumbPath, fileId, 0);
            message2.fileStatus = fileStatus;

            ChatDatabase.getInstance(Data.currentActivity).addMessage(message2);

            ContentValues cvL = new ContentValues();
            String message3 = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
            cvL.put("subject", message3);
            cvL.put("timestamp", dateTime);

            ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cvL);

            try {
                for (int i = 0; i < MainActivity.chatList.size(); i++) {
                    if (MainActivity.chatList.get(i).jid.equals(chatJid)) {
                        MainActivity.chatList.get(i).subject = message3;
                        break;
                    }
                }
            } catch (Exception ex) { ex.printStackTrace(); }

            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

            messages.add(message2);

            if (fileId != null && !fileId.equals("")) {
                updateFileCounters(fileId, true);
            }

            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageAdapter.notifyDataSetChanged();
                    } catch (Exception ex) { ex.printStackTrace(); }

                    try {
                        scrollChatToBottom();
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            });

            try {
                ChatsFragment.updateChats2();
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Requests download counters for a comma-separated list of file ids with a Volley GET (method
     * 0) to FileCounters. Every key of the JSON reply other than "result" is a file id whose
     * "total" is stored in the database and copied to each loaded message with that id; the
     * adapter is then refreshed and, if asked, the list scrolled down. For a reply
     * {"result":"OK","f1":{"total":3}} every message with file id f1 gets counter 3.
     */
    public static void updateFileCounters(String iFiles, final boolean scroll) {
        Logger.logInfo("CallOverlayViewService", "FILE COUNTER REQUEST");

        String files = iFiles;

        // The ids are appended to the query as given, so a caller passes them already joined with
        // commas, as loadMessages does.
        String countQuery = "user=" + Data.getInstance().connectionManager.getPhone() + "&token=" + Data.getInstance().connectionManager.getPassword() + "&os=android&files=" + files;
        Logger.logInfo("CallOverlayViewService", "FILE COUNTER PARAMS: " + maskToken(countQuery));
        Logger.logInfo("CallOverlayViewService", "FILE COUNTER URL: " + AppConfig.apiBaseUrl + "FileCounters?" + maskToken(countQuery));

        com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(0,
                AppConfig.apiBaseUrl + "FileCounters?" + countQuery, new Response.Listener<String>() {
            @Override
            public void onResponse(String msg) {
                Logger.logErrorMessage("CallOverlayViewService", "FILE COUNTER RESPONSE: " + msg.toString());

                try {
                    JSONObject obj = new JSONObject(msg);

                    JSONArray names = obj.names();

                    // One failing entry only skips its own update, since the inner try keeps the
                    // loop going over the remaining ids.
                    for (int i = 0; i < names.length(); ++i) {
                        String name = names.getString(i);
                        if (!name.equals("result")) {
                            JSONObject ob = obj.getJSONObject(name);

                            Logger.logInfo("CallOverlayViewService", name + " " + ob.getString("total"));
                            try {
                                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                ChatDatabase.getInstance(Data.currentActivity).updateFileCounter(name, ob.getInt("total"));
                                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                for (int k = 0; k < messages.size(); k++) {
                                    if (messages.get(k).fileId != null && messages.get(k).fileId.equals(name)) {
                                        messages.get(k).fileCounter = ob.getInt("total");
                                    }
                                }
                            } catch (Exception te) { te.printStackTrace(); }
                        }
                    }

                    // Volley delivers responses on the main thread, so the adapter can be notified
                    // directly; a null adapter ends in the outer catch after all counters were
                    // saved.
                    messageAdapter.notifyDataSetChanged();

                    if (scroll) {
                        try {
                            scrollChatToBottom();
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logWarning("CallOverlayViewService", "FILE COUNTER RESPONSE: " + error.getMessage());
            }
        });

        // 120000 ms timeout, no retries and a backoff factor of 1.0, so a slow server gets one
        // two-minute attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));

        Data.getInstance().addToRequestQueue(req);
    }

    /**
     * Turns the Bluetooth icon on when the adapter is on, a headset profile is connected and at
     * least one bonded device exists, and in that case routes call audio to the headset through
     * SCO unless CallActivity owns an audio manager. For example, with the adapter on and two
     * bonded devices but no connected headset, nothing changes.
     */
    public static void initBluetooth() {
        Logger.logInfo("CallOverlayViewService", "initBT()");

        boolean headsetConnected = false;
        try {
            // getProfileConnectionState exists from API 14, and older platforms that still lack it
            // raise NoSuchMethodError, which is caught with other errors, such as a null adapter,
            // leaving headsetConnected false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                headsetConnected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
            }

        } catch (NoSuchMethodError ex) {
            Logger.logWarning("CallOverlayViewService", "initBT() Exception: " + ex);
        } catch (Exception ex) {
            Logger.logWarning("CallOverlayViewService", "initBT() Exception: " + ex);
        }

        // A missing adapter or one that is not fully on skips all routing and leaves the icon as
        // it is.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            boolean isPaired;

            // Connect only when a bonded device exists and a headset profile is connected
            if (bluetoothAdapter != null) {
                boolean paired = false;
                for (final BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
                    if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                        if (headsetConnected) {
                            paired = true;
                            break;
                        }
                    }
                }

                isPaired = paired;
            } else {
                isPaired = false;
            }

            Logger.logInfo("CallOverlayViewService", "btState: " + btState);
            Logger.logInfo("CallOverlayViewService", "shouldConnect: " + isPaired);

            if (isPaired) {
                bluetoothOn = true;

                Logger.logInfo("CallOverlayViewService", "bluetooth is on and pairing");

                bluetoothButton.setImageResource(R.drawable.bluetooth_on);

                // With no CallActivity audio manager the audio is switched here: speakerphone off,
                // then SCO started and enabled, in that order.
                if (CallActivity.audioManager == null) {
                    Logger.logInfo("CallOverlayViewService", "set streaming of gsm call");
                    AudioManager audioManager1 = (AudioManager) Data.currentActivity.getSystemService(Context.AUDIO_SERVICE);
                    audioManager1.setSpeakerphoneOn(false);
                    audioManager1.startBluetoothSco();
                    audioManager1.setBluetoothScoOn(true);
                }
            }
        }
    }

    /**
     * Same upload as uploadImage, but through SyncHttpClient, so the request and its callbacks run
     * on the calling thread and the method returns only when the upload has finished; call it from
     * a background thread.
     */
    public static void uploadImage2(final Uri uri, final String from, final String to, final String mid) {
        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE REQUEST");

        String imageSourcePath = Utils2.getPathFromUri(uri);

        final File file = new File(imageSourcePath);

        Bitmap myBitmap = null;
        try {
            FileInputStream in = new FileInputStream(file);
            myBitmap =  BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (myBitmap != null) {
                FileOutputStream out = new FileOutputStream(file);
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                myBitmap.recycle();
                out.close();
            }
        } catch (Exception ex) {
            Logger.logInfo("CallOverlayViewService", "Exception: " + ex);
        }

        RequestParams rp = new RequestParams();
        try {
            rp.put("user", Data.connectionManager.getPhone());
            rp.put("token", Data.connectionManager.getPassword());
            rp.put("filename", mid + ".jpeg");
            rp.put("action", "share");
            rp.put("file", file.getAbsoluteFile());
            rp.put("recipients", to);
        } catch (FileNotFoundException ex) {
        }

        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(240000);

        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE PARAMS: " + maskToken(rp.toString()));

        client.post(AppConfig.apiBaseUrl + "FileUpload", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE SUCCESS");
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE RESPONSE: " + response.toString());

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                    ContentValues cvL = new ContentValues();
                    cvL.put("file_status", 3);

                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(mid, cvL);
                    ChatDatabase.getInstance(Data.currentActivity).updateFileId(mid, response.getString("fileId"));

                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception ex) { ex.printStackTrace(); }

                String to1;
                String at1;
                // Chooses the share target as in uploadImage: the group id with "muc" for group
                // calls, otherwise the VoIP peer number with "chat".
                if (Data.callType.equals("group")) {
                    to1 = Data.lastCountry;
                    at1 = "muc";
                } else {
                    to1 = Data.voipHelper.number;
                    at1 = "chat";
                }

                try {
                    Data.connectionConfig.shareFile(to1, Utils2.getPhonePart(chatJid), response.getString("fileId"), "image/jpeg", "", "title", file.length(), at1, "image", mid);
                } catch (Exception ex) { ex.printStackTrace(); }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE IMAGE FAILED");

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                    ContentValues cvL = new ContentValues();
                    cvL.put("file_status", 2);

                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(mid, cvL);

                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    /**
     * Binds the chat frame's widgets; the back, chat profile, camera and send views are kept in
     * instance fields since only this instance's listeners use them, and the message box gets the
     * OpenSans font from the app assets.
     */
    private void bindChatViews(View view) {
        backButton = (ImageView) view.findViewById(R.id.ivTopBack);
        chatProfileImage = (ImageView) view.findViewById(R.id.ivChatProfile);
        cameraButton = (ImageView) view.findViewById(R.id.ivCamera);
        sendButton = (ImageView) view.findViewById(R.id.ivSend);
        chatTempName = (TextView) view.findViewById(R.id.tvChatTempName);
        chatName = (TextView) view.findViewById(R.id.tvChatName);
        chatMembers = (TextView) view.findViewById(R.id.tvMembers);
        messageInput = (EditText) view.findViewById(R.id.etText);
        chatList = (ListView) view.findViewById(R.id.lvChat);
        chooseInputLayout = (RelativeLayout) view.findViewById(R.id.rlChooseInput);
        messageInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
        cancelText = (TextView) view.findViewById(R.id.tvCancel);
        takePhotoText = (TextView) view.findViewById(R.id.tvTakePhoto);
        chooseGalleryText = (TextView) view.findViewById(R.id.tvChooseGallery);
        chooseVideoText = (TextView) view.findViewById(R.id.tvChooseVideo);
    }

    /**
     * Fetches server details for one number with a GET to ContactDetails and, when the reply's
     * result is "OK", shows each contact's URL-decoded name in nameText, so with several contacts
     * the last one posted wins; "Ann%20Lee" is shown as "Ann Lee". An empty number sends no
     * request.
     */
    public static void fetchContactDetails(final String number) {
        Logger.logInfo("CallOverlayViewService", "CONTACT DETAILS REQUEST");

        if (!number.equals("")) {
            String countQuery = "user=" + Data.getInstance().connectionManager.getPhone() + "&token=" + Data.getInstance().connectionManager.getPassword() + "&os=android&contacts=" + number;
            Logger.logInfo("CallOverlayViewService", "CONTACT DETAILS PARAMS: " + maskToken(countQuery));

            com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(0,
                    AppConfig.apiBaseUrl + "ContactDetails?" + countQuery, new Response.Listener<String>() {
                @Override
                public void onResponse(String msg) {
                    Logger.logErrorMessage("CallOverlayViewService", "CONTACT DETAILS RESPONSE: " + msg.toString());

                    try {
                        JSONObject obj = new JSONObject(msg);

                        if (obj.getString("result").equals("OK")) {
                            final JSONObject obj2 = obj.getJSONObject("contacts");

                            final JSONArray names = obj2.names();

                            // The entries are parsed on a separate thread and each name is posted
                            // back to the UI thread, because nameText may only be changed there.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < names.length(); i++) {
                                        try {
                                            final String name = names.getString(i);
                                            Logger.logInfo("CallOverlayViewService", "CONTACT DETAILS name: " + name);

                                            JSONObject ob = obj2.getJSONObject(name);

                                            Logger.logInfo("CallOverlayViewService", ob.toString());

                                            final ContactDetails details = new ContactDetails(name, URLDecoder.decode(ob.getString("name"), "utf-8"), ob.getBoolean("isImage"), ob.getBoolean("active"));

                                            Data.currentActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    nameText.setText(details.name);
                                                }
                                            });
                                        } catch (Exception ex) { ex.printStackTrace(); }

                                    }
                                }
                            }).start();

                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logWarning("CallOverlayViewService", "CONTACT DETAILS RESPONSE: " + error.getMessage());
                }
            });

            // One two-minute attempt without retries, as for the file counters.
            req.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));

            Data.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Shows the ongoing-call notification unless the call has ended or is a VoIP call and
     * VoipClient still reports a call state. For example, with callEnded false and isVoipCall true
     * but a non-null state, no notification is shown.
     */
    public static void notifyIfNeeded() {
        if (!(MainActivity.callEnded || IncomingCallActivitym.isVoipCall)) {
            showCallNotification();
        } else if (VoipClient.getInstance().getCallState2() == null){
            showCallNotification();
        }
    }

    // Puts the call window back on screen, as the other screens do in onResume
    public static void show() {
        // The window manager rejects a view that is already attached, so this is only valid after
        // the view has been removed.
        windowManager.addView(floatingView, layoutParams);
    }

    // The hold text blinks while blinkStatus is set (see onAnimationEnd)
    public static void onHold() {
        // Without blinkStatus set the status text fades out once and stays faded.
        bottomText.startAnimation(statusFadeOut);
    }

    /**
     * Ends the call from the overlay: stops the ringtone, shows the ended text, resets the call
     * state, disconnects, finishes the incoming-call screen and stops this service, either at once
     * or after a delay.
     */
    public static void hangupCall3() {
        Logger.logInfo("CallOverlayViewService", "hangupCall()");

        MainActivity.stopRingtone();

        try {
            bottomText.setText(Data.currentActivity.getResources().getString(R.string.call_ended));
        } catch (Exception e) { e.printStackTrace(); }

        resetCallUi();

        Utils2.disconnectCall2();

        // With Data.isDirty set the service stops at once; otherwise it waits 3.5 seconds and
        // stops only if no new call has set Data.activeCall in the meantime, so a quick follow-up
        // call keeps its overlay.
        if (Data.isDirty) {
            Data.appContext.stopService(new Intent(Data.appContext, CallOverlayViewService.class));
        } else {
            try {
                // new Handler() binds to the calling thread's Looper, so the delayed stop is
                // scheduled only when this runs on a thread that has one, such as the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Data.activeCall) {
                            Logger.logInfo("CallOverlayViewService", "stopService() from hangupCall() handler");
                            Data.appContext.stopService(new Intent(Data.appContext, CallOverlayViewService.class));
                        }
                    }
                }, 3500);
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        try {
            if (IncomingCallActivitym.activity != null) {
                IncomingCallActivitym.activity.finish();
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Clears the call state in Data and starts fadeOut on the picture, status, name and number on
     * whichever screen is available, preferring the incoming-call activity; onAnimationEnd then
     * alternates fadeOut and fadeIn, so these views keep pulsing until the window goes away.
     */
    public static void resetCallUi() {
        Data.isUploading = false;
        Data.isPaused = false;
        Data.callParticipants = new ArrayList<>();
        Data.blockedContacts = new ArrayList<>();
        Data.activeCall = false;

        try {
            if (IncomingCallActivitym.activity != null) {
                IncomingCallActivitym.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            profileImage.startAnimation(fadeOut);
                            bottomText.startAnimation(fadeOut);
                            nameText.startAnimation(fadeOut);
                            numberText.startAnimation(fadeOut);
                            recipientStatusIcon.setVisibility(View.GONE);
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                });
            } else if (Data.currentActivity != null) {
                Data.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            profileImage.startAnimation(fadeOut);
                            bottomText.startAnimation(fadeOut);
                            nameText.startAnimation(fadeOut);
                            numberText.startAnimation(fadeOut);
                            recipientStatusIcon.setVisibility(View.GONE);
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                });
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Resets the same call state as resetCallUi but only fades the status text with statusFadeOut,
     * which keeps blinking while blinkStatus is set.
     */
    public static void hideCallStatusText() {
        Data.isUploading = false;
        Data.isPaused = false;
        Data.callParticipants = new ArrayList<>();
        Data.blockedContacts = new ArrayList<>();
        Data.activeCall = false;

        try {
            if (IncomingCallActivitym.activity != null) {
                IncomingCallActivitym.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bottomText.startAnimation(statusFadeOut);
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                });
            } else if (Data.currentActivity != null) {
                Data.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bottomText.startAnimation(statusFadeOut);
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                });
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Shows the in-call notification with the current name and the overlay's profile picture. If
     * that picture is missing or not a bitmap, the cast or null access throws and the fallback
     * uses the stored picture of Data.lastCountry from the hidden data folder, then the generated
     * "_gen" picture, then the launcher icon.
     */
    public static void showCallNotification() {
        try {
            Utils2.sendInCallNotification2(Data.appContext, "In call with " + nameText.getText().toString(), "Talkwave call", Utils2.addShortcutCallIcon(((BitmapDrawable) profileImage.getDrawable()).getBitmap()));
        } catch (Exception e) {
            Bitmap icon = null;

            if (!Data.lastCountry.equals("")) {
                File imgFile = new  File(Environment.getExternalStorageDirectory() + "/.QuatelinData/" + Data.lastCountry + ".jpeg");
                File imgFile2 = new  File(Environment.getExternalStorageDirectory() + "/.QuatelinData/" + Data.lastCountry + "_gen.jpeg");

                if (imgFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    icon = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

                    // The saved picture is centre-cropped, scaled to a 300 pixel square and
                    // rounded by Utils2; the generated picture below gets the crop and scale but
                    // no rounding.
                    icon = Utils2.cropCenter2(icon);
                    icon = Utils2.scaleToSquare(icon, 300);
                    icon = Utils2.getRoundedCornerBitmap(icon, 1000);
                } else if (imgFile2.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    icon = BitmapFactory.decodeFile(imgFile2.getAbsolutePath(), options);

                    icon = Utils2.cropCenter2(icon);
                    icon = Utils2.scaleToSquare(icon, 300);
                }
            }

            if (icon != null) {
                Utils2.sendInCallNotification2(Data.appContext, "In call with " + nameText.getText().toString(), "Talkwave call", Utils2.addShortcutCallIcon(icon));
            } else {
                Utils2.sendInCallNotification2(Data.appContext, "In call with " + nameText.getText().toString(), "Talkwave call", BitmapFactory.decodeResource(Data.currentActivity.getResources(), R.mipmap.ic_launcher));
            }
        }
    }

    /**
     * Grid of call participants; bindCallViews binds it and sets its columns, and loadMembers
     * fills and shows it.
     */
    public static GridView participantsLayout;

    /**
     * Holds the last picture downloaded by loadMembers.
     */
    public static Bitmap downloadedBitmap = null;

    /**
     * Combines the call participants and blocked contacts, downloads a preview picture for each
     * one that has no file in the hidden data folder and records its path, then shows them in the
     * grid on the UI thread. The downloads run on the calling thread, which is why
     * initFloatingView2 starts it on a new thread.
     */
    public static void loadMembers() {
        Logger.logInfo("CallOverlayViewService", "setMembers() Data.recipientsOK.size(): " + Data.callParticipants.size());

        try {
            // Matches bindCallViews: only two or three participants change the column count.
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

            participants = new ArrayList<>();
            participants.addAll(Data.callParticipants);
            participants.addAll(Data.blockedContacts);

            for (int x = 0; x < participants.size(); x++) {
                File file = new  File("/storage/emulated/0/.QuatelinData/" + participants.get(x).number + ".jpeg");
                // An existing picture file counts as cached, so each number is downloaded at most
                // once until its file is removed.
                if (!file.exists()) {
                    String url =
                            AppConfig.apiBaseUrl +
                                    "FileDownload?" +
                                    "user=" + Data.connectionManager.getPhone() +
                                    "&token=" + Data.connectionManager.getPassword() +
                                    "&action=userImage&fileId=" + participants.get(x).number +
                                    "&preview=true&from=" +
                                    "&ind=" + 5;

                    Logger.logInfo("CallOverlayViewService", "url: " + maskToken(url));

                    // A failed download only skips that participant; the grid still shows
                    // everyone.
                    try {
                        downloadedBitmap = Utils2.getSmallBitmapFromUrl(url, 300);

                        if (downloadedBitmap != null) {
                            String path = Utils2.saveAndHideBitmap(downloadedBitmap, participants.get(x).number);
                            Utils2.updateContactUri(participants.get(x).number, path);
                            Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD Success");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD Failed");
                    }
                }
            }

            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        membersAdapter = new GroupMembersAdapter(Data.appContext, R.layout.overlay_in_call, participants);

                        participantsLayout.setAdapter(membersAdapter);

                        Logger.logInfo("CallOverlayViewService", "set gridView visible");
                        participantsLayout.setVisibility(View.VISIBLE);
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            });
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Reads the latest page*20 messages of the conversation on a background thread and marks them
     * read, then on the UI thread builds a new adapter, scrolls to the bottom, requests file
     * counters once when loadFileCounters is set, and starts a thread that sends read receipts for
     * others' messages. Group calls read by the group id, all others by chatJid.
     */
    public static void loadMessages() {
        Logger.logInfo("CallOverlayViewService", "getMessagesFromDB()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Data.callType.equals("group")) {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    // Replacing the static list also drops any message appended just before, so
                    // the database is the only source for what the frame shows.
                    messages = ChatDatabase.getInstance(Data.currentActivity).getMessages(Data.lastCountry, page * 20);
                    ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(Data.lastCountry);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } else {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    messages = ChatDatabase.getInstance(Data.currentActivity).getMessages(chatJid, page * 20);
                    ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(chatJid);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                }

                Data.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String action = "chat";

                        if (Data.callType.equals("group")) {
                            action = "muc";
                        }

                        // The adapter gets "muc" for group calls and "chat" otherwise, with the
                        // current group members for names.
                        messageAdapter = new MessageAdapter(Data.currentActivity, R.layout.overlay_in_call, messages, 1, groupMembers, action);

                        chatList.setAdapter(messageAdapter);

                        try {
                            scrollChatToBottom();
                        } catch (Exception ex) { ex.printStackTrace(); }

                        if (loadFileCounters) {
                            loadFileCounters = false;

                            String filesTemp = "";

                            // Collect the file ids of image and video messages
                            for (int i = 0; i < messages.size(); i++) {
                                // Only types 1 and 2, the image and video messages, have download
                                // counters.
                                if (messages.get(i).type == 1 || messages.get(i).type == 2) {
                                    if (messages.get(i).fileId != null) {
                                        filesTemp += messages.get(i).fileId + ",";
                                    }
                                }
                            }

                            // Drops the trailing comma, so "a,b," becomes "a,b" and a single "x,"
                            // becomes "x".
                            if (filesTemp.length() > 1) {
                                filesTemp = filesTemp.substring(0, filesTemp.length() - 1);
                            }

                            if (!filesTemp.equals("")) {
                                updateFileCounters(filesTemp, false);
                            }
                        }

                        final String chatType = action;

                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String jid = Data.voipHelper.number;
                                    if (Data.callType.equals("group")) {
                                        jid = Data.lastCountry;
                                    }

                                    for (int i = 0; i < messages.size(); i++) {
                                        // Only messages from others whose status is not "1" get a
                                        // receipt, and the status returned by the send is stored,
                                        // so a message answered with "1" is not receipted again;
                                        // nothing is sent without a network.
                                        if (!messages.get(i).status.equals("1")) {
                                            if (!messages.get(i).senderJid.equals(Data.connectionManager.getIdentity())) {
                                                if (NetworkUtils.isNetworkAvailable()) {
                                                    messages.get(i).status = Data.connectionConfig.sendReadMessage2(jid, messages.get(i).senderJid, chatType, messages.get(i).messageId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }).start();
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                });
            }
        }).start();
    }

    /**
     * Posting to the list makes the selection run after the list has laid out the new adapter's
     * rows, so the last message really comes into view.
     */
    public static void scrollChatToBottom() {
        try {
            chatList.post(new Runnable() {
                @Override
                public void run() {
                    chatList.setSelection(chatList.getCount() - 1);
                }
            });
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Must run before initFloatingView2, since initCounter4 and the button handlers use these
     * animations; every one reports to this service's listener methods.
     */
    private void loadAnimations() {
        fastFadeIn = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
        fadeIn = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        slideUp = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_up);
        slideDown = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_down);
        fastFadeOut = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
        fadeInAlt = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_in);
        fadeOutAlt = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        statusFadeOut = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_out);
        statusFadeIn = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fade_in);

        fastFadeIn.setAnimationListener(this);
        fadeIn.setAnimationListener(this);
        fadeOut.setAnimationListener(this);
        slideUp.setAnimationListener(this);
        slideDown.setAnimationListener(this);
        fastFadeOut.setAnimationListener(this);
        fadeInAlt.setAnimationListener(this);
        fadeOutAlt.setAnimationListener(this);
        statusFadeOut.setAnimationListener(this);
        statusFadeIn.setAnimationListener(this);
    }

    /**
     * Timer ticks arrive on the timer's own thread, so the counter update is posted to the UI
     * thread; with no current activity the tick is dropped and seconds does not advance.
     */
    private void updateCallTimer() {
        if (Data.currentActivity != null) {
            try {
                Data.currentActivity.runOnUiThread(timerRunnable);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    // Counts the call seconds and shows them as mm:ss or h:mm:ss
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Formats the elapsed time: 75 seconds gives "01:15", and from one hour on hours are
            // added, so 3725 seconds gives "1:02:05".
            seconds++;

            String mSec = "" + (seconds % 60);
            String mMin = "" + ((seconds / 60));
            String mHour = "" + ((seconds / 60) / 60);

            if (mSec.length() < 2) {
                mSec = "0" + mSec;
            }

            // The check holds for every tick from 120 to 179 seconds, so the rating popup is asked
            // for once the call reaches its second minute during an upload.
            if (((seconds / 60) == 2) && Data.isUploading) {
                showRatePopup = true;
            }

            if (((seconds / 60) < 60)) {
                if (((seconds / 60) < 10)) {
                    mMin = "0" + ((seconds / 60));
                }

                counterText.setText(mMin + ":" + mSec);
            } else {
                mMin = "" + ((seconds / 60) % 60);
                if (((seconds / 60) % 60) < 10) {
                    mMin = "0" + ((seconds / 60) % 60);
                }

                counterText.setText(mHour + ":" + mMin + ":" + mSec);
            }
        }
    };

    /**
     * Builds the whole overlay: marks the call active, creates the window parameters, inflates and
     * binds the layout, fills in caller and number details, sets chatJid, starts the unread count
     * and the timer, wires every button and the message box, loads pictures and group members, and
     * finally adds the window. A SecurityException from adding the window disconnects the call and
     * stops the service.
     */
    private void initFloatingView2() {
        Logger.logInfo("CallOverlayViewService", "initFloatingView()");

        Data.activeCall = true;

        // A full-width overlay at the top of the screen that lets touches outside it reach the app
        // below, shows over the lock screen, turns the screen on and dismisses the keyguard.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.TOP;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        floatingView = layoutInflater.inflate(R.layout.overlay_in_call, null, false);

        bindCallViews(floatingView);
        bindChatViews(floatingView);

        if (Data.callType.equals("group")) {
            numberText.setVisibility(View.GONE);

            if (!Data.callerName.equals("") && !Data.callerName.equals(Data.connectionManager.getName())) {
                callerNameText.setText("Caller: " + Data.callerName);
            } else {
                callerNameText.setVisibility(View.GONE);
                inCallIcon.setVisibility(View.GONE);
            }
        } else {
            try {
                if (Data.voipHelper != null && Data.voipHelper.number != null) {
                    // A number made only of digits gets a leading plus, so "4912345" is shown as
                    // "+4912345"; anything else is shown as stored.
                    if (Data.voipHelper.number.matches("[0-9]+")) {
                        numberText.setText("+" + Data.voipHelper.number);
                    } else {
                        numberText.setText(Data.voipHelper.number);
                    }
                }
            } catch (Exception ex) { ex.printStackTrace(); }

            try {
                // A missing call identity defaults to the user's own; when it differs from the
                // user's phone, the stored identity record names the profile in the call-from
                // text, or in the call-to text while the call is paused.
                if (Data.callIdentity == null) {
                    Data.callIdentity = Data.connectionManager.getIdentity();
                }

                if (!Data.callIdentity.equals(Data.connectionManager.getPhone())) {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    NumberRecord nd = ChatDatabase.getInstance(Data.currentActivity).getIdentityByNumber(Data.callIdentity);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                    if (nd != null) {
                        callerNameText.setBackgroundResource(R.drawable.rounded_corner_green);
                        callerNameText.setTextColor(Color.parseColor("#000000"));

                        if (!Data.isPaused) {
                            String s = getResources().getString(R.string.call_from).replace("XXX", nd.profileName);
                            callerNameText.setText(s);
                        } else {
                            String s = getResources().getString(R.string.call_to).replace("XXX", nd.profileName);
                            callerNameText.setText(s);
                        }

                    } else {
                        callerNameText.setVisibility(View.GONE);
                    }
                } else {
                    callerNameText.setVisibility(View.GONE);
                }

                inCallIcon.setVisibility(View.GONE);
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        // An empty identity is treated like a missing one, so chatJid below never ends in an empty
        // part.
        if (Data.callIdentity != null && Data.callIdentity.equals("")) {
            Data.callIdentity = Data.connectionManager.getIdentity();
        }

        // For private calls the conversation key joins number and identity, so number 123 with
        // identity 456 gives "123:456"; group calls use the group id for both keys.
        if (Data.callType.equals("group")) {
            Data.openChatJid = Data.lastCountry;
            chatJid = Data.lastCountry;
        } else if (Data.voipHelper != null) {
            Data.openChatJid = Data.voipHelper.number;
            chatJid = Data.voipHelper.number + ":" + Data.callIdentity;
        }

        // Runs after chatJid is set, since the unread count is read for that key.
        initCounter4(chatJid);

        timer = new Timer();

        // The first tick runs at once and then every 1000 ms, so the counter shows "00:01" right
        // after the window appears.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateCallTimer();
            }
        }, 0, 1000);

        // Toggles the debug statistics only when debug settings are on and Data.isDirty is set;
        // returning false leaves the press unconsumed, so the click listener below can still show
        // its tooltip.
        profileImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.logInfo("CallOverlayViewService", "DEBUG: " + SettingsPrefs.isShowDebugSettings(Data.currentActivity));

                if (SettingsPrefs.isShowDebugSettings(Data.currentActivity) && Data.isDirty) {
                    if (statText.getVisibility() != View.VISIBLE) {
                        statText.setVisibility(View.VISIBLE);
                    } else {
                        statText.setVisibility(View.GONE);
                    }
                }

                return false;
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logWarning("CallOverlayViewService", "onClick contactCallStatus- " + contactCallStatus);
                // Each known contactCallStatus value picks the tooltip text and passes the same
                // number on to the tooltip.
                if (contactCallStatus == 0) {
                    tooltip.showTooltip(floatingView, getResources().getString(R.string.tooltip_offline), 0, true);
                } else if (contactCallStatus == 1) {
                    tooltip.showTooltip(floatingView, getResources().getString(R.string.tooltip_hold), 1, true);
                } else if (contactCallStatus == 2) {
                    tooltip.showTooltip(floatingView, getResources().getString(R.string.tooltip_busy), 2, true);
                } else if (contactCallStatus == 3) {
                    tooltip.showTooltip(floatingView, getResources().getString(R.string.tooltip_failed), 3, true);
                } else if (contactCallStatus == 4) {
                    tooltip.showTooltip(floatingView, getResources().getString(R.string.tooltip_online), 4, true);
                } else if (contactCallStatus == 5) {
                    tooltip.showTooltip(floatingView, getResources().getString(R.string.tooltip_decline), 5, true);
                } else if (contactCallStatus == 9) {
                    tooltip.showTooltip(floatingView, getResources().getString(R.string.tooltip_received_call), 9, true);
                }
            }
        });

        // Removes the overlay and goes to the home screen, then shows the in-call notification if
        // notifyIfNeeded allows it; removeView failing for a view that is not attached is caught,
        // and the notification step still runs.
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    windowManager.removeView(floatingView);

                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                } catch (Exception ex) { ex.printStackTrace(); }

                notifyIfNeeded();
            }
        });

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!speakerOn) {
                    speakerOn = true;
                    speakerButton.setImageResource(R.drawable.speaker_on);

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // -1 is AudioManager.MODE_CURRENT, so the audio mode is left unchanged and
                    // only the speakerphone setting flips.
                    audioManager.setMode(-1);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    speakerOn = false;
                    speakerButton.setImageResource(R.drawable.speaker_off);

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(-1);
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        });

        // Flips the microphone mute with the audio mode left unchanged and swaps the icon to
        // match.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (muteOn) {
                    muteOn = false;
                    muteButton.setImageResource(R.drawable.mute_off);

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(-1);
                    audioManager.setMicrophoneMute(false);
                } else {
                    muteOn = true;
                    muteButton.setImageResource(R.drawable.mute_on);

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setMode(-1);
                    audioManager.setMicrophoneMute(true);
                }
            }
        });

        // When Bluetooth audio is on, it is switched off through VoipClient if CallActivity owns
        // an audio manager, otherwise by stopping SCO here. When it is off, a disabled adapter
        // opens the Bluetooth settings and removes the overlay; otherwise a connected headset with
        // a bonded device routes audio to it, and without one the settings are opened. A null
        // adapter reaches the last branch, the profile query throws and is logged, and the
        // settings open.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bluetoothOn) {
                    if (CallActivity.audioManager != null) {
                        VoipClient.getInstance().setAudioRoute2(false);
                    } else {
                        AudioManager audioManager1 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audioManager1.stopBluetoothSco();
                        audioManager1.setBluetoothScoOn(false);
                    }

                    bluetoothOn = false;
                    bluetoothButton.setImageResource(R.drawable.bluetooth);
                } else {
                    if (bluetoothAdapter != null && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)) {
                        Logger.logInfo("CallOverlayViewService", "bluetooth is off");

                        Intent intentBluetooth = new Intent();
                        intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                        if (MainActivity.activity != null) {
                            MainActivity.activity.startActivity(intentBluetooth);
                        } else if (IncomingCallActivitym.activity != null) {
                            IncomingCallActivitym.activity.startActivity(intentBluetooth);
                        }

                        // The overlay is removed so the settings screen is visible; show() can
                        // bring it back.
                        try {
                            windowManager.removeView(floatingView);
                        } catch (Exception ex) { ex.printStackTrace(); }

                    } else {
                        boolean headsetConnected = false;

                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                headsetConnected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
                            }

                        } catch (NoSuchMethodError ex) {
                            Logger.logWarning("CallOverlayViewService", "initBT() Exception: " + ex);
                        } catch (Exception ex) {
                            Logger.logWarning("CallOverlayViewService", "initBT() Exception: " + ex);
                        }

                        boolean isPaired = false;
                        if (bluetoothAdapter != null) {
                            boolean paired = false;
                            for (final BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
                                if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                                    if (headsetConnected) {
                                        paired = true;
                                        break;
                                    }
                                }
                            }

                            isPaired = paired;
                        }

                        if (CallActivity.audioManager != null) {
                            // For VoIP calls nothing happens while SCO is already on, so a second
                            // tap cannot route twice.
                            if (!CallActivity.audioManager.isBluetoothScoOn()) {
                                if (isPaired) {
                                    Logger.logInfo("CallOverlayViewService", "set streaming of voip call");
                                    VoipClient.getInstance().setAudioRoute2(true);
                                    bluetoothOn = true;
                                    bluetoothButton.setImageResource(R.drawable.bluetooth_on);
                                } else {
                                    Logger.logInfo("CallOverlayViewService", "intentBluetooth");

                                    Intent intentBluetooth = new Intent();
                                    intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                                    if (MainActivity.activity != null) {
                                        MainActivity.activity.startActivity(intentBluetooth);
                                    } else if (IncomingCallActivitym.activity != null) {
                                        IncomingCallActivitym.activity.startActivity(intentBluetooth);
                                    }

                                    try {
                                        windowManager.removeView(floatingView);
                                    } catch (Exception ex) { ex.printStackTrace(); }
                                }
                            }
                        } else {
                            if (bluetoothAdapter != null && isPaired) {
                                Logger.logInfo("CallOverlayViewService", "set streaming of gsm call");
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setSpeakerphoneOn(false);
                                audioManager.startBluetoothSco();
                                audioManager.setBluetoothScoOn(true);
                                bluetoothOn = true;
                                bluetoothButton.setImageResource(R.drawable.bluetooth_on);
                            } else {
                                Logger.logInfo("CallOverlayViewService", "intentBluetooth");

                                Intent intentBluetooth = new Intent();
                                intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                                if (MainActivity.activity != null) {
                                    MainActivity.activity.startActivity(intentBluetooth);
                                } else if (IncomingCallActivitym.activity != null) {
                                    IncomingCallActivitym.activity.startActivity(intentBluetooth);
                                }

                                try {
                                    windowManager.removeView(floatingView);
                                } catch (Exception ex) { ex.printStackTrace(); }
                            }
                        }
                    }
                }
            }
        });

        // Opens the chat frame: clears the badge, records the connection state, reads the unread
        // count before loadMessages marks those messages read, loads the messages, lowers the
        // launcher badge by that count and disables the decline button until the frame is closed.
        // For group calls createGroup3 runs on its own thread before chatting.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFileCounters = true;

                unreadCount = 0;
                sumText.setVisibility(View.INVISIBLE);

                Data.connectionState = "OverlayChatFrame";

                // Read the unread count before the chat frame marks the messages read
                int unread = 0;
                try {
                    if (Data.currentActivity != null) {
                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        unread = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(chatJid);
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
                final int count = unread;

                openChatFrame();

                try {
                    if (Data.callType.equals("group")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Data.connectionConfig.createGroup3(chatJid, Data.connectionManager.getIdentity(), null);
                            }
                        }).start();
                    }
                } catch (Exception ex) { ex.printStackTrace(); }

                // Subtract the messages that are now read from the launcher badge
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Data.currentActivity != null) {
                                SharedPreferences prefs = Data.currentActivity.getSharedPreferences("preference", MODE_PRIVATE);
                                // commit writes the new badge synchronously, which is acceptable
                                // on this background thread; a badge of 7 with 3 unread becomes 4.
                                prefs.edit().putInt("badge", prefs.getInt("badge", 0) - count).commit();

                                Utils2.setBadgeCount(Data.currentActivity, prefs.getInt("badge", 0));
                            }
                        } catch (Exception ex) { ex.printStackTrace(); } catch (Throwable e) { Logger.logWarning("CallOverlayViewService", "Throwable ignored"); }
                    }
                }).start();

                declineButton.setEnabled(false);
                chatFrame.setVisibility(View.VISIBLE);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseInputLayout.setVisibility(View.VISIBLE);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseInputLayout.setVisibility(View.GONE);
            }
        });

        // Minimizes the overlay so the camera can be seen, inserts an empty MediaStore image row
        // whose Uri is kept in Data.notificationUri as the capture target, and starts the camera
        // for a result with request code 1 on Data.currentActivity. A missing camera app is caught
        // and only printed.
        takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minimizeButton.performClick();

                String pictureImagePath = System.currentTimeMillis() + "_share.png";

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, pictureImagePath);
                Data.notificationUri = Data.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Data.notificationUri);

                try {
                    intent.putExtra("return-data",true);
                    Data.currentActivity.startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                chooseInputLayout.setVisibility(View.GONE);
            }
        });

        // Opens the album picker with the conversation key, the "chat" or "muc" type and the
        // selection limit; FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
        // a service context.
        chooseGalleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minimizeButton.performClick();

                String action = "chat";

                if (Data.callType.equals("group")) {
                    action = "muc";
                }

                Intent photoPickerIntent = new Intent(Data.currentActivity, AlbumSelectActivity.class);
                photoPickerIntent.putExtra("chatJid", chatJid);
                photoPickerIntent.putExtra("type", action);
                photoPickerIntent.putExtra("limit", dortevik.config.SelectionConfig.maxSelection);
                photoPickerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(photoPickerIntent);

                chooseInputLayout.setVisibility(View.GONE);
            }
        });

        // Lets the user pick a video, delivered to Data.currentActivity with request code 4, after
        // minimizing the overlay.
        chooseVideoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minimizeButton.performClick();

                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_PICK);
                Data.currentActivity.startActivityForResult(intent, 4);

                chooseInputLayout.setVisibility(View.GONE);
            }
        });

        // Closes the chat frame, re-enables the decline button disabled by the chat button, hides
        // the keyboard and clears the badge.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                declineButton.setEnabled(true);

                hideKeyboard();

                unreadCount = 0;
                sumText.setVisibility(View.INVISIBLE);

                chatFrame.setVisibility(View.GONE);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only text with at least one non-blank character is sent, so "   " is ignored;
                // the paused state goes out before the message, and clearing typingThread allows a
                // new watcher for the next message.
                if (!messageInput.getText().toString().equals("") && messageInput.getText().toString().trim().length() != 0) {
                    if (Data.callType.equals("group")) {
                        typingThread = null;
                        Data.connectionConfig.sendPauseMessage2(Data.lastCountry, Data.connectionManager.getPhone(), "muc");
                        sendMessage(messageInput.getText().toString(), Data.lastCountry, Data.connectionManager.getPhone());
                    } else {
                        typingThread = null;
                        Data.connectionConfig.sendPauseMessage2(Utils2.getPhonePart(chatJid), Data.connectionManager.getPhone(), "chat");
                        sendMessage(messageInput.getText().toString(), Utils2.getPhonePart(chatJid), Data.connectionManager.getPhone());
                    }
                }
            }
        });

        // Reports typing state: the first change sends a composing state, and a watcher thread
        // sends the paused state once the text has been idle for six seconds. The send icon is
        // highlighted only while the chat connection exists, the text is not blank and a network
        // is available.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                lastTypingTime = SystemClock.elapsedRealtime();
                if (isTyping && typingThread == null) {
                    isTyping = false;

                    // Sends the paused state once no text was typed for six seconds
                    typingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The watcher wakes once a second, so the paused state goes out
                            // between six and seven seconds after the last change; every keystroke
                            // moves lastTypingTime and keeps it waiting.
                            while (SystemClock.elapsedRealtime() - lastTypingTime < 6000){
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ex) { ex.printStackTrace(); }
                            }

                            String action = "chat";

                            if (Data.callType.equals("group")) {
                                action = "muc";
                            }

                            Data.connectionConfig.sendPauseMessage2(Utils2.getPhonePart(chatJid), Data.connectionManager.getPhone(), action);

                            typingThread = null;
                        }
                    });

                    typingThread.start();
                }

                if (XmppClient.connection != null) {
                    if (s.length() > 0 && messageInput.getText().toString().trim().length() != 0 && NetworkUtils.isNetworkAvailable()) {
                        sendButton.setImageResource(R.drawable.chat_send_hov);
                    } else {
                        sendButton.setImageResource(R.drawable.chat_send);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // isTyping stops a composing state being sent on every keystroke; afterTextChanged
                // clears it when it starts the watcher.
                if (!isTyping) {
                    isTyping = true;

                    String action = "chat";
                    if (Data.callType.equals("group")) {
                        action = "muc";
                    }

                    Data.connectionConfig.sendComposingMessage2(chatJid, Data.connectionManager.getPhone(), action);
                }
            }
        });

        // Fills in the name and pictures for the current call when a VoIP helper exists.
        if (Data.voipHelper != null) {
            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resolves the caller's saved contact name, falling back to the raw name; a
                    // digits-only name in a private call also triggers fetchContactDetails unless
                    // the network is 2G, and its result later overwrites nameText.
                    String text = Data.voipHelper.name;

                    try {
                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        text = ChatDatabase.getInstance(Data.currentActivity).getContactName(Data.voipHelper.name);
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    } catch (Exception ex) { ex.printStackTrace(); }

                    if (text.equals("")) {
                        text = Data.voipHelper.name;
                    }

                    if (text.matches("[0-9]+") && !Data.callType.equals("group")) {
                        final String numberToFetch = text;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (NetworkUtils.isNetworkAvailable()) {
                                    if (!NetworkUtils.getNetworkType(Data.currentActivity).equals("2G")) {
                                        fetchContactDetails(numberToFetch);
                                    }
                                }
                            }
                        }).start();
                    }

                    nameText.setText(text);

                    if (Data.voipHelper != null && Data.voipHelper.number != null) {
                        // A name that equals the number without its plus is cleared, so "4912345"
                        // with number "+4912345" leaves only numberText showing it.
                        if (text.equals(Data.voipHelper.number.replace("+", ""))) {
                            nameText.setText("");
                        }
                    }
                }
            });

            // Group calls hide the single profile picture and status icon and use the group
            // picture, blurred, as the background and, round, in the chat header; paths containing
            // "gen" are not blurred and fall back to the default group background.
            if (Data.callType.equals("group")) {
                recipientStatusIcon.setVisibility(View.INVISIBLE);
                profileImage.setVisibility(View.INVISIBLE);

                if (Data.voipHelper.imagePath != null && !Data.voipHelper.imagePath.equals("") && !Data.voipHelper.imagePath.contains("gen")) {
                    try {
                        File file = new File(Data.voipHelper.imagePath);

                        if (file.exists()) {
                            // The picture is resized to backgroundWidth by backgroundHeight and
                            // centre-cropped before the blur with radius 65 is applied.
                            Picasso.with(this).load(Uri.fromFile(file)).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                            Picasso.with(this).load(Uri.fromFile(file)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                        } else {
                            Picasso.with(this).load(Uri.parse(Data.voipHelper.imagePath)).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                            Picasso.with(this).load(Uri.parse(Data.voipHelper.imagePath)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                        }
                    } catch (Exception ex) {
                        Logger.logWarning("CallOverlayViewService", "Exception (2): " + ex);
                        ex.printStackTrace();

                        Picasso.with(this).load(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().into(backgroundImage);
                    }

                } else {
                    Picasso.with(this).load(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().into(backgroundImage);

                    try {
                        File file = new File(Data.voipHelper.imagePath);

                        // The chat header picture tries the given path, then the group's picture
                        // and then its generated picture in the hidden data folder.
                        File file2 = new File(Environment.getExternalStorageDirectory() + "/.QuatelinData/" + chatJid + ".jpeg");
                        File file3 = new File(Environment.getExternalStorageDirectory() + "/.QuatelinData/" + chatJid + "_gen.jpeg");

                        if (file.exists()) {
                            Picasso.with(this).load(Uri.fromFile(file)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                        } else if (file2.exists()) {
                            Picasso.with(this).load(Uri.fromFile(file2)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                        } else if (file3.exists()) {
                            Picasso.with(this).load(Uri.fromFile(file3)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                        }

                    } catch (Exception ex) {
                        Logger.logWarning("CallOverlayViewService", "Exception (1): " + ex);
                    }
                }

                // loadMembers downloads missing pictures on the calling thread, so it gets its own
                // thread here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadMembers();
                    }
                }).start();
            } else {
                Logger.logInfo("CallOverlayViewService", "regular call");

                // With no number or image path, a name equal to the number gets default pictures;
                // otherwise the colour picture chosen from the name is used with initials, so "Ann
                // Lee" shows "AL" and "Bob" shows "BO". A one-letter name makes substring throw,
                // and the initials stay empty.
                if (Data.voipHelper.number.equals("") || Data.voipHelper.imagePath == null) {
                    Logger.logInfo("CallOverlayViewService", "- 6 -");

                    if (Data.voipHelper.name.equals(Data.voipHelper.number)) {
                        Picasso.with(this).load(R.drawable.default_profile_ws).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
                        Picasso.with(this).load(R.drawable.default_profile_ws).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                        Picasso.with(this).load(R.drawable.group_call_bg).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                        tempNameText.setText("");
                    } else {
                        try {
                            File file = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.voipHelper.name))));

                            if (file.exists()) {
                                Picasso.with(this).load(Uri.fromFile(file)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
                                Picasso.with(this).load(Uri.fromFile(file)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                                Picasso.with(this).load(Uri.fromFile(file)).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                                String text = "";
                                try {
                                    String[] split = Data.voipHelper.name.split(" ");
                                    if (split.length >= 2) {
                                        text = split[0].substring(0, 1) + split[1].substring(0, 1);
                                    } else {
                                        text = Data.voipHelper.name.substring(0, 2);
                                    }
                                } catch (Exception ex) { ex.printStackTrace(); }

                                tempNameText.setText(text.toUpperCase());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            tempNameText.setText("");
                        }
                    }
                } else {
                    // With an image path, the cached picture for the number in the hidden data
                    // folder wins; next the given file is shown, and a path containing "cgen" also
                    // tries to download the real picture; a content Uri is shown and refreshed the
                    // same way; otherwise the picture is downloaded first and the colour picture
                    // is the last fallback.
                    try {
                        Logger.logInfo("CallOverlayViewService", "- 0 -");

                        File file = new File(Data.voipHelper.imagePath);

                        File file2 = new  File("/storage/emulated/0/.QuatelinData/" + Data.voipHelper.number + ".jpeg");

                        if (file2.exists()) {
                            Logger.logInfo("CallOverlayViewService", "- 1 -");

                            Picasso.with(this).load(Uri.fromFile(file2)).placeholder(R.drawable.default_profile_ws).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
                            Picasso.with(this).load(Uri.fromFile(file2)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                            Picasso.with(this).load(Uri.fromFile(file2)).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                        } else if (file.exists()) {
                            Logger.logInfo("CallOverlayViewService", "- 2 -");

                            Picasso.with(this).load(Uri.fromFile(file)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
                            Picasso.with(this).load(Uri.fromFile(file)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                            Picasso.with(this).load(Uri.fromFile(file)).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                            if (Data.voipHelper.imagePath.contains("cgen")) {
                                // The network test passes on Wi-Fi or on any mobile network
                                // reported as something other than "2G".
                                if (NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))) {
                                    try {
                                        String url =
                                                AppConfig.apiBaseUrl +
                                                        "FileDownload?" +
                                                        "user=" + Data.connectionManager.getPhone() +
                                                        "&token=" + Data.connectionManager.getPassword() +
                                                        "&action=userImage&fileId=" + Data.voipHelper.number +
                                                        "&preview=true&from=";
                                        Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD url: " + maskToken(url));

                                        Bitmap bitmap = Utils2.getSmallBitmapFromUrl(url, 300);

                                        if (bitmap != null) {
                                            String path = Utils2.saveAndHideBitmap(bitmap, Data.voipHelper.number);

                                            // The downloaded file's path is stored for the number
                                            // in the background and Picasso's cached copy is
                                            // dropped, so the next screen load shows the new
                                            // picture.
                                            removeMember(Data.voipHelper.number, path);

                                            Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD Success " + path);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD Failed");
                                    }
                                }
                            }
                        } else if (Data.voipHelper.imagePath.contains("content:")) {
                            Logger.logInfo("CallOverlayViewService", "- 3 -");

                            String path = Data.voipHelper.imagePath;

                            Picasso.with(this).load(Uri.parse(path)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
                            Picasso.with(this).load(Uri.parse(path)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                            Picasso.with(this).load(Uri.parse(path)).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                            if (NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))) {
                                try {
                                    String url =
                                            AppConfig.apiBaseUrl +
                                                    "FileDownload?" +
                                                    "user=" + Data.connectionManager.getPhone() +
                                                    "&token=" + Data.connectionManager.getPassword() +
                                                    "&action=userImage&fileId=" + Data.voipHelper.number +
                                                    "&preview=true&from=";
                                    Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD url: " + maskToken(url));

                                    Bitmap bitmap = Utils2.getSmallBitmapFromUrl(url, 300);

                                    if (bitmap != null) {
                                        String path2 = Utils2.saveAndHideBitmap(bitmap, Data.voipHelper.number);

                                        removeMember(Data.voipHelper.number, path2);

                                        Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD Success " + path2);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD Failed");
                                }
                            }
                        } else {
                            Logger.logInfo("CallOverlayViewService", "- 4 -");

                            if (NetworkUtils.isWifi() || (!NetworkUtils.isWifi() && !NetworkUtils.getNetworkType(Data.currentActivity).equals("2G"))) {
                                try {
                                    String url =
                                            AppConfig.apiBaseUrl +
                                                    "FileDownload?" +
                                                    "user=" + Data.connectionManager.getPhone() +
                                                    "&token=" + Data.connectionManager.getPassword() +
                                                    "&action=userImage&fileId=" + Data.voipHelper.number +
                                                    "&preview=true&from=";
                                    Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD url: " + maskToken(url));

                                    Bitmap bitmap = Utils2.getSmallBitmapFromUrl(url, 300);

                                    if (bitmap != null) {
                                        String path = Utils2.saveAndHideBitmap(bitmap, Data.voipHelper.number);
                                        // Pointing file at the saved download lets the check below
                                        // show the picture just fetched.
                                        file = new File(path);

                                        removeMember(Data.voipHelper.number, path);

                                        Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD Success " + path);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Logger.logInfo("CallOverlayViewService", "FILE_DOWNLOAD Failed");
                                }
                            }

                            if (file.exists()) {
                                Picasso.with(this).load(Uri.fromFile(file)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
                                Picasso.with(this).load(Uri.fromFile(file)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                                Picasso.with(this).load(Uri.fromFile(file)).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);
                            } else {
                                Logger.logInfo("CallOverlayViewService", "- 5 -");

                                try {
                                    File file3 = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(Data.voipHelper.name))));

                                    if (file3.exists()) {
                                        Picasso.with(this).load(Uri.fromFile(file3)).resize(400, 400).centerCrop().transform(new CircleTransform()).into(profileImage);
                                        Picasso.with(this).load(Uri.fromFile(file3)).resize(300, 300).centerCrop().transform(new CircleTransform()).into(chatProfileImage);
                                        Picasso.with(this).load(Uri.fromFile(file3)).placeholder(R.drawable.group_call_bg).resize(backgroundWidth, backgroundHeight).centerCrop().transform(new StackBlurTransformation(65)).into(backgroundImage);

                                        String text = "";
                                        try {
                                            String[] split = Data.voipHelper.name.split(" ");
                                            if (split.length >= 2) {
                                                text = split[0].substring(0, 1) + split[1].substring(0, 1);
                                            } else {
                                                text = Data.voipHelper.name.substring(0, 2);
                                            }
                                        } catch (Exception ex) { ex.printStackTrace(); }

                                        tempNameText.setText(text.toUpperCase());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    tempNameText.setText("");
                                }
                            }
                        }

                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        }

        // Ends the call from the decline button: for group calls it starts CallService and, when
        // Data.unreadCount is above zero, stores call_status "1" with the current time and
        // refreshes the group, recent-calls, group-info and chat screens; then it fades out the
        // minimize button, hangs up an active phone call, logs an analytics event, stops the
        // timer, sends a hangup message on any open socket, finishes the incoming-call screen and
        // runs hangupCall3.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logInfo("CallOverlayViewService", "decline call");
                bottomText.setText(Data.currentActivity.getResources().getString(R.string.call_ended));

                if (Data.callType.equals("group")) {
                    Intent serviceIntent = new Intent(Data.currentActivity, CallService.class);
                    Data.currentActivity.startService(serviceIntent);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger.logInfo("CallOverlayViewService", "callMembersCount: " + Data.unreadCount);

                                if (Data.currentActivity != null && Data.unreadCount > 0) {
                                    Logger.logInfo("CallOverlayViewService", "update call status to 1");

                                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                                    ContentValues cv = new ContentValues();
                                    cv.put("call_status", "1");
                                    cv.put("call_status_time", (System.currentTimeMillis() / 1000) + "");
                                    cv.put("timestamp", (System.currentTimeMillis() / 1000) + "");

                                    ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cv);
                                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                    try {
                                        GroupsFragment.loadGroups();
                                    } catch (Exception ex) { ex.printStackTrace(); }

                                    try {
                                        RecentCallsFragment.refreshAdapter();
                                    } catch (Exception ex) { ex.printStackTrace(); }

                                    try {
                                        if (GroupInfoActivity.instance != null) {
                                            if (Data.chat.jid.equals(chatJid)) {
                                                GroupInfoActivity.setDirectCallButton3();
                                            }
                                        }
                                    } catch (Exception ex) { ex.printStackTrace(); }

                                    try {
                                        if (ChatActivity.currentActivity != null) {
                                            if (Data.chat.jid.equals(chatJid)) {
                                                ChatActivity.setDirectCallButton();
                                            }
                                        }
                                    } catch (Exception ex) { ex.printStackTrace(); }

                                }
                            } catch (Exception ex) { ex.printStackTrace(); }
                        }
                    }).start();
                }

                // When fastFadeOut ends, onAnimationEnd hides and disables the minimize button.
                if (minimizeButton.getVisibility() == View.VISIBLE) {
                    minimizeButton.startAnimation(fastFadeOut);
                }

                try {
                    // A non-empty Data.currentNumber means a phone call is active, and it is hung
                    // up through CallActivity.
                    if (!Data.currentNumber.equals("")) {
                        CallActivity.hangUpActiveCall();
                    }
                } catch (Exception ex) { ex.printStackTrace(); }

                com.google.android.gms.analytics.Tracker mTracker = Data.getInstance().getTracker();
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Android").setAction("Call decline (Overlay)").setLabel(Data.connectionManager.getPhone()).build());

                Data.activeCall = false;

                timer.cancel();

                try {
                    if (MainActivity.appHelper != null) {
                        if (MainActivity.appHelper.isOpen()) {
                            // The message is JSON with the numeric callId written unquoted, so the
                            // id must be a number for the receiver to parse it; the socket is
                            // closed after sending.
                            MainActivity.appHelper.send("{\"description\":\"hangup\",\"code\":102,\"callId\":" + MainActivity.callId + ",\"number\":\"" + Data.connectionManager.getPhone() + "\"}");
                            MainActivity.appHelper.close();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logWarning("CallOverlayViewService", "ws in MainActivity exception " + ex);
                }

                try {
                    if (IncomingCallActivitym.connection != null) {
                        if (IncomingCallActivitym.connection.isOpen()) {
                            IncomingCallActivitym.connection.send("{\"description\":\"hangup\",\"code\":102,\"callId\":" + IncomingCallActivitym.callId + ",\"number\":\"" + Data.connectionManager.getPhone() + "\"}");
                            IncomingCallActivitym.connection.close();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logWarning("CallOverlayViewService", "ws in IncomingCallActivitym exception " + ex);
                }

                try {
                    if (IncomingCallActivitym.activity != null) {
                        IncomingCallActivitym.activity.finish();
                    }
                } catch (Exception ex) { ex.printStackTrace(); }

                hangupCall3();
            }
        });

        // Adding the window is the last step so every view and listener is ready when it appears;
        // without overlay permission addView throws SecurityException.
        try {
            windowManager.addView(floatingView, layoutParams);
        } catch (SecurityException ex){
            Utils2.disconnectCall2();
            stopSelf();
        }
    }

    /**
     * Copies the call name into the chat header and loads the messages, plus the member names for
     * group calls; loadMessages and loadGroupMemberNames each start their own threads too.
     */
    private void openChatFrame() {
        chatName.setText(nameText.getText().toString());

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMessages();

                if (Data.callType.equals("group")) {
                    loadGroupMemberNames();
                }
            }
        }).start();
    }

    /**
     * Uses the overlay's window token, so nothing happens once floatingView has been cleared.
     */
    private void hideKeyboard() {
        View view = floatingView;
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads the group's members on a background thread and builds "Me, Ann, Bob" on the UI thread,
     * replacing the user's own entry with the localized "me" text and dropping the final ", ". An
     * empty member list leaves chatMembers unchanged.
     */
    private void loadGroupMemberNames() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                membersText = "";
                membersNames = "";

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    groupMembers = ChatDatabase.getInstance(Data.currentActivity).getMembers2(Data.lastCountry);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception ex) { ex.printStackTrace(); }

                Data.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < groupMembers.size(); i++) {
                            if (groupMembers.get(i).number.equals(Data.connectionManager.getIdentity())) {
                                membersText += Data.currentActivity.getResources().getString(R.string.me) + ", ";
                                membersNames += Data.currentActivity.getResources().getString(R.string.me) + ", ";
                            } else {
                                membersText += groupMembers.get(i).name + ", ";
                                membersNames += groupMembers.get(i).name + ", ";
                            }
                        }

                        if (membersNames.length() > 0) {
                            membersNames = membersNames.substring(0, membersNames.length() - 2);
                        }

                        if (membersText.length() > 0) {
                            chatMembers.setText(membersText.substring(0, membersText.length() - 2));
                        }
                    }
                });
            }
        }).start();
    }

    // Hides the auth token in text that is written to the log
    private static String maskToken(String text) {
        // For example "user=1&token=abc&os=android" is logged as "user=1&token=***&os=android";
        // the pattern stops at the next ampersand, so other parameters stay readable, and null
        // passes through.
        if (text == null) {
            return null;
        }
        return text.replaceAll("token=[^&]*", "token=***");
    }

    /**
     * Chains the animations: fadeOut and fadeIn restart each other on the call views,
     * statusFadeOut restarts statusFadeIn only while blinkStatus is set while statusFadeIn always
     * restarts statusFadeOut, fastFadeOut hides and disables the minimize button, slideDown hides
     * the chat frame and fastFadeIn reveals the unread badge.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == fastFadeOut)  {
            minimizeButton.setVisibility(View.GONE);
            minimizeButton.setEnabled(false);
        }

        if (animation == fadeOut) {
            profileImage.startAnimation(fadeIn);
            bottomText.startAnimation(fadeIn);
            nameText.startAnimation(fadeIn);
            numberText.startAnimation(fadeIn);
        }

        if (animation == fadeIn) {
            profileImage.startAnimation(fadeOut);
            bottomText.startAnimation(fadeOut);
            nameText.startAnimation(fadeOut);
            numberText.startAnimation(fadeOut);
        }

        if (animation == statusFadeOut) {
            if (blinkStatus) {
                bottomText.startAnimation(statusFadeIn);
            }
        }

        if (animation == statusFadeIn) {
            bottomText.startAnimation(statusFadeOut);
        }

        if (animation == slideDown) {
            chatFrame.setVisibility(View.GONE);
        }

        if (animation == fastFadeIn) {
            sumText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    /**
     * slideUp disables the decline button while the chat slides in; slideDown clears the badge,
     * re-enables decline and hides the keyboard as the chat slides away.
     */
    @Override
    public void onAnimationStart(Animation arg0) {
        if (arg0 == slideUp) {
            declineButton.setEnabled(false);
        }

        if (arg0 == slideDown) {
            unreadCount = 0;
            sumText.setVisibility(View.INVISIBLE);

            declineButton.setEnabled(true);

            hideKeyboard();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The overlay is only started, never bound, so no binder is offered.
        return null;
    }

    /**
     * Starts the ringback on the main screen unless the call is paused, resets participants,
     * records the start time as Unix seconds in Data.lastCaller and registers the Bluetooth
     * receiver; without a current activity, or on Android 6 and later without overlay permission,
     * it stops right away, and otherwise it loads the animations, resets seconds and page, and
     * builds the overlay.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logInfo("CallOverlayViewService", "onCreate()");

        showRatePopup = false;

        try {
            if (MainActivity.activity != null) {
                if (!Data.isPaused) {
                    MainActivity.playRingback();
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        participants = new ArrayList<>();
        Data.lastCaller = "" + (System.currentTimeMillis() / 1000);

        if (Data.currentActivity != null) {
            tooltip = new TooltipWindow(Data.currentActivity);
        }

        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filter5 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // The receiver is registered before the early stop check so the unregister in onDestroy
        // always has a registration to remove.
        registerReceiver(bluetoothReceiver, filter3);
        registerReceiver(bluetoothReceiver, filter4);
        registerReceiver(bluetoothReceiver, filter5);

        // Must be set before initFloatingView2, because bindCallViews calls initBluetooth, which
        // reads it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (Data.currentActivity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(Data.appContext))) {
            stopSelf();
            return;
        }

        loadAnimations();

        seconds = 0;
        page = 1;

        initFloatingView2();
    }

    /**
     * Undoes onCreate and the call: unregisters the receiver and the proximity listener, stops the
     * ringtone, clears call state, cancels all of the app's notifications, removes the overlay,
     * stops the timer, finishes the call screens and shows the rating popup if the timer asked for
     * it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logInfo("CallOverlayViewService", "onDestroy()");

        unregisterReceiver(bluetoothReceiver);

        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
        }

        try {
            if (MainActivity.activity != null) {
                MainActivity.stopRingtone();
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        Data.unreadCount = 0;
        Data.isPaused = false;
        Data.callParticipants = new ArrayList<>();
        Data.blockedContacts = new ArrayList<>();
        Data.isDirty = false;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        try {
            if (floatingView != null) {
                windowManager.removeView(floatingView);
                floatingView = null;
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        // When onCreate stopped early, counterText and timer were never set; the resulting
        // exception is caught so the rest of the cleanup still runs.
        try {
            counterText.setVisibility(View.INVISIBLE);
            timer.cancel();
        } catch (Exception ex) { ex.printStackTrace(); }

        if (CallActivity.activity != null) {
            CallActivity.activity.finish();
        }

        if (CallRingingActivity.instance != null) {
            CallRingingActivity.instance.finish();
        }

        if (MainActivity.activity != null) {
            if (showRatePopup) {
                try {
                    // The flag is cleared first so the popup is shown only once per call.
                    showRatePopup = false;
                    MainActivity.showRatePopup();
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }
    }

    /**
     * Records the latest Bluetooth action in btState, which initBluetooth logs; only the three ACL
     * actions registered in onCreate reach it.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Logger.logInfo("BT", action);

            btState = action;

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            }
        }
    };

}
