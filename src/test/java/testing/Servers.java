package testing;

import java.io.File;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;

import server.ApiServer;
import signal.SignalServer;

/**
 * Starts the stand-in API and call-signalling servers once per test JVM, on the ports the build
 * points the app at (pom.xml: quatelin.apiBaseUrl, quatelin.websocketUrl). The chat server (prosody)
 * is started by .ci/run before the tests.
 */
public final class Servers {

    private static boolean started;

    private Servers() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        File data = Files.createTempDirectory("api").toFile();
        try {
            ApiServer.start(URI.create(System.getProperty("quatelin.apiBaseUrl")).getPort(), data);
            SignalServer.start(URI.create(System.getProperty("quatelin.websocketUrl")).getPort());
            SignalServer.pushTokens = number -> {
                try {
                    org.json.JSONObject user = ApiServer.user(number);
                    return user == null ? null : user.optString("pushToken", null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            SignalServer.callStatusListener = (callId, active) -> {
                try {
                    ApiServer.callStatus(callId, active);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
        } catch (BindException e) {
            // Another Robolectric sandbox of this JVM started them already.
        }
        started = true;
    }

    /** The folder where the API stand-in writes the text messages it sends. */
    public static File outbox() {
        return new File(System.getProperty("sms.outbox"));
    }
}
