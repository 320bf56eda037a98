/*
 * Checks that an incoming chat message updates the unread count on the app's launcher icon. The
 * test makes the package manager resolve the home intent to a chosen launcher package. It installs
 * a content provider under that launcher's notifier authority to record what the app writes. Then
 * it registers a user and has a second chat user send one message. It expects a recorded insert
 * with count 1 and a tag naming the app's launch activity.
 */
package e.a.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import start.AppDriver;
import testing.ChatPeer;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/** A chat message that comes in shows the unread count on the app's icon in the home launcher (Tesla). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherBadgeTest {

    /** The launcher's unread-count provider, as Tesla's notifier serves it. */
    public static class Notifier extends ContentProvider {
        /**
         * Inserts the test has seen. The list is static so the test can read what the provider
         * instance records, and thread-safe because the app may insert while the test polls.
         */
        static final List<ContentValues> counts = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only writes to the unread_count path are recorded; other inserts are ignored but are
            // still answered with the uri.
            if (uri.getPath().equals("/unread_count")) {
                counts.add(values);
            }
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
    }

    @Test
    public void anIncomingMessageCountsOnTheTeslaLauncherIcon() throws Exception {
        AppDriver driver = new AppDriver();
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.teslacoilsw.launcher";
        home.activityInfo.name = "com.teslacoilsw.launcher.NovaLauncher";
        // Marked as the default, so the app takes this launcher as the home app.
        home.isDefault = true;
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Cleared before registering, so only this test's inserts count.
        Notifier.counts.clear();
        // Registers the provider under the authority that the app writes badge counts to.
        Robolectric.setupContentProvider(Notifier.class, "com.teslacoilsw.notifier");
        String user = Users.registerThroughScreens(driver, "Dana");
        // A second user with a random number prefixed by 1, logged in to send the message.
        ChatPeer peer = ChatPeer.register("1" + Users.randomNumber()).login();
        try {
            peer.sendText(user, "Hello Dana");
            assertTrue(driver.settleUntil(() -> !Notifier.counts.isEmpty(), 10000));
            assertEquals(Integer.valueOf(1), Notifier.counts.get(0).getAsInteger("count"));
            // The tag is the app's package and its launch activity, in component form.
            assertEquals("com.quatelin/com.quatelin.registration.SplashActivity", Notifier.counts.get(0).getAsString("tag"));
        } finally {
            // Logs the peer out even when an assertion fails.
            peer.logout();
        }
    }
}
