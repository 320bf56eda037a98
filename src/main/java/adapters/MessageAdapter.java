/*
 * Renders each chat message as its own list row: a text bubble, an image or video bubble, a day
 * separator or an info line, with the own-side or other-side layout chosen by comparing the sender
 * with the connection manager's phone. getView inflates the row, fills in the day header, delivery
 * icon, time and sender name, and attaches click handlers. Those handlers retry failed uploads,
 * download and open received media, open a sender menu to add, message or call that person, or
 * toggle the message in a selection shared through Data and ChatActivity's static fields. Each
 * database access shown opens and closes the ChatDatabase singleton around its work. Downloads and
 * info-message inserts run on plain threads, and their view changes are posted back with
 * runOnUiThread.
 */
package adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.call.IncomingCallActivitym;
import com.quatelin.chat.ChatActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.preview.ImagePreviewActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatMessage;
import data.ChatRecord;
import data.ContactInfo;
import data.Data;
import data.GroupMember;

import dialogs.CustomBigToast;

import utils.Logger;
import utils.NetworkUtils;
import utils.TimeUtils;
import utils.Utils2;

import com.rockerhieu.emojicon.EmojiconHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

import services.CallOverlayViewService;

/**
 * The adapter is backed by the same list that is passed to super, so a position in getView indexes
 * both. The holder and mediaFile fields are reset on every getView call. Listeners reach their
 * views through a captured row or the clicked view rather than through these fields.
 */
public class MessageAdapter
        extends ArrayAdapter<ChatMessage> {

    private final String logTag = "CustomArrayAdapterMessages";
    /**
     * Replaced by a new ViewHolder at the start of every getView call, so it only ever refers to
     * the views of the row most recently built.
     */
    private ViewHolder holder;
    /**
     * The list handed to the ArrayAdapter constructor. getView reads neighbouring entries from it,
     * for example position - 1, to decide whether a day header is needed.
     */
    private List<ChatMessage> messages;
    private Context context;
    /**
     * Decides where a retried upload goes: 0 or 1 sends it to ChatActivity's static upload methods
     * and 3 to IncomingCallActivitym's. Mode 1 also removes the call overlay's floating view
     * before a media preview opens.
     */
    private int overlayMode = 0;
    /**
     * Used to resolve a sender's display name and color index by matching each member's number
     * against senderJid. The constructor replaces this empty default with its argument.
     */
    private List<GroupMember> members = new ArrayList<>();
    /**
     * The value "chat" marks a one-to-one conversation, where received text rows hide the sender
     * name. Any other value shows colored sender names and makes them clickable.
     */
    private String chatType = "chat";
    /**
     * The last local file checked when loading a preview or opening a video. It is reassigned
     * before each use, so no value carries over between rows.
     */
    private File mediaFile;

    public MessageAdapter(Context context, int resource, List<ChatMessage> messages,
                          int overlayMode, List<GroupMember> members, String chatType) {
        // The members argument must be non-null, because its size is logged right after this call.
        super(context, resource, messages);
        this.messages = messages;
        this.context = context;
        this.overlayMode = overlayMode;
        this.members = members;
        this.chatType = chatType;
        Logger.logDebug(logTag, "chatType: " + chatType + " members: " + members.size() + " overlay: " + overlayMode);
    }

    /**
     * Appends text to the TextView, colors exactly the appended range, then adds an uncolored
     * newline. TextView.append switches the view to an editable buffer, which is what makes the
     * Spannable cast valid. Example: on an empty view, appending "Ana" gives start 0 and end 3,
     * the color span covers 0 to 3, and the "\n" at index 3 stays outside the span.
     */
    public static void appendColoredText(TextView tv, String text, int color) {
        int start = tv.getText().length();
        tv.append(text);
        int end = tv.getText().length();

        Spannable spannableText = (Spannable) tv.getText();
        spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
        tv.append("\n");
    }

    /**
     * Stores an info line for the chat with toJid on a background thread, so it can be called from
     * the call-placing runnable without touching the UI thread. The row is built with the value 4,
     * which getView renders as an info row.
     */
    private void addInfoMessage(final String msg, final String toJid) {
        Logger.logInfo(logTag, "addInfoMessage " + msg);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unix time in whole seconds, kept as a string. It is used both as a ChatMessage
                // constructor argument and as the chat's new timestamp, so both writes carry the
                // same value.
                String time = System.currentTimeMillis() / 1000L + "";
                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                ChatMessage cm = new ChatMessage(time, toJid, Data.connectionManager.getPhone(),
                        Data.connectionManager.getName(),
                        msg, time, "false",
                        "1", "false", "false", 4, "", null, 0);
                ChatDatabase.getInstance(Data.currentActivity).addMessage(cm);

                // Moves the chat record's timestamp to the moment of the info message, under the
                // same seconds value that the message itself was stored with.
                ContentValues values = new ContentValues();
                values.put("timestamp", time); // Timestamp
                ChatDatabase.getInstance(Data.currentActivity).updateChat(toJid, values);
                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
            }
        }).start();
    }

    /**
     * Builds a fresh row on every call; convertView is not reused, so no listener or text from an
     * earlier row survives. The row layout follows message.type and whether senderJid equals the
     * own phone. The rest of the method fills the header, status, name and text, and attaches the
     * media and selection listeners.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ChatMessage message = messages.get(position);
        holder = new ViewHolder();
        View row = null;
        // Inflation below passes a null parent, so the root layout params declared in each row XML
        // are not applied to the returned view.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // message types: 0 text, 1 image, 2 video, 3 date, 4 info
        if (message.type == 0) {
            if (message.senderJid.equals(Data.connectionManager.getPhone())) {
                row = inflater.inflate(R.layout.row_my_message, null);
            } else if (!message.senderJid.equals(Data.connectionManager.getPhone())) {
                row = inflater.inflate(R.layout.row_their_message, null);
            }
        } else if (message.type == 1 || message.type == 2) {
            if (message.senderJid.equals(Data.connectionManager.getPhone())) {
                row = inflater.inflate(R.layout.row_my_image, null);
            } else if (!message.senderJid.equals(Data.connectionManager.getPhone())) {
                row = inflater.inflate(R.layout.row_their_image, null);
            }
        } else if (message.type == 3) {
            // Date rows get no holder fields. Everything below that handles text and media is
            // skipped for type 3.
            row = inflater.inflate(R.layout.row_date, null);
        } else if (message.type == 4) {
            row = inflater.inflate(R.layout.row_info, null);
            // The info row's text view is looked up here because the type-4 branch directly below
            // writes to it.
            holder.infoText = (TextView) row.findViewById(R.id.tvInfo);
        }

        if (message.type == 4) {
            String infoMsg;
            // Wraps the info text in U+200F (right-to-left mark) or U+200E (left-to-right mark),
            // chosen by the is_right_to_left resource. This makes the surrounding text direction
            // match the app's layout direction.
            if (context.getResources().getBoolean(R.bool.is_right_to_left)) {
                infoMsg = "\u200f" + message.text + "\u200f";
            } else {
                infoMsg = "\u200e" + message.text + "\u200e";
            }

            // message.time holds seconds, so it is scaled to milliseconds before formatting.
            // Example: "60" becomes 60000. A non-numeric time throws here, because this branch has
            // no try block.
            holder.infoText.setText("   " + TimeUtils.formatHourMinute(Long.parseLong(message.time) * 1000L) + " " + infoMsg);
        } else {
            if (message.type == 1 || message.type == 2) {
                holder.loaderLayout = (RelativeLayout) row.findViewById(R.id.avLoader);
                holder.retryImage = (ImageView) row.findViewById(R.id.ivRetry);
                // The loader spinner is shown only on own media whose fileStatus is 1. That is the
                // value the retry handler below writes before restarting an upload.
                if (message.fileStatus == 1) {
                    if (message.senderJid.equals(Data.connectionManager.getPhone())) {
                        holder.loaderLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.loaderLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.loaderLayout.setVisibility(View.GONE);
                }

                if (message.senderJid.equals(Data.connectionManager.getPhone())) {
                    // The retry icon appears only for own media whose status is "4" and whose
                    // fileStatus is neither 1 nor 3. Received media never gets a retry icon, and
                    // their visibility stays as the layout defines it.
                    if (message.status.equals("4") && message.fileStatus != 1 && message.fileStatus != 3) {
                        holder.retryImage.setVisibility(View.VISIBLE);
                        holder.retryImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The in-memory message and the database row are both set to
                                // fileStatus 1 before the upload restarts, so a redraw shows the
                                // loader instead of the retry icon.
                                message.fileStatus = 1;
                                // v is the retry icon itself, and findViewById on a view returns
                                // that view when the id matches, so this hides the tapped icon.
                                v.findViewById(R.id.ivRetry).setVisibility(View.GONE);
                                try {
                                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("file_status", 1);
                                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(message.messageId, values);
                                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                List<String> recipients = new ArrayList<String>();
                                String recs;
                                // A group upload is chosen when any one of three conditions holds:
                                // an open ChatActivity in "muc" mode, an open
                                // IncomingCallActivitym with isGroupChat "true", or a running
                                // CallOverlayViewService while Data.callType is "group". In all
                                // other cases the upload targets the single chat jid.
                                if ((ChatActivity.currentActivity != null && ChatActivity.chatType.equals("muc"))
                                        || (IncomingCallActivitym.activity != null && IncomingCallActivitym.isGroupChat.equals("true"))
                                        || (Utils2.isMyServiceRunningWithContext(CallOverlayViewService.class, context) && Data.callType.equals("group"))) {
                                    ChatDatabase.getInstance(context).openDatabase();
                                    List<GroupMember> groupMembers = ChatDatabase.getInstance(context).getMembers2(message.chatJid);
                                    ChatDatabase.getInstance(context).closeDatabase();
                                    recs = "";
                                    // Joins every member number with a trailing comma. Example:
                                    // members 111 and 222 give "111,222,", and the check below
                                    // trims it to "111,222". With no members, recs stays "".
                                    for (int k = 0; k < groupMembers.size(); k++) {
                                        recs += groupMembers.get(k).number + ",";
                                    }
                                    if (groupMembers.size() > 0 && recs.length() > 1 && recs.substring(recs.length() - 1, recs.length()).equals(",")) {
                                        recs = recs.substring(0, recs.length() - 1);
                                    }
                                    Logger.logInfo(logTag, "recipients: " + recs);
                                } else {
                                    recs = message.chatJid;
                                }

                                // Both the in-chat and overlay modes use ChatActivity's uploaders,
                                // and mode 3 uses IncomingCallActivitym's. For any other
                                // overlayMode no upload starts, even though fileStatus was already
                                // set to 1 above.
                                if (overlayMode == 0 || overlayMode == 1) {
                                    if (message.type == 2) {
                                        ChatActivity.uploadShareVideo(Uri.parse(message.fileUri), message.chatJid, recs,
                                                Uri.parse(message.thumbnailUri), message.messageId, chatType);
                                    } else if (message.type == 1) {
                                        ChatActivity.uploadAndShareImage(Uri.parse(message.fileUri), message.chatJid, recs, message.messageId);
                                    }
                                } else if (overlayMode == 3) {
                                    if (message.type == 2) {
                                        IncomingCallActivitym.uploadAndShareVideo(Uri.parse(message.fileUri), message.chatJid, recs,
                                                Uri.parse(message.thumbnailUri), message.messageId, chatType);
                                    } else if (message.type == 1) {
                                        IncomingCallActivitym.uploadAndShareImage(Uri.parse(message.fileUri), message.chatJid, recs, message.messageId);
                                    }
                                }
                            }
                        });
                    } else {
                        holder.retryImage.setVisibility(View.GONE);
                    }
                }
            }

            // Covers text, media and info rows. For an info row, findViewById returns null for
            // these ids, because the branches below read only the fields they need for the row's
            // type.
            if (message.type != 3) {
                holder.headerLayout = (RelativeLayout) row.findViewById(R.id.rlHeader);
                holder.messageLayout = (RelativeLayout) row.findViewById(R.id.rlMessage);
                holder.previewImage = (ImageView) row.findViewById(R.id.ivPreview);
                holder.profileImage = (ImageView) row.findViewById(R.id.ivProfile);
                holder.messageText = (TextView) row.findViewById(R.id.tvMessageMe);
                holder.senderNameText = (TextView) row.findViewById(R.id.tvSenderName);
                holder.dateText = (TextView) row.findViewById(R.id.tvDate);
                holder.timeText = (TextView) row.findViewById(R.id.tvTime);
                holder.sharesText = (TextView) row.findViewById(R.id.tvShares);
                holder.verifiedImage = (ImageView) row.findViewById(R.id.ivV);
                holder.playImage = (ImageView) row.findViewById(R.id.ivPlay);

                // Keeps only the part of the time before the first "~", so that the numeric checks
                // below can succeed. Example: "1200~abc" becomes "1200". The message object in the
                // list is changed in place.
                if (message.time.contains("~")) {
                    String[] tArr = message.time.split("~");
                    if (tArr.length > 0) {
                        message.time = tArr[0];
                    }
                }

                // For every row after the first, the header is shown only when the range label
                // between the previous and the current time is non-empty and differs from the
                // previous message's own day label. Consecutive messages on the same day therefore
                // produce no header. If the previous time is not numeric, parseLong throws, the
                // exception is only printed, and the header keeps its layout visibility.
                if (position > 0) {
                    try {
                        if (message.time.matches("[0-9]+")) {
                            String label = TimeUtils.formatRangeDayLabel(Long.parseLong(messages.get(position - 1).time) * 1000L,
                                    Long.parseLong(message.time) * 1000L);

                            if (!label.equals("") && !TimeUtils.formatDayLabel(Long.parseLong(messages.get(position - 1).time) * 1000L).equals(label)) {
                                holder.dateText.setText(label);
                                holder.headerLayout.setVisibility(View.VISIBLE);
                            } else {
                                holder.headerLayout.setVisibility(View.GONE);
                            }
                        } else {
                            holder.headerLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The first row shows its day label, except when the label equals the "today"
                    // string with two spaces on each side. Non-numeric times hide the header.
                    try {
                        if (message.time.matches("[0-9]+")) {
                            String txt = TimeUtils.formatDayLabel(Long.parseLong(message.time) * 1000L);
                            holder.dateText.setText(txt);

                            if (txt.equals("  " + Data.currentActivity.getResources().getString(R.string.today) + "  ")) {
                                holder.headerLayout.setVisibility(View.GONE);
                            } else {
                                holder.headerLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.headerLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A row is highlighted if either the message's own flag or the shared
                // selectedMessageIds map marks it. This keeps the highlight after rows are rebuilt
                // from a list whose flags were cleared.
                if (message.selected || Data.selectedMessageIds.containsKey(message.messageId)) {
                    holder.messageLayout.setBackgroundColor(context.getResources().getColor(R.color.more_transparent_bg));
                } else {
                    holder.messageLayout.setBackgroundDrawable(null);
                }

                // The order of the checks matters. An own message with status "-1" or "4" gets
                // v_none. Any status "1" gets green. Every received message is green. An own
                // message with any other status except "2" is grey, and status "2" is yellow.
                // Example: an own message with status "1" is green, because that check runs before
                // the own-message grey check.
                if ((message.status.equals("-1") || message.status.equals("4")) && message.senderJid.equals(Data.connectionManager.getPhone())) {
                    holder.verifiedImage.setImageResource(R.drawable.v_none);
                } else if (message.status.equals("1")) {
                    holder.verifiedImage.setImageResource(R.drawable.v_green);
                } else if (!message.senderJid.equals(Data.connectionManager.getPhone())) {
                    holder.verifiedImage.setImageResource(R.drawable.v_green);
                } else if (message.senderJid.equals(Data.connectionManager.getPhone()) && !message.status.equals("2")) {
                    holder.verifiedImage.setImageResource(R.drawable.v_grey);
                } else if (message.senderJid.equals(Data.connectionManager.getPhone()) && message.status.equals("2")) {
                    holder.verifiedImage.setImageResource(R.drawable.v_yellow);
                }

                try {
                    // Time is parsed again from seconds. A parse failure is caught here and leaves
                    // the time view as the layout defines it.
                    holder.timeText.setText(TimeUtils.formatHourMinute(Long.parseLong(message.time) * 1000L));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The display name for a received message is the first member whose number equals
                // senderJid, falling back to message.senderName when no member matches or the
                // match has an empty name. Own messages always use the connection manager's name.
                String from = "";
                if (!message.senderJid.equals(Data.connectionManager.getPhone())) {
                    for (int i = 0; i < members.size(); i++) {
                        if (message.senderJid.equals(members.get(i).number)) {
                            from = members.get(i).name;
                            break;
                        }
                    }
                    if (from.equals("")) {
                        from = message.senderName;
                    }
                } else {
                    from = Data.connectionManager.getName();
                }

                // Names longer than 20 characters are cut to 20 plus "...". Example: a
                // 25-character name becomes 23 characters. A name of exactly 20 characters is left
                // as it is.
                if (from.length() > 20) {
                    from = from.substring(0, 20) + "...";
                }

                // Media rows show a colored sender name only in non-"chat" conversations and only
                // for received messages. Own media rows and one-to-one media rows leave the name
                // view as the layout defines it.
                if (message.type == 1 || message.type == 2) {
                    if (!chatType.equals("chat")) {
                        if (!message.senderJid.equals(Data.connectionManager.getPhone())) {
                            if (!message.senderJid.equals(Data.connectionManager.getPhone())) {
                                holder.senderNameText.setVisibility(View.VISIBLE);
                            }

                            // The color index defaults to 0. It stays 0 when the sender is not a
                            // member, when the member's color is the literal "memberColor", or
                            // when parsing fails, because the exception is caught before any
                            // assignment. The index then selects an entry of Utils2.colors.
                            int col = 0;
                            for (int i = 0; i < members.size(); i++) {
                                if (members.get(i).number.equals(message.senderJid)) {
                                    try {
                                        if (!members.get(i).color.equals("memberColor")) {
                                            col = Integer.parseInt(members.get(i).color);
                                        } else {
                                            col = 0;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }

                            appendColoredText(holder.senderNameText, from, Utils2.colors.get(col));
                        }
                    }
                } else {
                    // In a one-to-one chat, a received text hides the name and gets a 10dp top
                    // padding, keeping the left, right and bottom padding from the layout, to
                    // replace the space the name took. Own text rows keep the layout's name
                    // visibility.
                    if (chatType.equals("chat")) {
                        if (!message.senderJid.equals(Data.connectionManager.getPhone())) {
                            holder.senderNameText.setVisibility(View.GONE);
                            holder.messageText.setPadding(holder.messageText.getPaddingLeft(),
                                    (int) Utils2.dpToPx(10, context),
                                    holder.messageText.getPaddingRight(),
                                    holder.messageText.getPaddingBottom());
                        }
                        if (message.text.toLowerCase().contains("http") || message.text.toLowerCase().contains("www")) {
                            holder.messageText.setText(Html.fromHtml(message.text));
                        } else {
                            holder.messageText.setText(message.text);
                        }
                    } else {
                        // Group text follows the same link test. Own messages are set directly,
                        // while received ones first get the colored sender name through the same
                        // color lookup as media rows.
                        if (message.text.toLowerCase().contains("http") || message.text.toLowerCase().contains("www")) {
                            if (message.senderJid.equals(Data.connectionManager.getPhone())) {
                                holder.messageText.setText(Html.fromHtml(message.text));
                            } else {
                                holder.senderNameText.setVisibility(View.VISIBLE);
                                int col = 0;
                                for (int i = 0; i < members.size(); i++) {
                                    if (members.get(i).number.equals(message.senderJid)) {
                                        try {
                                            if (!members.get(i).color.equals("memberColor")) {
                                                col = Integer.parseInt(members.get(i).color);
                                            } else {
                                                col = 0;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }

                                appendColoredText(holder.senderNameText, from, Utils2.colors.get(col));

                                holder.messageText.setText(Html.fromHtml(message.text));
                            }
                        } else {
                            if (message.senderJid.equals(Data.connectionManager.getPhone())) {
                                holder.messageText.setText(message.text);
                            } else {
                                holder.senderNameText.setVisibility(View.VISIBLE);
                                int col = 0;
                                for (int i = 0; i < members.size(); i++) {
                                    if (members.get(i).number.equals(message.senderJid)) {
                                        try {
                                            if (!members.get(i).color.equals("memberColor")) {
                                                col = Integer.parseInt(members.get(i).color);
                                            } else {
                                                col = 0;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }

                                appendColoredText(holder.senderNameText, from, Utils2.colors.get(col));

                                // Plain received group text passes through EmojiconHandler with a
                                // 20dp emoji size before display. The linked branch above and own
                                // messages skip this step.
                                SpannableStringBuilder ssb = new SpannableStringBuilder(message.text);
                                EmojiconHandler.addEmojis(context,
                                        ssb, (int) Utils2.dpToPx(20, context),
                                        1, 15,
                                        0, -1, false);

                                // The text is appended rather than set, so it follows whatever
                                // text the inflated layout already put in the view.
                                holder.messageText.append(ssb);
                            }
                        }
                    }
                }
            }

            // Sender names become tappable only in non-"chat" conversations and only on received
            // rows. One-to-one chats and own rows never get this menu.
            if (!chatType.equals("chat")) {
                if (!message.senderJid.equals(Data.connectionManager.getPhone())) {
                    // The contact lookup is tried twice: once with the raw jid, and once with the
                    // country code replaced by "0". String.replace changes every occurrence, not
                    // only a leading one. Example: with code "12", jid "12345" is also checked as
                    // "0345", and "1212" would become "00". The dialog offers three actions when
                    // neither lookup finds a contact and two when one does.
                    holder.senderNameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // the "add contact" item is only offered when the number is not yet a contact
                            if (!Utils2.contactExists2(Data.currentActivity, message.senderJid)
                                    && !Utils2.contactExists2(Data.currentActivity, message.senderJid.replace(Data.getCurrentCountryCode(), "0"))) {
                                try {
                                    // The dialog title is the sender's name with emoji images
                                    // substituted at 20dp, built the same way as group message
                                    // text.
                                    SpannableStringBuilder ssb = new SpannableStringBuilder(message.senderName);
                                    EmojiconHandler.addEmojis(Data.currentActivity,
                                            ssb, (int) Utils2.dpToPx(20, Data.currentActivity),
                                            1, 15,
                                            0, -1, false);
                                    // The dialog is built on a ContextThemeWrapper around
                                    // Data.currentActivity, so it takes MyAlertDialogStyle and is
                                    // tied to whichever activity is current when the tap happens.
                                    Context contextThemeWrapper =
                                            new ContextThemeWrapper(Data.currentActivity, R.style.MyAlertDialogStyle);
                                    AlertDialog.Builder noticeDialog = new AlertDialog.Builder(contextThemeWrapper);
                                    noticeDialog.setTitle(ssb);

                                    // Item indexes map to the switch below: 0 adds a contact, 1
                                    // opens a private chat and 2 places a call. The second dialog
                                    // uses the same handlers shifted down by one.
                                    noticeDialog.setItems(new CharSequence[]
                                                    {context.getString(R.string.menu_add_contact),
                                                            context.getString(R.string.menu_message) + " " + message.senderName,
                                                            context.getString(R.string.menu_call) + " " + message.senderName},
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                        case 0:
                                                            // Opens the system contact editor prefilled with the
                                                            // sender name and the jid prefixed with "+", which
                                                            // assumes the jid is the number in international
                                                            // form without its plus sign.
                                                            Intent intent = new Intent(Intent.ACTION_INSERT);
                                                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                                            intent.putExtra(ContactsContract.Intents.Insert.NAME, message.senderName);
                                                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + message.senderJid);
                                                            context.startActivity(intent);
                                                            break;

                                                        case 1:
                                                            // Creates or registers a private chat whose id is
                                                            // the sender jid, a colon, and the own identity.
                                                            // That same id is passed as the chatJid extra below,
                                                            // so both refer to one record. The database stays
                                                            // open from getContactUri until addChat finishes.
                                                            String jid = message.senderJid;
                                                            String time = System.currentTimeMillis() / 1000L + "";
                                                            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                                            String contactUri = ChatDatabase.getInstance(Data.currentActivity).getContactUri(jid);

                                                            ChatRecord cr = new ChatRecord(jid + ":" + Data.connectionManager.getIdentity(),
                                                                    message.senderName,
                                                                    "",
                                                                    message.senderName,
                                                                    Data.connectionManager.getIdentity(),
                                                                    "chat",
                                                                    time, time,
                                                                    "chatMutingTime", "chatMutedTill",
                                                                    "true",
                                                                    "false", "false", "true",
                                                                    contactUri);
                                                            ChatDatabase.getInstance(Data.currentActivity).addChat(cr);
                                                            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                                            // Any open ChatActivity is finished before the new
                                                            // one starts, so only one chat screen is in the back
                                                            // stack after switching.
                                                            if (ChatActivity.currentActivity != null) {
                                                                ChatActivity.currentActivity.finish();
                                                            }

                                                            // Data.chat is set before startActivity, so the new
                                                            // ChatActivity can read the record as soon as it
                                                            // starts.
                                                            Data.chat = cr;
                                                            Intent intent2 = new Intent(Data.currentActivity, ChatActivity.class);
                                                            intent2.putExtra("toJid", jid);
                                                            intent2.putExtra("chatJid", jid + ":" + Data.connectionManager.getIdentity());
                                                            intent2.putExtra("chatName", message.senderName);
                                                            intent2.putExtra("type", "chat");
                                                            context.startActivity(intent2);
                                                            break;

                                                        case 2:
                                                            // A call is attempted only when NetworkUtils reports
                                                            // a connection. Below API 23 it proceeds directly,
                                                            // and from API 23 the overlay permission check,
                                                            // called with request value 8, must return true.
                                                            // When that check is false, nothing further happens
                                                            // in this handler. The cast requires context to be
                                                            // an Activity.
                                                            if (NetworkUtils.isNetworkAvailable()) {
                                                                if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && MainActivity.checkOverlayPermission2((Activity) context, 8))) {
                                                                    // Shared call state in Data and MainActivity is
                                                                    // reset and filled before the overlay service starts
                                                                    // and placeCall runs, so both find a private call to
                                                                    // this sender already set up.
                                                                    MainActivity.answerCount = 0;
                                                                    Data.callType = "private";
                                                                    Data.dialedNumber = message.senderJid;
                                                                    Data.callerName = "";
                                                                    Data.logLevel = 2;
                                                                    Data.callDisplayName = message.senderName;

                                                                    Data.voipHelper = new ContactInfo
                                                                            (0, message.senderName, "",
                                                                                    "", message.senderJid, new ArrayList<String>());

                                                                    // The overlay service is started before placeCall,
                                                                    // so the floating call view exists as the call
                                                                    // begins.
                                                                    Intent startOverlay = new Intent(Data.currentActivity, CallOverlayViewService.class);
                                                                    Data.currentActivity.startService(startOverlay);
                                                                    MainActivity.placeCall(message.senderJid, false, false);

                                                                    // The info message and the call-log entry are
                                                                    // written off the UI thread once the call has been
                                                                    // placed. Type 2 passed to insertCallLog2 is the
                                                                    // value both call paths in this file use for
                                                                    // outgoing calls.
                                                                    Runnable r = new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            addInfoMessage("   " + Data.connectionManager.getIdentityName() + context.getResources().getString(R.string.info_outgoing_call), message.senderJid);
                                                                            Utils2.insertCallLog2(message.senderJid, message.senderName, 2, null);
                                                                        }
                                                                    };
                                                                    new Thread(r).start();
                                                                }
                                                            } else {
                                                                CustomBigToast.showBigToast(Data.currentActivity, 2, context.getResources().getString(R.string.toast_outgoing_call_no_connection));
                                                            }
                                                            break;
                                                    }
                                                }
                                            });
                                    noticeDialog.create().show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Branch for a sender who is already a contact: it offers only
                                // message and call. The bodies match cases 1 and 2 of the first
                                // dialog, so a change to one pair of handlers has to be repeated
                                // in the other.
                                try {
                                    SpannableStringBuilder ssb = new SpannableStringBuilder(message.senderName);
                                    EmojiconHandler.addEmojis(Data.currentActivity,
                                            ssb, (int) Utils2.dpToPx(20, Data.currentActivity),
                                            1, 15,
                                            0, -1, false);
                                    Context contextThemeWrapper =
                                            new ContextThemeWrapper(Data.currentActivity, R.style.MyAlertDialogStyle);
                                    AlertDialog.Builder noticeDialog = new AlertDialog.Builder(contextThemeWrapper);
                                    noticeDialog.setTitle(ssb);

                                    noticeDialog.setItems(new CharSequence[]
                                                    {context.getString(R.string.menu_message) + " " + message.senderName,
                                                            context.getString(R.string.menu_call) + " " + message.senderName},
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                        // Same private-chat setup as in the three-item
                                                        // dialog; see the id and ordering notes there.
                                                        case 0:
                                                            String jid = message.senderJid;
                                                            String time = System.currentTimeMillis() / 1000L + "";
                                                            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                                            String contactUri = ChatDatabase.getInstance(Data.currentActivity).getContactUri(jid);

                                                            ChatRecord cr = new ChatRecord(jid + ":" + Data.connectionManager.getIdentity(),
                                                                    message.senderName,
                                                                    "",
                                                                    message.senderName,
                                                                    Data.connectionManager.getIdentity(),
                                                                    "chat",
                                                                    time, time,
                                                                    "chatMutingTime", "chatMutedTill",
                                                                    "true",
                                                                    "false", "false", "true",
                                                                    contactUri);
                                                            ChatDatabase.getInstance(Data.currentActivity).addChat(cr);
                                                            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                                            if (ChatActivity.currentActivity != null) {
                                                                ChatActivity.currentActivity.finish();
                                                            }

                                                            Data.chat = cr;
                                                            Intent intent = new Intent(Data.currentActivity, ChatActivity.class);
                                                            intent.putExtra("toJid", jid);
                                                            intent.putExtra("chatJid", jid + ":" + Data.connectionManager.getIdentity());
                                                            intent.putExtra("chatName", message.senderName);
                                                            intent.putExtra("type", "chat");
                                                            context.startActivity(intent);
                                                            break;

                                                        case 1:
                                                            // Same call sequence as in the three-item dialog:
                                                            // network check, overlay permission from API 23,
                                                            // shared call state, overlay service, placeCall,
                                                            // then a background info-message and call-log write.
                                                            if (NetworkUtils.isNetworkAvailable()) {
                                                                if (Build.VERSION.SDK_INT < 23 || (Build.VERSION.SDK_INT >= 23 && MainActivity.checkOverlayPermission2((Activity) context, 8))) {
                                                                    MainActivity.answerCount = 0;
                                                                    Data.callType = "private";
                                                                    Data.dialedNumber = message.senderJid;
                                                                    Data.callerName = "";
                                                                    Data.logLevel = 2;
                                                                    Data.callDisplayName = message.senderName;

                                                                    Data.voipHelper = new ContactInfo
                                                                            (0, message.senderName, "",
                                                                                    "", message.senderJid, new ArrayList<String>());

                                                                    Intent startOverlay = new Intent(Data.currentActivity, CallOverlayViewService.class);
                                                                    Data.currentActivity.startService(startOverlay);
                                                                    MainActivity.placeCall(message.senderJid, false, false);

                                                                    Runnable r = new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            addInfoMessage("   " + Data.connectionManager.getIdentityName() + context.getResources().getString(R.string.info_outgoing_call), message.senderJid);
                                                                            Utils2.insertCallLog2(message.senderJid, message.senderName, 2, null);
                                                                        }
                                                                    };
                                                                    new Thread(r).start();
                                                                }
                                                            } else {
                                                                CustomBigToast.showBigToast(Data.currentActivity, 2, context.getResources().getString(R.string.toast_outgoing_call_no_connection));
                                                            }
                                                            break;
                                                    }
                                                }
                                            });
                                    noticeDialog.create().show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            // Media-only block. fileUri must be non-null for a preview and listeners to be
            // attached. A row with a null fileUri keeps only its share counter.
            if (message.type == 1 || message.type == 2) {
                // fileCounter is shown as its decimal string. Example: 3 displays "3".
                holder.sharesText.setText(message.fileCounter + "");
                if (message.fileUri != null) {
                    if (message.type == 2) {
                        // The play icon shows for fileStatus 3 or 0 and is hidden for any other
                        // status, including 1, while the loader is visible.
                        if (message.fileStatus == 3 || message.fileStatus == 0) {
                            holder.playImage.setVisibility(View.VISIBLE);
                        } else {
                            holder.playImage.setVisibility(View.GONE);
                        }
                        // Videos preview their thumbnail. A path that exists on disk is loaded as
                        // a file URI, and anything else is parsed as a URI, which covers remote or
                        // content addresses. Picasso loads it into a 200 by 200 center crop.
                        mediaFile = new File(message.thumbnailUri);
                        if (mediaFile.exists()) {
                            com.squareup.picasso.Picasso.with(context).load(Uri.fromFile(mediaFile)).resize(200, 200).centerCrop().into(holder.previewImage);
                        } else {
                            com.squareup.picasso.Picasso.with(context).load(Uri.parse(message.thumbnailUri)).resize(200, 200).centerCrop().into(holder.previewImage);
                        }
                    } else {
                        holder.playImage.setVisibility(View.GONE);

                        // Images preview the file itself, using the same existence test as videos:
                        // a local path is loaded as a file URI and otherwise parsed as a URI.
                        mediaFile = new File(message.fileUri);
                        if (mediaFile.exists()) {
                            com.squareup.picasso.Picasso.with(context).load(Uri.fromFile(mediaFile)).resize(200, 200).centerCrop().into(holder.previewImage);
                        } else {
                            com.squareup.picasso.Picasso.with(context).load(Uri.parse(message.fileUri)).resize(200, 200).centerCrop().into(holder.previewImage);
                        }
                    }
                    // A final copy of the row, for listeners to reach its loader, play icon and
                    // message layout after getView has returned.
                    final View row2 = row;
                    // A long press only changes the background, based on message.selected. It does
                    // not change the flag, the shared selection or selectedCount.
                    holder.previewImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!message.selected) {
                                row2.findViewById(R.id.rlMessage).setBackgroundColor(context.getResources().getColor(R.color.more_transparent_bg));
                            } else {
                                row2.findViewById(R.id.rlMessage).setBackgroundDrawable(null);
                            }
                            // Returning false leaves the long press unconsumed, so the view's
                            // normal click handling can still run when the finger lifts.
                            return false;
                        }
                    });
                    holder.previewImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With nothing selected, a tap opens or downloads the media. Once at
                            // least one message is selected, a tap toggles this message instead,
                            // so the shared selectedCount decides the mode.
                            if (ChatActivity.selectedCount == 0) {
                                // In overlay mode 1, the floating call view is removed first so
                                // that the preview or player is not covered by it. Failures, such
                                // as the view already being removed, are only printed.
                                if (overlayMode == 1) {
                                    try {
                                        CallOverlayViewService.notifyIfNeeded();
                                        CallOverlayViewService.windowManager.removeView(CallOverlayViewService.floatingView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (message.type == 1) {
                                    // only a thumbnail of a received image is stored: download the full image first
                                    if (message.fileUri.contains("thumbnail") && !message.senderJid.equals(Data.connectionManager.getPhone())) {
                                        Logger.logInfo(logTag, "image download pos: " + position);
                                        row2.findViewById(R.id.avLoader).setVisibility(View.VISIBLE);

                                        Runnable r = new Runnable() {
                                            public void run() {
                                                String url = "";
                                                String name = "";

                                                // The file id is the part of fileUri after "thumb_",
                                                // with "_thumbnail.jpeg" removed. Example:
                                                // ".../thumb_abc_thumbnail.jpeg" gives "abc". If
                                                // "thumb_" is absent, indexOf returns -1, so the
                                                // substring starts at index 5.
                                                name = message.fileUri.substring(message.fileUri.indexOf("thumb_") + 6).replace("_thumbnail.jpeg", "");
                                                // Request for the full file rather than the preview
                                                // (preview=false), authenticated with the own phone
                                                // and password, and with an empty from parameter.
                                                url = AppConfig.apiBaseUrl + "FileDownload?" +
                                                        "user=" + Data.connectionManager.getPhone() +
                                                        "&" + "token=" + Data.connectionManager.getPassword() +
                                                        "&" + "action=share" + "&" + "fileId=" + name + "&" + "preview=false" + "&" + "from=";
                                                Logger.logInfo(logTag, "fileId: " + name);

                                                // A null bitmap means the download produced nothing
                                                // usable. The loader is hidden and nothing is stored
                                                // or opened.
                                                Bitmap bmp = Utils2.getBigBitmapFromUrl(url);
                                                if (bmp != null) {
                                                    String savedName = "";
                                                    try {
                                                        // The bitmap is saved under a name made of the
                                                        // current seconds. A null result is turned into an
                                                        // exception, so the failure path below hides the
                                                        // loader and returns before the database is touched.
                                                        savedName = Utils2.saveBitmapToQuatelinFolder(bmp, System.currentTimeMillis() / 1000L + "");
                                                        if (savedName == null)
                                                            throw new Exception("image not saved");
                                                        try {
                                                            // The thumbnail file is deleted only after the full
                                                            // image has been saved, so a failed save leaves the
                                                            // thumbnail in place.
                                                            File file = new File(message.fileUri);
                                                            Logger.logInfo(logTag, "file deleted: " + file.delete());
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        Logger.logInfo(logTag, "FILE_DOWNLOAD Success " + savedName);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Logger.logInfo(logTag, "FILE_DOWNLOAD Failed");
                                                        Data.currentActivity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                row2.findViewById(R.id.avLoader).setVisibility(View.GONE);
                                                            }
                                                        });
                                                        return;
                                                    }

                                                    // Both file_uri and thumbnail point at the saved
                                                    // full image, so the message no longer contains
                                                    // "thumbnail" and later taps open it directly
                                                    // without downloading.
                                                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                                    ContentValues values = new ContentValues();
                                                    values.put("file_uri", savedName);
                                                    values.put("thumbnail", savedName);
                                                    ChatDatabase.getInstance(Data.currentActivity).updateMessage(message.messageId, values);
                                                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                                    message.fileUri = savedName;
                                                    // Data.currentAccount carries the message object to
                                                    // ImagePreviewActivity alongside the intent extras.
                                                    Data.currentAccount = message;
                                                    Intent intent = new Intent(context, ImagePreviewActivity.class);

                                                    intent.putExtra("chatJid", message.chatJid);
                                                    intent.putExtra("messageId", message.messageId);
                                                    intent.putExtra("ImageUri", message.fileUri);
                                                    intent.putExtra("Time", message.time);
                                                    intent.putExtra("SenderJid", message.senderJid);
                                                    intent.putExtra("SenderName", message.senderName);

                                                    // The preview is started from this worker thread,
                                                    // and only the loader change is posted to the UI
                                                    // thread.
                                                    context.startActivity(intent);

                                                    Data.currentActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            row2.findViewById(R.id.avLoader).setVisibility(View.GONE);
                                                        }
                                                    });
                                                } else {
                                                    Logger.logInfo(logTag, "FILE_DOWNLOAD Failed (bmp is null)");
                                                    Data.currentActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            row2.findViewById(R.id.avLoader).setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                            }
                                        };
                                        new Thread(r).start();
                                    } else {
                                        // Own images and already downloaded images open the
                                        // preview directly with the same extras as after a
                                        // download.
                                        Data.currentAccount = message;
                                        Intent intent = new Intent(context, ImagePreviewActivity.class);

                                        intent.putExtra("chatJid", message.chatJid);
                                        intent.putExtra("messageId", message.messageId);
                                        intent.putExtra("ImageUri", message.fileUri);
                                        intent.putExtra("Time", message.time);
                                        intent.putExtra("SenderJid", message.senderJid);
                                        intent.putExtra("SenderName", message.senderName);

                                        context.startActivity(intent);
                                    }
                                } else if (message.type == 2) {
                                    // a received video is downloaded into the app folder before it is played
                                    if (message.fileUri.contains("thumbnail") && !message.senderJid.equals(Data.connectionManager.getPhone())) {
                                        Logger.logInfo(logTag, "video download");
                                        // The play icon is hidden and the loader shown while the
                                        // video downloads. Both are restored on success and on
                                        // failure.
                                        row2.findViewById(R.id.ivPlay).setVisibility(View.GONE);
                                        row2.findViewById(R.id.avLoader).setVisibility(View.VISIBLE);
                                        Runnable r = new Runnable() {
                                            public void run() {
                                                String url = "";
                                                String name = "";

                                                // The same file-id extraction and download URL as
                                                // for images; see the "thumb_" example there.
                                                name = message.fileUri.substring(message.fileUri.indexOf("thumb_") + 6).replace("_thumbnail.jpeg", "");
                                                url = AppConfig.apiBaseUrl + "FileDownload?" +
                                                        "user=" + Data.connectionManager.getPhone() +
                                                        "&" + "token=" + Data.connectionManager.getPassword() +
                                                        "&" + "action=share" + "&" + "fileId=" + name + "&" + "preview=false" + "&" + "from=";
                                                Logger.logInfo(logTag, "fileId: " + name);

                                                String savedName = "";
                                                String fileType = "";
                                                String extension = "";

                                                long currentTime = 0;
                                                // The target file is named "vid_", then the current
                                                // seconds, then ".mp4". Example: second 1000 gives
                                                // vid_1000.mp4, inside the AppFolder directory in
                                                // external storage.
                                                fileType = "vid_";
                                                extension = ".mp4";
                                                currentTime = System.currentTimeMillis() / 1000L;
                                                String AppFolder = "Quatelin";
                                                File mediaStorageDir = null;
                                                if (Environment.getExternalStorageState() != null) {
                                                    mediaStorageDir = new File(
                                                            Environment.getExternalStorageDirectory(),
                                                            AppFolder);

                                                    // The directory is created when missing, and the
                                                    // result of mkdirs is not acted on. If it could not
                                                    // be created, opening the output stream fails and
                                                    // the failure path below runs.
                                                    if (!mediaStorageDir.exists()) {
                                                        if (!mediaStorageDir.mkdirs()) {
                                                        }
                                                    }

                                                    File _file = new File(mediaStorageDir.getPath()
                                                            + File.separator + fileType + currentTime + extension);
                                                    try {
                                                        // The response body is streamed straight into the
                                                        // file with Apache HttpClient. The output stream is
                                                        // closed in finally even when writeTo throws.
                                                        DefaultHttpClient httpClient = new DefaultHttpClient();
                                                        com.loopj.android.http.HttpGet get = new com.loopj.android.http.HttpGet(url);
                                                        HttpResponse response = httpClient.execute(get);
                                                        HttpEntity entity = response.getEntity();
                                                        File myFile = new File(mediaStorageDir.getPath() + File.separator
                                                                + fileType + currentTime + extension);
                                                        FileOutputStream fos = new FileOutputStream(myFile);
                                                        try {
                                                            entity.writeTo(fos);
                                                        } finally {
                                                            fos.close();
                                                        }
                                                        // _file and myFile name the same path, so savedName
                                                        // is the path of the file just written.
                                                        savedName = Uri.fromFile(_file).getPath();
                                                        Logger.logInfo(logTag, "FILE_DOWNLOAD Success " + savedName);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Logger.logInfo(logTag, "FILE_DOWNLOAD Failed");
                                                        Data.currentActivity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                row2.findViewById(R.id.avLoader).setVisibility(View.GONE);
                                                                row2.findViewById(R.id.ivPlay).setVisibility(View.VISIBLE);
                                                            }
                                                        });
                                                        // After a failed download the method returns before
                                                        // the database and the message are updated, so
                                                        // fileUri still refers to the thumbnail and a later
                                                        // tap tries again.
                                                        return;
                                                    }
                                                }

                                                // Only file_uri is changed for videos. The thumbnail
                                                // column keeps pointing at the preview image that
                                                // the row loads.
                                                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                                ContentValues values = new ContentValues();
                                                values.put("file_uri", savedName);
                                                ChatDatabase.getInstance(Data.currentActivity).updateMessage(message.messageId, values);
                                                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                                                message.fileUri = savedName;
                                                try {
                                                    Logger.logDebug(logTag, message.fileUri);
                                                    File mediaFile = new File(message.fileUri);
                                                    Intent intent2 = new Intent();
                                                    intent2.setAction(android.content.Intent.ACTION_VIEW);
                                                    if (mediaFile != null) {
                                                        if (mediaFile.exists()) {
                                                            intent2.setDataAndType(Uri.fromFile(mediaFile), "video/*");
                                                        } else {
                                                            intent2.setDataAndType(Uri.parse(message.fileUri), "video/*");
                                                        }
                                                    }
                                                    context.startActivity(intent2);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // The loader is hidden and the play icon restored
                                                // once the player intent has been sent.
                                                Data.currentActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        row2.findViewById(R.id.avLoader).setVisibility(View.GONE);
                                                        row2.findViewById(R.id.ivPlay).setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }
                                        };
                                        new Thread(r).start();
                                    } else {
                                        // Own or already downloaded videos open right away with
                                        // the same ACTION_VIEW intent, from the UI thread.
                                        try {
                                            Logger.logInfo(logTag, "video");
                                            Logger.logDebug(logTag, message.fileUri);
                                            mediaFile = new File(message.fileUri);
                                            Intent intent = new Intent();
                                            intent.setAction(android.content.Intent.ACTION_VIEW);
                                            if (mediaFile != null) {
                                                if (mediaFile.exists()) {
                                                    intent.setDataAndType(Uri.fromFile(mediaFile), "video/*");
                                                } else {
                                                    intent.setDataAndType(Uri.parse(message.fileUri), "video/*");
                                                }
                                            }
                                            context.startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else if (ChatActivity.selectedCount > 0) {
                                // selection mode: toggle this message in the shared selection
                                if (!message.selected) {
                                    // Selecting the message updates four shared places together:
                                    // the message flag, the Data.accounts list, the
                                    // selectedMessageIds map, which uses the id as both key and
                                    // value, and ChatActivity.selectedCount. The row is then
                                    // highlighted.
                                    message.selected = true;
                                    Data.accounts.add(message);
                                    Data.selectedMessageIds.put(message.messageId, message.messageId);
                                    ChatActivity.selectedCount++;

                                    row2.findViewById(R.id.rlMessage).setBackgroundColor(context.getResources().getColor(R.color.more_transparent_bg));
                                } else {
                                    message.selected = false;
                                    // Deselecting removes the message from Data.accounts by
                                    // messageId, clears its map entry, decrements the count and
                                    // removes the highlight.
                                    for (int k = 0; k < Data.accounts.size(); k++) {
                                        if (Data.accounts.get(k).messageId.equals(message.messageId)) {
                                            Data.accounts.remove(k);
                                        }
                                    }
                                    if (Data.selectedMessageIds.containsKey(message.messageId)) {
                                        Data.selectedMessageIds.remove(message.messageId);
                                    }
                                    ChatActivity.selectedCount--;
                                    row2.findViewById(R.id.rlMessage).setBackgroundDrawable(null);
                                }
                                // The share bar shows the new count and is visible only while at
                                // least one message stays selected.
                                ChatActivity.tvCntShare.setText("" + ChatActivity.selectedCount);
                                if (ChatActivity.selectedCount > 0) {
                                    ChatActivity.rlShare.setVisibility(View.VISIBLE);
                                } else {
                                    ChatActivity.rlShare.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }

        // The row is returned with no ViewHolder tag attached, because every call inflates a new
        // row and never reads a tag.
        return row;
    }

    /**
     * Holds the view references for a single getView call. Only the fields that match the row's
     * type are filled, and the others stay null.
     */
    private static class ViewHolder {
        RelativeLayout headerLayout;
        RelativeLayout messageLayout;
        ImageView previewImage;
        ImageView profileImage;
        TextView messageText;
        TextView senderNameText;
        TextView dateText;
        TextView timeText;
        TextView sharesText;
        ImageView verifiedImage;
        ImageView retryImage;
        ImageView playImage;
        TextView infoText;
        RelativeLayout loaderLayout;
    }
}
