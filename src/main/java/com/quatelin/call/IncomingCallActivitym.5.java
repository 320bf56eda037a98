package com.quatelin.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.a.f_2;
import com.quatelin.R;

import data.AppConfig;
import data.ChatDatabase;
import data.ContactInfo;
import data.Data;
import data.GroupMember;

import dialogs.CustomToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;

/**
 * Incoming call screen with an in-call chat panel. Most views and call data are static fields, so
 * every instance shares them and the latest initViews() call decides which views they point to.
 */
public class IncomingCallActivitym
        extends Activity
        implements Animation.AnimationListener, Observer {
    public static Ringtone		ringtone				= null;
    public static boolean				swipeEnabled				= true;
    /** unread chat messages counter */
    public static int					unreadCount				= 0;
    public static int					swipeMaxDistance				= 175;
    public static int					swipeMinDistance				= 125;
    public static String				callerIdentity;
    public static String				callerPhone;
    public static String				callerName;
    public static org.a.a.a_2		connection;
    public static String				chatType;
    /*
     * Chat Data
     */
    /** fade in animation */
    public static Animation			fadeInAnimation				= null;
    /** fade out animation */
    public static Animation			fadeOutAnimation				= null;
    /** slide up animation */
    public static Animation			slideUpAnimation				= null;
    /** slide down animation for chat */
    public static Animation			slideDownAnimation				= null;
    /** fade in animation, shows the chat counter when done */
    public static Animation			counterFadeInAnimation				= null;
    /** group members line */
    public static TextView				membersText				= null;
    /** the chat name */
    public static TextView				chatName				= null;
    /** the counter near the chat icon */
    public static TextView				chatCounter				= null;
    /** the temp group chat name */
    public static TextView				chatTempName				= null;
    /** Arrow animation */
    public static ImageView			leftArrow				= null;
    /** Arrow animation */
    public static ImageView			rightArrow				= null;
    /** the chat frame */
    public static RelativeLayout		chatFrame				= null;
    /** the listview to hold the chat bubbles */
    public static ListView				chatList				= null;
    /** camera button */
    private ImageView			cameraButton				= null;
    /** holds the text you want to send */
    public static EditText				messageInput				= null;
    /**
     * Messages are counted separately from unreadCount, which only tracks unseen ones.
     */
    public static int					messageCount				= 0;
    public static boolean				chatClosed				= true;
    /** group members */
    public static List<GroupMember>		groupMembers				= new ArrayList<GroupMember>();
    /** group members string */
    public static String				membersTitle				= "";
    /** group members string */
    public static String				membersList				= "";
    public static String				groupChat;
    public static String				chatJid				= "";
    public static String				callId;
    public static String				callerImage;
    /** answer call button */
    public static ImageView			answerButton				= null;
    /** decline call button */
    public static ImageView			declineButton				= null;
    /** chat button */
    public static ImageView				chatButton				= null;
    /** caller contact name */
    private TextView					nameText;
    /** caller contact temp name */
    private TextView					tempNameText;
    /** caller name */
    private TextView					callerNameText;
    /** phone number text view */
    private TextView					numberText;
    /** in-call icon */
    public static ImageView				incallIcon				= null;
    /** contact icon in incoming call */
    private ImageView					profileImage				= null;
    /** the activity background */
    private ImageView					backgroundImage				= null;
    private Bundle						callBundle;
    /**
     * Passed to placeCall when the call is answered.
     */
    private boolean						answeredInBackground				= false;
    /** used to time out the call */
    private Handler						timeoutHandler				= new Handler();
    /** chat back button */
    private ImageView					chatBackButton				= null;
    /** contact icon in the chat */
    private ImageView			chatProfileImage				= null;
    /** the send button icon */
    private ImageView					sendButton				= null;
    /** voip state listener */
    private IVoIPObserver				voipObserver				= null;
    /** used to distinct between double observer event trigger */
    private String						lastCallId				= null;
    /**
     * Only read before starting CallOverlayViewService.
     */
    private boolean						overlayStarted				= false;
    /** phone state listener */
    private PhoneStateListener			phoneStateListener;


    /**
     * inits all the chat data and views
     */
    private void initChatData() {
        Logger.logInfo("IncomingCallActivity", "initChatData()");
        // Copies the name and picture already shown on the call screen. This must run after those
        // views are filled.
        chatName.setText(nameText.getText().toString());
        chatProfileImage.setImageDrawable(profileImage.getDrawable());

        // Messages are loaded off the main thread.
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
    private void loadGroupMembers() {
        // groupChat is a string flag compared with "true". Any other value loads nothing.
        if (groupChat.equals("true")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    membersTitle = "";
                    membersList = "";
                    try {
                        // The database is read on a worker thread. The view and Data.favorites are
                        // then updated through Data.mainActivity.runOnUiThread.
                        ChatDatabase.getInstance(Data.mainActivity).openDatabase();
                        groupMembers = ChatDatabase.getInstance(Data.mainActivity).getMembers2(chatJid);
                        ChatDatabase.getInstance(Data.mainActivity).closeDatabase();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    Data.mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Data.favorites is replaced, not appended to. Each member's list
                            // index is used as its id.
                            Data.favorites = new ArrayList<ContactInfo>();

                            for (int counter = 0; counter < groupMembers.size(); counter++) {
                                Data.favorites.add(new ContactInfo(counter, groupMembers.get(counter).name, "",
                                        groupMembers.get(counter).imagePath, groupMembers.get(counter).identity, null,
                                        300));

                                // The current user's own entry is shown with the localized "me"
                                // string instead of a name.
                                if (groupMembers.get(counter).identity.equals(Data.connectionManager.getIdentity())) {
                                    membersTitle += Data.mainActivity.getResources().getString(R.string.me) + ", ";
                                    membersList += Data.mainActivity.getResources().getString(R.string.me) + ", ";
                                } else {
                                    membersTitle += groupMembers.get(counter).name + ", ";
                                    membersList += groupMembers.get(counter).name + ", ";
                                }

                            }
                            // Drops the trailing ", ", for example "Me, Ann, " becomes "Me, Ann".
                            // With no members both strings stay empty and the members line is not
                            // changed.
                            if (membersList.length() > 0)
                                membersList = membersList.substring(0, membersList.length() - 2);
                            if (membersTitle.length() > 0) {
                                membersText.setText(membersTitle.substring(0, membersTitle.length() - 2));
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
        chatCounter = (TextView) findViewById(R.id.tvSum);
        answerButton = (ImageView) findViewById(R.id.ivAnswer);
        declineButton = (ImageView) findViewById(R.id.ivDecline);
        nameText = (TextView) findViewById(R.id.tvName);
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        backgroundImage = (ImageView) findViewById(R.id.ivBackground);
        tempNameText = (TextView) findViewById(R.id.tvTempName);
        chatButton = (ImageView) findViewById(R.id.ivChat);
        chatFrame = (RelativeLayout) findViewById(R.id.chat_frame);
        chatBackButton = (ImageView) findViewById(R.id.ivTopBack);
        chatProfileImage = (ImageView) findViewById(R.id.ivChatProfile);
        cameraButton = (ImageView) findViewById(R.id.ivCamera);
        sendButton = (ImageView) findViewById(R.id.ivSend);
        chatTempName = (TextView) findViewById(R.id.tvChatTempName);
        chatName = (TextView) findViewById(R.id.tvChatName);
        membersText = (TextView) findViewById(R.id.tvMembers);
        messageInput = (EditText) findViewById(R.id.etText);
        chatList = (ListView) findViewById(R.id.lvChat);
        callerNameText = (TextView) findViewById(R.id.tvCallerName);
        numberText = (TextView) findViewById(R.id.tvNumber);
        incallIcon = (ImageView) findViewById(R.id.ivIncallIcon);
        // findViewById only finds these views after the layout has been set on the activity.
        messageInput.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));

        leftArrow = (ImageView) findViewById(R.id.ivLeftArrow);
        rightArrow = (ImageView) findViewById(R.id.ivRightArrow);

        ((AnimationDrawable) leftArrow.getBackground()).start();
        ((AnimationDrawable) rightArrow.getBackground()).start();

        counterFadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
        fadeInAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
        slideUpAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.slide_down);

        // This activity listens to all five animations. onAnimationStart and onAnimationEnd tell
        // them apart by object identity.
        counterFadeInAnimation.setAnimationListener(this);
        fadeInAnimation.setAnimationListener(this);
        fadeOutAnimation.setAnimationListener(this);
        slideUpAnimation.setAnimationListener(this);
        slideDownAnimation.setAnimationListener(this);

    }


    /**
     * timer to finish the activity when the call is not answered in time
     */
    private final void startTimeoutTimer() {
        // Fires once, 60000 ms (one minute) after being posted.
        timeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
            	// Only an unanswered call reaches this branch. Answering sets Data.isSyncDone to
            	// true first.
            	if (!Data.isSyncDone) {
					 // When context is null the notification is skipped and only a warning is
					 // logged. The connection is still handled and the activity still finishes.
					 if (context != null) {
						    try
						      {
								String acceptString = context.getResources().getString(
								    R.string.missed_call_push_message);

								// The missed-call text holds the placeholder XXX. It is replaced
								// by the callerName extra from callBundle.
								String message = acceptString.replace("XXX", callBundle.getString("callerName"));
								Utils2.sendCallNotification(context, callBundle, message, "Quatelin", 1);

						      }
						      catch (Exception e)
						      {
						        e.printStackTrace();
						      }
						  }
						  else {
						    Logger.logWarning("IncomingCallActivity", "context is null");
						  }

						  // The connection is only touched when it exists and d() returns true.
						  if ((connection != null) && (connection.d()))
						  {
						    connection.c();
						  }

						  finish();

						  // If no main activity exists, the whole process exits once the screen
						  // finishes.
						  if (Data.mainActivity == null)
						    System.exit(0);
				} 
              
            }
        }, 60000);
    }

    private Context context;
 


    /**
     * Play ringtone
     */
    private void playRingtone()
    {
        // The ringtone is skipped while isPhoneInUse reports a call. It is also skipped when the
        // ring stream volume (stream 2, AudioManager.STREAM_RING) is zero.
        if (!isPhoneInUse(this))
        {
            try
            {
                AudioManager mgr = (AudioManager)getSystemService("audio");
                if (mgr.getStreamVolume(2) != 0) {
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

        // Vibration is tried whether or not the ringtone played. Failures in either part are only
        // logged.
        try
        {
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
        // Uses the window token of the decor root, so the keyboard is hidden whichever view has
        // focus.
        View view = getWindow().getDecorView().getRootView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Created lazily on first call, then the same observer is returned every time.
     */
    IVoIPObserver getVoipObserver()
    {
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
                    Logger.logInfo("IncomingCallActivity", "CALL_STATE 2: " + state);

                    // The intent returned here is not used.
                    IncomingCallActivitym.this.getIntent();

                    switch (state) {
                        case CALL_STATE_RINGING:
                            Intent ringingIntent = new Intent(IncomingCallActivitym.this, CallRingingActivity.class);
                            ringingIntent.putExtra("call_id", id);
                            ringingIntent.putExtra("call_number", phoneNumber);


                            ringingIntent.setFlags(16);

                            // A ringing event is ignored when its id matches lastCallId, the id
                            // last seen in the calling state. This stops a second observer trigger
                            // from opening the screen again.
                            if ((IncomingCallActivitym.this.lastCallId == null) || (!IncomingCallActivitym.this.lastCallId.equals(id)))
                                IncomingCallActivitym.this.startActivity(ringingIntent);
                            break;
                        // Calling always opens the ringing screen and records the id. Later
                        // ringing or early events with the same id are then skipped.
                        case CALL_STATE_CALLING:
                            Intent callIntent = new Intent(IncomingCallActivitym.this, CallRingingActivity.class);

                            IncomingCallActivitym.this.lastCallId = id;
                            callIntent.putExtra("call_id", id);
                            callIntent.putExtra("call_number", phoneNumber);

                            IncomingCallActivitym.this.startActivity(callIntent);
                            break;
                        case CALL_STATE_EARLY:
                            Intent outIntent = new Intent(IncomingCallActivitym.this, CallActivity.class);
                            outIntent.putExtra("call_id", id);
                            outIntent.putExtra("call_number", phoneNumber);

                            // Same duplicate check as the ringing case: an early event for the id
                            // already recorded in lastCallId starts nothing.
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

            // Only MODE_IN_CALL counts as in use. Any other mode, or an exception, gives false.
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
          File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Quatelin");

          if ((!mediaStorageDir.exists()) && (!mediaStorageDir.mkdirs()))
            Logger.logDebug("IncomingCallActivity", "failed to create directory");
          else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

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

        // Result code -1 is Activity.RESULT_OK. Request code 8 is handled whatever its result
        // code; the others are handled only on RESULT_OK.
        if ((resultCode == -1) || (requestCode == 8)) {
            switch (requestCode) {
                case 1:
                    if (intent != null) {
                        Logger.logWarning("IncomingCallActivity", "Intent value:" + intent.toString());
                        if (intent.getData() != null) {
                            // Keeps the previous Data.notificationUri when the result has no data.
                            Data.notificationUri = intent.getData();
                        }
                    }
                    if (Data.notificationUri != null) {
                        try {
                            Bitmap bitMap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                    Data.notificationUri);
                            bitMap = Utils2.scaleDownToMax(bitMap);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitMap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, stream);

                            bitMap = Utils2.rotateImageByExif(IncomingCallActivitym.this, bitMap, Data.notificationUri);
                            // The timestamp is in whole seconds, for example 1700000000123 ms
                            // becomes "1700000000". It is reused as the saved file name and the
                            // message time.
                            String timeStamp = System.currentTimeMillis() / 1000 + "";
                            String rnd = Utils2.generateShortId();
                            // From here on, Data.notificationUri points to the saved copy of the
                            // image, not the picked one.
                            Data.notificationUri = Uri
                                    .parse(Utils2.saveAndHideBitmap(bitMap, timeStamp + ""));
                            String jid = chatJid;
                            String to = "";
                            List<GroupMember> membs = new ArrayList<GroupMember>();
                            if (groupChat.equals("true")) {
                                try {
                                    ChatDatabase.getInstance(IncomingCallActivitym.this).openDatabase();
                                    membs = ChatDatabase.getInstance(IncomingCallActivitym.this).getMembers2(
                                            chatJid);
                                    ChatDatabase.getInstance(IncomingCallActivitym.this).closeDatabase();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Joins member identities with commas, for example "a,b,".
                                for (int i = 0; i < membs.size(); i++) {
                                    to += membs.get(i).identity + ",";
                                }
                                if (membs.size() > 1
                                        && to.length() > 1
                                        && to.substring(to.length() - 1, to.length()).equals(
                                                ",")) {
                                    to = to.substring(0, to.length() - 1);
                                }
                                Logger.logInfo("IncomingCallActivity", "recipients: " + to);
                            } else {
                                to = Utils2.getPhonePart(chatJid);
                            }
                            // The message is shown either way. Offline it gets status "-1" and
                            // nothing is uploaded. Online it gets status "3" and the upload
                            // starts.
                            if (!NetworkUtils.isOnline()) {
                                displayImageMessage("", Data.notificationUri + "", Data.connectionManager.getPhone(),
                                        null, "-1", rnd, 1, timeStamp);

                            } else {
                                displayImageMessage("", Data.notificationUri + "", Data.connectionManager.getPhone(),
                                        null, "3", rnd, 1, timeStamp);

                                uploadAndShareImage(Data.notificationUri, jid, to, rnd);

                            }
                            // Recycled last, after the bitmap has been saved and the message
                            // shown. A failure earlier in the try skips this.
                            bitMap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 4:
                    if (intent != null) {
                        Logger.logWarning("IncomingCallActivity", "Intent value:" + intent.toString());
                        Data.ringbackUri = intent.getData();
                    }
                    if (Data.ringbackUri != null) {
                        String path2 = Utils2.getPathFromUri(Data.ringbackUri);
                        File file = new File(path2);
                        long fileSize = file.length();
                        long maxSize = Data.notificationHelper
                                .getMaxFileSize(IncomingCallActivitym.this);

                        // Videos larger than getMaxFileSize are rejected with a toast, and nothing
                        // is shown or sent.
                        if (fileSize > maxSize) {
                            CustomToast.showToast(this, 1,
                                    getResources().getString(R.string.toast_file_upload_too_large));
                        } else {
                            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(
                                    Utils2.getRealPathFromUri(Data.ringbackUri),
                                    MediaStore.Images.Thumbnails.MINI_KIND);
                            String rnd = Utils2.generateShortId();
                            String thumbUriString = Utils2.saveAndHideBitmap(thumbnail,
                                    "vid_thumb_"
                                            + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
                            String to = "";
                            String recipients = "";
                            List<GroupMember> membs = new ArrayList<GroupMember>();
                            if (groupChat.equals("true")) {
                                try {
                                    ChatDatabase.getInstance(IncomingCallActivitym.this).openDatabase();
                                    membs = ChatDatabase.getInstance(IncomingCallActivitym.this).getMembers2(chatJid);
                                    ChatDatabase.getInstance(IncomingCallActivitym.this).closeDatabase();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Joins member identities with commas, for example "a,b,".
                                for (int i = 0; i < membs.size(); i++) {
                                    to += membs.get(i).identity + ",";
                                }
                                if (membs.size() > 1
                                        && to.length() > 1
                                        && to.substring(to.length() - 1, to.length()).equals(",")) {
                                    to = to.substring(0, to.length() - 1);
                                }
                                Logger.logInfo("IncomingCallActivity", "recipients: " + to);
                                // Group sends pass the member list as recipients with chat type
                                // "muc". One-to-one sends pass the phone part of chatJid with chat
                                // type "chat".
                                recipients = to;
                                to = "muc";
                            } else {
                                to = Utils2.getPhonePart(chatJid);
                                recipients = to;
                                to = "chat";
                            }
                            Uri thumbUri = Uri.parse(thumbUriString);
                            try {
                                String timeStamp = System.currentTimeMillis() / 1000 + "";
                                if (!NetworkUtils.isOnline()) {
                                    displayVideoMessage("", Data.ringbackUri + "", Data.connectionManager.getPhone(),
                                            thumbUri.getPath(), null, "-1", rnd, 1, timeStamp);

                                } else {
                                    displayVideoMessage("", Data.ringbackUri + "", Data.connectionManager.getPhone(),
                                            thumbUri.getPath(), null, "3", rnd, 1, timeStamp);

                                    // Copied into finals so the upload thread gets the values as
                                    // they are now, not later changes to the shared fields.
                                    final Uri videoUri = Data.ringbackUri;
                                    final String jid = Utils2.getPhonePart(chatJid);
                                    final String recipientsCopy = recipients;
                                    final String chatTypeValue = to;
                                    // The video upload runs on its own thread. The image upload
                                    // above runs on the calling thread.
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
                // Answering sets Data.isSyncDone to true, so the pending 60 second timeout does
                // nothing when it fires.
                case 8:
                    answerButton.setVisibility(View.INVISIBLE);
                    Data.lastCountry = chatJid;
                    Data.isSyncDone = true;
                    Data.getInstance().getTracker().a(new f_2.a_2().a("Android").b("Call answer")
                            .c(Data.connectionManager.getPhone()).a());
                    Data.callerContact = new ContactInfo(0, IncomingCallActivitym.callerName, "", "",
                            IncomingCallActivitym.callerIdentity, null);
                    // Starts the overlay service only while overlayStarted is false, so it is not
                    // started twice.
                    if (overlayStarted == false)
                        startService(new Intent(this, CallOverlayViewService.class));
                    // answeredInBackground is passed through unchanged to placeCall.
                    placeCall(callerIdentity, true, this.answeredInBackground);
                    break;

            }
        }
    }


    @Override
    public void onAnimationEnd(Animation animArg) {
        // At the end of the fade-out the arrows, decline button, chat button and counter are
        // hidden. The chat button is also disabled so it cannot be tapped while hidden.
        if (animArg == fadeOutAnimation) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
            declineButton.setVisibility(View.INVISIBLE);
            chatButton.setVisibility(View.INVISIBLE);
            chatCounter.setVisibility(View.INVISIBLE);
            chatButton.setEnabled(false);
        }

        // The counter only appears after its fade-in has finished.
        if (animArg == counterFadeInAnimation) {
            chatCounter.setVisibility(View.VISIBLE);
        }
        if (animArg == slideDownAnimation) {
            // GONE instead of INVISIBLE, so the hidden chat frame takes no layout space.
            chatFrame.setVisibility(View.GONE);
        }

    }


    @Override
    public void onAnimationRepeat(Animation animArg) {

    }


    @Override
    public void onAnimationStart(Animation animArg) {
        // Closing the chat hides the keyboard and clears the unread count as soon as the
        // slide-down starts.
        if (animArg == slideDownAnimation) {
            hideKeyboard();
        }
        if (animArg == slideDownAnimation) {
            unreadCount = 0;
            chatCounter.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Back is ignored on this screen. The call is only left through the answer and decline
	 * controls or the timeout.
	 */
	@Override
	public void onBackPressed() {
    
	}
    

}
