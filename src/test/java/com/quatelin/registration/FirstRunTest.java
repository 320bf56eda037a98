/*
 * Drives a first run end to end against the test servers. The launcher opens the welcome screen,
 * and registration with a USA number stores "1" plus the number as the phone. The PIN SMS taken
 * from the servers is then delivered to the device, and the Hello screen gets a cropped gallery
 * photo and the name Dana. Success is checked both on screen and at the API through details(). The
 * app is then closed and relaunched with permissions granted, and it must land on the main screen
 * with the stored name and the fetched settings.
 */
package com.quatelin.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.quatelin.main.MainActivity;
import com.quatelin.preview.CropActivity;
import com.quatelin.tutorial.ViewPagerFragmentActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import data.IdentityPrefs;
import data.SettingsPrefs;
import start.AppDriver;
import testing.DeviceGallery;
import testing.Servers;
import testing.Users;

/**
 * A new user's first run from the launcher (Welcome, Registration with its confirm dialog, the PIN
 * by SMS, Hello with a name and a photo from the gallery) to the main screen; the next start goes
 * straight to the main screen through ClientStart and fetches the changed Settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void newUserRegistersWithNameAndPhotoThenTheNextStartGoesStraightToTheMainScreen() throws Exception {
        // Seeds one 400×300 single-colour image in a "Camera" album, which the gallery picker
        // later opens by that name.
        DeviceGallery.install().addImage("Camera", 400, 300, 0xff3366cc);
        AppDriver d = new AppDriver();
        d.launch();
        assertEquals(WelcomeActivity.class, d.top().getClass());
        d.tap("tvStart");
        d.select("spinner", "USA");
        String number = Users.randomNumber();
        d.type("etPhone", number);
        d.tap("tvNext");
        assertTrue(d.texts(), d.texts().contains("Is this your number?\n+1" + number));
        d.tap("tvNotNow");
        // The USA prefix 1 without its plus, followed by the typed number, is the account's user
        // id, used for the PIN lookup and the API query.
        String user = "1" + number;
        assertEquals(user, IdentityPrefs.getPhone());
        assertTrue("activation screen", d.settleUntil(() -> d.find("etPinCode") != null, 10000));
        d.receiveSms("+15550100", Users.takePinSms(user));
        assertTrue("Hello screen", d.settleUntil(() -> d.find("etName") != null, 10000));

        d.tap("ivCam");
        assertTrue(d.texts(), d.texts().contains("Add a picture"));
        d.tap("tvChooseGallery");
        d.tap("Camera");
        d.tap("image_view_image_select");
        d.tap("tvDone");
        assertEquals(CropActivity.class, d.top().getClass());
        assertTrue("picture to crop", d.settleUntil(() -> ((ImageView) d.find("cropImageView")).getDrawable() != null, 5000));
        d.tap("crop_button");
        d.type("etName", "Dana");
        d.tap("tvNext");
        // The assertion accepts the tutorial pager as well as the main screen.
        assertTrue("main screen", d.settleUntil(() -> d.top() instanceof MainActivity || d.top() instanceof ViewPagerFragmentActivity, 10000));
        // Polls the API because the name and photo can reach it after the screen has changed;
        // isImage must be true once the cropped picture is stored.
        assertTrue("name and photo at the API", d.settleUntil(() -> {
            JSONObject me = details(user);
            return me != null && me.optString("name").equals("Dana") && me.optBoolean("isImage");
        }, 10000));

        d.close();
        d.launch();
        d.tap("Allow");
        d.allowPermissions();
        assertTrue("main screen", d.settleUntil(() -> d.top() instanceof MainActivity, 10000));
        assertTrue(d.texts(), d.texts().contains("tvIdentityName: Dana"));
        // 16L << 20 is 16777216 bytes (16 MiB), the maximum file size expected once the settings
        // have been fetched.
        assertTrue("settings fetched", d.settleUntil(() -> SettingsPrefs.getMaxFileSize(d.app) == 16L << 20, 5000));
    }

    /** The user's own entry in the API's ContactDetails, as another app would see it. */
    private static JSONObject details(String user) {
        // Queries ContactDetails as the user itself, with the stored password as the token and its
        // own number as the only contact; the reply's contacts object is keyed by user id.
        try (InputStream in = new URL(System.getProperty("quatelin.apiBaseUrl") + "ContactDetails?user=" + user
                + "&token=" + IdentityPrefs.getPassword() + "&os=android&contacts=" + user).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("contacts").optJSONObject(user);
        } catch (Exception e) {
            // Any failure (network, missing field or bad JSON) yields null, so the polling loop
            // above simply tries again.
            return null;
        }
    }
}
