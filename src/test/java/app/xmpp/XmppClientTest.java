package app.xmpp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.Data;
import start.AppDriver;
import testing.ChatPeer;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/**
 * Values that XmppClient puts into its own IQs reach the chat server escaped: a group's new name
 * (changeGroupName2) and a status text (setLastSeen), sent by the app's own connection. The app's
 * screens send neither with characters that need escaping.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppClientTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
    }

    @Test
    public void iqValuesReachTheServerEscaped() throws Exception {
        AppDriver driver = new AppDriver();
        String me = ChatPeer.appUser(driver);
        ChatPeer ann = ChatPeer.register("1" + Users.randomNumber()).login();
        String group = ann.createGroup("Ann's team", me);
        assertNotNull(ann.next(p -> p instanceof Presence && p.getFrom().equals(group + "@" + ChatPeer.MUC_DOMAIN + "/" + me), 30000));

        Data.connectionConfig.changeGroupName2(group, me, "Tom & <Jerry>");
        assertTrue(driver.settleUntil(() -> "Tom & <Jerry>".equals(roomName(ann, group)), 10000));

        ann.subscribe(me);
        Data.connectionConfig.setLastSeen("Away & <busy>", "bg");
        assertNotNull(ann.next(p -> p instanceof Presence && p.getFrom().equals(ChatPeer.jid(me))
                && "bg".equals(((Presence) p).getStatus()), 15000));
    }

    private static String roomName(ChatPeer asker, String group) {
        try {
            return ChatPeer.roomName(asker, group);
        } catch (Exception e) {
            return null;
        }
    }
}
