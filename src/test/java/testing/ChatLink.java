package testing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's network path to the chat server, which a test can cut and restore: a TCP relay on a
 * loopback address of its own (127.3.x.y, so that test runs side by side do not meet), port 5223
 * (XmppClient's fixed port), to the chat server. use() points the app's chat host setting
 * (quatelin.xmppHost, read by ConnectionPrefs when the app starts) at it.
 */
public final class ChatLink {

    private static final String HOST = "127.3." + (1 + (int) (Math.random() * 250)) + "." + (1 + (int) (Math.random() * 250));
    private static final int PORT = 5223;

    private final String server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private volatile ServerSocket listener;

    private ChatLink(String server) {
        this.server = server;
    }

    /** Starts the relay and points the app (started after this) at it. */
    public static ChatLink use() throws IOException {
        ChatLink link = new ChatLink(System.getProperty("quatelin.xmppHost", "127.0.0.1"));
        System.setProperty(ChatPeer.SERVER_PROPERTY, link.server);
        System.setProperty("quatelin.xmppHost", HOST);
        link.restore();
        return link;
    }

    /** The network is back: connections to the chat server go through again. */
    public synchronized void restore() throws IOException {
        if (listener != null) {
            return;
        }
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
        listener = socket;
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket app = socket.accept();
                    Socket chat = new Socket(server, PORT);
                    sockets.add(app);
                    sockets.add(chat);
                    pump(app, chat);
                    pump(chat, app);
                } catch (IOException e) {
                    // closed by cut()
                }
            }
        }, "ChatLink");
        accept.setDaemon(true);
        accept.start();
    }

    /** The network is gone: open connections drop and new ones are refused. */
    public synchronized void cut() throws IOException {
        if (listener != null) {
            listener.close();
            listener = null;
        }
        for (Socket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }

    /** Cuts the link for good and points the chat host setting back at the chat server. */
    public void close() throws IOException {
        cut();
        System.setProperty("quatelin.xmppHost", server);
        System.clearProperty(ChatPeer.SERVER_PROPERTY);
    }

    private void pump(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // the other side or cut() closed it
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }, "ChatLink pump");
        thread.setDaemon(true);
        thread.start();
    }
}
