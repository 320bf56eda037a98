package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID, written for this project: getToken() hands out a
 * token made on this device and kept in the app's shared preferences, so it stays the same for
 * the install until a refresh (InstanceIDListenerService started) or deleteInstanceID() drops it
 * and a new one is made.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The tokens live in the context's preferences, so each call may hand out a new object. */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token for the sender (authorizedEntity) and scope, made on first use. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).commit();
                Log.i("InstanceID", "new token for " + key);
            }
            return token;
        }
    }

    /** Resets the instance id: its tokens are dropped without a refresh (no onTokenRefresh). */
    public void deleteInstanceID() throws IOException {
        dropTokens();
    }

    /** Drops every stored token, so the next getToken() makes new ones. */
    void dropTokens() {
        synchronized (InstanceID.class) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }
}
