package app.xmpp.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;

/**
 * The IQs XmppClient sends, as the server sees them: type, addressee and child element, set up the
 * way XmppClient sets them up.
 */
public class IqXmlTest {

    private static String child(IQ iq) {
        String xml = iq.toXML();
        return xml.substring(xml.indexOf("<query"), xml.lastIndexOf("</iq>"));
    }

    @Test
    public void lastSeenAsksTheContactsLastActivity() {
        GetLastSeenIq iq = new GetLastSeenIq();
        iq.configure();
        iq.setType(IQ.Type.GET);
        iq.setTo("111@chat.test");
        assertTrue(iq.toXML(), iq.toXML().contains("to=\"111@chat.test\""));
        assertTrue(iq.toXML(), iq.toXML().contains("type=\"get\""));
        assertEquals("<query xmlns=\"jabber:iq:last\"></query>", child(iq));
    }

    @Test
    public void groupInfoAsksTheRoomsDiscoInfo() {
        GroupInfoIq iq = new GroupInfoIq();
        iq.configure("g1");
        iq.setType(IQ.Type.GET);
        iq.setTo("g1@muc.chat.test");
        assertTrue(iq.toXML(), iq.toXML().contains("to=\"g1@muc.chat.test\""));
        assertEquals("<query xmlns=\"http://jabber.org/protocol/disco#info\"></query>", child(iq));
    }

    @Test
    public void allGroupsAsksTheMucServicesItems() {
        GetAllGroupsIq iq = new GetAllGroupsIq();
        iq.configure();
        iq.setType(IQ.Type.GET);
        iq.setTo("muc.chat.test");
        assertTrue(iq.toXML(), iq.toXML().contains("to=\"muc.chat.test\""));
        assertEquals("<query xmlns=\"http://jabber.org/protocol/disco#items\"></query>", child(iq));
    }

    @Test
    public void banMakesTheMemberAnOutcastOfTheRoom() {
        BanUserIq iq = new BanUserIq();
        iq.configure("g1", "222@chat.test", "reason");
        iq.setType(IQ.Type.SET);
        iq.setTo("g1@muc.chat.test");
        assertTrue(iq.toXML(), iq.toXML().contains("type=\"set\""));
        assertEquals("<query xmlns=\"http://jabber.org/protocol/muc#admin\"><item affiliation=\"outcast\" jid=\"222@chat.test\">"
                + "<reason>reason</reason></item></query>", child(iq));
    }

    @Test
    public void lastSeenStateGoesToTheServerEscaped() {
        SetLastSeenIq iq = new SetLastSeenIq();
        iq.configure("Away & <busy>", "bg");
        iq.setType(IQ.Type.SET);
        iq.setTo("chat.test");
        assertTrue(iq.toXML(), iq.toXML().contains("to=\"chat.test\""));
        assertEquals("<query xmlns=\"quatelin:iq:lastseen\"><status>Away &amp; &lt;busy&gt;</status><state>bg</state></query>",
                child(iq));
    }

    @Test
    public void subscribeNamesTheContactAndTheSwitch() {
        SubscribeIq iq = new SubscribeIq();
        iq.configure("111", "false");
        iq.setType(IQ.Type.SET);
        iq.setTo("chat.test");
        assertEquals("<query xmlns=\"quatelin:iq:subscribe\"><jid>111</jid><subscribe>false</subscribe></query>", child(iq));
    }
}
