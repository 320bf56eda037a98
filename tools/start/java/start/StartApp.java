package start;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testing.CallPeer;
import testing.CameraApp;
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
 * user's device on the call-signalling stand-in), ring (the peer calls the app's user), answer (the
 * peer answers the app's call), hangup (the peer hangs up), camera [COLOUR] (the phone's camera answers
 * the app with a picture of one colour), swipe ID, shot, quit.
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
                                    android.graphics.Color.parseColor(words.length > 1 ? words[1] : "#cc3300"));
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
