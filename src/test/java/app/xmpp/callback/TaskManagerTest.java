/*
 * Checks TaskManager's keep-alive on connections that never connect. A task added to the manager
 * must run once a ping goes unanswered, and getting a manager for another connection must stop the
 * first manager's ping.
 */
package app.xmpp.callback;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The keep-alive: an unanswered ping runs the reconnect tasks, only for the current connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskManagerTest {

    private static XMPPConnection connection() {
        // Never connected, so every ping goes unanswered.
        return new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "chat.test"));
    }

    @Test
    public void unansweredPingRunsTheTasks() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        TaskManager manager = TaskManager.getInstance(connection());
        manager.addTask(new Task() {
            public void execute() {
                ran.countDown();
            }
        });
        // The latch counts down only if the unanswered ping runs the added task.
        manager.startPing(1);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void newConnectionStopsTheOldPing() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        TaskManager old = TaskManager.getInstance(connection());
        old.addTask(new Task() {
            public void execute() {
                ran.countDown();
            }
        });
        old.startPing(1);
        // Getting the manager of a new connection must stop the old one's ping, so the old task
        // stays unrun for the whole 2.5 s wait.
        TaskManager.getInstance(connection());
        assertTrue(!ran.await(2500, TimeUnit.MILLISECONDS));
    }
}
