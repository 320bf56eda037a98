package testing;

import java.io.File;
import java.net.BindException;
import java.net.URI;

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
        try {
            ApiServer.start(URI.create(System.getProperty("quatelin.apiBaseUrl")).getPort());
            SignalServer.start(URI.create(System.getProperty("quatelin.websocketUrl")).getPort());
            SignalServer.users = number -> {
                try {
                    return ApiServer.user(number);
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
