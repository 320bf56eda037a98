package testing;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The other side of a call, as test code: a user's device on the call-signalling stand-in. Its
 * push channel (Push?user=NUMBER) receives the rings; its call socket (CallAnswer) places, answers,
 * declines and hangs up calls with the messages the app's call code sends.
 */
public class CallPeer {

    public final String number;
    private final BlockingQueue<JSONObject> rings = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    private final WebSocketClient push;
    private WebSocketClient call;

    public CallPeer(String number) throws Exception {
        this.number = number;
        push = open("Push?user=" + number, rings);
    }

    private static WebSocketClient open(String path, BlockingQueue<JSONObject> into) throws Exception {
        WebSocketClient socket = new WebSocketClient(new URI(System.getProperty("quatelin.websocketUrl") + path)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    into.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new IllegalStateException(message, e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        };
        socket.setSocket(SSLSocketFactory.getDefault().createSocket());
        if (!socket.connectBlocking()) {
            throw new IllegalStateException("no signalling server for " + path);
        }
        return socket;
    }

    /** The push data of the next ring (the incoming-call extras), or null. */
    public JSONObject awaitRing(long millis) throws InterruptedException {
        JSONObject push = rings.poll(millis, TimeUnit.MILLISECONDS);
        return push == null ? null : push.optJSONObject("data");
    }

    /** The next message with the code on the call socket, or null; others before it are passed over. */
    public JSONObject await(int code, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            JSONObject m = messages.poll(left, TimeUnit.MILLISECONDS);
            if (m != null && m.optInt("code") == code) {
                return m;
            }
        }
        return null;
    }

    /** The next message with the code about the number on the call socket, or null. */
    public JSONObject await(int code, String number, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            JSONObject m = await(code, left);
            if (m != null && number.equals(m.optString("number"))) {
                return m;
            }
        }
        return null;
    }

    private void callSocket(String query) throws Exception {
        call = open("CallAnswer?token=peer&user=" + number + "&wifi=true&voip=true&os=android&apiServer=" + query, messages);
    }

    public void answer(String callId) throws Exception {
        callSocket("&answer=true&callId=" + callId);
    }

    public void decline(String callId) throws Exception {
        callSocket("&answer=false&callId=" + callId + "&number=" + number);
    }

    /** Calls the numbers (comma-separated); jid for a group call. */
    public void call(String numbers, String jid) throws Exception {
        callSocket("&answer=false&callId=null&number=" + numbers + (jid != null ? "&jid=" + jid : ""));
    }

    public void send(int code) {
        call.send("{\"code\":" + code + ",\"number\":\"" + number + "\"}");
    }

    public void hangUp() {
        send(102);
        call.close();
    }

    public void close() throws InterruptedException {
        if (call != null) {
            call.closeBlocking();
        }
        push.closeBlocking();
    }
}
