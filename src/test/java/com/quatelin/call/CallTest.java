package com.quatelin.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obvovan.clear2voip.api.interfaces.IVoIPObserver.CallState;
import net.obvovan.clear2voip.appinterface.Clear2VoIPClient;
import net.obvovan.clear2voip.appinterface.SipCallbacksReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowView;

import com.quatelin.main.ContactInfoActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.ChatDatabase;
import data.ChatMessage;
import data.ChatRecord;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import data.IdentityPrefs;
import services.CallOverlayViewService;
import start.AppDriver;
import testing.CallPeer;
import testing.DevicePhoneBook;
import testing.Servers;
import testing.Users;
import voip.VoipClient;

/**
 * Calls from the app's screens, with the API and call-signalling stand-ins running: the other side
 * is a peer on the signalling stand-in, and the app's SIP engine (the native stand-in) talks to
 * the stand-in's switch.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private final List<CallPeer> peers = new ArrayList<>();
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        Servers.start();
        ShadowSettings.setCanDrawOverlays(true);
        // A new process: no call identity of an earlier test's user (statics outlive the app in one
        // JVM), and the SIP client that an earlier app bound goes, so that this app binds its own.
        Data.callIdentity = "";
        driver = new AppDriver();
        Clear2VoIPClient.getInstance().destroy();
        VoipClient.initialize(RuntimeEnvironment.getApplication());
        driver.settle(100);
    }

    @After
    public void end() throws Exception {
        for (CallPeer peer : peers) {
            peer.close();
        }
        // The SIP engine lives as long as the JVM: no call is left over for the next test.
        Clear2VoIPClient sip = Clear2VoIPClient.getInstance();
        for (int i = 0; i < 10 && sip.getNumberOfCalls() > 0; i++) {
            sip.hangup(sip.getCallKeyForIndex(0));
        }
        // The app closes its call screens (the overlay) as the call ends, before the next test's app.
        driver.settleUntil(() -> CallOverlayViewService.floatingView == null && !Data.activeCall, 5000);
        driver.settle(500);
        System.clearProperty("signal.switch");
        System.clearProperty("signal.delay");
        ShadowView.setUseRealViewAnimations(false);
    }

    private CallPeer peer(String number) throws Exception {
        CallPeer peer = new CallPeer(number);
        peers.add(peer);
        return peer;
    }

    /** A new user, registered through the first-run screens, on the main screen. */
    private String newUser(String name) throws Exception {
        String me = Users.registerThroughScreens(driver, name);
        for (int i = 0; i < 4 && !(driver.top() instanceof MainActivity); i++) {
            driver.back();
        }
        return me;
    }

    /** Opens the keypad of the Phone tab; returns the number it dials for the digits (with its country prefix). */
    private String keypad(String digits) {
        driver.tap("Phone");
        driver.tap("ivKeypad");
        return ((TextView) driver.find("tvPrefix")).getText().toString().replaceAll("\\D", "") + digits;
    }

    /** Calls the digits from the keypad of the Phone tab. */
    private void dial(String digits) {
        keypad(digits);
        driver.type("etPhone", digits);
        driver.tap("ivCall");
    }

    private static CallState sipState() {
        Clear2VoIPClient sip = Clear2VoIPClient.getInstance();
        return sip.getNumberOfCalls() == 0 ? null : sip.getCallState(sip.getCallKeyForIndex(0));
    }

    @Test
    public void callsANumberFromTheKeypad() throws Exception {
        String me = newUser("Dana");
        CallPeer peer = peer(keypad("5552000002"));

        dial("5552000002");
        JSONObject ring = peer.awaitRing(5000);
        assertEquals(me, ring.getString("callerNumber"));
        driver.settleUntil(() -> CallOverlayViewService.contactCallStatus == 9, 3000);
        assertEquals("ringing", 9, CallOverlayViewService.contactCallStatus);

        peer.answer(ring.getString("callId"));
        driver.settleUntil(() -> sipState() == CallState.CALL_STATE_MEDIAACTIVE, 10000);
        assertEquals("connected", 4, CallOverlayViewService.contactCallStatus);
        assertEquals(CallState.CALL_STATE_MEDIAACTIVE, sipState());
    }

    @Test
    public void aCallThatNobodyCanTakeEndsAndTheUserIsTold() throws Exception {
        newUser("Max");
        dial("5552000099");
        // the call screen (drawn over other apps) tells it, then closes
        assertTrue(driver.texts(), driver.texts().contains("tvBottomText: Call ended"));
        assertTrue(driver.settleUntil(() -> CallOverlayViewService.floatingView == null && driver.windows().size() == 1, 6000));
        assertTrue(driver.top() instanceof MainActivity);
    }

    @Test
    public void callsAContactFromItsCardAndAgainFromTheRecentCalls() throws Exception {
        DevicePhoneBook.install().addContact("Olga", "Lind", null, "+1 555 200 0024");
        String me = newUser("Ned");
        CallPeer peer = peer("15552000024");

        driver.tap("Phone");
        driver.tap("ivContacts");
        driver.tap("Olga Lind");
        assertTrue(driver.top() instanceof ContactInfoActivity);
        driver.tap("ivCall");
        JSONObject ring = peer.awaitRing(5000);
        assertEquals(me, ring.getString("callerNumber"));
        peer.answer(ring.getString("callId"));
        assertTrue("call up", driver.settleUntil(() -> sipState() == CallState.CALL_STATE_MEDIAACTIVE, 10000));
        peer.hangUp();
        assertTrue(driver.settleUntil(() -> sipState() == null && CallOverlayViewService.floatingView == null, 5000));

        // the call is listed in the recent calls, and calls the contact again from there
        while (!(driver.top() instanceof MainActivity)) {
            driver.back();
        }
        driver.tap("ivRecents");
        assertTrue(driver.texts(), driver.settleUntil(() -> driver.texts().contains("tvName: Olga Lind"), 5000));
        driver.tap("ivDirectCall");
        assertEquals(me, peer.awaitRing(5000).getString("callerNumber"));
        // given up, or the signalling stand-in ends the unanswered call a minute later, in another test
        driver.tap("btnDeclineCall");
    }

    @Test
    public void answersAnIncomingCall() throws Exception {
        String me = newUser("Eli");
        CallPeer peer = peer("9725552000004");

        peer.call(me, null);
        driver.settleUntil(() -> driver.top() instanceof IncomingCallActivitym, 5000);
        assertTrue(driver.texts().contains("tvName: 9725552000004"));

        driver.swipe("ivAnswer");
        assertEquals(me, peer.await(110, 5000).getString("number"));
        driver.settleUntil(() -> driver.top() instanceof CallActivity, 5000);
        assertEquals(CallState.CALL_STATE_MEDIAACTIVE, sipState());

        peer.hangUp();
        assertTrue(driver.settleUntil(() -> driver.top() instanceof MainActivity, 5000));
        assertNull(sipState());
    }

    @Test
    public void declinesAnIncomingCall() throws Exception {
        String me = newUser("Fay");
        CallPeer peer = peer("9725552000006");

        peer.call(me, null);
        driver.settleUntil(() -> driver.top() instanceof IncomingCallActivitym, 5000);
        driver.swipe("ivDecline");

        assertEquals(me, peer.await(106, 5000).getString("number"));
        assertTrue(driver.top() instanceof MainActivity);
        assertNull(sipState());
    }

    @Test
    public void callsBackFromTheMissedCallNotification() throws Exception {
        String me = newUser("Kim");
        CallPeer peer = peer("9725552000028");

        // with the main screen open, the peer's call rings out unanswered
        peer.call(me, null);
        assertTrue(driver.settleUntil(() -> driver.top() instanceof IncomingCallActivitym, 5000));
        assertTrue(driver.settleUntil(() -> driver.top() instanceof MainActivity, 70000));
        assertNotNull("the ring ended", peer.await(124, 70000));
        assertTrue(driver.texts(), driver.texts().contains("Missed call from 9725552000028"));

        driver.tapNotification("Call back");
        assertEquals(me, peer.awaitRing(5000).getString("callerNumber"));
        driver.tap("btnDeclineCall");
    }

    @Test
    public void answersACallAfterTheMainScreenIsClosed() throws Exception {
        String me = newUser("Ida");
        CallPeer peer = peer("9725552000026");
        driver.back();
        assertNull("the main screen closed", driver.top());

        answerCallOf(peer, me);
        assertEquals(me, peer.await(110, 5000).getString("number"));

        peer.hangUp();
        assertTrue(driver.settleUntil(() -> sipState() == null && CallOverlayViewService.floatingView == null, 5000));
    }

    @Test
    public void dialingWhileNotRegisteredIsRefused() throws Exception {
        newUser("Gus");
        CallPeer peer = peer(keypad("5552000008"));
        System.setProperty("signal.switch", "127.0.0.1:1");
        List<String> sipEvents = new ArrayList<>();
        driver.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sipEvents.add(intent.getStringExtra(SipCallbacksReceiver.EVENT_TITLE));
            }
        }, new IntentFilter(SipCallbacksReceiver.INTENT_EVENT_CALLBACK));

        dial("5552000008");
        peer.answer(peer.awaitRing(5000).getString("callId"));
        assertNotNull(peer.await(104, 5000));
        // the SIP layer reports the registration at the unreachable switch, which fails: no call is placed
        assertTrue(driver.settleUntil(() -> sipEvents.contains("ON_REGISTER_STATE"), 15000));
        driver.settle(500);
        assertFalse(Clear2VoIPClient.getInstance().isRegistered());
        assertNull(sipState());
    }

    /** The app answers a call of the peer; returns when the call is up (the SIP call and CallActivity). */
    private void answerCallOf(CallPeer peer, String me) throws Exception {
        peer.call(me, null);
        driver.settleUntil(() -> driver.top() instanceof IncomingCallActivitym, 5000);
        driver.swipe("ivAnswer");
        assertTrue("call up", driver.settleUntil(() -> driver.top() instanceof CallActivity && sipState() == CallState.CALL_STATE_MEDIAACTIVE, 10000));
        // The call screen's blink (on hold) and pulse (call ended) repeat for as long as they are
        // shown: its view animations run as Android runs them, while the view is drawn
        // (Robolectric's own view animations would go on for views that are gone).
        ShadowView.setUseRealViewAnimations(true);
    }

    private static View overlay(String id) {
        View root = CallOverlayViewService.floatingView;
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    @Test
    public void inACallTheUserHoldsMutesAndSeesTheStatistics() throws Exception {
        String me = newUser("Hal");
        dial("*#33284638224#*");
        CallPeer peer = peer("9725552000010");
        answerCallOf(peer, me);

        // a phone call comes in and ends: the VoIP call is held and resumed, and the other side hears of it
        driver.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        driver.settle(300);
        assertEquals(me, peer.await(114, 5000).getString("number"));
        driver.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        driver.settle(300);
        assertEquals(me, peer.await(116, 5000).getString("number"));
        // the other side holds
        peer.send(114);
        driver.settleUntil(() -> CallOverlayViewService.contactCallStatus == 1, 3000);
        assertEquals(driver.app.getString(com.quatelin.R.string.hold), ((TextView) overlay("tvBottomText")).getText().toString());

        AudioManager audio = (AudioManager) driver.app.getSystemService(Context.AUDIO_SERVICE);
        overlay("ivMute").performClick();
        overlay("ivSpeaker").performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        overlay("ivProfile").performLongClick();
        TextView stats = (TextView) overlay("tvStat");
        driver.settleUntil(() -> stats.getText().toString().startsWith("MOS:"), 3000);
        assertEquals(View.VISIBLE, stats.getVisibility());
        assertTrue(stats.getText().toString(), stats.getText().toString().startsWith("MOS:"));
    }

    @Test
    public void hangsUpFromTheCallScreen() throws Exception {
        String me = newUser("Ida");
        CallPeer peer = peer("9725552000012");
        answerCallOf(peer, me);

        overlay("btnDeclineCall").performClick();
        driver.settle(500);

        assertNotNull(peer.await(124, 5000));
        assertNull(sipState());
        assertTrue(driver.top() instanceof MainActivity);
    }

    @Test
    public void chatsInsideTheCallScreen() throws Exception {
        String me = newUser("Jo");
        CallPeer peer = peer("9725552000014");
        answerCallOf(peer, me);

        overlay("ivChat").performClick();
        driver.settle(500);
        ((EditText) overlay("etText")).setText("See you at six");
        overlay("ivSend").performClick();
        driver.settle(500);

        assertEquals(View.VISIBLE, overlay("chat_frame").getVisibility());
        ListView chat = (ListView) overlay("lvChat");
        assertEquals("See you at six", ((ChatMessage) chat.getAdapter().getItem(chat.getAdapter().getCount() - 1)).text);
        assertEquals("", ((EditText) overlay("etText")).getText().toString());
    }

    /** A group of the user's with the peers, as the app keeps it once it has joined (its chat and members). */
    private static String group(String name, String... members) {
        String jid = name.toLowerCase() + "@muc.chat.talkline.example";
        ChatDatabase db = ChatDatabase.getInstance(Data.appContext);
        db.openDatabase();
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        ChatDatabase.addChat(new ChatRecord(jid, name, "", "", IdentityPrefs.getIdentity(), "muc", now, now, "0", "", "1", "0", "0", "1", ""));
        for (String number : members) {
            db.addMember(new GroupMember(jid, number, "member", "participant", "false", "false", "", "+" + number, ""));
        }
        db.closeDatabase();
        return jid;
    }

    @Test
    public void callsAGroupFromItsInfoScreen() throws Exception {
        String me = newUser("Kim");
        CallPeer first = peer("9725552000016");
        CallPeer second = peer("9725552000017");
        String jid = group("Hikers", first.number, second.number);

        driver.tap("Groups");
        driver.tap("Hikers");
        assertTrue(driver.top() instanceof com.quatelin.group.GroupInfoActivity);
        driver.tap("btnCall");

        JSONObject ring = first.awaitRing(5000);
        assertEquals("true", ring.getString("isConf"));
        assertEquals(jid, ring.getString("jid"));
        assertEquals(me, ring.getString("callerNumber"));
        assertEquals(ring.getString("callId"), second.awaitRing(5000).getString("callId"));
        first.answer(ring.getString("callId"));
        second.answer(ring.getString("callId"));
        driver.settleUntil(() -> sipState() == CallState.CALL_STATE_MEDIAACTIVE, 10000);

        assertEquals(CallState.CALL_STATE_MEDIAACTIVE, sipState());
        assertNotNull(first.await(110, 5000));
        List<String> shown = new ArrayList<>();
        for (ContactInfo member : CallOverlayViewService.participants) {
            shown.add(member.number);
        }
        assertEquals(Arrays.asList(first.number, second.number), shown);
    }

    @Test
    public void afterLeavingAGroupCallItIsListedPolledAndJoinedAgain() throws Exception {
        String me = newUser("Lea");
        CallPeer first = peer("9725552000019");
        CallPeer second = peer("9725552000020");
        String jid = group("Climbers", first.number, second.number);
        driver.tap("Groups");
        driver.tap("Climbers");
        driver.tap("btnCall");
        String callId = first.awaitRing(5000).getString("callId");
        second.awaitRing(5000);
        first.answer(callId);
        second.answer(callId);
        driver.settleUntil(() -> sipState() == CallState.CALL_STATE_MEDIAACTIVE, 10000);
        ShadowView.setUseRealViewAnimations(true);

        overlay("btnDeclineCall").performClick();

        // the others talk on: they hear that the user left, and the group shows its call to join,
        // which CallService checks with the API
        assertNotNull(first.await(112, me, 5000));
        assertTrue(driver.settleUntil(() -> driver.find("tvJoin") != null && driver.find("tvJoin").isShown(), 5000));
        driver.settle(1000);
        assertNull(sipState());
        ChatDatabase db = ChatDatabase.getInstance(Data.appContext);
        db.openDatabase();
        assertEquals(1, db.getCallStatus(jid));
        db.closeDatabase();

        driver.tap("ivLog");
        assertTrue(driver.top() instanceof com.quatelin.group.GroupRecentCallsActivity);
        assertEquals(1, ((ListView) driver.find("lvRecentCalls")).getAdapter().getCount());
        driver.back();

        driver.tap("tvJoin");
        assertNotNull(first.await(110, me, 5000));
        driver.settleUntil(() -> sipState() == CallState.CALL_STATE_MEDIAACTIVE, 10000);
        assertEquals(CallState.CALL_STATE_MEDIAACTIVE, sipState());
    }

    @Test
    public void callsFromAChatOnTheNonOverlayScreenWhenOverlaysAreNotAllowed() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        String me = newUser("Max");
        CallPeer peer = peer("9725552000022");
        ChatDatabase db = ChatDatabase.getInstance(Data.appContext);
        db.openDatabase();
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        ChatDatabase.addChat(new ChatRecord(peer.number + ":" + me, "Nora", "Hi", "", me, "chat", now, now, "0", "", "1", "0", "0", "0", ""));
        db.closeDatabase();
        ChatsFragment.updateChats2();
        driver.tap("Chats");
        driver.tap("Nora");
        assertTrue(driver.top() instanceof com.quatelin.chat.ChatActivity);

        // the first call asks for the overlay permission; the user declines it
        driver.tap("ivDirectCall");
        driver.tap("Deny");
        driver.settle(3000);
        // The call screen opens before the server's first answers, as it does over a real network.
        System.setProperty("signal.delay", "1500");
        driver.tap("ivDirectCall");

        assertTrue(driver.top() instanceof NonOverlayCallActivity);
        JSONObject ring = peer.awaitRing(5000);
        assertEquals(me, ring.getString("callerNumber"));
        peer.answer(ring.getString("callId"));
        driver.settleUntil(() -> sipState() == CallState.CALL_STATE_MEDIAACTIVE, 10000);
        assertEquals(CallState.CALL_STATE_MEDIAACTIVE, sipState());
        assertEquals("connected", 4, NonOverlayCallActivity.recipientStatus);
    }
}
