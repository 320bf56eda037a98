/*
 * Reacts to connectivity broadcasts by checking whether any Wi-Fi or mobile network is connected
 * and storing the answer in Data.isRoaming. When a network is connected and no live ping thread
 * exists, it reconnects the shared connection.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import data.Data;

public class ConnectivityReceiver extends BroadcastReceiver {
    public static final String TAG = ConnectivityReceiver.class.getSimpleName();
    /**
     * Holds the type of the last connected network seen in the scan; mobile wins over Wi-Fi when
     * both are up. It is not reset when no network is connected.
     */
    private String networkType = "";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            Data.isRoaming = isNetworkConnected(context);
            if(Data.isRoaming){
                // A reconnect is started only when pingThread is null or has finished. The old
                // connection is closed first, so it cannot log in again beside the new one.
                if (Data.pingThread == null || !Data.pingThread.isAlive()) {
                    Data.connectionConfig.disconnect();
                    Data.connectionConfig.reconnect();
                }
            }
        } catch (Exception e) {
            // Any failure is only printed. If the check itself throws, Data.isRoaming keeps its
            // previous value.
            e.printStackTrace();
        }
    }

    private boolean isNetworkConnected(Context context) {

        boolean isConnect = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo[] = cm.getAllNetworkInfo();

        boolean wifi = false, roaming = false;

        for (NetworkInfo ni : networkInfo) {

            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    wifi = true;
                    networkType = "WIFI";
                }

            }
            if ((ni.getTypeName().equalsIgnoreCase("MOBILE"))) {
                if (ni.isConnected()) {
                    roaming = true;
                    networkType = "MOBILE";

                }
            }

        }

        // True when at least one network of either type reports connected. Other network types are
        // ignored.
        if (wifi || roaming)
            isConnect = true;
        else
            isConnect = false;
        return isConnect;
    }
}
