// Stand-in for the app's call-signalling server (AppConfig.websocketUrl / Urls.callSocketBase,
// "CallAnswer"), written for this project from the messages the app's call code sends and reads
// (IncomingCallActivitym's socket handler, the hang-up messages of the call screens). It pairs a
// caller with the numbers he calls, rings them through their push channel, and relays answer,
// decline and hang-up between them with the codes and fields the app reads. Each call gets a
// numeric callId and a call token; both sides then dial "vp_" + token on the SIP switch it names:
// a small switch of its own (see Switch), unless the setting signal.switch names another.
package signal;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The socket paths, both under the base URL:
 * <ul>
 * <li>"CallAnswer?token&user&wifi&voip&answer&callId&apiServer&os=android..[&identity]" as the app
 * sends it. A caller adds "number" (the numbers he calls, comma-separated) and, for a group call,
 * "jid" (the group), with answer=false; the callee answers (answer=true) or
 * declines (answer=false) the callId he was rung for; answer=true with the callId of a running
 * group call joins it.</li>
 * <li>"Push?user=NUMBER" or "Push?token=PUSHTOKEN": a device, known by its user's number or by
 * the push token it was given (the token the app hands to its API, see users); it gets
 * {"data":{...}} when its user is rung, the data being the extras the incoming-call screen reads
 * (callerNumber, callerName, message, isConf, did, from, callId, recipientNumbers, recipientNames,
 * identity, jid), or a message's data when one is pushed to him (push). The push stand-in
 * (com.google.android.gms.gcm) is such a device.</li>
 * </ul>
 * TLS (wss, as the app's SSL socket needs) when the JVM has a key store (javax.net.ssl.keyStore),
 * plain ws otherwise. The setting signal.delay (milliseconds, default 0) holds back each message
 * on the call sockets as a server farther away would.
 */
public final class SignalServer {

    /** Told (callId, active) when a group call starts and ends, for the API's CallStatus. */
    public static volatile BiConsumer<String, Boolean> callStatusListener;
    /** What the app's API holds for the user with this number (his push token ...), or null: set by whatever runs the API. */
    public static volatile Function<String, JSONObject> users;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signal-delay");
        t.setDaemon(true);
        return t;
    });
    private static Endpoint server;
    private static volatile int switchPort;

    private final Map<Long, Call> calls = new HashMap<>();
    private final Map<String, WebSocket> devices = new HashMap<>();
    private final List<Leg> legs = new ArrayList<>();
    /** The users registered on the switch. */
    private final Set<String> registered = new HashSet<>();
    private ServerSocket switchSocket;
    private long nextCallId = System.currentTimeMillis();

    private static final class Party {
        final String number;
        WebSocket socket;
        String status;
        boolean voip;

        Party(String number, String status) {
            this.number = number;
            this.status = status;
        }

        boolean connected() {
            return socket != null && (status.equals("creator") || status.equals("accept"));
        }
    }

    /** A call's SIP leg on the switch: the connection of one party's engine. */
    private static final class Leg {
        Call call;
        String user;
        Socket socket;
    }

    private static final class Call {
        long id;
        String token, jid, originator;
        boolean group, answered;
        final Map<String, Party> parties = new LinkedHashMap<>();
    }

    /**
     * TLS from the JVM's key store. Java-WebSocket 1.3.9's TLS channel stalls now and then when
     * the client's first data comes with the end of a resumed TLS 1.2 or of a TLS 1.3 handshake,
     * so each connection gets an SSL context of its own (no resumption) and TLS 1.2.
     */
    private static final class TlsFactory extends DefaultSSLWebSocketServerFactory {
        private final KeyManagerFactory keys;

        TlsFactory() throws Exception {
            super(SSLContext.getDefault());
            char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
            KeyStore store = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")), password);
            keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
        }

        @Override
        public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys.getKeyManagers(), null, null);
                SSLEngine engine = context.createSSLEngine();
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                engine.setUseClientMode(false);
                return new SSLSocketChannel2(channel, engine, exec, key);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /** The socket side: Java-WebSocket's server, handing each event to the calls. */
    private static final class Endpoint extends WebSocketServer {
        final SignalServer signal = new SignalServer();
        final CountDownLatch started = new CountDownLatch(1);

        Endpoint(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            signal.opened(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            signal.received(conn, text);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            signal.closed(conn, code, reason);
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            log("error " + e);
        }
    }

    /** Starts on the loopback address; port 0 picks a free port. Returns the bound port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        Endpoint s = new Endpoint(port);
        boolean tls = System.getProperty("javax.net.ssl.keyStore") != null;
        if (tls) {
            s.setWebSocketFactory(new TlsFactory());
        }
        s.start();
        if (!s.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("signalling server did not start");
        }
        s.signal.startSwitch();
        server = s;
        log("SignalServer on " + (tls ? "wss" : "ws") + "://127.0.0.1:" + port() + "/ switch " + switchServer());
        return port();
    }

    public static synchronized void stop() throws InterruptedException {
        if (server != null) {
            server.stop(1000);
            try {
                server.signal.switchSocket.close();
            } catch (IOException e) {
                log("error " + e);
            }
            server = null;
        }
    }

    public static synchronized int port() {
        return server.getPort();
    }

    /**
     * Pushes the data to the number's device, as the chat's server pushes a message to a device
     * that is not in the chat; false when the number has no device online.
     */
    public static boolean push(String number, JSONObject data) throws JSONException {
        SignalServer signal = server.signal;
        synchronized (signal) {
            WebSocket device = signal.device(number(number));
            send(device, new JSONObject().put("data", data));
            return device != null && device.isOpen();
        }
    }

    /** The SIP switch the calls go to, "host:port". */
    public static String switchServer() {
        return System.getProperty("signal.switch", "127.0.0.1:" + switchPort);
    }

    private synchronized void opened(WebSocket conn) {
        String resource = conn.getResourceDescriptor();
        log("open " + resource.replaceAll("token=[^&]*", "token=***"));
        String path = resource.contains("?") ? resource.substring(0, resource.indexOf('?')) : resource;
        Map<String, String> q = query(resource);
        try {
            if (path.endsWith("/Push")) {
                String device = q.get("token") != null ? "token:" + q.get("token") : number(q.get("user"));
                devices.put(device, conn);
                conn.setAttachment(device);
            } else if (path.endsWith("/CallAnswer")) {
                boolean answer = Boolean.parseBoolean(q.get("answer"));
                Call call = call(q.get("callId"));
                Party party = call != null ? party(call, q) : null;
                if (!answer && q.get("number") != null && (party == null || party.status.equals("creator"))) {
                    placeCall(conn, q);
                } else {
                    answerCall(conn, q, answer, call, party);
                }
            } else {
                conn.close(1008, "unknown path");
            }
        } catch (JSONException e) {
            log("error " + e);
        }
    }

    /** A caller: a new call from user (or his identity) to the numbers he gave. */
    private void placeCall(WebSocket conn, Map<String, String> q) throws JSONException {
        Call call = new Call();
        call.id = nextCallId++;
        call.token = String.format("%016x", RANDOM.nextLong());
        call.jid = q.getOrDefault("jid", "");
        String user = number(q.get("user"));
        call.originator = q.get("identity") != null ? number(q.get("identity")) : user;
        List<String> numbers = new ArrayList<>();
        for (String n : q.get("number").split(",")) {
            n = number(n);
            if (!n.isEmpty() && !n.equals(user) && !n.equals(call.originator) && !numbers.contains(n)) {
                numbers.add(n);
            }
        }
        call.group = !call.jid.isEmpty() || numbers.size() > 1;
        Party creator = new Party(call.originator, "creator");
        creator.socket = conn;
        creator.voip = Boolean.parseBoolean(q.get("voip"));
        conn.setAttachment(call);
        call.parties.put(creator.number, creator);
        JSONObject ok = new JSONObject();
        JSONObject fail = new JSONObject();
        for (String n : numbers) {
            WebSocket device = device(n);
            String status = inCall(n) != null ? "busy" : device != null && device.isOpen() ? "call" : "offline";
            call.parties.put(n, new Party(n, status));
            if (status.equals("call")) {
                ok.put(n, status);
            } else {
                fail.put(n, status);
            }
        }
        calls.put(call.id, call);
        JSONObject created = message(100, "call create", call).put("recipients_ok", ok.toString())
                .put("recipients_fail", fail.toString());
        if (ok.length() == 0) {
            created.put("result", "Error").put("description", fail.toString().contains("busy") ? "busy" : "recipients not reachable");
        }
        send(conn, created);
        if (ok.length() == 0) {
            end(call);
            return;
        }
        if (call.group) {
            status(call, true);
        }
        for (String n : numbers) {
            if (call.parties.get(n).status.equals("call")) {
                ring(call, n);
                send(conn, message(134, "call request", call).put("number", n));
            }
        }
        // A rung number that has not answered after a minute, as long as the app's ringing screen
        // waits, is given up on; a call left with nobody else ends.
        LATER.schedule(() -> unanswered(call), 60, TimeUnit.SECONDS);
    }

    private synchronized void unanswered(Call call) {
        if (!calls.containsKey(call.id)) {
            return;
        }
        for (Party p : call.parties.values()) {
            p.status = p.status.equals("call") ? "noanswer" : p.status;
        }
        try {
            checkEnd(call);
        } catch (JSONException e) {
            log("error " + e);
        }
    }

    /** The push to a rung number's device. */
    private void ring(Call call, String number) throws JSONException {
        List<String> others = new ArrayList<>();
        for (String n : call.parties.keySet()) {
            if (!n.equals(number)) {
                others.add(n);
            }
        }
        JSONObject data = new JSONObject().put("callerNumber", call.originator).put("callerName", call.originator)
                .put("message", "").put("isConf", String.valueOf(call.group)).put("did", "")
                .put("from", call.originator).put("callId", String.valueOf(call.id))
                .put("recipientNumbers", String.join(",", others)).put("recipientNames", String.join(",", others))
                .put("identity", number).put("jid", call.jid);
        send(device(number), new JSONObject().put("data", data));
    }

    /** The device of a number: one known by the number, or else by its user's push token. */
    private WebSocket device(String number) {
        JSONObject user = devices.containsKey(number) ? null : user(number);
        String token = user == null ? null : user.optString("pushToken", null);
        return devices.get(token != null ? "token:" + token : number);
    }

    private static JSONObject user(String number) {
        Function<String, JSONObject> api = users;
        return api == null ? null : api.apply(number);
    }

    private Call call(String callId) {
        try {
            return calls.get(Long.parseLong(callId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The party a connection's user (or the identity he was rung on) is in a call. */
    private static Party party(Call call, Map<String, String> q) {
        String user = number(q.get("user"));
        Party party = call.parties.get(q.get("identity") != null ? number(q.get("identity")) : user);
        return party != null ? party : call.parties.get(user);
    }

    /** A rung number answers or declines; a member of a running group call joins it. */
    private void answerCall(WebSocket conn, Map<String, String> q, boolean answer, Call call, Party party) throws JSONException {
        if (call == null) {
            if (answer) {
                send(conn, new JSONObject().put("code", 128).put("description", "no active call").put("result", "OK"));
            }
            conn.close(1000, "no active call");
            return;
        }
        String user = number(q.get("user"));
        String identity = q.get("identity") != null ? number(q.get("identity")) : user;
        if (party == null && answer && call.group) {
            party = new Party(identity, "invited");
            call.parties.put(identity, party);
        }
        if (party == null) {
            conn.close(1008, "not a party of this call");
            return;
        }
        if (!answer) {
            boolean busy = inCall(user) != null || inCall(identity) != null;
            party.status = busy ? "busy" : "decline";
            broadcast(call, party, message(busy ? 130 : 106, busy ? "decline in call" : "call decline", call).put("number", party.number));
            conn.close(1000, "declined");
            checkEnd(call);
            return;
        }
        party.status = "accept";
        party.socket = conn;
        party.voip = Boolean.parseBoolean(q.get("voip"));
        conn.setAttachment(call);
        boolean first = !call.answered;
        call.answered = true;
        send(conn, answered(call, party));
        for (Party other : call.parties.values()) {
            if (other != party && other.connected()) {
                if (first && other.status.equals("creator")) {
                    send(other.socket, answered(call, other));
                }
                send(other.socket, message(110, "recipient enter", call).put("number", party.number));
            }
        }
    }

    /** 104 for one party: the switch, the call token and the other side. */
    private JSONObject answered(Call call, Party to) throws JSONException {
        JSONObject m = message(104, "call answer", call).put("did", "").put("callToken", call.token)
                .put("voip", to.voip).put("switchServer", switchServer()).put("originator", call.originator);
        if (call.group) {
            JSONObject reps = new JSONObject();
            for (Party p : call.parties.values()) {
                if (p != to) {
                    reps.put(p.number, new JSONObject().put("iso", "").put("name", JSONObject.NULL).put("status", p.status));
                }
            }
            m.put("reps", reps.toString());
        }
        return m;
    }

    private synchronized void received(WebSocket conn, String text) {
        log("recv " + text);
        if (!(conn.getAttachment() instanceof Call)) {
            return;
        }
        Call call = conn.getAttachment();
        Party party = party(call, conn);
        int code;
        try {
            code = new JSONObject(text).getInt("code");
        } catch (JSONException e) {
            return;
        }
        if (party == null || !calls.containsKey(call.id)) {
            return;
        }
        try {
            if (code == 102) {
                leave(call, party);
            } else if (code == 114) {
                // a hold, as the switch would report it
                broadcast(call, party, message(code, "recipient state", call).put("number", party.number));
            }
        } catch (JSONException e) {
            log("error " + e);
        }
    }

    private synchronized void closed(WebSocket conn, int code, String reason) {
        log("close " + conn.getResourceDescriptor().replaceAll("token=[^&]*", "token=***") + " " + code + " " + reason);
        Object attachment = conn.getAttachment();
        if (attachment instanceof String && devices.get(attachment) == conn) {
            devices.remove(attachment);
        } else if (attachment instanceof Call && calls.containsKey(((Call) attachment).id)) {
            Party party = party((Call) attachment, conn);
            if (party != null) {
                try {
                    leave((Call) attachment, party);
                } catch (JSONException e) {
                    log("error " + e);
                }
            }
        }
    }

    /** Hang-up, by message or by closing the socket: the others learn who left. */
    private void leave(Call call, Party party) throws JSONException {
        boolean wasIn = party.connected();
        party.status = "quit";
        bye(call, party.number);
        if (wasIn) {
            broadcast(call, party, message(112, "recipient end", call).put("number", party.number));
        }
        checkEnd(call);
    }

    /** Ends the call when nobody is in it, or one is left and nobody is still rung. */
    private void checkEnd(Call call) throws JSONException {
        int connected = 0;
        int ringing = 0;
        for (Party p : call.parties.values()) {
            if (p.connected()) {
                connected++;
            } else if (p.status.equals("call")) {
                ringing++;
            }
        }
        if (connected == 0 || connected == 1 && ringing == 0) {
            for (Party p : call.parties.values()) {
                if (p.connected()) {
                    send(p.socket, message(124, "conference end", call));
                }
            }
            end(call);
        }
    }

    private void end(Call call) {
        calls.remove(call.id);
        bye(call, null);
        log("call " + call.id + " ended");
        if (call.group) {
            status(call, false);
        }
    }

    private void status(Call call, boolean active) {
        BiConsumer<String, Boolean> listener = callStatusListener;
        if (listener != null) {
            listener.accept(String.valueOf(call.id), active);
        }
    }

    /**
     * The SIP switch, a small line protocol over TCP that the native SIP stand-in (stubs/native)
     * speaks: "REGISTER user" is answered "200 OK" for a user the app's API knows, who is then kept
     * as registered, or "403 Forbidden"; "INVITE user vp_TOKEN" is answered "200 OK" for a registered
     * user and the token of a running call, and the connection is then that user's leg of the call,
     * or "404 Not Found". On a leg, "HOLD" and "RESUME" reach the call's other parties as 114 and 116, and
     * "BYE" ends the leg; the switch sends "BYE" when the call ends or the leg's party leaves it.
     */
    private void startSwitch() throws IOException {
        switchSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        switchPort = switchSocket.getLocalPort();
        Thread accept = new Thread(() -> {
            while (!switchSocket.isClosed()) {
                try {
                    Socket socket = switchSocket.accept();
                    Thread leg = new Thread(() -> serveLeg(socket), "switch-leg");
                    leg.setDaemon(true);
                    leg.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "switch");
        accept.setDaemon(true);
        accept.start();
    }

    private void serveLeg(Socket socket) {
        Leg leg = null;
        try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8))) {
            OutputStream out = s.getOutputStream();
            String[] request = String.valueOf(in.readLine()).trim().split(" ");
            log("switch " + String.join(" ", request).replaceAll("vp_\\S*", "vp_***"));
            if (request[0].equals("REGISTER")) {
                out.write((request.length == 2 && register(request[1]) ? "200 OK\n" : "403 Forbidden\n").getBytes(UTF_8));
                return;
            }
            leg = request[0].equals("INVITE") && request.length == 3 ? join(request[1], request[2], s) : null;
            if (leg == null) {
                out.write("404 Not Found\n".getBytes(UTF_8));
                return;
            }
            out.write("200 OK\n".getBytes(UTF_8));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("BYE"); ) {
                held(leg, line.trim());
            }
        } catch (IOException | JSONException e) {
            log("switch " + e);
        } finally {
            if (leg != null) {
                synchronized (this) {
                    legs.remove(leg);
                }
            }
        }
    }

    /** Keeps the user as registered when the app's API knows him (an activated user). */
    private synchronized boolean register(String user) {
        JSONObject known = user(number(user));
        if (known == null || !known.has("token")) {
            return false;
        }
        registered.add(number(user));
        return true;
    }

    private synchronized Leg join(String user, String uri, Socket socket) {
        for (Call call : calls.values()) {
            if (registered.contains(number(user)) && uri.equals("vp_" + call.token)) {
                Leg leg = new Leg();
                leg.call = call;
                leg.user = number(user);
                leg.socket = socket;
                legs.add(leg);
                return leg;
            }
        }
        return null;
    }

    /** A leg's hold or resume, told to the call's other parties. */
    private synchronized void held(Leg leg, String line) throws JSONException {
        Party party = leg.call.parties.get(leg.user);
        if (party != null && (line.equals("HOLD") || line.equals("RESUME"))) {
            int code = line.equals("HOLD") ? 114 : 116;
            broadcast(leg.call, party, message(code, "recipient state", leg.call).put("number", party.number));
        }
    }

    /** Ends the call's legs on the switch: all of them, or the number's. */
    private void bye(Call call, String number) {
        for (Leg leg : new ArrayList<>(legs)) {
            if (leg.call == call && (number == null || number.equals(leg.user))) {
                legs.remove(leg);
                try {
                    leg.socket.getOutputStream().write("BYE\n".getBytes(UTF_8));
                    leg.socket.shutdownOutput();
                } catch (IOException e) {
                    // the leg is gone already
                }
            }
        }
    }

    /** The call a number is talking in, if any. */
    private Call inCall(String number) {
        for (Call c : calls.values()) {
            Party p = c.parties.get(number);
            if (p != null && p.connected()) {
                return c;
            }
        }
        return null;
    }

    private static Party party(Call call, WebSocket conn) {
        for (Party p : call.parties.values()) {
            if (p.socket == conn) {
                return p;
            }
        }
        return null;
    }

    private void broadcast(Call call, Party from, JSONObject m) {
        for (Party p : call.parties.values()) {
            if (p != from && p.connected()) {
                send(p.socket, m);
            }
        }
    }

    private static JSONObject message(int code, String description, Call call) throws JSONException {
        return new JSONObject().put("code", code).put("description", description).put("result", "OK").put("callId", call.id);
    }

    private static void send(WebSocket conn, JSONObject m) {
        if (conn == null || !conn.isOpen()) {
            return;
        }
        String text = m.toString();
        log("send " + conn.getResourceDescriptor().replaceAll("\\?.*", "") + " " + text.replaceAll("\"callToken\":\"[^\"]*\"", "\"callToken\":\"***\""));
        long delay = Long.getLong("signal.delay", 0);
        if (delay > 0 && !conn.getResourceDescriptor().contains("/Push")) {
            LATER.schedule(() -> {
                if (conn.isOpen()) {
                    conn.send(text);
                }
            }, delay, TimeUnit.MILLISECONDS);
        } else {
            conn.send(text);
        }
    }

    /** A phone number as the app's numbers and jids carry it: before "@" and ":", digits only. */
    private static String number(String s) {
        if (s == null) {
            return "";
        }
        s = s.split("@")[0].split(":")[0];
        return s.replaceAll("[^0-9]", "");
    }

    private static Map<String, String> query(String resource) {
        Map<String, String> q = new HashMap<>();
        int i = resource.indexOf('?');
        if (i < 0) {
            return q;
        }
        for (String pair : resource.substring(i + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, UTF_8);
                } catch (IllegalArgumentException e) {
                    // kept as sent
                }
                q.put(pair.substring(0, eq), value);
            }
        }
        return q;
    }

    private static void log(String line) {
        System.out.println("signal: " + line);
    }
}
