package com.quatelin.main;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;
import start.AppDriver;
import testing.DevicePhoneBook;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/** The device's contacts come into the app, its Contacts list and the API; later changes follow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsImportTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noStoredData();
    }

    @Test
    public void deviceContactsAreListedUploadedAndFollowed() throws Exception {
        DevicePhoneBook book = DevicePhoneBook.install();
        book.addContact("Anna", "Berg", null, "+1 555 010 1111");
        book.addContact("Boris", "Kuhn", null, "+49 30 1234567");
        String[] more = {"Emil", "Frida", "Gustav", "Hanna", "Ivo", "Jana", "Karl", "Lena", "Max", "Nora", "Otto", "Paula"};
        for (int i = 0; i < more.length; i++) {
            book.addContact(more[i], "Roth", null, "+1 555 020 " + (1000 + i));
        }
        AppDriver d = new AppDriver();
        String me = Users.registerThroughScreens(d, "Dana");
        while (!(d.top() instanceof MainActivity)) {
            d.back();
        }
        d.tap("Phone");
        d.tap("ivContacts");
        String list = d.texts();
        assertTrue(list, list.contains("text: A\ntvTempName: AB\ntvName: Anna Berg\ntext: B\ntvTempName: BK\ntvName: Boris Kuhn"));

        // The quick-scroll strip: a touch at its foot brings the last section into view.
        View strip = d.find("quickscroll");
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, strip.getHeight() - 1, 0));
        d.settle(100);
        assertTrue(d.texts().contains("tvName: Paula Roth"));

        // The user adds a contact on the phone: the app takes it in and sends its contacts to the API;
        // the list shows it when it is opened again.
        book.addContact("Carla", "Diaz", null, "+1 555 010 3333");
        assertTrue(d.settleUntil(() -> uploaded(me).has("15550103333") && uploaded(me).has("49301234567"), 10000));
        d.tap("ivRecents");
        d.tap("ivContacts");
        assertTrue(d.texts().contains("tvName: Boris Kuhn\ntext: C\ntvTempName: CD\ntvName: Carla Diaz"));
    }

    /** The contacts the API holds for the user, as the app sent them. */
    private static JSONObject uploaded(String user) {
        try {
            JSONObject held = ApiServer.user(user).optJSONObject("contacts");
            return held == null ? new JSONObject() : held;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
