/*
 * Builds a plain-text transcript of one chat from the chat database, writes it to a file in the
 * log directory and opens a share chooser with that file attached. The database is opened only for
 * the message and name reads and is closed before any formatting or file work. Each message
 * becomes one line of time, sender and body, and the export file is overwritten each time.
 */
package utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import data.ChatDatabase;
import data.ChatMessage;
import data.IdentityPrefs;

/**
 * Exports a chat as a text file and offers it to the apps that can send it. The user's own
 * messages are labelled with the given name, the others with their sender's name; pictures and
 * videos appear as a placeholder line.
 */
public class ExportUtils {

    public static void exportChat(Activity activity, String chatJid, String ownName) throws Exception {
        ChatDatabase.getInstance(activity).openDatabase();
        List<ChatMessage> messages = ChatDatabase.getAllChatMessages(chatJid);
        String chatName = ChatDatabase.getInstance(activity).getChatName2(chatJid);
        ChatDatabase.getInstance(activity).closeDatabase();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            String time = message.time;
            // Times made only of digits are read as Unix seconds and multiplied by 1000 for Date,
            // then formatted in the device's locale and time zone; other values are written as
            // stored, and a null time prints as "null".
            if (time != null && time.matches("[0-9]+")) {
                time = format.format(new Date(Long.parseLong(time) * 1000L));
            }
            String sender = message.senderName;
            // A sender matching either the stored identity or the stored phone is shown under
            // ownName; every other message keeps its senderName.
            if (message.senderJid != null && (message.senderJid.equals(IdentityPrefs.getIdentity())
                    || message.senderJid.equals(IdentityPrefs.getPhone()))) {
                sender = ownName;
            }
            String body;
            // Types 1 and 2 become placeholders, type 4 text is trimmed, and any other type is
            // written exactly as stored.
            if (message.type == 1) {
                body = "<image>";
            } else if (message.type == 2) {
                body = "<video>";
            } else if (message.type == 4) {
                body = message.text.trim();
            } else {
                body = message.text;
            }
            text.append(time).append(" - ").append(sender).append(": ").append(body).append("\n");
        }

        File directory = new File(Logger.logDirectory);
        directory.mkdirs();
        // Colons in the jid become underscores so none reaches the file name; opening with append
        // false replaces an earlier export of the same chat.
        File file = new File(directory, "chat_" + chatJid.replace(":", "_") + ".txt");
        FileWriter writer = new FileWriter(file, false);
        try {
            writer.write(text.toString());
        } finally {
            writer.close();
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, chatName);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The chooser title and the subject are both the chat's name.
        activity.startActivity(Intent.createChooser(sendIntent, chatName));
    }
}
