/*
 * Reacts to Google Instance ID token refreshes by fetching a new push token and registering it
 * with the app's server. onTokenRefresh fetches the token on a background thread, stores it
 * through Data.setRegId, then calls uploadPushToken. uploadPushToken reads the token back with
 * Data.getRegId, records two analytics events and sends a ClientUpdate GET request carrying the
 * user's credentials and the token. The store must happen before the upload, because the upload
 * reads only the stored id.
 */
package services;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import data.AppConfig;
import data.Data;
import data.IdentityPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsApi;
import utils.Logger;

public class MyInstanceIDService extends InstanceIDListenerService {
    /**
     * Passed as the scope argument of InstanceID.getToken, not as the sender id, which comes from
     * AppConfig.gcmSenderId.
     */
    String senderId = "GCM";

    private final void uploadPushToken() {
        Logger.logInfo("MyInstanceIDService", "UPDATE REQUEST");

        //analytics
        try {
            // Each analytics call has its own try, so a tracker or network failure never prevents
            // the token upload below.
            Tracker t = Data.getInstance().getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Android").setAction("GCM - InstanceIDListenerService - Update pushToken")
                    .setLabel(IdentityPrefs.getPhone()).build());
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
        // Reads the id that onTokenRefresh() stores just before calling this method.
        final String deviceId = Data.getRegId();

        // All four values are URL-encoded, and a null phone, password or push token is sent as the
        // text null. ind=9 is passed unchanged.
        String params = "user=" + encodeParam(phone) + "&token=" + encodeParam(token)
                + "&os=android&pushToken=" + encodeParam(deviceId) + "&ind=9";

        com.android.volley.toolbox.StringRequest jsonReq = new com.android.volley.toolbox.StringRequest(
                0, AppConfig.apiBaseUrl + "ClientUpdate?" + params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Logger.logErrorMessage("MyInstanceIDService", "UPDATE RESPONSE: "
                                + response.toString());

                        try {

                            // A body that isn't JSON is ignored. A result other than OK only skips
                            // the success log, so the outcome is recorded nowhere but the log.
                            JSONObject jRes = new JSONObject(response);
                            if (jRes.getString("result").equals("OK")) {
                                Logger.logInfo("MyInstanceIDService", "pushToken updated in server");
                            }

                        } catch (JSONException je) {
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logWarning("MyInstanceIDService",
                                "UPDATE RESPONSE: " + error.getMessage());

                    }
                });

        // Sets a 120-second timeout and no retries. Within this class a failed upload is only
        // logged, and the next onTokenRefresh is the only thing that triggers it again.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(120000,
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

    @Override
    public void onTokenRefresh() {

        Logger.logInfo("MyInstanceIDService", "onTokenRefresh()");

        final InstanceID instanceId = InstanceID.getInstance(this);
        try {
            // getToken blocks on network I/O, so it runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String token = instanceId.getToken(AppConfig.gcmSenderId, senderId);

                        Logger.logInfo("MyInstanceIDService", "registration id: " + token);

                        // Must come before uploadPushToken, which reads the id back through
                        // Data.getRegId instead of taking it as an argument.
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
