/*
 * Reads and writes the chat connection's host, conference host, port and service name in the
 * private "preference" file, the same file Data opens with mode 0. Each getter returns a built-in
 * default until its setter has stored a value, and each setter writes synchronously with commit.
 * Data.onCreate reads all four once to build its XmppClient, so a change reaches the connection
 * only at the next process start.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

public class ConnectionPrefs {

    public static String getConnHost(Context context) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The system property quatelin.xmppHost, when set, points the connection at another host.
        return pref.getString("ConnHost", System.getProperty("quatelin.xmppHost", "chat.talkline.example"));
    }

    public static void setConnHost(Context context, String host) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ConnHost", host);
        editor.commit();
    }

    public static String getConnMucHost(Context context) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        return pref.getString("ConnMucHost", "muc.chat.talkline.example");
    }

    public static void setConnMucHost(Context context, String host) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ConnMucHost", host);
        editor.commit();
    }

    public static String getConnPort(Context context) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // Kept as text; Data.onCreate passes it to Integer.parseInt, so a stored value such as
        // "abc" makes startup throw NumberFormatException.
        return pref.getString("ConnPort", "5223");
    }

    public static void setConnPort(Context context, String port) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ConnPort", port);
        editor.commit();
    }

    public static String getConnService(Context context) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        return pref.getString("ConnService", "chat.talkline.example");
    }

    public static void setConnService(Context context, String service) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ConnService", service);
        editor.commit();
    }
}
