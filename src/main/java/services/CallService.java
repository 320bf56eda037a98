/*
 * Polls a server every two minutes for the status of calls that the local chat database marks as
 * active, writes each answer back to the database and refreshes the group and recent-call lists.
 * onCreate starts a Timer whose task runs checkCalls. checkCalls reads the active-call groups on a
 * background thread and sends one CallStatus request per group through requestCallStatus. Each
 * successful response is stored on another thread before the lists are reloaded. The service stops
 * itself after 60 ticks, when no active calls remain, or when its task is removed, and onDestroy
 * cancels the timer.
 */
package services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatelin.main.chats.GroupsFragment;
import com.quatelin.main.chats.RecentCallsFragment;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatRecord;
import data.Data;
import data.IdentityPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class CallService extends Service {

    private Timer timer;

    /**
     * Counts timer ticks. The worker thread uses it to stop the service after 60 ticks, which at
     * the two-minute period is about two hours: the first tick runs at zero and the sixtieth at
     * 118 minutes.
     */
    private int tickCount = 0;
    /**
     * Holds the last list read from the database. It stays null until the first read succeeds, and
     * the stop check below depends on that.
     */
    private List<ChatRecord> calls;


    private void checkCalls() {

        tickCount++;

        Logger.logInfo("CallService", "tick: " + tickCount);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    // Only groups whose call status is 1 are polled. A response with active false
                    // writes 0, so that call drops out of the next tick's list.
                    calls = ChatDatabase.getInstance(Data.currentActivity).getGroupsByCallStatus(1);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                    for (int i = 0; i < calls.size(); i++) {
                        requestCallStatus(calls.get(i).callId, calls.get(i).apiServer);
                    }

                } catch (Exception ex) {
                    Logger.logWarning("CallService","Exception: " + ex);
                }

                // If the read threw, calls keeps its previous value or null. In that case only a
                // later successful empty read or the tick limit stops the service.
                if(tickCount >= 60 || (calls != null && calls.size() == 0)){
                    stopSelf();
                }

            }
        }).start();

    }

    private final void requestCallStatus(final String callId, final String apiServer) {

        Logger.logInfo("CallService", "CALL STATUS REQUEST");

        Data.getInstance();
        String phone = IdentityPrefs.getPhone();
        Data.getInstance();
        String token = IdentityPrefs.getPassword();

        // Every value is URL-encoded, and a missing phone or token is sent as the literal text
        // null.
        String params = "user=" + encodeParam(phone) + "&token=" + encodeParam(token)
                + "&os=android&callId=" + encodeParam(callId) + "&apiServer=" + encodeParam(apiServer);
        // The token is left out of the log
        Logger.logErrorMessage("CallService", "CALL STATUS PARAMS: "
                + "user=" + phone + "&os=android&callId=" + callId + "&apiServer=" + apiServer);
        // Method 0 is a Volley GET, so all parameters travel in the query string.
        StringRequest jsonReq = new StringRequest(0, AppConfig.apiBaseUrl + "CallStatus?" + params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Logger.logErrorMessage("CallService", "CALL STATUS RESPONSE: "
                                + response.toString());

                        try {

                            JSONObject jRes = new JSONObject(response);
                            // A result other than OK, or a body that isn't JSON or lacks result or
                            // active, leaves the database untouched, because the JSONException is
                            // swallowed below.
                            if (jRes.getString("result").equals("OK")) {

                                final boolean active = jRes.getBoolean("active");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {

                                            // Stores "1" for active true and "0" for false.
                                            // call_status_time is set to whole seconds since the
                                            // epoch.
                                            String callStatus = "0";
                                            if(active){
                                                callStatus = "1";
                                            }
                                            Logger.logInfo("CallService", "update call status to " + callStatus);

                                            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                            ContentValues values = new ContentValues();
                                            values.put("call_status", callStatus);
                                            values.put("call_status_time", "" + (System.currentTimeMillis()/1000));
                                            ChatDatabase.getInstance(Data.currentActivity).updateChatByCallId(callId,values);
                                            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        // Each list refresh sits in its own try, so an exception
                                        // from one does not skip the other.
                                        try {
                                            GroupsFragment.loadGroups();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        try {
                                            RecentCallsFragment.refreshAdapter();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        } catch (JSONException jsonEx) {
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logWarning("CallService", "CALL STATUS RESPONSE: "
                                + error.getMessage());
                    }
                });
        // Sets a 120-second timeout, zero retries and a backoff multiplier of 1.0, so each tick
        // makes exactly one attempt per call.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        Data.getInstance().addToRequestQueue(jsonReq);
    }

    /**
     * Null becomes the four-character string null. If UTF-8 were unsupported, the raw value would
     * be sent unencoded.
     */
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
     * Returning null means clients cannot bind, so the service only runs when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logInfo("CallService", "onCreate()");

        // The first run has delay 0, then runs repeat every 60 * 2000 = 120000 ms, which is two
        // minutes. Timer runs its tasks on a single background thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               checkCalls();
                           }
                       },
                0,
                (60 * 2000));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("CallService", "onDestroy()");
        // Cancelling stops future ticks, but threads already started by checkCalls keep running.
        timer.cancel();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logInfo("CallService", "onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
        // Removing the app's task also ends polling.
        stopSelf();
    }

}
