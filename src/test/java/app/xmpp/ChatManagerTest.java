package app.xmpp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

public class ChatManagerTest {

    /** Login sends no presence; start() sends the available presence that opens delivery. */
    @Test
    public void startSendsTheAvailablePresence() {
        final List<Packet> sent = new ArrayList<Packet>();
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "chat.test")) {
            @Override
            public void sendPacket(Packet packet) {
                sent.add(packet);
            }
        };
        ChatManager manager = new ChatManager(connection);
        manager.start();
        assertEquals(1, sent.size());
        assertEquals(Presence.Type.available, ((Presence) sent.get(0)).getType());
    }
}
