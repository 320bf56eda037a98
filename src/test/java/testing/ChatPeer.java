package testing;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

/**
 * The other user of a chat: a user registered through the API stand-in (Register, the PIN from the
 * SMS outbox, Activate) and logged in to the chat server with Smack 3.2.1 as the app logs in (direct
 * TLS on 5223, the configured chat domain). It sends what the app sends and keeps every stanza it
 * receives.
 */
public final class ChatPeer {

    public static final String DOMAIN = "chat.talkline.example";
    public static final String MUC_DOMAIN = "muc.chat.talkline.example";
    /** The chat server's address while the app's own goes through a ChatLink. */
    static final String SERVER_PROPERTY = "test.chatServer";

    public final String number;
    public final String token;
    public XMPPConnection connection;
    private final List<Packet> received = new ArrayList<>();

    private ChatPeer(String number, String token) {
        this.number = number;
        this.token = token;
    }

    /**
     * The app's user: registered through the screens (Users), with the first-run tutorial and the
     * offer of a number that follows it closed; ends on the main screen. Returns his number.
     */
    public static String appUser(start.AppDriver driver) throws Exception {
        String me = Users.registerThroughScreens(driver, "Dana");
        for (int i = 0; i < 6; i++) {
            if (driver.top() instanceof com.quatelin.main.MainActivity && !driver.settleUntil(
                    () -> !(driver.top() instanceof com.quatelin.main.MainActivity), 1500)) {
                return me;
            }
            driver.back();
        }
        throw new AssertionError("no main screen: " + driver.top());
    }

    /** Registers the number (digits with country code, e.g. "15550001111") as a new user. */
    public static ChatPeer register(String number) throws Exception {
        ApiUser user = ApiUser.register(number);
        return new ChatPeer(user.number, user.token);
    }

    /** Logs in and, with the available presence, starts taking messages. */
    public ChatPeer login() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(
                System.getProperty(SERVER_PROPERTY, System.getProperty("quatelin.xmppHost", "127.0.0.1")), 5223, DOMAIN);
        config.setSocketFactory(SSLSocketFactory.getDefault());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        config.setSendPresence(false);
        config.setRosterLoadedAtLogin(false);
        config.setReconnectionAllowed(false);
        connection = new XMPPConnection(config);
        connection.connect();
        connection.addPacketListener(packet -> {
            synchronized (received) {
                received.add(packet);
                received.notifyAll();
            }
        }, packet -> packet instanceof Message || packet instanceof Presence);
        connection.login(number, token, "Smack");
        connection.sendPacket(new Presence(Presence.Type.available));
        return this;
    }

    public void logout() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** The app user's bare JID. */
    public static String jid(String user) {
        return user + "@" + DOMAIN;
    }

    /** A text as the app sends it (XmppClient.sendChatMessage); returns its id. */
    public String sendText(String to, String body) {
        return sendText(to, body, "0");
    }

    /** A text of the encryption version given ("1.0": the body as TextCodec encrypts it with the sender's number). */
    public String sendText(String to, String body, String encVer) {
        Message message = new Message(jid(to), Message.Type.chat);
        message.setBody(body);
        DefaultPacketExtension properties = new DefaultPacketExtension("properties", "jabber:client");
        properties.setValue("bodyType", "text");
        properties.setValue("encVer", encVer);
        message.addExtension(properties);
        connection.sendPacket(message);
        return message.getPacketID();
    }

    /**
     * A delivery ("receive") or read ("read") receipt for a message of the app user, as the app
     * sends them (XmppClient.sendReceiveMessage / sendReadMessage2).
     */
    public void sendReceipt(String bodyType, String to, String messageId) {
        Message message = new Message(jid(to), Message.Type.chat);
        message.setPacketID((bodyType.equals("read") ? "ReadMessage_" : "ReceiveMessage_") + messageId);
        message.setBody(messageId);
        DefaultPacketExtension properties = new DefaultPacketExtension("properties", "jabber:client");
        properties.setValue("bodyType", bodyType);
        properties.setValue("isConf", "false");
        properties.setValue("convJid", number);
        properties.setValue("time", String.valueOf(System.currentTimeMillis() / 1000));
        message.addExtension(properties);
        connection.sendPacket(message);
    }

    /** Tells the server the peer's app came to the foreground ("fg") or went to the background ("bg"). */
    public void setLastSeen(String state) {
        app.xmpp.packets.SetLastSeenIq iq = new app.xmpp.packets.SetLastSeenIq();
        iq.configure("", state);
        ask(iq);
    }

    /** Asks the server for a contact's fg/bg pushes, as the app does while a chat with him is open (XmppClient.subscribe2). */
    public void subscribe(String contact) {
        app.xmpp.packets.SubscribeIq iq = new app.xmpp.packets.SubscribeIq();
        iq.configure(contact, "true");
        ask(iq);
    }

    /** Sends the IQ to the server (a set) and waits for its result. */
    private void ask(org.jivesoftware.smack.packet.IQ iq) {
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setTo(DOMAIN);
        org.jivesoftware.smack.PacketCollector replies = connection.createPacketCollector(new org.jivesoftware.smack.filter.PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        org.jivesoftware.smack.packet.IQ reply = (org.jivesoftware.smack.packet.IQ) replies.nextResult(5000);
        replies.cancel();
        if (reply == null || reply.getType() != org.jivesoftware.smack.packet.IQ.Type.RESULT) {
            throw new IllegalStateException(iq.getChildElementXML() + ": " + (reply == null ? "no answer" : reply.toXML()));
        }
    }

    /** The typing state (composing or paused) as the app sends it (XmppClient.sendComposingMessage2, sendPauseMessage2). */
    public void sendChatState(String to, org.jivesoftware.smackx.ChatState state) {
        Message message = new Message(jid(to), Message.Type.chat);
        message.setThread("act2scene2chat1");
        message.addExtension(new org.jivesoftware.smackx.packet.ChatStateExtension(state));
        connection.sendPacket(message);
    }

    /** A group text as the app sends it (XmppClient.sendGroupMessage2); returns its id. */
    public String sendGroupText(String groupId, String body) {
        Message message = new Message(groupId + "@" + MUC_DOMAIN, Message.Type.groupchat);
        message.setBody(body);
        DefaultPacketExtension properties = new DefaultPacketExtension("properties", "jabber:client");
        properties.setValue("bodyType", "text");
        properties.setValue("encVer", "0");
        message.addExtension(properties);
        connection.sendPacket(message);
        return message.getPacketID();
    }

    /** A group notice as the app sends it (XmppClient.notifyGroupImageChanged and the like): the body and the action. */
    public void sendGroupNotice(String groupId, String body, String actionType) {
        Message message = new Message(groupId + "@" + MUC_DOMAIN, Message.Type.groupchat);
        message.setBody(body);
        DefaultPacketExtension action = new DefaultPacketExtension("action", "jabber:client");
        action.setValue("actionType", actionType);
        message.addExtension(action);
        connection.sendPacket(message);
    }

    /** Joins a group as the app does (XmppClient.joinGroup2: the own number is the nickname). */
    public org.jivesoftware.smackx.muc.MultiUserChat join(String groupId) throws Exception {
        org.jivesoftware.smackx.muc.MultiUserChat room = new org.jivesoftware.smackx.muc.MultiUserChat(connection, groupId + "@" + MUC_DOMAIN);
        room.join(number);
        return room;
    }

    /**
     * Shares a JPEG as the app does (ChatActivity.uploadAndShareImage): uploads it to the API
     * stand-in (FileUpload, action share), then sends the file message (XmppClient.shareFile);
     * returns the file id.
     */
    public String shareImage(String to, byte[] jpeg) throws Exception {
        String boundary = "----peer" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        String id = Long.toHexString(System.nanoTime());
        String[][] fields = {{"user", number}, {"token", token}, {"filename", id + ".jpeg"}, {"action", "share"}, {"recipients", to}};
        for (String[] field : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + id
                + ".jpeg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("quatelin.apiBaseUrl") + "FileUpload").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        http.getOutputStream().write(body.toByteArray());
        String fileId;
        try (InputStream in = http.getInputStream()) {
            fileId = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("fileId");
        }
        Message message = new Message(jid(to), Message.Type.chat);
        message.setBody("image");
        DefaultPacketExtension properties = new DefaultPacketExtension("properties", "jabber:client");
        properties.setValue("bodyType", "file");
        message.addExtension(properties);
        DefaultPacketExtension file = new DefaultPacketExtension("file-tag", "jabber:client");
        file.setValue("fileId", fileId);
        file.setValue("cType", "image/jpeg");
        file.setValue("name", "");
        file.setValue("title", "title");
        file.setValue("size", String.valueOf(jpeg.length));
        message.addExtension(file);
        connection.sendPacket(message);
        return fileId;
    }

    /** A file as the app downloads it from the API stand-in (FileDownload); null if there is none. */
    public byte[] download(String action, String fileId, boolean preview) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("quatelin.apiBaseUrl") + "FileDownload?user=" + number
                + "&token=" + token + "&action=" + action + "&fileId=" + fileId + "&preview=" + preview + "&from=").openConnection();
        if (http.getResponseCode() != 200 || !String.valueOf(http.getContentType()).startsWith("image/")) {
            return null;
        }
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The group's name as the chat server holds it (disco#info of the room, asked by the peer). */
    public static String roomName(ChatPeer asker, String groupId) throws Exception {
        org.jivesoftware.smackx.packet.DiscoverInfo info = org.jivesoftware.smackx.ServiceDiscoveryManager
                .getInstanceFor(asker.connection).discoverInfo(groupId + "@" + MUC_DOMAIN);
        return info.getIdentities().next().getName();
    }

    /**
     * Creates a group as the app does (XmppClient.createGroup3, then groupInvite2 for each member:
     * membership, the invitation with the group name as reason, ownership); returns its id.
     */
    public String createGroup(String name, String... members) throws Exception {
        String groupId = java.util.UUID.randomUUID().toString().replace("-", "");
        org.jivesoftware.smackx.muc.MultiUserChat room = join(groupId);
        org.jivesoftware.smackx.Form form = room.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", name);
        room.sendConfigurationForm(form);
        invite(groupId, name, members);
        return groupId;
    }

    /** Invites the members to the group as the app does (groupInvite2). */
    public void invite(String groupId, String name, String... members) throws Exception {
        org.jivesoftware.smackx.muc.MultiUserChat room = new org.jivesoftware.smackx.muc.MultiUserChat(connection, groupId + "@" + MUC_DOMAIN);
        for (String member : members) {
            room.grantMembership(jid(member));
            room.invite(jid(member), name);
            room.grantOwnership(jid(member));
        }
    }

    /** The id of the group of the next invitation that comes (the room the app's invite names). */
    public String invitation(long millis) throws InterruptedException {
        Message invite = (Message) next(p -> p instanceof Message && p.toXML().contains("<invite"), millis);
        return invite == null ? null : invite.getFrom().substring(0, invite.getFrom().indexOf('@'));
    }

    /**
     * The first stanza received (and not taken yet) that matches, waiting up to the given time for
     * it; null if none came. Stanzas that do not match stay for later calls.
     */
    public Packet next(Predicate<Packet> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (Packet packet : received) {
                    if (match.test(packet)) {
                        received.remove(packet);
                        return packet;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** The next message of this type whose XML holds the text. */
    public Message message(Message.Type type, String text, long millis) throws InterruptedException {
        return (Message) next(p -> p instanceof Message && ((Message) p).getType() == type && p.toXML().contains(text), millis);
    }
}
