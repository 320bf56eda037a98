package com.quatelin.chat;

import adapters.ContactAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;
import com.quatelin.main.chats.ContactsFragment;

import data.ChatDatabase;
import data.ChatRecord;
import data.ConnectionPrefs;
import data.Data;
import data.IdentityPrefs;

import services.CallOverlayViewService;

import utils.Logger;
import utils.Utils2;
import utils.views.TypefaceSpan;
import utils.views.quickscroll.QuickScroll;
import utils.views.stickylistheaders.StickyListHeadersListView;

/**
 * Contact picker for sharing text. Picking a contact creates a one-to-one chat with them, sends
 * the text and opens that chat.
 */
public class ShareNumberActivity extends android.support.v7.app.AppCompatActivity
{
    public static Activity activity;

    // This will hold a reference to the menu icons.
    private Menu optionsMenu;
    
    private EditText searchField;

    // Whether or not the user is searching for something.
    private boolean searching = false;

    private Bundle extras;

    // Declare the member adapter
    public static ContactAdapter memberAdapter;

    // Declare the stickylist headers listview
    private StickyListHeadersListView membersList;

    private QuickScroll quickScroll;

    // Declare the text that should be shared
    private String sharedText = "";
    
    private String shareTitle = "";

    private void initViews()
    {
    }

    /**
     * Switches between the normal action bar and the search bar. It also shows or hides the
     * keyboard and flips searching.
     */
    protected void toggleSearchBar()
    {
        if (searching)
        {
            // Cancel search, show action bar, hide back and search bars.
            getSupportActionBar().setDisplayShowCustomEnabled(false);

            // Remove the overriding layout from the action bar.
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            // Create a new input method manager object.
            InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);

            // Hide the software keyboard.
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            // Clears the filter when search is closed. A failure is printed and ignored.
            try
            {
                memberAdapter.getFilter().filter("");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Change the helper boolean.
            searching = false;
        }
        else
        {
            // Start search, hide elements, make back and search bars present.
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            // Replace the regular action bar layout with the search bar.
            getSupportActionBar().setCustomView(R.layout.search_bar);

            // Remove the actionbar title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Find the search field by its identifier.
            searchField = (EditText)getSupportActionBar().getCustomView().findViewById(R.id.edtSearch);
            searchField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2,
                        int arg3)
                {
                    try
                    {
                        // Filters the contact list as the user types. Item clicks use
                        // visibleContacts, so a position always refers to the filtered list.
                        memberAdapter.getFilter().filter(cs.toString());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after)
                {
                    // Nothing to do here.
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Nothing to do here.
                }
            });
            searchField.requestFocus();

            // Create a new input method manager object.
            InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);

            // Show the soft keyboard.
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);

            // Change the helper boolean.
            searching = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        // Set the app state
        Data.connectionState = "ShareNumberActivity";

        activity = this;

        // Set current activity reference to this activity.
        Data.currentActivity = this;

        // Initialize the views
        initViews();

        // Get the intent extras
        extras = getIntent().getExtras();

        // sharedText stays "" when there are no extras.
        if (extras != null)
        {
            sharedText = extras.getString("text");
        }

        Typeface face = Typeface.createFromAsset(
        getAssets(),
        "fonts/OpenSans-Regular.ttf");

        SpannableStringBuilder SS = new SpannableStringBuilder(
        getResources().getString(R.string.title_share_number));

        // Both spans cover the whole title: black text, in the OpenSans font loaded from assets.
        SS.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
        SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        SS.setSpan(new TypefaceSpan("", face), 0,
        SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        getSupportActionBar().setTitle(SS);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setElevation(0.0F);

        // Find and Initialize the stickylist headers listview
        membersList = (StickyListHeadersListView)findViewById(R.id.lvMembers);

        /*
         * Add the member list items to the list adapter which will bind it to
         * the list.
         */
        memberAdapter = new ContactAdapter(this);

        // Find and initialize the quickscroll
        quickScroll = (QuickScroll)findViewById(R.id.quickscroll);
        quickScroll.init(
        1,
        membersList,
        memberAdapter,
        0);

        // Assign the member list adapter to the stickylist view.
        membersList.setAdapter(memberAdapter);

        // Add a listener to the member list items
        membersList.setOnItemClickListener(
        new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View itemView,
                final int position, long id)
            {
                DialogInterface.OnClickListener dialogActions =
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        // Only Yes has an action; No just dismisses the dialog.
                        case DialogInterface.BUTTON_POSITIVE:

                            // Store the contact number
                            String SN = memberAdapter.visibleContacts
                                        .get(position).number;

                            // Current time in seconds
                            final String currentDate = (System
                                    .currentTimeMillis() / 1000) + "";

                            // Open the database
                            ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                            // Create a chat record with the data
                            final ChatRecord chatRecord = new ChatRecord(
                            SN + ":" + IdentityPrefs.getIdentity(),
                            memberAdapter.visibleContacts.get(position).name,
                            "",
                            memberAdapter.visibleContacts.get(position).name,
                            IdentityPrefs.getIdentity(),
                            "chat",
                            currentDate,
                            currentDate,
                            "chatMutingTime",
                            "chatMutedTill",
                            "true",
                            "false",
                            "false",
                            "true",
                            memberAdapter.visibleContacts.get(position).imagePath + "");

                            // Add chat to the database.
                            ChatDatabase.getInstance(Data.currentActivity).addChat(chatRecord);

                            // Close the database connection
                            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                            
                            // Refreshes the chats list after the new chat is stored, so it appears
                            // there.
                            ChatsFragment.updateChats2();
                            
                            String messageID = Utils2.generateShortId();

                            // Stays -1 if sending throws, so the text is still displayed, with the
                            // failed status.
                            int messageStatus = -1;

                            try
                            {
                                Logger.logInfo("ShareNumberActivity", "send chat message");

                                // Send the shared text to the selected contact.
                                messageStatus = Data.connectionConfig.sendChatMessage(SN + 
                                "@" + ConnectionPrefs.getConnService(Data.appContext),
                                sharedText,
                                messageID);

                                // A -1 result triggers a reconnect; the message is still shown
                                // with that status.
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

                            // Display the message with its sending status
                            ChatActivity.displayTextMessageFromSender(
                            sharedText,
                            IdentityPrefs.getPhone(),
                            messageStatus + "",
                            messageID,
                            SN + ":" + IdentityPrefs.getIdentity(),
                            currentDate);

                            // Store the chat record in a global variable
                            Data.chat = chatRecord;

                            // Data.currentActivity is set to this screen in onCreate, so the chat
                            // is started and this screen finished through that reference.
                            Activity currentActivity = Data.currentActivity;

                            // Initialize an explicit intent
                            Intent next = new Intent(currentActivity, ChatActivity.class);

                            next.putExtra(
                            "toJid",
                            SN);

                            next.putExtra(
                            "chatJid",
                            SN + ":" + IdentityPrefs.getIdentity());

                            next.putExtra(
                            "chatName",
                            memberAdapter.visibleContacts.get(position).name);

                            next.putExtra(
                                    "type",
                                    "chat");

                            // Start the next activity
                            Data.currentActivity.startActivity(next);
                            Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

                            // Finish the current activity
                            Data.currentActivity.finish();

                            break;
                        }
                    }
                };

                new AlertDialog.Builder(ShareNumberActivity.this)
                        .setMessage(
                        "Share to \"" + memberAdapter.visibleContacts.get(position).name + "\" ?")
                        .setPositiveButton("Yes", dialogActions)
                        .setNegativeButton("No", dialogActions).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_contact, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = false;

        // Handle presses on the action bar items.
        switch (item.getItemId())
        {
        case R.id.action_search:

            // When the search icon is clicked toggle the search bar.
            toggleSearchBar();

            returnValue = true;

            break;
        }

        // Items not handled here go to the default handling.
        if (!returnValue)
        {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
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
        
        try
        {
            // While a call is connecting, the floating call view is added back when this screen
            // resumes. Any failure is printed and the resume goes on.
            if (Data.activeCall)
            {
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView,
                                                             CallOverlayViewService.layoutParams);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
