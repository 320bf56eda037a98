package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Stand-in for Google Cloud Messaging (Google Play services), written for this project:
 * register() hands out the same token as InstanceID.getToken(sender, "GCM"), made on this device,
 * and keeps this device's push channel open for that token: a WebSocket to the push server at
 * "Push?token=TOKEN" under the call-signalling server (quatelin.websocketUrl), which knows a
 * user's device by the token the app gives its own API.
 * Each message {"data":{...}} the channel brings is handed, on the main thread, to the app's
 * GcmListenerService (the service whose intent filter is com.google.android.c2dm.intent.RECEIVE)
 * with the data's values as string extras.
 */
public class GoogleCloudMessaging {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String TAG = "GoogleCloudMessaging";

    private static WebSocketClient channel;
    private static String channelToken;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String sender = TextUtils.join(",", senderIds);
        String token = InstanceID.getInstance(context).getToken(sender, "GCM");
        openChannel(token, sender);
        return token;
    }

    /** Opens the push channel for the token, unless it is open already. */
    private void openChannel(final String token, final String sender) {
        String base = System.getProperty("quatelin.websocketUrl");
        if (base == null) {
            return;
        }
        synchronized (GoogleCloudMessaging.class) {
            if (channel != null && channel.isOpen() && token.equals(channelToken)) {
                return;
            }
            if (channel != null) {
                channel.close();
            }
            try {
                channel = new WebSocketClient(new URI(base + "Push?token=" + token)) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                        Log.i(TAG, "push channel open");
                    }

                    @Override
                    public void onMessage(String message) {
                        deliver(message, sender);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        Log.i(TAG, "push channel closed: " + reason);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w(TAG, "push channel: " + e);
                    }
                };
                if (base.startsWith("wss:")) {
                    channel.setSocket(SSLSocketFactory.getDefault().createSocket());
                }
                channelToken = token;
                channel.connectBlocking();
            } catch (Exception e) {
                Log.w(TAG, "no push channel: " + e);
            }
        }
    }

    /** Hands a push to the app's listener service, as Play services does. */
    private void deliver(String message, String sender) {
        try {
            JSONObject data = new JSONObject(message).getJSONObject("data");
            final Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services.isEmpty()) {
                Log.w(TAG, "no GcmListenerService for a push");
                return;
            }
            intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
            intent.putExtra(GcmListenerService.EXTRA_FROM, sender);
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.getString(key));
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    context.startService(intent);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "push not delivered: " + e);
        }
    }
}
