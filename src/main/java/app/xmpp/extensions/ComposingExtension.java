package app.xmpp.extensions;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * The XEP-0085 "composing" chat state element.
 */
public class ComposingExtension extends ChatStateExtension {

	public ComposingExtension() {
		super(ChatState.composing);
	}
}
