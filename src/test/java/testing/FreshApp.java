package testing;

import app.xmpp.XmppClient;

import com.quatelin.main.chats.ContactsFragment;

import data.ChatDatabase;
import data.Data;
import data.NumberRecord;

import java.util.ArrayList;

import org.robolectric.util.ReflectionHelpers;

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

    /**
     * The app's own database and numbers: ChatDatabase keeps the instance opened on an earlier app's
     * data folder, and Data.identities that app's identities.
     */
    public static void noStoredData() {
        ReflectionHelpers.setStaticField(ChatDatabase.class, "instance", null);
        Data.identities = new ArrayList<NumberRecord>();
    }

    /**
     * No contacts sync has run and no Contacts list has been shown yet: the app's start takes in the
     * device's contacts only while Data.syncThread is null, ContactsObserver reloads them only while
     * Data.contactsUpdateCount is 0, and ContactsFragment.adapter is the list of the last one shown.
     */
    public static void noContactsSync() {
        Data.syncThread = null;
        Data.contactsUpdateCount = 0;
        Data.loggingIn = false;
        ContactsFragment.adapter = null;
    }

    /** The keypad's country (CountrySelectorActivity sets it for the process) as Data starts with it. */
    public static void keypadCountry() {
        Data.defaultCountryName = "Israel";
        Data.defaultCountryIso = "IL";
        Data.defaultCountryCode = "972";
    }
}
