package app.xmpp.listeners;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.MUCOwner;

/**
 * Renames a room: submits its configuration form (muc#owner) with the new room name. The room is
 * the addressee.
 */
public class ChangeGroupNameIq extends MUCOwner {

	public void configure(String groupId, String name, String newName) {
		DataForm form = new DataForm("submit");
		FormField formType = new FormField("FORM_TYPE");
		formType.setType(FormField.TYPE_HIDDEN);
		formType.addValue("http://jabber.org/protocol/muc#roomconfig");
		form.addField(formType);
		FormField roomName = new FormField("muc#roomconfig_roomname");
		// FormField writes its values as they are, so the name is escaped here.
		roomName.addValue(StringUtils.escapeForXML(newName));
		form.addField(roomName);
		addExtension(form);
	}
}
