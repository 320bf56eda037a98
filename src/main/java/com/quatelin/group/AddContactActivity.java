/*
 * Shows the contact list in a sticky-header list with quick scroll, and acts on a tapped contact
 * according to the "activity" extra the screen was started with: the contact is added to a group,
 * or content is forwarded or shared to them. Each forwarding path first asks for confirmation in a
 * dialog. It then sends or queues the content, makes sure a one-to-one chat row exists in
 * ChatDatabase, refreshes the chats list, and opens ChatActivity for that contact before
 * finishing. Much of the state is shared through static fields, notably Data.chat, Data.accounts
 * and the static contactsAdapter, which the dialogs read by row position. A search toggle in the
 * action bar filters the adapter as the user types.
 */
package com.quatelin.group;

import adapters.ContactAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.quatelin.R;
import com.quatelin.chat.ChatActivity;
import com.quatelin.chat.ForwardMessagesTask;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.ContactsFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.ConnectionPrefs;
import data.ChatRecord;
import data.Data;
import data.GroupMember;

import java.io.ByteArrayOutputStream;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;
import utils.views.TypefaceSpan;
import utils.views.quickscroll.QuickScroll;
import utils.views.stickylistheaders.StickyListHeadersListView;

/**
 * Chat ids built here are the contact number, a colon, then Data.connectionManager.getIdentity().
 * Each dialog rebuilds that key from the tapped row.
 */
public class AddContactActivity extends AppCompatActivity {
    private StickyListHeadersListView membersList;

    /**
     * Static so that the dialog listeners and other screens can reach it. Each onCreate replaces
     * it with a new adapter, and click positions index into its visibleContacts, which holds the
     * currently filtered rows.
     */
    public static ContactAdapter contactsAdapter;

    private Menu menu;
    /**
     * True while the action bar shows the search field instead of the title. toggleSearch flips
     * it.
     */
    private boolean searchVisible = false;

    /**
     * Set to this instance in onCreate, together with Data.currentActivity.
     */
    public static Activity currentActivity;

    private QuickScroll quickScroll;

    private EditText searchEdit;

    /**
     * The intent extras are kept after onCreate so that the click handler can read "uri" or "text"
     * when a share target is tapped. This is null when the screen starts without extras.
     */
    private Bundle extras;
    /**
     * forwardType and shareType stay empty unless the intent carries both the "forwardType" and
     * "type" keys. A forwardType of "share" picks a share dialog by shareType; any other value
     * forwards messages.
     */
    private String forwardType = "";
    private String shareType = "";

    /**
     * Holds the value of the "activity" extra. "GroupEdit", "GroupInfo" and "Forward" each select
     * a click behaviour; with no extras it stays empty, so taps do nothing.
     */
    private String sourceActivity = "";


    /**
     * Asks for confirmation. On Yes it loads the image at uri, scales it down, corrects its
     * rotation, saves it under a new short id and shows it in the contact's chat, uploading it
     * when the network is up. member is a row index into contactsAdapter.visibleContacts.
     */
    private void showForwardImageDialog(final int member, final String uri) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Data.notificationUri first holds the source uri. After saving, it is
                        // replaced with the saved copy, and that copy is what gets displayed and
                        // uploaded.
                        Data.notificationUri = Uri.parse(uri);
                        Bitmap bitmap;
                        Bitmap bitmap2;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Data.notificationUri);

                            bitmap = Utils2.scaleDownToMax(bitmap);

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, bytes);
                            // rotateImageByExif is given the source uri, so orientation comes from
                            // the original file while the pixels come from the scaled copy.
                            bitmap2 = Utils2.rotateImageByExif(AddContactActivity.this, bitmap, Data.notificationUri);

                            // The message timestamp is whole seconds since the epoch, as a string:
                            // 5400 ms gives "5".
                            String timestamp = "" + System.currentTimeMillis() / 1000;

                            String id = Utils2.generateShortId();
                            Data.notificationUri = Uri.parse(Utils2.saveAndHideBitmap(bitmap2, "" + id));
                            // Offline, the image is only shown locally, with status "-1". Online,
                            // it is shown with status "3" and also passed to uploadAndShareImage
                            // with the same id, so the display and the upload refer to one
                            // message.
                            if(!NetworkUtils.isNetworkAvailable()) {
                                ChatActivity.displayImageMessageWithThumb("", "" + Data.notificationUri, Data.connectionManager.getPhone(), null, "-1", "" + id, contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), 1, "" + timestamp);
                            } else {
                                ChatActivity.displayImageMessageWithThumb("", "" + Data.notificationUri, Data.connectionManager.getPhone(), null, "3", "" + id, contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), 1, "" + timestamp);
                                ChatActivity.uploadAndShareImage(Data.notificationUri, contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), contactsAdapter.visibleContacts.get(member).number, "" + id);

                            }
                            bitmap2.recycle();


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Adding 1000 ms before dividing puts the chat record one second after the
                        // message: at 5400 ms the message gets 5 and the chat gets 6.
                        String timestamp = "" + (System.currentTimeMillis() + 1000) / 1000;

                        // Data.chat is shared statically, so whatever chat it held before is
                        // replaced by this contact's one-to-one chat. The last name and image come
                        // from the tapped row.
                        Data.chat = new ChatRecord(contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), contactsAdapter.visibleContacts.get(member).name, "", contactsAdapter.visibleContacts.get(member).name, Data.connectionManager.getIdentity(), "chat", timestamp, timestamp, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", "" + contactsAdapter.visibleContacts.get(member).imagePath);
                        // The database is opened before the existence check and closed after the
                        // insert, so both calls fall inside one open/close pair.
                        ChatDatabase.getInstance(AddContactActivity.this).openDatabase();
                        // A chat record is only inserted when none exists for this chat, so a
                        // repeated forward to the same contact never adds a second row.
                        // Data.chat is replaced either way.
                        if (!ChatDatabase.getInstance(AddContactActivity.this).chatExists(contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity())) {
                            ChatDatabase.getInstance(Data.currentActivity).addChat(Data.chat);
                        }
                        ChatDatabase.getInstance(AddContactActivity.this).closeDatabase();
                        // Refreshes the chats list so the new or existing chat shows there.
                        ChatsFragment.updateChats2();

                        // ChatActivity receives the contact number as toJid and the composite id
                        // as chatJid. This screen then finishes with a fade transition.
                        Intent i = new Intent(AddContactActivity.this, ChatActivity.class);
                        i.putExtra("toJid", contactsAdapter.visibleContacts.get(member).number);
                        i.putExtra("chatJid", contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity());
                        i.putExtra("chatName", contactsAdapter.visibleContacts.get(member).name);
                        i.putExtra("type", "chat");
                        startActivity(i);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                        finish();
                        break;

                    // No leaves everything unchanged and keeps this screen open.
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };



        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prompt names the tapped contact. Both buttons share one listener, which branches on
        // which.
        builder.setMessage("Forward to \"" + contactsAdapter.visibleContacts.get(member).name + "\" ?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Forwards the messages held in Data.accounts to the contact at row member. Each message is
     * readdressed, given a new id and stored, and then ForwardMessagesTask is started for the
     * phone part of jid. Afterwards the ChatActivity held statically is closed, and a new one
     * opens on the target chat.
     */
    private void showForwardTextToJidDialog(final String jid, final int member) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:


                        ChatDatabase.getInstance(AddContactActivity.this).openDatabase();
                        // Records are rewritten in place, so afterwards Data.accounts holds the
                        // forwarded copies. An empty list stores nothing but still goes on to open
                        // the chat.
                        for(int i = 0; i < Data.accounts.size(); i++) {
                            // Each record is offset by its index in seconds, which keeps them in
                            // order: at 5400 ms the first gets 5, the second 6 and the third 7.
                            String timestamp = "" + (System.currentTimeMillis() + (i * 1000)) / 1000;
                            Data.accounts.get(i).chatJid = (contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity());
                            Data.accounts.get(i).time = timestamp;
                            Data.accounts.get(i).senderJid = Data.connectionManager.getPhone();
                            Data.accounts.get(i).messageId = Utils2.generateShortId();
                            // Each copy is stored with status "0" and the user's own phone as
                            // sender.
                            Data.accounts.get(i).status = "0";
                            ChatDatabase.getInstance(AddContactActivity.this).addMessage(Data.accounts.get(i));
                        }

                        ChatDatabase.getInstance(AddContactActivity.this).closeDatabase();
                        try {
                            // Starts only after all copies are stored and the database is closed.
                            // An exception while starting it is logged, and the flow continues.
                            new ForwardMessagesTask().execute(Utils2.getPhonePart(jid), "chat");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Closes the activity held in ChatActivity.currentActivity. If there
                            // is none, the exception is caught so that the new chat still opens.
                            ChatActivity.currentActivity.finish();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        // ts is the current second plus one, as in the other dialogs. With several
                        // forwarded messages it can equal one of the message times.
                        String ts = "" + (System.currentTimeMillis() + 1000) / 1000;
                        Data.chat = new ChatRecord(contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), contactsAdapter.visibleContacts.get(member).name, "", contactsAdapter.visibleContacts.get(member).name, Data.connectionManager.getIdentity(), "chat", ts, ts, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", "" + contactsAdapter.visibleContacts.get(member).imagePath);
                        ChatDatabase.getInstance(AddContactActivity.this).openDatabase();
                        if (!ChatDatabase.getInstance(AddContactActivity.this).chatExists(contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity())) {
                            ChatDatabase.getInstance(Data.currentActivity).addChat(Data.chat);
                        }

                        ChatDatabase.getInstance(AddContactActivity.this).closeDatabase();
                        ChatsFragment.updateChats2();



                        Intent i = new Intent(AddContactActivity.this, ChatActivity.class);
                        // Here toJid is the jid passed from the click handler, which is the same
                        // contact number the other dialogs read from the row.
                        i.putExtra("toJid", jid);
                        i.putExtra("type", "chat");
                        i.putExtra("chatJid", contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity());
                        i.putExtra("chatName", contactsAdapter.visibleContacts.get(member).name);
                        startActivity(i);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Forward to \"" + contactsAdapter.visibleContacts.get(member).name + "\" ?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Video share: on Yes it builds a mini thumbnail from the file, saves it under "vid_thumb_"
     * plus a new message id, shows the video in the contact's chat and uploads it when online. It
     * then makes sure the chat row exists and opens that chat.
     */
    private void shareVideoDialog(final int member, final String uri) {
        Logger.logInfo("AddContactActivity", "shareVideoDialog()");
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Data.videoUri = Uri.parse(uri);

                        if (Data.videoUri != null) {
                            // The thumbnail is made from the file system path resolved from the
                            // uri, at MINI_KIND size.
                            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(Utils2.getRealPathFromUri(Data.videoUri), MediaStore.Video.Thumbnails.MINI_KIND);

                            String messageId = Utils2.generateShortId();
                            // The saved thumbnail path is parsed into thumbUri. Its getPath() is
                            // what displayVideoMessage receives.
                            String path = Utils2.saveAndHideBitmap(thumbnail, "vid_thumb_" + messageId);

                            Uri thumbUri = Uri.parse(path);
                            try {
                                String timestamp = "" + System.currentTimeMillis() / 1000;

                                // Same status choice as for images: offline it is display only
                                // with "-1"; online it is shown with "3" and uploadShareVideo is
                                // called with the same messageId and thumbnail.
                                if (!NetworkUtils.isNetworkAvailable()) {
                                    ChatActivity.displayVideoMessage("", "" + Data.videoUri, Data.connectionManager.getPhone(), thumbUri.getPath(), null, "-1", messageId, contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), 1, timestamp);


                                } else {
                                    ChatActivity.displayVideoMessage("", "" + Data.videoUri, Data.connectionManager.getPhone(), thumbUri.getPath(), null, "3", messageId, contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), 1, timestamp);
                                    ChatActivity.uploadShareVideo(Data.videoUri, contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), contactsAdapter.visibleContacts.get(member).number, thumbUri, messageId, "chat");
                                }

                            } catch(Exception e) {
                                // Errors while displaying or uploading are logged, and the chat
                                // row and navigation below still proceed.
                                e.printStackTrace();
                            }
                        }



                        String timestamp = "" + (System.currentTimeMillis() + 1000) / 1000;

                        Data.chat = new ChatRecord(contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), contactsAdapter.visibleContacts.get(member).name, "", contactsAdapter.visibleContacts.get(member).name, Data.connectionManager.getIdentity(), "chat", timestamp, timestamp, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", "" + contactsAdapter.visibleContacts.get(member).imagePath);
                        ChatDatabase.getInstance(AddContactActivity.this).openDatabase();
                        if (!ChatDatabase.getInstance(AddContactActivity.this).chatExists(contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity())) {
                            ChatDatabase.getInstance(Data.currentActivity).addChat(Data.chat);
                        }
                        ChatDatabase.getInstance(AddContactActivity.this).closeDatabase();
                        ChatsFragment.updateChats2();

                        Intent i = new Intent(AddContactActivity.this, ChatActivity.class);
                        i.putExtra("toJid", contactsAdapter.visibleContacts.get(member).number);
                        i.putExtra("chatJid", contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity());
                        i.putExtra("chatName", contactsAdapter.visibleContacts.get(member).name);
                        i.putExtra("type", "chat");
                        startActivity(i);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };



        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Forward to \"" + contactsAdapter.visibleContacts.get(member).name + "\" ?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Text share sends content at once as a chat message, shows it in the contact's chat, makes
     * sure the chat row exists and opens it. Unlike the other dialogs, the message and the chat
     * record share one timestamp.
     */
    private void shareTextDialog(final int member, final String content) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        String timestamp = "" + System.currentTimeMillis() / 1000;

                        String id = Utils2.generateShortId();
                        // stanzaId stays -1 if sending throws. The value is displayed as a string
                        // either way, so a failed send shows "-1".
                        int stanzaId = -1;
                        try {
                            Logger.logInfo("AddContactActivity", "send chat message");
                            // The recipient address is the contact jid plus the configured chat domain.
                            // The generated id is passed along with the text.
                            stanzaId = Data.connectionConfig.sendChatMessage(contactsAdapter.visibleContacts.get(member).number + "@" + ConnectionPrefs.getConnService(Data.appContext), content, id);
                            // A -1 result triggers a reconnect, but the message is not sent again
                            // here.
                            if (stanzaId == -1) {
                                Data.connectionConfig.reconnect();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Shown even when sending failed, using the generated id as the message
                        // id.
                        ChatActivity.displayTextMessageFromSender(content, Data.connectionManager.getPhone(), "" + stanzaId, id, contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), timestamp);

                        Data.chat = new ChatRecord(contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity(), contactsAdapter.visibleContacts.get(member).name, "", contactsAdapter.visibleContacts.get(member).name, Data.connectionManager.getIdentity(), "chat", timestamp, timestamp, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", "" + contactsAdapter.visibleContacts.get(member).imagePath);
                        ChatDatabase.getInstance(AddContactActivity.this).openDatabase();
                        if (!ChatDatabase.getInstance(AddContactActivity.this).chatExists(contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity())) {
                            ChatDatabase.getInstance(Data.currentActivity).addChat(Data.chat);
                        }

                        ChatDatabase.getInstance(AddContactActivity.this).closeDatabase();
                        ChatsFragment.updateChats2();

                        Intent i = new Intent(AddContactActivity.this, ChatActivity.class);
                        i.putExtra("toJid", contactsAdapter.visibleContacts.get(member).number);
                        i.putExtra("chatJid", contactsAdapter.visibleContacts.get(member).number + ":" + Data.connectionManager.getIdentity());
                        i.putExtra("chatName", contactsAdapter.visibleContacts.get(member).name);
                        i.putExtra("type", "chat");
                        startActivity(i);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Forward to \"" + contactsAdapter.visibleContacts.get(member).name + "\" ?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    private void onReady() { }

    /**
     * Switches the action bar between its title and a search field. Closing hides the keyboard and
     * filters with an empty string, which brings all contacts back. Opening inflates search_bar as
     * a new custom view, so searchEdit and its listener are created again each time.
     */
    protected void toggleSearch() {
        if (searchVisible) {
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

            try {
                // Filter errors are logged, and the toggle still completes and resets
                // searchVisible.
                contactsAdapter.getFilter().filter("");
            } catch (Exception e) {
                e.printStackTrace();
            }

            searchVisible = false;
        } else {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.search_bar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            searchEdit = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.edtSearch);
            searchEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int start, int before,
                                          int count) {
                    try {
                        // Each keystroke filters by the whole current text, so visibleContacts,
                        // and the positions that clicks use, follow the typed query.
                        contactsAdapter.getFilter().filter(cs.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Focus is requested before asking for the keyboard so that it targets the new field.
            // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
            searchEdit.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEdit, 1);

            searchVisible = true;
        }
    }

    /**
     * Sets up the screen. It records this instance as the current activity, reads the intent
     * extras, styles the title, binds a new ContactAdapter and routes taps by sourceActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        Data.connectionState = "AddContactActivity";

        currentActivity = this;
        Data.currentActivity = this;

        onReady();

        extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("forwardType")) {
                if(extras.containsKey("type")) {
                    forwardType = extras.getString("forwardType");
                    shareType = extras.getString("type");
                }

            }


            sourceActivity = extras.getString("activity");
        }

        // The title comes from the source: "Forward" shows the forward title, and anything else
        // shows the add-contact title. Both spans cover the whole text, and
        // SPAN_EXCLUSIVE_INCLUSIVE extends them to text added at the end.
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        SpannableStringBuilder SS = new SpannableStringBuilder(getResources().getString(R.string.title_add_contact));
        if (sourceActivity.equals("Forward")) {
            SS = new SpannableStringBuilder(getResources().getString(R.string.forward_title));
        }

        SS.setSpan(new ForegroundColorSpan(Color.BLACK), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        SS.setSpan(new TypefaceSpan("", mTypeface), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(SS);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setElevation(0f);


        membersList = (StickyListHeadersListView) findViewById(R.id.lvMembers);
        quickScroll = (QuickScroll) findViewById(R.id.quickscroll);




        contactsAdapter = new ContactAdapter(AddContactActivity.this);
        membersList.setAdapter(contactsAdapter);
        // The quick scroller is given the same list and the adapter just set on it.
        quickScroll.init(1, membersList, contactsAdapter, 0);
        // position is an index into visibleContacts, the filtered rows, and each branch reads the
        // contact from there.
        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // GroupEdit stores the member in the database for the group held in Data.chat. It
                // then sends the invite and the add-user message, finishes, and refreshes the
                // member list of GroupInfoActivity.
                if(sourceActivity.equals("GroupEdit")) {
                        String jid = contactsAdapter.visibleContacts.get(position).number;
                        ChatDatabase.getInstance(AddContactActivity.this).openDatabase();

                        // The member row links the group jid from Data.chat to the contact number,
                        // with fixed flag strings and the contact's name and image.
                        GroupMember groupMember = new GroupMember(Data.chat.jid, contactsAdapter.visibleContacts.get(position).number, "none","true","false", "true", "memberColor", contactsAdapter.visibleContacts.get(position).name, contactsAdapter.visibleContacts.get(position).imagePath);
                        ChatDatabase.getInstance(AddContactActivity.this).addMember(groupMember);
                        ChatDatabase.getInstance(AddContactActivity.this).closeDatabase();

                        boolean contactMessage = true;


                        // The invite carries the group jid, the new member's jid and the group
                        // name taken from Data.chat, so chat must hold the group
                        // being edited.
                        Data.connectionConfig.groupInvite2(Data.chat.jid, jid, contactMessage,Data.chat.name
                        );


                        // A failure to send the add-user message is logged. By then the member is
                        // already stored and invited.
                        try{
                        Data.connectionConfig.sendAddUserMessage2(Data.chat.jid, jid);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        finish();

                        // finish() only schedules the close, so this refresh still runs.
                        GroupInfoActivity.updateMemberList2();


                } else if(sourceActivity.equals("GroupInfo")) {
                        // GroupInfo only adds the member to the in-memory
                        // GroupInfoActivity.members list and sets skipMemberReload. Nothing is
                        // written to the database or sent here.
                        String jid = contactsAdapter.visibleContacts.get(position).number;

                        GroupMember groupMember = new GroupMember(Data.chat.jid, jid, "none","true","false", "true", "memberColor", contactsAdapter.visibleContacts.get(position).name, contactsAdapter.visibleContacts.get(position).imagePath);
                        GroupInfoActivity.members.add(groupMember);
                        GroupInfoActivity.skipMemberReload = true;
                        finish();

                } else if(sourceActivity.equals("Forward")) {
                    // Share intents pick a dialog by shareType, and an unknown type does nothing.
                    // Any other forwardType, including an empty one, forwards the stored messages
                    // to the contact number.
                    String to = contactsAdapter.visibleContacts.get(position).number;
                    if(forwardType.equals("share")) {
                        if(shareType.equals("image")) {
                            showForwardImageDialog(position, extras.getString("uri"));
                        } else if(shareType.equals("video")) {
                            shareVideoDialog(position, extras.getString("uri"));
                        } else if(shareType.equals("text")) {
                            shareTextDialog(position, extras.getString("text"));
                        }
                    } else {
                        showForwardTextToJidDialog(to, position);
                    }

                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in a field, and returning true makes it show.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_contact, menu);




        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        // The search item toggles the search bar. Other items fall through to the default
        // handling.
        if (id == R.id.action_search) {
            toggleSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // MainActivity.appVisible is cleared on pause and set again on resume, so it follows
        // whether this screen is in front.
        MainActivity.appVisible = false;

    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity.appVisible = true;

        // Any failure while re-adding the call overlay, including null static overlay fields, is
        // logged, so resuming is never interrupted.
        try {
            if (Data.activeCall) {

                // The overlay is only added back while Data.activeCall. Adding a view that is
                // already attached throws, and that error is caught.
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);

            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
