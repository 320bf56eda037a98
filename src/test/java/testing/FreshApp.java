package testing;

import app.xmpp.XmppClient;

/**
 * The state a new process of the app starts from, where app statics that an earlier test's app in
 * this JVM left would make the next app behave otherwise than on a phone.
 */
public final class FreshApp {

    private FreshApp() {
    }

    /**
     * No chat connection yet: the one an earlier app left (maybe of another user) is closed, since
     * XmppClient.reconnect() keeps a connected one.
     */
    public static void noChatConnection() {
        if (XmppClient.connection != null) {
            XmppClient.connection.disconnect();
            XmppClient.connection = null;
        }
    }
}
