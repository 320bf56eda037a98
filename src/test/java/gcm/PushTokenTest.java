/*
 * Checks that the push token reaches the API's user record in two ways. First it starts the app's
 * InstanceID listener service as Play services does on a refresh. It then waits until the API
 * holds a new token, the one InstanceID now returns. Next it deletes the instance ID and fires the
 * app's keep-alive alarm. It expects the stored registration id and the API to both move to the
 * fresh token.
 */
package gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import data.AppConfig;
import data.Data;
import server.ApiServer;
import start.AppDriver;
import testing.Servers;
import testing.Users;

/** A new push token reaches the API (ClientUpdate): on Play services' refresh, and from the keep-alive alarm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTokenTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
    }

    @Test
    public void aNewTokenIsSentToTheServerOnRefreshAndByTheKeepAlive() throws Exception {
        AppDriver driver = new AppDriver();
        String user = Users.registerThroughScreens(driver, "Dana");
        // The token the API holds after registration, kept to compare against.
        String first = pushToken(user);

        // Play services refreshes the token: it starts the app's InstanceID listener service.
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(driver.app.getPackageName());
        // Finds the app's service that handles the refresh action, then starts it by explicit
        // class.
        ResolveInfo service = driver.app.getPackageManager().resolveService(refresh, 0);
        driver.app.startService(refresh.setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        // Waits until the API's token differs from the first one.
        assertTrue(driver.settleUntil(() -> !first.equals(pushToken(user)), 5000));
        String refreshed = token(driver);
        assertEquals(refreshed, pushToken(user));

        // Play services drops the token without a refresh; the keep-alive alarm finds the new one.
        InstanceID.getInstance(driver.app).deleteInstanceID();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires only the alarms whose pending intent targets AlarmReceiver, leaving the app's
            // other alarms alone.
            if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
            }
        }
        // The keep-alive stores the new token as the registration id.
        assertTrue(driver.settleUntil(() -> !refreshed.equals(Data.getRegId()), 5000));
        assertEquals(token(driver), pushToken(user));
        assertEquals(token(driver), Data.getRegId());
    }

    private static String token(AppDriver driver) throws Exception {
        // The token InstanceID gives for the app's sender id and the GCM scope.
        return InstanceID.getInstance(driver.app).getToken(AppConfig.gcmSenderId, "GCM");
    }

    private static String pushToken(String user) {
        try {
            // optString gives an empty string when the record has no token; any failure to read
            // the record becomes an unchecked exception.
            return ApiServer.user(user).optString("pushToken");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
