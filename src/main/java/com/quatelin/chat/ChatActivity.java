/*
 * Runs the screen for one private or group conversation: it shows messages stored in ChatDatabase
 * in a ListView through MessageAdapter, sends text through Data.connectionConfig, and uploads
 * photos and videos to the FileUpload endpoint before sharing them. Most state sits in public
 * static fields (the jids, chat type, message list, adapter and views), so the static display,
 * upload and refresh methods can run without an instance, and those that take no jid act on
 * whichever chat was opened last. Every display method follows one path: write the message and the
 * chat subject to the database, append to messages, then refresh the adapter on the UI thread.
 * Paging, selection for share, copy, delete and forward, typing notices, emoji input and call
 * placement are wired up as listeners in onCreate.
 */
package com.quatelin.chat;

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
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.quatelin.R;
import com.quatelin.call.NonOverlayCallActivity;
import com.quatelin.group.GroupInfoActivity;
import com.quatelin.main.ContactInfoActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Picasso;

import app.xmpp.XmppClient;
import data.AppConfig;
import data.ChatDatabase;
import data.ConnectionPrefs;
import data.ChatMessage;
import data.PhoneNumber;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import data.HistoryEntry;
import data.SettingsPrefs;

import dialogs.ChatMenuDialog;
import dialogs.ChooseMediaDialog;
import dialogs.CustomBigToast;
import dialogs.CustomToast;
import dialogs.CustomYesNoDialog;
import dialogs.ProfileImageDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import dortevik.activities.AlbumSelectActivity;
import dortevik.config.SelectionConfig;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import services.CallOverlayViewService;

import utils.ExportUtils;
import utils.Logger;
import utils.NetworkUtils;
import utils.PhoneNumberUtils;
import utils.Utils2;
import utils.image.CircleTransform;

/**
 * Acts as its own swipe-to-refresh listener (older pages), animation listener for the two fade
 * animations, and emoji grid and backspace listener, so the emoji fragment placed by
 * setEmojiconFragment writes straight into etText.
 */
public class ChatActivity extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener,
        Animation.AnimationListener, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    /**
     * Set to this activity in onCreate and onResume and cleared in onPause, so it is non-null only
     * while this screen is in front.
     */
    public static Activity currentActivity;
    private ImageView ivSend;
    public static RelativeLayout rlInputBar;
    public static RelativeLayout rlBanned;
    public static RelativeLayout rlChat;
    public static TextView tvChatName;
    private ImageView ivForward;
    public static RelativeLayout rlShare;
    public static TextView membersView;
    public static TextView tvTempName;
    public static TextView tvCntShare;
    public static MessageAdapter adapter;
    public static ListView lvChat;
    public static EditText etText;
    public static ImageView ivCamera;
    public static ImageView ivProfile;
    public static ImageView ivTopBack;
    public static ImageView ivDirectCall;
    public static ImageView ivEmojiKeyBoard;
    private ImageView ivBack;
    private ImageView ivShare;
    private ImageView ivCopy;
    private ImageView ivMenu;
    private ImageView ivDelete;
    private FrameLayout emojiconsLayout;
    /**
     * The list the adapter shows. getMessagesFromDB replaces it with a fresh query result, while
     * the display methods append to it; selection flags live on its elements.
     */
    public static List<ChatMessage> messages = new ArrayList<ChatMessage>();
    /**
     * chatJid keys the chat's rows in the database (messages, subject, unread state), while toJid
     * holds only the phone part from the intent and is used for sending, presence, members and
     * drafts.
     */
    public static String chatJid = "";
    public static String toJid = "";
    /**
     * Compared against "chat" and "muc" throughout; several branches check for just one of these
     * values, so any other value falls into the opposite branch or does nothing, as in
     * sendMessage.
     */
    public static String chatType = "chat";
    public static String chatName = "";
    public static String groupName = "";
    public static List<GroupMember> groupMembers = new ArrayList<GroupMember>();
    public static String membersText = "";
    public static String membersNames = "";
    /**
     * Written by the scroll listener as first visible position plus one and restored by
     * getMessagesFromDB(false), so loading an older page keeps the view near where the user was.
     */
    public static int scrollPosition = 0;
    public static int previousCount = 0;
    /**
     * Number of selected messages; any value above zero puts the list into selection mode, where
     * plain taps toggle selection instead of doing nothing.
     */
    public static int selectedCount = 0;
    /**
     * Together with lastMessageId this forms the duplicate guard of the media display methods: a
     * message is skipped only when both its timestamp and id equal the previous one.
     */
    public static String lastTimestamp = "";
    public static String lastMessageId = "";
    /**
     * True until the first load of a chat finishes; that first load scrolls to the bottom and
     * requests the download counters of all listed files once.
     */
    public static boolean firstLoad = true;
    /**
     * Kept after onCreate and onNewIntent because updateChatImage2 later reads the "callerName"
     * extra to colour and label a generated avatar.
     */
    public static Bundle extras;
    public static SwipeRefreshLayout swipeLayout;
    /**
     * Shared between onTextChanged and afterTextChanged to limit how often composing notices go
     * out; see the text watcher in onCreate.
     */
    private boolean isTyping = false;
    /**
     * The jid subscribed in onStart, or null for group chats, so onStop unsubscribes exactly what
     * was subscribed.
     */
    private String subscribedJid = null;
    private Thread typingThread = null;
    /**
     * Time of the last accepted call-button press on the elapsed-realtime clock, used to ignore
     * presses within three seconds.
     */
    private long lastCallClick = 0;
    private long lastTextChange = 0;
    /**
     * Number of 20-message pages to load; getMessagesFromDB asks the database for 20 times this
     * many messages.
     */
    public static int page = 1;
    /**
     * Last measured soft-keyboard height in pixels; the emoji panel takes this height once it
     * exceeds the default of 250.
     */
    private int keyboardHeight = 250;
    private boolean emojiVisible = false;
    /**
     * Read from the chat's is_fav column in onCreate and toggled by the mute menu entry, which
     * writes it back to that column.
     */
    private boolean isMuted = false;
    public static String placeholderText = "";
    public static NotificationCompat.Builder notificationBuilder;
    public static NotificationManager notificationManager;
    public static Animation fadeIn;
    public static Animation fadeOut;

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(ChatActivity.etText);
    }

    @Override
    public void onRefresh() {
        // Load one more page of messages
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Older messages are loaded by widening the query rather than fetching a separate
                // page: page 2 asks for 40 messages, page 3 for 60, and the list is rebuilt and
                // restored to scrollPosition.
                page++;
                previousCount = ChatActivity.lvChat.getCount();
                getMessagesFromDB(false);
            }
        }).start();
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(ChatActivity.etText, emojicon);
    }

    /**
     * Builds a file Uri for a recorded video inside a fixed folder in external storage, creating
     * the folder on first use; returns null when no state is reported or the folder cannot be
     * created.
     */
    public Uri createVideoOutputUri() {
        File file = null;
        Uri uri = null;
        String state = Environment.getExternalStorageState();
        if (state != null) {
            file = new File(Environment.getExternalStorageDirectory(), "Talkline");
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Logger.logDebug("ChatActivity", "failed to create directory");
                } else {
                    // The name is "vid_" plus the local time in yyyyMMdd_HHmmss form plus ".mp4",
                    // so two recordings in the same second get the same file.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    file = new File(file.getPath() + File.separator + "vid_" + timeStamp + ".mp4");
                    uri = Uri.fromFile(file);
                }
            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                file = new File(file.getPath() + File.separator + "vid_" + timeStamp + ".mp4");
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    /**
     * Handles the two requests started from the attachment dialog: code 1 for a camera photo and
     * code 4 for a picked or recorded video. Each builds a local message first and, when online,
     * starts the upload that shares the file with the chat's recipients.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo("ChatActivity", "onActivityResult");
        Logger.logInfo("ChatActivity", "requestCode: " + requestCode + "   resultCode: " + resultCode);
        // Cancelled or failed picks are ignored entirely, so no message row is created for them.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // TAKE PICTURE
                    if (data != null) {
                        Logger.logWarning("ChatActivity", "Intent value:" + data.toString());
                        // A Uri returned in the intent wins; otherwise the Uri pre-created in
                        // showAttachmentDialog is used, since the camera was told to write there.
                        if (data.getData() != null) {
                            Data.notificationUri = data.getData();
                        }
                    }
                    if (Data.notificationUri != null) {
                        try {
                            Bitmap mainBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Data.notificationUri);
                            // The photo is scaled down to the app's maximum size and then rotated
                            // by its EXIF orientation before being saved, so the shared copy is
                            // upright and bounded in size.
                            mainBitmap = Utils2.scaleDownToMax(mainBitmap);
                            ByteArrayOutputStream bytes2 = new ByteArrayOutputStream();
                            mainBitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, bytes2);
                            Bitmap rotatedBitmap = Utils2.rotateImageByExif(this, mainBitmap, Data.notificationUri);
                            // Message timestamps are Unix seconds as strings, the same form used
                            // by sendMessage and the duplicate guard.
                            String timeStamp = System.currentTimeMillis() / 1000L + "";
                            String messageId = Utils2.generateShortId();
                            // The processed bitmap is saved under the seconds timestamp and its
                            // path replaces Data.notificationUri, so the message and upload use
                            // the processed file, not the camera's original.
                            Data.notificationUri = Uri.parse(Utils2.saveAndHideBitmap(rotatedBitmap, "" + timeStamp));
                            String recipients = "";
                            List<GroupMember> members = new ArrayList<GroupMember>();
                            // For a group the recipients are all member numbers joined by commas;
                            // for a private chat it is just toJid. Example: members 111 and 222
                            // give "111,222," which the next block trims to "111,222".
                            if (chatType.equals("muc")) {
                                try {
                                    ChatDatabase.getInstance(this).openDatabase();
                                    members = ChatDatabase.getInstance(this).getMembers2(toJid);
                                    ChatDatabase.getInstance(this).closeDatabase();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                for (int i = 0; i < members.size(); i++) {
                                    recipients = recipients + members.get(i).number + ",";
                                }
                                // Only strips a single trailing comma; with no members recipients
                                // stays empty.
                                if (members.size() > 0) {
                                    if (recipients.length() > 1) {
                                        if (recipients.substring(recipients.length() - 1, recipients.length()).equals(",")) {
                                            recipients = recipients.substring(0, recipients.length() - 1);
                                        }
                                    }
                                }
                                Logger.logInfo("ChatActivity", "recipients: " + recipients);
                            } else {
                                recipients = toJid;
                            }

                            // Offline, the message is stored with delivery status "-1" and nothing
                            // is uploaded; online it is stored with "3" and uploadAndShareImage
                            // starts the asynchronous upload that later sets file_status.
                            if (!NetworkUtils.isNetworkAvailable()) {
                                displayImageMessage("", Data.notificationUri + "", Data.connectionManager.getPhone(), null,
                                        "-1", messageId, 1, timeStamp);
                            } else {
                                displayImageMessage("", Data.notificationUri + "", Data.connectionManager.getPhone(), null,
                                        "3", messageId, 1, timeStamp);
                                uploadAndShareImage(Data.notificationUri, chatJid, recipients, messageId);
                            }

                            // The rotated bitmap is released once its pixels are saved, since only
                            // the file is used from here on.
                            rotatedBitmap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 4:
                    if (data != null) {
                        Logger.logWarning("ChatActivity", "Intent value:" + data.toString());
                        if (data.getData() != null) {
                            Data.videoUri = data.getData();
                        }
                    }
                    if (Data.videoUri != null) {
                        // Videos larger than SettingsPrefs.getMaxFileSize are refused with a toast
                        // before any message or thumbnail is created.
                        File sizeCheck = new File(Utils2.getPathFromUri(Data.videoUri));
                        if (sizeCheck.length() > SettingsPrefs.getMaxFileSize(this)) {
                            CustomToast.showToast(Data.currentActivity, 1,
                                    Data.currentActivity.getResources().getString(R.string.toast_file_upload_too_large));
                        } else {
                            // A small MINI_KIND frame of the video becomes the thumbnail shown in
                            // the list and uploaded after the video.
                            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(Utils2.getRealPathFromUri(Data.videoUri),
                                    MediaStore.Video.Thumbnails.MINI_KIND);
                            final String messageId = Utils2.generateShortId();
                            // save bitmap as image and return path
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            String thumbPath = Utils2.saveAndHideBitmap(bMap, "vid_thumb_" + timeStamp);
                            String recipients = "";
                            List<GroupMember> members = new ArrayList<GroupMember>();
                            if (chatType.equals("muc")) {
                                try {
                                    ChatDatabase.getInstance(this).openDatabase();
                                    members = ChatDatabase.getInstance(this).getMembers2(toJid);
                                    ChatDatabase.getInstance(this).closeDatabase();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                for (int i = 0; i < members.size(); i++) {
                                    recipients = recipients + members.get(i).number + ",";
                                }
                                if (members.size() > 0) {
                                    if (recipients.length() > 1) {
                                        if (recipients.substring(recipients.length() - 1, recipients.length()).equals(",")) {
                                            recipients = recipients.substring(0, recipients.length() - 1);
                                        }
                                    }
                                }
                                Logger.logInfo("ChatActivity", "recipients: " + recipients);
                            } else {
                                recipients = toJid;
                            }

                            // Parsing the saved path gives a Uri whose getPath is the plain file
                            // path handed to displayVideoMessage.
                            final Uri thumbUri = Uri.parse(thumbPath);
                            try {
                                String timestamp = System.currentTimeMillis() / 1000L + "";
                                if (!NetworkUtils.isNetworkAvailable()) {
                                    displayVideoMessage("", Data.videoUri + "", Data.connectionManager.getPhone(),
                                            thumbUri.getPath(), null, "-1", messageId, 1, timestamp);
                                } else {
                                    displayVideoMessage("", Data.videoUri + "", Data.connectionManager.getPhone(),
                                            thumbUri.getPath(), null, "3", messageId, 1, timestamp);
                                    // Static fields such as Data.videoUri and chatJid can change
                                    // before the worker thread runs, so their current values are
                                    // copied into finals first.
                                    final Uri videoUri = Data.videoUri;
                                    final String chatPhone = Utils2.getPhonePart(chatJid);
                                    final String recipients2 = recipients;
                                    // uploadShareVideo uses a blocking HTTP client, so it runs on
                                    // its own thread to keep the UI thread free.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            uploadShareVideo(videoUri, chatPhone, recipients2, thumbUri, messageId,
                                                    chatType);
                                        }
                                    }).start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }


    /**
     * Back first leaves selection mode, then closes the emoji panel, and only then sends a
     * paused-typing notice and closes the chat.
     */
    @Override
    public void onBackPressed() {
        // Clearing selection resets the flags on every message plus the shared selection map and
        // list, so a reload through getMessagesFromDB does not restore old selections.
        if (selectedCount > 0) {
            ivShare.setVisibility(View.GONE);
            ivCopy.setVisibility(View.GONE);
            rlShare.setVisibility(View.GONE);
            ivDelete.setVisibility(View.GONE);

            for (int i = 0; i < messages.size(); i++) {
                messages.get(i).selected = false;
            }
            selectedCount = 0;
            Data.selectedMessageIds = new HashMap<String, String>();
            Data.accounts = new ArrayList<ChatMessage>();
            adapter.notifyDataSetChanged();
        } else {
            // The panel counts as open if either the flag or the view says so, keeping the two in
            // step after touches on the text field.
            if (!emojiVisible && emojiconsLayout.getVisibility() != View.VISIBLE) {
                isTyping = false;
                // The contact is told typing has stopped before the screen closes, because the
                // typing watcher may not get to send it.
                Data.connectionConfig.sendPauseMessage2(toJid, Data.connectionManager.getPhone(), chatType);
                finish();
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            } else {
                emojiVisible = false;
                ivEmojiKeyBoard.setImageResource(R.drawable.emoj);
                emojiconsLayout.setVisibility(View.GONE);
                // Re-adding ALIGN_PARENT_BOTTOM puts the input bar back at the bottom once the
                // emoji panel is gone.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlInputBar.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                rlInputBar.setLayoutParams(params);
            }
        }
    }

    /**
     * Binds the screen to the chat named in the intent: resets static per-chat state, reads the
     * extras, loads mute and ban flags, starts background read-marking and presence lookup, fills
     * the header, and wires all listeners. Messages themselves are first loaded by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Global markers tell the rest of the app that this chat screen is active and which
        // activity to use for dialogs and UI-thread posts.
        Data.connectionState = "ChatActivity";
        Data.currentActivity = this;
        currentActivity = this;
        getWindow().setBackgroundDrawableResource(R.drawable.chat_bg);

        initViews();
        // These fields are static and outlive the previous chat screen, so each must be reset here
        // or the new chat would inherit paging, selection and typing state.
        firstLoad = true;

        isTyping = false;
        selectedCount = 0;
        page = 1;
        previousCount = 0;

        setEmojiconFragment(false);

        // Layout passes are used to measure the soft keyboard so the emoji panel can later take
        // its height.
        rlChat.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Example: root height 1920 and chat area 1100 give 1920 - 1100 - 50 =
                        // 770, which passes the 150 threshold and becomes keyboardHeight.
                        int heightDiff = rlChat.getRootView().getHeight() - rlChat.getHeight() - 50;
                        Logger.logInfo("ChatActivity", "heightDiff: " + heightDiff);
                        if (heightDiff > 150) { // probably the soft keyboard
                            keyboardHeight = heightDiff;
                        }
                    }
                });

        // Both selection stores are emptied so no selection from an earlier chat screen carries
        // over.
        Data.selectedMessageIds = new HashMap<String, String>();
        Data.accounts = new ArrayList<ChatMessage>();
        etText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));

        // chatName and chatJid are only replaced when present, so missing extras keep the previous
        // chat's static values; toJid, type and groupName are always overwritten.
        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("chatName")) {
                chatName = extras.getString("chatName");
            }
            if (extras.containsKey("chatJid")) {
                chatJid = extras.getString("chatJid");
            }

            // Only the phone part of the jid is kept, which is the form used for drafts, member
            // lookups, presence and sending.
            toJid = Utils2.getPhonePart(extras.getString("toJid"));
            chatType = extras.getString("type");
            groupName = extras.getString("groupName");

            Logger.logInfo("ChatActivity", "chatJid: " + chatJid + " toJid: " + Utils2.getPhonePart(toJid) + " type: "
                    + chatType + " groupName: " + groupName);
            // Records the open chat globally so other code can tell which conversation is on
            // screen.
            Data.openChatJid = toJid;

            getMembersFromDB();
        }

        // The ban check hides the input bar and shows the banned bar instead, so no message can be
        // typed in a banned chat.
        ChatDatabase.getInstance(this).openDatabase();
        isMuted = ChatDatabase.getInstance(this).isChatFav(toJid);
        if (ChatDatabase.getInstance(this).isChatBanned(toJid)) {
            rlInputBar.setVisibility(View.INVISIBLE);
            rlBanned.setVisibility(View.VISIBLE);
        }
        ChatDatabase.getInstance(this).closeDatabase();

        // Marking messages read and refreshing the main screen's totals runs off the UI thread;
        // every step is guarded so a missing main screen or list does not end the thread early.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Data.currentActivity != null) {
                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(chatJid);
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                        try {
                            if (MainActivity.activity != null) {
                                MainActivity.updateChatSum();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            ChatsFragment.updateChats2();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ie) {
                    ie.printStackTrace();
                } catch (Throwable t) {
                    Logger.logWarning("ChatActivity", "Throwable ignored");
                }
            }
        }).start();

        try {
            if (!chatType.equals("muc")) {
                // Presence is only asked for private chats, after the connection is up or about
                // ten seconds have passed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int count = 1;
                        // The wait only happens while a connection object exists and is not
                        // connected; with no connection object the lookup is attempted at once. At
                        // most ten one-second sleeps.
                        while (XmppClient.connection != null && !XmppClient.connection.isConnected() && count <= 10) {
                            try {
                                Logger.logInfo("ChatActivity", "(" + count + ") getLastSeen sleep");
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            count++;
                        }
                        Data.connectionConfig.getLastSeen(toJid);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            updateChatName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            updateChatImage2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Data.phoneNumbers is filled with the current text per toJid by afterTextChanged, so
        // reopening a chat restores its unsent draft.
        if (Data.phoneNumbers.containsKey(toJid)) {
            etText.setText(Data.phoneNumbers.get(toJid));
        }

        tvChatName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRelInfoActivity();
            }
        });
        membersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRelInfoActivity();
            }
        });
        // Drives the typing notices, the stored draft and the send icon from each edit of the text
        // field.
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The time of the last edit is what the watcher thread compares against to decide
                // that typing has paused.
                lastTextChange = SystemClock.elapsedRealtime();
                Data.phoneNumbers.put(toJid, s.toString());
                // At most one watcher runs at a time: when one is started isTyping is cleared, so
                // the next edit sends another composing notice and sets it again.
                if (isTyping && typingThread == null) {
                    isTyping = false;
                    typingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // wait until no text has changed for 6 seconds
                            while (SystemClock.elapsedRealtime() - lastTextChange < 6000) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // After six quiet seconds the paused notice goes out and the reference
                            // is cleared so the next burst of typing starts a new watcher.
                            Data.connectionConfig.sendPauseMessage2(toJid, Data.connectionManager.getPhone(), chatType);
                            typingThread = null;
                        }
                    });
                    typingThread.start();
                }

                // The highlighted send icon shows only when a connection object exists, the text
                // has non-space content and the network is available.
                if (XmppClient.connection != null) {
                    if (s.length() > 0 && etText.getText().toString().trim().length() != 0
                            && NetworkUtils.isNetworkAvailable()) {
                        ivSend.setImageResource(R.drawable.chat_send_hov);
                    } else {
                        ivSend.setImageResource(R.drawable.chat_send);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A composing notice is sent only on the edit that flips isTyping from false to
                // true, not on every keystroke.
                if (!isTyping) {
                    isTyping = true;
                    Data.connectionConfig.sendComposingMessage2(toJid, Data.connectionManager.getPhone(), chatType);
                }
            }
        });
        // Builds the chat menu each time it opens, so the info label follows the chat type and the
        // mute label follows the current isMuted value.
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String infoContact = getResources().getString(R.string.menu_info_contact);
                String clear = getResources().getString(R.string.menu_clear_conversation);
                String infoGroup = getResources().getString(R.string.menu_info_group);

                final String infoContactF;
                if (chatType.equals("muc")) {
                    infoContactF = infoGroup;
                } else {
                    infoContactF = infoContact;
                }

                String fav;
                if (!isMuted) {
                    fav = getResources().getString(R.string.menu_mute);
                } else {
                    fav = getResources().getString(R.string.menu_muted);
                }

                String close = getResources().getString(R.string.menu_export_chat);

                // The dialog must be shown before its static text views are set, because they are
                // filled in when it is created.
                final ChatMenuDialog dialog = new ChatMenuDialog(ChatActivity.this, R.layout.dialog_chat_menu);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();

                ChatMenuDialog.viewText.setText(infoContactF);
                ChatMenuDialog.clearText.setText(clear);
                ChatMenuDialog.muteText.setText(fav);
                ChatMenuDialog.exportChatText.setText(close);

                ChatMenuDialog.viewText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            openRelInfoActivity();
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logWarning("ChatActivity", "view group/contact exception");
                        }

                    }
                });
                ChatMenuDialog.clearText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            ChatDatabase.getInstance(ChatActivity.this).openDatabase();
                            // Before the messages are deleted their unread count is taken off the
                            // stored badge. Example: badge 7 with 3 unread in this chat leaves 4
                            // on the launcher badge.
                            int unreadCount = ChatDatabase.getInstance(ChatActivity.this).getUnreadCount(chatJid);

                            final SharedPreferences pref = getSharedPreferences("preference", 0);
                            int badge = pref.getInt("badge", 0);
                            pref.edit().putInt("badge", badge - unreadCount).commit();
                            Utils2.setBadgeCount(ChatActivity.this, pref.getInt("badge", 0));

                            ContentValues values = new ContentValues();
                            values.put("subject", "");

                            // The chat row stays but its subject is blanked, both in the database
                            // and in MainActivity.chatList, so the chat list shows an empty last
                            // message.
                            ChatDatabase.getInstance(ChatActivity.this).updateChat(chatJid, values);
                            ChatDatabase.getInstance(ChatActivity.this).deleteChatMessages(chatJid);
                            for (int i = 0; i < MainActivity.chatList.size(); i++) {
                                if (MainActivity.chatList.get(i).jid.equals(chatJid)) {
                                    MainActivity.chatList.get(i).subject = "";
                                    break;
                                }
                            }

                            ChatDatabase.getInstance(ChatActivity.this).closeDatabase();

                            // Paging is reset and the now empty list reloaded scrolled to the
                            // bottom.
                            page = 1;
                            getMessagesFromDB(true);
                            try {
                                ChatsFragment.updateChats2();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logWarning("ChatActivity", "clear chat exception");
                        }
                    }
                });

                ChatMenuDialog.muteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            // The flag is flipped before saving, and the toast shows the new
                            // state.
                            isMuted = !isMuted;
                            ChatDatabase.getInstance(ChatActivity.this).openDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("is_fav", isMuted);
                            ChatDatabase.getInstance(ChatActivity.this).updateChat(chatJid, cv);
                            ChatDatabase.getInstance(ChatActivity.this).closeDatabase();
                            if (isMuted) {
                                CustomToast.showToast(Data.currentActivity, 4,
                                        getResources().getString(R.string.toast_muted));
                            } else {
                                CustomToast.showToast(Data.currentActivity, 3,
                                        getResources().getString(R.string.toast_mute));
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logWarning("ChatActivity", "mute chat exception");
                        }

                    }
                });
                ChatMenuDialog.exportChatText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            // The dialog closes first so the export runs without the menu on top.
                            dialog.dismiss();
                            ExportUtils.exportChat(Data.currentActivity, chatJid, Data.connectionManager.getIdentityName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // Opens the large profile picture only when a real picture exists, not for the generated
        // colour avatars.
        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Data.chat != null) {
                    File imgFile = new File("/storage/emulated/0/.TalklineData/"
                            + Utils2.getPhonePart(Data.chat.jid) + ".jpeg");
                    // A picture counts as real if a downloaded copy exists, or for private chats
                    // the image path is set and not a generated "cgen" image, or for groups it is
                    // set, not generated ("gen") and not "none".
                    if (imgFile.exists() || (chatType.equals("chat") && Data.chat.imagePath != null
                            && !Data.chat.imagePath.contains("cgen")) || (!chatType.equals("chat")
                            && Data.chat.imagePath != null && !Data.chat.imagePath.contains("gen")
                            && !Data.chat.imagePath.equals("none"))) {
                        final ProfileImageDialog dialog = new ProfileImageDialog(ChatActivity.this,
                                R.layout.dialog_profile_image);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.show();
                    }
                }
            }
        });
        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentDialog();
            }
        });
        // Switches between the soft keyboard and the emoji panel: the keyboard is hidden first and
        // the panel change waits 400 ms so it does not clash with the keyboard animation.
        ivEmojiKeyBoard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //hide keyboard
                View focusedView = getCurrentFocus();

                if (focusedView != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                // The panel keeps its layout height until a keyboard taller than the 250 default
                // has been measured.
                if (keyboardHeight > 250) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emojiconsLayout.getLayoutParams();
                    params.height = keyboardHeight;
                    emojiconsLayout.setLayoutParams(params);
                }

                final android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlInputBar.getLayoutParams();
                            if (!emojiVisible) {
                                emojiVisible = true;
                                ivEmojiKeyBoard.setImageResource(R.drawable.keyboard);
                                emojiconsLayout.setVisibility(View.VISIBLE);
                                // A rule value of zero removes ALIGN_PARENT_BOTTOM, so the input
                                // bar moves up to sit above the now visible emoji panel.
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                                rlInputBar.setLayoutParams(params);
                            } else {
                                emojiVisible = false;
                                ivEmojiKeyBoard.setImageResource(R.drawable.emoj);

                                View focusedView = getCurrentFocus();
                                if (focusedView != null) {
                                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // When closing the panel the keyboard is forced back so the
                                    // user can keep typing.
                                    inputManager.toggleSoftInputFromWindow(focusedView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                                }

                                emojiconsLayout.setVisibility(View.GONE);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                                rlInputBar.setLayoutParams(params);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 400);
            }
        });
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //avoid that we send empty message
                if (!etText.getText().toString().equals("") && etText.getText().toString().trim().length() != 0) {
                    // Clearing the watcher reference lets the next edit start a fresh typing
                    // watcher, since this message already ends the typing burst with a paused
                    // notice.
                    typingThread = null;
                    Data.connectionConfig.sendPauseMessage2(toJid, Data.connectionManager.getPhone(), chatType);
                    sendMessage(etText.getText().toString(), toJid, Data.connectionManager.getPhone());
                }
            }
        });
        try {
            scrollToBottom();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Touching the text field closes the emoji panel and scrolls to the newest message after
        // the keyboard has had 400 ms to open.
        etText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Resetting isTyping makes the next edit send a composing notice again.
                isTyping = false;

                if (emojiVisible || emojiconsLayout.getVisibility() == View.VISIBLE) {
                    emojiVisible = false;
                    ivEmojiKeyBoard.setImageResource(R.drawable.emoj);
                    emojiconsLayout.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlInputBar.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    rlInputBar.setLayoutParams(params);
                }

                final android.os.Handler chatHandler = new android.os.Handler();
                chatHandler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            scrollToBottom();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 400);

                // Returning false leaves the touch to the EditText so it still gets focus and the
                // cursor.
                return false;
            }
        });
        lvChat.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The stored position is one past the first visible row and is what
                // getMessagesFromDB(false) restores after a reload.
                ChatActivity.scrollPosition = ChatActivity.lvChat.getFirstVisiblePosition() + 1;
            }
        });
        // A long press toggles selection of a text, image or video message (types 0, 1, 2) and
        // updates the selection toolbar; other message types are not selectable.
        lvChat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                boolean aux = false;
                try {
                    if (messages.size() > 0 && (messages.get(arg2).type == 0
                            || messages.get(arg2).type == 1 || messages.get(arg2).type == 2)) {
                        if (!messages.get(arg2).selected) {
                            messages.get(arg2).selected = true;
                            // Each selected message is kept both as an object in Data.accounts
                            // (used by copy, share, delete) and as an id in
                            // Data.selectedMessageIds (used to restore flags after a reload).
                            Data.accounts.add(messages.get(arg2));
                            Data.selectedMessageIds.put(messages.get(arg2).messageId, messages.get(arg2).messageId);
                            selectedCount++;
                            // The row colour changes directly on the pressed view so the change
                            // shows without rebuilding the adapter.
                            RelativeLayout rlMessage = (RelativeLayout) v.findViewById(R.id.rlMessage);
                            if (rlMessage != null) {
                                rlMessage.setBackgroundColor(getResources().getColor(R.color.more_transparent_bg));
                            }
                        } else {
                            messages.get(arg2).selected = false;
                            for (int i = 0; i < Data.accounts.size(); i++) {
                                if (Data.accounts.get(i).messageId.equals(messages.get(arg2).messageId)) {
                                    Data.accounts.remove(i);
                                }
                            }
                            if (Data.selectedMessageIds.containsKey(messages.get(arg2).messageId)) {
                                Data.selectedMessageIds.remove(messages.get(arg2).messageId);
                            }
                            selectedCount--;
                            RelativeLayout rlMessage = (RelativeLayout) v.findViewById(R.id.rlMessage);
                            if (rlMessage != null) {
                                rlMessage.setBackgroundDrawable(null);
                            }
                        }
                        tvCntShare.setText(selectedCount + "");

                        // Share shows only for exactly one selected message and copy only when
                        // that message is text (type 0); the shared bar stays visible while
                        // anything is selected.
                        if (selectedCount > 0) {
                            if (selectedCount == 1) {
                                ivShare.setVisibility(View.VISIBLE);
                                if (Data.accounts.get(0).type == 0) {
                                    ivCopy.setVisibility(View.VISIBLE);
                                }
                            }
                            rlShare.setVisibility(View.VISIBLE);
                        } else {
                            ivShare.setVisibility(View.GONE);
                            ivCopy.setVisibility(View.GONE);
                            rlShare.setVisibility(View.GONE);
                        }
                        ivDelete.setVisibility(View.VISIBLE);

                        aux = true;
                    }
                } catch (Exception e) {
                    Logger.logWarning("ChatActivity", "lvChat onItemLongClick Exception: " + e);
                }
                // Returning true consumes the long press so the item click listener does not
                // toggle the same message again.
                return aux;
            }
        });
        // Plain taps only act in selection mode (selectedCount above zero) and then toggle the
        // tapped message just like a long press.
        lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                if ((messages.get(arg2).type == 0 || messages.get(arg2).type == 1
                        || messages.get(arg2).type == 2) && selectedCount > 0) {
                    if (!messages.get(arg2).selected) {
                        messages.get(arg2).selected = true;
                        Data.accounts.add(messages.get(arg2));
                        Data.selectedMessageIds.put(messages.get(arg2).messageId, messages.get(arg2).messageId);
                        selectedCount++;
                        RelativeLayout rlMessage = (RelativeLayout) v.findViewById(R.id.rlMessage);
                        if (rlMessage != null) {
                            rlMessage.setBackgroundColor(getResources().getColor(R.color.more_transparent_bg));
                        }
                    } else {
                        messages.get(arg2).selected = false;
                        for (int i = 0; i < Data.accounts.size(); i++) {
                            if (Data.accounts.get(i).messageId.equals(messages.get(arg2).messageId)) {
                                Data.accounts.remove(i);
                            }
                        }
                        if (Data.selectedMessageIds.containsKey(messages.get(arg2).messageId)) {
                            Data.selectedMessageIds.remove(messages.get(arg2).messageId);
                        }
                        selectedCount--;
                        RelativeLayout rlMessage = (RelativeLayout) v.findViewById(R.id.rlMessage);
                        if (rlMessage != null) {
                            rlMessage.setBackgroundDrawable(null);
                        }
                    }

                    tvCntShare.setText(selectedCount + "");

                    // Share and copy are hidden as soon as the count is not exactly one.
                    if (selectedCount == 1) {
                        ivShare.setVisibility(View.VISIBLE);
                        if (Data.accounts.get(0).type == 0) {
                            ivCopy.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ivShare.setVisibility(View.GONE);
                        ivCopy.setVisibility(View.GONE);
                    }
                    ivDelete.setVisibility(View.VISIBLE);

                    if (selectedCount > 0) {
                        rlShare.setVisibility(View.VISIBLE);
                    } else {
                        rlShare.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Forwarding uses the current selection, which stays in Data.accounts, then closes this
        // chat screen.
        ivForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ForwardActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

                finish();
            }
        });
        ivCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Copy only works for a single selected message; its text is used as both clip
                    // label and content.
                    if (Data.accounts.size() == 1) {
                        String text = Data.accounts.get(0).text;
                        Logger.logInfo("ChatActivity", "copy: " + text);

                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData
                                .newPlainText(text, text);
                        clipboard.setPrimaryClip(clip);

                        CustomToast.showToast(ChatActivity.this, 0,
                                getResources().getString(R.string.toast_message_copied));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Deleting asks for confirmation first; the yes button hides the selection toolbar and
        // does the removal off the UI thread.
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final CustomYesNoDialog dialog = new CustomYesNoDialog(ChatActivity.this, R.layout.custom_dialog_yesno);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.show();
                    CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_delete_message));
                    CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_delete_account_yes));
                    CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_delete_account_no));

                    CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                            ivShare.setVisibility(View.GONE);
                            ivCopy.setVisibility(View.GONE);
                            rlShare.setVisibility(View.GONE);
                            ivDelete.setVisibility(View.GONE);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatDatabase.getInstance(ChatActivity.this).openDatabase();
                                    // Each selected message is deleted by id, then the selection
                                    // is cleared and the list reloaded while keeping the scroll
                                    // position.
                                    for (int i = 0; i < Data.accounts.size(); i++) {
                                        ChatDatabase.getInstance(ChatActivity.this).deleteChatMessage(Data.accounts.get(i).messageId);
                                    }
                                    ChatDatabase.getInstance(ChatActivity.this).closeDatabase();
                                    selectedCount = 0;
                                    Data.selectedMessageIds = new HashMap<String, String>();
                                    Data.accounts = new ArrayList<ChatMessage>();
                                    getMessagesFromDB(false);
                                    Data.currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CustomToast.showToast(ChatActivity.this, 0,
                                                    getResources().getString(R.string.toast_message_deleted));
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                    CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Share sends one selected message to another app: text as plain text with a prefix line,
        // images and videos as a stream of their stored file.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Data.accounts.size() == 1) {
                        // TEXT
                        if (Data.accounts.get(0).type == 0) {
                            String text = Data.accounts.get(0).text;
                            Logger.logInfo("ChatActivity", "share: " + text);

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sent_by_quatelin)
                                    + "\n" + text);
                            startActivity(Intent.createChooser(share, "Share Message"));
                        }
                        // PICTURE
                        else if (Data.accounts.get(0).type == 1) {
                            String path = Data.accounts.get(0).fileUri;
                            Logger.logInfo("ChatActivity", "share file uri: " + path);

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/jpeg");
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sent_by_quatelin));
                            startActivity(Intent.createChooser(share, "Share Message"));
                        }
                        // VIDEO
                        else if (Data.accounts.get(0).type == 2) {
                            String path = Data.accounts.get(0).fileUri;
                            Logger.logInfo("ChatActivity", "share file uri: " + path);
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("video/mp4");
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sent_by_quatelin));
                            startActivity(Intent.createChooser(share, "Share Message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The toolbar back arrow leaves selection mode; unlike the system back button it leaves
        // the delete icon's visibility as is.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivShare.setVisibility(View.GONE);
                ivCopy.setVisibility(View.GONE);
                rlShare.setVisibility(View.GONE);

                for (int i = 0; i < messages.size(); i++) {
                    messages.get(i).selected = false;
                }
                selectedCount = 0;
                Data.selectedMessageIds = new HashMap<String, String>();
                Data.accounts = new ArrayList<ChatMessage>();
                adapter.notifyDataSetChanged();
            }
        });
        ivTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivDirectCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ignore clicks within 3 seconds of the previous one
                if (SystemClock.elapsedRealtime() - lastCallClick >= 3000) {
                    // The click time is recorded only when accepted, so a stream of taps cannot
                    // push the window forward.
                    lastCallClick = SystemClock.elapsedRealtime();

                    //hide keyboard
                    View focusedView = getCurrentFocus();

                    if (focusedView != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }

                    if (NetworkUtils.isNetworkAvailable()) {
                        // On API 23 and above a call needs MainActivity.checkOverlayPermission2 to
                        // allow it; below 23 the permission check is skipped.
                        if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23
                                && MainActivity.checkOverlayPermission2(ChatActivity.this, 8))) {
                            if (chatType.equals("chat")) {
                                Data.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Android").setAction("Private call (chat)")
                                        .setLabel(Data.connectionManager.getPhone()).build());
                                // Data.voipHelper is reused when present and only its name and
                                // number updated for this contact.
                                if (Data.voipHelper == null) {
                                    Data.voipHelper = new ContactInfo(0, chatName, "", Data.chat.imagePath, toJid, null);
                                } else {
                                    Data.voipHelper.name = chatName;
                                    Data.voipHelper.number = toJid;
                                }
                                MainActivity.answerCount = 0;
                                Data.callType = "private";
                                Data.callerName = "";
                                Data.callDisplayName = tvChatName.getText().toString();
                                Data.logLevel = 2;
                                Data.callIdentity = Data.connectionManager.getIdentity();
                                // Without permission to draw over other apps the call screen is a
                                // normal activity; otherwise the floating call view service is
                                // started.
                                if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(Data.appContext)
                                        && !SettingsPrefs.isOverlayPermission(ChatActivity.this)) {
                                    Intent callIntent = new Intent(Data.currentActivity, NonOverlayCallActivity.class);
                                    callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    callIntent.putExtra("callerNumber", Utils2.getPhonePart(toJid));
                                    callIntent.putExtra("callerName", Data.callerName);
                                    callIntent.putExtra("isConf", "false");
                                    callIntent.putExtra("identity", Data.callIdentity);
                                    startActivity(callIntent);
                                    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                                } else {
                                    // start the service
                                    Intent intent = new Intent(
                                            Data.currentActivity,
                                            CallOverlayViewService.class);
                                    Data.currentActivity.startService(intent);
                                }
                                // After the call is placed an info line is added to the chat and
                                // an outgoing entry is written to the call log.
                                MainActivity.placeCall(toJid, false, false);
                                displayInfoMessage("   " + Data.connectionManager.getIdentityName()
                                        + getResources().getString(R.string.info_outgoing_call));
                                Utils2.insertCallLog2(toJid, chatName, 2, null);
                            } else {
                                Data.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Android").setAction("Group call (chat)")
                                        .setLabel(Data.connectionManager.getPhone()).build());

                                // A group call needs at least one stored member; each selected
                                // member, skipping the "add_member" entry, becomes a call
                                // participant.
                                if (groupMembers.size() > 0) {
                                    String dest = "";
                                    Data.callParticipants = new ArrayList<ContactInfo>();
                                    for (int v = 0; v < groupMembers.size(); v++) {
                                        if (!groupMembers.get(v).type.equals("add_member")
                                                && groupMembers.get(v).selected == 1) {
                                            try {
                                                Data.callParticipants.add(new ContactInfo(v, groupMembers.get(v).name,
                                                        "", groupMembers.get(v).imageUri, groupMembers.get(v).number, null, 300));
                                                // A comma follows each added number except for the
                                                // last list entry. Example: members A and B selected
                                                // and C not gives "A,B,", trimmed below to "A,B".
                                                if (v == groupMembers.size() - 1) {
                                                    dest += groupMembers.get(v).number;
                                                } else {
                                                    dest += groupMembers.get(v).number + ",";
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // The trailing comma is only trimmed when the group has more
                                    // than one stored member.
                                    if (groupMembers.size() > 1) {
                                        if (dest.length() > 1) {
                                            if (dest.substring(dest.length() - 1, dest.length()).equals(",")) {
                                                dest = dest.substring(0, dest.length() - 1);
                                            }
                                        }
                                    }
                                    Logger.logInfo("ChatActivity", "dest: " + dest);

                                    Data.lastCountry = toJid;
                                    // With a single member the call shows that member; otherwise
                                    // it shows the chat name with the joined numbers as its
                                    // number.
                                    if (groupMembers.size() == 1) {
                                        Data.voipHelper = new ContactInfo(0, groupMembers.get(0).name, "",
                                                groupMembers.get(0).imageUri, groupMembers.get(0).number, null);
                                    } else {
                                        Data.voipHelper = new ContactInfo(0, chatName, "",
                                                "", dest, null);
                                    }

                                    Data.callType = "group";
                                    Data.callerName = "";
                                    Data.callDisplayName = tvChatName.getText().toString();

                                    // GROUP CALL
                                    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(Data.appContext)
                                            && !SettingsPrefs.isOverlayPermission(ChatActivity.this)) {
                                        Intent callIntent = new Intent(Data.currentActivity, NonOverlayCallActivity.class);
                                        callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        callIntent.putExtra("callerNumber", Utils2.getPhonePart(toJid));
                                        callIntent.putExtra("callerName", Data.callerName);
                                        callIntent.putExtra("isConf", "true");
                                        callIntent.putExtra("identity", Data.callIdentity);
                                        callIntent.putExtra("jid", Utils2.getPhonePart(Data.chat.jid));
                                        startActivity(callIntent);
                                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                                    } else {
                                        // start the service
                                        Intent intent = new Intent(
                                                Data.currentActivity,
                                                CallOverlayViewService.class);
                                        Data.currentActivity.startService(intent);
                                    }
                                    // A call status of 1 for this group makes placeCall treat it
                                    // as private and skips the outgoing-call info line.
                                    boolean privateCall = false;
                                    ChatDatabase.getInstance(ChatActivity.this).openDatabase();
                                    if (ChatDatabase.getInstance(ChatActivity.this).getCallStatus(Utils2.getPhonePart(Data.chat.jid)) == 1) {
                                        privateCall = true;
                                    }
                                    ChatDatabase.getInstance(ChatActivity.this).closeDatabase();
                                    MainActivity.placeCall(dest, true, privateCall);
                                    if (!privateCall) {
                                        displayInfoMessage("   " + Data.connectionManager.getIdentityName()
                                                + getResources().getString(R.string.info_outgoing_group_call));
                                    }

                                    // The call log and the chat history entry are written on a
                                    // worker thread after the call has been placed.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatDatabase.getInstance(ChatActivity.this).openDatabase();
                                            Utils2.insertCallLog2("000000"
                                                    + ChatDatabase.getInstance(ChatActivity.this).getChatIdByJid(chatJid),
                                                    chatName, 2, chatJid);
                                            ChatDatabase.getInstance(ChatActivity.this).addLog(
                                                    new HistoryEntry(chatJid, Data.connectionManager.getPhone(),
                                                            System.currentTimeMillis() / 1000 + "", 2, 1));
                                            ChatDatabase.getInstance(ChatActivity.this).closeDatabase();
                                        }
                                    }).start();
                                }
                            }
                        }
                    } else {
                        CustomBigToast.showBigToast(ChatActivity.this, 2,
                                getResources().getString(R.string.toast_outgoing_call_no_connection));
                    }
                }
            }
        });
    }

    /**
     * Places a new emoji fragment in the emojicons container, replacing any earlier one.
     */
    private void setEmojiconFragment(boolean isOpened) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.emojicons, EmojiconsFragment.newInstance(isOpened)).commit();
    }

    /**
     * Clears the global screen marker so the rest of the app no longer treats the chat screen as
     * active.
     */
    @Override
    protected void onDestroy() {
        Logger.logInfo("ChatActivity", "onDestroy()");
        super.onDestroy();
        Data.connectionState = "";
    }

    /**
     * Reuses this screen for a different chat: reads the new extras, reloads messages and members
     * off the UI thread, and refreshes the header. Unlike onCreate it leaves groupName, paging and
     * selection as they were.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logInfo("ChatActivity", "onNewIntent");
        Data.connectionState = "ChatActivity";

        extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("chatName")) {
                chatName = extras.getString("chatName");
            }
            if (extras.containsKey("chatJid")) {
                chatJid = extras.getString("chatJid");
            }

            toJid = Utils2.getPhonePart(extras.getString("toJid"));
            chatType = extras.getString("type");
            Data.openChatJid = toJid;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    getMessagesFromDB(true);
                    getMembersFromDB();
                }
            }).start();
        }

        try {
            // For group chats createGroup3 is called again for this jid on a worker thread when
            // the screen is reused.
            if (chatType.equals("muc")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Data.connectionConfig.createGroup3(toJid, Data.connectionManager.getIdentity(), null);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            updateChatName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            updateChatImage2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the app as not visible and clears currentActivity so code outside stops treating
        // this screen as foreground.
        MainActivity.appVisible = false;
        currentActivity = null;
    }

    /**
     * Coming to the front refreshes the call button, puts back a floating call view if a call is
     * active, clears all notifications, reconnects and reloads messages.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("ChatActivity", "onResume()");
        MainActivity.appVisible = true;
        currentActivity = this;

        setDirectCallButton();

        try {
            // The overlay view may already be attached; the exception this raises is caught and
            // ignored.
            if (Data.activeCall) {
                CallOverlayViewService.windowManager
                        .addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        Data.connectionConfig.reconnect();

        // The first load after onCreate scrolls to the bottom; later resumes restore the saved
        // scroll position.
        try {
            getMessagesFromDB(firstLoad);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                int connWait = 0;
                // Waits up to 60 times 500 ms, about 30 seconds, for a connection before
                // publishing the foreground status.
                while ((XmppClient.connection == null || !XmppClient.connection.isConnected()) && connWait < 60) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    connWait++;
                }
                Data.connectionConfig.setLastSeen(getResources().getString(R.string.default_status), "fg");
            }
        }).start();
    }

    /**
     * Subscribes to the private chat's messages once connected; group chats store null and skip
     * this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // toJid is static: by onStop it may be the next chat's, so the chat subscribed here is kept.
        final String jid = chatType.equals("muc") ? null : toJid;
        subscribedJid = jid;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int connWait = 0;
                // Same 30-second wait as in onResume; after it the subscription is attempted
                // whether or not the connection came up.
                while ((XmppClient.connection == null || !XmppClient.connection.isConnected()) && connWait < 60) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    connWait++;
                }

                if (jid != null) {
                    // subscribe to chat messages
                    Data.connectionConfig.subscribe2(jid, "true");
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        // Uses the jid saved in onStart because toJid may already belong to another chat by now.
        super.onStop();

        if (subscribedJid != null) {
            // unsubscribe from chat messages
            Data.connectionConfig.subscribe2(subscribedJid, "false");
        }
    }

    /**
     * Uploads a video and shares it with the provided recipients
     *
     * @param videoUri   The uri of the selected video
     * @param recipients The recipients of sharing
     */
    public static void uploadShareVideo(final Uri videoUri, final String fileName, final String recipients,
                                           final Uri thumbUri, final String messageId, final String type) {
        Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO REQUEST");

        final int notificationId = (int) System.currentTimeMillis();
        notificationManager = (NotificationManager) Data.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(
                Data.currentActivity);
        notificationBuilder.setContentTitle(Data.currentActivity.getResources().getString(R.string.data_notification_title))
                .setContentText(Data.currentActivity.getResources().getString(R.string.data_notification_send_video))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setAutoCancel(false);

        // The upload reads the video from the path resolved from its Uri.
        final File file = new File(Utils2.getPathFromUri(videoUri));

        RequestParams params = new RequestParams();
        try {
            params.put("user", Data.connectionManager.getPhone());
            params.put("token", Data.connectionManager.getPassword());
            // The server filename is the current Unix second plus ".mp4", independent of the
            // message id.
            params.put("filename", System.currentTimeMillis() / 1000L + ".mp4");
            params.put("action", "share");
            params.put("file", file.getAbsoluteFile());
            params.put("recipients", recipients);
        } catch (FileNotFoundException e) {
            Logger.logWarning("ChatActivity", "UPLOAD AND SHARE VIDEO FAILED: " + e);
            markVideoUploadFailed(messageId);
            return;
        }

        // The blocking client makes this method return only after the request and its handler
        // finish, so callers run it on a worker thread; the timeout is 240 seconds.
        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(240 * 1000);

        Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO PARAMS: recipients=" + recipients);
        client.post(AppConfig.apiBaseUrl + "FileUpload", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO SUCCESS");
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO RESPONSE: " + response.toString());

                // If the response has no fileId, the message is marked as failed and nothing more is done.
                if (!response.has("fileId")) {
                    // A reply without fileId is handled like a failed upload, so the message gets
                    // the failed file status.
                    onFailure(statusCode, headers, null, response);
                    return;
                }

                // Upload the thumbnail, which shares the uploaded file
                try {
                    // The video is only shared after its thumbnail uploads; the fileId from this
                    // reply links the two. The fileName parameter is passed on as the jid, and
                    // onActivityResult fills it with the chat's phone part.
                    uploadAndShareVideoThumbnail(thumbUri, videoUri, fileName, recipients,
                            response.getString("fileId"), messageId, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg2,
                              JSONObject arg3) {
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO FAILED");
                markVideoUploadFailed(messageId);
            }
        });
    }

    /**
     * Marks the given video message as failed in the database and in the list.
     */
    private static void markVideoUploadFailed(final String messageId) {
        // Writes the failed state (file_status 2, is_own "4") for the message, then sets the same
        // values on the in-memory copy so the list shows it at once.
        try {
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("file_status", 2);
            contentValues.put("is_own", "4");
            ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, contentValues);
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The list update is posted to the UI thread because this is called from the upload
            // worker thread.
            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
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
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a video thumbnail and shares the uploaded video.
     *
     * @param thumbUri   The uri of the thumbnail image
     * @param recipients The recipients of sharing
     * @param fileId     The id of the uploaded video
     */
    public static void uploadAndShareVideoThumbnail(Uri thumbUri, Uri videoUri, final String jid,
                                                    final String recipients, final String fileId,
                                                    final String messageId, final String type) {
        Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO THUMB REQUEST");

        // The thumbnail file is decoded and written back over itself as JPEG at quality 100 before
        // upload.
        final File fileOrig = new File(Utils2.getPathFromUri(thumbUri));
        Bitmap orig = null;
        try {
            FileInputStream in = new FileInputStream(fileOrig);
            orig = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Re-encode the image file as JPEG
        try {
            FileOutputStream out = new FileOutputStream(fileOrig);
            orig.compress(Bitmap.CompressFormat.JPEG, 100, out);
            orig.recycle();
            out.close();
        } catch (Exception e) {
            Logger.logInfo("ChatActivity", "Exception: " + e);
        }

        RequestParams params = new RequestParams();
        try {
            params.put("user", Data.connectionManager.getPhone());
            params.put("token", Data.connectionManager.getPassword());
            // The thumbnail is sent with the video's fileId as its filename and "thumbnail" as the
            // action.
            params.put("filename", fileId);
            params.put("action", "thumbnail");
            params.put("file", fileOrig.getAbsoluteFile());
            params.put("recipients", recipients);
        } catch (FileNotFoundException e) {
            Logger.logWarning("ChatActivity", "UPLOAD AND SHARE VIDEO THUMB FAILED: " + e);
            markVideoUploadFailed(messageId);
            return;
        }

        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(240 * 1000);

        Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO THUMB PARAMS: filename=" + fileId + " recipients="
                + recipients);
        client.post(AppConfig.apiBaseUrl + "FileUpload", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO THUMB SUCCESS");
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO THUMB RESPONSE: " + response.toString());

                // On success the file is shared with the chat through shareFile using the video's
                // fileId and type "video/mp4", then the message's file_status becomes 3.
                try {
                    Logger.logInfo("ChatActivity", "shareFile status: "
                            + Data.connectionConfig.shareFile(jid, jid, fileId, "video/mp4", "", "title",
                            fileOrig.length(), type, "video", messageId));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("file_status", 3);
                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, contentValues);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg2,
                              JSONObject arg3) {
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE VIDEO FAILED");
                markVideoUploadFailed(messageId);
            }
        });
    }

    /**
     * Uploads an image and shares it with the provided recipients
     *
     * @param filePath   The uri of the image
     * @param recipients The recipients of sharing
     * @param messageId  The current message id
     */
    public static void uploadAndShareImage(Uri filePath, String jid, final String recipients,
                                           final String messageId) {
        Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE REQUEST");
        // The jid and chat type are captured now because the handler runs later, when the static
        // chatType may belong to another chat.
        final String shareJid = Utils2.getPhonePart(jid);
        final String shareType = chatType;

        // The file is re-encoded in place as JPEG with AppConfig.jpegQuality before upload.
        final File fileOrig = new File(Utils2.getPathFromUri(filePath));
        Bitmap orig = null;
        try {
            FileInputStream in = new FileInputStream(fileOrig);
            orig = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Re-encode the image file as JPEG
        try {
            FileOutputStream out = new FileOutputStream(fileOrig);
            orig.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, out);
            orig.recycle();
            out.close();
        } catch (Exception e) {
            Logger.logInfo("ChatActivity", "Exception: " + e);
        }

        RequestParams params = new RequestParams();
        try {
            params.put("user", Data.connectionManager.getPhone());
            params.put("token", Data.connectionManager.getPassword());
            // Images are uploaded under the message id plus ".jpeg", so the server name matches
            // the local message.
            params.put("filename", messageId + ".jpeg");
            params.put("action", "share");
            params.put("file", fileOrig.getAbsoluteFile());
            params.put("recipients", recipients);
        } catch (FileNotFoundException e) {

        }

        // The asynchronous client returns at once and calls the handler later, so onActivityResult
        // is not blocked; timeout is 240 seconds.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(240 * 1000);

        Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE PARAMS: filename=" + messageId + ".jpeg recipients="
                + recipients);
        client.post(AppConfig.apiBaseUrl + "FileUpload", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg2,
                              JSONObject arg3) {
                // On failure the message row and the in-memory message get file_status 2 and
                // status "4", and the adapter is refreshed.
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE FAILED");
                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("file_status", 2);
                    contentValues.put("is_own", "4");
                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, contentValues);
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
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE SUCCESS");
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE RESPONSE: " + response.toString());

                // On success the file status becomes 3 and the returned fileId is stored before
                // the file is shared with the chat, so the row already has its fileId when the
                // share goes out.
                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("file_status", 3);
                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, contentValues);
                    ChatDatabase.getInstance(Data.currentActivity).updateFileId(messageId, response.getString("fileId"));
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Data.connectionConfig.shareFile(shareJid, shareJid, response.getString("fileId"), "image/jpeg", "", "title",
                            fileOrig.length(), shareType, "image", messageId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uploads an image and shares it with the provided recipients, blocking the calling thread.
     *
     * @param filePath   The uri of the image
     * @param recipients The recipients of sharing
     * @param messageId  The current message id
     */
    public static void uploadAndShareImageSync(Uri filePath, String jid, final String recipients,
                                               final String messageId) {
        // Same flow as uploadAndShareImage but with the blocking client, so it returns only after
        // the upload and its handler are done and must run off the UI thread.
        Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE REQUEST");
        final String shareJid = Utils2.getPhonePart(jid);
        final String shareType = chatType;

        final File fileOrig = new File(Utils2.getPathFromUri(filePath));
        Bitmap orig = null;
        try {
            FileInputStream in = new FileInputStream(fileOrig);
            orig = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Re-encode the image file as JPEG
        try {
            FileOutputStream out = new FileOutputStream(fileOrig);
            orig.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, out);
            orig.recycle();
            out.close();
        } catch (Exception e) {
            Logger.logInfo("ChatActivity", "Exception: " + e);
        }

        RequestParams params = new RequestParams();
        try {
            params.put("user", Data.connectionManager.getPhone());
            params.put("token", Data.connectionManager.getPassword());
            params.put("filename", messageId + ".jpeg");
            params.put("action", "share");
            params.put("file", fileOrig.getAbsoluteFile());
            params.put("recipients", recipients);
        } catch (FileNotFoundException e) {

        }

        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(240 * 1000);

        Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE PARAMS: filename=" + messageId + ".jpeg recipients="
                + recipients);
        client.post(AppConfig.apiBaseUrl + "FileUpload", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg2,
                                  JSONObject arg3) {
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE FAILED");
                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("file_status", 2);
                    contentValues.put("is_own", "4");
                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, contentValues);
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
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE SUCCESS");
                Logger.logInfo("ChatActivity", "UPLOAD AND SHARE IMAGE RESPONSE: " + response.toString());

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("file_status", 3);
                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(messageId, contentValues);
                    ChatDatabase.getInstance(Data.currentActivity).updateFileId(messageId, response.getString("fileId"));
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Data.connectionConfig.shareFile(shareJid, shareJid, response.getString("fileId"), "image/jpeg", "", "title",
                            fileOrig.length(), shareType, "image", messageId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Displays a video message in the current chat.
     *
     * @param fileUri    The path of the video
     * @param regPhone   The sender phone number, used for retrieving the sender's name from the database
     * @param thumbPath  The path of the video thumbnail
     * @param fileId     The id of the uploaded file
     * @param messageId  The current message id
     * @param fileStatus The status of the file
     */
    public static void displayVideoMessage(String text, String fileUri, String regPhone, String thumbPath,
                                           String fileId, String deliveryStatus, String messageId, int fileStatus,
                                           String timeStamp) {
        // if not duplicated.
        if (!timeStamp.equals(lastTimestamp) || !messageId.equals(lastMessageId)) {
            // The guard skips a call only when both values equal the previous message's. Example:
            // same timestamp with a new id is shown; same id and timestamp twice is shown once.
            lastTimestamp = timeStamp;
            lastMessageId = messageId;
            // The sender's name comes from contacts; an unknown number shows the number itself.
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(regPhone);
            if (name.equals("")) {
                name = regPhone;
            }

            // Type 2 marks a video message; it is filed under the current static chatJid.
            ChatMessage newMessage = new ChatMessage(messageId, chatJid, regPhone, name, text,
                    timeStamp, "true", deliveryStatus, "false", "false", 2, fileUri, thumbPath, fileId, 0);
            newMessage.fileStatus = fileStatus;

            ChatDatabase.getInstance(Data.currentActivity).addMessage(newMessage);

            //Update chat list subject (last message received)
            ContentValues cv = new ContentValues();
            // The chat list subject is a symbol built from the code point
            // AppConfig.notificationIdB followed by " video", and the chat timestamp moves to this
            // message.
            String subject = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
            cv.put("subject", subject);
            cv.put("timestamp", timeStamp);
            ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cv);

            // The in-memory chat list is updated too so the main screen shows the new subject
            // without a reload.
            for (int i = 0; i < MainActivity.chatList.size(); i++) {
                if (MainActivity.chatList.get(i).jid.equals(chatJid)) {
                    MainActivity.chatList.get(i).subject = subject;
                    break;
                }
            }
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

            messages.add(newMessage);
            // send file counter for new incoming message
            if (fileId != null && !fileId.equals("")) {
                // Only messages with a server fileId have counters to fetch; local uploads pass
                // null.
                requestFileCounters(fileId, true);
            }
            // The adapter and scroll updates are posted to the UI thread because callers may be on
            // other threads.
            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        scrollToBottom();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                ChatsFragment.updateChats2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Displays a video message of the given group chat.
     *
     * @param fileUri    The path of the video
     * @param regPhone   The sender phone number, used for retrieving the sender's name from the database
     * @param thumbPath  The path of the video thumbnail
     * @param fileId     The id of the uploaded file
     * @param messageId  The current message id
     * @param mucJid     The jid of the chat
     * @param fileStatus The status of the file
     */
    public static void displayVideoMessage(String text, String fileUri, String regPhone, String thumbPath,
                                                String fileId, String deliveryStatus, String messageId, String mucJid,
                                                int fileStatus, String timeStamp) {
        // if not duplicated.
        if (!timeStamp.equals(lastTimestamp) || !messageId.equals(lastMessageId)) {
            lastTimestamp = timeStamp;
            lastMessageId = messageId;
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(regPhone);
            if (name.equals("")) {
                name = regPhone;
            }

            // This overload files the message under the given mucJid instead of the current
            // chatJid, but appends it to the on-screen list all the same.
            ChatMessage newMessage = new ChatMessage(messageId, mucJid, regPhone, name, text,
                    timeStamp, "true", deliveryStatus, "false", "false", 2, fileUri, thumbPath, fileId, 0);
            newMessage.fileStatus = fileStatus;

            ChatDatabase.getInstance(Data.currentActivity).addMessage(newMessage);

            //Update chat list subject (last message received)
            ContentValues cv = new ContentValues();
            String subject = new String(Character.toChars(AppConfig.notificationIdB)) + " video";
            cv.put("subject", subject);
            cv.put("timestamp", timeStamp);
            ChatDatabase.getInstance(Data.currentActivity).updateChat(mucJid, cv);

            for (int i = 0; i < MainActivity.chatList.size(); i++) {
                if (MainActivity.chatList.get(i).jid.equals(mucJid)) {
                    MainActivity.chatList.get(i).subject = subject;
                    break;
                }
            }
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

            messages.add(newMessage);
            // send file counter for new incoming message
            if (fileId != null && !fileId.equals("")) {
                requestFileCounters(fileId, true);
            }
            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        scrollToBottom();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                ChatsFragment.updateChats2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Displays an image message in the current chat.
     *
     * @param fileUri    The path of the image
     * @param regPhone   The sender phone number, used for retrieving the sender's name from the database
     * @param fileId     The id of the uploaded file
     * @param messageId  The current message id
     * @param fileStatus The status of the file
     */
    public static void displayImageMessage(String text, String fileUri, String regPhone, String fileId,
                                           String deliveryStatus, String messageId, int fileStatus, String timeStamp) {
        Logger.logInfo("ChatActivity", "displayImageMessage(" + text + "," + fileUri + "," + regPhone + "," + fileId
                + "," + deliveryStatus + "," + messageId + ", " + timeStamp + ")");

        // Same duplicate guard as the video methods; it is checked before the database is opened.
        if (!timeStamp.equals(lastTimestamp) || !messageId.equals(lastMessageId)) {
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(regPhone);
            if (name.equals("")) {
                name = regPhone;
            }

            lastTimestamp = timeStamp;
            lastMessageId = messageId;
            // Type 1 marks an image message, built without a thumbnail path.
            ChatMessage newMessage = new ChatMessage(messageId, chatJid, regPhone, name, text,
                    timeStamp, "true", deliveryStatus, "false", "false", 1, fileUri, fileId, 0);
            newMessage.fileStatus = fileStatus;

            ChatDatabase.getInstance(Data.currentActivity).addMessage(newMessage);
            //Update chat list subject (last message received)
            ContentValues cv = new ContentValues();
            // The image subject uses the code point AppConfig.notificationIdA followed by "
            // image".
            String subject = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
            cv.put("subject", subject);
            cv.put("timestamp", timeStamp);
            ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cv);
            try {
                for (int i = 0; i < MainActivity.chatList.size(); i++) {
                    if (MainActivity.chatList.get(i).jid.equals(chatJid)) {
                        MainActivity.chatList.get(i).subject = subject;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
            messages.add(newMessage);

            // send file counter for new incoming message
            if (fileId != null && !fileId.equals("")) {
                requestFileCounters(fileId, true);
            }
            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        scrollToBottom();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            try {
                ChatsFragment.updateChats2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Displays an image message of the given group chat.
     *
     * @param fileUri    The path of the image
     * @param regPhone   The sender phone number, used for retrieving the sender's name from the database
     * @param fileId     The id of the uploaded file
     * @param messageId  The current message id
     * @param mucJid     The jid of the chat
     * @param fileStatus The status of the file
     */
    public static void displayImageMessageWithThumb(String text, String fileUri, String regPhone, String fileId,
                                                String deliveryStatus, String messageId, String mucJid, int fileStatus,
                                                String timeStamp) {
        Logger.logInfo("ChatActivity", "displayImageMessage(" + text + "," + fileUri + "," + regPhone + "," + fileId
                + "," + deliveryStatus + "," + messageId + ")");

        // Same as displayImageMessage but filed under the given mucJid; it takes no thumbnail
        // argument despite its name.
        if (!timeStamp.equals(lastTimestamp) || !messageId.equals(lastMessageId)) {
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(regPhone);
            if (name.equals("")) {
                name = regPhone;
            }

            lastTimestamp = timeStamp;
            lastMessageId = messageId;
            ChatMessage newMessage = new ChatMessage(messageId, mucJid, regPhone, name, text,
                    timeStamp, "true", deliveryStatus, "false", "false", 1, fileUri, fileId, 0);
            newMessage.fileStatus = fileStatus;

            ChatDatabase.getInstance(Data.currentActivity).addMessage(newMessage);
            //Update chat list subject (last message received)
            ContentValues cv = new ContentValues();
            String subject = new String(Character.toChars(AppConfig.notificationIdA)) + " image";
            cv.put("subject", subject);
            cv.put("timestamp", timeStamp);
            ChatDatabase.getInstance(Data.currentActivity).updateChat(mucJid, cv);

            for (int i = 0; i < MainActivity.chatList.size(); i++) {
                if (MainActivity.chatList.get(i).jid.equals(mucJid)) {
                    MainActivity.chatList.get(i).subject = subject;
                    break;
                }
            }
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
            messages.add(newMessage);

            // send file counter for new incoming message
            if (fileId != null && !fileId.equals("")) {
                requestFileCounters(fileId, true);
            }
            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        scrollToBottom();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            try {
                ChatsFragment.updateChats2();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the counters of the given files and updates the messages showing them.
     *
     * @param files      Comma separated file ids
     * @param scrollDown Whether to scroll to the last message afterwards
     */
    public static void requestFileCounters(String files, final boolean scrollDown) {
        // Fetches download counts for a comma-separated list of file ids and writes each count to
        // the database and to matching messages on screen.
        Logger.logInfo("ChatActivity", "FILE COUNTER REQUEST");
        String phone = Data.getInstance().connectionManager.getPhone();
        // User, token, platform and file list go in the query string of a GET request.
        String query = "user=" + phone + "&token=" + Data.getInstance().connectionManager.getPassword()
                + "&os=android&files=" + files;
        Logger.logInfo("ChatActivity", "FILE COUNTER PARAMS: files=" + files);
        Logger.logInfo("ChatActivity", "FILE COUNTER URL: " + AppConfig.apiBaseUrl + "FileCounters");
        // Method 0 is Volley's GET.
        StringRequest request = new StringRequest(0, AppConfig.apiBaseUrl + "FileCounters?" + query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logErrorMessage("ChatActivity", "FILE COUNTER RESPONSE: " + response.toString());
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray names = object.names();
                            for (int i = 0; i < names.length(); i++) {
                                String fileId = names.getString(i);
                                // The reply is an object keyed by file id, each holding a "total";
                                // the "result" key is not a file and is skipped.
                                if (!fileId.equals("result")) {
                                    JSONObject counter = object.getJSONObject(fileId);
                                    Logger.logInfo("ChatActivity", fileId + " " + counter.getString("total"));
                                    try {
                                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                        ChatDatabase.getInstance(Data.currentActivity).updateFileCounter(fileId,
                                                counter.getInt("total"));
                                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                                        // Every message with that fileId gets the count, so
                                        // repeated shares of one file all show it.
                                        for (int j = 0; j < messages.size(); j++) {
                                            if (messages.get(j).fileId != null && messages.get(j).fileId.equals(fileId)) {
                                                messages.get(j).fileCounter = counter.getInt("total");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The adapter is refreshed once after all counters are applied.
                            adapter.notifyDataSetChanged();
                            if (scrollDown) {
                                try {
                                    scrollToBottom();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logWarning("ChatActivity", "FILE COUNTER RESPONSE: " + error.getMessage());
                    }
                });
        // One try with a 120-second timeout and no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        Data.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends typed text in the current chat: clears the input, gives the message a short id and
     * seconds timestamp, stores and shows it, then sends it. Any chat type other than "chat" or
     * "muc" clears the field and does nothing else.
     */
    public static void sendMessage(String message, String regName, String regPhone) {
        Logger.logInfo("ChatActivity", "send message to " + regName + " type: " + chatType);
        etText.setText("");
        String timestamp = System.currentTimeMillis() / 1000 + "";
        final String messageId = Utils2.generateShortId();
        if (chatType.equals("chat")) {
            int status = -1;
            // Stored (as unsent) before it goes out: the server's receipt can come back first.
            displayMessage(message, regPhone, status + "", messageId, timestamp);
            try {
                Logger.logInfo("ChatActivity", "send chat message");
                // Private messages go to the phone plus "@" and the configured service name; a
                // returned status of -1 triggers a reconnect.
                status = Data.connectionConfig.sendChatMessage(regName + "@" + ConnectionPrefs.getConnService(Data.appContext), message, messageId);
                if (status == -1) {
                    Data.connectionConfig.reconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (chatType.equals("muc")) {
            int status = -1;
            // Stored (as unsent) before it goes out: the server's receipt can come back first.
            displayMessage(message, regPhone, status + "", messageId, timestamp);
            try {
                Logger.logInfo("ChatActivity", "send muc message");
                // Group messages go to regName as given; -1 again triggers a reconnect.
                status = Data.connectionConfig.sendGroupMessage2(regName, message, messageId);
                if (status == -1) {
                    Data.connectionConfig.reconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Displays a text message in the current chat
     *
     * @param text           The message body
     * @param regJid         The sender, used for retrieving the sender's name from the database
     * @param deliveryStatus The delivery status of the message
     * @param messageId      The current message id
     * @param timeStamp      The message timestamp
     */
    public static void displayMessage(String text, String regJid, String deliveryStatus, String messageId,
                                      String timeStamp) {
        // Stores a text message for the current chat, updates the chat subject and list, then
        // reloads the message list scrolled to the bottom.
        Logger.logInfo("ChatActivity", "displayMessage " + text);
        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
        // Only the timestamp half of the media duplicate guard is updated here; lastMessageId is
        // left as it was.
        lastTimestamp = timeStamp;
        String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(regJid);
        if (name.equals("")) {
            name = regJid;
        }
        // The stored message is built before the prefix strip below, so the body keeps the full
        // text and only the subject is shortened.
        ChatMessage newMessage = new ChatMessage(messageId, chatJid, regJid, name, text,
                timeStamp, "true", deliveryStatus, "false", "false", 0, "", null, 0);

        // For text carrying the app's forwarded-message phrase, the subject keeps only the part
        // after the first colon. Example: "prefix: hello" gives " hello".
        if (text.contains("Talkline chat message from")) {
            String[] parts = text.split(":");
            if (parts.length > 1) {
                text = parts[1];
            }
        }

        //Update chat list subject (last message received)
        ContentValues cv = new ContentValues();
        cv.put("subject", text);
        cv.put("timestamp", timeStamp);
        // The subject and timestamp are updated before the message row is added, both in one open
        // database session.
        ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cv);
        ChatDatabase.getInstance(Data.currentActivity).addMessage(newMessage);
        for (int i = 0; i < MainActivity.chatList.size(); i++) {
            if (MainActivity.chatList.get(i).jid.equals(chatJid)) {
                MainActivity.chatList.get(i).subject = text;
                break;
            }
        }
        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
        messages.add(newMessage);

        try {
            // The full reload replaces messages with the database copy, which already holds the
            // new row.
            getMessagesFromDB(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ChatsFragment.updateChats2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays a text message of the given group chat
     *
     * @param text           The message body
     * @param regJid         The sender, used for retrieving the sender's name from the database
     * @param deliveryStatus The delivery status of the message
     * @param messageId      The current message id
     * @param mucJid         The jid of the chat
     * @param timeStamp      The message timestamp
     */
    public static void displayTextMessageFromSender(String text, String regJid, String deliveryStatus, String messageId,
                                           String mucJid, String timeStamp) {
        // Group version of displayMessage: the message, subject and list entry go to the given
        // mucJid, but the on-screen list still reloads the current chatJid.
        Logger.logInfo("ChatActivity", "displayMessage " + text);
        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
        lastTimestamp = timeStamp;
        String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(regJid);
        if (name.equals("")) {
            name = regJid;
        }
        ChatMessage newMessage = new ChatMessage(messageId, mucJid, regJid, name, text,
                timeStamp, "true", deliveryStatus, "false", "false", 0, "", null, 0);

        if (text.contains("Talkline chat message from")) {
            String[] parts = text.split(":");
            if (parts.length > 1) {
                text = parts[1];
            }
        }

        //Update chat list subject (last message received)
        ContentValues cv = new ContentValues();
        cv.put("subject", text);
        cv.put("timestamp", timeStamp);
        ChatDatabase.getInstance(Data.currentActivity).updateChat(mucJid, cv);
        ChatDatabase.getInstance(Data.currentActivity).addMessage(newMessage);
        for (int i = 0; i < MainActivity.chatList.size(); i++) {
            if (MainActivity.chatList.get(i).jid.equals(mucJid)) {
                MainActivity.chatList.get(i).subject = text;
                break;
            }
        }
        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
        messages.add(newMessage);

        try {
            getMessagesFromDB(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ChatsFragment.updateChats2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a system line, such as an outgoing-call note, to the current chat.
     */
    public static void displayInfoMessage(String message) {
        Logger.logInfo("ChatActivity", "displayInfoMessage " + message);
        String timeStamp = System.currentTimeMillis() / 1000 + "";

        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
        // The message id is the seconds timestamp, type 4 marks an info line, and the sender is
        // the user.
        ChatMessage newMessage = new ChatMessage(timeStamp, chatJid, Data.connectionManager.getPhone(),
                Data.connectionManager.getName(), message, timeStamp, "false", "1", "false",
                "false", 4, "", null, 0);
        ChatDatabase.getInstance(Data.currentActivity).addMessage(newMessage);

        //Update chat list timestamp
        ContentValues cv = new ContentValues();
        // Only the chat timestamp changes; the subject keeps the last real message.
        cv.put("timestamp", timeStamp);
        ChatDatabase.getInstance(Data.currentActivity).updateChat(chatJid, cv);
        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
        messages.add(newMessage);

        try {
            getMessagesFromDB(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the messages of the chat from the database and sets them on the list
     *
     * @param last Whether to scroll to the last message
     */
    public static void getMessagesFromDB(final boolean last) {
        // Reloads the current chat's newest 20 times page messages on a worker thread, marks them
        // read, and rebuilds the adapter on the UI thread; last chooses scrolling to the bottom or
        // restoring scrollPosition.
        Logger.logInfo("ChatActivity", "getMessagesFromDB() toJid: " + toJid + " chatJid: " + chatJid);
        new Thread(new Runnable() {
            public void run() {
                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                // The messages field is replaced with a new list, so code holding the old list no
                // longer sees later changes.
                messages = ChatDatabase.getInstance(Data.currentActivity).getMessages(chatJid,
                        20 * page);
                ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(chatJid);
                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                // Selections survive a reload because ids in Data.selectedMessageIds are marked on
                // the fresh objects.
                for (int i = 0; i < messages.size(); i++) {
                    if (Data.selectedMessageIds.containsKey(messages.get(i).messageId)) {
                        messages.get(i).selected = true;
                    }
                }
                Data.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A new adapter is set on each load rather than updating the old one,
                            // which also resets the list's scroll state.
                            adapter = new MessageAdapter(Data.currentActivity,
                                    R.layout.activity_chat, messages, 0, groupMembers, chatType);
                            lvChat.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!last) {
                            lvChat.setSelection(scrollPosition);
                        } else {
                            try {
                                scrollToBottom();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // On the first load only, the file ids of all image and video messages are
                        // joined and sent to requestFileCounters. Example: ids a and b give "a,b,"
                        // trimmed to "a,b".
                        if (firstLoad) {
                            firstLoad = false;
                            String items = "";
                            for (int i = 0; i < messages.size(); i++) {
                                if (messages.get(i).type == 1 || messages.get(i).type == 2) {
                                    if (messages.get(i).fileId != null) {
                                        items += messages.get(i).fileId + ",";
                                    }
                                }
                            }
                            if (items.length() > 1) {
                                items = items.substring(0, items.length() - 1);
                            }
                            if (!items.equals("")) {
                                requestFileCounters(items, false);
                            }
                        }

                        try {
                            // Read receipts go out on a worker thread for every message not yet at
                            // status "1" from another sender, while the network is up; each
                            // receipt's return value becomes the message status.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    for (int i = 0; i < messages.size(); i++) {
                                        if (!messages.get(i).status.equals("1")) {
                                            if (!messages.get(i).senderJid.equals(Data.connectionManager.getPhone())
                                                    && NetworkUtils.isNetworkAvailable()) {
                                                messages.get(i).status = Data.connectionConfig.sendReadMessage2(
                                                        toJid, messages.get(i).senderJid, chatType,
                                                        messages.get(i).messageId);
                                            }
                                        }
                                    }
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Stops the pull-to-refresh spinner started by onRefresh.
                            swipeLayout.setRefreshing(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Looks up every view, hooks the swipe layout to onRefresh and loads the two fade animations
     * with this activity as their listener. Must run after setContentView.
     */
    private void initViews() {
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        emojiconsLayout = (FrameLayout) findViewById(R.id.emojicons);
        rlShare = (RelativeLayout) findViewById(R.id.rlShare);
        tvChatName = (TextView) findViewById(R.id.tvChatName);
        ivProfile = (ImageView) findViewById(R.id.ivProfile);
        ivForward = (ImageView) findViewById(R.id.ivForward);
        ivEmojiKeyBoard = (ImageView) findViewById(R.id.ivEmojiKeyBoard);
        ivShare = (ImageView) findViewById(R.id.ivShare);
        ivDelete = (ImageView) findViewById(R.id.ivDelete);
        ivCopy = (ImageView) findViewById(R.id.ivCopy);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivSend = (ImageView) findViewById(R.id.ivSend);
        lvChat = (ListView) findViewById(R.id.lvChat);
        etText = (EditText) findViewById(R.id.etText);
        ivCamera = (ImageView) findViewById(R.id.ivCamera);
        membersView = (TextView) findViewById(R.id.tvMembers);
        tvTempName = (TextView) findViewById(R.id.tvTempName);
        tvCntShare = (TextView) findViewById(R.id.tvCntShare);
        ivTopBack = (ImageView) findViewById(R.id.ivTopBack);
        ivDirectCall = (ImageView) findViewById(R.id.ivDirectCall);
        // The input bar and the banned bar are the two generic relative layouts in the chat
        // layout; onCreate swaps them for banned chats.
        rlInputBar = (RelativeLayout) findViewById(R.id.relativeLayout1);
        rlBanned = (RelativeLayout) findViewById(R.id.relativeLayout2);
        rlChat = (RelativeLayout) findViewById(R.id.rlChat);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeLayout.setOnRefreshListener(this);
        // All four spinner colours are the same red.
        swipeLayout.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_red_light,
                android.R.color.holo_red_light, android.R.color.holo_red_light);


        fadeOut = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(),
                R.anim.fast_fade_out);
        fadeIn = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(),
                R.anim.fast_fade_in);

        fadeOut.setAnimationListener(this);
        fadeIn.setAnimationListener(this);
    }

    /**
     * Get members from database (groups)
     */
    public static void getMembersFromDB() {
        // For groups only, reloads the members on a worker thread and builds the comma list of
        // names shown under the chat title, with the user's own number shown as the localized
        // "me".
        Logger.logInfo("ChatActivity", "getMembersFromDB()");
        if (chatType.equals("muc")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    membersText = "";
                    membersNames = "";
                    try {
                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        groupMembers = ChatDatabase.getInstance(Data.currentActivity).getMembers2(toJid);
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Data.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Example: members A and the user give "A, Me, "; the last two
                            // characters are cut to leave "A, Me".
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
                                membersView.setText(membersText.substring(0, membersText.length() - 2));
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Shows the dialog to take or pick a picture or a video.
     */
    private void showAttachmentDialog() {
        // Shows the attachment choices: photo via camera (request 1), gallery pictures through
        // AlbumSelectActivity, and video picked or recorded (both request 4).
        final ChooseMediaDialog dialog = new ChooseMediaDialog(this, R.layout.dialog_choose_input_chat);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        ChooseMediaDialog.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        ChooseMediaDialog.takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // A MediaStore row is created first so the camera writes into a known Uri, which
                // onActivityResult falls back to when no data comes back.
                String fileName = System.currentTimeMillis() + "_share.png";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                Data.notificationUri = Data.currentActivity.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intentKK = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentKK.putExtra(MediaStore.EXTRA_OUTPUT, Data.notificationUri);

                try {
                    intentKK.putExtra("return-data", true);
                    startActivityForResult(intentKK, 1);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        ChooseMediaDialog.chooseGalleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Gallery selection is a plain startActivity, so its result does not come back
                // through onActivityResult; the album screen gets the chat's jid and type instead.
                Intent intent = new Intent(ChatActivity.this, AlbumSelectActivity.class);
                //set limit on number of images that can be selected
                intent.putExtra("chatJid", toJid);
                intent.putExtra("type", chatType);
                intent.putExtra("limit", SelectionConfig.maxSelection);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        });
        ChooseMediaDialog.chooseVideoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(intent, 4);
            }
        });
        ChooseMediaDialog.captureVideoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // The recording target is saved in Data.videoUri, which onActivityResult uses when
                // the returned intent has no data.
                Uri output = createVideoOutputUri();
                Data.videoUri = output;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

                //the video quality is set to low
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                //the recorded video size is limited to the maximum upload size
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, SettingsPrefs.getMaxFileSize(ChatActivity.this));

                startActivityForResult(intent, 4);
            }
        });
    }

    /**
     * Shows an animated call button when this group has an active call (call status 1) and the
     * plain one otherwise; database errors only log.
     */
    public static void setDirectCallButton() {
        Logger.logInfo("ChatActivity", "setDirectCallButton()");
        try {
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            if (chatType.equals("muc") && ChatDatabase.getInstance(Data.currentActivity).getCallStatus(chatJid) == 1) {
                ivDirectCall.setBackgroundResource(R.drawable.active_call_animation);
                AnimationDrawable frameAnimation = (AnimationDrawable) ivDirectCall.getBackground();
                frameAnimation.start();
            } else {
                ivDirectCall.setBackgroundResource(R.drawable.custom_direct_call);
            }
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
        } catch (Exception e) {
            Logger.logWarning("ChatActivity", "setDirectCallButton() Exception: " + e);
        }
    }

    /**
     * Picks the header title in order: chatName, then toJid for private chats, then groupName for
     * groups, and finally the name stored for chatJid.
     */
    public static void updateChatName() {
        Logger.logInfo("ChatActivity", "updateChatName()");
        try {
            if (!chatName.equals("")) {
                tvChatName.setText(chatName);
            } else if (chatName.equals("") && !chatType.equals("muc")) {
                tvChatName.setText(toJid);
            } else if (chatName.equals("") && chatType.equals("muc")) {
                if (groupName != null && !groupName.equals("")) {
                    tvChatName.setText(groupName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The database fallback also saves the found name into chatName.
        if (tvChatName.getText().toString().equals("")) {
            Logger.logInfo("ChatActivity", "get chat name from db");
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            chatName = ChatDatabase.getInstance(Data.currentActivity).getChatName2(chatJid);
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
            tvChatName.setText(chatName);
        }
    }

    /**
     * Chooses and loads the round avatar and the initials overlay. With Data.chat set it prefers a
     * downloaded picture, then the chat's image path; without it the picture is fetched from the
     * server.
     */
    public static void updateChatImage2() {
        Logger.logInfo("ChatActivity", "updateChatImage()");
        // chatImage
        if (Data.chat != null) {
            Logger.logInfo("ChatActivity", "set chat image (Data.chat != null)");
            if (chatType.equals("chat")) {
                Logger.logInfo("ChatActivity", "chat (Data.chat != null)");
                File imgFile = new File(Data.chat.imagePath);
                File imgFile2 = new File("/storage/emulated/0/.TalklineData/"
                        + Utils2.getPhonePart(Data.chat.jid) + ".jpeg");
                // A downloaded copy named after the phone part wins over the chat's stored image
                // path.
                if (imgFile2.exists()) {
                    Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile2)).placeholder(R.drawable.default_profile).
                            resize(100, 100).centerCrop().transform(new CircleTransform()).into(ivProfile);
                    tvTempName.setText("");
                } else {
                    if (imgFile.exists()) {
                        // A path containing "cgen" is a generated colour image, so the initials
                        // are drawn over it unless a downloaded picture has appeared.
                        if (Data.chat.imagePath.contains("cgen")) {
                            String phoneNumber = Utils2.getPhonePart(Data.chat.jid);
                            File imgFile3 = new File("/storage/emulated/0/.TalklineData/" + phoneNumber + ".jpeg");
                            if (imgFile3.exists()) {
                                Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile3)).placeholder(R.drawable.default_profile).
                                        resize(100, 100).centerCrop().transform(new CircleTransform()).into(ivProfile);
                                tvTempName.setText("");
                            } else {
                                // Load the color generated image with the initials
                                Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile)).placeholder(R.drawable.default_profile).
                                        resize(100, 100).centerCrop().transform(new CircleTransform()).into(ivProfile);
                                String letters = "";
                                // Initials are the first letters of the first two words, or the
                                // first two characters for a single word. Example: "Red Fox" gives
                                // "RF", "Bob" gives "BO"; a one-letter name throws and leaves no
                                // initials.
                                try {
                                    String[] names = (Data.chat.name).split(" ");
                                    if (names.length >= 2) {
                                        letters = names[0].substring(0, 1) + names[1].substring(0, 1);
                                    } else {
                                        letters = (Data.chat.name).substring(0, 2);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                tvTempName.setText(letters.toUpperCase());
                            }
                        } else {
                            Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile)).placeholder(R.drawable.default_profile).
                                    resize(100, 100).centerCrop().transform(new CircleTransform()).
                                    into(ivProfile);
                            tvTempName.setText("");
                        }
                    } else if (Data.chat.imagePath.equals("") || Data.chat.imagePath.equals("null")) {
                        // Generating a new color for a new chat
                        File imgFile4 = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2
                                .getColorIndex(Data.chat.name)).intValue()));
                        // An empty or "null" image path gets a colour image chosen from the name,
                        // with the initials drawn over it.
                        Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile4)).
                                placeholder(R.drawable.default_profile).resize(100, 100).centerCrop().
                                transform(new CircleTransform()).into(ivProfile);
                        String letters = "";
                        try {
                            String[] names = (Data.chat.name).split(" ");
                            if (names.length >= 2) {
                                letters = names[0].substring(0, 1) + names[1].substring(0, 1);
                            } else {
                                letters = (Data.chat.name).substring(0, 2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tvTempName.setText(letters.toUpperCase());
                    } else {
                        // Any other path is loaded as a Uri, which covers non-file sources.
                        Picasso.with(Data.currentActivity).load(Uri.parse(Data.chat.imagePath)).placeholder(R.
                                drawable.default_profile).resize(100, 100).centerCrop().transform(new CircleTransform()).
                                into(ivProfile);
                        tvTempName.setText("");
                    }
                }
            } else {
                Logger.logInfo("ChatActivity", "group (Data.chat != null) " + Data.chat.imagePath);
                // Groups use their image path as a file if it exists, else as a Uri, and never
                // show initials.
                File imgFile = new File(Data.chat.imagePath);
                if (imgFile.exists()) {
                    Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile)).placeholder(R.drawable.default_profile).
                            resize(100, 100).centerCrop().transform
                            (new CircleTransform()).into(ivProfile);
                    tvTempName.setText("");
                } else {
                    Picasso.with(Data.currentActivity).load(Uri.parse(Data.chat.imagePath)).placeholder
                            (R.drawable.default_profile).resize(100, 100).centerCrop().transform(new CircleTransform()).into(ivProfile);
                    tvTempName.setText("");
                }
            }
        } else {
            Logger.logInfo("ChatActivity", "set chat image (Data.chat == null)");
            // The download URL asks for a group image by default and switches to a user image for
            // private chats.
            String src = AppConfig.apiBaseUrl + "FileDownload?user="
                    + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword()
                    + "&action=groupImage&fileId=" + toJid + "&preview=true&from=";
            if (chatType.equals("chat")) {
                src = AppConfig.apiBaseUrl + "FileDownload?user="
                        + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword()
                        + "&action=userImage&fileId=" + toJid + "&preview=true&from=";
            }
            // The colour for the fallback image comes from the "callerName" extra; path is
            // replaced by the saved download when one arrives.
            String path = Utils2.createColorImagePath(Utils2.colors.get(Utils2
                    .getColorIndex(extras.getString("callerName"))).intValue());
            Logger.logInfo("ChatActivity", "src: " + AppConfig.apiBaseUrl + "FileDownload fileId=" + toJid);
            try {
                // The picture is fetched at most 500 in size and saved under toJid before being
                // shown.
                Bitmap downloadedPublicImageBitmap = Utils2.getSmallBitmapFromUrl(src, 500);
                if (downloadedPublicImageBitmap != null) {
                    path = Utils2.saveAndHideBitmap(downloadedPublicImageBitmap, toJid);
                    File imgFile2 = new File(path);
                    if (imgFile2.exists()) {
                        Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile2)).
                                placeholder(R.drawable.default_profile).resize(100, 100).centerCrop().
                                transform(new CircleTransform()).into(ivProfile);
                    }
                    Logger.logInfo("ChatActivity", "FILE_DOWNLOAD Success " + path);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo("ChatActivity", "FILE_DOWNLOAD Failed");
                // On a failed download a previously generated image for this jid is shown, loaded
                // as a file or as a Uri path.
                File imgFile2 = new File("/storage/emulated/0/.TalklineData/" + toJid + "_gen.jpeg");
                if (imgFile2.exists()) {
                    Picasso.with(Data.currentActivity).load(Uri.fromFile(imgFile2)).placeholder
                            (R.drawable.default_profile).resize(100, 100).centerCrop().transform(new CircleTransform
                    ()).into(ivProfile);
                } else {
                    Picasso.with(Data.currentActivity).load(Uri.parse("/storage/emulated/0/.TalklineData/" + toJid + "_gen.jpeg")).
                            placeholder(R.drawable.default_profile).resize(100, 100).centerCrop().transform(new CircleTransform
                    ()).into(ivProfile);
                }
            }

            // Initials from "callerName" are drawn only for private chats still using a generated
            // colour image.
            if (chatType.equals("chat") && path.contains("cgen")) {
                // Show the initials on the color generated image
                String letters = "";
                try {
                    String[] names = (extras.getString("callerName")).split(" ");
                    if (names.length >= 2) {
                        letters = names[0].substring(0, 1) + names[1].substring(0, 1);
                    } else {
                        letters = (extras.getString("callerName")).substring(0, 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tvTempName.setText(letters.toUpperCase());
            } else {
                tvTempName.setText("");
            }
        }
    }

    /**
     * Posting to the list runs the selection after pending layout, so it reaches the last row of a
     * newly set adapter.
     */
    public static void scrollToBottom() {
        try {
            lvChat.post(new Runnable() {
                @Override
                public void run() {
                    lvChat.setSelection(lvChat.getCount() - 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens contact info for a private chat or group info for a group; any error is only logged.
     */
    private void openRelInfoActivity() {
        try {
            if (chatType.equals("chat")) {
                // Contact info details
                String jid = Utils2.getPhonePart(Data.chat.jid);
                String name = Data.chat.name;
                String avatarPath = Data.chat.imagePath;

                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                // The contact is looked up by phone and name, then by phone among visible
                // contacts; if both fail a new entry is built from the chat.
                Data.voipHelper = ChatDatabase.getInstance(Data.currentActivity).getContactByPhoneAndName(jid, name);
                if (Data.voipHelper == null) {
                    Data.voipHelper = ChatDatabase.getInstance(Data.currentActivity).getVisibleContactByPhone(jid);
                }
                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                if (Data.voipHelper == null) {
                    ArrayList<String> phonesList = new ArrayList<String>();
                    phonesList.add(jid);
                    List<PhoneNumber> entry = new ArrayList<PhoneNumber>();
                    boolean validNumber = false;
                    String country = Data.defaultCountryCode;
                    // A number with a country code is marked valid with that code; otherwise the
                    // default country is used and it is marked not valid.
                    if (PhoneNumberUtils.hasCountryCode(jid)) {
                        country = PhoneNumberUtils.getCountryCode(jid);
                        validNumber = true;
                    }
                    entry.add(new PhoneNumber(jid, country, validNumber));
                    Data.voipHelper = new ContactInfo(1, name, "", avatarPath, jid, phonesList, entry);
                }

                // Contact info activity
                Intent i = new Intent(this, ContactInfoActivity.class);
                i.putExtra("prevScreen", "ChatActivity");
                i.putExtra("contactName", name);
                i.putExtra("contactNumber", jid);
                startActivity(i);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            } else if (chatType.equals("muc") && Data.chat != null) {
                try {
                    Intent i = new Intent(this, GroupInfoActivity.class);
                    i.putExtra("type", "muc");
                    startActivity(i);
                    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                } catch (Exception e) {
                    Logger.logWarning("ChatActivity", "openRelInfoActivity() Exception (2): " + e);
                }
            }
        } catch (Exception e) {
            Logger.logWarning("ChatActivity", "openRelInfoActivity() Exception (3): " + e);
        }
    }
}
