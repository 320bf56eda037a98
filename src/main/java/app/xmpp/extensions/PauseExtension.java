package app.xmpp.extensions;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * The XEP-0085 "paused" chat state element.
 */
public class PauseExtension extends ChatStateExtension {

	public PauseExtension() {
		super(ChatState.paused);
	}
}
