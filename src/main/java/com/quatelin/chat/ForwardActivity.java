/*
 * Lets the user pick one of their own chats as the target for forwarded or shared content, then
 * sends the content and opens that chat. onResume reloads the chat rows from ChatDatabase into the
 * static chats list and its adapter. A tap on a row opens a Yes/No dialog chosen by the intent
 * extras: "share" mode takes the image, video or text path named by the "type" extra, and any
 * other mode resends the messages held in Data.accounts. Each confirmed path writes shared static
 * state in Data (chat, and notificationUri or videoUri), passes display and upload work to static
 * ChatActivity methods, then starts ChatActivity with the chat's jid, name and type and finishes.
 * The contact button instead passes the same extras on to AddContactActivity.
 */
package com.quatelin.chat;

import adapters.ChatListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quatelin.R;
import com.quatelin.group.AddContactActivity;
import com.quatelin.main.MainActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatRecord;
import data.Data;
import data.GroupMember;
import data.IdentityPrefs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;

/**
 * The list, adapter and chat records are static, so refreshChats can rebuild them without an
 * instance; the dialogs below index chats by the tapped list position.
 */
public class ForwardActivity extends android.support.v7.app.AppCompatActivity
{
    // Activity instance
    public static Activity activityInstance;

    // Declare the widgets
    public static ListView chatListView;

    /**
     * The back button is hidden and disabled in share mode; the contact button leads to
     * AddContactActivity with this screen's extras.
     */
    private ImageView backButton,
                      contactButton;

    // Forward mode and type of the shared content
    private String forwardType = "",
                   shareType = "";

    // Will hold the chats from the database.
    public static List<ChatRecord> chats;

    // Declare the chats list adapter
    public static ChatListAdapter chatAdapter;

    // This bundle will hold the intent extras
    private Bundle extras;

    /**
     * Asks whether to forward the image at uriString to the chat at list position pos. On Yes it
     * loads the bitmap, scales it down, rotates it by its EXIF data and saves it under a fresh
     * short id, which is also the message id. ChatActivity then shows the message with status "3"
     * and it is uploaded when the network is available, or it is shown with status "-1" and not
     * uploaded when offline. The chat is opened whether or not these steps throw.
     */
    private void showImageForwardDialog(final int pos, final String uriString)
    {
        // Define the actions of the dialog buttons.
        DialogInterface.OnClickListener dialogActions =
	            new DialogInterface.OnClickListener()
        {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
            {
	            // Only the positive button does any work; the negative button matches no case, so
	            // the dialog simply closes.
	            switch (which)
                {
	                case DialogInterface.BUTTON_POSITIVE:

                        // Set the image Uri.
                        Data.notificationUri = Uri.parse(uriString);

                        // Anything thrown while reading, scaling, saving or sending is caught
                        // below, so the chat screen still opens afterwards.
                        try
                        {
                            // Reads the full bitmap through the content resolver; if the Uri
                            // cannot be opened this throws, and the rest of the sending is
                            // skipped.
                            Bitmap sharedPhoto = MediaStore.Images.Media.getBitmap(
                                                 getContentResolver(),
                                                 Data.notificationUri);
                            sharedPhoto = Utils2.scaleDownToMax(sharedPhoto);

                            ByteArrayOutputStream copy = new ByteArrayOutputStream(); 
                            sharedPhoto.compress(
                            Bitmap.CompressFormat.JPEG,
                            AppConfig.jpegQuality,
                            copy); 

                            // Rotation still reads the original content Uri, so it has to run
                            // before notificationUri is replaced with the saved file's location
                            // below.
                            sharedPhoto = Utils2.rotateImageByExif(ForwardActivity.this, sharedPhoto, Data.notificationUri);
                            
                            // Timestamp in whole seconds as a string; for example 12345678 ms
                            // becomes "12345".
                            String currentDate = (System.currentTimeMillis() / 1000) + "";
                            
                            // The same short id names the saved file and identifies the message,
                            // so the displayed row and the upload carry one id.
                            String messageID = Utils2.generateShortId();
                            
                            String fileName = messageID;
                            
                            // From here on notificationUri points at the saved copy, and that copy
                            // is what gets displayed and uploaded.
                            Data.notificationUri = Uri.parse(Utils2.saveAndHideBitmap(sharedPhoto, fileName));
                            
                            List<String> membersTemp = new ArrayList<String>();
                            
                            String membersString = "";
                            
                            // A group ("muc") chat needs every member's number as the recipient
                            // list; any other type sends to the chat's jid alone.
                            if (chats.get(pos).type.equals("muc"))
                            {
                                // Open the database
                                ChatDatabase.getInstance(ForwardActivity.this).openDatabase();
                                
                                // Get all the members of the group
                                List<GroupMember> allMembers = 
                                ChatDatabase.getInstance(ForwardActivity.this).getMembers2(chats.get(pos).jid);
                                
                                // Close the database
                                ChatDatabase.getInstance(ForwardActivity.this).closeDatabase();
                                
                                // Each number is followed by a comma; an empty group leaves
                                // membersString empty, and the trim below is then skipped.
                                for (int i = 0; i < allMembers.size(); i++)
                                {
                                    membersString += allMembers.get(i).number + ",";
                                }

                                // For two members "a" and "b" the loop builds "a,b," and this
                                // trims it to "a,b"; one member "a," becomes "a".
                                if ((allMembers.size() > 0) && (membersString.length() > 1) &&
                                    membersString.substring(membersString.length() - 1, membersString.length()).equals(","))
                                {
                                    membersString = membersString.substring(0, (membersString.length() - 1));
                                }
                                
                                Logger.logInfo("ForwardActivity", "recipients: " + membersString);
                            }
                            else
                            {
                                membersString = chats.get(pos).jid;
                            }
                            
                            // Offline: the message is only displayed, with status "-1", and
                            // nothing is uploaded.
                            if (!NetworkUtils.isNetworkAvailable())
                            {
                                ChatActivity.displayImageMessageWithThumb(
                                "",
                                Data.notificationUri + "",
                                IdentityPrefs.getPhone(),
                                null,
                                "-1",
                                messageID,
                                chats.get(pos).jid,
                                1,
                                currentDate + "");
                            }
                            else
                            {
                                // Online: the row is shown with status "3" under the same
                                // messageID that is then passed to the upload.
                                ChatActivity.displayImageMessageWithThumb(
                                "",
                                Data.notificationUri + "",
                                IdentityPrefs.getPhone(),
                                null,
                                "3",
                                messageID,
                                chats.get(pos).jid,
                                1,
                                currentDate + "");

                                // The upload gets the saved file's Uri, the chat jid, the
                                // recipient string built above and the message id.
                                ChatActivity.uploadAndShareImage(Data.notificationUri,
                                                                 chats.get(pos).jid,
                                                                 membersString,
                                                                 messageID);
                            }
                            
                            // The bitmap is released only after it has been saved and displayed;
                            // the upload works from the saved Uri, not from this object.
                            sharedPhoto.recycle();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        // Get the jid from the chat jid
                        String toJid = chats.get(pos).jid;

                        // Store the chat record in a global variable
                        Data.chat = chats.get(pos);

                        // Initiate an explicit intent
                        Intent chatIntent;
                        // Data.chat is set before ChatActivity starts, so that screen has the
                        // record alongside these extras.
                        chatIntent = new Intent(ForwardActivity.this, ChatActivity.class);

                        // Start the next activity with chat id
                        chatIntent.putExtra("toJid", toJid);
                        chatIntent.putExtra("chatJid", chats.get(pos).jid);
                        chatIntent.putExtra("chatName", chats.get(pos).name);
                        chatIntent.putExtra("type", chats.get(pos).type);
                        // The fade animation is set right after startActivity so that it applies
                        // to this transition.
                        startActivity(chatIntent);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

                        // Finish the current activity
                        finish();

	                    break;
	            }
	        }
	    };

        // The question names the target chat, for example a chat named Team gives: Forward to
        // "Team" ?
        new AlertDialog.Builder(this)
            .setMessage("Forward to \"" + chats.get(pos).name + "\" ?")
            .setPositiveButton("Yes", dialogActions)
            .setNegativeButton("No", dialogActions)
            .show();
    }
    
    /**
     * Asks whether to share the video at uriString with the chat at pos. On Yes it makes a mini
     * thumbnail from the video's file path, saves it under "vid_thumb_" plus a fresh short id, and
     * shows the video message in ChatActivity. When online it also uploads the video on a
     * background thread. The chat is then opened.
     */
    private void showVideoForwardDialog(final int pos, final String uriString)
    {
        Logger.logInfo("ForwardActivity", "shareVideoDialog()");
        
        // Define the actions of the dialog buttons.
        DialogInterface.OnClickListener dialogActions =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // As in the image dialog, only BUTTON_POSITIVE is handled and No just closes the
                // dialog.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        
                        // Set the video Uri so we can upload it.
                        Data.videoUri = Uri.parse(uriString);
                        
                        // Make sure the uri is OK
                        if (Data.videoUri != null)
                        {
                            // Create the thumbnail of the video
                            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(Utils2.getRealPathFromUri(Data.videoUri),
                                                                               MediaStore.Images.Thumbnails.MINI_KIND);

                            // This fileID is for the thumbnail
                            String fileID = Utils2.generateShortId();

                            // Save the thumbnail to storage
                            String thumbImagePath = Utils2.saveAndHideBitmap(thumb, "vid_thumb_" + fileID);
                            
                            // The thumbnail id is reused below as the message id for both the
                            // displayed row and the upload.
                            List<String> membersTemp = new ArrayList<String>();
                            
                            // Starts empty and is replaced by the jid alone for a one-to-one chat.
                            String membersString = "";
                            
                            // The group branch depends on the chosen chat's type.
                            if (chats.get(pos).type.equals("muc"))
                            {
                                // Open the database
                                ChatDatabase.getInstance(ForwardActivity.this).openDatabase();
                                
                                // Get all the members of the group
                                List<GroupMember> allMembers = 
                                ChatDatabase.getInstance(ForwardActivity.this).getMembers2(chats.get(pos).jid);
                                
                                // Close the database
                                ChatDatabase.getInstance(ForwardActivity.this).closeDatabase();
                                
                                // Builds one comma-joined string of member numbers; with no
                                // members it stays empty.
                                for (int i = 0; i < allMembers.size(); i++)
                                {
                                    membersString += allMembers.get(i).number + ",";
                                }

                                // A trailing comma is dropped only when at least one member was
                                // added, for example "555," becomes "555".
                                if ((allMembers.size() > 0) && (membersString.length() > 1) &&
                                    membersString.substring(membersString.length() - 1, membersString.length()).equals(","))
                                {
                                    membersString = membersString.substring(0, (membersString.length() - 1));
                                }
                                
                                Logger.logInfo("ForwardActivity", "recipients: " + membersString);
                            }
                            else
                            {
                                membersString = chats.get(pos).jid;
                            }
                            
                            // Create the Uri of the thumbnail
                            final Uri thumbUri = Uri.parse(thumbImagePath);
                            
                            try
                            {
                                // Send time in whole seconds, the same form the other dialogs use.
                                String currentDate = (System.currentTimeMillis() / 1000) + "";
                                
                                // Offline: the video is only displayed, with status "-1", and no
                                // upload thread is started.
                                if (!NetworkUtils.isNetworkAvailable())
                                {
                                    ChatActivity.displayVideoMessage(
                                    "",
                                    Data.videoUri + "",
                                    IdentityPrefs.getPhone(),
                                    thumbUri.getPath(),
                                    null,
                                    "-1",
                                    fileID,
                                    chats.get(pos).jid,
                                    1,
                                    currentDate + "");
                                }
                                else
                                {
                                    // Online: the row is shown with status "3" and fileID, and the
                                    // same fileID goes to the upload.
                                    ChatActivity.displayVideoMessage(
                                    "",
                                    Data.videoUri + "",
                                    IdentityPrefs.getPhone(),
                                    thumbUri.getPath(),
                                    null,
                                    "3",
                                    fileID,
                                    chats.get(pos).jid,
                                    1,
                                    currentDate + "");

                                    // membersString is reassigned above, so it is not effectively
                                    // final and cannot be captured by the anonymous Runnable; this
                                    // final copy can.
                                    final String recipients = membersString;

                                    // The upload runs off the UI thread and the chat opens without
                                    // waiting for it; chats.get(pos) is looked up when the thread
                                    // runs, from the static list that refreshChats can replace.
                                    new Thread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            ChatActivity.uploadShareVideo(Data.videoUri,
                                                                          chats.get(pos).jid,
                                                                          recipients,
                                                                          thumbUri,
                                                                          fileID,
                                                                          chats.get(pos).type);
                                        }
                                    }).start();
                                }
                            }
                            catch (Exception ex)
                            {
                                // Only failures from the display calls and from starting the
                                // thread reach here; errors inside the thread do not.
                                ex.printStackTrace();
                            }
                        }
                        
                        // Get the jid from the chat jid
                        String toJid = chats.get(pos).jid;

                        // Store the chat record in a global variable
                        Data.chat = chats.get(pos);

                        // Initiate an explicit intent
                        Intent chatIntent;
                        chatIntent = new Intent(ForwardActivity.this, ChatActivity.class);

                        // Start the next activity with chat id
                        chatIntent.putExtra("toJid", toJid);
                        chatIntent.putExtra("chatJid", chats.get(pos).jid);
                        chatIntent.putExtra("chatName", chats.get(pos).name);
                        chatIntent.putExtra("type", chats.get(pos).type);
                        startActivity(chatIntent);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                        
                        // Finish the current activity
                        finish();
                        
                        break;
                }
            }
        };
        
        new AlertDialog.Builder(this)
            .setMessage("Forward to \"" + chats.get(pos).name + "\" ?")
            .setPositiveButton("Yes", dialogActions)
            .setNegativeButton("No", dialogActions)
            .show();
    }
    
    /**
     * Asks whether to send the shared text to the chat at pos. On Yes it sends it over
     * Data.connectionConfig, shows it in ChatActivity with the status the send returned, and opens
     * the chat. Only the types "chat" and "muc" send anything; any other type only opens the chat.
     */
    private void showMessageForwardDialog(final int pos, final String message)
    {
        Logger.logInfo("ForwardActivity", "shareMessageDialog() pos: " + pos + " >? " + chats.get(pos).name);

        // Define the actions of the dialog buttons.
        DialogInterface.OnClickListener dialogActions =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // No action is taken for the negative button.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        
                        // Send time in whole seconds, used for the displayed row.
                        String currentDate = (System.currentTimeMillis() / 1000) + "";
                        
                        // This will serve as message id
                        String messageID = Utils2.generateShortId();

                        // Make sure this is a chat
                        if (chats.get(pos).type.equals("chat"))
                        {
                            // Starts at -1, so a send that throws leaves the displayed status at
                            // -1, the same value a failed send returns.
                            int messageStatus = -1;

                            try
                            {
                                Logger.logInfo("ForwardActivity", "send chat message");

                                // One-to-one messages are addressed by the phone part of
                                // the chat jid; group messages below use the chatJid unchanged.
                                messageStatus = Data.connectionConfig.sendChatMessage(
                                                Utils2.getPhonePart(chats.get(pos).jid),
                                                message, messageID);

                                // A -1 result triggers a reconnect; the message is still shown,
                                // with status "-1".
                                if (messageStatus == -1)
                                {
                                    // If the message sending failed, reconnect
                                    Data.connectionConfig.reconnect();
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            // Finally display the message
                            ChatActivity.displayTextMessageFromSender(
                            message,
                            IdentityPrefs.getPhone(),
                            messageStatus + "",
                            messageID,
                            chats.get(pos).jid,
                            currentDate);
                        }
                        else if (chats.get(pos).type.equals("muc"))
                        {
                            // Same default as the one-to-one branch: the row shows -1 if the group
                            // send throws.
                            int messageStatus = -1;

                            try
                            {
                                Logger.logInfo("ForwardActivity", "send muc message");

                                messageStatus = Data.connectionConfig.sendGroupMessage2(
                                                chats.get(pos).jid,
                                                message, messageID);
                                
                                // A failed group send also reconnects and is still displayed with
                                // its status.
                                if (messageStatus == -1)
                                {
                                    // If the message sending failed, reconnect
                                    Data.connectionConfig.reconnect();
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            // Finally display the message
                            ChatActivity.displayTextMessageFromSender(
                            message,
                            IdentityPrefs.getPhone(),
                            messageStatus + "",
                            messageID,
                            chats.get(pos).jid,
                            currentDate);
                        }

                        // Get the jid from the chat jid
                        String toJid = chats.get(pos).jid;

                        // Store the chat record in a global variable
                        Data.chat = chats.get(pos);

                        // Initiate an explicit intent
                        Intent chatIntent;
                        chatIntent = new Intent(ForwardActivity.this, ChatActivity.class);

                        // Start the next activity with chat id
                        chatIntent.putExtra("toJid", toJid);
                        chatIntent.putExtra("chatJid", chats.get(pos).jid);
                        chatIntent.putExtra("chatName", chats.get(pos).name);
                        chatIntent.putExtra("type", chats.get(pos).type);
                        startActivity(chatIntent);
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

                        // Finish the current activity
                        finish();
                        
                        break;
                }
            }
        };
        
        new AlertDialog.Builder(this)
            .setMessage("Forward to \"" + chats.get(pos).name + "\" ?")
            .setPositiveButton("Yes", dialogActions)
            .setNegativeButton("No", dialogActions)
            .show();
    }

    /**
     * Asks whether to forward the messages held in Data.accounts to the chat at pos. On Yes each
     * one is retargeted to this chat and stamped with a new sender, time, id and status "0", then
     * saved to the database; ForwardMessagesTask is then started in the background and the chat is
     * opened without waiting for it.
     */
    private void showForwardDialog(final int pos)
    {
        // Define the actions of the dialog buttons.
        DialogInterface.OnClickListener dialogActions =
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                // The database stays open for the whole loop, so all copies are added within one
                // open/close pair.
                case DialogInterface.BUTTON_POSITIVE:

                    // Open the database
                    ChatDatabase.getInstance(ForwardActivity.this).openDatabase();

                    // Loop through messages
                    for (int i = 0; i < Data.accounts.size(); i++)
                    {
                        // Offset each message's timestamp by one second
                        String currentDate = ((System.currentTimeMillis() + (i * 1000)) / 1000) + "";

                        // Set the recipient id and update the timestamp
                        Data.accounts.get(i).chatJid = chats.get(pos).jid;
                        // With i seconds added, messages forwarded at 100000 ms get times "100",
                        // "101" and "102", one second apart in list order.
                        Data.accounts.get(i).time = currentDate;
                        // Each forwarded copy is recorded as sent by this user, whoever sent the
                        // original.
                        Data.accounts.get(i).senderJid = IdentityPrefs.getPhone();
                        // Each copy gets its own new id rather than the original's.
                        Data.accounts.get(i).messageId = Utils2.generateShortId();
                        // Every copy is saved with status "0" before the task runs.
                        Data.accounts.get(i).status = "0";

                        // Save the message to DB
                        ChatDatabase.getInstance(ForwardActivity.this).addMessage(Data.accounts.get(i));
                    }

                    // Close the database
                    ChatDatabase.getInstance(ForwardActivity.this).closeDatabase();

                    // The task gets the phone part of the jid and the chat type; the copies are
                    // already saved, so if starting it throws they stay in the database.
                    try
                    {
                        // Resend the message(s)
                        new ForwardMessagesTask().execute(
                        Utils2.getPhonePart(chats.get(pos).jid),
                        chats.get(pos).type);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    // Get the jid from the chat jid
                    String toJid = chats.get(pos).jid;

                    // Store the chat record in a global variable
                    Data.chat = chats.get(pos);

                    // Initiate an explicit intent
                    Intent chatIntent;
                    chatIntent = new Intent(ForwardActivity.this, ChatActivity.class);

                    // Start the next activity with chat id
                    chatIntent.putExtra("toJid", toJid);
                    chatIntent.putExtra("type", chats.get(pos).type);
                    chatIntent.putExtra("chatJid", chats.get(pos).jid);
                    chatIntent.putExtra("chatName", chats.get(pos).name);
                    startActivity(chatIntent);
                    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

                    // Finish the current activity
                    finish();

                    break;
                }
            }
        };

        new AlertDialog.Builder(this)
            .setMessage("Forward to \"" + chats.get(pos).name + "\" ?")
            .setPositiveButton("Yes", dialogActions)
            .setNegativeButton("No", dialogActions)
            .show();
    }
    
    /**
     * Reloads this user's chats from the database into the static chats list and rebinds the list
     * view. It is static and uses Data.currentActivity as its context, so onCreate must have set
     * that and bound chatListView before it runs.
     */
    public static void refreshChats()
    {
        ChatDatabase.getInstance(Data.currentActivity).openDatabase();

        // Replaces the list the dialogs index by position, so a tapped position matches the rows
        // the adapter was built from.
        chats = ChatDatabase.getInstance(Data.currentActivity).getOwnChats();

        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

        // With no chats, the list adapter is cleared so no stale rows remain.
        if (chats.size() != 0)
        {
            // Assign the chat records to the chat list adapter
            chatAdapter = new ChatListAdapter(Data.currentActivity, R.layout.fragment_chats, chats);

            // Assign the list adapter to the list view.
            chatListView.setAdapter(chatAdapter);
        }
        else
        {
            chatListView.setAdapter(null);
        }
    }
    
    /**
     * Looks up the three widgets in activity_forward; it must run after setContentView, or
     * findViewById returns null.
     */
    private void bindViews()
    {
        // Find the UI widgets by their identifier
        chatListView = (ListView)findViewById(R.id.lvChats);

        backButton = (ImageView)findViewById(R.id.ivBack);

        contactButton = (ImageView)findViewById(R.id.ivContact);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is set before bindViews so that the widget lookups succeed.
        setContentView(R.layout.activity_forward);
        
        // Set the app state
        Data.connectionState = "ForwardActivity";
        
        // Data.currentActivity, set next, is the context refreshChats opens the database with.
        activityInstance = this;

        // Set current activity reference to this activity.
        Data.currentActivity = this;
        
        // Find the widgets by their identifier
        bindViews();
        
        // Get the intent extras
        extras = getIntent().getExtras();
        
        // Without extras both strings stay "", so taps go to showForwardDialog and the back button
        // stays visible.
        if (extras != null)
        {
            forwardType = extras.getString("forwardType");
            
            shareType = extras.getString("type");
        }
        
        // In share mode the back button is hidden and disabled; its handler would only finish the
        // screen without opening ChatActivity.
        if (forwardType.equals("share"))
        {
            // Hide the back button
            backButton.setVisibility(View.INVISIBLE);
            backButton.setEnabled(false);
        }

        // Add a listener to the chat list items
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View itemView, int position, long id)
            {
                // The position indexes the static chats list, so it relies on the adapter showing
                // that same list.
                if (forwardType.equals("share"))
                {
                    // A share type other than image, video or text does nothing on tap.
                    if (shareType.equals("image"))
                    {
                        // Show a dialog to forward the image
                        showImageForwardDialog(position, extras.getString("uri"));
                    }
                    else if (shareType.equals("video"))
                    {
                        // Show a dialog to share the video
                        showVideoForwardDialog(position, extras.getString("uri"));
                    }
                    else if (shareType.equals("text"))
                    {
                        // Show a dialog to share the message
                        showMessageForwardDialog(position, extras.getString("text"));
                    }
                }
                else
                {
                    // Any mode other than "share" forwards the messages held in Data.accounts.
                    showForwardDialog(position);
                }
            }
        });

        // The contact button opens AddContactActivity with the same content, then finishes this
        // screen.
        contactButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Initiate an explicit intent
                Intent chatIntent = new Intent(ForwardActivity.this, AddContactActivity.class);

                // Without extras only the "activity" marker is passed on.
                if (extras != null)
                {
                    // Pass the extras to the add contact activity
                    chatIntent.putExtras(extras);
                }
                // Set after putExtras, so this value replaces any "activity" key that came in with
                // the extras.
                chatIntent.putExtra("activity", "Forward");
                
                // Start the next activity with explicit intent
                startActivity(chatIntent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                
                // Finish the current activity
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Outside share mode back returns to ChatActivity; in share mode it only finishes.
                if (!forwardType.equals("share"))
                {
                    // Initiate an explicit intent
                    Intent chatIntent = new Intent(ForwardActivity.this, ChatActivity.class);

                    // Start the next activity with explicit intent
                    startActivity(chatIntent);
                    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
                
                // Finish the current activity
                finish();
            }
        });

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Set the boolean helper to false
        MainActivity.appVisible = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set the boolean helper to true
        MainActivity.appVisible = true;
        
        // Reloads on every resume, so the rows match the database each time the screen comes back
        // to the front.
        refreshChats();
    }

}
