/*
 * Shows the user's chats as a list, with an empty-state picture and text when there are none, and
 * routes taps into the chat screen and long taps into a menu of home-screen shortcuts, clearing
 * and deleting. Views and the adapter live in static fields, so the static updateChats2 can reload
 * the list from ChatDatabase on a background thread and then fill those views on the UI thread.
 * The chat list itself is shared through MainActivity.chatList, which onCreateView reuses when it
 * is already loaded and otherwise fills through updateChats2. Database work is always bracketed by
 * openDatabase and closeDatabase on the ChatDatabase singleton obtained through
 * Data.currentActivity.
 */
package com.quatelin.main.chats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.chat.ChatActivity;
import com.quatelin.group.CreateGroupActivity;
import com.quatelin.main.MainActivity;

import adapters.ChatListAdapter;

import com.rockerhieu.emojicon.EmojiconHandler;

import data.ChatDatabase;
import data.Data;
import data.GroupMember;

import dialogs.CustomYesNoDialog;

import java.io.File;
import java.util.List;

import utils.Logger;
import utils.Utils2;

/**
 * A fragment whose views are published through static fields, so code without a fragment instance
 * can refresh them; each onCreateView replaces them with the views of the newly inflated layout.
 */
public class ChatsFragment extends Fragment {

    /**
     * Set by initViews; until onCreateView has run they are null, and updateChats2 and the
     * empty-state code rely on them being set.
     */
    public static ImageView emptyStateImage;
    public static TextView emptyStateText;
    public static ListView chatList;
    /**
     * Rebuilt on every load from MainActivity.chatList; the click handlers read rows through its
     * visibleChats list by position, so positions must match what the list view shows.
     */
    public static ChatListAdapter adapter;
    /**
     * Reset to true on each onCreateView and cleared by updateChats2 after the first load that
     * finds at least one chat.
     */
    public static boolean isFirstLoad = true;

    /**
     * Static so it can be called without a fragment instance: reads the chats on a new thread,
     * stores them in MainActivity.chatList, then posts the adapter and empty-state update to the
     * UI thread, because views may only be touched there.
     */
    public static void updateChats2() {
        Logger.logInfo("ChatsFragment", "updateChats()");
        final Thread updateChats = new Thread(new Runnable() {
            public void run() {

                try {
                    // The list is read between openDatabase and closeDatabase; if getOwnChats
                    // throws, the outer catch prints the error and no UI update is posted, leaving
                    // the previous list on screen.
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    MainActivity.chatList = ChatDatabase.getInstance(Data.currentActivity).getOwnChats();
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                    // A failure while refreshing identities is printed and ignored so it does not
                    // stop the list from being shown.
                    try {
                        MainActivity.refreshIdentities2();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The adapter is built here rather than on the worker thread, so the list view
                    // and its adapter are only changed on the UI thread.
                    Data.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter = new ChatListAdapter(Data.currentActivity, R.layout.fragment_chats, MainActivity.chatList);
                                // The list view may not exist yet if no view has been created, in
                                // which case the adapter is kept but not attached.
                                if (chatList != null) chatList.setAdapter(adapter);

                                // An empty result shows the empty-state picture and text; any chat
                                // hides both, so exactly one of the two states is visible after
                                // each load.
                                if (MainActivity.chatList.size() == 0) {

                                    emptyStateImage.setVisibility(View.VISIBLE);
                                    emptyStateText.setVisibility(View.VISIBLE);
                                } else {
                                    emptyStateImage.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.GONE);
                                    if (isFirstLoad) {
                                        isFirstLoad = false;
                                    }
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
        });
        updateChats.start();
    }

    /**
     * Starts the create-group screen in chat mode by passing CreateType set to "CreateChat", which
     * is how that screen is told to make a chat rather than a group.
     */
    private void openCreateChat() {
        Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
        intent.putExtra("CreateType", "CreateChat");
        getActivity().startActivity(intent);
        // Called right after startActivity so the fade animations replace the default transition
        // for this launch.
        getActivity().overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Looks up the list, the empty-state picture and its text in the inflated layout and stores
     * them in the static fields.
     */
    private void initViews(View view) {
        chatList = (ListView) view.findViewById(R.id.lvChats);
        emptyStateImage = (ImageView) view.findViewById(R.id.ivEmptyState);
        emptyStateText = (TextView) view.findViewById(R.id.tvNTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, as the fragment manager adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_chats, container, false);
        // Records this screen in the shared Data.connectionState; onResume sets the same value
        // again.
        Data.connectionState = "ChatsFragment";
        initViews(view);
        // Reset here so each new view starts as a first load, even though the flag is static and
        // outlives earlier views.
        isFirstLoad = true;
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped row as read at once: the unread-count text is cleared and
                // hidden and the name, time and subject are switched to the regular font, before
                // the database has been updated.
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");

                TextView tvSum = (TextView) view.findViewById(R.id.tvSum);
                TextView tvName = (TextView) view.findViewById(R.id.tvName);
                TextView tvTimeCreated = (TextView) view.findViewById(R.id.tvTimeCreated);
                TextView tvSubject = (TextView) view.findViewById(R.id.tvSubject);

                tvSum.setText("");
                tvSum.setVisibility(View.INVISIBLE);
                tvName.setTypeface(typeface, Typeface.NORMAL);
                tvTimeCreated.setTypeface(typeface, Typeface.NORMAL);
                tvSubject.setTypeface(typeface, Typeface.NORMAL);

                // The jid is copied into a final local so the background thread below can use it
                // after the click handler returns.
                final String jid = adapter.visibleChats.get(position).jid;
                // Marking messages read runs off the UI thread; only after the database is closed
                // are the unread sums and identities refreshed, so they see the new read state.
                Thread updateSum = new Thread(new Runnable() {
                    public void run() {

                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        ChatDatabase.getInstance(Data.currentActivity).markMessagesRead(jid);
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                        MainActivity.updateChatSum();
                        MainActivity.refreshIdentities2();
                    }
                });
                updateSum.start();

                // Data.chat is set before the chat screen starts so that screen can read the
                // selected chat from the shared Data holder.
                Data.chat = adapter.visibleChats.get(position);
                Intent intentGroup = new Intent(Data.currentActivity, ChatActivity.class);
                // toJid carries only the phone part of the jid, while chatJid below carries the
                // full jid; the chat screen gets both.
                intentGroup.putExtra("toJid", Utils2.getPhonePart(jid));
                intentGroup.putExtra("chatJid", adapter.visibleChats.get(position).jid);
                intentGroup.putExtra("chatName", adapter.visibleChats.get(position).name);
                intentGroup.putExtra("type", adapter.visibleChats.get(position).type);
                Data.currentActivity.startActivity(intentGroup);
                Data.currentActivity.overridePendingTransition(R.anim.activity_fast_fade_in, R.anim.activity_fast_fade_out);
            }
        });
        chatList.setLongClickable(true);
        // Long press opens a menu titled with the chat name, and returning true consumes the press
        // so the normal item click does not also fire.
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final FragmentActivity activity = getActivity();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The chat name is turned into emoji image spans sized 20dp; if that fails, a
                // warning is logged and the menu simply has no title.
                try {
                    SpannableStringBuilder chatName = new SpannableStringBuilder(adapter.visibleChats.get(position).name);
                    EmojiconHandler.addEmojis(Data.currentActivity, chatName, (int) Utils2.dpToPx(20, Data.currentActivity), 1, 15, 0, -1, false);
                    builder.setTitle(chatName);
                } catch (Exception e) {
                    Logger.logWarning("ChatsFragment", "lvChats.setOnItemLongClickListener() Exception: " + e);
                }
                // The order of these four labels fixes the meaning of which in the switch below: 0
                // call shortcut, 1 chat shortcut, 2 clear conversation, 3 delete.
                builder.setItems(new CharSequence[]{getResources().getString(R.string.menu_call_shortcut), getResources().getString(R.string.menu_chat_shortcut), getResources().getString(R.string.menu_clear_conversation), getResources().getString(R.string.menu_delete)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Builds a home-screen shortcut that reopens MainActivity with
                                    // type CALL_REQUEST and the caller details in extras.
                                    case 0:
                                        Activity context = Data.currentActivity;
                                        Intent shortcutCall = new Intent(context, MainActivity.class);
                                        shortcutCall.setAction(Intent.ACTION_MAIN);
                                        shortcutCall.putExtra("type", "CALL_REQUEST");
                                        shortcutCall.putExtra("callerName", adapter.visibleChats.get(position).name);

                                        // One-to-one chats pass a single number; any other type is
                                        // treated as a conference and passes the member numbers
                                        // instead.
                                        if (adapter.visibleChats.get(position).type.equals("chat")) {
                                            shortcutCall.putExtra("isConf", "false");
                                            shortcutCall.putExtra("callerNumber", Utils2.getPhonePart(adapter.visibleChats.get(position).jid));
                                        } else {
                                            shortcutCall.putExtra("isConf", "true");
                                            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                            List<GroupMember> members = ChatDatabase.getInstance(Data.currentActivity).getMembers2(Utils2.getPhonePart(adapter.visibleChats.get(position).jid));
                                            // Joins the member numbers with a comma after each
                                            // one, so members A and B give "A,B," with a trailing
                                            // comma, and no members give an empty string.
                                            String participants = "";
                                            for (int i = 0; i < members.size(); i++) {
                                                participants = participants + members.get(i).number + ',';
                                            }
                                            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                            shortcutCall.putExtra("callerNumber", participants);
                                            shortcutCall.putExtra("groupName", adapter.visibleChats.get(position).name);
                                        }

                                        // The broadcast intent wraps the shortcut intent and its
                                        // label, with the duplicate flag set to false.
                                        Intent addIntentCall = new Intent();
                                        addIntentCall.putExtra("duplicate", false);
                                        addIntentCall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutCall);
                                        addIntentCall.putExtra(Intent.EXTRA_SHORTCUT_NAME, adapter.visibleChats.get(position).name);

                                        // Shortcut icon: contact photo, then generated photo, then colour placeholder, else the launcher icon
                                        String QuatelinPhotoPath = "/storage/emulated/0/.QuatelinData/" + Utils2.getPhonePart(adapter.visibleChats.get(position).jid) + ".jpeg";
                                        File QuatelinPhotoFile = new File(QuatelinPhotoPath);

                                        String QuatelinPhotoPath_ = "/storage/emulated/0/.QuatelinData/" + Utils2.getPhonePart(adapter.visibleChats.get(position).jid) + "_gen.jpeg";
                                        File QuatelinPhotoFile_ = new File(QuatelinPhotoPath_);

                                        List<Integer> colorsList_ = Utils2.colors;
                                        // The placeholder path comes from the colour chosen by
                                        // Utils2.getColorIndex for the chat name, so the same name
                                        // always gives the same colour file.
                                        String imagePath_ = Utils2.createColorImagePath(colorsList_.get(Utils2.getColorIndex(adapter.visibleChats.get(position).name)));
                                        File imageFile_ = new File(imagePath_);

                                        if (QuatelinPhotoFile.exists()) {
                                            try {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                // Each source image goes through the same chain:
                                                // decode the file, crop the centre, scale to a
                                                // square with 300, round the corners with 1000, then
                                                // draw the call overlay on top.
                                                Bitmap scaledBitmap = Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(QuatelinPhotoFile.getAbsolutePath(), options)), 300), 1000);
                                                scaledBitmap = Utils2.addShortcutCallIconOverlay(scaledBitmap);
                                                addIntentCall.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                addIntentCall.putExtra(
                                                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                        Intent.ShortcutIconResource.fromContext(
                                                                Data.currentActivity, R.mipmap.ic_launcher));
                                            }
                                        } else if (QuatelinPhotoFile_.exists()) {
                                            try {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                Bitmap scaledBitmap = Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(QuatelinPhotoFile_.getAbsolutePath(), options)), 300), 1000);
                                                scaledBitmap = Utils2.addShortcutCallIconOverlay(scaledBitmap);
                                                addIntentCall.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                addIntentCall.putExtra(
                                                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                        Intent.ShortcutIconResource.fromContext(
                                                                Data.currentActivity, R.mipmap.ic_launcher));
                                            }
                                        } else if (imageFile_.exists()) {
                                            try {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                Bitmap scaledBitmap = Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(imageFile_.getAbsolutePath(), options)), 300), 1000);
                                                scaledBitmap = Utils2.addShortcutCallIconOverlay(scaledBitmap);
                                                addIntentCall.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                addIntentCall.putExtra(
                                                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                        Intent.ShortcutIconResource.fromContext(
                                                                Data.currentActivity, R.mipmap.ic_launcher));
                                            }
                                        } else {
                                            addIntentCall.putExtra(
                                                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                    Intent.ShortcutIconResource.fromContext(
                                                            Data.currentActivity, R.mipmap.ic_launcher));
                                        }

                                        // The launcher install action is set last, and the
                                        // broadcast is sent from Data.currentActivity rather than
                                        // from the fragment.
                                        addIntentCall.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                        Data.currentActivity.sendBroadcast(addIntentCall);
                                        break;
                                    // Same as the call shortcut but with type MESSAGE, and with
                                    // chatJid and chatName added so the shortcut can open the
                                    // conversation directly.
                                    case 1:
                                        Activity context_ = Data.currentActivity;
                                        Intent shortcutChat = new Intent(context_, MainActivity.class);
                                        shortcutChat.setAction(Intent.ACTION_MAIN);
                                        shortcutChat.putExtra("type", "MESSAGE");
                                        shortcutChat.putExtra("callerName", adapter.visibleChats.get(position).name);
                                        shortcutChat.putExtra("chatJid", adapter.visibleChats.get(position).jid);
                                        shortcutChat.putExtra("chatName", adapter.visibleChats.get(position).name);

                                        if (adapter.visibleChats.get(position).type.equals("chat")) {
                                            shortcutChat.putExtra("isConf", "false");
                                            shortcutChat.putExtra("callerNumber", Utils2.getPhonePart(adapter.visibleChats.get(position).jid));
                                        } else {
                                            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                            List<GroupMember> members = ChatDatabase.getInstance(Data.currentActivity).getMembers2(Utils2.getPhonePart(adapter.visibleChats.get(position).jid));
                                            String participants = "";
                                            for (int i = 0; i < members.size(); i++) {
                                                participants = participants + members.get(i).number + ',';
                                            }
                                            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                            // Conference shortcuts also carry the full jid as jid,
                                            // which the call shortcut does not.
                                            shortcutChat.putExtra("isConf", "true");
                                            shortcutChat.putExtra("callerNumber", participants);
                                            shortcutChat.putExtra("groupName", adapter.visibleChats.get(position).name);
                                            shortcutChat.putExtra("jid", adapter.visibleChats.get(position).jid);
                                        }
                                        Intent addIntentChat = new Intent();
                                        addIntentChat.putExtra("duplicate", false);
                                        addIntentChat.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutChat);
                                        addIntentChat.putExtra(Intent.EXTRA_SHORTCUT_NAME, adapter.visibleChats.get(position).name);

                                        String QuatelinPhotoPath_2 = "/storage/emulated/0/.QuatelinData/" + Utils2.getPhonePart(adapter.visibleChats.get(position).jid) + ".jpeg";
                                        File QuatelinPhotoFile_2 = new File(QuatelinPhotoPath_2);

                                        String QuatelinPhotoPath_2_ = "/storage/emulated/0/.QuatelinData/" + Utils2.getPhonePart(adapter.visibleChats.get(position).jid) + "_gen.jpeg";
                                        File QuatelinPhotoFile_2_ = new File(QuatelinPhotoPath_2_);

                                        List<Integer> colorsList_2_ = Utils2.colors;
                                        String imagePath_2_ = Utils2.createColorImagePath(colorsList_2_.get(Utils2.getColorIndex(adapter.visibleChats.get(position).name)));
                                        File imageFile_2_ = new File(imagePath_2_);

                                        if (QuatelinPhotoFile_2.exists()) {
                                            try {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                Bitmap scaledBitmap = Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(QuatelinPhotoFile_2.getAbsolutePath(), options)), 300), 1000);
                                                // The chat shortcut uses the message overlay in
                                                // place of the call overlay; otherwise the icon
                                                // pipeline and fallbacks match case 0.
                                                scaledBitmap = Utils2.addMIconOverlay(scaledBitmap);
                                                addIntentChat.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                addIntentChat.putExtra(
                                                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                        Intent.ShortcutIconResource.fromContext(
                                                                Data.currentActivity, R.mipmap.ic_launcher));
                                            }
                                        } else if (QuatelinPhotoFile_2_.exists()) {
                                            try {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                Bitmap scaledBitmap = Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(QuatelinPhotoFile_2_.getAbsolutePath(), options)), 300), 1000);
                                                scaledBitmap = Utils2.addMIconOverlay(scaledBitmap);
                                                addIntentChat.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                addIntentChat.putExtra(
                                                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                        Intent.ShortcutIconResource.fromContext(
                                                                Data.currentActivity, R.mipmap.ic_launcher));
                                            }
                                        } else if (imageFile_2_.exists()) {
                                            try {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                Bitmap scaledBitmap = Utils2.getRoundedCornerBitmap(Utils2.scaleToSquare(Utils2.cropCenter2(BitmapFactory.decodeFile(imageFile_2_.getAbsolutePath(), options)), 300), 1000);
                                                scaledBitmap = Utils2.addMIconOverlay(scaledBitmap);
                                                addIntentChat.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                addIntentChat.putExtra(
                                                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                        Intent.ShortcutIconResource.fromContext(
                                                                Data.currentActivity, R.mipmap.ic_launcher));
                                            }
                                        } else {
                                            addIntentChat.putExtra(
                                                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                    Intent.ShortcutIconResource.fromContext(
                                                            Data.currentActivity, R.mipmap.ic_launcher));
                                        }
                                        addIntentChat.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                        Data.currentActivity.sendBroadcast(addIntentChat);
                                        break;
                                    // Clearing keeps the chat but deletes its messages and blanks
                                    // its subject in the database, in MainActivity.chatList and in
                                    // the adapter, then resets the row and the sums.
                                    case 2:

                                        try {
                                            if (Data.currentActivity != null) {
                                                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                                // The unread count is read before the messages are
                                                // deleted below, so the badge can be lowered by the
                                                // number of messages that are about to disappear.
                                                int unreadCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(adapter.visibleChats.get(position).jid);
                                                SharedPreferences sharedPrefs = Data.currentActivity.getSharedPreferences("preference", 0);
                                                // The stored badge is reduced by this chat's unread
                                                // count and the new value is pushed to the launcher
                                                // badge; a badge of 7 with 3 unread here becomes 4.
                                                sharedPrefs.edit()
                                                        .putInt("badge", sharedPrefs.getInt("badge", 0) - unreadCount)
                                                        .commit();
                                                Utils2.setBadgeCount(Data.currentActivity, sharedPrefs.getInt("badge", 0));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } catch (Throwable e) {
                                            Logger.logWarning("ChatsFragment", "Throwable ignored");
                                        }

                                        // Writing an empty subject blanks the summary line kept
                                        // for this chat.
                                        ContentValues values = new ContentValues();
                                        values.put("subject", "");

                                        ChatDatabase.getInstance(Data.currentActivity);
                                        ChatDatabase.updateChat(adapter.visibleChats.get(position).jid, values);
                                        ChatDatabase.getInstance(Data.currentActivity).deleteChatMessages(adapter.visibleChats.get(position).jid);

                                        // Only the first entry in MainActivity.chatList with the
                                        // same jid is changed, then the loop stops.
                                        for (int i = 0; i < MainActivity.chatList.size(); i++) {
                                            if (MainActivity.chatList.get(i).jid.equals(adapter.visibleChats.get(position).jid)) {
                                                MainActivity.chatList.get(i).subject = "";
                                                break;
                                            }
                                        }

                                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                        // The adapter row is updated too and the adapter notified,
                                        // so the list shows the blank subject without a reload.
                                        adapter.visibleChats.get(position).subject = "";
                                        adapter.notifyDataSetChanged();

                                        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
                                        try {
                                            // Fetches the row view at this position and restyles
                                            // it like a tap does; if it cannot be fetched, the
                                            // error is printed and only the styling step is
                                            // skipped.
                                            View clickedView = Utils2.getListViewItem(position, chatList);
                                            TextView tvSum = (TextView) clickedView.findViewById(R.id.tvSum);
                                            TextView tvName = (TextView) clickedView.findViewById(R.id.tvName);
                                            TextView tvTimeCreated = (TextView) clickedView.findViewById(R.id.tvTimeCreated);
                                            TextView tvSubject = (TextView) clickedView.findViewById(R.id.tvSubject);
                                            tvSum.setText("");
                                            tvSum.setVisibility(View.INVISIBLE);
                                            tvName.setTypeface(typeface, Typeface.NORMAL);
                                            tvTimeCreated.setTypeface(typeface, Typeface.NORMAL);
                                            tvSubject.setTypeface(typeface, Typeface.NORMAL);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Sums and identities are refreshed last so they reflect
                                        // the deleted messages; failures are printed and ignored.
                                        try {
                                            MainActivity.updateChatSum();
                                            MainActivity.refreshIdentities2();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // Deletion asks for confirmation first in a custom yes/no
                                    // dialog with a transparent window background.
                                    case 3:
                                        final FragmentActivity activity = getActivity();
                                        CustomYesNoDialog dialog = new CustomYesNoDialog(activity, R.layout.custom_dialog_yesno);
                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        dialog.show();

                                        dialog.messageText.setText(getResources().getString(R.string.dialog_delete_chat));
                                        // notNowText is used as the confirm button, with the yes
                                        // label, and noText as the cancel button.
                                        dialog.notNowText.setText(getResources().getString(R.string.dialog_delete_account_yes));
                                        dialog.noText.setText(getResources().getString(R.string.dialog_delete_account_no));

                                        dialog.notNowText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // On confirm the dialog closes first, then the
                                                // database stays open across the badge update and
                                                // the delete and is closed right after deleteChat.
                                                dialog.dismiss();

                                                ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                                                try {
                                                    if (Data.currentActivity != null) {
                                                        // Here the unread count is looked up by the full
                                                        // Jid, before the badge is reduced by
                                                        // it.
                                                        int unreadCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCount(adapter.visibleChats.get(position).jid);
                                                        SharedPreferences sharedPrefs = Data.currentActivity.getSharedPreferences("preference", 0);
                                                        sharedPrefs.edit().putInt("badge", sharedPrefs.getInt("badge", 0) - unreadCount).commit();
                                                        Utils2.setBadgeCount(Data.currentActivity, sharedPrefs.getInt("badge", 0));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } catch (Throwable e) {
                                                    Logger.logWarning("ChatsFragment", "Throwable ignored");
                                                }

                                                // The chat is deleted after the unread count has
                                                // been subtracted from the badge, since the count is
                                                // looked up from this chat's data.
                                                ChatDatabase.getInstance(Data.currentActivity).deleteChat(adapter.visibleChats.get(position).jid);
                                                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                                // Only chats of type muc also notify the room that
                                                // this identity is leaving and then leave it; a
                                                // failure in the notice is printed and does not stop
                                                // leaving the room.
                                                if (adapter.visibleChats.get(position).type.equals("muc")) {
                                                    try {
                                                        Data.connectionConfig.sendDeleteUserMessage2(adapter.visibleChats.get(position).jid, Data.connectionManager.getIdentity());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    Data.connectionConfig.leaveRoom2(Utils2.getPhonePart(adapter.visibleChats.get(position).jid));
                                                }
                                                // The row is removed from visibleChats by position
                                                // and the adapter notified; after removal, later
                                                // rows shift down one position.
                                                adapter.visibleChats.remove(position);
                                                adapter.notifyDataSetChanged();

                                                MainActivity.updateChatSum();
                                            }
                                        });
                                        // Cancel only closes the dialog, leaving the chat and the
                                        // badge unchanged.
                                        dialog.noText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                        break;
                                }

                            }
                        });
                // The menu is built and shown on every long press, so its title and items always
                // reflect the row pressed.
                builder.create().show();
                return true;
            }
        });

        // Tapping the empty-state image opens chat creation
        emptyStateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCreateChat();
            }
        });

        // Chats already loaded into MainActivity.chatList are shown at once with no database read;
        // otherwise updateChats2 loads them in the background.
        if (MainActivity.chatList != null) {
            Logger.logInfo("ChatsFragment", "chats loaded from MainActivity.groups");
            adapter = new ChatListAdapter(Data.currentActivity, R.layout.fragment_chats, MainActivity.chatList);
            adapter.notifyDataSetChanged();
            chatList.setAdapter(adapter);
            // onCreateView already runs on the UI thread, and runOnUiThread runs the action at
            // once when called from that thread, so the empty state is set before the view is
            // returned.
            Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainActivity.chatList.size() == 0) {

                            emptyStateImage.setVisibility(View.VISIBLE);
                            emptyStateText.setVisibility(View.VISIBLE);
                        } else {
                            emptyStateImage.setVisibility(View.GONE);
                            emptyStateText.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // This branch only starts the background load; the list and empty state are filled
            // later, when updateChats2 posts back to the UI thread.
            Logger.logInfo("ChatsFragment", "chats loaded from ChatsFragment.groups");
            updateChats2();
        }
        return view;
    }

    @Override
    public void onResume() {
        // Restores Data.connectionState whenever the fragment returns to the foreground, as
        // onCreateView does not run again when only the fragment is resumed.
        super.onResume();
        Data.connectionState = "ChatsFragment";
    }
}
