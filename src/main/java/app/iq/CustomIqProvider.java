/*
 * Smack IQ provider that skips the parser's content and returns a new default-constructed CustomIq
 * for every IQ it is asked to parse.
 */
package app.iq;

import app.xmpp.callback.packet.CustomIq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CustomIqProvider implements IQProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) {
		return new CustomIq();
	}
}
