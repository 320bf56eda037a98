package net.obvovan.clear2voip.appinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver;
import net.obvovan.clear2voip.api.models.RegistrationData;
import net.obvovan.clear2voip.api.models.StatisticsData;
import net.obvovan.clear2voip.service.VoipService;
import net.obvovan.clear2voip.utils.StorageAndPrefsWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SIP jobs through Clear2VoIPClient bound to VoipService, with the native stand-in loaded by
 * NativeInterface. Events reach the listener as the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Clear2VoIPClientTest {

    private Application app;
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
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        VoipService service = Robolectric.setupService(VoipService.class);
        IBinder binder = service.onBind(new Intent(app, VoipService.class).setAction(VoipService.INTENT_SERVICE_INITIALIZE));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoipService.class), binder);
        client = Clear2VoIPClient.getInstance();
        client.addEventsListener(listener);
        client.bind(app);
        idle();
    }

    @After
    public void destroy() {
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
    private void idle() {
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

    private void register() {
        RegistrationData data = new RegistrationData();
        data.setServerUrl("localhost");
        data.setUsername("1001");
        data.setPassword("secret");
        data.setDisplayName("1001");
        data.setPort(5060);
        data.setTransportType(RegistrationData.TransportType.TRANSPORT_TYPE_UDP);
        client.setAccount(data);
        idle();
    }

    private String dial() {
        register();
        client.dial("vp_token");
        idle();
        return client.getCallKeyForIndex(0);
    }

    @Test
    public void startsTheSipEngine() {
        assertTrue(client.isInitialized());
        assertEquals(Arrays.asList("started"), events);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Clear2VoIPClient.CLEAR2VOIP_SIP_STARTED_ACTION, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void registersAnAccount() {
        register();

        assertTrue(client.isRegistered());
        assertEquals("REGISTRATION_SUCCESS 200", events.get(events.size() - 1));
    }

    @Test
    public void dialsAndReceivesTheCallStates() {
        String key = dial();

        assertEquals(Arrays.asList(
                key + " CALL_STATE_STARTING vp_token",
                key + " CALL_STATE_CALLING vp_token",
                key + " CALL_STATE_RINGING vp_token",
                key + " CALL_STATE_CONFIRMED vp_token",
                key + " CALL_STATE_MEDIAACTIVE vp_token"), events.subList(events.size() - 5, events.size()));
        assertEquals(1, client.getNumberOfCalls());
    }

    @Test
    public void holdsAndResumesACall() {
        String key = dial();

        client.localHold(key, true);
        idle();
        assertEquals(key + " CALL_STATE_LOCALHOLD vp_token", events.get(events.size() - 1));
        assertEquals(IVoIPObserver.CallState.CALL_STATE_LOCALHOLD, client.getCallState(key));

        client.localHold(key, false);
        idle();
        assertEquals(key + " CALL_STATE_MEDIAACTIVE vp_token", events.get(events.size() - 1));
        assertEquals(IVoIPObserver.CallState.CALL_STATE_MEDIAACTIVE, client.getCallState(key));
    }

    @Test
    public void hangsUpACall() {
        String key = dial();

        client.hangup(key);
        idle();

        assertEquals(key + " CALL_STATE_DISCONNECTED vp_token", events.get(events.size() - 1));
        assertEquals(0, client.getNumberOfCalls());
        assertEquals(IVoIPObserver.CallState.CALL_STATE_DISCONNECTED, client.getCallState(key));
    }

    @Test
    public void readsACallsStatistics() {
        client.setConfig(IVoIPObserver.ConfigurationKey.USE_OPUS, "1");
        client.commitConfig();
        String key = dial();

        StatisticsData stats = client.getStatistics(key);

        assertEquals("opus", stats.codecName);
    }
}
