package app.xmpp.listeners;

import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;

public class ChangeGroupNameIqTest {

    /** The rename is a submitted room configuration form whose room name is the new name. */
    @Test
    public void renameSubmitsTheRoomConfigurationWithTheNewName() {
        ChangeGroupNameIq iq = new ChangeGroupNameIq();
        iq.configure("g1", "Old", "New & Co");
        iq.setType(IQ.Type.SET);
        iq.setTo("g1@muc.chat.test");
        String xml = iq.toXML();
        assertTrue(xml, xml.contains("type=\"set\""));
        assertTrue(xml, xml.contains("<query xmlns=\"http://jabber.org/protocol/muc#owner\"><x xmlns=\"jabber:x:data\" type=\"submit\">"));
        assertTrue(xml, xml.contains("<field var=\"FORM_TYPE\" type=\"hidden\"><value>http://jabber.org/protocol/muc#roomconfig</value></field>"));
        assertTrue(xml, xml.contains("<field var=\"muc#roomconfig_roomname\"><value>New &amp; Co</value></field>"));
    }
}
