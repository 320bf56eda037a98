/*
 * Stores and reads the app's chats, messages, group members, contacts, call log and identities in
 * one SQLite database, and turns chats with their messages into a backup JSON and back. A caller
 * first gets the singleton with getInstance, which builds the open helper, then calls
 * openDatabase, which sets the shared static handle that every query and write here goes through;
 * closeDatabase releases that handle by reference count. Most reads run a raw query, walk the
 * cursor and build record objects from fixed column positions that follow the CREATE TABLE order
 * in DatabaseHelper, so any schema change must keep those positions in step. Chats are mostly
 * scoped to the current identity from Data.connectionManager, and one-to-one chat jids carry a ':'
 * plus an owner suffix, which both the backup restore and the version upgrade add when it is
 * missing.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.xmpp.XmppClient;
import utils.Logger;
import utils.PhoneNumberUtils;
import utils.Utils2;

/**
 * Singleton whose static and instance methods share the same static handle; the static ones can be
 * called without an instance, but they still need openDatabase to have run first.
 */
public class ChatDatabase {

    private static final String TAG = ChatDatabase.class.getSimpleName();
    /**
     * Set once by getInstance and stays null until then; the upgrade thread in
     * DatabaseHelper.onUpgrade reads it to reopen and release the handle.
     */
    private static ChatDatabase instance = null;
    /**
     * Created together with instance; openDatabase calls getWritableDatabase on it, which creates
     * or upgrades the schema on first open.
     */
    private static DatabaseHelper dbHelper = null;
    /**
     * Shared handle assigned by openDatabase; each query and write in this class uses it directly,
     * so calling any of them before openDatabase, or after the last closeDatabase, acts on a null
     * or closed database.
     */
    public static SQLiteDatabase database = null;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the handle is closed only
     * when this drops back to zero.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Private so getInstance is the only way to build the singleton.
     */
    private ChatDatabase() {

    }

    // Restores chats and their messages from a backup JSON
    public static void parseBackupJson(String json) {
        // A missing key, a non-JSON input or an unparsable message type lands in the outer catch
        // and stops the restore at that point. Chats and messages already inserted stay in the
        // database, because nothing here wraps the inserts in a transaction.
        try {
            JSONArray jArrayBackup = new JSONObject(json).getJSONArray("backup");
            for (int i = 0; i < jArrayBackup.length(); i++) {
                JSONObject jsonChatObj = jArrayBackup.getJSONObject(i);
                // getString throws JSONException when a key is absent, so each chat entry must
                // carry all six of these keys.
                String chatJid = jsonChatObj.getString("conversationJid");
                String chatName = jsonChatObj.getString("conversationName");
                String lastModify = jsonChatObj.getString("lastModify");
                String lastMessage = jsonChatObj.getString("lastMessage");
                String isGroup = jsonChatObj.getString("isGroup");
                String identity = jsonChatObj.getString("identity");
                String chatType = "chat";
                String isMucMessage;
                // Only the exact string "YES" marks a group; any other value, including "yes",
                // gives a one-to-one chat of type "chat".
                if (isGroup.equals("YES")) {
                    chatType = "muc";
                    isMucMessage = "true";
                } else {
                    // Example: chatJid "123" with identity "456" becomes "123:456". A jid that
                    // already holds ':' is kept as is, which matches the form upgradeChatsJids2
                    // gives to older rows.
                    if (!chatJid.contains(":")) {
                        chatJid = chatJid + ":" + identity;
                    }
                    isMucMessage = "false";
                }
                // Arguments follow the chats column order that getChats reads. lastModify fills
                // both created and timestamp, the chat name is given again as the description, and
                // the flag and uri slots take fixed values.
                ChatRecord chat = new ChatRecord(chatJid, chatName, lastMessage, chatName, identity, chatType,
                        lastModify, lastModify, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", "");
                Logger.logInfo("backup_test", "chatJid: " + chatJid);
                // chats.chat_jid is UNIQUE ON CONFLICT IGNORE, so restoring a chat that already
                // exists leaves its row untouched, while its messages below are still inserted.
                addChat(chat);
                // The group is joined on the server only while the XMPP connection is live; an
                // offline restore just stores the chat row.
                if (isGroup.equals("YES") && XmppClient.connection != null && XmppClient.connection.isConnected()) {
                    Data.connectionConfig.joinGroup2(chatJid, Data.connectionManager.getIdentity());
                }
                JSONArray jArrayMessages = jsonChatObj.getJSONArray("convMessages");
                for (int j = 0; j < jArrayMessages.length(); j++) {
                    JSONObject jsonMessageObj = jArrayMessages.getJSONObject(j);
                    // The backup's delivery code is mapped back to the stored status by
                    // Utils2.reverseMapCode before the message is built.
                    String status = Utils2.reverseMapCode(jsonMessageObj.getString("deliveryStatus"));
                    String sender = jsonMessageObj.getString("sender");
                    String text = jsonMessageObj.getString("text");
                    String messageId = jsonMessageObj.getString("messageId");
                    String messageType = jsonMessageObj.getString("messageType");
                    String date = jsonMessageObj.getString("date");
                    ChatMessage msg;
                    // Message type "9" is treated as a shared file. Every other type is decoded
                    // with Utils2.mapDecode and parsed as an int, and a NumberFormatException
                    // there is not caught per message, so it ends the whole restore.
                    if (!messageType.equals("9")) {
                        msg = new ChatMessage(messageId, chatJid, sender, sender, text, date, "0", status, "false",
                                isMucMessage, Integer.parseInt(Utils2.mapDecode(messageType)), "", null, 0);
                    } else if (jsonMessageObj.has("fileId") && jsonMessageObj.has("cType")) {
                        // shared file: fetch a preview to use as thumbnail
                        try {
                            String fileId = jsonMessageObj.getString("fileId");
                            String contentType = jsonMessageObj.getString("cType");
                            // Example: cType "video/mp4" gives type "2" and "image/jpeg" gives
                            // "1"; any other content type keeps "9", which is parsed straight to 9
                            // without mapDecode.
                            String fileType = contentType.equals("image/jpeg") ? "1"
                                    : contentType.equals("video/mp4") ? "2" : messageType;
                            // Builds a preview request for the shared file from the account
                            // credentials and the fileId, with preview=true so only a small image
                            // is fetched.
                            String url = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone()
                                    + "&token=" + Data.connectionManager.getPassword() + "&action=share&fileId="
                                    + fileId + "&preview=true&from=";
                            Logger.logInfo(TAG, "url for fileId: " + fileId);
                            String thumbnail = "";
                            // The preview is fetched synchronously, once per shared-file message.
                            // Any failure only leaves thumbnail as "", and the message is still
                            // stored.
                            try {
                                Bitmap bitmap = Utils2.getSmallBitmapFromUrl(url, 500);
                                if (bitmap != null) {
                                    // The saved bitmap's path is used as both the file uri and the
                                    // thumbnail of the message built below.
                                    thumbnail = Utils2.saveBitmapToQuatelinFolder(bitmap, "thumb_" + fileId + "_thumbnail");
                                    Logger.logInfo(TAG, "FILE_DOWNLOAD Success " + thumbnail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.logInfo(TAG, "FILE_DOWNLOAD Failed chatShareFile Exception: " + e);
                            }
                            msg = new ChatMessage(messageId, chatJid, sender, sender, text, date, "0", status, "false",
                                    isMucMessage, Integer.parseInt(fileType), thumbnail, thumbnail, fileId, 0);
                        } catch (Exception e) {
                            // Any other failure in the shared-file branch drops only this message;
                            // the loop goes on with the next one.
                            Logger.logWarning(TAG, "image/video message Exception: " + e);
                            msg = null;
                        }
                    } else {
                        // A type "9" entry lacking fileId or cType has nothing to point at, so it
                        // is skipped.
                        msg = null;
                    }
                    if (msg != null) {
                        addMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logWarning(TAG, "parseBackupJson() Exception: " + e);
        }
    }

    /**
     * Synchronized so that two threads racing on first use cannot build two helpers. The context
     * argument is replaced by Data.appContext and is otherwise ignored; later calls just return
     * the existing instance.
     */
    public synchronized static ChatDatabase getInstance(Context context) {
        context = Data.appContext;
        if (instance == null) {
            instance = new ChatDatabase();
            dbHelper = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Static so parseBackupJson can call it without an instance. A jid already in chats is
     * silently ignored by the column's conflict clause, and the row id returned by insert is
     * discarded.
     */
    public static void addChat(ChatRecord chat) {
        Logger.logDebug(TAG, "addChat jid: " + chat.jid);
        ContentValues values = new ContentValues();
        values.put("chat_jid", chat.jid);
        values.put("name", chat.name);
        values.put("subject", chat.subject);
        values.put("description", chat.description);
        values.put("owner", chat.owner);
        values.put("type", chat.type);
        values.put("created", chat.timeCreated);
        values.put("timestamp", chat.timestamp);
        values.put("muting_time", chat.mutingTime);
        values.put("muted_till", chat.mutedTill);
        values.put("is_public", chat.isPublic);
        values.put("is_banned", chat.isBanned);
        values.put("is_fav", chat.isFav);
        values.put("is_own", chat.isOwn);
        values.put("uri", chat.imagePath);
        // Unlike the read methods, this insert does not set the call_* columns, so they take their
        // schema defaults (0 or '').
        ChatDatabase.database.insert("chats", null, values);
    }

    /**
     * msg.status is written to the is_own column. The other methods of this class treat that
     * column as the delivery status (updateMessageStatus, getDelayedMessages, resetFileStatus).
     */
    public static void addMessage(ChatMessage msg) {
        Logger.logDebug(TAG, "addMessage add to chatJid: " + msg.chatJid);
        ContentValues values = new ContentValues();
        values.put("message_id", msg.messageId);
        values.put("message", msg.text);
        values.put("sender_jid", msg.senderJid);
        values.put("sender_name", msg.senderName);
        values.put("chat_jid", msg.chatJid);
        values.put("time", msg.time);
        values.put("is_own", msg.status);
        values.put("is_new", msg.isNew);
        values.put("is_muted", msg.isMuted);
        values.put("type", msg.type);
        values.put("file_uri", msg.fileUri);
        values.put("file_id", msg.fileId);
        values.put("file_size", msg.fileSize);
        values.put("file_status", msg.fileStatus);
        values.put("thumbnail", msg.thumbnailUri);
        values.put("is_muc_message", msg.isMuc);
        values.put("file_counter", msg.fileCounter);
        // messages.message_id is UNIQUE ON CONFLICT REPLACE, so adding an id that already exists
        // deletes the old row and inserts this one under a new _id.
        ChatDatabase.database.insert("messages", null, values);
    }

    /**
     * Matches on chat_jid alone, without owner, so the update reaches the row whichever identity
     * owns it.
     */
    public static void updateChat(String chatJid, ContentValues values) {
        Logger.logDebug(TAG, "updateChat " + chatJid);
        ChatDatabase.database.update("chats", values, "chat_jid = ?", new String[]{String.valueOf(chatJid)});
    }

    /**
     * Matches on message_id only, across all chats.
     */
    public static void updateMessage(String messageId, ContentValues values) {
        Logger.logDebug(TAG, "updateMessage  values: " + values.toString());
        ChatDatabase.database.update("messages", values, "message_id = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * Chats for the given owner, newest timestamp first. It reads columns 1 to 15 into the
     * 15-argument ChatRecord, so the call_* columns 16 to 19 are not loaded.
     */
    public static List<ChatRecord> getChats(String owner) {
        Logger.logInfo(TAG, "getChats");
        List<ChatRecord> mList = new ArrayList<ChatRecord>();
        String query = "SELECT * FROM chats" + " WHERE owner = ? ORDER BY timestamp DESC";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(owner)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column i feeds argument i: chat_jid, name, subject, description, owner,
                    // type, created, timestamp, muting_time, muted_till, is_public, is_banned,
                    // is_fav, is_own, uri.
                    ChatRecord chat = new ChatRecord(cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7), cursor.getString(8),
                            cursor.getString(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getString(13), cursor.getString(14),
                            cursor.getString(15));
                    mList.add(chat);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Gives every one-to-one chat jid without ':' the suffix ":" plus the account phone. Example:
     * "5550001" becomes "5550001:<phone>". Group rows (type 'muc') are not selected.
     */
    public static void upgradeChatsJids2() {
        Logger.logInfo(TAG, "upgradeChatsJids");
        String query = "SELECT chat_jid FROM " + "chats WHERE type = 'chat'";
        Cursor cursor = ChatDatabase.database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String chatJid = cursor.getString(0);
                    // If the suffixed jid already exists, the IGNORE clause on chat_jid makes the
                    // update skip this row, so it keeps its old jid.
                    if (!chatJid.contains(":")) {
                        ContentValues valuesNewChatJid = new ContentValues();
                        valuesNewChatJid.put("chat_jid", chatJid + ":" + Data.connectionManager.getPhone());
                        ChatDatabase.updateChat(chatJid, valuesNewChatJid);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Logger.logInfo(TAG, "upgradeChatsJids finish");
    }

    /**
     * Gives short message chat jids the same ":"+phone suffix, so messages keep matching the chat
     * rows renamed by upgradeChatsJids2.
     */
    public static void upgradeMessagesJids() {
        Logger.logInfo(TAG, "upgradeMessagesJids");
        String query = "SELECT chat_jid,message_id FROM " + "messages";
        Cursor cursor = ChatDatabase.database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String chatJid = cursor.getString(0);
                    String msgId = cursor.getString(1);
                    // Only jids under 20 characters that lack ':' change. Example: "5550001"
                    // becomes "5550001:<phone>", while a jid of 20 or more characters is left as
                    // it is.
                    if (chatJid.length() < 20 && !chatJid.contains(":")) {
                        ContentValues valuesNewChatJid = new ContentValues();
                        valuesNewChatJid.put("chat_jid", chatJid + ":" + Data.connectionManager.getPhone());
                        // Updates by message_id, so each message row gets its own UPDATE as the
                        // cursor walks.
                        ChatDatabase.updateMessage(msgId, valuesNewChatJid);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Logger.logInfo(TAG, "upgradeMessagesJids finish");
    }

    /**
     * Same as getChats, with the owner taken from the current identity.
     */
    public static List<ChatRecord> getOwnChats() {
        Logger.logInfo(TAG, "getChats");
        List<ChatRecord> mList = new ArrayList<>();
        String query = "SELECT * FROM chats" + " WHERE owner = ?" + " ORDER BY timestamp DESC";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity())});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatRecord chat = new ChatRecord(cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7), cursor.getString(8),
                            cursor.getString(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getString(13), cursor.getString(14),
                            cursor.getString(15));
                    mList.add(chat);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Chats of every owner, newest timestamp first. createBackupJson2 relies on it so a backup
     * covers all identities.
     */
    public static List<ChatRecord> getAllChats() {
        Logger.logInfo(TAG, "getAllChats");
        List<ChatRecord> mList = new ArrayList<>();
        String query = "SELECT * FROM chats" + " ORDER BY timestamp DESC";
        Cursor cursor = ChatDatabase.database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatRecord chat = new ChatRecord(cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7), cursor.getString(8),
                            cursor.getString(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getString(13), cursor.getString(14),
                            cursor.getString(15));
                    mList.add(chat);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Builds the JSON that parseBackupJson reads: a "backup" array with one object per chat, each
     * holding its "convMessages", plus a "backupSettings" object. It returns "" if building the
     * JSON throws.
     */
    public static String createBackupJson2() {
        Logger.logDebug(TAG, "createBackupJson");
        String result = "";
        try {
            List<ChatRecord> listChats = getAllChats();
            JSONArray jArrayBackup = new JSONArray();
            for (int i = 0; i < listChats.size(); i++) {
                JSONObject jsonChatObj = new JSONObject();
                jsonChatObj.put("conversationJid", listChats.get(i).jid);
                jsonChatObj.put("conversationName", listChats.get(i).name);
                jsonChatObj.put("lastModify", listChats.get(i).timestamp);
                jsonChatObj.put("lastMessage", listChats.get(i).subject);
                jsonChatObj.put("identity", listChats.get(i).owner);
                // type is compared as a string; only "muc" marks a group, and every other value is
                // written as "NO".
                if (listChats.get(i).type.equals("muc")) {
                    jsonChatObj.put("isGroup", "YES");
                } else {
                    jsonChatObj.put("isGroup", "NO");
                }
                JSONArray jArrayMessages = new JSONArray();
                // Issues one more query per chat, so a backup costs one query for the chats plus
                // one per chat.
                List<ChatMessage> listMessages = getAllChatMessages(listChats.get(i).jid);
                for (int j = 0; j < listMessages.size(); j++) {
                    JSONObject jsonMessageObj = new JSONObject();
                    // A JSONException on one message is only printed, and the partly filled object
                    // is still appended to the array below.
                    try {
                        jsonMessageObj.put("deliveryStatus", Utils2.mapStatusToCode(listMessages.get(j).status));
                        jsonMessageObj.put("sender", listMessages.get(j).senderJid);
                        jsonMessageObj.put("text", listMessages.get(j).text);
                        jsonMessageObj.put("messageId", listMessages.get(j).messageId);
                        // The numeric message type is turned into a string and encoded with
                        // Utils2.mapEncode, the counterpart of the mapDecode used on restore.
                        jsonMessageObj.put("messageType", Utils2.mapEncode("" + listMessages.get(j).type));
                        jsonMessageObj.put("date", listMessages.get(j).time);
                        jsonMessageObj.put("identity", listChats.get(i).owner);

                        // Image (1) and video (2) messages also carry the file fields. fileName is
                        // built from the message time, so time "1234" gives "1234.jpeg".
                        if (listMessages.get(j).type == 1) {
                            jsonMessageObj.put("fileId", listMessages.get(j).fileId);
                            jsonMessageObj.put("cType", "image/jpeg");
                            jsonMessageObj.put("fileName", listMessages.get(j).time + ".jpeg");
                            jsonMessageObj.put("size", listMessages.get(j).fileSize);
                            jsonMessageObj.put("textMessage", " ");
                        } else if (listMessages.get(j).type == 2) {
                            jsonMessageObj.put("fileId", listMessages.get(j).fileId);
                            jsonMessageObj.put("cType", "video/mp4");
                            jsonMessageObj.put("fileName", listMessages.get(j).time + ".mp4");
                            jsonMessageObj.put("size", listMessages.get(j).fileSize);
                            jsonMessageObj.put("textMessage", " ");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jArrayMessages.put(jsonMessageObj);
                }
                jsonChatObj.put("convMessages", jArrayMessages);
                jArrayBackup.put(jsonChatObj);
            }
            // A failure while reading the phone is caught here, so the backup is still produced
            // with an empty user.
            String user = "";
            try {
                user = Data.connectionManager.getPhone();
            } catch (Exception e) {
                Logger.logWarning(TAG, "createBackupJson() user Exception: " + e);
            }
            JSONObject jsonBackupSettings = new JSONObject();
            jsonBackupSettings.put("user", user);
            jsonBackupSettings.put("os", "android");
            jsonBackupSettings.put("updatesCounter", "" + Data.getUpdatesCounter());
            jsonBackupSettings.put("serializeVer", "0");
            // Seconds since the epoch: 12345678 ms becomes "12345".
            jsonBackupSettings.put("date", "" + System.currentTimeMillis() / 1000);
            jsonBackupSettings.put("encVersion", "0");
            jsonBackupSettings.put("autoBackupDays", "0");
            jsonBackupSettings.put("title", "ParloBackup");
            JSONObject jsonDataObj = new JSONObject();
            jsonDataObj.put("backup", jArrayBackup);
            jsonDataObj.put("backupSettings", jsonBackupSettings);
            result = jsonDataObj.toString();
        } catch (JSONException e) {
            Logger.logWarning(TAG, "createBackupJson() Exception: " + e);
        }
        Logger.logWarning(TAG, "createBackupJson() " + result);
        return result;
    }

    /**
     * The inner DESC order has no LIMIT, so the net result is the whole chat in ascending time.
     * time is a TEXT column, so the order is by string comparison.
     */
    public static List<ChatMessage> getAllChatMessages(String chatJid) {
        Logger.logDebug(TAG, "getAllChatMessages chatJid: " + chatJid);
        List<ChatMessage> mList = new ArrayList<ChatMessage>();
        String query = "SELECT * FROM (SELECT * FROM messages WHERE chat_jid = ?"
                + " ORDER BY time DESC) sub ORDER BY time ASC";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Maps the message columns in this order: message_id, chat_jid, sender_jid,
                    // sender_name, message, time, is_new, is_own, is_muted, is_muc_message, type,
                    // file_uri, thumbnail, file_id, file_counter, file_status.
                    ChatMessage msg = new ChatMessage(cursor.getString(1), cursor.getString(4),
                            cursor.getString(5), cursor.getString(6), cursor.getString(2),
                            cursor.getString(7), cursor.getString(15), cursor.getString(14),
                            cursor.getString(16), cursor.getString(13), cursor.getInt(3),
                            cursor.getString(8), cursor.getString(12), cursor.getString(9),
                            cursor.getInt(17), cursor.getInt(11));
                    mList.add(msg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Looks up a member's stored name across all groups. It returns "" when the jid is absent or
     * every matching row has an empty or null name.
     */
    public String getMemberName(String jidMember) {
        Logger.logInfo(TAG, "getMemberName");
        String res = "";
        String query = "SELECT * FROM members" + " WHERE member_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(jidMember)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Column 8 is member_name; a null value becomes "".
                        res = cursor.getString(8) != null ? cursor.getString(8) : "";
                    } catch (Exception e) {
                        Logger.logWarning(TAG, "getMembers() Exception: " + e);
                    }
                } while (cursor.moveToNext() && res.equals(""));
            }
            cursor.close();
        }
        return res;
    }

    public void deleteMembers(String chatJid) {
        Logger.logInfo(TAG, "deleteMembers chatJid: " + chatJid);
        // Removes every member row of that group; the chat row and its messages are left as they
        // are.
        ChatDatabase.database.delete("members", "chat_jid = ?", new String[]{String.valueOf(chatJid)});
    }



    /**
     * Matches the phone as given, or "0" followed by PhoneNumberUtils.removePrefixNoPlus2(phone); the first matching
     * row wins. Any exception, including one from removePrefixNoPlus2, yields "".
     */
    public String getContactName(String phone) {
        String contactName = "";
        try{
            String phoneNumberCC = PhoneNumberUtils.removePrefixNoPlus2(phone);
            String phoneNumberLocal = "0"+phoneNumberCC;
            String query = "SELECT contact_name FROM contacts WHERE contact_phone = ? OR contact_phone = ?";
            Cursor cursor = ChatDatabase.database.rawQuery(query,
                    new String[]{String.valueOf(phone), phoneNumberLocal});
            if (cursor != null) {
                // moveToFirst comes before the count check; with zero rows the read is skipped and
                // "" is returned.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    contactName = cursor.getString(0);
                }
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            contactName = "";
        }
        return contactName;
    }

    /**
     * Matches only the exact phone string, unlike getContactName. It returns "" when no row
     * exists, and whatever the column holds (null included) otherwise.
     */
    public String getContactUri(String phone) {
        String query = "SELECT contact_uri FROM contacts WHERE contact_phone = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(phone)});
        String contact_uri = "";
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                contact_uri = cursor.getString(0);
            }
            cursor.close();
        }
        return contact_uri;
    }

    /**
     * Builds a ContactInfo from the first contact row with this phone, or returns null when there
     * is none.
     */
    public ContactInfo getContactByPhone(String phone) {
        ContactInfo contact = null;
        String query = "SELECT * FROM contacts WHERE contact_phone = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(phone)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<String> numbers = new ArrayList<>();
                // contact_numbers is split on ", " and every piece is kept, so an empty column
                // gives a list holding one "" entry.
                String[] num = cursor.getString(5).split(", ");
                for (int j = 0; j < num.length; j++) {
                    numbers.add(num[j]);
                }
                ArrayList<String> emails = new ArrayList<>();
                // Empty pieces are dropped from the emails, so "" gives an empty list and "a@x,
                // b@y" gives two entries.
                String[] eml = cursor.getString(6).split(", ");
                for (int j = 0; j < eml.length; j++) {
                    if(!eml[j].equals("")){
                        emails.add(eml[j]);
                    }
                }
                List<PhoneNumber> mobileNumbers = new ArrayList<>();
                // Columns 7 to 9 hold JSON arrays of {number, cc, hasCC} objects. A parse error
                // ends only that list, keeping the entries added before it, and the contact is
                // still returned.
                try {
                    JSONArray mobileArray = new JSONArray(cursor.getString(7));
                    for (int j = 0; j < mobileArray.length(); j++) {
                        JSONObject mobileObj = new JSONObject(mobileArray.get(j).toString());
                        mobileNumbers.add(new PhoneNumber(mobileObj.getString("number"), mobileObj.getString("cc"), mobileObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<PhoneNumber> homeNumbers = new ArrayList<>();
                try {
                    JSONArray homeArray = new JSONArray(cursor.getString(8));
                    for (int j = 0; j < homeArray.length(); j++) {
                        JSONObject homeObj = new JSONObject(homeArray.get(j).toString());
                        homeNumbers.add(new PhoneNumber(homeObj.getString("number"), homeObj.getString("cc"), homeObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<PhoneNumber> officeNumbers = new ArrayList<>();
                try {
                    JSONArray officeArray = new JSONArray(cursor.getString(9));
                    for (int j = 0; j < officeArray.length(); j++) {
                        JSONObject officeObj = new JSONObject(officeArray.get(j).toString());
                        officeNumbers.add(new PhoneNumber(officeObj.getString("number"), officeObj.getString("cc"), officeObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // contact_id is parsed with Integer.parseInt outside any try, so a non-numeric id
                // throws out of this method. The following strings are contact_name,
                // contact_status, contact_uri and contact_phone.
                ContactInfo contactInfo = new ContactInfo(Integer.parseInt(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(10), numbers, emails,
                        mobileNumbers, homeNumbers, officeNumbers);
                contact = contactInfo;
            }
            cursor.close();
        }
        return contact;
    }

    /**
     * Same mapping as getContactByPhone, keyed on contact_id, which the schema keeps unique.
     */
    public ContactInfo getContactById(String con_id) {
        ContactInfo contact = null;
        String query = "SELECT * FROM contacts WHERE contact_id = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(con_id)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<String> numbers = new ArrayList<>();
                String[] num = cursor.getString(5).split(", ");
                for (int j = 0; j < num.length; j++) {
                    numbers.add(num[j]);
                }
                ArrayList<String> emails = new ArrayList<>();
                String[] eml = cursor.getString(6).split(", ");
                for (int j = 0; j < eml.length; j++) {
                    if(!eml[j].equals("")){
                        emails.add(eml[j]);
                    }
                }
                List<PhoneNumber> mobileNumbers = new ArrayList<>();
                try {
                    JSONArray mobileArray = new JSONArray(cursor.getString(7));
                    for (int j = 0; j < mobileArray.length(); j++) {
                        JSONObject mobileObj = new JSONObject(mobileArray.get(j).toString());
                        mobileNumbers.add(new PhoneNumber(mobileObj.getString("number"), mobileObj.getString("cc"), mobileObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<PhoneNumber> homeNumbers = new ArrayList<>();
                try {
                    JSONArray homeArray = new JSONArray(cursor.getString(8));
                    for (int j = 0; j < homeArray.length(); j++) {
                        JSONObject homeObj = new JSONObject(homeArray.get(j).toString());
                        homeNumbers.add(new PhoneNumber(homeObj.getString("number"), homeObj.getString("cc"), homeObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<PhoneNumber> officeNumbers = new ArrayList<>();
                try {
                    JSONArray officeArray = new JSONArray(cursor.getString(9));
                    for (int j = 0; j < officeArray.length(); j++) {
                        JSONObject officeObj = new JSONObject(officeArray.get(j).toString());
                        officeNumbers.add(new PhoneNumber(officeObj.getString("number"), officeObj.getString("cc"), officeObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ContactInfo contactInfo = new ContactInfo(Integer.parseInt(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(10), numbers, emails,
                        mobileNumbers, homeNumbers, officeNumbers);
                contact = contactInfo;
            }
            cursor.close();
        }
        return contact;
    }

    public ContactInfo getVisibleContactByPhone(String phone) {
        ContactInfo contact = null;
        // A row whose contact_status is NULL is also excluded, because NULL != 'invisible' is not
        // true in SQL.
        String query = "SELECT * FROM contacts WHERE contact_phone = ? AND contact_status != 'invisible'";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(phone)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<String> numbers = new ArrayList<>();
                String[] num = cursor.getString(5).split(", ");
                for (int j = 0; j < num.length; j++) {
                    numbers.add(num[j]);
                }
                ArrayList<String> emails = new ArrayList<>();
                String[] eml = cursor.getString(6).split(", ");
                for (int j = 0; j < eml.length; j++) {
                    if(!eml[j].equals("")){
                        emails.add(eml[j]);
                    }
                }
                List<PhoneNumber> mobileNumbers = new ArrayList<>();
                try {
                    JSONArray mobileArray = new JSONArray(cursor.getString(7));
                    for (int j = 0; j < mobileArray.length(); j++) {
                        JSONObject mobileObj = new JSONObject(mobileArray.get(j).toString());
                        mobileNumbers.add(new PhoneNumber(mobileObj.getString("number"), mobileObj.getString("cc"), mobileObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<PhoneNumber> homeNumbers = new ArrayList<>();
                try {
                    JSONArray homeArray = new JSONArray(cursor.getString(8));
                    for (int j = 0; j < homeArray.length(); j++) {
                        JSONObject homeObj = new JSONObject(homeArray.get(j).toString());
                        homeNumbers.add(new PhoneNumber(homeObj.getString("number"), homeObj.getString("cc"), homeObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<PhoneNumber> officeNumbers = new ArrayList<>();
                try {
                    JSONArray officeArray = new JSONArray(cursor.getString(9));
                    for (int j = 0; j < officeArray.length(); j++) {
                        JSONObject officeObj = new JSONObject(officeArray.get(j).toString());
                        officeNumbers.add(new PhoneNumber(officeObj.getString("number"), officeObj.getString("cc"), officeObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ContactInfo contactInfo = new ContactInfo(Integer.parseInt(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(10), numbers, emails,
                        mobileNumbers, homeNumbers, officeNumbers);
                contact = contactInfo;
            }
            cursor.close();
        }
        return contact;
    }

    /**
     * Call log rows for one chat, newest call_time first; call_time is TEXT, so the order is by
     * string comparison.
     */
    public List<HistoryEntry> getLogCalls(String chatJid) {
        Logger.logInfo(TAG, "getLogCalls");
        List<HistoryEntry> mList = new ArrayList<>();
        String query = "SELECT * FROM log WHERE chat_jid = ? ORDER BY call_time DESC";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HistoryEntry log = new HistoryEntry(cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getInt(4), cursor.getInt(5));
                    mList.add(log);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Counts the rows by loading them into a cursor and reading getCount, rather than with SQL
     * COUNT.
     */
    public int getLogCallsCount(String chatJid) {
        Logger.logInfo(TAG, "getLogCalls");
        String query = "SELECT * FROM log WHERE chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(chatJid)});
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public void deleteIdentity(String number) {
        Logger.logInfo(TAG, "deleteIdentity " + number);
        ChatDatabase.database.delete("identities", "number = ?", new String[]{String.valueOf(number)});
    }

    /**
     * Returns null when no identity has this number or when reading the row throws.
     */
    public NumberRecord getIdentityByNumber(String number) {
        Logger.logInfo(TAG, "getIdentityByNumber number: " + number);
        NumberRecord numberRecord = null;
        try {
            String query = "SELECT * FROM identities WHERE number = ?";
            Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(number)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // lock (column 3) and mute (column 16) are read as ints; all the other
                    // identity columns are read as strings, in schema order.
                    numberRecord = new NumberRecord(cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getString(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7), cursor.getString(8),
                            cursor.getString(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getString(13), cursor.getString(14),
                            cursor.getString(15), cursor.getInt(16));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numberRecord;
    }

    /**
     * Reference-counted open: each call adds one to openCount and must be matched by a
     * closeDatabase. Example: open, open, close leaves the count at 1 and the handle open.
     */
    public synchronized SQLiteDatabase openDatabase() {
        try {
            // Reopens on the first open, and also whenever the handle is null or was closed, even
            // while the count is above one.
            if(openCount.incrementAndGet() == 1 || database == null || !database.isOpen()) {
                database = dbHelper.getWritableDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return database;
        }
        return database;
    }

    /**
     * Groups of the current identity with the given call_status. This uses the 19-argument
     * ChatRecord, so the call_* columns are loaded too.
     */
    public List<ChatRecord> getGroupsByCallStatus(int callStatus) {
        Logger.logDebug(TAG, "getGroupsByCallStatus");
        List<ChatRecord> mList = new ArrayList<ChatRecord>();
        // callStatus is an int joined into the SQL text, so only a number can appear there.
        String query = "SELECT * FROM chats WHERE owner = ?" + " AND type= 'muc' AND call_status= " + callStatus + " ORDER BY timestamp DESC";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity())});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatRecord chat = new ChatRecord(cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7), cursor.getString(8),
                            cursor.getString(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getString(13), cursor.getString(14),
                            cursor.getString(15), cursor.getInt(16), cursor.getString(17),
                            cursor.getString(18), cursor.getString(19));
                    mList.add(chat);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Returns the newest messagesOnScreen messages in ascending order. Example: with times 1 to 5
     * and a limit of 3, the inner query takes 5, 4, 3 and the outer one returns 3, 4, 5.
     */
    public List<ChatMessage> getMessages(String chatJid, int messagesOnScreen) {
        Logger.logDebug(TAG, "getMessages chatJid: " + chatJid);
        List<ChatMessage> mList = new ArrayList<ChatMessage>();
        String query = "SELECT * FROM (SELECT * FROM messages WHERE chat_jid = ? ORDER BY time DESC LIMIT " + messagesOnScreen + ") sub ORDER BY time ASC";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage msg = new ChatMessage(cursor.getString(1), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(2), cursor.getString(7), cursor.getString(15), cursor.getString(14), cursor.getString(16), cursor.getString(13), cursor.getInt(3), cursor.getString(8), cursor.getString(12), cursor.getString(9), cursor.getInt(17), cursor.getInt(11));
                    mList.add(msg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Works as an upsert keyed on contact_id: the insert is ignored when the id already exists
     * (UNIQUE ON CONFLICT IGNORE), and the update that follows then writes the new values over
     * that row.
     */
    public void addContact(ContentValues contactRow) {
        ChatDatabase.database.insert("contacts", null, contactRow);
        ChatDatabase.database.update("contacts", contactRow, "contact_id = ?",
                new String[]{String.valueOf(contactRow.getAsString("contact_id"))});
    }

    /**
     * Each call adds a new row, since the log table has no unique key apart from _id.
     */
    public void addLog(HistoryEntry log) {
        Logger.logInfo(TAG, "addLog");
        ContentValues values = new ContentValues();
        values.put("chat_jid", log.chatJid);
        values.put("caller_jid", log.number);
        values.put("call_time", log.timestamp);
        values.put("type", log.callType);
        values.put("count", log.count);
        ChatDatabase.database.insert("log", null, values);
    }

    /**
     * identities.number is UNIQUE ON CONFLICT REPLACE, so adding a number that already exists
     * replaces its whole row.
     */
    public void addIdentity(NumberRecord identity) {
        Logger.logInfo(TAG, "addIdentity");
        ContentValues values = new ContentValues();
        values.put("number", identity.identity);
        values.put("city_id", identity.cityId);
        values.put("country", identity.countryCode);
        values.put("end_timestamp", identity.expiryTime);
        values.put("lock", identity.lockState);
        values.put("number_name", identity.numberName);
        values.put("profile_name", identity.profileName);
        values.put("password", identity.password);
        values.put("status", identity.status);
        values.put("uri", identity.identityUri);
        values.put("price", identity.price);
        values.put("free", identity.free);
        values.put("color", identity.color);
        values.put("cycle", identity.cycle);
        values.put("lock_timestamp", identity.lockTimestamp);
        values.put("mute", identity.mute);
        ChatDatabase.database.insert("identities", null, values);
    }

    /**
     * The member's type field is stored as chat_jid. A repeated (chat_jid, member_jid) pair is
     * ignored by the table's UNIQUE clause, so the earlier row's values stay.
     */
    public void addMember(GroupMember member) {
        Logger.logInfo(TAG, "addMember");
        ContentValues values = new ContentValues();
        values.put("chat_jid", member.type);
        values.put("member_jid", member.number);
        values.put("affiliation", member.affiliation);
        values.put("role", member.role);
        values.put("is_muted", member.isMuted);
        values.put("is_own", member.isOwn);
        values.put("color", member.color);
        values.put("member_name", member.name);
        values.put("member_uri", member.imageUri);
        ChatDatabase.database.insert("members", null, values);
    }

    /**
     * Changes file_id for the message with this message_id; file_counter rows are found through
     * file_id afterwards.
     */
    public void updateFileId(String id, String new_id) {
        Logger.logInfo(TAG, "updateFileId " + id);
        ContentValues values = new ContentValues();
        values.put("file_id", new_id);
        ChatDatabase.database.update("messages", values, "message_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The condition is_own != '1' leaves untouched any message whose stored status is already '1';
     * a message with a NULL status is also skipped by that comparison.
     */
    public void updateMessageStatus(String chatJid, String messageId, String status) {
        Logger.logInfo(TAG, "updateStatusMessage chatJid: " + chatJid + " messageId: " + messageId + " status: " + status);
        ContentValues values = new ContentValues();
        values.put("is_own", status);
        ChatDatabase.database.update("messages", values, "chat_jid = ? AND message_id = ? AND is_own != '1'",
                new String[]{String.valueOf(chatJid), String.valueOf(messageId)});
    }

    /**
     * The three values must be JSON arrays of {number, cc, hasCC} objects, since that is how the
     * contact readers parse these columns.
     */
    public void updateContactNumbers(String phone_number, String mobile, String home, String office) {
        Logger.logDebug(TAG, "updateContactNumbers");
        ContentValues values = new ContentValues();
        values.put("contact_mobile_numbers", mobile);
        values.put("contact_home_numbers", home);
        values.put("contact_office_numbers", office);
        ChatDatabase.database.update("contacts", values, "contact_phone = ?", new String[]{String.valueOf(phone_number)});
    }

    /**
     * Checks for the chat only under the current identity; a chat with the same jid owned by
     * another identity gives false.
     */
    public boolean chatExists(String chatJid) {
        boolean result = false;
        Logger.logDebug(TAG, "isChatExists chatJid: " + chatJid);
        int count = 0;
        String query = "SELECT * FROM chats" + " WHERE owner = ? AND chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                count = 1;
            }
            cursor.close();
        }
        if (count > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Same newest-then-ascending selection as getMessages, limited to messages of type 1 (images).
     */
    public List<ChatMessage> getImageMessages(String chatJid, int messages) {
        Logger.logDebug(TAG, "getImageMessages chatJid: " + chatJid);
        List<ChatMessage> mList = new ArrayList<ChatMessage>();
        String query = "SELECT * FROM (SELECT * FROM messages WHERE chat_jid = ? AND type = 1 ORDER BY time DESC LIMIT " + messages + ") sub ORDER BY time ASC";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage msg = new ChatMessage(cursor.getString(1), cursor.getString(4),
                            cursor.getString(5), cursor.getString(6), cursor.getString(2),
                            cursor.getString(7), cursor.getString(15), cursor.getString(14),
                            cursor.getString(16), cursor.getString(13), cursor.getInt(3),
                            cursor.getString(8), cursor.getString(12), cursor.getString(9),
                            cursor.getInt(17), cursor.getInt(11));
                    mList.add(msg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Decrements the count and closes the shared handle only when the count reaches zero, so every
     * close must pair with an earlier openDatabase.
     */
    public synchronized void closeDatabase() {
        if(openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * Takes a prepared row, unlike addIdentity, which builds the row from a NumberRecord.
     */
    public void insertIdentity(ContentValues identityRow) {
        Logger.logInfo(TAG, "addIdentity");
        // identities.number replaces an existing row on conflict
        ChatDatabase.database.insert("identities", null, identityRow);
    }

    /**
     * Updates every chat whose call_id matches, across all owners.
     */
    public void updateChatByCallId(String callId, ContentValues values) {
        Logger.logDebug(TAG, "updateChatByCallId");
        ChatDatabase.database.update("chats", values, "call_id = ?", new String[]{String.valueOf(callId)});
    }

    /**
     * Like updateMessageStatus but not limited to one chat, and with the same rule that a stored
     * status of '1' is left as it is.
     */
    public void updateMessageStatusById(String messageId, String status) {
        Logger.logInfo(TAG, "updateStatusMessage messageId: " + messageId + " status: " + status);
        ContentValues values = new ContentValues();
        values.put("is_own", status);
        ChatDatabase.database.update("messages", values, "message_id = ? AND is_own != '1'",
                new String[]{String.valueOf(messageId)});
    }

    /**
     * Looks the id up across all chats and owners.
     */
    public boolean messageExists(String messageId) {
        boolean result = false;
        Logger.logDebug(TAG, "isMessageExists");
        int count = 0;
        String query = "SELECT * FROM messages WHERE message_id = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(messageId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                count = 1;
            }
            cursor.close();
        }
        if (count > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Groups (type 'muc') of the current identity, newest first, with the call columns loaded.
     */
    public List<ChatRecord> getGroups() {
        Logger.logDebug(TAG, "getGroups");
        List<ChatRecord> mList = new ArrayList<ChatRecord>();
        String query = "SELECT * FROM chats WHERE owner = ?" + " AND type= 'muc' ORDER BY timestamp DESC";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity())});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatRecord chat = new ChatRecord(cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7), cursor.getString(8),
                            cursor.getString(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getString(13), cursor.getString(14),
                            cursor.getString(15), cursor.getInt(16), cursor.getString(17),
                            cursor.getString(18), cursor.getString(19));
                    mList.add(chat);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Keeps those groups of the current identity whose member list contains memberJid. It issues
     * one getMembers2 query per group, and getMembers2 in turn looks up a contact for each member.
     */
    public List<ChatRecord> getMemberGroups(String memberJid) {
        Logger.logDebug(TAG, "getMemberGroups");
        List<ChatRecord> mList = new ArrayList<ChatRecord>();
        String query = "SELECT * FROM chats WHERE owner = ?" + " AND type= 'muc' ORDER BY timestamp DESC";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity())});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    List<GroupMember> list = getMembers2(cursor.getString(1));
                    for(int i=0; i<list.size(); i++) {
                        if (list.get(i).number.equals(memberJid)) {
                            ChatRecord chat = new ChatRecord(cursor.getString(1), cursor.getString(2),
                                    cursor.getString(3), cursor.getString(4), cursor.getString(5),
                                    cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                    cursor.getString(9), cursor.getString(10), cursor.getString(11),
                                    cursor.getString(12), cursor.getString(13), cursor.getString(14),
                                    cursor.getString(15));
                            mList.add(chat);
                            // Stops scanning this group's members once a match is found, so each
                            // group is added at most once.
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Every message sharing this file_id gets the counter, not just one row.
     */
    public void updateFileCounter(String file_id, int counter) {
        Logger.logInfo(TAG, "updateFileCounter " + file_id);
        ContentValues values = new ContentValues();
        values.put("file_counter", counter);
        ChatDatabase.database.update("messages", values, "file_id = ?", new String[]{String.valueOf(file_id)});
    }

    public void deleteAffiliate(String chatJid, String memberJid) {
        Logger.logInfo(TAG, "deleteAffiliate " + memberJid);
        // Removes one member from one group; the other groups are left as they are.
        ChatDatabase.database.delete("members", "chat_jid = ? AND member_jid = ?",
                new String[]{String.valueOf(chatJid), String.valueOf(memberJid)});
    }

    /**
     * Needs both the phone and the name to match, and excludes invisible contacts as
     * getVisibleContactByPhone does.
     */
    public ContactInfo getContactByPhoneAndName(String phone, String name) {
        ContactInfo contact = null;
        String query = "SELECT * FROM contacts WHERE contact_phone = ? AND contact_name = ? AND contact_status != 'invisible'";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(phone), String.valueOf(name)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<String> numbers = new ArrayList<>();
                String[] num = cursor.getString(5).split(", ");
                for (int j = 0; j < num.length; j++) {
                    numbers.add(num[j]);
                }
                ArrayList<String> emails = new ArrayList<>();
                String[] eml = cursor.getString(6).split(", ");
                for (int j = 0; j < eml.length; j++) {
                    if(!eml[j].equals("")){
                        emails.add(eml[j]);
                    }
                }
                List<PhoneNumber> mobileNumbers = new ArrayList<>();
                try {
                    JSONArray mobileArray = new JSONArray(cursor.getString(7));
                    for (int j = 0; j < mobileArray.length(); j++) {
                        JSONObject mobileObj = new JSONObject(mobileArray.get(j).toString());
                        mobileNumbers.add(new PhoneNumber(mobileObj.getString("number"), mobileObj.getString("cc"), mobileObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<PhoneNumber> homeNumbers = new ArrayList<>();
                try {
                    JSONArray homeArray = new JSONArray(cursor.getString(8));
                    for (int j = 0; j < homeArray.length(); j++) {
                        JSONObject homeObj = new JSONObject(homeArray.get(j).toString());
                        homeNumbers.add(new PhoneNumber(homeObj.getString("number"), homeObj.getString("cc"), homeObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<PhoneNumber> officeNumbers = new ArrayList<>();
                try {
                    JSONArray officeArray = new JSONArray(cursor.getString(9));
                    for (int j = 0; j < officeArray.length(); j++) {
                        JSONObject officeObj = new JSONObject(officeArray.get(j).toString());
                        officeNumbers.add(new PhoneNumber(officeObj.getString("number"), officeObj.getString("cc"), officeObj.getBoolean("hasCC")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ContactInfo contactInfo = new ContactInfo(Integer.parseInt(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(10), numbers, emails,
                        mobileNumbers, homeNumbers, officeNumbers);
                contact = contactInfo;
            }
            cursor.close();
        }
        return contact;
    }

    /**
     * Finds chat jids that have messages but no chats row. Using the jid as both key and value
     * removes duplicates, since each message row returns its jid.
     */
    public Map<String, String> getUnsavedGroups() {
        Logger.logDebug(TAG, "getUnsavedGroups");
        Map<String, String> namesMap = new HashMap<String, String>();
        String query = "SELECT chat_jid" + " FROM messages WHERE chat_jid NOT IN(SELECT chat_jid FROM chats)";
        Cursor cursor = ChatDatabase.database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Logger.logInfo(TAG, "getUnsavedGroups found: " + cursor.getString(0));
                    namesMap.put(cursor.getString(0), cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return namesMap;
    }

    public void updateAffiliate(String memberJid, ContentValues row) {
        Logger.logInfo(TAG, "updateAffiliate " + memberJid);
        // Matches on member_jid only, so the same person's row is updated in every group.
        ChatDatabase.database.update("members", row, "member_jid = ?", new String[]{String.valueOf(memberJid)});
    }

    /**
     * Full chat record, with the call columns, for the current identity; it returns null when
     * there is no such chat or the read throws.
     */
    public ChatRecord getChatByJid(String chatJid) {
        Logger.logDebug(TAG, "getChatByJid chatJid: " + chatJid);
        ChatRecord chat = null;
        try {
            String query = "SELECT * FROM chats" + " WHERE owner = ? AND chat_jid = ?";
            Cursor cursor = ChatDatabase.database.rawQuery(query,
                    new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    chat = new ChatRecord(cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5),
                            cursor.getString(6), cursor.getString(7), cursor.getString(8),
                            cursor.getString(9), cursor.getString(10), cursor.getString(11),
                            cursor.getString(12), cursor.getString(13), cursor.getString(14),
                            cursor.getString(15), cursor.getInt(16), cursor.getString(17),
                            cursor.getString(18), cursor.getString(19));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chat;
    }

    public void updateContact(String phone, ContentValues contactRow) {
        Logger.logInfo(TAG, "updateContact " + phone);
        // Updates every contact row with this phone.
        ChatDatabase.database.update("contacts", contactRow, "contact_phone = ?", new String[]{String.valueOf(phone)});
    }

    /**
     * Only reports whether the chat exists for the current identity: it returns an empty
     * ChatRecord("", "") if so and null otherwise, without reading any columns.
     */
    public ChatRecord getChatStub(String chatJid) {
        ChatRecord chat = null;
        Logger.logDebug(TAG, "getChatByJid2 chatJid: " + chatJid);
        try {
            String query = "SELECT * FROM chats" + " WHERE owner = ? AND chat_jid = ?";
            Cursor cursor = ChatDatabase.database.rawQuery(query,
                    new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    chat = new ChatRecord("", "");
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chat;
    }

    public void updateIdentity(String key, ContentValues row) {
        Logger.logInfo(TAG, "updateIdentity " + key);
        // result is the number of rows changed, 0 when no identity has this number.
        int result = ChatDatabase.database.update("identities", row, "number = ?", new String[]{String.valueOf(key)});
        Logger.logInfo(TAG, "updateIdentity= " + result);
    }

    /**
     * Returns "" when the current identity has no such chat.
     */
    public String getChatNameByJid(String chatJid) {
        Logger.logDebug(TAG, "getChatNameByJid " + chatJid);
        String name = "";
        String query = "SELECT name FROM chats WHERE owner = ? AND chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }
        return name;
    }

    public String getChatIdByJid(String chatJid) {
        Logger.logDebug(TAG, "getChatIdByJid " + chatJid);
        String id = "";
        // Returns the integer _id as a string, or "" when the chat is not found.
        String query = "SELECT _id FROM chats WHERE owner = ? AND chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = "" + cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    public List<ChatMessage> getDelayedMessages() {
        Logger.logDebug(TAG, "getDelayedMessages");
        List<ChatMessage> mList = new ArrayList<ChatMessage>();
        try {
            // Selects messages whose status column holds '-1' or '0', across all chats. They are
            // read with the 15-argument ChatMessage, which leaves out file_status.
            String query = "SELECT * FROM messages WHERE is_own = '-1' OR is_own = '0'";
            Cursor cursor = ChatDatabase.database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ChatMessage msg = new ChatMessage(cursor.getString(1), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getString(2),
                                cursor.getString(7), cursor.getString(15), cursor.getString(14),
                                cursor.getString(16), cursor.getString(13), cursor.getInt(3),
                                cursor.getString(8), cursor.getString(12), cursor.getString(9),
                                cursor.getInt(17));
                        mList.add(msg);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return mList;
    }

    /**
     * The stored is_banned is read as an int; any non-zero value means banned, and a missing chat
     * gives false.
     */
    public boolean isChatBanned(String chatJid) {
        boolean result = false;
        Logger.logDebug(TAG, "getChatIdByJid " + chatJid);
        int count = 0;
        String query = "SELECT is_banned FROM chats WHERE owner = ?" + " AND chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        if (count != 0) {
            result = true;
        }
        return result;
    }

    /**
     * Every message with file_status 1 gets file_status 2 and status '4', in one statement across
     * all chats.
     */
    public void resetFileStatus() {
        Logger.logDebug(TAG, "updateDpMessage");
        ContentValues values = new ContentValues();
        values.put("is_own", "4");
        values.put("file_status", 2);
        ChatDatabase.database.update("messages", values, "file_status = 1", null);
    }

    /**
     * Same pattern as isChatBanned, applied to is_fav.
     */
    public boolean isChatFav(String chatJid) {
        boolean res = false;
        Logger.logDebug(TAG, "getChatIsMuted " + chatJid);
        int count = 0;
        String query = "SELECT is_fav FROM " + "chats WHERE owner = ?" + " AND chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        if (count != 0) {
            res = true;
        }
        return res;
    }

    public String getChatUriByJid(String chatJid) {
        Logger.logDebug(TAG, "getChatUriByJid " + chatJid);
        String uri = "";
        // A null or empty jid returns "" without touching the database.
        if(chatJid!=null && !chatJid.equals("")) {
            String query = "SELECT uri FROM chats WHERE owner = ? AND chat_jid = ?";
            Cursor cursor = ChatDatabase.database.rawQuery(query,
                    new String[]{String.valueOf(Data.connectionManager.getIdentity()), chatJid});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    uri = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return uri;
    }

    public List<ContactInfo> getContacts() {
        Logger.logInfo(TAG, "start getContacts");
        List<ContactInfo> mList = new ArrayList<>();
        // Only contacts whose status is exactly '' are listed; NULL or 'invisible' rows are left
        // out. GROUP BY contact_phone returns one row per phone.
        String query = "SELECT * FROM contacts WHERE contact_status = '' GROUP BY contact_phone";
        Cursor cursor = ChatDatabase.database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> numbers = new ArrayList<>();
                    // Each row is parsed the same way as in getContactByPhone, and a non-numeric
                    // contact_id throws out of the whole list.
                    String[] num = cursor.getString(5).split(", ");
                    for (int j = 0; j < num.length; j++) {
                        numbers.add(num[j]);
                    }
                    ArrayList<String> emails = new ArrayList<>();
                    String[] eml = cursor.getString(6).split(", ");
                    for (int j = 0; j < eml.length; j++) {
                        if(!eml[j].equals("")){
                            emails.add(eml[j]);
                        }
                    }
                    List<PhoneNumber> mobileNumbers = new ArrayList<>();
                    try {
                        JSONArray mobileArray = new JSONArray(cursor.getString(7));
                        for (int j = 0; j < mobileArray.length(); j++) {
                            JSONObject mobileObj = new JSONObject(mobileArray.get(j).toString());
                            mobileNumbers.add(new PhoneNumber(mobileObj.getString("number"), mobileObj.getString("cc"), mobileObj.getBoolean("hasCC")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    List<PhoneNumber> homeNumbers = new ArrayList<>();
                    try {
                        JSONArray homeArray = new JSONArray(cursor.getString(8));
                        for (int j = 0; j < homeArray.length(); j++) {
                            JSONObject homeObj = new JSONObject(homeArray.get(j).toString());
                            homeNumbers.add(new PhoneNumber(homeObj.getString("number"), homeObj.getString("cc"), homeObj.getBoolean("hasCC")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    List<PhoneNumber> officeNumbers = new ArrayList<>();
                    try {
                        JSONArray officeArray = new JSONArray(cursor.getString(9));
                        for (int j = 0; j < officeArray.length(); j++) {
                            JSONObject officeObj = new JSONObject(officeArray.get(j).toString());
                            officeNumbers.add(new PhoneNumber(officeObj.getString("number"), officeObj.getString("cc"), officeObj.getBoolean("hasCC")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ContactInfo contact = new ContactInfo(Integer.parseInt(cursor.getString(1)),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(10),
                            numbers, emails, mobileNumbers, homeNumbers, officeNumbers);
                    mList.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Logger.logDebug(TAG, "finish getContacts");
        return mList;
    }

    /**
     * Empties all six tables but keeps the schema and the open handle.
     */
    public void clearDB() {
        Logger.logInfo(TAG, "clearDB");
        ChatDatabase.database.execSQL("DELETE FROM chats");
        ChatDatabase.database.execSQL("DELETE FROM messages");
        ChatDatabase.database.execSQL("DELETE FROM members");
        ChatDatabase.database.execSQL("DELETE FROM contacts");
        ChatDatabase.database.execSQL("DELETE FROM log");
        ChatDatabase.database.execSQL("DELETE FROM identities");
    }

    /**
     * Removes the chat row and its messages; member rows of that jid remain, since they are
     * cleared by deleteMembers.
     */
    public void deleteChat(String chatJid) {
        Logger.logDebug(TAG, "deleteChat " + chatJid);
        ChatDatabase.database.delete("chats", "chat_jid = ?", new String[]{String.valueOf(chatJid)});
        ChatDatabase.database.delete("messages", "chat_jid = ?", new String[]{String.valueOf(chatJid)});
    }

    public void deleteAllChats() {
        Logger.logInfo(TAG, "deleteAllChats");
        ChatDatabase.database.execSQL("DELETE FROM chats");
        ChatDatabase.database.execSQL("DELETE FROM messages");
    }

    public void deleteChatMessages(String chatJid) {
        Logger.logDebug(TAG, "deleteChatMessages " + chatJid);
        ChatDatabase.database.delete("messages", "chat_jid = ?", new String[]{String.valueOf(chatJid)});
    }

    public void deleteAllGroups() {
        Logger.logInfo(TAG, "deleteAllGroups");
        // Messages go first, because their subquery finds group jids through the chats rows that
        // the next statement deletes.
        ChatDatabase.database.execSQL("DELETE FROM messages WHERE chat_jid IN (SELECT chat_jid FROM chats WHERE type = 'muc')");
        ChatDatabase.database.execSQL("DELETE FROM chats WHERE type = 'muc'");
    }

    public void deleteChatMessage(String messageId) {
        Logger.logDebug(TAG, "deleteChatMessage " + messageId);
        ChatDatabase.database.delete("messages", "message_id = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * Same query and mapping as getAllChatMessages, but callable only through an instance.
     */
    public List<ChatMessage> getMessagesByChat(String chatJid) {
        Logger.logDebug(TAG, "getMessages chatJid: " + chatJid);
        List<ChatMessage> mList = new ArrayList<ChatMessage>();
        String query = "SELECT * FROM (SELECT * FROM messages WHERE chat_jid = ? ORDER BY time DESC) sub ORDER BY time ASC";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage msg = new ChatMessage(cursor.getString(1), cursor.getString(4),
                            cursor.getString(5), cursor.getString(6), cursor.getString(2),
                            cursor.getString(7), cursor.getString(15), cursor.getString(14),
                            cursor.getString(16), cursor.getString(13), cursor.getInt(3),
                            cursor.getString(8), cursor.getString(12), cursor.getString(9),
                            cursor.getInt(17), cursor.getInt(11));
                    mList.add(msg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    public void deleteIdentities() {
        Logger.logInfo(TAG, "deleteIdentities");
        ChatDatabase.database.execSQL("DELETE FROM identities");
    }

    public String getLastMessage(String chatJid) {
        Logger.logInfo(TAG, "getLastMessage chatJid: " + chatJid);
        String message = "";
        // The inner query keeps only the newest message; the outer ORDER BY then has a single row
        // to sort.
        String query = "SELECT message,sender_jid,sender_name,type FROM (SELECT * FROM messages WHERE chat_jid = ? ORDER BY time DESC LIMIT 1) sub ORDER BY time DESC";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(chatJid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String sender = "";
                // prefix the sender's name unless the message is our own
                if(!cursor.getString(1).equals(Data.connectionManager.getIdentity()) && !cursor.getString(1).equals(Data.connectionManager.getPhone()))
                    sender = cursor.getString(2) + ": ";
                // Types 1 and 2 show a fixed symbol from AppConfig plus a word instead of the
                // text. Any type other than 0, 1 or 2 leaves the result "".
                if (cursor.getInt(3) == 1) {
                    message = sender + new String(Character.toChars(AppConfig.notificationIdA))+" image";
                }
                else if (cursor.getInt(3) == 2) {
                    message = sender + new String(Character.toChars(AppConfig.notificationIdB))+" video";
                }
                else if (cursor.getInt(3) == 0) {
                    message = sender + cursor.getString(0);
                }
            }
            cursor.close();
        }
        return message;
    }

    /**
     * All identities in table order, read with the same column mapping as getIdentityByNumber. An
     * exception returns the entries read so far.
     */
    public ArrayList<NumberRecord> getIdentities2() {
        Logger.logInfo(TAG, "getIdentities()");
        ArrayList<NumberRecord> mList = new ArrayList<NumberRecord>();
        try {
            String query = "SELECT * FROM identities";
            Cursor cursor = ChatDatabase.database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        NumberRecord identity = new NumberRecord(cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getInt(16));
                        mList.add(identity);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mList;
    }

    public String getChatName2(String jid) {
        Logger.logInfo(TAG, "getChatName() jid: " + jid);
        String name = "";
        // Not scoped to an owner; chat_jid is unique, so this matches at most one row.
        String query = "SELECT name FROM chats WHERE chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(jid)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    public String getChatType2(String jid) {
        Logger.logInfo(TAG, "getChatType() jid: " + jid);
        String type = "";
        // Returns the stored type string, "muc" or "chat" in the rows this class writes, or ""
        // when the chat is missing.
        String query = "SELECT type FROM chats WHERE chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(jid)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                type = cursor.getString(0);
            }
            cursor.close();
        }
        return type;
    }

    /**
     * Returns "" when the current identity has no such chat; the column itself defaults to ''.
     */
    public String getCallApiServer(String chatJid) {
        String server = "";
        String query = "SELECT call_api_server FROM chats WHERE owner = ? AND chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                server = cursor.getString(0);
            }
            cursor.close();
        }
        return server;
    }

    /**
     * Same lookup as getCallApiServer, for call_id.
     */
    public String getCallId(String chatJid) {
        String call_id = "";
        String query = "SELECT call_id FROM chats WHERE owner = ? AND chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                call_id = cursor.getString(0);
            }
            cursor.close();
        }
        return call_id;
    }

    /**
     * Returns 0 when the chat is missing, which is also the column default.
     */
    public int getCallStatus(String chatJid) {
        int status = 0;
        String query = "SELECT call_status FROM chats WHERE owner = ? AND chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query,
                new String[]{String.valueOf(Data.connectionManager.getIdentity()), String.valueOf(chatJid)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                status = cursor.getInt(0);
            }
            cursor.close();
        }
        return status;
    }

    public int getUnreadCount(String chatJid) {
        // Counts the unread messages of one chat by loading their rows.
        String query = "SELECT * FROM messages WHERE chat_jid = ? AND is_new = '1'";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(chatJid)});
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public int getUnreadCountByIdentity(String identity) {
        Logger.logDebug(TAG, "getIdentityUnreadMessagesCounter ");
        // Joins messages to chats on chat_jid; since chat_jid is unique in chats, each unread
        // message is counted once, for the identity that owns its chat.
        String query = "SELECT * FROM messages,chats WHERE messages.chat_jid=chats.chat_jid AND messages.is_new = '1' AND chats.owner = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(identity)});
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public void markMessagesRead(String chatJid) {
        Logger.logInfo(TAG, "updateReadMessages " + chatJid);
        ContentValues values = new ContentValues();
        // Only rows still marked new are updated, so repeated calls change nothing.
        values.put("is_new", "0");
        ChatDatabase.database.update("messages", values, "chat_jid = ?" + " AND is_new = '1'",
                new String[]{String.valueOf(chatJid)});
    }

    /**
     * Members of one group, each paired with the picture uri of the contact whose phone equals the
     * member jid.
     */
    public List<GroupMember> getMembers2(String jidGroup) {
        Logger.logInfo(TAG, "getMembers");
        List<GroupMember> mList = new ArrayList<>();
        String query = "SELECT * FROM " + "members WHERE chat_jid = ?";
        Cursor cursor = ChatDatabase.database.rawQuery(query, new String[]{String.valueOf(jidGroup)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Column 2 is member_jid, used as the contact_phone key.
                        String contact_uri = getContactUri(cursor.getString(2));
                        // replace a generated avatar with a locally stored picture when one exists
                        if(contact_uri!=null && contact_uri.contains("cgen") && new File("/storage/emulated/0/.ParloData/" +cursor.getString(2)+".jpeg").exists()){
                            contact_uri="/storage/emulated/0/.ParloData/" + cursor.getString(2)+".jpeg";
                            ContentValues contactRow = new ContentValues();
                            contactRow.put("contact_uri", contact_uri);
                            updateContact(cursor.getString(2), contactRow);
                        }
                        // Arguments are chat_jid, member_jid, affiliation, role, is_muted, is_own,
                        // color and member_name; the picture comes from the contact lookup rather
                        // than the member_uri column.
                        GroupMember member = new GroupMember(cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                                cursor.getString(6), cursor.getString(7), cursor.getString(8), contact_uri);
                        mList.add(member);
                    } catch (Exception e) {
                        Logger.logWarning(TAG, "getMembers() Exception: " + e);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mList;
    }

    /**
     * Opens the database file and creates or upgrades its schema; it is reached only through
     * getWritableDatabase in openDatabase.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String TAG = DatabaseHelper.class.getSimpleName();
        public DatabaseHelper(Context context) {
            // Schema version 3; a device holding an older version runs onUpgrade on its next open.
            super(context, "ParloDB", null, 3);
        }

        /**
         * Builds the full version 3 schema. On duplicates chats, contacts and members ignore the
         * new row, while messages and identities replace the old one, and the add and upsert
         * methods rely on this.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.logInfo(TAG, "onCreate()");
            db.execSQL("CREATE TABLE chats (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,chat_jid TEXT UNIQUE ON CONFLICT IGNORE,name TEXT,subject TEXT,description TEXT DEFAULT '',owner TEXT, type INTEGER, created INTEGER, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, muting_time INTEGER, muted_till TEXT,is_public INTEGER DEFAULT 1,is_banned INTEGER DEFAULT 0,is_fav INTEGER DEFAULT 0,is_own INTEGER DEFAULT 0,uri TEXT,call_status INTEGER DEFAULT 0,call_api_server TEXT DEFAULT '',call_id TEXT DEFAULT '',call_status_time TEXT DEFAULT ''); ");
            db.execSQL("CREATE TABLE members (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,chat_jid TEXT,member_jid TEXT,affiliation TEXT DEFAULT 'none',role TEXT 'none',is_muted INTEGER DEFAULT 0,is_own INTEGER DEFAULT 0,color INTEGER DEFAULT 0,member_name TEXT,member_uri TEXT, UNIQUE(chat_jid, member_jid) ON CONFLICT IGNORE); ");
            db.execSQL("CREATE TABLE contacts (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,contact_id TEXT UNIQUE ON CONFLICT IGNORE,contact_name TEXT, contact_status TEXT, contact_uri TEXT,contact_numbers TEXT,contact_emails TEXT,contact_mobile_numbers TEXT,contact_home_numbers TEXT,contact_office_numbers TEXT,contact_phone TEXT, UNIQUE(contact_id) ON CONFLICT IGNORE); ");
            db.execSQL("CREATE TABLE messages (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,message_id TEXT UNIQUE ON CONFLICT REPLACE,message TEXT,type INTEGER DEFAULT 0,chat_jid TEXT,sender_jid TEXT,sender_name TEXT,time TEXT,file_uri TEXT,file_id TEXT,file_size TEXT,file_status INTEGER DEFAULT 0,thumbnail TEXT ,is_muc_message INTEGER, is_own TEXT,is_new INTEGER DEFAULT 0,is_muted INTEGER DEFAULT 0,file_counter INTEGER DEFAULT 0, UNIQUE(message_id) ON CONFLICT REPLACE); ");
            db.execSQL("CREATE TABLE log (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,chat_jid TEXT,caller_jid TEXT,call_time TEXT,type INTEGER DEFAULT 1,count INTEGER DEFAULT 1); ");
            db.execSQL("CREATE TABLE IF NOT EXISTS identities (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,number TEXT UNIQUE ON CONFLICT REPLACE,password TEXT,lock INTEGER DEFAULT 0,uri TEXT,status TEXT,profile_name TEXT,number_name TEXT,country TEXT,city_id TEXT,end_timestamp TEXT,price TEXT,free TEXT,color TEXT,cycle TEXT,lock_timestamp TEXT,mute INTEGER DEFAULT 0); ");
        }

        /**
         * Brings older databases up to version 3, starting from their version and running each
         * later step in turn; a database already at version 3 reaches default and changes nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logDebug(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // each step falls through to the next one
            switch (oldVersion){
                case 1:
                    db.execSQL("ALTER TABLE chats ADD COLUMN call_status INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE chats ADD COLUMN call_api_server TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE chats ADD COLUMN call_id TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE chats ADD COLUMN call_status_time TEXT DEFAULT ''");
                case 2:
                    // Version 2 databases have no identities table, so it is created here with the
                    // same definition onCreate uses.
                    db.execSQL("CREATE TABLE IF NOT EXISTS identities (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,number TEXT UNIQUE ON CONFLICT REPLACE,password TEXT,lock INTEGER DEFAULT 0,uri TEXT,status TEXT,profile_name TEXT,number_name TEXT,country TEXT,city_id TEXT,end_timestamp TEXT,price TEXT,free TEXT,color TEXT,cycle TEXT,lock_timestamp TEXT,mute INTEGER DEFAULT 0); ");
                    // The jid rewrite runs on its own thread. openDatabase is synchronized and
                    // still holds the lock while getWritableDatabase runs this upgrade, so the
                    // thread's openDatabase waits until the upgraded schema is in place and the
                    // outer open has returned.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The thread takes its own reference to the handle and releases it
                                // afterwards, so the caller's count is unchanged once the rewrite
                                // ends.
                                ChatDatabase.instance.openDatabase();
                                ChatDatabase.upgradeChatsJids2();
                                ChatDatabase.upgradeMessagesJids();
                                ChatDatabase.instance.closeDatabase();
                            }catch (Exception e){
                                e.printStackTrace();
                                Logger.logWarning(TAG, "Exception: upgradeChatsJids()");
                            }
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    }

}
