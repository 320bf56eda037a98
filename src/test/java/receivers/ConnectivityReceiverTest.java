package receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;

import app.xmpp.XmppClient;

import com.quatelin.main.MainActivity;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import start.AppDriver;
import testing.ChatPeer;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/**
 * The phone's network comes and goes: the chat connects again and stays, and the app's groups still
 * reach their members; without a network a call says why it cannot start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectivityReceiverTest {

    private AppDriver d;

    @Before
    public void start() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
        ShadowSettings.setCanDrawOverlays(true);
        d = new AppDriver();
    }

    /** The phone's networks are all down, or its Wi-Fi is up, as the system then announces it. */
    private void network(boolean up) {
        d.network(up);
    }

    private static boolean chatOnline() {
        return XmppClient.connection != null && XmppClient.connection.isAuthenticated();
    }

    @Test
    public void networkBackReconnectsTheChatAndNoNetworkStopsACall() throws Exception {
        Users.registerThroughScreens(d, "Dana");
        while (!(d.top() instanceof MainActivity)) {
            d.back();
        }
        assertTrue(d.settleUntil(ConnectivityReceiverTest::chatOnline, 20000));
        XMPPConnection before = XmppClient.connection;

        // No network: the chat is left as it is, and a call from the keypad cannot start.
        network(false);
        assertSame(before, XmppClient.connection);
        d.tap("Phone");
        d.tap("ivKeypad");
        d.type("etPhone", "5550101111");
        d.tap("ivCall");
        assertTrue(d.lastDialog(), d.lastDialog().contains("No connection: the call cannot start"));

        // The network is back: the chat logs in again on a new connection, closes the old one, and
        // the new one stays (the server does not drop it for another login of the same user).
        network(true);
        assertTrue(d.settleUntil(() -> chatOnline() && XmppClient.connection != before, 20000));
        XMPPConnection after = XmppClient.connection;
        boolean[] dropped = {false};
        after.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                dropped[0] = true;
            }
        });
        d.settle(20000);
        assertFalse(before.isConnected());
        assertFalse(dropped[0]);
        assertSame(after, XmppClient.connection);
        assertTrue(chatOnline());
    }

    /**
     * After the network came back the new login is not in the group's room, yet the group works both
     * ways: a member's text reaches the app, and a rename from the screens (Group info, edit, name,
     * Done) reaches the member.
     */
    @Test
    public void aGroupRenamedAfterTheNetworkCameBackReachesItsMembers() throws Exception {
        String me = ChatPeer.appUser(d);
        ChatPeer ann = ChatPeer.register("1" + Users.randomNumber()).login();
        String group = ann.createGroup("Ann's team", me);
        assertTrue(d.settleUntil(() -> d.find("Ann's team") != null, 30000));
        XMPPConnection before = XmppClient.connection;
        network(false);
        network(true);
        assertTrue(d.settleUntil(() -> chatOnline() && XmppClient.connection != before, 20000));
        ann.sendGroupText(group, "still a group");
        assertTrue(d.settleUntil(() -> d.texts().contains("still a group"), 20000));

        d.tap("Ann's team");
        d.tap("tvChatName");
        d.tap("ivEdit");
        d.type("tvGroupName", "Ann's crew");
        d.tap("btnDone");
        assertNotNull(ann.message(Message.Type.groupchat, "GROUP_INFO_CHANGE:", 10000));
        assertEquals("Ann's crew", ChatPeer.roomName(ann, group));
    }
}
