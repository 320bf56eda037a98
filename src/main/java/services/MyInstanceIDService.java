package services;

import com.a.b.d_2;
import com.a.b.m;
import com.a.b.r;
import com.google.android.gms.a.f_2;
import com.google.android.gms.a.i;
import com.google.android.gms.iid.a_2;
import com.google.android.gms.iid.b_2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import data.AppConfig;
import data.Data;
import data.IdentityPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsApi;
import utils.Logger;

/**
 * Gets a new registration token and sends it to the server through ClientUpdate.
 */
public class MyInstanceIDService extends b_2 {
    String senderId = "GCM";

    /**
     * The two analytics steps each have their own try, so a failure there does not stop the token
     * upload.
     */
    private final void uploadPushToken() {
        Logger.logInfo("MyInstanceIDService", "UPDATE REQUEST");

        //analytics
        try {
            i t = Data.getInstance().getTracker();
            t.a(new f_2.a_2()
                    .a("Android").b("GCM - InstanceIDListenerService - Update pushToken")
                    .c(IdentityPrefs.getPhone()).a());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            AnalyticsApi.sendAnalytics("update_token_by_google", "&param5=1.5.0.0");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Data.getInstance();
        String phone = IdentityPrefs.getPhone();
        Data.getInstance();
        String token = IdentityPrefs.getPassword();

        // Get push token
        Data.getInstance();
        // Reads the id that b() stores just before calling this method.
        final String deviceId = Data.getRegId();

        // Every value is URL-encoded; a null value is sent as the literal text "null".
        String params = "user=" + encodeParam(phone) + "&token=" + encodeParam(token)
                + "&os=android&pushToken=" + encodeParam(deviceId) + "&ind=9";

        com.a.b.a.i jsonReq = new com.a.b.a.i(
                0, AppConfig.apiBaseUrl + "ClientUpdate?" + params,
                new m.b_2<String>() {

                    @Override
                    public void a(String response) {
                        Logger.logErrorMessage("MyInstanceIDService", "UPDATE RESPONSE: "
                                + response.toString());

                        try {

                            JSONObject jRes = new JSONObject(response);
                            // Any other result is only visible in the response logged above;
                            // nothing is retried.
                            if (jRes.getString("result").equals("OK")) {
                                Logger.logInfo("MyInstanceIDService", "pushToken updated in server");
                            }

                        } catch (JSONException je) {
                        }

                    }
                }, new m.a_2() {

                    @Override
                    public void a(r error) {
                        Logger.logWarning("MyInstanceIDService",
                                "UPDATE RESPONSE: " + error.getMessage());

                    }
                });

        jsonReq.a(new d_2(120000,
                0,
                1.0F));

        Data.getInstance().addToRequestQueue(jsonReq);
    }


    private static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The token fetch and upload run on a new thread. If anything there throws, it is only printed
     * and the stored reg id stays unchanged.
     */
    @Override
    public void b() {

        Logger.logInfo("MyInstanceIDService", "onTokenRefresh()");

        final a_2 instanceId = a_2.c(this);
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String token = instanceId.a(AppConfig.gcmSenderId, senderId);

                        Logger.logInfo("MyInstanceIDService", "registration id: " + token);

                        // Must come before uploadPushToken, which reads the id back through
                        // Data.getRegId().
                        Data.getInstance().setRegId(token);
                        uploadPushToken();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
