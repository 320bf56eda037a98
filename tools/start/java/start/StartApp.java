package start;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;
import testing.CallPeer;
import testing.CameraApp;
import testing.ChatPeer;
import testing.DeviceGallery;
import testing.DevicePhoneBook;
import testing.Servers;

/**
 * The start command's program (tools/start.sh): starts the API and call-signalling stand-ins in
 * this JVM, boots the app from its manifest (data.Data, then the
 * launcher SplashActivity) and follows the user's commands, one a line, from the file or pipe named by
 * -Dstart.commands. After each command it saves the screen (PNG) and its visible texts in -Dstart.out.
 * Commands: tap ID|TEXT, type ID TEXT, back, wait MS, sms (delivers the API server's outbox),
 * contact NAME NUMBER (adds it to the phone's contacts), call NUMBER (a received call in the phone's
 * call log), dial NUMBER (the phone's own dialer calls it), network on|off, peer NUMBER (another
 * user: his device on the call-signalling stand-in and, if he is no user yet, a registered user who
 * is present on the chat server, joins the groups he is invited to and has what reaches him printed),
 * text NUMBER TEXT, group NUMBER TEXT (that peer writes to the app's user, or in the group he joined
 * last), push NUMBER TEXT and pushgroup NUMBER TEXT (his message, alone or in that group, pushed to
 * the app user's device as the chat's server pushes one to a device that is not in the chat),
 * notification [ACTION] (the user taps the latest notification, or its action, e.g. Reply),
 * picture NUMBER [COLOUR] (he shares a picture), ring (the peer calls the app's user), answer (the
 * peer answers the app's call), hangup (the peer hangs up), camera [COLOUR] (the phone's camera answers
 * the app with a picture of one colour), swipe ID, open (the user taps the app's icon: its launcher
 * activity starts, as after leaving it with back), allow (the user allows, in the system's dialog, the
 * permissions the app asked for), shot, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("start.out", "run/screens"));
        Servers.start();
        DevicePhoneBook phone = DevicePhoneBook.install();
        DeviceGallery.install();
        // the phone's shared storage (/storage/emulated/0), where the app keeps its pictures
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("phone").resolve("storage/emulated/0"));
        // a phone on a US network, as the tests have it: the registration screen preselects USA
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        AppDriver driver = new AppDriver();
        CallPeer peer = null;
        Map<String, ChatPeer> chats = new HashMap<>();
        Map<String, String> groups = new ConcurrentHashMap<>();
        driver.launch();
        System.out.print(driver.shot(out));
        String commands = System.getProperty("start.commands");
        if (commands == null) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(commands), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+", 3);
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                try {
                    switch (words[0]) {
                        case "quit":
                            return;
                        case "tap":
                            driver.tap(line.trim().substring(4).trim());
                            break;
                        case "type":
                            driver.type(words[1], words.length > 2 ? words[2] : "");
                            break;
                        case "back":
                            driver.back();
                            break;
                        case "open":
                            driver.launch();
                            break;
                        case "allow":
                            driver.allowPermissions();
                            break;
                        case "wait":
                            driver.settle(Long.parseLong(words[1]));
                            break;
                        case "sms":
                            deliverOutbox(driver);
                            break;
                        case "shot":
                            break;
                        case "contact":
                            phone.addContact(words[1], "", null, words[2]);
                            driver.settle(1000);
                            break;
                        case "call":
                            phone.addCall(words[1], null, android.provider.CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
                            break;
                        case "dial":
                            System.out.println("the phone calls: " + driver.dialOut(words[1]));
                            break;
                        case "network":
                            driver.network(!"off".equals(words[1]));
                            break;
                        case "peer":
                            peer = new CallPeer(words[1]);
                            if (!chats.containsKey(words[1]) && ApiServer.user(words[1]) == null) {
                                chats.put(words[1], chatPeer(words[1], groups));
                            }
                            break;
                        case "text":
                            chats.get(words[1]).sendText(data.IdentityPrefs.getPhone(), words[2]);
                            driver.settle(1500);
                            break;
                        case "group":
                            chats.get(words[1]).sendGroupText(groups.get(words[1]), words[2]);
                            driver.settle(1500);
                            break;
                        case "picture":
                            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                            picture.eraseColor(Color.parseColor(words.length > 2 ? words[2] : "#00aa55"));
                            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                            chats.get(words[1]).shareImage(data.IdentityPrefs.getPhone(), jpeg.toByteArray());
                            driver.settle(2000);
                            break;
                        case "push":
                        case "pushgroup":
                            boolean inGroup = words[0].equals("pushgroup");
                            org.json.JSONObject message = new org.json.JSONObject().put("identity", data.IdentityPrefs.getIdentity())
                                    .put("callerNumber", words[1]).put("callerName", words[1]).put("msgId", "push" + System.currentTimeMillis())
                                    .put("msgTxt", words[2]).put("msgType", "TEXT").put("isConf", String.valueOf(inGroup));
                            if (inGroup) {
                                message.put("jid", groups.get(words[1])).put("groupName", groups.get(groups.get(words[1])));
                            }
                            System.out.println("pushed: " + signal.SignalServer.push(data.IdentityPrefs.getPhone(), message));
                            driver.settle(1500);
                            break;
                        case "notification":
                            driver.tapNotification(words.length > 1 ? line.trim().substring(13).trim() : null);
                            break;
                        case "ring":
                            peer.call(data.IdentityPrefs.getPhone(), null);
                            driver.settle(2000);
                            break;
                        case "answer":
                            peer.answer(peer.awaitRing(5000).getString("callId"));
                            driver.settle(2000);
                            break;
                        case "hangup":
                            peer.hangUp();
                            driver.settle(2000);
                            break;
                        case "camera":
                            CameraApp.takePicture(driver, (android.net.Uri) driver.lastExternal().getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT),
                                    Color.parseColor(words.length > 1 ? words[1] : "#cc3300"));
                            break;
                        case "swipe":
                            driver.swipe(words[1]);
                            break;
                        default:
                            System.out.println("unknown command: " + words[0]);
                            continue;
                    }
                } catch (Exception e) {
                    System.out.println("failed: " + e);
                }
                System.out.print(driver.shot(out));
            }
        }
    }

    /**
     * Another user of the chat: registered on the API stand-in, logged in and present; he joins the
     * groups he is invited to (the latest is kept in groups, and under its id its name), and each
     * message that reaches him is printed as it comes.
     */
    private static ChatPeer chatPeer(String number, Map<String, String> groups) throws Exception {
        ChatPeer chat = ChatPeer.register(number).login();
        chat.connection.addPacketListener(packet -> {
            Message message = (Message) packet;
            java.util.regex.Matcher kind = java.util.regex.Pattern.compile("<bodyType>([^<]*)</bodyType>").matcher(message.toXML());
            String what = kind.find() ? kind.group(1) : message.getExtensions().isEmpty() ? "" : message.getExtensions().iterator().next().getElementName();
            System.out.println("[" + number + " got] " + message.getType() + " from " + message.getFrom()
                    + (what.isEmpty() ? "" : " (" + what + ")") + (message.getBody() == null ? "" : ": " + message.getBody()));
        }, packet -> packet instanceof Message);
        MultiUserChat.addInvitationListener(chat.connection, (connection, room, inviter, reason, password, message) -> {
            try {
                String groupId = room.substring(0, room.indexOf('@'));
                chat.join(groupId);
                groups.put(number, groupId);
                groups.put(groupId, reason);
                System.out.println("[" + number + "] joined the group " + reason);
            } catch (Exception e) {
                System.out.println("[" + number + "] could not join " + room + ": " + e);
            }
        });
        return chat;
    }

    /** Hands each SMS that the API stand-in wrote to its outbox (number, then text) to the app. */
    private static void deliverOutbox(AppDriver driver) throws Exception {
        File[] files = new File(System.getProperty("sms.outbox")).listFiles((dir, name) -> name.endsWith(".sms"));
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            java.util.List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            driver.receiveSms("+15550100", String.join("\n", lines.subList(1, lines.size())));
            file.delete();
        }
    }
}
