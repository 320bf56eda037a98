/*
 * Checks SIP keep-alive under Robolectric. Setup clears the static state of SipAlarmTimer and
 * VoipStarterActivity by reflection and then launches the app. Each test sets what the shadowed
 * ActivityManager reports about VoipService before anything happens. It then fires the wake alarm
 * found among the shadow's scheduled alarms, or sends the boot broadcast. With the service
 * reported running, the alarm must produce one register-state callback broadcast. With it reported
 * stopped, the starter activity must come to the top and leave once the service is reported
 * running again.
 */
package net.obvovan.clear2voip.utils.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatelin.call.IncomingCallActivitym;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obvovan.clear2voip.appinterface.SipCallbacksReceiver;
import net.obvovan.clear2voip.service.VoipService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import signal.SignalServer;
import start.AppDriver;
import testing.FreeNumber;
import testing.Servers;
import testing.Users;

/**
 * SIP keep-alive: the wake alarm (SipAlarmTimer) re-registers while VoipService runs and else
 * restarts it through VoipStarterActivity, as SDKWrapperBroadcastsReceiver does after boot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SipKeepAliveTest {

    private AppDriver driver;

    @Before
    public void start() throws Exception {
        Servers.start();
        // A new process: the statics an earlier test's app left (its AlarmManager, a starter still
        // starting) are cleared.
        for (String name : new String[] {"mInstance", "mAlarmMgr", "mAlarmIntent", "mContext"}) {
            // The fields are static, so `set` takes a null target; a renamed field makes
            // `getDeclaredField` throw and fails the setup rather than leaving old state behind.
            Field field = SipAlarmTimer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field running = VoipStarterActivity.class.getDeclaredField("mRunning");
        running.setAccessible(true);
        running.set(null, false);
        // The app is launched only after the reset, so its startup sees the cleared statics.
        driver = new AppDriver();
        driver.launch();
    }

    @Test
    public void theWakeAlarmRefreshesTheRegistrationOrRestartsVoip() throws Exception {
        // Collects the EVENT_TITLE of every callback broadcast the SIP layer sends, in arrival
        // order.
        List<String> events = new ArrayList<>();
        driver.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(SipCallbacksReceiver.EVENT_TITLE));
            }
        }, new IntentFilter(SipCallbacksReceiver.INTENT_EVENT_CALLBACK));
        // A VoIP call registers the user's SIP account (the dial thread of IncomingCallActivitym).
        Users.registerThroughScreens(driver, "Dana");
        FreeNumber.skip(driver);
        // The switch address is "host:port"; the parts go to reRegisterVoip2 as host and integer
        // port.
        String[] sipSwitch = SignalServer.switchServer().split(":");
        IncomingCallActivitym.reRegisterVoip2(sipSwitch[0], Integer.parseInt(sipSwitch[1]));
        driver.settle(300);

        hostRuns(true);
        // Events from the registration above are dropped, so only what the alarm causes is
        // counted.
        events.clear();
        fireWakeAlarm();
        driver.settle(300);
        // A single-element list must match exactly, so a missing or a second register-state event
        // both fail.
        assertEquals(Collections.singletonList("ON_REGISTER_STATE"), events);

        // Same alarm, now with the service reported stopped: the alarm must start the starter
        // instead of re-registering.
        hostRuns(false);
        fireWakeAlarm();
        driver.settle(300);
        assertTrue(driver.top() instanceof VoipStarterActivity);
        leavesOnceVoipRuns();
    }

    @Test
    public void afterBootVoipIsStartedThroughTheStarter() {
        hostRuns(false);
        // The boot broadcast is sent with the service reported stopped, so the starter path is
        // taken.
        driver.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        driver.settle(300);
        assertTrue(driver.top() instanceof VoipStarterActivity);
        leavesOnceVoipRuns();
    }

    /** AlarmManager fires the wake alarm that VoipService set (through SipAlarmTimer). */
    private void fireWakeAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE));
        // Only the first scheduled alarm whose pending intent targets SipAlarmTimer is fired;
        // other alarms, such as the app's own, are left alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (SipAlarmTimer.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("no wake alarm");
    }

    /** The starter starts VoipService; once the host runs it, the starter binds it and leaves. */
    private void leavesOnceVoipRuns() {
        // The starter must already have asked for VoipService before the host reports it running.
        assertTrue(driver.started(VoipService.class));
        hostRuns(true);
        // Waits at most 6000 ms for the starter to leave the top.
        assertTrue(driver.settleUntil(() -> !(driver.top() instanceof VoipStarterActivity), 6000));
    }

    /** What the host's ActivityManager reports: whether VoipService runs. */
    private void hostRuns(boolean running) {
        // An empty list reports no running services at all; setServices replaces whatever an
        // earlier call set.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo voip = new ActivityManager.RunningServiceInfo();
            voip.service = new ComponentName(driver.app, VoipService.class);
            services.add(voip);
        }
        shadowOf((ActivityManager) driver.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }
}
