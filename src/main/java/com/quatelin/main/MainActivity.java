/*
 * onCreate builds the screen: the tab pager, the identity header and drop-down panel, the attach
 * button with its fade animations and a contacts observer. It then starts the callback service and
 * routes a launch request by its "type" extra. Several static helpers read the static views set in
 * onCreate and post their changes to the UI thread, so onCreate must have run before they show
 * anything. Calls go through IncomingCallActivitym, whose socket and call id are copied back here
 * after each call is placed. A chat is opened by loading its record into Data.chat before
 * ChatActivity starts, and an identity switch reconnects on a background thread.
 */
package com.quatelin.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.call.IncomingCallActivitym;
import com.quatelin.chat.ChatActivity;
import com.quatelin.group.GroupInfoActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.GroupsFragment;
import com.quatelin.registration.RegistrationActivity;
import com.quatelin.registration.SplashActivity;
import com.quatelin.settings.AppSettingsActivity;
import com.quatelin.tutorial.ViewPagerFragmentActivity;
import com.squareup.picasso.Picasso;

import org.java_websocket.client.WebSocketClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adapters.IdentityAdapter;
import data.ChatDatabase;
import data.ChatRecord;
import data.ContactInfo;
import data.Data;
import data.SimPrefs;
import data.IdentityPrefs;
import dialogs.CustomOkDialog;
import dialogs.CustomToast;
import dialogs.RateDialog;
import dialogs.SetPasswordDialog;
import services.CallOverlayViewService;
import services.QuatelinCallback;
import tabs.SlidingTabLayout;
import tabs.TabsPagerAdapter;
import utils.ExportUtils;
import utils.Utils2;

/**
 * The main screen: the Chats, Phone and Groups tabs, the identity header with its drop-down panel
 * of the user's numbers, and the entry for the "type" requests other screens and notifications
 * send here. Its static members serve the other screens; activity stays set once it has started,
 * as the context the call code uses also after this screen closes (null: none started in this
 * process). The ones that touch views post to the UI thread and do nothing before it has started.
 */
public class MainActivity extends FragmentActivity {

    public static Activity activity;
    /**
     * True between onResume and onPause.
     */
    public static boolean appVisible;
    public static boolean callEnded;
    public static List<ChatRecord> chatList = new ArrayList<ChatRecord>();
    /**
     * Replaced by each refreshIdentities2 run; promptIdentityChange notifies it after a switch and
     * checks for null, since the first refresh is posted to the UI thread.
     */
    public static IdentityAdapter adapter;
    /**
     * Reset to 0 before a requested call, and copied into IncomingCallActivitym by placeCall.
     */
    public static int answerCount;
    /**
     * The call socket IncomingCallActivitym held right after the last placeCall.
     */
    public static WebSocketClient appHelper;
    /**
     * The call id IncomingCallActivitym held after the last placeCall; empty before any call.
     */
    public static String callId = "";
    /**
     * Its visibility is set by the VisibilityListener attached to each fade animation.
     */
    public static ImageView attachButton;
    /**
     * Both are loaded in onCreate with their listeners attached, so starting one is all a caller
     * needs to do to show or hide the attach button.
     */
    public static Animation fastFadeInB;
    public static Animation fastFadeOutB;
    /**
     * Three pages, in the order of titles: Chats, Phone, Groups.
     */
    public static ViewPager mainPager;

    private static SlidingTabLayout tabs;
    /**
     * updateChatSum rewrites titles[0] in place and then binds the pager again, so the Chats label
     * must stay at index 0.
     */
    private static CharSequence[] titles;
    private static ListView identityList;
    private static TextView identityName;
    private static TextView identityNumber;
    private static ImageView identityImage;

    /**
     * One per activity instance: registered in onCreate, unregistered in onDestroy.
     */
    private final ContactsObserver contactsObserver = new ContactsObserver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before any static helper below runs, since they return early while activity is null.
        activity = this;
        Data.currentActivity = this;
        Data.connectionState = "MainActivity";

        titles = new CharSequence[]{getString(R.string.tab_chats), getString(R.string.label_phone), getString(R.string.tab_groups)};
        mainPager = (ViewPager) findViewById(R.id.pager);
        // 3 is the page count and matches the three titles.
        mainPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), titles, 3));
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setViewPager(mainPager);

        identityList = (ListView) findViewById(R.id.lvIdentities);
        identityName = (TextView) findViewById(R.id.tvIdentityName);
        identityNumber = (TextView) findViewById(R.id.tvIdentityNumber);
        identityImage = (ImageView) findViewById(R.id.ivIdentity);
        findViewById(R.id.llIdentity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
        findViewById(R.id.tvSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AppSettingsActivity.class));
            }
        });

        // Shown over the contacts list; adds a contact in the device's contacts app.
        attachButton = (ImageView) findViewById(R.id.ivAttach);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivity(intent);
            }
        });
        fastFadeInB = AnimationUtils.loadAnimation(this, R.anim.fast_fade_in);
        fastFadeInB.setAnimationListener(new VisibilityListener(View.VISIBLE, true));
        fastFadeOutB = AnimationUtils.loadAnimation(this, R.anim.fast_fade_out);
        fastFadeOutB.setAnimationListener(new VisibilityListener(View.GONE, false));

        // true reports changes to any row under the contacts URI, not just to the URI itself.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        startService(new Intent(this, QuatelinCallback.class));

        // Syncing comes first so that the panel, header and unread count filled next read the
        // synced identity values.
        SimPrefs.syncIdentities();
        refreshIdentities2();
        setIdentity2();
        updateChatSum();

        Bundle extras = getIntent().getExtras();
        // A null type is skipped here, since a switch on a null String throws.
        if (extras != null && extras.getString("type") != null) {
            handleType(extras);
        }

        // The first start shows the tutorial; without a "type" extra it routes on the client
        // action when it closes.
        if (!isFinishing() && Data.isShowTutorial()) {
            // Cleared before the tutorial starts, so it shows on the first start only.
            Data.setShowTutorial(false);
            startActivity(new Intent(this, ViewPagerFragmentActivity.class));
        }
    }

    /**
     * Unknown types fall through the switch and do nothing. The name is chatName, or callerName
     * when chatName is absent, and only an isConf of exactly "true" takes the group paths.
     */
    private void handleType(Bundle extras) {
        String name = extras.getString("chatName", extras.getString("callerName"));
        boolean conf = "true".equals(extras.getString("isConf"));
        switch (extras.getString("type")) {
            case "CALL_REQUEST":
            case "CALL_BACK":
                // Below API 23 no overlay permission is asked; from 23 the call goes ahead only if
                // checkOverlayPermission2 returns true, with 8 as its request code.
                if (Build.VERSION.SDK_INT < 23 || checkOverlayPermission2(this, 8)) {
                    Data.voipHelper = new ContactInfo(0, name, "", "", extras.getString("callerNumber"), null);
                    answerCount = 0;
                    Data.callIdentity = IdentityPrefs.getIdentity();
                    // A group call keeps the group jid here, a private call the caller's number;
                    // e.g. isConf "true" with jid g1 gives lastCountry g1 and callType "group".
                    Data.lastCountry = conf ? extras.getString("jid") : extras.getString("callerNumber");
                    Data.callDisplayName = name;
                    Data.callType = conf ? "group" : "private";
                    // joinActive is false, so a new call is placed rather than the group's running
                    // call joined.
                    placeCall(extras.getString("callerNumber"), conf, false);
                    startService(new Intent(this, CallOverlayViewService.class));
                }
                break;
            case "MESSAGE":
                String chatJid = extras.getString("chatJid");
                if (chatJid == null) {
                    // e.g. a private chat with callerNumber 4912345 and current identity 4411
                    // gives "4912345:4411"; a group uses jid as it is.
                    chatJid = conf ? extras.getString("jid") : extras.getString("callerNumber") + ":" + IdentityPrefs.getIdentity();
                }
                openChat(this, chatJid, name, conf ? "muc" : "chat");
                break;
            case "GROUP_PAGE_REQUEST":
                // The dialled number is "000000" and the digits of the group's jid, as the call
                // log writes it.
                ChatDatabase.getInstance(this).openDatabase();
                for (ChatRecord group : ChatDatabase.getInstance(this).getGroups()) {
                    // All non-digits are stripped from the jid; e.g. a jid whose digits are 12345
                    // matches callerNumber "00000012345". Each matching group sets Data.chat and
                    // opens GroupInfoActivity; no match opens nothing.
                    if (("000000" + group.jid.replaceAll("\\D+", "")).equals(extras.getString("callerNumber"))) {
                        Data.chat = group;
                        startActivity(new Intent(this, GroupInfoActivity.class));
                    }
                }
                // Closed only after the loop, so the whole scan runs on one open database.
                ChatDatabase.getInstance(this).closeDatabase();
                break;
            case "DELETE_ACCOUNT":
                // The disconnect runs on its own thread, keeping its network work off the UI
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        Data.connectionConfig.disconnect();
                    }
                }).start();
                Intent splash = new Intent(this, SplashActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity of the task, so back cannot
                // return to this screen.
                splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(splash);
                finish();
                break;
            case "CHANGE_SIM":
                Intent registration = new Intent(this, RegistrationActivity.class);
                registration.putExtra("ChangeSim", true);
                startActivity(registration);
                // This screen closes so registration replaces it.
                finish();
                break;
            case "PLAY_TUTORIAL":
                Intent tutorial = new Intent(this, ViewPagerFragmentActivity.class);
                // Unlike the first-start tutorial started in onCreate, this one carries the type
                // extra.
                tutorial.putExtra("type", "PLAY_TUTORIAL");
                startActivity(tutorial);
                break;
            case "EXPORT":
            case "EXPORT_ALERT":
                try {
                    // A failed export is only printed; the user gets no message.
                    ExportUtils.exportChat(this, extras.getString("chatJid"), IdentityPrefs.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Data.chat is set from the database before ChatActivity starts; toJid carries the phone part
     * of chatJid, and the name goes both as chatName and as callerName.
     */
    private static void openChat(Activity from, String chatJid, String name, String type) {
        ChatDatabase.getInstance(from).openDatabase();
        Data.chat = ChatDatabase.getInstance(from).getChatByJid(chatJid);
        // The database is closed before the activity starts; only the loaded record travels on,
        // through Data.chat.
        ChatDatabase.getInstance(from).closeDatabase();
        Intent intent = new Intent(from, ChatActivity.class);
        intent.putExtra("toJid", Utils2.getPhonePart(chatJid));
        intent.putExtra("chatJid", chatJid);
        intent.putExtra("chatName", name);
        intent.putExtra("callerName", name);
        intent.putExtra("type", type);
        from.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appVisible = true;
        // Set again on every resume, since another screen may have replaced Data.currentActivity
        // meanwhile.
        activity = this;
        Data.currentActivity = this;
        // Every return to the foreground asks the connection to reconnect.
        Data.connectionConfig.reconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        appVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so the resolver stops calling the observer of a
        // destroyed screen.
        getContentResolver().unregisterContentObserver(contactsObserver);
        super.onDestroy();
    }

    /**
     * Places a call through the call socket of IncomingCallActivitym, which also serves the
     * outgoing calls: dest is one number or the members' numbers, joinActive joins the group's
     * running call, whose id and API server the group's chat (Data.lastCountry) keeps.
     */
    public static void placeCall(String dest, boolean group, boolean joinActive) {
        // Joining reads the running call's id and API server by Data.lastCountry, which must
        // already hold the group's jid when this runs.
        if (joinActive) {
            ChatDatabase.getInstance(Data.appContext).openDatabase();
            IncomingCallActivitym.callId = ChatDatabase.getInstance(Data.appContext).getCallId(Data.lastCountry);
            Data.apiServer = ChatDatabase.getInstance(Data.appContext).getCallApiServer(Data.lastCountry);
            ChatDatabase.getInstance(Data.appContext).closeDatabase();
        }
        IncomingCallActivitym.answerCount = answerCount;
        // IncomingCallActivitym.placeCall takes joinActive before group, the reverse of this
        // method's own order.
        IncomingCallActivitym.placeCall(dest, joinActive, group);
        // Read back after placing, so these two hold whatever socket and call id
        // IncomingCallActivitym has now.
        appHelper = IncomingCallActivitym.connection;
        callId = IncomingCallActivitym.callId;
    }

    public static boolean checkOverlayPermission2(Activity caller, int requestCode) {
        // handleType calls this only from API 23 up.
        return IncomingCallActivitym.checkOverlayPermission(caller, requestCode);
    }

    public static void playRingback() {
        // Any earlier player is released first, so only one sound loops at a time.
        stopRingtone();
        Data.ringtonePlayer = MediaPlayer.create(activity, R.raw.ringing);
        // MediaPlayer.create returns null when the sound cannot be prepared; then nothing plays.
        if (Data.ringtonePlayer != null) {
            Data.ringtonePlayer.setLooping(true);
            Data.ringtonePlayer.start();
        }
    }

    public static void stopRingtone() {
        if (Data.ringtonePlayer != null) {
            // release also stops playback; the field is cleared so the next call finds no player.
            Data.ringtonePlayer.release();
            Data.ringtonePlayer = null;
        }
    }

    /**
     * Shows the current identity's unread count on the Chats tab.
     */
    public static void updateChatSum() {
        if (activity == null) {
            return;
        }
        // The count is read on the calling thread; only the label change is posted to the UI
        // thread.
        ChatDatabase.getInstance(activity).openDatabase();
        final int sum = ChatDatabase.getInstance(activity).getUnreadCountByIdentity(IdentityPrefs.getIdentity());
        ChatDatabase.getInstance(activity).closeDatabase();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // e.g. 3 unread gives the tab_chats text plus " (3)"; 0 gives the plain text.
                titles[0] = activity.getString(R.string.tab_chats) + (sum > 0 ? " (" + sum + ")" : "");
                // Binding the pager again rebuilds the tab strip, so it can pick up the new title.
                tabs.setViewPager(mainPager);
            }
        });
    }

    /**
     * Rebinds the identity panel to Data.identities, which may have been replaced.
     */
    public static void refreshIdentities2() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A fresh adapter each time, bound to whatever list Data.identities holds now.
                adapter = new IdentityAdapter(activity, R.layout.row_identity, Data.identities, "dropdown");
                identityList.setAdapter(adapter);
            }
        });
    }

    /**
     * Shows the current identity (name, number, picture) in the header.
     */
    public static void setIdentity2() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The user's own number shows the account name; any other identity shows its
                // stored identity name.
                boolean own = IdentityPrefs.getIdentity().equals(IdentityPrefs.getPhone());
                identityName.setText(own ? IdentityPrefs.getName() : IdentityPrefs.getIdentityName());
                // e.g. identity 4411 shows "+4411".
                identityNumber.setText("+" + IdentityPrefs.getIdentity());
                // The picture comes from the identity's file path; the default profile image shows
                // while it loads.
                Picasso.with(activity).load(new File(IdentityPrefs.getIdentityUri())).placeholder(R.drawable.default_profile).into(identityImage);
            }
        });
    }

    public static void togglePanel() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Flips between VISIBLE and GONE; a panel in any other state becomes VISIBLE.
                identityList.setVisibility(identityList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * A locked identity: its 4-digit password switches to it, as on the profile screen.
     */
    public static void promptIdentityChange(final String identity, final String name, final String uri) {
        // The dialog opens on whichever screen is current, which need not be this one.
        final Activity host = Data.currentActivity;
        final SetPasswordDialog dialog = new SetPasswordDialog(host, R.layout.dialog_enter_password);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // notNowText acts as the confirm button here; the handlers go on the dialog's static views
        // after show().
        SetPasswordDialog.notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // e.g. digits 1, 2, 3 and 4 give "1234", compared with the stored user password.
                String password = SetPasswordDialog.digit1.getText().toString() + SetPasswordDialog.digit2.getText().toString()
                        + SetPasswordDialog.digit3.getText().toString() + SetPasswordDialog.digit4.getText().toString();
                // A wrong password leaves the dialog open for another try.
                if (!password.equals(IdentityPrefs.getUserPassword())) {
                    CustomToast.showToast(host, 1, host.getString(R.string.toast_wrong_password));
                    return;
                }
                dialog.dismiss();
                // The new identity is stored before setIdentity2, which reads it back from
                // IdentityPrefs.
                IdentityPrefs.setIdentity(identity);
                IdentityPrefs.setIdentityName(name);
                IdentityPrefs.setIdentityUri(uri);
                setIdentity2();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Toggles the panel, closing it when it is open.
                togglePanel();
                // Disconnect then reconnect, in that order, on their own thread off the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        Data.connectionConfig.disconnect();
                        Data.connectionConfig.reconnect();
                    }
                }).start();
                try {
                    // A failure while refreshing the lists is printed and does not undo the
                    // switch.
                    ChatsFragment.updateChats2();
                    GroupsFragment.loadGroups();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        SetPasswordDialog.dialogNoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing changes nothing; the current identity stays.
                dialog.dismiss();
            }
        });
    }

    /**
     * A new message while its chat is not open: a bar at the top of the current screen for three
     * seconds; a tap opens the chat.
     */
    public static void showTopPopup2(String text, String from, final String type, final String jid) {
        final Activity host = Data.currentActivity;
        // No current screen, or one that is closing, gets no popup.
        if (host == null || host.isFinishing()) {
            return;
        }
        ChatDatabase.getInstance(host).openDatabase();
        String contactName = ChatDatabase.getInstance(host).getContactName(from);
        ChatDatabase.getInstance(host).closeDatabase();
        // An empty contact name shows the number instead; e.g. from 4912345 gives "+4912345".
        final String name = contactName.equals("") ? "+" + from : contactName;

        View view = host.getLayoutInflater().inflate(R.layout.custom_toast_no_icon, null);
        ((TextView) view.findViewById(R.id.tvToastText)).setText(name + ": " + text);
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // A private chat jid gets ":" and the current identity appended, as in handleType;
                // any other type keeps jid as it is.
                openChat(host, type.equals("chat") ? jid + ":" + IdentityPrefs.getIdentity() : jid, name, type);
            }
        });
        // Full width, content height, at the top of the current screen's window.
        popup.showAtLocation(host.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        // Posted on the popup's own view, so the dismiss runs on the UI thread after 3000 ms.
        view.postDelayed(new Runnable() {
            public void run() {
                popup.dismiss();
            }
        }, 3000);
    }

    public static void showRatePopup() {
        // Unlike most helpers here this is not posted to the UI thread, so it must be called on
        // it.
        if (activity != null && Data.isShowRatePopup()) {
            RateDialog dialog = new RateDialog(activity, R.layout.dialog_rate);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * After paying to keep a number.
     */
    public static void showThankYouDialog(final String number) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final CustomOkDialog dialog = new CustomOkDialog(activity, R.layout.custom_dialog_ok);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                // The text is set after show(), through the dialog's static view; e.g. number 4411
                // ends it with " +4411".
                CustomOkDialog.messageText.setText(activity.getString(R.string.thank_you_keep_number) + " +" + number);
                CustomOkDialog.okText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Sets the attach button's visibility when its fade starts (fade in) or ends (fade out).
     */
    private static class VisibilityListener implements Animation.AnimationListener {
        private final int visibility;
        /**
         * True sets the visibility when the animation starts, false when it ends.
         */
        private final boolean atStart;

        VisibilityListener(int visibility, boolean atStart) {
            this.visibility = visibility;
            this.atStart = atStart;
        }

        public void onAnimationStart(Animation animation) {
            // Fade in shows the button at its start, so the fade itself is seen.
            if (atStart) {
                attachButton.setVisibility(visibility);
            }
        }

        public void onAnimationEnd(Animation animation) {
            // Fade out hides the button only at its end, after the fade has played.
            if (!atStart) {
                attachButton.setVisibility(visibility);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
}
