package net.obvovan.clear2voip.appinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.api.models.RegistrationData;
import net.obvovan.clear2voip.api.models.StatisticsData;
import net.obvovan.clear2voip.utils.StorageAndPrefsWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signal.SignalServer;
import testing.ApiUser;
import testing.CallPeer;
import testing.Servers;

/**
 * The SIP jobs through Clear2VoIPClient as the app (data.Data) binds it to VoipService, with the
 * native stand-in loaded by NativeInterface and the switch of the call-signalling stand-in. Events
 * reach the listener as the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Clear2VoIPClientTest {

    private Clear2VoIPClient client;
    private final List<String> events = new ArrayList<>();
    private final List<CallPeer> peers = new ArrayList<>();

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
        idle();
        client = Clear2VoIPClient.getInstance();
        client.addEventsListener(listener);
    }

    @After
    public void close() throws Exception {
        for (CallPeer peer : peers) {
            peer.close();
        }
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

    /** A call between two peers on the signalling stand-in; returns its answer (104), with the token and switch. */
    private JSONObject call(String from, String to) throws Exception {
        CallPeer caller = new CallPeer(from);
        CallPeer callee = new CallPeer(to);
        peers.add(caller);
        peers.add(callee);
        caller.call(to, null);
        callee.answer(callee.awaitRing(5000).getString("callId"));
        return caller.await(104, 5000);
    }

    /** Registers a user of the API and dials the token of his running call; returns the call's key. */
    private String dial(String from, String to) throws Exception {
        JSONObject answer = call(from, to);
        register(answer.getString("switchServer"), ApiUser.register(from).number);
        client.dial("vp_" + answer.getString("callToken"));
        idle();
        return client.getCallKeyForIndex(0);
    }

    private void awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 50 && !events.contains(event); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void startsTheSipEngine() {
        assertTrue(client.isInitialized());
    }

    @Test
    public void registersAnAccountWithTheSwitch() throws Exception {
        register(SignalServer.switchServer(), ApiUser.register().number);

        assertTrue(client.isRegistered());
        assertEquals("REGISTRATION_SUCCESS 200", events.get(events.size() - 1));
    }

    @Test
    public void anUnreachableSwitchLeavesTheAccountUnregistered() {
        register("127.0.0.1:1", "1001");

        assertFalse(client.isRegistered());
        assertEquals("REGISTRATION_ERROR_TIMEOUT 408", events.get(events.size() - 1));
    }

    @Test
    public void dialsAndReceivesTheCallStates() throws Exception {
        String key = dial("15550001001", "15550001002");

        String url = events.get(events.size() - 1).split(" ")[2];
        assertEquals(Arrays.asList(
                key + " CALL_STATE_STARTING " + url,
                key + " CALL_STATE_CALLING " + url,
                key + " CALL_STATE_RINGING " + url,
                key + " CALL_STATE_CONFIRMED " + url,
                key + " CALL_STATE_MEDIAACTIVE " + url), events.subList(events.size() - 5, events.size()));
        assertEquals(1, client.getNumberOfCalls());
    }

    @Test
    public void aTokenTheSwitchDoesNotKnowIsDisconnected() throws Exception {
        register(SignalServer.switchServer(), ApiUser.register().number);
        client.dial("vp_unknown");
        idle();

        assertEquals(0, client.getNumberOfCalls());
        assertTrue(events.stream().anyMatch(e -> e.endsWith("CALL_STATE_DISCONNECTED vp_unknown")));
    }

    @Test
    public void holdsAndResumesACall() throws Exception {
        String key = dial("15550001003", "15550001004");

        client.localHold(key, true);
        idle();
        assertTrue(events.get(events.size() - 1).startsWith(key + " CALL_STATE_LOCALHOLD"));
        assertEquals(IVoIPObserver.CallState.CALL_STATE_LOCALHOLD, client.getCallState(key));
        assertEquals("15550001003", peers.get(1).await(114, 5000).getString("number"));

        client.localHold(key, false);
        idle();
        assertTrue(events.get(events.size() - 1).startsWith(key + " CALL_STATE_MEDIAACTIVE"));
        assertEquals(IVoIPObserver.CallState.CALL_STATE_MEDIAACTIVE, client.getCallState(key));
    }

    @Test
    public void hangsUpACall() throws Exception {
        String key = dial("15550001005", "15550001006");

        client.hangup(key);
        idle();

        assertTrue(events.stream().anyMatch(e -> e.startsWith(key + " CALL_STATE_DISCONNECTED")));
        assertEquals(0, client.getNumberOfCalls());
        assertEquals(IVoIPObserver.CallState.CALL_STATE_DISCONNECTED, client.getCallState(key));
    }

    @Test
    public void theCallEndsWhenTheOtherSideHangsUp() throws Exception {
        String key = dial("15550001007", "15550001008");

        String disconnected = key + " CALL_STATE_DISCONNECTED " + events.get(events.size() - 1).split(" ")[2];
        peers.get(1).hangUp();
        awaitEvent(disconnected);

        assertTrue(events.contains(disconnected));
        assertEquals(0, client.getNumberOfCalls());
    }

    @Test
    public void readsACallsStatistics() throws Exception {
        String key = dial("15550001009", "15550001010");

        StatisticsData stats = client.getStatistics(key);

        assertEquals("opus", stats.codecName);
    }
}
