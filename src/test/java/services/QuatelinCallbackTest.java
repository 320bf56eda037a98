/*
 * Watches what the app's chat connection sends. A creation listener attaches a packet listener to
 * each new connection and records only the last-seen IQs. Registering through the screens must
 * send the foreground state, and removing the task must send the background state. The listener is
 * removed afterwards. The disconnect alarm is then fired twice. With the screen reported
 * interactive, the connection must survive. With the screen off, it must close.
 */
package services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import app.xmpp.XmppClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import data.Data;
import receivers.DisconnectAlarmReceiver;
import start.AppDriver;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/**
 * The app tells the chat server it is in the foreground once connected and in the background when
 * its task goes (QuatelinCallback); its repeating alarm then leaves the chat while the screen is
 * off (DisconnectAlarmReceiver).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuatelinCallbackTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
        // No message or call came in yet (earlier tests' apps may have left these set).
        Data.lastCaller = "";
        Data.activeCall = false;
    }

    @Test
    public void foregroundBackgroundThenOffTheChatWhileTheScreenIsOff() throws Exception {
        // A copy-on-write list, because packets may be recorded on the connection's threads while
        // the test thread reads the list.
        List<String> sent = new CopyOnWriteArrayList<>();
        // The filter keeps only packets whose XML carries the last-seen namespace, so `sent` holds
        // just state reports.
        ConnectionCreationListener watch = connection -> connection.addPacketSendingListener(
                packet -> sent.add(packet.toXML()), packet -> packet.toXML().contains("quatelin:iq:lastseen"));
        // Added before the driver is created, so the app's first connection is already watched.
        Connection.addConnectionCreationListener(watch);
        AppDriver driver = new AppDriver();
        try {
            Users.registerThroughScreens(driver, "Dana");
            assertTrue(driver.settleUntil(() -> sent.toString().contains("<state>fg</state>"), 15000));

            driver.removeTask();
            assertTrue(driver.settleUntil(() -> sent.toString().contains("<state>bg</state>"), 15000));
        } finally {
            // The creation listener is static; removing it keeps later connections in this run
            // from being watched.
            Connection.removeConnectionCreationListener(watch);
        }

        PowerManager power = (PowerManager) driver.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(true);
        fireDisconnectAlarm(driver);
        // A fixed 500 ms settle gives a wrongful disconnect time to happen before the check.
        driver.settle(500);
        assertTrue(connected());

        shadowOf(power).setIsInteractive(false);
        fireDisconnectAlarm(driver);
        assertTrue(driver.settleUntil(() -> !connected(), 5000));
    }

    private static boolean connected() {
        // This checks the socket being open, not authentication, since the alarm's effect is
        // closing the connection.
        return XmppClient.connection != null && XmppClient.connection.isConnected();
    }

    /** AlarmManager fires the app's alarm for DisconnectAlarmReceiver. */
    private static void fireDisconnectAlarm(AppDriver driver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE));
        // Fires only the first alarm aimed at DisconnectAlarmReceiver and fails if there is none.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (DisconnectAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("no disconnect alarm");
    }
}
