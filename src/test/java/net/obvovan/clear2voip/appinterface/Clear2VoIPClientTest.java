package net.obvovan.clear2voip.appinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.api.models.RegistrationData;
import net.obvovan.clear2voip.utils.StorageAndPrefsWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signal.SignalServer;
import start.AppDriver;
import testing.ApiUser;
import testing.Servers;

/**
 * The SIP layer's error paths (the calls themselves are CallTest's) through Clear2VoIPClient as the
 * app (data.Data) binds it to VoipService, with the native stand-in loaded by NativeInterface and
 * the switch of the call-signalling stand-in. Events reach the listener as the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Clear2VoIPClientTest {

    private Clear2VoIPClient client;
    private final List<String> events = new ArrayList<>();

    private final IVoIPObserver listener = new IVoIPObserver() {
        public void onSipStarted() { events.add("started"); }
        public void onSipStopped() { events.add("stopped"); }
        public void onSipStartFailed() { events.add("start failed"); }
        public void onRegisterState(RegisterState state, int code) { events.add(state + " " + code); }
        public void onCallState(String key, CallState state, String contact) { events.add(key + " " + state + " " + contact); }
        public void onLog(int level, String message) { }
        public void onBluetoothState(BluetoothState state) { }
        public void onAudioRouteChange(AudioRoute route) { }
        public void onBluetoothBtnState(BluetoothButtonsState state, String type, String data, Integer count, Integer keyCode) { }
    };

    @Before
    public void bind() throws Exception {
        Servers.start();
        // the host carries out the app's bind (data.Data) to VoipService
        new AppDriver().settle(300);
        client = Clear2VoIPClient.getInstance();
        client.addEventsListener(listener);
    }

    @After
    public void close() throws Exception {
        // The SIP client goes with the app, as in a new process: the next app binds a new one.
        client.destroy();
        idle();
        StorageAndPrefsWrapper.getInstance().destroy();
    }

    /**
     * Runs the main looper until it is idle. Robolectric gives a receiver one pending result for
     * all the ordered broadcasts queued to it at once (the call states of one dial), finishes it
     * after the first and throws on the next finish, after the receiver has run: that throw is
     * passed over.
     */
    private static void idle() {
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (IllegalStateException e) {
                if (!"Broadcast already finished".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    private void register(String switchServer, String user) {
        RegistrationData data = new RegistrationData();
        data.setServerUrl(switchServer.split(":")[0]);
        data.setUsername(user);
        data.setPassword("secret");
        data.setDisplayName(user);
        data.setPort(Integer.parseInt(switchServer.split(":")[1]));
        data.setTransportType(RegistrationData.TransportType.TRANSPORT_TYPE_UDP);
        client.setAccount(data);
        idle();
    }

    @Test
    public void anUnreachableSwitchLeavesTheAccountUnregistered() {
        register("127.0.0.1:1", "1001");

        assertFalse(client.isRegistered());
        assertEquals("REGISTRATION_ERROR_TIMEOUT 408", events.get(events.size() - 1));
    }

    @Test
    public void aTokenTheSwitchDoesNotKnowIsDisconnected() throws Exception {
        register(SignalServer.switchServer(), ApiUser.register().number);
        assertTrue(client.isRegistered());
        client.dial("vp_unknown");
        idle();

        assertEquals(0, client.getNumberOfCalls());
        assertTrue(events.stream().anyMatch(e -> e.endsWith("CALL_STATE_DISCONNECTED vp_unknown")));
    }
}
