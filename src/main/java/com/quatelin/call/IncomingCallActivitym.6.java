package com.quatelin.call;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.g.a.t;
import com.quatelin.R;

import data.AppConfig;
import data.ChatDatabase;
import data.Data;
import data.GroupMember;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import app.xmpp.XmppClient;
import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;
import utils.image.CircleTransform;
import utils.image.StackBlurTransformation;
import voip.VoipClient;

/**
 * Full-screen incoming call screen. It reads the caller details from the intent extras into public
 * static fields, picks the avatar and the blurred background, and hosts a chat frame that sends
 * typing notices. The static fields outlive any one instance, so a new call sees the previous
 * call's values until they are overwritten.
 */
public class IncomingCallActivitym extends Activity
        implements Animation.AnimationListener, Observer {
    private ImageView hangupButton;
    private ImageView attachmentButton;
    private ImageView sendButton;
    private TextView nameLabel;
    private TextView statusLabel;
    private TextView infoView;
    private TextView initialsLabel;
    private ImageView backgroundImage;
    private ImageView avatarImage;
    private Bundle callExtras;
    private boolean isConferenceCall = false;
    private boolean isCallAnswered = false;
    private boolean isRegistered = false;
    private Thread pollThread = null;
    private long lastTypingTime = 0L;
    private Context appContext;
    private int callStatus = 0;

    private static final String TAG = "IncomingCallActivity";
    public static Activity activity;
    public static EditText messageInput;
    public static RelativeLayout chatFrame;
    public static Animation animIn;
    public static Animation animOut;
    public static Animation animPulse;

    public static ImageView answerButton;
    public static ImageView callerImage2;
    public static ImageView chatButton;

    // monitors phone state changes
    private PhoneStateListener phoneStateListener;

    public static String callerNumber;
    public static String message;
    public static String isGroupChat;
    public static String did;
    public static String callerName;
    public static String from;
    public static String callId;
    public static String callSid;
    public static String phoneNumber;
    public static String groupName;
    public static TextView titleLabel;
    public static TextView badgeView;
    public static int unreadCount = 0;
    private OnTouchListener answerTouchListener;
    private OnTouchListener declineTouchListener;

    public static boolean isVisible = true;
    public static ImageView callIcon;

    /**
     * Stays "" only until first assigned. In a group call it keeps the previous call's value when
     * the intent has no "jid" extra.
     */
    public static String callerNumber2 = "";
    public static String callerIdentity = "";
    public static String callToken = "";

    public static int answerCount = 0;

    public static int sizeLarge = 175;
    public static int sizeSmall = 125;

    public static Animation bounceAnimation;
    public static boolean firstLoad = true;

    public static List<GroupMember> participants = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call_m);

        // Stored as whole seconds since the epoch, as a string. For example, 12345678 ms becomes
        // "12345".
        Data.callTimestamp = "" + System.currentTimeMillis() / 1000L;

        // These four flags let the call screen appear over the lock screen and keep the display on
        // while it is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Resets the per-call state, because the same static fields served any earlier call.
        callStatus = 0;

        isRegistered = false;
        answerCount = 0;
        Data.isSyncDone = false;
        Data.currentActivity = this;

        activity = this;
        appContext = this;

        initViews();

        VoipClient.getInstance().setMediaResources2(this, -1, -1, -1, -1, -1, -1, -1);

        answerButton.setOnTouchListener(answerTouchListener);
        callerImage2.setOnTouchListener(declineTouchListener);
        // Android has native call states, we'll automatically pick them up by
        // listening for changes.
        initPhoneStateListener();
        // Call state changes come from the system through phoneStateListener, so no polling is
        // needed.
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Parse the intent
        callExtras = getIntent().getExtras();
        // An empty bundle skips all setup but does not finish. Only a null bundle finishes the
        // activity.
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

                isCallAnswered = callExtras.getBoolean("lockScreenAvailable");

                // The identity defaults to the local account's phone number. An "identity" extra
                // overrides it.
                callerIdentity = Data.connectionManager.getPhone();
                if (callExtras.containsKey("identity")) {
                    callerIdentity = callExtras.getString("identity");
                }

                // The extras must carry "isConf"; if they don't, this throws NullPointerException.
                // Only the exact string "true" counts as a group call.
                if (isGroupChat.equals("true")) {
                    if (callExtras.containsKey("jid")) {
                        callerNumber2 = callExtras.getString("jid");
                    }
                    Data.lastCallee = callerNumber2;
                } else {
                    Data.lastCallee = callerNumber;
                    // A private chat key is number and identity joined by a colon. For example,
                    // "123" and "456" give "123:456".
                    callerNumber2 = callerNumber + ":" + callerIdentity;
                    Data.connectionConfig.openChatSession(Utils2.getPhonePart(callerNumber2));
                }

                Logger.logInfo(TAG, "jid: " + callerNumber2);

                boolean exists = false;

                // check if the called identity is a known identity contact
                try {
                    // The database is opened and closed around the single lookup. Any failure here
                    // leaves exists false, so the missing-contact handling still runs.
                    data.ChatDatabase.getInstance(appContext).openDatabase();

                    data.NumberRecord n = data.ChatDatabase.getInstance(Data.currentActivity).getIdentityByNumber(callerIdentity);

                    ChatDatabase.getInstance(appContext).closeDatabase();
                    // Only a record of type 1 counts as a known identity contact. A record of any
                    // other type is treated like no record.
                    if (n != null && n.type == 1) {
                        exists = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!exists) {
                    handleMissingContact();
                }

                initCounter2(callerNumber2);

                // group chat
                if (isGroupChat.equals("true")) {
                    statusLabel.setText("Caller: " + callerName);
                    infoView.setVisibility(View.GONE);
                    isConferenceCall = true;
                    data.Data.userName = callerName;
                    data.Data.defaultVisibility = "group";
                    if (callExtras.containsKey("groupName")) {
                        groupName = callExtras.getString("groupName");
                        callerName = groupName;
                    }
                    // The history entry is written on a background thread so the database write
                    // stays off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            data.ChatDatabase.getInstance(IncomingCallActivitym.this).openDatabase();
                            data.ChatDatabase.getInstance(IncomingCallActivitym.this).addMessage(new data.HistoryEntry(callerNumber2, callerNumber, "" + System.currentTimeMillis() / 1000L, 1, 1));
                            data.ChatDatabase.getInstance(IncomingCallActivitym.this).closeDatabase();
                        }
                    }).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            refreshGroupMembers();
                        }
                    }).start();
                } else {
                    // When the call targets one of the local account's other identities, the label
                    // names that identity. "XXX" in R.string.call_to is replaced with its display
                    // name. With no matching record, the label is hidden.
                    if (!callerIdentity.equals(Data.connectionManager.getPhone())) {
                        data.ChatDatabase.getInstance(IncomingCallActivitym.this).openDatabase();
                        data.NumberRecord n = data.ChatDatabase.getInstance(IncomingCallActivitym.this).getIdentityByNumber(callerIdentity);
                        data.ChatDatabase.getInstance(IncomingCallActivitym.this).closeDatabase();
                        if (n != null) {
                            String text = getResources().getString(R.string.call_to).replace("XXX", n.displayName);
                            statusLabel.setBackgroundResource(R.drawable.rounded_corner_green);
                            statusLabel.setTextColor(Color.parseColor("#000000"));
                            statusLabel.setText(text);
                        } else
                            statusLabel.setVisibility(View.GONE);
                    } else
                        statusLabel.setVisibility(View.GONE);

                    // A number made only of digits gets a leading "+", so "4930123" shows as
                    // "+4930123". Anything else, including an empty string, is shown unchanged.
                    if (callerNumber.matches("[0-9]+")) {
                        infoView.setText("+" + callerNumber);
                    } else {
                        infoView.setText(callerNumber);
                    }
                    callIcon.setVisibility(View.GONE);
                    isConferenceCall = false;
                    data.Data.defaultVisibility = "private";
                }
                nameLabel.setText(callerName);

                if (isGroupChat.equals("true")) {
                    Logger.logInfo(TAG, "group jid: " + callerNumber2);
                    if (!callerNumber2.equals("")) {
                        // fi is the stored group image and fi2 is the generated one. The stored
                        // image is preferred whenever it exists.
                        final File fi = dataFile(callerNumber2 + ".jpeg");
                        final File fi2 = dataFile(callerNumber2 + "_gen.jpeg");
                        if (!fi.exists() && !fi2.exists()) {
                            File generatedFile = dataFile(callerNumber2 + "_gen.jpeg");
                            if (generatedFile.exists()) {
                                t.a(this).a(Uri.fromFile(generatedFile)).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                                t.a(this).a(Uri.fromFile(generatedFile)).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).b().a(new StackBlurTransformation(65)).a(backgroundImage);
                            } else {
                                Logger.logInfo(TAG, "download group image");
                                // The account token is part of the download URL. Only the masked
                                // form is written to the log.
                                String url = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=groupImage&fileId=" + callerNumber2 + "&preview=true&from=";
                                Logger.logInfo(TAG, "url: " + url.replace("&token=" + Data.connectionManager.getPassword(), "&token=***"));
                                t.a(this).a(url).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                                t.a(this).a(url).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).b().a(new StackBlurTransformation(65)).a(backgroundImage);
                            }
                        } else if (fi2.exists() && !fi.exists()) {
                            t.a(this).a(Uri.fromFile(fi2)).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                            t.a(this).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).a(backgroundImage);
                        } else if (fi.exists()) {
                            // If this callback's b() runs, the stored image is deleted, and the
                            // generated image is shown instead when it exists.
                            t.a(this).a(Uri.fromFile(fi)).a(400, 400).b().a(new CircleTransform()).a(avatarImage, new com.g.a.e_2() {
                                @Override
                                public void a() {
                                }

                                @Override
                                public void b() {
                                    Logger.logWarning(TAG, "onError()");
                                    try {
                                        fi.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (fi2.exists()) {
                                            t.a(Data.currentActivity).a(Uri.fromFile(fi2)).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            t.a(this).a(Uri.fromFile(fi)).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).b().a(new StackBlurTransformation(65)).a(backgroundImage);
                        } else {
                            Logger.logInfo(TAG, "no group image - re-create combain image");
                            if (participants != null) {
                                Bitmap combainImage = Utils2.combineImages(participants, false);
                                String fullGroupImagePath = Utils2.saveAndHideBitmap(combainImage, callerNumber2 + "_gen");
                                if (fullGroupImagePath != null) {
                                    File f = new File(fullGroupImagePath);
                                    if (f.exists()) {
                                        t.a(this).a(Uri.fromFile(f)).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Logger.logInfo(TAG, "private");
                    // The private-call path requires a non-null callerNumber; a null value throws
                    // NullPointerException here.
                    if (!callerNumber.equals("")) {

                        // When the local image file is missing, the image is downloaded, saved,
                        // and recorded against the contact before it is displayed.
                        final File fi = dataFile(callerNumber + ".jpeg");
                        if (fi.exists()) {

                            t.a(this).a(Uri.fromFile(fi)).a(R.drawable.default_profile_ws).a(400, 400).b().a(new CircleTransform()).a(avatarImage, new com.g.a.e_2() {
                                @Override
                                public void a() {

                                }

                                @Override
                                public void b() {
                                    Logger.logWarning(TAG, "onError()");
                                    try {
                                        fi.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // p stays "" unless a bitmap was obtained and saved. That
                                    // empty value is what suppresses the display step below.
                                    String p = "";
                                    try {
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
                                            t.a(IncomingCallActivitym.this).a(Uri.fromFile(fi2)).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                                            t.a(IncomingCallActivitym.this).a(Uri.fromFile(fi2)).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).b().a(new StackBlurTransformation(65)).a(backgroundImage);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            t.a(this).a(Uri.fromFile(fi)).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).b().a(new StackBlurTransformation(65)).a(backgroundImage);

                        } else {
                            String p = "";
                            try {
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
                            if (!p.equals("")) {
                                fi2 = new File(p);
                            }
                            if (fi2 != null && fi2.exists()) {
                                t.a(this).a(Uri.fromFile(fi2)).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                                t.a(this).a(Uri.fromFile(fi2)).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).b().a(new StackBlurTransformation(65)).a(backgroundImage);

                            } else {
                                try {
                                    // Fallback avatar: a colour image chosen from callerName, with
                                    // the caller's initials drawn over it.
                                    final File file = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(callerName))));
                                    if (file.exists()) {
                                        t.a(this).a(Uri.fromFile(file)).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                                        t.a(this).a(Uri.fromFile(file)).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).b().a(new StackBlurTransformation(65)).a(backgroundImage);

                                        String contactInitials = "";
                                        try {

                                            // Initials rule. With two or more words, the first
                                            // letters of the first two words are used, so "Ann
                                            // Lee" gives "AL". With a single word, its first two
                                            // characters are used, so "Bo" gives "BO". A
                                            // one-character name, an empty name or a leading space
                                            // throws inside this try, and the label then shows "".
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
                        try {
                            final File file = new File(Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(callerName))));
                            if (file.exists()) {
                                t.a(this).a(Uri.fromFile(file)).a(400, 400).b().a(new CircleTransform()).a(avatarImage);
                                t.a(this).a(Uri.fromFile(file)).a(R.drawable.group_call_bg).a(sizeSmall, sizeLarge).b().a(new StackBlurTransformation(65)).a(backgroundImage);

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
            // finish() does not return early, so the listener setup below still runs.
            Logger.logWarning(TAG, "extras is null!");
            finish();
        }

        chatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Opening the chat clears the in-call unread counter and badge and marks sync as
                // done before the frame is shown.
                firstLoad = true;
                unreadCount = 0;
                badgeView.setVisibility(View.INVISIBLE);
                data.Data.isSyncDone = true;
                data.Data.connectionState = "IncomingCallChatFrame";
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (Data.currentActivity != null) {
                                data.ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                // The unread count of this chat is subtracted from the stored app
                                // badge. For example, a badge of 5 with 3 unread here stores 2. No
                                // lower bound is applied.
                                int count = data.ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(callerNumber2);

                                data.ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                                SharedPreferences pref = Data.currentActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
                                int badge = pref.getInt("badge", 0);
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
                    // Group chats also call createGroup3 on a background thread before the frame
                    // opens.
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

                // The frame is prepared before it is made visible and animated in.
                openChatFrame();
                chatFrame.setVisibility(View.VISIBLE);
                chatFrame.startAnimation(animOut);
            }
        });

        hangupButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                chatFrame.startAnimation(animPulse);
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Sending happens only when the input contains at least one non-whitespace
                // character.
                if (!messageInput.getText().toString().equals("") && messageInput.getText().toString().trim().length() != 0) {

                    pollThread = null;

                    // Group conversations use the "muc" message type and private ones use "chat".
                    // The same rule is used in every typing notice.
                    String type = isGroupChat.equals("true") ? "muc" : "chat";
                    // A pause notice goes out before the message itself.
                    Data.connectionConfig.sendPauseMessage2(Utils2.getPhonePart(callerNumber2), Data.connectionManager.getPhone(), type);

                    sendMessage(messageInput.getText().toString(), Utils2.getPhonePart(callerNumber2), Data.connectionManager.getPhone());
                }
            }
        });

        attachmentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAttachmentDialog();
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

                // Every edit refreshes the time of the last keystroke, which the pause loop below
                // measures against.
                lastTypingTime = SystemClock.elapsedRealtime();
                // A pause loop starts only when no loop is already running. Clearing isRegistered
                // lets the next edit send a composing notice again.
                if (isRegistered && pollThread == null) {
                    isRegistered = false;
                    // Create the polling thread, waits for pause then calls
                    // send pause message
                    pollThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks once per second and exits at the first check that finds 6000
                            // ms without a keystroke. For example, a last keystroke at 10 s ends
                            // the loop between 16 and 17 s.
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
                    // The send icon is shown active only while there is a connection, the text is
                    // not blank and the network is reported as connected.
                    if (arg0.length() > 0 && !messageInput.getText().toString().trim().equals("") && NetworkUtils.isConnected()) {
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

                // A composing notice goes out only while isRegistered is false, so edits in
                // between do not repeat it.
                if (!isRegistered) {
                    isRegistered = true;

                    String type = isGroupChat.equals("true") ? "muc" : "chat";
                    Data.connectionConfig.sendComposingMessage2(Utils2.getPhonePart(callerNumber2), Data.connectionManager.getPhone(), type);
                }

            }
        });

    }

    /**
     * Resolves a file name inside the fixed data directory.
     */
    private static File dataFile(String name) {
        File base = new File("/storage/emulated/0/.QuatelinData/");
        File f = new File(base, name);
        try {
            // The separator suffix stops a sibling directory whose name merely starts with the
            // base path from passing the check.
            if (f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                return f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A name whose canonical path falls outside the base, or one that cannot be resolved, is
        // reduced to its last path component. For example, "a/../../x.jpeg" becomes "x.jpeg" in
        // the base directory.
        return new File(base, new File(name).getName());
    }
}
