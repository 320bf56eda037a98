/*
 * Keeps push messaging alive and keeps the server's copy of the push token current. When a network
 * is available, keepAlive broadcasts two heartbeat intents and then re-registers with
 * GoogleCloudMessaging on a background thread. If a previously stored token exists and differs
 * from the new one, updatePushToken records an analytics event and sends a Volley GET with the
 * stored phone and password. Only an "OK" result saves the new token through Data.setRegId.
 */
package gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import data.AppConfig;
import data.Data;

import org.json.JSONObject;

import utils.Logger;
import utils.NetworkUtils;

public class GcmKeepAlive {

    private final String tag = "GcmKeepAlive";
    protected Intent gtalkHeartbeatIntent;
    protected Intent mcsHeartbeatIntent;
    protected Context context;

    public GcmKeepAlive(Context context) {
        this.context = context;
        // These two actions are broadcast as heartbeats each time keepAlive runs while a network
        // is available.
        this.gtalkHeartbeatIntent = new Intent(
                "com.google.android.intent.action.GTALK_HEARTBEAT");
        this.mcsHeartbeatIntent = new Intent(
                "com.google.android.intent.action.MCS_HEARTBEAT");
    }

    public void keepAlive() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Logger.logInfo(tag, "sending heart beat to keep gcm alive");
            context.sendBroadcast(gtalkHeartbeatIntent);
            context.sendBroadcast(mcsHeartbeatIntent);
            // register blocks on network I/O, so it runs off the calling thread. Any failure there
            // is only printed, and no update is sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String pushToken = GoogleCloudMessaging.getInstance(context)
                                .register(AppConfig.gcmSenderId);
                        // A missing RegId reads as the empty default and so counts as no stored
                        // token.
                        String oldRegId = context.getSharedPreferences("preference", 0).getString("RegId", "");
                        // Only report the token to the server when a stored one exists and it changed
                        if (!oldRegId.equals("") && !pushToken.equals(oldRegId))
                            updatePushToken(pushToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else
            Logger.logInfo(tag, "no network available");
    }

    private void updatePushToken(final String pushToken) {
        Logger.logInfo(tag, "UPDATE REQUEST");
        // Analytics errors are caught on their own so that they cannot stop the token update
        // below.
        try {
            Tracker tracker = Data.getInstance().getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("GCM - KeepAlive - Update pushToken").setLabel(Data.connectionManager.getPhone()).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences settings = context.getSharedPreferences("preference", 0);
        String phone = settings.getString("Phone", "0");
        String pass = settings.getString("Password", "");
        // The "0" and empty defaults mark missing credentials. Unless both are stored, no request
        // is sent and the new token stays unreported.
        if (!phone.equals("0") && !pass.equals("")) {
            // The stored password is passed as the token parameter, and this relative URL is
            // appended to AppConfig.apiBaseUrl.
            String url = "ClientUpdate?"
                    + "user=" + phone
                    + "&token=" + pass
                    + "&os=android"
                    + "&pushToken=" + pushToken
                    + "&ind=2";

            StringRequest stringRequest = new StringRequest(
                    Request.Method.GET,
                    AppConfig.apiBaseUrl + url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Logger.logErrorMessage(tag, "UPDATE RESPONSE: " + response.toString());
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                // Any other result, a missing key, or unparsable JSON leaves the
                                // stored RegId unchanged. The next keepAlive still sees a
                                // differing token and tries again.
                                if (jsonObj.getString("result").equals("OK")) {
                                    Logger.logInfo(tag, "pushToken updated in server");
                                    Data.setRegId(pushToken);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logWarning(tag, "UPDATE RESPONSE: " + error.getMessage());
                }
            });

            // 120000 ms is a two-minute timeout; with zero retries and a backoff multiplier of 1,
            // each update is attempted only once.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));
            Data.getInstance().addToRequestQueue(stringRequest);
        }
    }
}
